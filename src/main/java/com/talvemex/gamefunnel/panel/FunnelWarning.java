/*
 * Shows the funnel warning text with a button that collapses the header. The header's right side
 * is then expanded with the current screen's right-hand title and panel.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;

public class FunnelWarning extends Panel{

	public FunnelWarning (final UI ui, final Data data){
		super(ui, data, null, null);

		add(ui.createLabel(data.getString("funnels.warning"), STYLE.BLACK, true)).expand().fill().align(Align.left);
		row();
		add(ui.createTextButton(data.getString("funnels.warning_btn"), STYLE.BLACK, new ClickListener(){
				public void clicked (InputEvent e, float x, float y){
					final Header header = ui.getHeader();
					// The expand is passed as the collapse callback rather than run directly.
					// Because ui.screen is read inside the click handler, the title key and panel
					// come from whatever screen is current at click time.
					header.collapse(new Util.Callback(){
						public void callback (){
							header.expandRight(data.getString(ui.screen.rightTitle), ui.screen.rightPanel);
						}
					});
				}
			})).grow().space(UI.MARGIN);
	}

}
