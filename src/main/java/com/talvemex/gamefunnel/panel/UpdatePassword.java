/*
 * Builds the change-password form and submits it to the settings/password API. In forced mode the
 * old-password field and the cancel button are left out and an empty old password is sent.
 * Otherwise the user enters the old password and can cancel. Each local check and each failing
 * server code shows an error whose callback is reopenPanel, which shows a fresh copy of this form.
 * A success logs the user out before showing a confirmation.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldFilter;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Data.ApiResponseListener;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util.Callback;
import com.talvemex.gamefunnel.widget.PasswordField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class UpdatePassword extends Panel {

	/**
	 * Every error path shares this callback so the user gets back to the form. The new instance
	 * starts with empty fields, so anything typed earlier is lost.
	 */
	private Callback reopenPanel;

	public UpdatePassword(final UI ui, final Data data, final TweenManager tweens, final boolean isForce) {
		super(ui, data, null, null);

		reopenPanel = new Callback() {

			@Override
			public void callback() {
				// Detaches the close callback of whatever panel the header currently holds before
				// the new form is shown.
				Panel panel = ui.getHeader().getPanel();
				if(panel != null) {
					panel.setOnClose(null);
				}

				ui.showPanel(data.getString("setting.account.change_password"), new UpdatePassword(ui, data, tweens, isForce), !isForce);
			}

		};

		// One drawable instance backs all three fields: 25% black with half a margin of padding.
		RoundedRectangle fieldColor = new RoundedRectangle(data.atlas);
		fieldColor.setColor(0f, 0f, 0f, 0.25f);
		fieldColor.setPadding(UI.MARGIN * 0.5f);

		// Forced mode puts its notice and a space in front of the rules text.
		String labelString = "";
		if(isForce) {
			labelString = data.getString("setting.account.password_force") + " ";
		}

		labelString += data.getString("setting.account.password_rules");

		this.add(ui.createLabel(labelString, STYLE.BLACK, true)).growX().space(MARGIN).colspan(2).center().spaceTop(MARGIN * 0.5f).padTop(MARGIN);
		this.row();

		final PasswordField oldPassword = new PasswordField(data, ui, fieldColor, data.getString("setting.account.old_password"), Color.BLACK);
		oldPassword.textField.setTextFieldFilter(new TextFieldFilter() {

			@Override
			public boolean acceptChar(TextField textField, char c) { // no spaces possible
				return c != 32;
			}

		});

		// The old-password field is still built in forced mode but is never added, and its text is
		// not read there.
		if(!isForce) {
			this.add(oldPassword).fill().space(UI.MARGIN).colspan(2).padTop(UI.MARGIN);
			this.row();
		}

		final PasswordField newPassword = new PasswordField(data, ui, fieldColor, data.getString("setting.account.new_password"), Color.BLACK);
		this.add(newPassword).fill().space(UI.MARGIN).colspan(2);
		newPassword.textField.setTextFieldFilter(new TextFieldFilter() {

			@Override
			public boolean acceptChar(TextField textField, char c) { // no spaces possible
				return c != 32;
			}

		});
		this.row();

		final PasswordField newPasswordAgain = new PasswordField(data, ui, fieldColor, data.getString("setting.account.new_password_again"), Color.BLACK);
		this.add(newPasswordAgain).fill().space(UI.MARGIN).colspan(2);
		newPasswordAgain.textField.setTextFieldFilter(new TextFieldFilter() {

			@Override
			public boolean acceptChar(TextField textField, char c) { // no spaces possible
				return c != 32;
			}

		});
		this.row();

		this.add(ui.createTextButton(data.getString("setting.account.update_btn"), STYLE.BLACK, new ClickListener() {

			@Override
			public void clicked(InputEvent evt, float lx, float ly) {
				// Forced mode sends an empty string as the old password.
				String o;
				if(isForce) {
					o = "";
				} else {
					o = oldPassword.getText();
				}

				String n = newPassword.getText();
				String nn = newPasswordAgain.getText();

				// Checks run in order: a required field is empty, the two new entries differ, then
				// the new password equals the old one. The first failure shows its error and
				// stops. In forced mode o is empty, so the last check can only match an empty new
				// password, which the first check already caught.
				if((!isForce && o.isEmpty()) || n.isEmpty() || nn.isEmpty()) {
					ui.showError(data.getString("setting.account.password_empty"), true, reopenPanel);
					return;
				}
				if(!n.equals(nn)) {
					ui.showError(data.getString("setting.account.password_match_new"), true, reopenPanel);
					return;
				}
				if(o.equals(n)) {
					ui.showError(data.getString("setting.account.password_same"), true, reopenPanel);
					return;
				}

				JsonValue r = new JsonValue(ValueType.object);
				r.addChild("old", new JsonValue(o));
				r.addChild("new", new JsonValue(n));

				data.api("settings/password", r, true, new ApiResponseListener() {

					@Override
					public void onResponse(int statusCode, JsonValue res) {
						// Status 1 counts as success: the session is logged out, and the saved
						// message is shown from the logout callback.
						if(statusCode == 1) {
							data.logout(new Callback() {

								@Override
								public void callback() {
									ui.showMessage(data.getString("message_success"), data.getString("setting.account.password_saved"));
								}

							});
						} else if(statusCode == 17) {
							// Codes 17, 18 and 7 map to the current-password mismatch,
							// same-password and invalid-password messages. Any other code gets the
							// generic password error.
							ui.showError(data.getString("setting.account.password_match_current"), true, reopenPanel);
						} else if(statusCode == 18) {
							ui.showError(data.getString("setting.account.password_same"), true, reopenPanel);
						} else if(statusCode == 7) {
							ui.showError(data.getString("setting.account.password_invalid"), true, reopenPanel);
						} else {
							ui.showError(data.getString("setting.account.password_error"), true, reopenPanel);
						}
					}

				});
			}

		})).grow().space(isForce ? 0f : MARGIN);

		// Cancel only collapses the header and sends nothing. Forced mode has no cancel button, so
		// the update button's spacing drops to zero there.
		if(!isForce) {
			this.add(ui.createTextButton(data.getString("cancel"), STYLE.BLACK, new ClickListener() {

				@Override
				public void clicked(InputEvent evt, float lx, float ly) {
					ui.getHeader().collapse();
				}

			})).grow().space(MARGIN);
		}
	}

}
