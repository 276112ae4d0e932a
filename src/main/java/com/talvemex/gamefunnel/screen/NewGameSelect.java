/*
 * Builds the screen where the user picks one game and its option values, then starts a game
 * against a player, a challenge code or the computer depending on the type from funnelData. init
 * lays out one row per game with a slide button and, for games with variables, an expandable
 * section of option buttons registered in varButtons. Switching a slide button on calls
 * setSelectedGame, which switches the others off. The next button reads varButtons back into a
 * vars object and either calls the API or opens the next screen. For computer games, prepare
 * fetches the AI-trained game list and disables the other games' sliders.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.GameRules;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.FocusScrollPane;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;
import com.talvemex.gamefunnel.widget.StatusButton;

import java.util.HashMap;

public class NewGameSelect extends Screen {
	/**
	 * Stays -1 when funnelData has no "type", in which case the next button checks the options but
	 * starts nothing.
	 */
	private int type = -1; //1=player 2=challenge code 4=computer

	/**
	 * Root table added to the stage, and the only actor the position, size and dispose overrides
	 * act on.
	 */
	private Table content;
	private Array<SlideButton> sliderButtons;
	/**
	 * Keyed "gameType.varName.option", for example "chess.time.5"; the next button rebuilds the
	 * same key to read each option's active state.
	 */
	private HashMap<String, StatusButton> varButtons;
	/**
	 * Null while no slider is on; set in setSelectedGame and cleared when the chosen slider is
	 * switched off.
	 */
	private String selectedGame;
	/**
	 * Only filled by prepare for type 4 when the response has "ai"; while null, toggleCallback
	 * lets every game through.
	 */
	private Array<String> aiGames;

	@Override
	public void init (final Main main, final UI ui, Stage stage, final Data data, final TweenManager tweenManager, JsonValue funnelData) {
		super.init(main, ui, stage, data, tweenManager, funnelData);

		id = UI.SCREEN.NEWGAMESELECT;
		prevId = UI.SCREEN.NEWGAME;
		title = "newgameselect.title";

		if (funnelData != null && funnelData.has("type")) {
			type = funnelData.getInt("type");
		}

		varButtons = new HashMap<String, StatusButton>();

		content = new Table();
		stage.addActor(content);

		Table table = new Table();

		FocusScrollPane scroll = ui.createFocusScrollpane(table);
		scroll.setScrollingDisabled(true, false);
		content.add(scroll).grow().padBottom(UI.MARGIN);
		content.row();

		TextButton nextButton = ui.createTextButton(data.getString("next"), UI.STYLE.BLACK, null);
		content.add(nextButton).growX();
		nextButton.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Nothing is built or sent until a game has been chosen.
				if (selectedGame == null) {
					ui.showError(data.getString("newgameselect.no_game"));

				} else {
					JsonValue vars = data.getGame(selectedGame).vars;
					//validate game vars and collect the selected options
					JsonValue selectedVars = new JsonValue(JsonValue.ValueType.object);

					// Each variable of the chosen game must have at least one active option; the
					// active ones become an array under the variable's name.
					for (int i = 0; i < vars.size; i++) {
						JsonValue opts = vars.get(i);

						JsonValue selOpts = new JsonValue(JsonValue.ValueType.array);

						boolean anyActive = false;
						//gather
						for (int o = 0; o < opts.size; o++) {
							String buttonKey = selectedGame + "." + vars.get(i).name + "." + opts.get(o).asString();

							//does this variable exist?
							if (varButtons.containsKey(buttonKey)) {
								if (varButtons.get(buttonKey).isActive()) {
									JsonValue opt = opts.get(o);

									// Keeps the option's JSON kind so a numeric option is sent as
									// a number (through asInt) rather than as text.
									if (opt.isString()) {
										selOpts.addChild(new JsonValue(opt.asString()));

									} else if (opt.isNumber()) {
										selOpts.addChild(new JsonValue(opt.asInt()));

									} else if (opt.isBoolean()) {
										selOpts.addChild(new JsonValue(opt.asBoolean()));
									}

									anyActive = true;
								}
							}
						}

						// The first variable with no active option stops the whole submit, so no
						// request or screen change happens with partial vars.
						if (!anyActive) {
							ui.showError(data.getString("newgameselect.no_var")
								.replace("%1", data.getString("game." + selectedGame + ".vars." + vars.get(i).name + ".title").toLowerCase())
								.replace("%2", data.getGameName(selectedGame))
							);

							return;
						}

						selectedVars.addChild(vars.get(i).name, selOpts);
					}

					//request data
					JsonValue data2 = new JsonValue(JsonValue.ValueType.object);
					// Request body: {"type": game, "vars": {varName: [options]}}.
					data2.addChild("type", new JsonValue(selectedGame));
					data2.addChild("vars", selectedVars);

					// Challenge code: the server creates a code, which is passed on to the share
					// screen together with the game and vars.
					if (type == 2) {
						data.api("challenges/generatecode", data2, false, new Data.ApiResponseListener() {
							@Override
							public void onResponse (int status, JsonValue responseData) {
								String code = responseData.getString("code");

								// Success needs both status 1 and a code value.
								if (status == 1 && code != null) {
									// This JsonValue named data hides the Data parameter only
									// inside this block; the else branch still uses
									// Data.getString.
									JsonValue data = new JsonValue(JsonValue.ValueType.object);
									data.addChild("code", new JsonValue(code));
									data.addChild("game", new JsonValue(selectedGame));
									data.addChild("vars", selectedVars);

									ui.setScreen(UI.SCREEN.NEWGAMESHARE, null, false, null, data);

								} else {
									ui.showError(data.getString("newgameselect.generatecode_fail"));
								}
							}
						});

					} else if (type == 4) {
						// Computer game: the server returns the id of the new game, which is
						// stored on main's game before the init screen opens.
						data.api("challenges/computer", data2, false, new Data.ApiResponseListener() {
							@Override
							public void onResponse (int status, JsonValue responseData) {
							String next = responseData.getString("next");

							if (status == 1 && next != null) {
								main.getGame().id = next;

								ui.setScreen(UI.SCREEN.INITGAME, null);

							} else {
								ui.showError(data.getString("newgameselect.computer_fail"));
							}
						}
						});

					} else if (type == 1) {
						// Player game makes no API call; the game and vars go straight to the
						// player selection screen.
						JsonValue data = new JsonValue(JsonValue.ValueType.object);
						data.addChild("game", new JsonValue(selectedGame));
						data.addChild("vars", selectedVars);

						ui.setScreen(UI.SCREEN.NEWGAMEPLAYER, null, false, null, data);
					}
				}
			}
		});

		//add games and vars to their area
		float iconCellSize = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;

		Array<Data.Game> games = data.getGames();

		// One slider per game, walked by setSelectedGame to switch the others off and by prepare
		// to disable non-AI games.
		sliderButtons = new Array<SlideButton>(games.size);

		for (final Data.Game game : games) {
			boolean hasVars = game.vars.size > 0;

			RoundedRectangle bg = new RoundedRectangle(data.atlas);
			// Rows start faded to the closed alpha and are tweened to full alpha while their
			// slider is on.
			bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);

			Table row;

			// Only games with variables need an Expandable2, so their option section can open
			// under the header line.
			if (hasVars) {
				row = new Expandable2(tweenManager);
			} else {
				row = new Table();
			}
			row.background(bg);
			row.pad(UI.MARGIN);

			// game image //
			Image gameImg = new Image(ui.getGameIconRegion(game.type));
			gameImg.setColor(Color.BLACK);
			gameImg.setScaling(Scaling.fit);

			// title
			Label titleLabel = ui.createLabel(data.getGameName(game.type), UI.STYLE.BLACK_20_BOLD, true);
			// Tapping a game's title shows its rules panel.
			titleLabel.addListener(new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					ui.showPanel(data.getGameName(game.type), new GameRules(ui, data, data.getString("game." + game.type + ".instructions"), game));
				}
			});

			// slide button //
			SlideButton slideButton = new SlideButton(data, tweenManager, false, false);
			// The user object ties the slider to its game id, background and, for games with
			// variables, its panel and section.
			slideButton.setUserObject(new SliderButtonData(game.type));
			((SliderButtonData)slideButton.getUserObject()).bg = bg;

			if (hasVars) {
				Table upperTable = new Table();
				upperTable.add(gameImg).size(iconCellSize).spaceRight(UI.MARGIN);
				upperTable.add(titleLabel).expand().fill().align(Align.left);
				upperTable.add(slideButton).align(Align.right);

				((Expandable2) row).addSection(upperTable, false, 0);

				row.pad(UI.MARGIN * 0.5f);

				((SliderButtonData)slideButton.getUserObject()).panel = (Expandable2) row;

			} else {
				row.add(gameImg).size(iconCellSize).spaceRight(UI.MARGIN);
				row.add(titleLabel).expand().fill().align(Align.left);
				row.add(slideButton).align(Align.right);
			}

			table.row();
			table.add(row).grow().padTop(UI.MARGIN);

			if (game.vars.size > 0) {
				Table varsTable = new Table();

				for (int j = 0 ; j < game.vars.size ; j++) {
					Table varTable = new Table();

					final JsonValue var = game.vars.get(j);

					final Label varTitle = ui.createLabel(data.getString("game." + game.type + ".vars." + var.name + ".title"), UI.STYLE.BLACK_10, true);
					varTable.add(varTitle).expand().fill().align(Align.left).padRight(UI.MARGIN);
					varTitle.addListener(new ClickListener() {
						@Override
						public void clicked (InputEvent event, float x, float y) {
							ui.showMessage(
								data.getString("game." + game.type + ".vars." + var.name + ".title"),
								data.getString("game." + game.type + ".vars." + var.name + ".info")
							);
						}
					});

					JsonValue opts = game.vars.get(j);
					String opt;
					// Shared by every option listener of this variable, so a click first clears
					// all of them and then activates its target.
					final StatusButton[] buttons = new StatusButton[opts.size];
					for (int k = 0 ; k < opts.size ; k++) {
						final int k2 = k;
						opt = opts.get(k).asString();
						StatusButton button = ui.createStatusButton(data.getString("game." + game.type + ".vars." + opts.name + ".opts." + opt), UI.STYLE.BLACK_10, null);
						buttons[k2] = button;
						button.setActive(false);
						button.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent event, float x, float y) {
								for (int i = 0 ; i < buttons.length ; i++) {
									buttons[i].setActive(false);
								}

								((StatusButton)event.getTarget()).setActive(true);
							}
						});

						varTable.add(button).align(Align.right).padLeft(UI.MARGIN * 0.5f);
						// Registers each option so the next button can find it by key.
						varButtons.put(game.type + "." + opts.name + "." + opt, button);
					}


					Cell cell = varsTable.add(varTable).grow();

					//spacing above every line except the first
					if (j > 0) {
						cell.padTop(UI.MARGIN * 0.5f);
					}

					varsTable.row();
				}

				final SliderButtonData buttonData = (SliderButtonData)slideButton.getUserObject();
				final Expandable2.Section section = ((Expandable2) row).addSection(varsTable, true, UI.MARGIN);
				// Left padding lines the option rows up under the title, past the icon.
				section.cell.padLeft(UI.MARGIN + iconCellSize);
				buttonData.section = section;

				slideButton.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						// getEnabled is read after the click, so it gives the new state: on opens
						// the section, off closes it.
						if (slideButton.getEnabled()) {
							((Expandable2) row).expandSection(section);
						} else {
							((Expandable2) row).collapseSection(section);
						}

						// Fades the background to full alpha when on and back to the closed alpha
						// when off, over 0.075 seconds.
						Tween.to(bg, 1, 0.075f).target(slideButton.getEnabled() ? 1 : Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());

						if (slideButton.getEnabled()) {
							// Switching one game on turns every other enabled game off.
							setSelectedGame(slideButton, game.type);

							//scroll to the selected row
							scroll.setFocus(row);

						} else {
							selectedGame = null;
						}
					}
				});

			} else {
				slideButton.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						// Same as above, but these games have no section to expand.
						Tween.to(bg, 1, 0.075f).target(slideButton.getEnabled() ? 1 : Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());

						if (slideButton.getEnabled()) {
							setSelectedGame(slideButton, game.type);

							//scroll to the selected row
							scroll.setFocus(row);

						} else {
							selectedGame = null;
						}
					}
				});
			}

			// In computer mode, games missing from aiGames return false with an error; other games
			// return true.
			slideButton.toggleCallback = new SlideButton.ToggleCallback() {
				@Override
				public boolean callback () {
					if (aiGames != null) {
						if (!aiGames.contains(game.type, false)) {
							ui.showError(data.getString("funnels.error.ai"));
							return false;
						}
					}
					return true;
				}
			};

			sliderButtons.add(slideButton);

			row.pad(UI.MARGIN);
		}
	}

	/**
	 * Stores the game id and, for every other slider that is on, toggles it off, closes its
	 * section if it has one and fades its background. For example, with A on, switching on B
	 * leaves only B on and A collapsed.
	 */
	private void setSelectedGame (SlideButton sender, String gameId) {
		selectedGame = gameId;

		for (SlideButton button: sliderButtons) {
			if (button.equals(sender)) continue;
			if (!button.getEnabled()) continue;

			button.toggle();

			SliderButtonData data = (SliderButtonData)button.getUserObject();
			// Games without variables have no section.
			if (data.section != null) ((SliderButtonData)button.getUserObject()).section.collapse();

			Tween.to(data.bg, 1, 0.075f).target(Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());
		}
	}

	/** Gets available ai trained games if type set to computer. */
	@Override
	public void prepare (final Util.Callback finishedCallback) {
		// Only computer mode waits for a request; other modes call the finished callback at once.
		if (type == 4) {
			data.api("aigames", null, false, new Data.ApiResponseListener() {
				@Override
				public void onResponse (int status, JsonValue responseData) {
					if (status == 1) {
						if (responseData.has("ai")) {
							// Sliders for games not in the returned list are disabled, so only
							// AI-trained games can be chosen.
							aiGames = new Array<String>(responseData.get("ai").asStringArray());

							for (SlideButton button: sliderButtons) {
								SliderButtonData userData = (SliderButtonData)button.getUserObject();

								if (aiGames != null && !aiGames.contains(userData.game, false)) {
									button.setDisabled(true, false);
								}
							}
						}

					} else {
						// On failure aiGames stays null, so no game is restricted.
						ui.showError(data.getString("error.data_fail"));
					}

					// Runs after both success and failure, so the caller is never left waiting on
					// an error.
					if (finishedCallback != null) finishedCallback.callback();
				}
			});

		} else {
			if (finishedCallback != null) finishedCallback.callback();
		}
	}

	@Override
	public void setPosition (float x, float y) {
		// Moving the screen moves only the root table, which holds all the screen's actors.
		content.setPosition(x, y);
	}

	@Override
	public void setX (float x) {
		content.setX(x);
	}

	@Override
	public float getX () {
		return content.getX();
	}

	@Override
	public void resize (float width, float height, boolean portrait) {
		// The scroll pane grows to fill whatever the next button leaves over.
		content.setSize(width, height);
	}

	@Override
	public void dispose () {
		// Removes the whole layout from the stage in one call.
		content.remove();
	}

	/**
	 * Per-slider data; section and panel stay null for games without variables.
	 */
	private class SliderButtonData {
		public String game;
		public RoundedRectangle bg;
		public Expandable2.Section section;
		public Expandable2 panel;

		public SliderButtonData (String game) {
			this.game = game;
		}
	}
}
