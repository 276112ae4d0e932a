/*
 * Shows the message that an email is already taken, with a button that collapses the header and
 * then opens the forgot screen.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.SCREEN;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;

public class RegisterError extends Panel {

	public RegisterError(final UI ui, final Data data, final String email) {
		super(ui, data, null, null);

		add(ui.createLabel(data.getString("error.email_taken"), STYLE.BLACK_15, true)).grow().padTop(MARGIN);
		row();
		
		add(ui.createTextButton(data.getString("error.login_fail_password.btn"), STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse(new Util.Callback() {
					@Override
					public void callback() {
						// The email is the only parameter, so the forgot screen receives the
						// address that was already taken.
						JsonValue params = new JsonValue(JsonValue.ValueType.object);
						params.addChild("email", new JsonValue(email));
						ui.setScreen(SCREEN.FORGOT, null, false, null, params);
					}
				});
			}
		})).grow().space(MARGIN);
	}
}
