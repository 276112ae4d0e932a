/*
 * Shows the login failure matching errorNum. A value of 1 offers to register with the entered
 * username, 2 offers password recovery, and any other value shows a generic message with no
 * button. Both buttons collapse the header first and switch screens from the collapse callback.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.SCREEN;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;

public class LoginError extends Panel{

	public LoginError (final UI ui, final Data data, int errorNum, final String username){
		super(ui, data, null, null);

		if (errorNum == 1){
			add(ui.createLabel(data.getString("error.login_fail_username.content"), STYLE.BLACK_15, true)).grow().padTop(UI.MARGIN);
			row();
			add(ui.createTextButton(data.getString("error.login_fail_username.btn"), STYLE.BLACK, new ClickListener(){
					public void clicked (InputEvent e, float x, float y){
						ui.getHeader().collapse(new Util.Callback(){
								public void callback (){
									// This local JsonValue named data shadows the Data parameter.
									// It carries the entered username to the REGISTER screen.
									JsonValue data = new JsonValue(ValueType.object);
									data.addChild("username", new JsonValue(username));

									ui.setScreen(SCREEN.REGISTER, null, false, null, data);
								}
							});
					}
				})).grow().space(UI.MARGIN);
		} else if (errorNum == 2){
			add(ui.createLabel(data.getString("error.login_fail_password.content"), STYLE.BLACK_15, true)).grow().padTop(UI.MARGIN);
			row();
			add(ui.createTextButton(data.getString("error.login_fail_password.btn"), STYLE.BLACK, new ClickListener(){
					public void clicked (InputEvent e, float x, float y){
						ui.getHeader().collapse(new Util.Callback(){
								public void callback (){
									ui.setScreen(SCREEN.FORGOT, null);
								}
							});
					}
				})).grow().space(UI.MARGIN);
		} else {
			add(ui.createLabel(data.getString("error.login_fail"), STYLE.BLACK_15, true)).grow().padTop(UI.MARGIN);
		}
	}

}
