/*
 * Shows an 8x8 Reversi board from gameData "fields", checks a clicked cell locally against those
 * values, sends the move, and animates the placed piece and every changed cell. Flips are delayed
 * by 0.075 seconds per step of max(|dx|, |dy|) from the move. On show, the opponent's last move is
 * replayed by placing its piece and flipping the cells in its "flip" list, with screen input
 * disabled until that finishes. containers holds the cells in row-major order and is filled by
 * createBoard, so resize must run before onShown or any click.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Reversi extends GameLogic {
	/**
	 * The eight neighbour offsets that validPos walks, one for each straight and diagonal
	 * direction.
	 */
	public static Vector2[] DIR = {
		new Vector2(-1, 0), new Vector2(-1, -1), new Vector2(0, -1), new Vector2(1, -1),
		new Vector2(1, 0), new Vector2(1, 1), new Vector2(0, 1), new Vector2(-1, 1)
	};
	private Table table;
	private Array<Container<Image>> containers;
	/**
	 * Shared callbacks that recolor the Image passed as tween user data to color1 or color2 when
	 * the second half of a flip starts.
	 */
	private TweenCallback flipToBlackCallback;
	private TweenCallback flipToWhiteCallback;

	public Reversi() {
		icon1 = "circle";
		icon2 = "circle";
	}

	@Override
	public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
		super.init(game, data, ui, tweens);

		table = new Table();
		stage.addActor(table);

		flipToBlackCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				Image actor = (Image) source.getUserData();
				actor.setColor(color1);
			}
		};
		flipToWhiteCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				Image actor = (Image) source.getUserData();
				actor.setColor(color2);
			}
		};
	}

	@Override
	public void onShown(final Util.Callback callback) {
		if (gameData.has("opp")) {
			ui.enableScreenStage(false);

			JsonValue opp = gameData.get("opp");
			int x = opp.getInt("x");
			int y = opp.getInt("y");
			setIcon(x, y, game.index == 1 ? color2 : color1, 0);

			// Records the largest step distance so the final call waits for the latest flip to
			// start. For example, maxDelay 3 gives 0.25 + 0.225 = 0.475 seconds.
			int maxDelay = 0;
			int[] flip = opp.get("flip").asIntArray();
			for (int i = 0; i < flip.length; i += 2) {
				int dx = Math.abs(x - flip[i]);
				int dy = Math.abs(y - flip[i + 1]);
				int delay = Math.max(dx, dy);
				if (delay > maxDelay) {
					maxDelay = delay;
				}
				setIcon(flip[i], flip[i + 1], game.index == 1 ? color2 : color1, delay * 0.075f);
			}

			Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					ui.enableScreenStage(true);
					if (callback != null) {
						callback.callback();
					}
				}
			}).delay(0.25f + maxDelay * 0.075f).start(tweens);
		}
		else {
			if (callback != null) {
				callback.callback();
			}
		}
	}

	@Override
	public void resize(float width, float height, boolean refill) {
		table.setSize(width, height);
		if (refill) {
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
		table.remove();
	}

	private void createBoard(float width, float height) {
		table.clearChildren();
		containers = new Array<Container<Image>>(8 * 8);

		JsonValue jfield = gameData.get("fields");
		JsonValue opp = gameData.has("opp") ? gameData.get("opp") : null;
		int oppX = -1;
		int oppY = -1;
		if (opp != null) {
			oppX = opp.getInt("x");
			oppY = opp.getInt("y");
		}
		// The 7 gaps between 8 cells are each UI.MARGIN * 0.5 wide, matching the space set on each
		// table cell below.
		float padX = width - UI.MARGIN * (8 - 1) * 0.5f;
		float padY = height - UI.MARGIN * (8 - 1) * 0.5f;
		float size = Math.min(padX / 8, padY / 8);

		// One rectangle is shared as the background of all 64 cells.
		RoundedRectangle card = new RoundedRectangle(data.atlas);
		card.setColor(0, 0, 0, 0.2f);
		card.setRadius(Math.min(0.1f * size, UI.CORNER_RADIUS * 0.5f));

		for (int i = 0; i < 8; ++i) {
			int[] jcol = jfield.get(i).asIntArray();
			for (int j = 0; j < 8; ++j) {
				Container<Image> cont = createField(j, i, size, jcol[j], oppX, oppY);
				cont.setBackground(card);
				table.add(cont).space(UI.MARGIN * 0.5f).size(size);
				containers.add(cont);
			}
			table.row();
		}

		// The flipped cells are shown in the current player's color so that onShown can flip them
		// visibly to the opponent's color.
		if (opp != null) {
			int[] flip = opp.get("flip").asIntArray();
			for (int i = 0; i < flip.length; i += 2) {
				getIcon(flip[i], flip[i + 1]).setColor(game.index == 1 ? color1 : color2);
			}
		}
	}

	private Container<Image> createField(final int px, final int py, float size, int state, int oppX, int oppY) {
		Container<Image> container = new Container<Image>();
		container.prefSize(size);
		container.pad(UI.MARGIN);

		// The opponent's move cell is left empty so that onShown pops its piece in. Every cell
		// gets a listener, and occupied cells are rejected by validPos.
		if (state != 0 && (oppX != px || oppY != py)) {
			Image icon = new Image(data.atlas.findRegion("circle"));
			icon.setColor(state == 1 ? color1 : color2);
			container.setActor(icon);
			container.pack();
			icon.setOrigin(Align.center);
			icon.setScaling(Scaling.fit);
		}
		container.setTouchable(Touchable.enabled);
		container.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (validPos(px, py)) {
					JsonValue turn = new JsonValue(JsonValue.ValueType.object);
					turn.addChild("x", new JsonValue(px));
					turn.addChild("y", new JsonValue(py));

					game.sendData(turn, new Util.DataCallback() {
						@Override
						public void callback(int result, JsonValue data) {
							if (result == 1) {
								setIcon(px, py, game.index == 1 ? color1 : color2, 0);

								// Each cell whose value differs between the stored fields and the
								// response is flipped, except the move cell itself. For example, a
								// move at (3,3) with a change at (5,4) waits 2 * 0.075 = 0.15
								// seconds.
								JsonValue jfields = gameData.get("fields");
								JsonValue jsubfields = data.get("fields");
								for (int i = 0; i < 8; ++i) {
									int[] oldcol = jfields.get(i).asIntArray();
									int[] ncol = jsubfields.get(i).asIntArray();
									for (int j = 0; j < 8; ++j) {
										if (j == px && i == py) {
											continue;
										}
										if (oldcol[j] != ncol[j]) {
											int dx = Math.abs(px - j);
											int dy = Math.abs(py - i);
											int delay = Math.max(dx, dy);
											setIcon(j, i, game.index == 1 ? color1 : color2, delay * 0.075f);
										}
									}
								}
								game.onEndTurn(data.getBoolean("ended"));
							}
							else {
								ui.showError(Reversi.this.data.getString("error.turn_fail"));
							}
						}
					});
				}
			}
		});
		return container;
	}

	/**
	 * An empty cell gets a new circle that grows from 0 after the delay. An occupied cell shrinks
	 * with Back.IN, then grows back 0.25 seconds later. Its color changes when the grow starts, so
	 * the swap happens while it is hidden. Only color1 or color2 can result, chosen by equality
	 * with color1.
	 */
	private void setIcon(int px, int py, Color color, float delay) {
		Actor actor = getIcon(px, py);
		if (actor == null) {
			Container<Image> cont = getContainer(px, py);
			Image icon = new Image(data.atlas.findRegion("circle"));
			icon.setColor(color);
			cont.setActor(icon);
			cont.pack();
			icon.setOrigin(Align.center);
			icon.setScaling(Scaling.fit);
			Tween.from(icon, 2, 0.25f).ease(Back.OUT).delay(delay).target(0).start(tweens);
		}
		else {
			actor.setOrigin(Align.center);
			Tween.to(actor, 2, 0.25f).ease(Back.IN).target(0).delay(delay).start(tweens); // hide circle
			Tween.to(actor, 2, 0.25f).ease(Back.OUT).target(1).delay(delay + 0.25f).setCallback(color.equals(color1) ? flipToBlackCallback : flipToWhiteCallback).setCallbackTriggers(TweenCallback.START).setUserData(actor).start(tweens);
		}
	}

	private Container<Image> getContainer(int px, int py) {
		return containers.get(py * 8 + px);
	}

	private Actor getIcon(int px, int py) {
		return containers.get(py * 8 + px).getActor();
	}

	/**
	 * Returns -1 outside 0 to 7 on either axis; otherwise it returns the raw field value from
	 * gameData, where 0 means empty.
	 */
	private int getColor(int x, int y) {
		if (x < 0 || x > 7 || y < 0 || y > 7) {
			return -1;
		}
		JsonValue jfields = gameData.get("fields");
		return jfields.get(y).asIntArray()[x];
	}

	/**
	 * An empty cell is valid if some direction has at least one run of opponent cells ending in
	 * one of the player's own cells. For example, at (2,3) with direction (1,0), the opponent at
	 * (3,3) and the player at (4,3) give true.
	 */
	private boolean validPos(int x, int y) {
		int oppColor = game.index == 1 ? 2 : 1;
		if (getColor(x, y) == 0) {
			for (Vector2 d : DIR) {
				int px = x + (int) d.x;
				int py = y + (int) d.y;
				boolean opp = false;
				int c = getColor(px, py);
				while (c != -1 && c == oppColor) {
					px += (int) d.x;
					py += (int) d.y;
					c = getColor(px, py);
					opp = true;
				}
				if (c == game.index && opp) {
					return true;
				}
			}
		}
		return false;
	}
}
