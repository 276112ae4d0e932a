/*
 * Asks the user to confirm logout, showing two texts and a row of yes/no buttons. "Yes" runs the
 * listener supplied by the caller, while "no" only collapses the header.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Logout extends Panel{

	public Logout (final UI ui, final Data data, ClickListener listener){
		super(ui, data, null, null);

		// The two buttons go into a nested table, added as the last row, so they sit side by side
		// under the text.
		Table table = new Table();

		add(ui.createLabel(data.getString("setting.account.logoutConfirm.content"), STYLE.BLACK_15_BOLD, true)).colspan(2).grow();
		row();
		add(ui.createLabel(data.getString("setting.account.logoutConfirm.content2"), STYLE.BLACK_15, true)).colspan(2).grow().padTop(UI.MARGIN);

		// The listener is used as given, so the caller decides what logging out does and whether
		// the header closes.
		table.add(ui.createTextButton(data.getString("yes"), STYLE.BLACK, listener)).grow().space(UI.MARGIN);

		ClickListener cancel = new ClickListener(){
			public void clicked (InputEvent e, float x, float y){
				ui.getHeader().collapse();
			}
		};
		table.add(ui.createTextButton(data.getString("no"), STYLE.BLACK, cancel)).grow().space(UI.MARGIN);
		row();
		add(table).padTop(UI.MARGIN).grow();
	}

}
