/*
 * Runs a Lingo word-guessing turn: a scrollable board of 25 rows of letter blocks, each row
 * gameData "size" blocks wide, above an on-screen keyboard that fills the current row. init reads
 * the word size and earlier guesses, then resize with recreate builds the rows and sorts their
 * blocks into the current, previous and reveal lists that the other methods share. onShown replays
 * the last stored guess with timelines on the shared tween manager. The guess and pass buttons
 * send the word to the game, and the reply's result mask and optional reveal word are animated
 * before onEndTurn is called.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Keyboard;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Lingo extends GameLogic {
	/**
	 * Block background tints: COLOR_HILIGHT while a block is being checked, COLOR_DEFAULT
	 * (translucent black) otherwise.
	 */
	public final static Color
	COLOR_HILIGHT = Color.WHITE,
	COLOR_DEFAULT = new Color(0, 0, 0, 0.2f);

	private ScrollPane contentScroller;
	private VerticalGroup content;
	private RoundedRectangle bgPatch;
	private TextButton guessBtn, clearBtn, passBtn;

	/**
	 * Letters known to sit at the right position, collected from earlier guesses whose mask held
	 * '1'; entries stay null where unknown, and the array stays null when there are no guesses.
	 */
	private Character[] correct;
	/**
	 * currentBlocks is the row being typed (row index equal to the guess count), prevBlocks the
	 * row of the last stored guess replayed in onShown, and revealBlocks the row after the current
	 * one where a reveal word is written after sending.
	 */
	private Array<Block> currentBlocks, prevBlocks, revealBlocks;

	/**
	 * currentBlockIndex is the next block to type into; it reaches wordSize once the row is full.
	 */
	private int wordSize, currentBlockIndex = 0;
	/**
	 * Table geometry recorded in onShown, so that setExtend offsets from a fixed base instead of
	 * adding up each call.
	 */
	private float tableY, tableHeight;
	
	private Table table;
	private Keyboard keyboard;

	public Lingo() {
		showScore = false;
	}

	@Override
	public void init(Game game, Data data, UI ui, TweenManager manager) {
		super.init(game, data, ui, manager);
		
		bgPatch = new RoundedRectangle(data.atlas);

		table = new Table();
		stage.addActor(table);

		content = new VerticalGroup();
		content.center().grow().space(UI.MARGIN);

		contentScroller = ui.createScrollpane(content);
		contentScroller.setScrollingDisabled(true, false);

		keyboard = new Keyboard(data, ui, new Keyboard.KeyboardListener() {
			@Override
			public void onKey(Character c) {
				// With a full row the index equals wordSize, so clamping makes further keys
				// overwrite the last block; for wordSize 5, index 5 becomes 4.
				if(currentBlockIndex > wordSize - 1) {
					currentBlockIndex = wordSize - 1;
				}
				final Block block = currentBlocks.get(currentBlockIndex);
				scrollToRow(block.row, true);
				// Resets the background to default, so a prefilled known letter loses its
				// highlight once it is typed over.
				block.set(false, false);
				block.setLetter(c, true);

				currentBlockIndex++;
			}

			@Override
			public void onBackspace() {
				currentBlockIndex--;
				if(currentBlockIndex < 0) {
					currentBlockIndex = 0;
				}

				final Block block = currentBlocks.get(currentBlockIndex);
				scrollToRow(block.row, true);

				// Backspace puts back a known correct letter at that position instead of leaving
				// the block empty.
				if(correct != null && correct[currentBlockIndex] != null) {
					block.set(false, true);
					block.setLetter(correct[currentBlockIndex], true);
				}
				else {
					block.set(false, false);
					block.setLetter(null, true);
				}
			}
		}, null, null, true);

		guessBtn = ui.createTextButton(data.getString("game.lingo.btn_guess"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Builds the word from every block of the current row; one empty block aborts with
				// an error and nothing is sent. Letters prefilled by setCorrect count, since they
				// set character.
				String finalWord = "";
				for (int i = 0; i < wordSize; i++) {
					final Block block = currentBlocks.get(i);
					if(block.character == null) {
						ui.showError(data.getString("game.lingo.incomplete_word"));
						return;
					}

					finalWord += block.character;
				}

				sendData(finalWord);
			}
		});
		
		passBtn = ui.createTextButton(data.getString("game.lingo.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.showConfirm(data.getString("game.lingo.btn_pass"), data.getString("game.lingo.pass"), new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// An empty guess is the pass signal: sendData treats an empty word as a
						// pass, after the header has collapsed.
						ui.getHeader().collapse(new Util.Callback() {
							@Override
							public void callback() {
								sendData("");
							}
						});
					}
				}, null);
			}
		});
		
		clearBtn = ui.createTextButton(data.getString("game.lingo.btn_clear"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Blanks blocks from the typing position back to the first one, then refills known
				// letters, so only what the player typed is removed.
				while(currentBlockIndex > 0) {
					currentBlockIndex--;
					Block block = currentBlocks.get(currentBlockIndex);
					block.set(false, false);
					block.setLetter(null, true);
				}

				if(gameData.get("guesses").size > 0) {
					setCorrect();
				}

				scrollToRow(currentBlocks.get(0).row, true);
			}
		});

		// wordSize and correct have to be set here, before resize builds the rows, because Row
		// sizes and fills blocks from them.
		wordSize = gameData.getInt("size");
		final JsonValue guesses = gameData.get("guesses");
		// collect correct letters
		if(guesses.size > 0) {
			correct = new Character[wordSize];
			for (int i = 0; i < guesses.size; i++) {
				final String guess = guesses.get(i).get(0).asString();
				final String result = guesses.get(i).get(1).asString();
				for (int index = 0; index < result.length(); index++) {
					if(result.charAt(index) == '1') {
						correct[index] = guess.charAt(index);
					}
				}
			}
		}
	}

	/**
	 * Sends {"guess": word}. An empty word marks the current row with dashes right away, before
	 * the reply.
	 */
	private void sendData(String finalWord) {
		JsonValue data = new JsonValue(JsonValue.ValueType.object);

		data.addChild("guess", new JsonValue(finalWord));
		if(finalWord.isEmpty()) {
			setPassed(currentBlocks);
		}

		final String finalWord2 = finalWord;
		game.sendData(data, new Util.DataCallback() {
			@Override
			public void callback(int status, final JsonValue res) {
				// Status 1 means accepted. The timeline animates the result mask on the current
				// row (skipped when the result is empty, as after a pass), then writes the reveal
				// word into the next row unless the guess already equals it. When the timeline
				// ends, game.onEndTurn gets the reply's "ended" flag.
				if(status == 1) {
					String result = res.getString("result");
					Timeline tl = Timeline.createSequence();
					if(!result.isEmpty()) {
						showResult(tl, currentBlocks, result);
					}
					if(res.has("reveal") && !finalWord2.equals(res.getString("reveal"))) {
						showReveal(tl, revealBlocks, res.getString("reveal"));
					}
					tl.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							game.onEndTurn(res.getBoolean("ended"));
						}
					});
					tl.start(tweens);
				} else {
					// Error code 1 shows the invalid-word message with %1 replaced by the sent
					// word; any other failure shows a generic turn error.
					if(res.has("code") && res.getInt("code") == 1) { // invalid word
						ui.showError(Lingo.this.data.getString("game.lingo.invalid_word").replace("%1", finalWord2));
					} else {
						ui.showError(Lingo.this.data.getString("error.turn_fail"));
					}
				}
			}
		});
	}
	
	@Override
	public void onShow() {
		final Footer footer = ui.getFooter();
		footer.addButton(clearBtn, null, 0.25f);
		footer.addButton(passBtn, null, 0.25f);
		footer.addButton(guessBtn, null, 0.25f);

		// The scroll is posted to the next frame so it runs after layout has placed the rows; it
		// jumps without animation to the last guess's row.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if(gameData.get("guesses").size > 0) {
					scrollToRow(prevBlocks.get(0).row, false);
				}
			}
		});
	}

	/**
	 * True only when gameData has a reveal word and the last stored guess equals it. This reads
	 * the last guess, so it relies on guesses being non-empty whenever "reveal" exists.
	 */
	private boolean isCorrect() {
		if(!gameData.has("reveal")) {
			return false;
		}

		final String reveal = gameData.getString("reveal");
		final JsonValue guesses = gameData.get("guesses");

		return reveal.equals(guesses.get(guesses.size - 1).get(0).asString());
	}

	// reveal word
	private void showReveal(Timeline tl, Array<Block> blocks, final String word) {
		// Letters appear left to right, one every 0.15s, each with the stop colour; a 5-letter
		// word takes about 0.75s. The first block scrolls its row into view.
		for (int i = 0; i < wordSize; i++) {
			final Block block = blocks.get(i);
			final int id = i;
			tl.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					block.set(false, true);
					block.setLetter(word.charAt(id), true);

					if(id == 0) {
						scrollToRow(block.row, true);
					}
				}
			}));

			tl.pushPause(.15f);
		}
	}

	// it was passed
	private void setPassed(Array<Block> blocks) {
		// Runs immediately rather than on a timeline: each block gets a dash and the default
		// background.
		for (Block block : blocks) {
			block.set(false, false);
			block.setLetter('-', true);
		}

		scrollToRow(blocks.get(0).row, true);
	}
	
	// show guessed letters
	private void showLetters(Timeline tl, Array<Block> blocks, final String word) {
		// Same 0.15s left-to-right pacing as showReveal, but it only sets letters and leaves
		// background colours as they are.
		for (int i = 0; i < wordSize; i++) {
			final Block block = blocks.get(i);
			final int id = i;
			tl.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					block.setLetter(word.charAt(id), true);

					if(id == 0) {
						scrollToRow(block.row, true);
					}
				}
			}));

			tl.pushPause(.15f);
		}
	}

	private void showResult(Timeline tl, Array<Block> blocks, final String result) {
		// activate squares
		for (int i = 0; i < wordSize; i++) {
			final Block block = blocks.get(i);
			block.setOrigin(Align.center);
			final int id = i;
			tl.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					block.setHilight(true);

					if(id == 0) {
						scrollToRow(block.row, true);
					}
				}
			}));
			tl.pushPause(.15f);
			tl.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					block.setHilight(false);
					// '2' gives the success colour and '1' the stop colour; with mask "102", block
					// 0 gets stop, block 1 default and block 2 success.
					block.set(result.charAt(id) == '2', result.charAt(id) == '1');
				}
			})
					.setCallbackTriggers(TweenCallback.START)
					);			
		}
	}

	/**
	 * Writes known letters into the current row with the stop colour and leaves other positions
	 * alone; currentBlockIndex is not changed, so typing starts again at its current position.
	 */
	private void setCorrect() {
		for (int i = 0; i < wordSize; i++) {
			final Block block = currentBlocks.get(i);

			if(correct != null && correct[i] != null) {
				block.set(false, true);
				block.setLetter(correct[i], true);
			}
		}
	}

	private void createBoard(float width, float height) {
		table.clearChildren();

		currentBlocks = new Array<Block>();
		prevBlocks    = new Array<Block>();
		revealBlocks  = new Array<Block>();
		
		final JsonValue guesses = gameData.get("guesses");
		// The board always has 25 rows, however many guesses exist.
		final int guessSize = guesses.size, rowCount = 25;

		// build rows
		Row row;
		JsonValue guess;
		boolean isCurrent;
		for (int i = 0; i < rowCount; i++) {
			if(i < guessSize) {
				guess     = guesses.get(i);
				// The last stored guess gets a blank row, so onShown can animate it into
				// prevBlocks. Earlier guesses are drawn filled, and an empty (passed) word shows
				// dashes. With 2 guesses: row 0 filled, row 1 previous, row 2 current, row 3
				// reveal. With none, row 0 is current and prevBlocks stays empty.
				isCurrent = i == guessSize - 1;
				row = new Row(width, isCurrent ? "" : guess.get(0).asString(), isCurrent ? "" : guess.get(1).asString(), false, isCurrent, false, guess.get(0).asString().isEmpty());
			}
			else {
				row = new Row(width, "", "", i == guessSize, false, i == guessSize + 1, false);
			}

			content.addActor(row);
		}

		table.add(contentScroller).expand().fill();
		table.row();
		// The keyboard padding (two margins on top, one below) matches getExtraExtend.
		table.add(keyboard).fill().padTop(UI.MARGIN * 2).padBottom(UI.MARGIN);
	}

	@Override
	public void onShown(final Util.Callback callback) {
		// Layout has placed the table by the time onShown runs, so its position is taken as the
		// base for setExtend.
		tableY      = table.getY();
		tableHeight = table.getHeight();

		final JsonValue guesses = gameData.get("guesses");
		// show animation
		if(guesses.size > 0) {
			final String reveal = gameData.has("reveal") ? gameData.getString("reveal") : null;

			// Screen input stays off during the replay and is turned back on in the timeline's end
			// callback.
			ui.enableScreenStage(false);

			final JsonValue lastGuess = guesses.get(guesses.size - 1);
			final String word = lastGuess.get(0).asString();
			final String mask = lastGuess.get(1).asString();

			Timeline tl = Timeline.createSequence();

			// it was a pass
			if(word.isEmpty()) {
				tl.push(Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						setPassed(prevBlocks);
					}
				}));
			}
			else {
				showLetters(tl, prevBlocks, word);
				showResult(tl, prevBlocks, mask);
			}

			// reveal word
			if(!isCorrect() && reveal != null) {
				showReveal(tl, currentBlocks, reveal);
			}

			tl.pushPause(.1f);

			final String revealWord = reveal;
			tl.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// show correct letters
					if(!isCorrect() && revealWord == null) {
						setCorrect();
						scrollToRow(currentBlocks.get(0).row, true);
					}
					
					ui.enableScreenStage(true);
					if(callback != null) {
						callback.callback();
					}
				}
			});
			tl.start(tweens);
		}
		else if(callback != null) {
			callback.callback();
		}
	}

	private void scrollToRow(Row row, boolean animate) {
		// Asks the scroller to bring the row's area into view; without animation,
		// updateVisualScroll makes the visible position jump to the target at once.
		contentScroller.scrollTo(row.getX(), row.getY(), contentScroller.getWidth(), contentScroller.getHeight());
		if(!animate) {
			contentScroller.updateVisualScroll();
		}
	}

	@Override
	public void resize(float width, float height, boolean recreate) {
		table.setSize(width, height);

		// Only recreate rebuilds the board and block lists; otherwise the table is just resized.
		if(recreate) {
			createBoard(width, height);
		}
	}
	
	@Override
	public void onEndTurn(boolean ended) {
		keyboard.hide(tweens);
	}

	@Override
	public float getExtraExtend() {
		return keyboard.getHeight() + UI.MARGIN * 3f;
	}
	
	@Override
	public void setExtend(float value) {
		super.setExtend(value);

		// Lowering the table by value while growing its height by the same amount keeps its top
		// edge fixed; invalidate makes the scroller lay out again at the new height.
		table.setY(tableY - value);
		table.setHeight(tableHeight + value);
		contentScroller.invalidate();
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
	
	private class Row extends Table {
		public Row(float width, String word, String mask, boolean current, boolean prev, boolean reveal, boolean pass) {
			// Spacing is 1% of width, capped at half a margin; the blocks and the wordSize-1 gaps
			// fill the width. For example, width 500, spacing 5 and wordSize 5 give (500-20)/5 =
			// 96.
			final float spacing = Math.min(0.01f * width, UI.MARGIN * 0.5F);

			HorizontalGroup group = new HorizontalGroup();
			group.align(Align.center).space(spacing);
			float blockSize = (width - (wordSize - 1) * spacing) / wordSize;
			Block block;
			
			// The corner radius is 10% of the block size, capped at half UI.CORNER_RADIUS. bgPatch
			// is one drawable used by every block's background image.
			bgPatch.setRadius(Math.min(0.1f * blockSize, UI.CORNER_RADIUS * 0.5f));

			for (int i = 0; i < wordSize; i++) {
				block = new Block(blockSize, this);
				group.addActor(block);

				if(current) {
					currentBlocks.add(block);
				}
				if(prev) {
					prevBlocks.add(block);
				}
				if(reveal) {
					revealBlocks.add(block);
				}

				// Filled rows show letters without animation and take colours from the mask; a
				// passed row that is not the previous row shows dashes.
				if(!word.isEmpty()) {
					block.setLetter(word.charAt(i), false);
					block.set(mask.charAt(i) == '2', mask.charAt(i) == '1');
				} else if(pass && !prev) { // row for showing that it was passed
					block.set(false, false);
					block.setLetter('-', false);
				}
			}

			add(group);
		}
	}
	
	/**
	 * A Stack holding a background image with the letter container drawn on top.
	 */
	private class Block extends Stack {
		/**
		 * The letter shown, or null when empty; the guess button reads it to build the word.
		 */
		public Character character;
		private Container<Image> letterContainer;
		private float size;
		public Row row;
		private boolean hilight = false;
		
		public Block(float size, Row row) {
			this.size = size;
			this.row  = row;

			letterContainer = new Container<Image>();
			// Starts at scale 0, so the first animated letter grows in from nothing.
			letterContainer.setScale(0);
			
			set(false, false);
		}
		
		public void set(boolean success, boolean stop) {
			// The children are rebuilt on every call: a new background is tinted with the stop
			// colour, else the highlight, else the default, and success overrides them all. The
			// letter container is added back on top, so the letter is kept.
			clearChildren();

			Image img = new Image(bgPatch);
			img.setScaling(Scaling.fit);
			img.setColor(stop ? UI.COLOR_ENABLED : hilight ? COLOR_HILIGHT : COLOR_DEFAULT);

			Container<Image> c = new Container<Image>();
			c.setActor(img);
			c.prefSize(size, size);

			addActor(c);

			if(success) {
				img.setColor(UI.COLOR_NEUTRAL);
			}
			
			addActor(letterContainer);
		}
		
		public void setHilight(boolean flag) {
			this.hilight = flag;
			set(false, false);
		}
		
		public void setLetter(final Character c, boolean animate) {
			character = c;
			
			if(animate) {
				Timeline seq = Timeline.createSequence();

				// Stops any unfinished letter animation, so two sequences don't drive the
				// container at once.
				tweens.killTarget(letterContainer);
				
				// An existing letter is first tweened toward 0 and then removed; transform is on
				// only while a tween runs, since transform is needed to draw it scaled.
				if(letterContainer.hasChildren()) {
					letterContainer.setOrigin(Align.center);
					seq.push(Tween.to(letterContainer, 2, 0.15f).target(0).ease(Back.IN)
							.setCallback(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									if(type == TweenCallback.START) {
										letterContainer.setTransform(true);
									} else {
										letterContainer.clearChildren();
										letterContainer.setTransform(false);
									}
								}
							}).setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE));
				}
				
				// The new image is created when its tween starts, which in the sequence comes
				// after the old letter is removed.
				if(c != null) {
					seq.push(Tween.to(letterContainer, 2, 0.15f).target(1).ease(Back.OUT).setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							if(type == TweenCallback.START) {
								// A dash uses the "oxo_cross" region in the disabled colour; any
								// other character uses "char_" plus its upper-case form in black.
								Image img = new Image(data.atlas.findRegion(c.equals('-') ? "oxo_cross" : ("char_" + c.toString().toUpperCase())));
								img.setScaling(Scaling.fit);
								img.setColor(c.equals('-') ? UI.COLOR_DISABLED : Color.BLACK);
								letterContainer.setActor(img);
								letterContainer.prefSize(size * 0.6f, size * 0.6f);
								letterContainer.setTransform(true);
								letterContainer.setOrigin(Align.center);
							} else {
								letterContainer.setTransform(false);
							}
						}
					}).setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE));
				}
				seq.start(tweens);
			} else {
				if(c != null) {
					// Without animation the letter is shown at full scale at once, with no tween.
					Image img = new Image(data.atlas.findRegion(c.equals('-') ? "oxo_cross" : ("char_" + c.toString().toUpperCase())));
					img.setScaling(Scaling.fit);
					img.setColor(c.equals('-') ? UI.COLOR_DISABLED : Color.BLACK);
					letterContainer.setActor(img);
					letterContainer.prefSize(size * 0.6f, size * 0.6f);
					letterContainer.setOrigin(Align.center);
					letterContainer.setScale(1);
				}
			}
		}
	}

}
