/*
 * Runs a code-guessing board: rows of icon slots beside a strip of score boxes. The player fills
 * the current row from footer icon buttons and submits it to the game server. createBoard builds
 * 25 Row tables from the stored guesses and marks the last stored guess (oppRow), the row being
 * edited (currentRow) and the row a revealed code is drawn into (nextRow). onShown replays the
 * last guess and any reveal as timed tween callbacks while screen input is off. The guess button
 * sends the entry and animates the returned scores. The code array, tileSize and resultSize are
 * rewritten by each Row constructor, so they hold the last row's values.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Filter2;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.Arrays;

public class CodeCrack extends GameLogic {
	private Table page;
	private ScrollPane contentScroller;
	private VerticalGroup content;
	private RoundedRectangle bgWhite, bgGuess, bgResult, bgResultPositive, bgResultNegative, bgResultNeutral;
	private float tileSize, resultSize;
	/**
	 * A footer button at position i shows sprite "memory_"+(icons[i]+1) and enters i, and setSlot
	 * maps i back through icons; code holds the entry being edited, with -1 marking an empty slot.
	 */
	private int[] icons, code;
	private int codeSize;
	private TextButton guessBtn;
	/**
	 * createBoard picks these three rows by their position relative to the number of stored
	 * guesses.
	 */
	private Row oppRow, currentRow, nextRow;
	/**
	 * While true, draw jumps the scroller to oppRow every frame; onShown clears it once the replay
	 * is scheduled.
	 */
	private boolean scrollTo = false;
	/**
	 * Page position and height captured in onShown, the base that setExtend grows from.
	 */
	private float pageY, pageHeight;

	public CodeCrack() {
		showScore = false;
	}

	@Override
	public void init(Game game, Data data, UI ui, TweenManager tweens) {
		super.init(game, data, ui, tweens);

		page = new Table();
		stage.addActor(page);

		content = new VerticalGroup();
		content.space(UI.MARGIN * 0.5f);
		content.center().grow();

		contentScroller = ui.createScrollpane(content);
		contentScroller.setScrollingDisabled(true, false);

		bgWhite = new RoundedRectangle(data.atlas);
		bgWhite.setColor(Color.WHITE);

		bgGuess = new RoundedRectangle(data.atlas);
		bgGuess.setColor(0, 0, 0, .2f);

		bgResult = new RoundedRectangle(data.atlas);
		bgResult.setColor(0, 0, 0, .2f);

		bgResultPositive = new RoundedRectangle(data.atlas);
		bgResultPositive.setColor(UI.COLOR_ENABLED);

		bgResultNegative = new RoundedRectangle(data.atlas);
		bgResultNegative.setColor(UI.COLOR_DISABLED);

		bgResultNeutral = new RoundedRectangle(data.atlas);
		bgResultNeutral.setColor(UI.COLOR_NEUTRAL);

		icons = gameData.get("icons").asIntArray();
		codeSize = game.getGameVars().getInt("size");
				
		guessBtn = ui.createTextButton(data.getString("game.code.guess_btn"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {				
				// Refuses to send while any slot is still -1, showing the error text instead.
				for (int i=0; i<codeSize; i++) {
					if (code[i]==-1) {
						ui.showError(data.getString("game.code.error"));
						return;
					}
				}

				JsonValue value = new JsonValue(JsonValue.ValueType.object);
				// Flattens the entry to bare digits: {2, 0, 1} prints as "[2, 0, 1]" and the
				// pattern strips brackets, commas and spaces to give "201".
				value.addChild("code", new JsonValue(Arrays.toString(code).replaceAll("\\[|\\]|,|\\s", "")));

				game.sendData(value, new Util.DataCallback() {
					public void callback(int status, final JsonValue res) {
						// Status 1 counts as success; result holds one digit per slot, read as
						// that slot's score.
						if (status==1) {
							final String result = res.getString("result");

							int delay = 0;

							// Each score lands 0.15 s after the previous one; with four slots they
							// appear at 0, 0.15, 0.3 and 0.45 s, and a reveal would follow at 0.6
							// s.
							for (int i=0; i<codeSize; i++) {
								final int score = Character.getNumericValue(result.charAt(i));
								final int id = i;

								Tween.call(new TweenCallback() {
									public void onEvent(int arg0, BaseTween<?> arg1) {
										currentRow.setScore(id, score, true);
									}
								}).delay(delay++ * .15f).start(tweens);
							}

							// With a reveal, ending the turn is left to showReveal so it waits for
							// that animation; otherwise the turn ends at once while the score
							// tweens still run.
							if (res.has("reveal")) {
								Tween.call(new TweenCallback() {
									public void onEvent(int arg0, BaseTween<?> arg1) {
										showReveal(res.getString("reveal"), true, res.getBoolean("ended"));
									}
								}).delay(delay++ * .15f).start(tweens);
							}
							else {
								game.onEndTurn(res.getBoolean("ended"));
							}
						}
						else {
							ui.showError(data.getString("error.turn_fail"));
						}
					}
				});
			}
		});
	}

	@Override
	public void onShow() {
		Footer footer = ui.getFooter();

		// Splits the app width, less 4.5 margins, evenly among the icon buttons; each sprite is
		// drawn at half that size.
		float footerButtonSize = (ui.getAppWidth()-UI.MARGIN*2-UI.MARGIN-UI.MARGIN*3*.5f)/icons.length;

		for (int i=0; i<icons.length; i++) {
			Sprite sprite = data.atlas3.createSprite("memory_"+(icons[i]+1));
			sprite.setColor(Color.BLACK);
			sprite.setSize(footerButtonSize*.5f, footerButtonSize*.5f);

			SpriteDrawable image = new SpriteDrawable(sprite);

			ImageButton btn = new ImageButton(image);
			btn.setTouchable(Touchable.enabled);
			// The button enters its position in icons, not the icon value itself.
			final int id = i;
			btn.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					currentRow.addCode(id);
					// Keeps the edited row in view after every entry.
					contentScroller.scrollTo(currentRow.getX(), currentRow.getY(), currentRow.getWidth(), currentRow.getHeight());
				}
			});
			btn.addListener(ui.pressButtonAnimation);

			footer.addButton(btn, null, .25f, false);
		}
	
		Sprite sprite = data.atlas.createSprite("backspace");
		sprite.setColor(Color.BLACK);
		// The backspace sprite is drawn 0.6 as tall as it is wide.
		sprite.setSize(footerButtonSize*.5f, footerButtonSize*.5f*.6f);

		SpriteDrawable image = new SpriteDrawable(sprite);

		ImageButton btn = new ImageButton(image);
		btn.setTouchable(Touchable.enabled);
		btn.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				currentRow.removeCode();
				contentScroller.scrollTo(currentRow.getX(), currentRow.getY(), currentRow.getWidth(), currentRow.getHeight());
			}
		});
		btn.addListener(ui.pressButtonAnimation);

		footer.addButton(btn, null, .25f, false);
		
		// The guess button comes last, after the icons and backspace.
		footer.addButton(guessBtn, null, .25f, false);
		
		Filter2 btns = footer.getButtons();
		btns.centerY = true;
		btns.showAllButtons();
	}

	/**
	 * Animates a revealed code into nextRow: each digit's icon at 0.2 s steps, one empty step,
	 * then every score box set to 2 (positive), then the end of turn if endTurn is set. With four
	 * slots the icons land at 0 to 0.6 s, the scores at 1.0 to 1.6 s and the turn ends at 1.8 s.
	 */
	private void showReveal(final String code, boolean endTurn, final boolean ended) {
		contentScroller.scrollTo(nextRow.getX(), nextRow.getY(), nextRow.getWidth(), nextRow.getHeight());

		int delay = 0;

		for (int i=0; i<codeSize; i++) {
			final int id = i;
			Tween.call(new TweenCallback() {
				public void onEvent(int arg0, BaseTween<?> arg1) {
					int index = Character.getNumericValue(code.charAt(id));
					nextRow.setSlot(id, index, true);
				}
			}).delay(delay++ * .2f).start(tweens);
		}

		// Skips one step so the scores start after a pause.
		delay++;
		
		for (int i=0; i<codeSize; i++) {
			final int id = i;
			Tween.call(new TweenCallback() {
				public void onEvent(int arg0, BaseTween<?> arg1) {
					nextRow.setScore(id, 2, true);
				}
			}).delay(delay++ * .2f).start(tweens);
		}

		if (endTurn) {
			Tween.call(new TweenCallback() {
				public void onEvent(int arg0, BaseTween<?> arg1) {
					game.onEndTurn(ended);
				}
			}).delay(delay++ * .2f).start(tweens);
		}
	}

	/**
	 * Stacks 25 rows into the scrolling group. With L stored guesses, rows before L-1 are filled
	 * statically, row L-1 becomes oppRow, row L currentRow and row L+1 nextRow; with L = 3 those
	 * are rows 2, 3 and 4. With no guesses there is no oppRow and row 0 is edited.
	 */
	private void createBoard(float width, float height) {
		page.clearChildren();

		JsonValue guesses = gameData.get("guesses");
		int length = guesses.size;

		for (int i=0; i<25; i++) {
			Row row = new Row(i, width);

			if (i<length-1) {
				row.setData(guesses.get(i));
			}

			if (i==length-1) {
				oppRow = row;
			}
			else if (i==length) {
				currentRow = row;
			}
			else if (i==length+1) {
				nextRow = row;
			}
			
			content.addActor(row);
		}

		page.add(contentScroller).grow();

		// When L is 24 there is no row L+1, so reveals reuse the edited row.
		if (nextRow==null) {
			nextRow = currentRow;
		}

		// A stored guess exists, so draw pins the view to it until onShown starts the replay.
		if (oppRow!=null) {
			scrollTo = true;
		}
	}

	@Override
	public void draw(SpriteBatch batch) {
		if (scrollTo && oppRow!=null) {
			// updateVisualScroll makes the jump immediate instead of letting the scroller glide
			// there.
			contentScroller.scrollTo(oppRow.getX(), oppRow.getY(), oppRow.getWidth(), oppRow.getHeight());
			contentScroller.updateVisualScroll(); 			
		}
	}
	
	/**
	 * Replays the last stored guess into oppRow with screen input off, then restores input and
	 * calls back; without a stored guess it calls back at once.
	 */
	@Override
	public void onShown(final Util.Callback callback) {
		// Captured here so setExtend measures from the laid-out page.
		pageY = page.getY();
		pageHeight = page.getHeight();
		
		if (oppRow!=null) {
			ui.enableScreenStage(false);

			JsonValue guesses = gameData.get("guesses");
			JsonValue guess = guesses.get(guesses.size-1);
			final String code = guess.getString("code");
			final String result = guess.getString("result");

			int delay = 0;

			for (int i=0; i<codeSize; i++) {
				final int id = i;
				Tween.call(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						int index = Character.getNumericValue(code.charAt(id));
						oppRow.setSlot(id, index, true);
					}
				}).delay(delay++ * .2f).start(tweens);
			}
	
			delay++;
	
			for (int i=0; i<codeSize; i++) {
				final int score = Character.getNumericValue(result.charAt(i));
				final int id = i;

				Tween.call(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						oppRow.setScore(id, score, true);
					}
				}).delay(delay++ * .2f).start(tweens);
			}
	
			// A separate reveal runs only when the answer differs from the last guess, since a
			// matching guess already shows it.
			if (gameData.has("reveal") && !gameData.getString("reveal").equals(code)) {
				Tween.call(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						showReveal(gameData.getString("reveal"), false, false);
					}
				}).delay(delay++ * .2f).start(tweens);

				// Input returns one step after the reveal's last score: with four slots the guess
				// icons use steps 0-3 and its scores 5-8, the reveal starts at step 9 and ends at
				// step 17, and this fires at (10 + 8) × 0.2 = 3.6 s.
				Tween.call(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						ui.enableScreenStage(true);
		
						if (callback!=null) {
							callback.callback();
						}
					}
				}).delay((delay + codeSize*2) * .2f).start(tweens);
			}
			else {
				// Without a reveal, the board scrolls to the edited row once the replay ends.
				Tween.call(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						if (currentRow!=null) {
							contentScroller.scrollTo(currentRow.getX(), currentRow.getY(), currentRow.getWidth(), currentRow.getHeight());
						}
						
						ui.enableScreenStage(true);
		
						if (callback!=null) {
							callback.callback();
						}
					}
				}).delay(delay++ * .2f).start(tweens);
			}

			// Stops draw from pinning the view to oppRow so the scheduled scrolls can take over.
			scrollTo = false;
		}
		else if (callback!=null) {
			callback.callback();
		}
	}

	@Override
	public void resize(float w, float h, boolean rebuild) {
		page.setSize(w, h);

		// Only a rebuild recreates the rows; a plain resize just resizes the page.
		if (rebuild) {
			createBoard(w, h);
		}
	}

	/**
	 * Extends the page downward by h from the position saved in onShown, grows its height by the
	 * same amount, and invalidates the scroller so it lays out again.
	 */
	@Override
	public void setExtend(float h) {
		super.setExtend(h);
		
		page.setY(pageY-h);
		page.setHeight(pageHeight+h);
		
		contentScroller.invalidate();
	}
	
	@Override
	public void setX(float x) {
		page.setX(x);
	}
	
	@Override
	public float getX() {
		return page.getX();
	}
	
	@Override
	public void setPosition(final float x, final float y) {
		page.setPosition(x, y);
	}

	@Override
	public void dispose() {
		page.remove();
	}

	/**
	 * One guess row: codeSize icon slots on the left and codeSize score boxes on the right.
	 */
	private class Row extends Table {
		private Container[] slots, scores;

		/**
		 * Resets the code array to all -1 and recomputes tile sizes and corner radii from width;
		 * every row is built with the same width, so the values agree across rows.
		 */
		public Row(int i, float width) {
			setWidth(width);

			background(bgGuess);
			pad(UI.MARGIN*.5f);

			code = new int[codeSize];

			for (int j=0; j<codeSize; j++) {
				code[j] = -1;
			}

			slots = new Container[codeSize];
			scores = new Container[codeSize];

			// Fits codeSize tiles plus one tile-wide score area: with width 400, a margin of 10
			// and four slots, (400 - 60 - 20) / 5 = 64, and resultSize = (64 - 5) / 2 = 29.5.
			tileSize = (width-UI.MARGIN*(codeSize+2)-UI.MARGIN*2)/(codeSize+1);
			resultSize = (tileSize-UI.MARGIN*.5f)/2;

			bgGuess.setRadius(Math.min(tileSize*.1f, UI.CORNER_RADIUS*.5f));
			bgWhite.setRadius(bgGuess.getRadius());
			bgResult.setRadius(Math.min(resultSize*.1f, UI.CORNER_RADIUS*.5f));
			bgResultPositive.setRadius(bgResult.getRadius());
			bgResultNegative.setRadius(bgResult.getRadius());
			bgResultNeutral.setRadius(bgResult.getRadius());

			HorizontalGroup guesses = new HorizontalGroup();
			guesses.align(Align.left).space(UI.MARGIN*.5f);

			for (int j=0; j<codeSize; j++) {
				Stack stack = new Stack();
				stack.setTransform(false);

				// A grey backing that always shows, so empty slots stay visible.
				Container bg = new Container();
				bg.background(bgGuess);
				stack.add(bg);

				// The white container starts hidden at scale 0; slots[j] stores it and setSlot
				// animates it.
				Container background = new Container();
				background.background(bgWhite);
				background.prefSize(tileSize);
				background.setVisible(false);
				background.setScale(0);
				background.setOrigin(Align.center);
				stack.add(background);

				Image image = new Image(data.atlas.findRegion("solid"));
				image.setOrigin(Align.center);
				image.setScaling(Scaling.fit);
				image.setScale(.85f);
				image.setColor(Color.BLACK);
				background.setActor(image);

				guesses.addActor(stack);

				slots[j] = background;
			}

			add(guesses);

			HorizontalGroup results = new HorizontalGroup();
			results.align(Align.center).space(UI.MARGIN*.5f);

			for (int j=0; j<codeSize; j++) {
				Container container = new Container();
				// Score boxes share one tile width, less the gaps between them and twice the
				// corner radius per box; the height is resultSize less twice the radius.
				container.prefSize((tileSize - (codeSize-1)*.5f*UI.MARGIN - codeSize*2*bgResult.getRadius())/codeSize, resultSize-bgResult.getRadius()*2);
				container.background(bgResult);
				results.addActor(container);

				scores[j] = container;
			}

			add(results).grow().padLeft(UI.MARGIN);
		}

		/**
		 * Fills the first empty slot from the left; when the row is full the press does nothing.
		 */
		public void addCode(int i) {
			for (int j=0; j<codeSize; j++) {
				if (code[j]==-1) {
					code[j] = i;
					setSlot(j, code[j], true);
					break;
				}
			}
		}

		/**
		 * Clears the rightmost filled slot; when the row is empty it does nothing.
		 */
		public void removeCode() {
			for (int j=codeSize-1; j>-1; j--) {
				if (code[j]!=-1) {
					code[j] = -1;
					setSlot(j, code[j], true);
					break;
				}
			}
		}

		/**
		 * Shows icon index num in slot i, or hides the slot for -1. Killing the slot's tweens
		 * first stops a quick add-then-remove from running two tweens on it at once.
		 */
		public void setSlot(int i, final int num, boolean anim) {
			final Container slot = slots[i];
			final Image image = (Image)slot.getActor();
			tweens.killTarget(slot);
			slot.setOrigin(Align.center);
			image.setOrigin(Align.center);
			image.setColor(Color.BLACK);
			image.setScaling(Scaling.fit);

			if (num==-1) {
				if (anim) {
					// Transform is on only while animating, since scene2d applies a group's scale
					// to its children only when transform is enabled.
					slot.setTransform(true);
					Tween.to(slot, 2, .15f).setCallback(new TweenCallback() {
						public void onEvent(int arg0, BaseTween<?> arg1) {
							slot.setTransform(false);
							slot.setVisible(false);
						}
					}).target(0).ease(Back.IN).start(tweens);
				}
				else {
					slot.setVisible(false);
					slot.setTransform(false);
				}
			}
			else {
				if (anim) {
					// The animated path swaps the region on the slot's existing drawable; the
					// static path builds a fresh Image instead.
					TextureRegionDrawable background = (TextureRegionDrawable)image.getDrawable();
					background.setRegion(data.atlas3.findRegion("memory_"+(icons[num]+1)));

					slot.setTransform(true);
					slot.setVisible(true);
					Tween.to(slot, 2, .15f).target(1).setCallback(new TweenCallback() {
						public void onEvent(int arg0, BaseTween<?> arg1) {
							slot.setTransform(false);
						}
					}).ease(Back.OUT).start(tweens);
				}
				else {
					Image icon = new Image(data.atlas3.findRegion("memory_"+(icons[num]+1)));
					icon.setOrigin(Align.center);
					icon.setScaling(Scaling.fit);
					icon.setScale(.85f);
					icon.setColor(Color.BLACK);
					slot.setActor(icon);
					slot.setScale(1);
					slot.setTransform(false);
					slot.setVisible(true);
				}
			}
		}

		/**
		 * Colours score box i: 2 is positive, 1 neutral, anything else negative. The animated path
		 * pulses the box to (resultSize + half a margin) / resultSize, about 1.17 for resultSize
		 * 29.5 and a margin of 10, then back to 1, taking 0.15 s each way.
		 */
		public void setScore(int i, int score, boolean anim) {
			final Container slot = scores[i];
			slot.setOrigin(Align.center);

			if (anim) {
				slot.background(score==2 ? bgResultPositive : (score==1 ? bgResultNeutral : bgResultNegative));
				slot.setTransform(true);

				Timeline.createSequence()
				.push(Tween.to(slot, 2, .15f).target((resultSize+UI.MARGIN*.5f)/resultSize).ease(Linear.INOUT))
				.push(Tween.to(slot, 2, .15f).target(1).ease(Linear.INOUT))
				.setCallback(new TweenCallback() {
					public void onEvent(int arg0, BaseTween<?> arg1) {
						slot.setTransform(false);
					}
				})
				.start(tweens);
			}
			else {
				slot.setTransform(false);
				slot.setScale(1);
				slot.setBackground(score==2 ? bgResultPositive : (score==1 ? bgResultNeutral : bgResultNegative), false);
			}
		}

		/**
		 * Draws a stored guess without animation; code and result must each hold at least codeSize
		 * digit characters.
		 */
		public void setData(JsonValue data) {
			String code = data.getString("code");
			String result = data.getString("result");

			for (int i=0; i<codeSize; i++) {
				setSlot(i, Character.getNumericValue(code.charAt(i)), false);
				setScore(i, Character.getNumericValue(result.charAt(i)), false);
			}
		}
	}
}
