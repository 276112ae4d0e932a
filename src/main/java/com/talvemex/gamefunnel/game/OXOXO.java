/*
 * Builds a square grid board from the "fields" rows in gameData and lets the player select one
 * empty field, then place it with the footer button. Each empty Field is clickable and moves the
 * single shared selectedIcon into itself, while the button sends the selected x/y through
 * game.sendData and, on success, recolors streaks or the placed icon before ending the turn. On
 * show, the opponent's last move (oppIcon) is grown in and any new opponent streaks are animated,
 * with screen input held off until the callback. init must run before resize, which builds the
 * fields that onShown and showStreak read.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class OXOXO extends GameLogic {
	/**
	 * A value of 0 means an empty, clickable cell; any other value shows a fixed, non-clickable
	 * icon. If the cell holds the opponent's last move, its icon is kept in oppIcon at scale 0 so
	 * onShown can animate it in.
	 */
	public class Field extends Container<Image> {
		public Image icon;
		public int posX, posY;

		public Field(final int px, final int py, float size, int color, int oppx, int oppy) {
			posX = px;
			posY = py;

			prefSize(size);
			setBackground(bgLight);
			if (color != 0) {
				setTouchable(Touchable.disabled);
				Image img = setIcon(color);
				if (px == oppx && py == oppy) {
					oppIcon = img;
					oppIcon.setScale(0.0f);
				}
			}
			else {
				setTouchable(Touchable.enabled);
				addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Clicking the already selected field is a no-op. Otherwise the previous
						// field gives up the highlight first, so at most one field holds
						// selectedIcon at a time.
						if (selected == Field.this) {
							return;
						}
						if (selected != null) {
							selected.hilight(false);
						}
						selected = Field.this;
						hilight(true);
					}
				});
			}
		}

		/**
		 * selectedIcon is one Image shared by all fields, so setActor moves it here from wherever
		 * it was. Killing its tweens first stops an unfinished pop-in from an earlier field from
		 * continuing. Tween.from runs tween type 2 from 0 back to its current value.
		 */
		public void hilight(Boolean hilight) {
			tweens.killTarget(selectedIcon);
			if (hilight) {
				setActor(selectedIcon);
				pack();
				selectedIcon.setOrigin(Align.center);
				selectedIcon.setScaling(Scaling.fit);
				selectedIcon.setScale(1);
				Tween.from(selectedIcon, 2, 0.25f).ease(Back.OUT).target(0).start(tweens);
			}
			else {
				// removeActor is only called when this field still holds the icon, since another
				// field may already have taken it.
				if (getActor() == selectedIcon) {
					removeActor(selectedIcon);
				}
			}
		}

		/**
		 * Color 1 gives a cross in color1; any other value gives a circle in color2. The origin is
		 * centered only after pack so that it uses the laid-out size.
		 */
		public Image setIcon(int color) {
			icon = new Image(data.atlas.findRegion(color == 1 ? "oxo_cross": "oxo_circle"));
			icon.setColor(color == 1 ? color1 : color2);
			setActor(icon);
			pack();
			icon.setOrigin(Align.center);
			icon.setScaling(Scaling.fit);
			return icon;
		}
	}

	private Table table;
	/**
	 * Stays null until the player clicks an empty field; placeBtn reports an error while it is
	 * null.
	 */
	private Field selected;
	private Image selectedIcon;
	private Image oppIcon;
	private TextButton placeBtn;
	/**
	 * Taken from the length of the first row in createBoard, so the board is treated as gridSize
	 * by gridSize.
	 */
	private int gridSize;
	private int streakSize;
	private Field[] fields;
	private RoundedRectangle bgLight;
	/**
	 * Cached in onShown so that setExtend can offset from a fixed base instead of accumulating
	 * offsets.
	 */
	private float tableY;

	public OXOXO() {
		icon1 = "oxo_cross";
		icon2 = "oxo_circle";
	}

	@Override
	public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
		super.init(game, data, ui, tweens);

		// Player index 1 places crosses, any other index places circles, matching the color choice
		// in Field.setIcon.
		selectedIcon = new Image(data.atlas.findRegion(game.index == 1 ? "oxo_cross" : "oxo_circle"));
		selectedIcon.setColor(UI.COLOR_ENABLED);

		bgLight = new RoundedRectangle(data.atlas);
		bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);

		table = new Table();
		stage.addActor(table);

		placeBtn = ui.createTextButton(data.getString("game.oxoxo.place_btn"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (selected == null) {
					ui.showError(data.getString("game.oxoxo.error"));
					return;
				}
				JsonValue turn = new JsonValue(JsonValue.ValueType.object);
				turn.addChild("x", new JsonValue(selected.posX));
				turn.addChild("y", new JsonValue(selected.posY));

				game.sendData(turn, new Util.DataCallback() {
					@Override
					public void callback(int result, JsonValue data) {
						// Result 1 is success. If the response lists streaks, their icons are
						// recolored. Otherwise the placed selectedIcon fades from the enabled
						// color to the player's color. Either way, "ended" tells the game whether
						// the match is over.
						if (result == 1) {
							if (data.has("streaks")) {
								JsonValue streaks = data.get("streaks");
								for (int i = 0; i < streaks.size; ++i) {
									showStreak(streaks.get(i), false);
								}
							}
							else {
								Color color = game.index == 1 ? color1 : color2;
								Tween.to(selectedIcon, 5, 0.25f).target(color.r, color.g, color.b).start(tweens);
							}
							game.onEndTurn(data.getBoolean("ended"));
						}
						else {
							// The callback parameter named data hides the outer Data, so the outer
							// instance is reached through OXOXO.this.
							ui.showError(OXOXO.this.data.getString("error.turn_fail"));
						}
					}
				});
			}
		});

		streakSize = gameData.getInt("streak");
	}

	@Override
	public void setExtend(float extend) {
		super.setExtend(extend);
		// Shifts the board down by half the extend amount from the position cached in onShown,
		// e.g. extend 40 moves it 20 below tableY.
		table.setY(tableY - extend * 0.5f);
	}

	@Override
	public void onShow() {
		ui.getFooter().addButton(placeBtn, null, 0.25f);
	}

	@Override
	public void onShown(final Util.Callback callback) {
		tableY = table.getY();
		if (oppIcon != null) {
			final boolean outro = game.getGameData().has("outro");
			// Input stays off until exactly one path below calls the callback: the delayed call
			// when the opponent made streaks, or the grow tween's end callback when it did not.
			ui.enableScreenStage(false);
			oppIcon.setColor(UI.COLOR_ENABLED);
			final JsonValue opp = gameData.get("opp");
			if (opp.has("streaks")) {
				JsonValue jstreaks = opp.get("streaks");
				for (int i = 0; i < jstreaks.size; ++i) {
					// During an outro the streaks are colored without animating, and the wait
					// before the callback shortens from 0.6 to 0.25 seconds.
					showStreak(jstreaks.get(i), !outro);
				}
				Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						ui.enableScreenStage(true);
						if (callback != null) {
							callback.callback();
						}
					}
				}).delay(outro ? 0.25f : 0.6f).start(tweens);
			}
			else {
				Color color = game.index == 1 ? color2 : color1;
				Tween.to(oppIcon, 5, 0.25f).target(color.r, color.g, color.b).delay(0.5f).start(tweens);
			}
			// Runs tween type 2 on oppIcon toward 1, starting from the 0 set in Field. Its
			// callback returns early when there are streaks, because the delayed call above
			// handles them.
			Tween.to(oppIcon, 2, 0.25f).ease(Back.OUT).target(1).setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					if (opp.has("streaks")) {
						return;
					}
					ui.enableScreenStage(true);
					if (callback != null) {
						callback.callback();
					}
				}
			}).start(tweens);
		}
		else {
			// No opponent move is pending, so the callback fires at once.
			if (callback != null) {
				callback.callback();
			}
		}
	}

	@Override
	public void resize(float width, float height, boolean repool) {
		table.setSize(width, height);
		// Only a repool rebuilds the fields. A plain resize just resizes the table and keeps the
		// existing cells and selection.
		if (repool) {
			createBoard(width, height);
		}
	}

	@Override
	public void setX(float x) {
		table.setX(x);
	}

	@Override
	public float getX() {
		return table.getX();
	}

	@Override
	public void setPosition(float x, float y) {
		table.setPosition(x, y);
	}

	@Override
	public void dispose() {
		if (oppIcon != null) {
			// oppIcon may still have running tweens from onShown, so they are killed before the
			// table goes away.
			tweens.killTarget(oppIcon);
		}
		table.remove();
	}

	/**
	 * A streak is [x, y, dx, dy, ...]. Any fifth element is removed from the JsonValue in place so
	 * that asIntArray yields the four values. It colors streakSize cells starting at (x, y). For
	 * example, [0, 2, 1, -1] with streakSize 3 covers (0,2), (1,1) and (2,0).
	 */
	private void showStreak(JsonValue jstreak, boolean animate) {
		if (jstreak.size > 4) {
			jstreak.remove(4);
		}
		int[] s = jstreak.asIntArray();
		int px = s[0];
		int py = s[1];
		int dx = s[2];
		int dy = s[3];

		for (int i = 0; i < streakSize; ++i) {
			Field f = getField(px + dx * i, py + dy * i);
			Tween.to(f.icon, 5, 0.25f).target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b).start(tweens);
		}
	}

	/**
	 * Row-major lookup with no bounds check. For example, with gridSize 5, cell (2,3) is index 17.
	 */
	private Field getField(int px, int py) {
		return fields[py * gridSize + px];
	}

	private void createBoard(float width, float height) {
		table.clearChildren();

		JsonValue jfields = gameData.get("fields");
		gridSize = jfields.get(0).asIntArray().length;
		fields = new Field[gridSize * gridSize];

		// Subtracts the gridSize - 1 gaps of UI.DENSITY and fits square cells into the tighter
		// axis. For example, width 500, height 700, gridSize 5 and DENSITY 10 give padX 460, padY
		// 660 and size min(92, 132) = 92.
		float padX = width - (gridSize - 1) * UI.DENSITY;
		float padY = height - (gridSize - 1) * UI.DENSITY;
		float size = Math.min(padX / gridSize, padY / gridSize);

		bgLight.setRadius(Math.min(0.1f * size, UI.CORNER_RADIUS * 0.5f));
		JsonValue opp = null;
		// The -1 defaults match no cell, so without an opponent move no Field sets oppIcon.
		int oppX = -1;
		int oppY = -1;
		if (gameData.has("opp")) {
			opp = gameData.get("opp");
			oppX = opp.getInt("x");
			oppY = opp.getInt("y");
		}

		// i walks rows (y) and j walks columns (x), so Field gets (j, i).
		for (int i = 0; i < gridSize; ++i) {
			int[] jcolumns = jfields.get(i).asIntArray();
			for (int j = 0; j < gridSize; ++j) {
				Field field = new Field(j, i, size, jcolumns[j], oppX, oppY);
				table.add(field).space(UI.DENSITY).size(size);
				fields[i * gridSize + j] = field;
			}
			table.row();
		}
		JsonValue jstreaks = null;
		if (opp != null && opp.has("streaks")) {
			jstreaks = opp.get("streaks");
		}
		if (gameData.has("streaks")) {
			JsonValue xstreaks = gameData.get("streaks");
			for (int i = 0; i < xstreaks.size; ++i) {
				JsonValue jstreak = xstreaks.get(i);
				if (jstreak.size > 4) {
					jstreak.remove(4);
				}
				int[] s = jstreak.asIntArray();
				// Streaks already on the board are colored immediately. Those that also appear in
				// the opponent's streak list are skipped here and left for onShown to animate
				// through showStreak.
				if (!isNewStreak(s, jstreaks)) {
					int px = s[0];
					int py = s[1];
					int dx = s[2];
					int dy = s[3];
					for (int j = 0; j < streakSize; ++j) {
						getField(px + dx * j, py + dy * j).icon.setColor(UI.COLOR_ENABLED);
					}
				}
			}
		}
		if (gameData.has("oppStreaks")) {
			JsonValue xstreaks = gameData.get("oppStreaks");
			for (int i = 0; i < xstreaks.size; ++i) {
				JsonValue jstreak = xstreaks.get(i);
				if (jstreak.size > 4) {
					jstreak.remove(4);
				}
				int[] s = jstreak.asIntArray();
				if (!isNewStreak(s, jstreaks)) {
					int px = s[0];
					int py = s[1];
					int dx = s[2];
					int dy = s[3];
					for (int j = 0; j < streakSize; ++j) {
						getField(px + dx * j, py + dy * j).icon.setColor(UI.COLOR_ENABLED);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the first four values of streak match any entry of opp. A null list gives
	 * false, which colors every streak statically. Entries in opp are trimmed to four values in
	 * place.
	 */
	private boolean isNewStreak(int[] streak, JsonValue opp) {
		if (opp == null) {
			return false;
		}
		for (int i = 0; i < opp.size; ++i) {
			JsonValue o = opp.get(i);
			if (o.size > 4) {
				o.remove(4);
			}
			int[] s = o.asIntArray();
			if (streak[0] == s[0] && streak[1] == s[1] && streak[2] == s[2] && streak[3] == s[3]) {
				return true;
			}
		}
		return false;
	}
}
