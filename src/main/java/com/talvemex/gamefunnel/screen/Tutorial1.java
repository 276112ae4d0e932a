/*
 * Builds the tutorial screen where the user picks which games to include and, for each game that
 * has variables, at least one option per variable, then posts that choice to the server. init
 * creates the shared option-toggle listener and the padded root table, then calls updateContent to
 * build the layout. onShow may rebuild it in compact form once layout has run, if the games list
 * ended up too short. Each game row has a SlideButton tagged with its game type, and clicking one
 * calls updateGames to recompute selectedGames. Option buttons are kept in varButtons, and the
 * submit button reads both collections to build the request body.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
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
import com.talvemex.gamefunnel.panel.GameRules;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.FocusScrollPane;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;
import com.talvemex.gamefunnel.widget.StatusButton;

import java.util.HashMap;

public class Tutorial1 extends Screen {
	private Table content;
	/**
	 * One slide button per game, in the order data.getGames returns them; each carries its game
	 * type string as user object and is replaced on every updateContent.
	 */
	private Array<SlideButton> gameButtons;
	/**
	 * Option buttons keyed as "type.varName.option", e.g. game "quiz", variable "rounds", option
	 * "3" gives "quiz.rounds.3"; the submit handler rebuilds the same keys to look them up, and a
	 * rebuild overwrites entries under the same keys.
	 */
	private HashMap<String, StatusButton> varButtons;
	/**
	 * Game types whose slide button is currently enabled, recomputed from gameButtons by
	 * updateGames.
	 */
	private Array<String> selectedGames;
	private FocusScrollPane scrollPane;
	/**
	 * A single listener shared by every option button; it flips the active state of the button it
	 * was clicked on.
	 */
	private ClickListener optListener;
	/**
	 * When true, enabling an expandable game does not scroll the pane to that row.
	 */
	private boolean noFocus = false;

	@Override
	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue tmp) {
		super.init(main, ui, stage, data, tweens, tmp);

		this.id = UI.SCREEN.TUTORIAL1;
		// prevId points back to TUTORIAL3, whose continue button opens this screen.
		this.prevId = UI.SCREEN.TUTORIAL3;
		this.title = "tutorial1.title";

		this.varButtons = new HashMap<String, StatusButton>();
		this.selectedGames = new Array<String>();

		optListener = new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				((StatusButton) event.getTarget()).toggleActive();
			}
		};

		this.content = new Table();
		content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
		stage.addActor(content);

		// The first build uses the large layout with the funnel image; onShow can switch to the
		// compact one.
		updateContent(true);
	}

	/**
	 * Rebuilds the whole layout; large adds the faded funnel image at the top and uses the bigger
	 * text style, while false drops the image and shrinks the second text.
	 */
	private void updateContent(boolean large) {
		// Empties the root table first so a rebuild replaces the layout instead of stacking a
		// second copy under it.
		content.clearChildren();

		if(large) {
			Image image = new Image(data.atlas.findRegion("funnel_large"));
			Container<Image> container = new Container<Image>();
			image.setScaling(Scaling.fit);
			image.getColor().a = 0.4f;
			container.setActor(image);
			// The image cell grows to use spare height but keeps at least a tenth of the app
			// height, e.g. 80 on an 800-high app.
			content.add(container).grow().minHeight(UI.getAppHeight() * 0.1f).pad(UI.MARGIN);
			content.row();
		}

		Label content1 = ui.createLabel(data.getString("tutorial1.content"), UI.STYLE.BLACK_17_BOLD, true);
		content1.setAlignment(Align.center);
		content.add(content1).growX().spaceBottom(UI.MARGIN);
		content.row();

		Label content2 = ui.createLabel(data.getString("tutorial1.content2"), large ? UI.STYLE.BLACK : UI.STYLE.BLACK_10, true);
		content2.setAlignment(Align.center);
		content.add(content2).growX().spaceBottom(UI.MARGIN);
		content.row();

		Array<Data.Game> games = data.getGames();
		this.gameButtons = new Array<SlideButton>(games.size);
		// Icon size for every row: the closed header height less the icon margin on both sides,
		// e.g. 60 - 2 * 10 = 40.
		float h = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
		RoundedRectangle rect1 = new RoundedRectangle(data.atlas);
		rect1.setColor(1.0f, 1.0f, 1.0f, Header.CLOSED_ALPHA);
		// A single translucent drawable instance is reused as the background of every game row.
		RoundedRectangle rect2 = new RoundedRectangle(data.atlas);
		rect2.setColor(0.0f, 0.0f, 0.0f, 0.05f);

		// Container
		Table tableContainer = new Table();
		tableContainer.setBackground(rect1);
		tableContainer.pad(UI.MARGIN).padRight(UI.MARGIN * 0.5f);

		// Games title
		Table tableTitle = new Table();
		tableTitle.padBottom(UI.MARGIN * 0.5f);
		tableTitle.add(ui.createLabel(data.getString("funnels.games"), UI.STYLE.BLACK_15_BOLD, true)).grow();
		Label expandContent2 = ui.createLabel(data.getString("tutorial1.content4"), UI.STYLE.BLACK_10, false);
		expandContent2.setAlignment(Align.right);
		tableTitle.add(expandContent2).padRight(UI.MARGIN).padLeft(UI.MARGIN);
		tableContainer.add(tableTitle).grow();

		// Games table
		Table tableGames = new Table();

		for (final Data.Game game : games) {
			// Games with at least one variable get an Expandable2 row so their options can be
			// revealed; the rest get a plain Table.
			final boolean expandable = (game.vars.size > 0);
			final Table tableRow;

			if(expandable) tableRow = new Expandable2(tweens);
			else tableRow = new Table();
			tableRow.background(rect2);

			Image gameIcon = new Image(ui.getGameIconRegion(game.type));
			gameIcon.setColor(Color.BLACK);
			gameIcon.setScaling(Scaling.fit);

			Label gameName =  ui.createLabel(data.getGameName(game.type), UI.STYLE.BLACK, true);
			// Tapping the game name opens its rules panel with the text under
			// "game.<type>.instructions".
			gameName.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					ui.showPanel(data.getGameName(game.type), new GameRules(ui, data,
							data.getString("game." + game.type + ".instructions"), game));
				}
			});

			final SlideButton slideButton = new SlideButton(data, tweens, false, false);
			// The game type stored here is read back by updateGames to know which game this button
			// selects.
			slideButton.setUserObject(game.type);
			gameButtons.add(slideButton);

			if(expandable) {
				Table expandableContent = new Table();
				expandableContent.add(gameIcon).size(h).spaceRight(UI.MARGIN);
				expandableContent.add(gameName).expand().fill().align(Align.left);
				expandableContent.add(slideButton).align(Align.right);

				((Expandable2) tableRow).addSection(expandableContent, false, 0);
				tableRow.pad(UI.MARGIN * 0.5f);
			} else {
				tableRow.add(gameIcon).size(h).spaceRight(UI.MARGIN);
				tableRow.add(gameName).expand().fill().align(Align.left);
				tableRow.add(slideButton).align(Align.right);
			}

			tableGames.row();
			tableGames.add(tableRow).grow().padTop(UI.MARGIN * 0.5f).padRight(UI.MARGIN * 0.5f);

			// The second section holds one row per variable with its option buttons, revealed when
			// the game is enabled.
			if(game.vars.size > 0) {
				Table expandableContent = new Table();

				for(int k = 0; k < game.vars.size; k++) {
					Table var = new Table();
					final JsonValue varsData = game.vars.get(k);

					final Label varName = ui.createLabel(data.getString("game." + game.type + ".vars." + varsData.name + ".title"), UI.STYLE.BLACK_10, true);
					var.add(varName).expand().fill().align(Align.left).padRight(UI.MARGIN);
					varName.addListener(new ClickListener() {
						public void clicked(InputEvent event, float x, float y) {
							ui.showMessage(data.getString("game." + game.type + ".vars." + varsData.name + ".title"),
									data.getString("game." + game.type + ".vars." + varsData.name + ".info"));
						}
					});

					// Each entry in the variable's JSON is one option; every option gets its own
					// button, starting inactive.
					for(int i = 0; i < varsData.size; i++) {
						String s = varsData.get(i).asString();
						StatusButton btn = ui.createStatusButton(data.getString("game." + game.type + ".vars." + varsData.name + ".opts." + s), UI.STYLE.BLACK_10, null);
						btn.setActive(false);
						btn.addListener(optListener);
						var.add(btn).align(Align.right).padLeft(UI.MARGIN * 0.5f);
						varButtons.put(game.type + "." + varsData.name + "." + s, btn);
					}

					Cell cell = expandableContent.add(var).grow();
					// Only rows after the first get top padding, so the first variable sits flush
					// under the header.
					if(k > 0) cell.padTop(UI.MARGIN * 0.5f);
					expandableContent.row();
				}

				final Expandable2.Section section = ((Expandable2) tableRow).addSection(expandableContent, true, UI.MARGIN);
				// Left padding of margin plus icon size lines the variable rows up under the game
				// name rather than under the icon.
				section.cell.padLeft(UI.MARGIN + h);

				slideButton.addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						if(slideButton.getEnabled()) ((Expandable2) tableRow).expandSection(section);
						else ((Expandable2) tableRow).collapseSection(section);
						// The focus target is the slide button's grandparent actor; this scroll
						// happens only on enabling.
						if(!noFocus && slideButton.getEnabled()) scrollPane.setFocus(slideButton.getParent().getParent());
						updateGames();
					}
				});

			} else slideButton.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					updateGames();
				}
			});

		}

		this.scrollPane = ui.createFocusScrollpane(tableGames);
		// Scrolling is vertical only, with scroll bars kept visible.
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.setFadeScrollBars(false);

		tableContainer.row();
		tableContainer.add(scrollPane).grow();

		// Top padding is added only in the large layout, where the image sits above.
		content.add(tableContainer).grow().padTop(large ? UI.MARGIN : 0);
		content.row();

		content.add(ui.createTextButton(data.getString("tutorial1.btn"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Submitting with no game enabled shows an error and sends nothing.
				if(selectedGames.isEmpty()) {
					ui.showError(data.getString("funnels.error.games"));
					return;
				}

				JsonValue gamesData = new JsonValue(JsonValue.ValueType.array);

				// Each selected game becomes {"game": type, "vars": {varName: [chosen values]}}.
				for(String gameType : selectedGames) {
					JsonValue vars = data.getGame(gameType).vars;
					JsonValue varsData = new JsonValue(JsonValue.ValueType.object);

					for(int k = 0; k < vars.size; k++) {
						JsonValue varTmp = vars.get(k);
						JsonValue values = new JsonValue(JsonValue.ValueType.array);
						boolean add = false;

						for(int i = 0; i < varTmp.size; i++) {
							// Same key format as used when the buttons were registered, so only
							// this game's buttons match.
							String key = gameType + "." + vars.get(k).name + "." + varTmp.get(i).asString();

							if(varButtons.containsKey(key) && varButtons.get(key).isActive()) {
								JsonValue value = varTmp.get(i);
								// Chosen values are copied keeping their JSON kind; numbers are
								// added through asInt.
								if(value.isString()) values.addChild(new JsonValue(value.asString()));
								else if(value.isNumber()) values.addChild(new JsonValue(value.asInt()));
								else if(value.isBoolean()) values.addChild(new JsonValue(value.asBoolean()));
								add = true;
							}
						}

						// Any variable with no active option aborts the whole submission with an
						// error that fills %1 with the lowercased variable title and %2 with the
						// game name.
						if(!add) {
							ui.showError(data.getString("funnels.error.no_var")
									.replace("%1", data.getString("game." + gameType + ".vars." + vars.get(k).name + ".title").toLowerCase())
									.replace("%2", data.getGameName(gameType)));
							return;
						}

						varsData.addChild(vars.get(k).name, values);
					}

					JsonValue game = new JsonValue(JsonValue.ValueType.object);
					game.addChild("game", new JsonValue(gameType));
					game.addChild("vars", varsData);
					gamesData.addChild(game);
				}

				// Final body shape: {"data": {"games": [...], "all": false}}.
				JsonValue data1 = new JsonValue(JsonValue.ValueType.object);
				data1.addChild("games", gamesData);
				data1.addChild("all", new JsonValue(false));

				JsonValue data2 = new JsonValue(JsonValue.ValueType.object);
				data2.addChild("data", data1);

				data.api("funnels/tutorial", data2, false, new Data.ApiResponseListener() {
					@Override
					public void onResponse(int code, JsonValue json) {
						// On result 1 the tutorial flag is cleared locally and saved as a setting
						// before moving on to TUTORIAL2; any other result shows a generic error.
						if(code == 1) {
							data.showTutorial = false;
							data.updateSetting("tutorial", false, false);
							ui.setScreen(UI.SCREEN.TUTORIAL2, null);
						} else ui.showError(data.getString("error.data_fail"));
					}
				});
			}
		})).space(UI.MARGIN).spaceTop(UI.MARGIN).growX();

		content.row();

		Label label = ui.createLabel(data.getString("tutorial1.content7"), UI.STYLE.BLACK_10, true);
		// The closing note is drawn at half opacity.
		label.getColor().a = 0.5f;
		label.setAlignment(Align.center);
		content.add(label).growX();
	}

	/**
	 * Rebuilds selectedGames from scratch; contains with identity false compares strings by
	 * equals, so a game type is listed once.
	 */
	public void updateGames() {
		selectedGames.clear();

		for(SlideButton b : gameButtons) {
			String gameType = (String) b.getUserObject();
			if(b.getEnabled() && !selectedGames.contains(gameType, false)) selectedGames.add(gameType);
		}
	}

	@Override
	public void setPosition(float x, float y) {
		// Position and size calls all act on the root table.
		content.setPosition(x, y);
	}

	@Override
	public void setX(float x) {
		content.setX(x);
	}

	@Override
	public float getX() {
		return content.getX();
	}

	@Override
	public void resize(float width, float height, boolean reposition) {
		// The root table always fills the given area; reposition is not used.
		content.setSize(width, height);
	}

	@Override
	public void onShow() {
		ui.getHeader().setRightIcon(Header.ICON.NONE, false);
		// The check is deferred by a frame so layout has run and the scroll pane has a real
		// height; if it is under a tenth of the app height, e.g. under 80 on an 800-high app, the
		// screen rebuilds without the image to give the list more room.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if(scrollPane != null && scrollPane.getHeight() < UI.getAppHeight() * 0.1f) updateContent(false);
			}
		});
	}

	@Override
	public void dispose() {
		// Removes the root table from the stage.
		content.remove();
	}
}
