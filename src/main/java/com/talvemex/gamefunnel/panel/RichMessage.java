/*
 * Turns one marked-up string into stacked rows. Segments separated by "|" become big or small
 * headings, bullet items or plain wrapped text, each padded by the caller's left and right insets.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class RichMessage extends Panel {

	public RichMessage(UI ui, Data data, String message, float padLeft, float padRight) {
		super(ui, data, null, null);

		// The pipe is escaped because split takes a regex; "a||b" yields an empty middle segment,
		// which the check below skips.
		String[] rawMessage = message.split("\\|");
		for(int i = 0; i < rawMessage.length; i++) {
			String m = rawMessage[i];
			if(m.isEmpty()) {
				continue;
			}

			// This test must come before the single "%" test, which would also match "%%". replace
			// strips every marker in the segment, not just the leading one.
			if(m.startsWith("%%")) {// small heading
				this.add(ui.createLabel(m.replace("%%", ""), STYLE.BLACK_15_BOLD, true)).grow().left().spaceTop(MARGIN * 0.5f).padLeft(padLeft).padRight(padRight);
				this.row();
			} else if(m.startsWith("%")) {// big heading
				this.add(ui.createLabel(m.replace("%", ""), STYLE.BLACK_20_BOLD, true)).grow().left().spaceTop(MARGIN).padLeft(padLeft).padRight(padRight);
				this.row();
			} else if(m.startsWith("• ")) {// dotted list
				String tabDotted = m.replace("• ", "");
				// The dot sits in its own non-wrapping label beside a wrapping one, so continued
				// lines line up with the text rather than under the dot.
				Table lt = new Table();
				lt.setTransform(false);
				lt.add(ui.createLabel("•", STYLE.BLACK_15, false)).padRight(MARGIN * 0.5f).top();
				lt.add(ui.createLabel(tabDotted, STYLE.BLACK_15, true)).grow().top();
				this.add(lt).grow().left().padLeft(padLeft).padRight(padRight);
				this.row();
			} else {// default normal message
				this.add(ui.createLabel(m, STYLE.BLACK_15, true)).grow().left().padLeft(padLeft).padRight(padRight);
				this.row();
			}
		}
	}

}
