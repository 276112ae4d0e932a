/*
 * Renders a game's rules text with the same "|"-split row markup as the instructions panel. If the
 * game has any variables, it adds a shaded box listing the variants. The box opens with a sentence
 * naming the option count and the game, then gives the title and description of each variable that
 * has an info string.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class GameRules extends Panel{

	public GameRules (UI ui, Data data, String content, Data.Game game){
		super(ui, data, null, null);

		padLeft(0);
		padRight(0);

		// Rows are inset by a margin and a quarter on each side, e.g. 25 when MARGIN is 20.
		float padLeft = MARGIN*0.25f + MARGIN;
		float padRight = MARGIN*0.25f + MARGIN;

		String[] rows = content.split("\\|");
		int i = 0;
		if (rows.length > 0){

			Label label;
			Table line;

			TextureAtlas.AtlasRegion region;
			Image image;

			for (String row : rows){
				if (row.isEmpty()) continue;

				// "%%" is checked first because such rows would also match the single "%" test.
				if (row.startsWith("%%")) {
					label = ui.createLabel(row.replace("%%", ""), STYLE.BLACK_15_BOLD, true);
					add(label).grow().left().spaceTop(MARGIN*0.5f).padLeft(padLeft).padRight(padRight);
					row();
				} else if (row.startsWith("%")) {
					// Thumbnail goes above the second heading
					if (i == 1){
						region = ui.getRegion("thumb_" + game.type, "");
						if (region != null){
							image = new Image(region);
							image.setScaling(Scaling.fill);
							// Aspect-preserving height: a 600×300 region at app width 360 with
							// MARGIN 20 gives 300/600×320 = 160.
							float h = (float)region.getRegionHeight() / (float)region.getRegionWidth() * (UI.getAppWidth() - MARGIN*2);
							add(image).growX().spaceTop(MARGIN*1.5f).height(h);
							row();
						}
					}

					label = ui.createLabel(row.replace("%", ""), STYLE.BLACK_20_BOLD, true);
					add(label).grow().left().spaceTop(MARGIN).padLeft(padLeft).padRight(padRight);
					row();
					// i counts single-"%" headings for the thumbnail and is later reused as the
					// variable loop index.
					i++;
				} else if (row.startsWith("• ")) {
					label = ui.createLabel("•", STYLE.BLACK_15, false);
					line = new Table();
					line.setTransform(false);
					line.add(label).padRight(MARGIN*0.5f).top();
					line.add(ui.createLabel(row.replace("• ", ""), STYLE.BLACK_15, true)).grow().top();
					add(line).grow().left().padLeft(padLeft).padRight(padRight);
					row();
				} else {
					add(ui.createLabel(row, STYLE.BLACK_15, true)).grow().left().padLeft(padLeft).padRight(padRight);
					row();
				}
			}
		}

		JsonValue opts = game.vars;
		if (opts.size > 0){
			RoundedRectangle bg = new RoundedRectangle(data.atlas);
			bg.setColor(0, 0, 0, 0.05f);

			Table tip = new Table();
			tip.pad(MARGIN);
			tip.setBackground(bg);

			tip.add(ui.createLabel(data.getString("variants"), STYLE.BLACK_20_BOLD, true)).expand().fill().left().spaceTop(MARGIN);
			tip.row();
			// "%1" becomes the plural or singular word depending on whether there is more than one
			// variable, and "%2" becomes the game's display name.
			tip.add(ui.createLabel(data.getString("funnels.rules")
						.replace("%1", data.getString(opts.size > 1 ? "options" : "option"))
						.replace("%2", data.getGameName(game.type)), STYLE.BLACK_15, true)).expand().fill().left();
			tip.row();

			JsonValue opt;
			String info;
			for (i = 0; i < opts.size; i ++){
				opt = opts.get(i);
				info = data.getString("game." + game.type + ".vars." + opt.name + ".info");
				// Variables without an info string are left out of the list, but they still count
				// toward the plural chosen above.
				if (!info.isEmpty()){
					tip.add(ui.createLabel(data.getString("game." + game.type + ".vars." + opt.name + ".title"), STYLE.BLACK_15_BOLD, true)).grow().left().spaceTop(MARGIN*0.5f);
					tip.row();
					tip.add(ui.createLabel(info, STYLE.BLACK_10, true)).grow();
					tip.row();
				}
			}

			add(tip).grow().padTop(MARGIN * 1.5f).padLeft(MARGIN).padRight(MARGIN);
		}
	}

}
