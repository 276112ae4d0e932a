/*
 * Builds the panel shown when no game can be played. With noFunnels it explains that no funnel
 * exists and offers a button to the funnels screen; otherwise it shows one message whose second
 * half depends on isSpecific.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.SCREEN;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;

public class Play extends Panel {

	public Play(final UI ui, final Data data, boolean noFunnels, boolean isSpecific) {
		super(ui, data, null, null);

		if (noFunnels) {
			add(ui.createLabel(data.getString("error.no_funnels.content"), STYLE.BLACK_15_BOLD, true)).grow();
			row();
			add(ui.createLabel(data.getString("error.no_funnels.content2"), STYLE.BLACK_15, true)).grow().padTop(MARGIN);
			row();
			add(ui.createTextButton(data.getString("home.set_funnel"), STYLE.BLACK, new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The header collapses first, and the screen switch runs from its completion
					// callback.
					ui.getHeader().collapse(new Util.Callback() {
						@Override
						public void callback() {
							ui.setScreen(SCREEN.FUNNELS, null);
						}
					});
				}
			})).grow().space(MARGIN);
		} else {
			// The two strings are joined with a single space; isSpecific picks content4 instead of
			// content3 for the second part.
			add(ui.createLabel(data.getString("error.no_play.content") + " " + data.getString(isSpecific ? "error.no_play.content4" : "error.no_play.content3"), STYLE.BLACK_15, true)).grow();
			row();
		}

	}
}
