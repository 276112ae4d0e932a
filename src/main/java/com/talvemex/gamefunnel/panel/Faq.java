/*
 * Builds a FAQ panel from one localized string split on "|" into rows. A row starting with "%"
 * becomes a bold heading and any other row becomes wrapped body text, each on its own table row.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Faq extends Panel{

	public Faq (UI ui, Data data){
		super(ui, data, null, null);

		String content = data.getString("home.info.content");
		String[] rows = content.split("\\|");
		boolean h1 = true;
		boolean first = true;
		for (int i = 0; i < rows.length; i++){
			String row = rows[i];
			if (row.startsWith("%")) {
				// Every "%" in the row is stripped, not just the leading one. Only the very first
				// row gets the half-margin top padding, so a heading placed later is separated
				// only by spaceTop.
				add(ui.createLabel(row.replace("%", ""), h1 ? STYLE.BLACK_20_BOLD : STYLE.BLACK_17_BOLD, true)).expand().fill().left().spaceTop(MARGIN).padTop(first ? MARGIN*0.5f : 0).padLeft(MARGIN*0.5f).padRight(MARGIN);
				row();
			} else {
				add(ui.createLabel(row, STYLE.BLACK_15, true)).expand().fill().left().padLeft(MARGIN*0.5f).padRight(MARGIN);
				row();
			}
			// Headings after the third row use the smaller style
			if (i > 1){
				h1 = false;
			}
			first = false;
		}

		padBottom(MARGIN * 1.5f);
	}

}
