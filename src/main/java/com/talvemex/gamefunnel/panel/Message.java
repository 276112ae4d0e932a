/*
 * Shows a single wrapped message, left-aligned and filling the panel, with no buttons.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Message extends Panel{

	public Message (final UI ui, final Data data, String message){
		super(ui, data, null, null);

		add(ui.createLabel(message, STYLE.BLACK, true)).expand().fill().align(Align.left);
	}

}
