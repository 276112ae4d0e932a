/*
 * Lays out the funnel help panel as a two-column table, with full-width text rows and a numbered
 * list of seven activation steps. Three deactivation steps follow, all built from localized keys,
 * and a tinted tip box closes the panel. Each step row pairs a square number badge in the first
 * column with wrapped text in the second. Some steps get an extra row beneath, with an empty first
 * cell.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Badge;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class FunnelInstructions extends Panel{

	public FunnelInstructions (UI ui, final Data data){
		super(ui, data, null, null);

		Label warning = ui.createLabel(data.getString("funnels.warning_btn"), STYLE.BLACK_20_BOLD, true);
		Label content = ui.createLabel(data.getString("funnels.info.content"), STYLE.BLACK_15, true);
		Label activateTitle = ui.createLabel(data.getString("funnels.info.activate.title"), STYLE.BLACK_17_BOLD, true);

		add(warning).colspan(2).grow().padTop(MARGIN);
		row();
		add(content).colspan(2).grow();
		row();
		add(activateTitle).colspan(2).grow().padTop(MARGIN * 1.5f);
		row();

		// Badge side is the height of one "X" in the BLACK style plus a margin on each side, so
		// badges roughly match a text line.
		float wb = ui.textHeight("X", STYLE.BLACK) + MARGIN*2;

		Table section1 = new Table();
		// Runs steps 1 to 7, reading keys "funnels.info.activate.step1" through "step7".
		for (int i = 1; i < 8; i++){
			Label lb = ui.createLabel(data.getString("funnels.info.activate.step" + i), STYLE.BLACK_15, true);
			section1.add(new Badge(data, ui, wb, Integer.toString(i))).size(wb).fill().padRight(MARGIN).padTop(MARGIN*0.5f).top();
			section1.add(lb).grow().top().left().padTop(MARGIN*0.5f);
			// Step 4 gets a sub-list of three bullet items, each followed by a small-print line
			// from the same key with an "s" suffix, e.g. "step4_2" then "step4_2s".
			if (i == 4){
				Table list = new Table();
				for (int k = 1; k < 4; k++){
					list.add(ui.createLabel("• " + data.getString("funnels.info.activate.step" + i + "_" + k), STYLE.BLACK_15, true)).grow();
					list.row();
					list.add(ui.createLabel(data.getString("funnels.info.activate.step" + i + "_" + k + "s"), STYLE.BLACK_10, true)).grow();
					list.row();
				}
				section1.row();
				// The empty Container fills the badge column so the extra row lines up under the
				// step text.
				section1.add(new Container());
				section1.add(list).growX().left();
			}else if (i == 3 || i == 5 || i == 6){
				section1.row();
				section1.add(new Container());
				section1.add(ui.createLabel(data.getString("funnels.info.activate.step" + i + "s"), STYLE.BLACK_10, true)).growX().left();
			}
			section1.row();
		}
		add(section1).growX();
		row();

		content = ui.createLabel(data.getString("funnels.info.content2"), STYLE.BLACK_15, true);
		Label deactivateTitle = ui.createLabel(data.getString("funnels.info.deactivate.title"), STYLE.BLACK_17_BOLD, true);

		add(content).colspan(2).grow().padTop(MARGIN*0.5f).padTop(MARGIN);
		row();
		add(deactivateTitle).colspan(2).grow().padTop(MARGIN * 1.5f);
		row();

		Table section2 = new Table();
		// Deactivation steps are numbered from 1 again with their own badges and have no sub-rows.
		for (int i = 1; i < 4; i++){
			Label lb = ui.createLabel(data.getString("funnels.info.deactivate.step" + i), STYLE.BLACK_15, true);
			section2.add(new Badge(data, ui, wb, Integer.toString(i))).size(wb).fill().padRight(MARGIN).padTop(MARGIN*0.5f).top();
			section2.add(lb).grow().top().left().padTop(MARGIN*0.5f);
			section2.row();
		}
		add(section2).growX();
		row();

		content = ui.createLabel(data.getString("funnels.info.content3"), STYLE.BLACK_15, true);
		add(content).colspan(2).grow().padTop(MARGIN*0.5f).padTop(MARGIN);
		row();

		RoundedRectangle bg = new RoundedRectangle(data.atlas);
		// Black at 5% alpha gives the tip box a faint grey backdrop.
		bg.setColor(0, 0, 0, 0.05f);

		Table tip = new Table();
		tip.pad(MARGIN);
		tip.setBackground(bg);

		tip.add(ui.createLabel(Util.upperCaseFirst(data.getString("tip")), STYLE.BLACK_20_BOLD, true)).expand().fill().left().spaceTop(MARGIN);
		tip.row();
		tip.add(ui.createLabel(data.getString("funnels.info.tip_content"), STYLE.BLACK_10, true)).expand().fill().left();
		tip.row();

		add(tip).grow().padTop(MARGIN * 1.5f);
	}

}
