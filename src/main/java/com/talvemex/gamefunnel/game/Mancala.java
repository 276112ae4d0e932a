/*
 * Draws and animates a Mancala board of 14 pits inside a scene2d Table, with each seed a separate
 * stage actor moved by the Tween Engine. A click on one of the local player's six pits sends the
 * choice through game.sendData, and the reply drives the sowing, capture and end-of-game
 * animations. onShown replays the opponent's recorded moves from gameData in the same way. The
 * pits, labels, counts and seeds arrays are shared by every method, and only Seed.setPit changes
 * counts. init must run before resize with createBoard true, which must run before onShown or
 * dispose, because those read the arrays that createBoard fills.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

/**
 * Pits 0 and 7 are the large stores, 1 to 6 run down the color1 column and 8 to 13 run up the
 * color2 column, so sowing goes anticlockwise with 13 wrapping to 0.
 */
public class Mancala extends GameLogic {

	/**
	 * Duration of one seed hop; the 0.3 delay between hops in moveSeedsToPit is a little longer,
	 * so each hop lands before the next one starts.
	 */
	public static final float MOVE_SPEED = 0.25f;

	private Table table, pits[];
	private Label labels[];
	private Seed seeds[];
	private SpriteDrawable bg;
	/**
	 * Seeds held per pit, indexed like pits; the labels are updated from it only when a seed
	 * lands.
	 */
	private int counts[];

	public class Seed extends Container<Image> {

		/**
		 * -1 means not yet placed, so the first setPit call only increments the new pit's count.
		 */
		public int pit = -1;
		public Vector2 offset;
		public boolean updatePos = true;
		public float maxOffset;

		public Seed (Color color, float size, float maxOffset, int pit) {
			this.maxOffset = maxOffset;
			// The offset is made before anything else, because draw reads it through updatePos
			// whenever updatePos is true.
			updateOffset(pit);

			Image image = new Image(data.atlas.findRegion("circle"));
			image.setColor(color);
			size(size);
			setActor(image);

			// Seeds go on the stage, not the board table, so moving the table moves them only
			// through updatePos.
			stage.addActor(this);
			this.setPit(pit, false);
			this.setTouchable(Touchable.disabled);
		}

		@Override
		public void draw (Batch batch, float alpha) {
			if (updatePos) updatePos();
			super.draw(batch, alpha);
		}

		public void updateOffset (int pit) {
			// Random jitter in [-maxOffset, maxOffset], with x widened 2.5 times in stores 0 and
			// 7, which are laid out about twice as wide; with maxOffset 30 a store seed lands
			// within ±75 on x.
			offset = new Vector2(Util.randomFloat(-maxOffset * (pit == 0 || pit == 7 ? 2.5f : 1), maxOffset * (pit == 0 || pit == 7 ? 2.5f : 1)), Util.randomFloat(-maxOffset, maxOffset));
		}

		public void updatePos () {
			Table c = pits[pit];
			Vector2 pos = c.localToStageCoordinates(Util.tmpVec2.set(0, 0));
			setPosition(pos.x + c.getWidth() * 0.5f + offset.x, pos.y + c.getHeight() * 0.5f + offset.y);
		}

		public void setPit (int pit, boolean animate) {
			// The old pit is decremented before the new one is incremented, so moving a seed keeps
			// the total unchanged.
			if (this.pit > -1) counts[this.pit]--;
			counts[pit]++;
			this.pit = pit;

			if (animate) {
				Vector2 pos = pits[this.pit].localToStageCoordinates(Util.tmpVec2.set(0, 0));
				// The tween starts without waiting, and counts are already updated before the seed
				// arrives.
				Tween.to(this, 7, MOVE_SPEED * 2).target(pos.x, pos.y).start(tweens);
			}
		}
	}

	public Mancala () {
		icon1 = "circle";
		icon2 = "circle";
	}

	@Override
	public void init (Game game, Data data, UI ui, TweenManager tweens) {
		super.init(game, data, ui, tweens);
		table = new Table();
		stage.addActor(table);

		Sprite s = data.atlas.createSprite("solid");
		s.setColor(new Color(0, 0, 0, 0.2f));
		bg = new SpriteDrawable(s);
	}

	@Override
	public void onShown (final Util.Callback callback) {
		// Stops per-frame snapping so the tweens alone place the seeds while the game is on
		// screen.
		for (Seed s : seeds) {
			if (s != null) s.updatePos = false;
		}

		if (gameData.has("opp")) {
			int moves[] = gameData.get("opp").get("moves").asIntArray();
			if (moves.length > 0) {
				// Screen input stays off until the replay chain re-enables it at its end.
				ui.enableScreenStage(false);
				doNextMove(moves, 0, callback);
			}
			else if (callback != null) callback.callback();
		}
		else if (callback != null) callback.callback();
	}

	// Replays the opponent's moves one by one, then their steal and end of game if any
	private void doNextMove (final int moves[], final int currentMove, final Util.Callback callback) {
		if (moves.length > 0) {
			// During a replay the opponent sows, so the local player's store is the pit that gets
			// skipped.
			distribute(moves[0], game.index == 1 ? 7 : 0, new Util.Callback() {
				@Override
				public void callback () {
					// The tail array shrinks by one each step, and currentMove counts how many
					// moves have been replayed.
					int m[] = new int[moves.length - 1];
					for (int i = 1; i < moves.length; i++) {
						m[i - 1] = moves[i];
					}

					Tween.call(new TweenCallback() {
						@Override
						public void onEvent (int type, BaseTween<?> source) {
							doNextMove(m, currentMove + 1, callback);
						}
					}).delay(0.1f).start(tweens);
				}
			});
		} else {
			JsonValue data = gameData.get("opp");
			final boolean ended = data.has("end");
			JsonValue steals = data.get("steals");
			int mvs[] = data.get("moves").asIntArray();

			int stealPit = -1;
			for (int i = 0; i < steals.size; i++) {
				int steal[] = steals.get(i).asIntArray();
				// Each steal is [pit played, pit captured] and matches only the last move
				// replayed; for moves [3, 10], currentMove is 2 and steal[0] is compared with 10.
				if (currentMove > 0 && currentMove < mvs.length + 1 && steal[0] == mvs[currentMove - 1]) {
					stealPit = steal[1];
					break;
				}
			}

			if (stealPit > -1) {
				labels[stealPit].setText(0);
				// Captured seeds go to the opponent's store, and every seed moves at once because
				// delegate is false.
				moveSeedsToPit(getPitSeeds(stealPit), game.index == 1 ? 0 : 7, -1, new Util.Callback() {
					@Override
					public void callback () {
						if (ended) {
							// At the end the local player's own side is swept into the local
							// store.
							collectRemainingSeeds(game.index == 1 ? 7 : 0, new Util.Callback() {
								@Override
								public void callback () {
									ui.enableScreenStage(true);
									if (callback != null) callback.callback();
								}
							});
						}
						else {
							ui.enableScreenStage(true);
							if (callback != null) callback.callback();
						}
					}
				}, false);

			} else if (ended) {
				collectRemainingSeeds(game.index == 1 ? 7 : 0, new Util.Callback() {
					@Override
					public void callback () {
						ui.enableScreenStage(true);
						if (callback != null) callback.callback();
					}
				});
			}
			else {
				ui.enableScreenStage(true);
				if (callback != null) callback.callback();
			}
		}
	}

	@Override
	public void resize (float width, float height, boolean createBoard) {
		table.setSize(width, height);
		// Rebuilding clears the table and makes new arrays, but seeds from an earlier build are
		// not removed here.
		if (createBoard) createBoard(width, height);
	}

	@Override
	public void setX (float x) {
		table.setX(x);
	}

	@Override
	public float getX () {
		return table.getX();
	}

	@Override
	public void setPosition (float x, float y) {
		table.setPosition(x, y);
	}

	@Override
	public void dispose () {
		// Seeds are stage actors, so removing the table alone would leave them drawn.
		for (Seed s : seeds) {
			if (s != null) s.remove();
		}
		table.remove();
	}

	@Override
	public void onHide () {
		for (Seed s : seeds) {
			// While hidden, seeds follow their pit every frame, so they slide along with the
			// table.
			if (s != null) s.updatePos = true;
		}
	}

	private void createBoard (final float width, final float height) {
		table.clearChildren();

		Table t = new Table();
		pits = new Table[14];
		labels = new Label[14];
		counts = new int[14];
		for (int i = 0; i < 14; i++) {
			labels[i] = ui.createLabel("", UI.STYLE.BLACK_20);
			counts[i] = 0;
		}

		int margin = (int) UI.MARGIN;
		// Pit size comes from the height alone; with height 800 and margin 10 it gives (800 - 160)
		// / 8 * 0.5 = 40.
		int w = (int) ((height - margin * 16) / 8 * 0.5f);
		int h = w;

		// These invisible "100" labels fill the side columns of the store rows.
		Label lp1 = ui.createLabel("100", UI.STYLE.BLACK_20);
		lp1.setVisible(false);
		Label lp2 = ui.createLabel("100", UI.STYLE.BLACK_20);
		lp2.setVisible(false);

		t.add(lp1).expandX().padRight(UI.MARGIN).right();
		t.add(createPit(w * 2 + margin, h, margin, color2, true, 0)).colspan(2);
		t.add(lp2).expandX().padLeft(UI.MARGIN).left();
		t.row();

		for (int i = 0; i < 6; i++) {
			int p = 13 - i;

			t.add(labels[p]).right().padRight(UI.MARGIN).expandX();
			t.add(createPit(w, h, margin, color2, false, p));
			t.add(createPit(w, h, margin, color1, false, i + 1));
			t.add(labels[i + 1]).left().padLeft(UI.MARGIN).expandX();
			t.row();
		}

		t.row();
		t.add(new Container()).expandX().padRight(UI.MARGIN);
		t.add(createPit(w * 2 + margin, h, margin, color1, true, 7)).colspan(2);
		t.add(new Container()).expandX().padLeft(UI.MARGIN);

		table.add(t).expand().fill();

		// Room for 48 seeds; the start counts must total no more than 48, and there must be no
		// more than 14 of them.
		seeds = new Seed[48];
		int starts[];
		// A pending opponent replay starts from the board as it was before those moves, not from
		// the current pits.
		if (gameData.has("opp")) starts = gameData.get("opp").get("start").asIntArray();
		else starts = gameData.get("pits").asIntArray();
		int seedNum = 0;
		for (int i = 0; i < starts.length; i++) {
			int count = starts[i];
			for (int j = 0; j < count; j++)
				seeds[seedNum] = new Seed(UI.COLORS[++seedNum % 6], margin, w - margin, i);

			labels[i].setText(count);
		}

		for (int i = 0; i < 6; i++) {
			// Player index 1 plays pits 1 to 6 and any other index plays 8 to 13.
			int pit = (game.index == 1 ? i + 1 : i + 8);

			Table p = pits[pit];
			p.setTouchable(Touchable.enabled);
			final int id = pit;
			p.addListener(new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					JsonValue d = new JsonValue(JsonValue.ValueType.object);
					d.addChild("pit", new JsonValue(id));

					// The label is read instead of counts because distribute zeroes the label as
					// soon as sowing starts.
					int count = Integer.parseInt(labels[id].getText().toString());

					if (count == 0) return;

					game.sendData(d, new Util.DataCallback() {
						@Override
						public void callback (int resultCode, final JsonValue res) {
							if (resultCode == 1) {
								// Local sowing skips the opponent's store, which is 0 for index 1
								// and 7 otherwise.
								distribute(id, game.index == 1 ? 0 : 7, new Util.Callback() {
									@Override
									public void callback () {
										final boolean ended = res.getBoolean("ended");
										// When turn is true the player moves again, so onEndTurn
										// is not called.
										final boolean turn = res.has("turn") && res.getBoolean("turn");

										if (res.has("steal")) {
											int pit = res.getInt("steal");
											labels[pit].setText(0);
											// Captured seeds go into the local player's store.
											moveSeedsToPit(getPitSeeds(pit), game.index == 1 ? 7 : 0, -1, new Util.Callback() {
												@Override
												public void callback () {
													if (ended) {
														// The opponent's remaining seeds go into the
														// opponent's store.
														collectRemainingSeeds(game.index == 1 ? 0 : 7, new Util.Callback() {
															@Override
															public void callback () {
																if (!turn) game.onEndTurn(ended);
															}
														});
													}
													else if (!turn) game.onEndTurn(ended);
												}
											}, false);
										}
										else if (ended) {
											collectRemainingSeeds(game.index == 1 ? 0 : 7, new Util.Callback() {
												@Override
												public void callback () {
													if (!turn) game.onEndTurn(ended);
												}
											});
										}
										else {
											if (!turn) game.onEndTurn(ended);
										}
									}
								});
							}
							else ui.showError(data.getString("error.turn_fail"));
						}
					});
				}
			});
		}
	}

	/**
	 * Builds a frame of solid borders margin thick around four inverted rounded-corner images and
	 * stores the Table in pits[i] as a side effect. Big pits get an extra spacer column, which is
	 * why the border rows span 5 columns instead of 4.
	 */
	private Table createPit (float width, float height, final float margin, Color color, boolean big, final int i) {
		final Table t = new Table();

		Image image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).height(margin).expandX().fill().colspan(big ? 5 : 4);

		t.row();

		image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).width(margin).expandY().fill();

		image = new Image(data.atlas.findRegion("rounded_corner_inv_tl"));
		image.setColor(color);
		t.add(image).prefSize(big ? width * 0.5f : width, height).fill();

		if (big) t.add(new Container()).size(width, height);

		image = new Image(data.atlas.findRegion("rounded_corner_inv_tr"));
		image.setColor(color);
		t.add(image).prefSize(big ? width * 0.5f : width, height).fill();

		image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).width(margin).expandY().fill();

		t.row();

		image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).width(margin).expandY().fill();

		image = new Image(data.atlas.findRegion("rounded_corner_inv_bl"));
		image.setColor(color);
		t.add(image).prefSize(big ? width * 0.5f : width, height).fill();

		if (big) t.add(new Container()).size(width, height);

		image = new Image(data.atlas.findRegion("rounded_corner_inv_br"));
		image.setColor(color);
		t.add(image).prefSize(big ? width * 0.5f : width, height).fill();

		image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).width(margin).expandY().fill();

		t.row();

		image = new Image(data.atlas.findRegion("solid"));
		image.setColor(color);
		t.add(image).height(margin).expandX().fill().colspan(big ? 5 : 4);

		// All pits share one translucent black drawable made in init.
		t.background(bg);
		pits[i] = t;
		return t;
	}

	/**
	 * Pit 0 collects pits 8 to 13 and pit 7 collects pits 1 to 6; any other value moves nothing
	 * but still calls back.
	 */
	private void collectRemainingSeeds (final int pit, final Util.Callback callback) {
		if (pit == 0) {
			for (int i = 8; i < 14; i++) {
				moveSeedsToPit(getPitSeeds(i), pit, -1, null, false);
				labels[i].setText(0);
			}
		}
		else if (pit == 7) {
			for (int i = 1; i < 7; i++) {
				moveSeedsToPit(getPitSeeds(i), pit, -1, null, false);
				labels[i].setText(0);
			}
		}

		// The callback waits MOVE_SPEED, the length of the seed tweens started above.
		Tween.call(new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				if (callback != null) callback.callback();
			}
		}).delay(MOVE_SPEED).start(tweens);
	}

	private void distribute (final int pit, final int oppPit, final Util.Callback callback) {
		Array<Seed> seeds = getPitSeeds(pit);

		if (seeds.size > 0) {
			int d = pit + 1;
			if (d > 13) d = 0;
			// The first target is the next pit, with 13 wrapping to 0 and the skipped store
			// stepped over by one.
			moveSeedsToPit(seeds, (d == oppPit ? d + 1 : d), oppPit, callback, true);

			// The label clears at once, while counts fall only as seeds land.
			labels[pit].setText(0);
		}
		else if (callback != null) callback.callback();
	}

	/**
	 * This is a linear scan that returns a new Array, which moveSeedsToPit may then shrink.
	 */
	private Array<Seed> getPitSeeds (int pit) {
		Array<Seed> pitSeeds = new Array<>();
		for (Seed s : seeds) {
			if (s != null && s.pit == pit) pitSeeds.add(s);
		}
		return pitSeeds;
	}

	// When delegating, the first seed stays in this pit and the rest move on to the next pit
	private void moveSeedsToPit (final Array<Seed> seeds, final int pit, final int oppPit, final Util.Callback callback, final boolean delegate) {
		for (int i = 0; i < seeds.size; i++) {
			Table c = pits[pit];
			Vector2 pos = c.localToStageCoordinates(Util.tmpVec2.set(0, 0));

			final Seed seed = seeds.get(i);
			seed.updateOffset(pit);
			// Only the first seed of each hop is assigned here when delegating, and the others
			// keep their old pit until a later hop.
			final boolean set = (i == 0);
			Tween.to(seed, 7, MOVE_SPEED)
				.target(
					pos.x + c.getWidth() * 0.5f + seed.offset.x,
					pos.y + c.getHeight() * 0.5f + seed.offset.y
				).setCallback(new TweenCallback() {
				@Override
				public void onEvent (int type, BaseTween<?> source) {
					if (set || !delegate) {
						seed.setPit(pit, false);
						// The label follows counts, so it only changes once the seed has landed.
						labels[pit].setText(counts[pit]);
					}
				}
			}).ease(Linear.INOUT).start(tweens);
		}

		// For 3 seeds from pit 5 with store 0 skipped, one stays in 6, one in 7 and one in 8, and
		// the callback fires one 0.3 delay after the array empties.
		Tween.call(new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				if (delegate && seeds.size > 0) {
					int d = pit + 1;
					if (d > 13) d = 0;
					d = (d == oppPit ? d + 1 : d);
					// This changes the caller's array, which is safe here because getPitSeeds
					// returns a new one each time.
					seeds.removeIndex(0);
					moveSeedsToPit(seeds, d, oppPit, callback, delegate);
				} else if (callback != null) {
					callback.callback();
				}
			}
		}).delay(0.3f).start(tweens);
	}
}
