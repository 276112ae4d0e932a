/*
 * Shows an error message with a button that asks the platform layer, reached through the main
 * object's Firebase accessor, to open the system notification settings.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class IDFA extends Panel{

	public IDFA (final UI ui, final Data data){
		super(ui, data, null, null);

		add(ui.createLabel(data.getString("error.idfa.content"), STYLE.BLACK, true)).grow();
		row();
		add(ui.createTextButton(data.getString("error.idfa.settings_btn"), STYLE.BLACK, new ClickListener(){
				public void clicked (InputEvent e, float x, float y){
					ui.getMain().getFirebase().openSystemNotificationSettings();
				}
			})).grow().space(UI.MARGIN);
	}

}
