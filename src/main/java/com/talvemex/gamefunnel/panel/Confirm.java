/*
 * Builds a yes/no panel from the supplied text, a confirm listener and optional cancel listener,
 * and the localization keys for both button labels. The label spans the two columns above a nested
 * table holding both buttons side by side.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class Confirm extends Panel {

	public Confirm(final UI ui, final Data data, String text, final ClickListener confirm, ClickListener cancel, String confirmLang, String cancelLang) {
		super(ui, data, null, null);

		Table buttons = new Table();
		add(ui.createLabel(
			text,
			UI.STYLE.BLACK_15,
			true
		)).colspan(2).grow();

		// BUTTONS
		buttons.add(ui.createTextButton(
			data.getString(confirmLang),
			UI.STYLE.BLACK,
			confirm
		)).grow().space(UI.MARGIN);

		// If there is no cancel listener, use the generic cancel
		if (cancel == null) {
			// The fallback cancel simply collapses the header, closing the panel without any other
			// effect.
			cancel = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					ui.getHeader().collapse();
				}
			};
		}
		// Cancel
		buttons.add(ui.createTextButton(
			data.getString(cancelLang),
			UI.STYLE.BLACK,
			cancel
		)).grow().space(UI.MARGIN);
		row();
		add(buttons).padTop(UI.MARGIN).grow();
	}

}
