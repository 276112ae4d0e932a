/*
 * Builds the account-deletion panel: explanatory labels, a password field, and Delete and Cancel
 * buttons. Delete sends the typed password to the "account/delete" API and branches on the
 * returned code. On success the user is logged out first, and the confirmation message is shown
 * only from the logout callback. Other codes show an error and leave the panel open.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.PasswordField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class DeleteAccount extends Panel {

	public DeleteAccount(final UI ui, final Data data) {
		super(ui, data, null, null);

		add(ui.createLabel(
			data.getString("setting.account.deleteConfirm.content"),
			UI.STYLE.BLACK_15_BOLD,
			true
		)).colspan(2).grow();
		row();
		add(ui.createLabel(
			data.getString("setting.account.deleteConfirm.content5"),
			UI.STYLE.BLACK_15,
			true
		)).colspan(2).grow();
		row();
		add(ui.createLabel(
			data.getString("setting.account.deleteConfirm.content2"),
			UI.STYLE.BLACK_15_BOLD,
			true
		)).colspan(2).grow().padTop(UI.MARGIN);
		row();
		add(ui.createLabel(
			data.getString("setting.account.deleteConfirm.content3"),
			UI.STYLE.BLACK_15,
			true
		)).colspan(2).grow();
		row();
		add(ui.createLabel(
			data.getString("setting.account.delete"),
			UI.STYLE.BLACK_15_BOLD,
			true
		)).colspan(2).grow().padTop(UI.MARGIN);
		row();
		add(ui.createLabel(
			data.getString("setting.account.deleteConfirm.content4"),
			UI.STYLE.BLACK_15,
			true
		)).colspan(2).grow();
		row();
		// The password field's background is 25% black with half a margin of padding on every
		// side.
		RoundedRectangle rh = new RoundedRectangle(data.atlas);
		rh.setColor(0f, 0f, 0f, 0.25f);
		rh.setPadding(UI.MARGIN*0.5f);
		final PasswordField password = new PasswordField(
			data,
			ui,
			rh,
			data.getString("password"),
			Color.BLACK
		);
		add(password).colspan(2).growX().space(UI.MARGIN);
		row();

		// BUTTONS
		// Delete
		add(ui.createTextButton(
				data.getString("setting.account.deleteConfirm.btn"),
				UI.STYLE.BLACK,
				new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// The request body is an object holding only the typed password, for
						// example {"password": "secret"}.
						JsonValue json = new JsonValue(JsonValue.ValueType.object);
						json.addChild("password", new JsonValue(password.getText()));

						data.api(
							"account/delete",
							json,
							false,
							new Data.ApiResponseListener() {
								@Override
								public void onResponse(int code, JsonValue json) {
									if (code == 1) {
										// Remove login data
										data.logout(false, new Util.Callback() {
											@Override
											public void callback() {
												// Prompt success message
												ui.showMessage(
														data.getString("message_success"),
														data.getString("setting.account.delete_success")
												);
											}
										});
									}
									else if (code == 7) {
										// Incorrect password
										ui.showError(data.getString("setting.account.password_match_current"));
									}
									else {
										// Unknown error
										ui.showError(data.getString("setting.account.deleteError"));
									}

								}
							}
						);
					}
				}
		)).grow().space(UI.MARGIN);

		// CANCEL
		add(ui.createTextButton(
				data.getString("cancel"),
				UI.STYLE.BLACK,
				new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Cancel just collapses the header; no request is sent.
						ui.getHeader().collapse();
					}
				}
		)).grow().space(UI.MARGIN);
	}

}
