/*
 * Builds the instructions panel for one game type. It starts with an optional shaded table of the
 * chosen game variables, then splits the content string on "|" into headings, subheadings, bullets
 * and paragraphs. For games that are not hourly it ends with a stop button. That button asks the
 * server through "games/canquit" whether the game can be quit, then opens a QuitGame panel or
 * shows an error depending on the reply.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.ValueType;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Data.ApiResponseListener;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class GameInstructions extends Panel{

	public GameInstructions (final UI ui, final Data data, String content, JsonValue vars, final String type){
		super(ui, data, null, null);

		// The panel's own side padding is removed so each row sets its own horizontal padding.
		padLeft(0);
		padRight(0);

		float scrollPad = 0;

		if (vars != null && vars.size > 0){
			// When the variables box is shown, every text row gets an extra half margin per side:
			// with MARGIN 20, rows are padded 30 instead of 20.
			scrollPad = MARGIN * 0.5f;
			Table table = new Table();
			table.pad(MARGIN);

			RoundedRectangle bg = new RoundedRectangle(data.atlas);
			bg.setColor(0, 0, 0, 0.05f);
			table.background(bg);

			Label varLabel;
			Label optLabel;
			Label infoLabel;
			String info;
			for (int i = 0; i < vars.size; i ++){
				JsonValue var = vars.get(i);

				// Keys are built from the type, the variable's name and its value. For example,
				// type "chess" with variable "time":"5" reads "game.chess.vars.time.title" and
				// "game.chess.vars.time.opts.5".
				varLabel = ui.createLabel(data.getString("game." + type + ".vars." + var.name + ".title"), STYLE.BLACK_17_BOLD);
				optLabel = ui.createLabel(data.getString("game." + type + ".vars." + var.name + ".opts." + var.asString()), STYLE.BLACK_15);

				table.add(varLabel).grow().padRight(MARGIN).left();
				table.add(optLabel).padRight(MARGIN*0.5f).right();
				table.row();

				info = data.getString("game." + type + ".vars." + var.name + ".info");
				// An empty info string means the variable has no description, so no extra row is
				// added.
				if (!info.isEmpty()){
					infoLabel = ui.createLabel(info, STYLE.BLACK_10, true);
					table.add(infoLabel).grow().padRight(MARGIN*2).left().spaceBottom(MARGIN * 0.25f);
					table.row();
				}
			}

			add(table).expandX().fill().padLeft(MARGIN).padRight(MARGIN);
			row();
		}

		String[] rows = content.split("\\|");
		int i = 0;
		Label label;
		Table line;

		TextureAtlas.AtlasRegion region;
		Image image;

		for (String row : rows){
			// Empty pieces, such as those from "||" or a leading "|", are skipped.
			if (row.isEmpty()) continue;

			// "%%" must be tested before "%", since every "%%" row also starts with "%".
			if (row.startsWith("%%")) {
				label = ui.createLabel(row.replace("%%", ""), STYLE.BLACK_15_BOLD, true);
				add(label).grow().left().spaceTop(MARGIN).padLeft(MARGIN + scrollPad).padRight(MARGIN + scrollPad);
				row();
			} else if (row.startsWith("%")) {
				// Thumbnail goes above the second heading
				if (i == 1){
					region = ui.getRegion("thumb_" + type, "");
					if (region != null){
						image = new Image(region);
						image.setScaling(Scaling.fill);
						// Height keeps the region's aspect ratio at the app width minus two
						// margins. A 400×200 region on a 360-wide app with MARGIN 20 gets
						// 200/400×320 = 160.
						add(image).growX().spaceTop(MARGIN*1.5f).height((float)region.getRegionHeight() / (float)region.getRegionWidth() * (UI.getAppWidth() - MARGIN*2));
						row();
					}
				}

				label = ui.createLabel(row.replace("%", ""), STYLE.BLACK_20_BOLD, true);
				add(label).grow().left().spaceTop(MARGIN).padLeft(MARGIN + scrollPad).padRight(MARGIN + scrollPad);
				row();
				// i counts only single-"%" headings, which is what places the thumbnail.
				i++;
			} else if (row.startsWith("• ")) {
				// A bullet becomes a two-cell table so wrapped lines of text stay indented to the
				// right of the "•".
				label = ui.createLabel("•", STYLE.BLACK_15, false);
				line = new Table();
				line.setTransform(false);
				line.add(label).padRight(MARGIN*0.5f).top();
				line.add(ui.createLabel(row.replace("• ", ""), STYLE.BLACK_15, true)).grow().top();
				add(line).grow().left().padLeft(MARGIN + scrollPad).padRight(MARGIN + scrollPad);
				row();
			} else {
				add(ui.createLabel(row, STYLE.BLACK_15, true)).grow().left().padLeft(MARGIN + scrollPad).padRight(MARGIN + scrollPad);
				row();
			}
		}

		if (!ui.getMain().getGame().hourly){
			TextButton btn = ui.createTextButton(data.getString("stop_game.btn"), STYLE.BLACK, new ClickListener(){
					public void clicked (InputEvent e, float x, float y){
					JsonValue params = new JsonValue(ValueType.object);
					// The request identifies the current game by its name2 under the "block"
					// field.
					params.addChild("block", new JsonValue(ui.getMain().getGame().name2));
					data.api("games/canquit", params, false, new ApiResponseListener(){
								public void onResponse (int status, JsonValue json){
									// Status 1 means the call succeeded. Then "disabled" equal to
									// 1 wins over everything, "quit" equal to 1 opens QuitGame
									// with the block and report flags from the reply, and any
									// other reply shows the limit error.
									if (status == 1){
										if (json.has("disabled") && json.getInt("disabled") == 1){
											ui.showError(data.getString("stop_game.disabled"));
										} else if (json.getInt("quit") == 1){
											Game game = ui.getMain().getGame();
											ui.showPanel(data.getString("stop_game.title"), new QuitGame(ui, data, game.name2, game.getType(), game.id, json.getInt("block") == 1, json.getInt("report") == 1));
										} else {
											ui.showError(data.getString("stop_game.error_limit"));
										}
									} else {
										ui.showError(data.getString("error.data_fail"));
									}
								}
							});
					}
				});

			add(btn).spaceTop(MARGIN * 2).growX().padLeft(MARGIN).padRight(MARGIN);
		}

		padBottom(getPadBottom());
	}
}
