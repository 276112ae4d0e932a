/*
 * Shows a caller-supplied message and a button with caller-supplied text. Pressing the button only
 * collapses the header.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Info extends Panel{

	public Info (final UI ui, final Data data, String message, String buttonText){
		super(ui, data, null, null);

		add(ui.createLabel(message, STYLE.BLACK, true)).grow();
		row();
		add(ui.createTextButton(buttonText, STYLE.BLACK, new ClickListener(){
				public void clicked (InputEvent e, float x, float y){
					ui.getHeader().collapse();
				}
			})).grow().space(UI.MARGIN);
	}

}
