/*
 * Shows a board of 7 columns and 6 rows as a table of cell containers drawn over a grid, built
 * from the game data's rows whenever resize asks for a rebuild. Clicking a cell that was empty
 * when the board was built sends its column; on success the returned cell gets a chip that bounces
 * down into place and the turn is ended. When the game is shown, the opponent's last chip, which
 * the board build leaves out, is dropped while screen input is disabled. Until a rebuilding resize
 * has run, field and containers are null, so setX, setPosition and onShown need it first.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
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
import com.talvemex.gamefunnel.widget.Grid;
import com.talvemex.gamefunnel.widget.OffsetImage;

/**
 * Four In A Row game on a board of 7 columns and 6 rows.
 * <b>fields</b> holds the board rows, 0 being an empty field and 1 or 2 a chip of a player.<br>
 * <b>opp</b> is optional and holds the opponent's last turn ("x", "y"), which is animated when shown.<br>
 * Clicking an empty field sends its column as "x"; the response holds "x", "y" and "ended".
 */
public class FourInARow extends GameLogic {
	private Table table;
	private Grid grid;
	/**
	 * Top-left cell (x 0, y 0); anchors the grid's position and marks that the board has been
	 * built.
	 */
	private Container<OffsetImage> field;
	private float fieldSize;
	/**
	 * All 42 cells in row-major order, top row first.
	 */
	private Array<Container<OffsetImage>> containers;

	public FourInARow() {
		this.icon1 = "circle";
		this.icon2 = "circle";
		this.showScore = false;
	}

	@Override
	public void init(Game game, Data data, UI ui, TweenManager tweens) {
		super.init(game, data, ui, tweens);
		this.table = new Table();
		this.table.pad(UI.MARGIN * 0.5f);
		this.stage.addActor(this.table);

		this.grid = new Grid(data.atlas, 7, 6, UI.MARGIN * 0.5f, Color.BLACK, false, true, true, true);
	}

	@Override
	public void draw(SpriteBatch batch) {
		// The grid is drawn only after createBoard has set field.
		if (this.field != null) {
			this.grid.draw(batch);
		}
	}

	@Override
	public void onShown(final Util.Callback callback) {
		if (this.gameData.has("opp")) {
			// Input stays off until the tween callback turns it back on, so no turn can be sent
			// while the chip falls.
			this.ui.enableScreenStage(false);

			JsonValue opp = this.gameData.get("opp");
			// The opponent gets the other color: with game.index 1 the local player uses color1,
			// so the opponent uses color2.
			this.dropChip(opp.getInt("x"), opp.getInt("y"), (this.game.index == 1 ? this.color2 : this.color1), new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					FourInARow.this.ui.enableScreenStage(true);
					if (callback != null) {
						callback.callback();
					}
				}
			});
		} else if (callback != null) {
			callback.callback();
		}
	}

	@Override
	public void resize(float width, float height, boolean rebuild) {
		this.table.setSize(width, height);

		if (rebuild) {
			this.createBoard(width, height);
		}
	}

	@Override
	public void setX(float x) {
		this.table.setX(x);

		// The top-left cell's origin is its bottom-left corner; going left half a margin and down
		// five cells plus six half-margin gaps reaches the grid's bottom-left corner. pos is the
		// shared Util.tmpVec2.
		Vector2 pos = this.field.localToStageCoordinates(Util.tmpVec2.set(0, 0));
		pos.x -= UI.MARGIN * 0.5f;
		pos.y -= UI.MARGIN * 0.5f * 6 + this.fieldSize * 5;
		this.grid.setPosition(pos.x, pos.y);
	}

	@Override
	public float getX() {
		return this.table.getX();
	}

	@Override
	public void setPosition(float x, float y) {
		this.table.setPosition(x, y);

		Vector2 pos = this.field.localToStageCoordinates(Util.tmpVec2.set(0, 0));
		pos.x -= UI.MARGIN * 0.5f;
		pos.y -= UI.MARGIN * 0.5f * 6 + this.fieldSize * 5;
		this.grid.setPosition(pos.x, pos.y);
	}

	@Override
	public void dispose() {
		this.table.remove();
	}

	private void createBoard(float width, float height) {
		this.table.clearChildren();
		this.containers = new Array<Container<OffsetImage>>(42);

		// Largest square cell that fits 7 cells with 8 half-margin gaps across and 6 cells with 7
		// gaps down; if a half-margin were 10, an 800 by 600 area gives min(102.9, 88.3), so 88.3.
		this.fieldSize = Math.min(((width - UI.MARGIN * 0.5f * 8) / 7), ((height - UI.MARGIN * 0.5f * 7) / 6));

		this.grid.setSize(this.fieldSize * 7 + UI.MARGIN * 0.5f * 8, this.fieldSize * 6 + UI.MARGIN * 0.5f * 7);

		JsonValue fields = this.gameData.get("fields");
		JsonValue opp = this.gameData.has("opp") ? this.gameData.get("opp") : null;
		// -1 matches no cell, so with no opp every chip is placed.
		int oppX = -1;
		int oppY = -1;
		if (opp != null) {
			oppX = opp.getInt("x");
			oppY = opp.getInt("y");
		}

		for (int y = 0; y < 6; y++) {
			// Each row must hold at least 7 values.
			int[] row = fields.get(y).asIntArray();
			for (int x = 0; x < 7; x++) {
				Container<OffsetImage> container = this.createField(x, y, this.fieldSize, row[x], oppX, oppY);
				this.table.add(container).space(UI.MARGIN * 0.5f).size(this.fieldSize);

				this.containers.add(container);
			}
			this.table.row();
		}
	}

	private Container<OffsetImage> createField(final int posX, final int posY, float fieldSize, final int type, int oppX, int oppY) {
		Container<OffsetImage> container = new Container<OffsetImage>();
		container.prefSize(fieldSize);

		if (posX == 0 && posY == 0) {
			this.field = container;
		}

		// The opponent's last chip is left out here and dropped in onShown
		if (type != 0 && (oppX != posX || oppY != posY)) {
			OffsetImage icon = new OffsetImage(this.data.atlas.findRegion("circle"));
			icon.setColor(type == 1 ? this.color1 : this.color2);
			container.setActor(icon);
			container.pack();
			icon.setOrigin(Align.center);
			icon.setScaling(Scaling.fit);
		}

		container.setTouchable(Touchable.enabled);
		container.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// type is the cell's value when the board was built.
				if (type == 0) {
					final JsonValue data = new JsonValue(JsonValue.ValueType.object);
					data.addChild("x", new JsonValue(posX));
					FourInARow.this.game.sendData(data, new Util.DataCallback() {
						@Override
						public void callback(int forSelf, JsonValue response) {
							// Any forSelf other than 1 shows the turn-fail error and drops
							// nothing.
							if (forSelf == 1) {
								FourInARow.this.dropChip(response.getInt("x"), response.getInt("y"), (FourInARow.this.game.index == 1 ? FourInARow.this.color1 : FourInARow.this.color2), null);
								FourInARow.this.game.onEndTurn(response.getBoolean("ended"));
							} else {
								FourInARow.this.ui.showError(FourInARow.this.data.getString("error.turn_fail"));
							}
						}
					});
				}
			}
		});

		return container;
	}

	private void dropChip(int x, int y, Color color, TweenCallback callback) {
		Container<OffsetImage> field = this.getContainer(x, y);

		OffsetImage icon = new OffsetImage(this.data.atlas.findRegion("circle"));
		field.setActor(icon);
		field.pack();
		icon.setColor(color);
		icon.setOrigin(Align.center);
		icon.setScaling(Scaling.fit);
		// Starts the chip (y+1) cells above its slot, about one cell above the board's top row.
		icon.offsetY = (y + 1) * this.fieldSize;

		int off = 5 - y;
		// The tween brings the offset to 0 over 0.75 seconds less off squared times 0.01: bottom
		// row (y 5) takes 0.75 seconds and top row (y 0) takes 0.5 seconds.
		Tween tween = Tween.to(icon, 12, (0.5f + 0.25f) - off * off * 0.01f).ease(Bounce.OUT).target(0);
		if (callback != null) {
			tween.setCallback(callback);
		}
		tween.start(this.tweens);
	}

	private Container<OffsetImage> getContainer(int x, int y) {
		// Row-major index; cell (3, 2) is 2*7+3 = 17.
		return this.containers.get(y * 7 + x);
	}
}
