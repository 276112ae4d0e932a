/*
 * Runs one turn of a word-guessing board. Typed letters become tiles dropped into a row of fields,
 * and the Place button sends the word to the server. The per-position reply then moves each tile
 * back into a field, into an upper or lower holding band, or off the top of the screen, where it
 * is removed. The founds array from game data, replaced whenever a reply carries one, records
 * letters with a position (a field index, -1 or -2) and decides which tiles are kept. createBoard,
 * run from resize after init, builds fields, tiles, bands and founds, so it must run before any
 * letter is set.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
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
import com.talvemex.gamefunnel.widget.Keyboard;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class WordCrack extends GameLogic {
	
	/**
	 * Empty slot in the word row. xPos and yPos keep its resting spot because hilight enlarges and
	 * shifts the actor, and tile links to the tile currently shown in it.
	 */
	private class Field extends Container {
		
		public Tile tile;
		public float xPos, yPos;
		public RoundedRectangle bg;
		
		/**
		 * The argument only sizes the slot here; hilight reads the outer fieldSize that
		 * createBoard sets.
		 */
		public Field(float fieldSize) {
			bg = new RoundedRectangle(data.atlas);
			bg.setColor(0.0f, 0.0f, 0.0f, 0.2f);
			setBackground(bg);
			setSize(fieldSize, fieldSize);
		}
		
		public void position(float x, float y) {
			xPos = x;
			yPos = y;
			setPosition(x, y);
		}
		
		/**
		 * Grows the slot by 4*DENSITY and shifts it back by 2*DENSITY on each axis so it stays
		 * centred, or returns it to fieldSize at xPos/yPos. With DENSITY 2 and fieldSize 50, a
		 * highlighted slot is 58 wide at xPos-4. disabled overrides the colour, but the size still
		 * follows b.
		 */
		public void hilight(boolean b, boolean disabled) {
			Tween.to(this, /* Size */ 9, 0.25f).target(fieldSize + (b ? 4.0f * UI.DENSITY : 0.0f), fieldSize + (b ? 4.0f * UI.DENSITY : 0.0f)).start(tweens);
			Tween.to(this, 7, 0.25f).target(xPos - (b ? 2.0f * UI.DENSITY : 0.0f), yPos - (b ? 2.0f * UI.DENSITY : 0.0f)).start(tweens);

			Color toRGB = b ? UI.COLOR_ENABLED : Color.BLACK;
			if (disabled) {
				toRGB = UI.COLOR_DISABLED;
			}
			
			Tween.to(bg, 0, 0.25f).target(toRGB.r, toRGB.g, toRGB.b).start(tweens); // RGB
			Tween.to(bg, 1, 0.25f).target(b ? 1.0f : 0.2f).start(tweens); // Alpha
		}
		
	}
	
	/**
	 * Movable letter tile. setLetter clears zone when it seats a tile, and moveToZone clears field
	 * when it moves one.
	 */
	private class Tile extends Container<Image> {
		
		public Field field;
		/**
		 * Judged state: -10 when typed and not yet judged, a field index when known correct there,
		 * -1 for a letter in the word at another place, -2 for a letter with no position.
		 */
		public int pos = -10;
		/**
		 * Target of the latest moveToZone, checked by later placements so a spot another tile is
		 * heading to counts as taken.
		 */
		public float toX = -100, toY = -100;
		private char letter;
		private Image letterImage;
		private RoundedRectangle bg;
		private Rectangle zone;
		/**
		 * First band this tile was sent to; moveToZone reuses it, so the tile returns to the same
		 * band.
		 */
		public Rectangle lastZone = null;
		
		public Tile(char letter, float size) {
			this.letter = letter;
			// Needs an atlas region named char_ plus the upper-case letter for every letter that
			// can be typed or revealed.
			letterImage = new Image(data.atlas.findRegion("char_" + Character.toUpperCase(letter)));
			letterImage.setColor(Color.WHITE);
			letterImage.setScaling(Scaling.fit);
			setActor(letterImage);
			
			setSize(size, size);
			
			bg = new RoundedRectangle(data.atlas);
			bg.setColor(0.0f, 0.0f, 0.0f, 1.0f);
			setBackground(bg);
			
			// Transform is on so pulse's scale and the random rotation apply to this container.
			pad(size * 0.25f);
			setTransform(true);
		}
		
		/**
		 * The immediate branch sets a black letter on a white background; the animated branch
		 * tweens the letter image and the background to those same values over half a second.
		 */
		public void goWhite(boolean animate) {
			if (animate) {
				Tween.to(letterImage, 5, 0.5f).target(0.0f, 0.0f, 0.0f).start(tweens);
				Tween.to(bg, 0, 0.5f).target(1.0f, 1.0f, 1.0f).start(tweens);
			} else {
				letterImage.setColor(Color.BLACK);
				bg.setColor(Color.WHITE);
			}
		}
		
		/**
		 * Inverse of goWhite: a white letter on a black background, immediately or over half a
		 * second.
		 */
		public void goBlack(boolean animate) {
			if (animate) {
				Tween.to(letterImage, 5, 0.5f).target(1.0f, 1.0f, 1.0f).start(tweens);
				Tween.to(bg, 0, 0.5f).target(0.0f, 0.0f, 0.0f).start(tweens);
			} else {
				letterImage.setColor(Color.WHITE);
				bg.setColor(Color.BLACK);
			}
		}
	
		/**
		 * Scales to 1.1 about the centre in 0.125 s, then back to 1; both tweens start now, and
		 * the second waits out its 0.125 s delay.
		 */
		public void pulse() {
			setOrigin(Align.center);
			Tween.to(this, /* Scale */ 2, 0.125f).target(1.1f).start(tweens);
			Tween.to(this, 2, 0.125f).target(1.0f).delay(0.125f).start(tweens);
		}
		
	}
	
	/**
	 * Parent of every actor of this game, so setX, setPosition and setExtend move the whole board
	 * together.
	 */
	private Group content;
	/**
	 * Letters typed this turn; its length is the index of the next field to fill, capped at
	 * wordSize.
	 */
	private String guess;
	private Field[] fields;
	private Keyboard keyboard;
	private TextButton clearBtn;
	private TextButton placeBtn;
	private Array<Tile> tiles;
	private Circle circle;
	/**
	 * Holding bands above and below the row, rebuilt by createBoard.
	 */
	private Rectangle upper, lower;
	private float fieldSize;
	private int wordSize;
	private JsonValue founds;
	/**
	 * From the game var known; when set, moveToZone discards tiles with position -2 instead of
	 * parking them.
	 */
	private boolean known = false;
	/**
	 * Removes the tile passed as tween user data from the stage once its fly-off tween completes.
	 */
	private TweenCallback removeCallback;
	/**
	 * Content Y recorded in onShown, the baseline for setExtend.
	 */
	private float contentY;

	public WordCrack() {
		showScore = false;
	}
	
	/**
	 * Builds the keyboard, buttons and removal callback but not the board; wordSize is read here
	 * for createBoard to use later.
	 */
	@Override
	public void init(Game game, Data data, UI ui, TweenManager tweens) {
		super.init(game, data, ui, tweens);
				
		guess = "";
		
		content = new Group();
		stage.addActor(content);
		
		removeCallback = new TweenCallback() {
			
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				Tile tile = (Tile)source.getUserData();
				tile.remove();
			}
		};
		
		final Keyboard.KeyboardListener listener = new Keyboard.KeyboardListener() {

			@Override
			public void onKey(Character key) {
				// Once the guess is full the key is not appended, so it overwrites the last field.
				// With wordSize 5 and guess ABCDE, F replaces field 4 and the length stays 5.
				// hilightField(5) then highlights no field.
				if (guess.length() < wordSize) {
					guess += key;
				}
				setLetter(key, guess.length() - 1, /* Pulse */ true, /* NotFound */ false);
				hilightField(guess.length());
			}

			@Override
			public void onBackspace() {
				// On an empty guess removeLetter(0) still runs, and it keeps a tile already known
				// correct at field 0.
				if (guess.length() > 0) {
					guess = guess.substring(0, guess.length() - 1);
				}
				removeLetter(guess.length());
				hilightField(guess.length());
			}
			
		};
		keyboard = new Keyboard(data, ui, listener, null, null, true);
		
		clearBtn = ui.createTextButton(data.getString("game.wcrack.btn_clear"), UI.STYLE.BLACK, new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Each onBackspace shortens guess by one, so this ends after guess.length() calls.
				while (guess.length() > 0) {
					listener.onBackspace();
				}
			}
		});
		
		placeBtn = ui.createTextButton(data.getString("game.wcrack.btn_place"), UI.STYLE.BLACK, new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The word is read from the tiles in the fields, not from guess, so letters
				// restored from founds count too; any empty field stops the send with an error.
				String str = "";
				for (int i = 0; i < wordSize; i++) {
					if (fields[i].tile == null) {
						ui.showError(data.getString("game.wcrack.incomplete_word"));
						return;
					}
					str += fields[i].tile.letter;
				}
				JsonValue json = new JsonValue(JsonValue.ValueType.object);
				json.addChild("guess", new JsonValue(str));
				// Shadows the guess field so the invalid-word message quotes the submitted word.
				final String guess = str;
				game.sendData(json, new Util.DataCallback() {
					
					@Override
					public void callback(int ret, final JsonValue res) {
						// A reveal reply shows the answer word and highlights every field a
						// quarter second later, in the disabled colour when notfound is present.
						// Otherwise the result string is applied to the tiles.
						if (ret == 1) { // Success
							hilightFields(false, false);
							
							String result = res.getString("result");
							if (res.has("founds")) {
								founds = res.get("founds");
							}
							
							if (res.has("reveal")) {
								showReveal(res.getString("reveal"));
								
								Tween.call(new TweenCallback() {
									
									@Override
									public void onEvent(int type, BaseTween<?> source) {
										hilightFields(true, res.has("notfound"));
									}
									
								}).delay(0.25f).start(tweens);
							} else {
								showResult(result, false);
							}
							
							// The end of turn waits for those animations: 0.5 s after a reveal,
							// 0.25 s otherwise.
							Tween.call(new TweenCallback() {
								
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									game.onEndTurn(res.getBoolean("ended"));
								}
								
							}).delay(res.has("reveal") ? 0.5f : 0.25f).start(tweens);
						} else if (res != null && res.has("code")) {
							// Code 1 gets the invalid-word message; any other code, or a reply
							// without one, gets the generic turn error.
							if (res.getInt("code") == 1) {
								ui.showError(data.getString("game.wcrack.invalid_word").replace("%1", guess));							
							} else {
								ui.showError(data.getString("error.turn_fail"));							
							}
						} else {
							ui.showError(data.getString("error.turn_fail"));
						}
					}
				});
			}
		});
		
		wordSize = gameData.getInt("size");

		known = game.getGameVars().getInt("known") == 1;
	}
	
	/**
	 * Writes each letter of word into its field without a pulse, so word needs at least wordSize
	 * characters; noFound keeps new tiles from turning white.
	 */
	private void showReveal(String word) {
		for (int i = 0; i < wordSize; i++) {
			char c = word.charAt(i);
			setLetter(c, i, false, true);
		}
	}
	
	/**
	 * Applies a per-position result string: '1' correct, '2' in the word at another place,
	 * anything else absent. usedPos first collects positions already accounted for, from founds
	 * and from tiles judged correct, so hasIncorrect gives each found entry to one tile at most.
	 */
	private void showResult(String str, boolean found) {
		Array<Integer> usedPos = new Array<Integer>();
		Array<Integer> usedIncorrect = new Array<Integer>();
		for (int i = 0; i < founds.size; i++) {
			int pos = founds.get(i).getInt(1); // Pos
			if (pos > -1) {
				usedPos.add(pos);
			}
		}
		for (int i = 0; i < wordSize; i++) {
			char state = str.charAt(i);
			Tile tile = fields[i].tile;
			// Correct tiles are marked before the scan below so their positions count as used.
			if (state == '1') {
				tile.pos = i;
			}
		}
		for (Tile tile : tiles) {
			if (tile.pos > -1) {
				usedPos.add(tile.pos);
			}
		}
		
		for (int i = 0; i < wordSize; i++) {
			char state = str.charAt(i);
			Tile tile = fields[i].tile;
			if (state == '1') { // Correct
				tile.goBlack(true);
				tile.pos = i;
				tile.field = fields[i];
				fields[i].tile = tile;
			} else if (state == '2') { // Correct Placement: incorrect
				// A wrong-place tile keeps its band only while an unclaimed found entry remains
				// for its letter. With founds [A,0] and [A,-1], A correct in field 0 and A in
				// field 2 judged '2': position 0 is used, so field 2's A claims entry 1 and stays.
				tile.zone = (i % 2 == 0) ? upper : lower;
				if (!hasIncorrect(tile.letter, usedPos, usedIncorrect)) {
					tile.zone = null;
				}
				tile.pos = -1;
				moveToZone(tile, true);
				tile.goBlack(true);
			} else { // None
				// An absent letter already parked in a band, or listed in founds with a position
				// above -2, flies off; otherwise the tile is parked and turned white.
				if (hasLetterInZone(tile.letter) || keepLetter(tile.letter, true)) {
					tile.zone = null;
				} else {
					tile.zone = (i % 2 == 0) ? upper : lower;
				}
				tile.pos = -2;
				tile.goWhite(true);
				moveToZone(tile, true);
			}
		}

		// Fields then get every letter founds places at a position, seated with pos set to that
		// index.
		if (found) {
			for (int i = 0; i < wordSize; i++) {
				Character correct = getCorrectCharAtPos(i);
				if (correct != null) {
					Tile tile = setLetter(correct, i, false, true);
					if (tile != null) {
						tile.pos = i;
					}
				}
			}
		}
	}
	
	/**
	 * Claims the first unclaimed found entry for c. Entries with a field index are tracked by
	 * position in usedPos, and entries at -1 by founds index in usedIncorrect. Entries at -2 are
	 * never claimed. Both arrays are mutated, so repeated calls hand out each entry once.
	 */
	private boolean hasIncorrect(char c, Array<Integer> usedPos, Array<Integer> usedIncorrect) {
		for (int i = 0; i < founds.size; i++) {
			JsonValue found = founds.get(i);
			char cFound = found.getChar(0);
			int pos = found.getInt(1);
			
			if (pos > -1) {
				if (cFound == c && !usedPos.contains(pos, false)) {
					usedPos.add(pos);
					return true;
				}
			} else if (cFound == c && pos > -2) {
				if (!usedIncorrect.contains(i, false)) {
					usedIncorrect.add(i);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onShow() {
		Footer footer = ui.getFooter();
		footer.addButton(clearBtn, null, 0.25f);
		footer.addButton(placeBtn, null, 0.25f);
	}
	
	@Override
	public void onShown(final Util.Callback callback) {
		// Captured before any setExtend so later extends offset from this baseline.
		contentY = content.getY();
		// Replays the opponent's turn, where opp holds the guess and its result code. Input is off
		// while letters drop 0.25 s apart. The result or reveal comes 0.5 s after the last letter,
		// and control returns 0.5 s later, or at once when the reveal equals the guess. For five
		// letters: drops at 0 to 1.0 s, result at 1.75 s, callback at 2.25 s.
		if (gameData.has("opp")) {
			ui.enableScreenStage(false);
			final JsonValue opp = gameData.get("opp");
			final String guess = opp.getString(0);
			final String code = opp.getString(1);
			final boolean hasReveal = gameData.has("reveal");
			final boolean hasFound = hasReveal && guess.equals(gameData.getString("reveal"));
			
			float time = 0.0f;
			for (int i = 0; i < guess.length(); i++) {
				final int id = i;
				Tween.call(new TweenCallback() {
					
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						setLetter(guess.charAt(id), id, /* Pulse */ true, /* NotFound */ true);
					}
					
				}).delay(time).start(tweens);
				time += 0.25f;
			}
			time += 0.5f;
			
			Tween.call(new TweenCallback() {
				
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					if (hasReveal) {
						showReveal(gameData.getString("reveal"));
						hilightFields(true, gameData.has("notfound"));
					} else {
						showResult(code, true);
						hilightField(0);
					}
				}
				
			}).delay(time).start(tweens);
			
			time += hasFound ? 0.0f : 0.5f;
			Tween.call(new TweenCallback() {
				
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					ui.enableScreenStage(true);
					if (callback != null) {
						callback.callback();
					}
				}
			}).delay(time).start(tweens);
		} else {
			if (callback != null) {
				callback.callback();
			}
		}
	}
	
	/**
	 * During init only the content is sized. Later calls re-add and size the keyboard, then
	 * rebuild the board on a posted runnable that reads the keyboard height and drops all current
	 * tiles.
	 */
	@Override
	public void resize(final float width, final float height, boolean init) {
		content.setSize(width, height);
		
		if (!init) {
			content.addActor(keyboard);
			keyboard.setSize(width, keyboard.getMinHeight());
			
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					createBoard(width, height);
				}
			});
		}
	}
	
	/**
	 * Seats a tile showing c in field pos, clamped into the row, and returns it. It returns null,
	 * with an optional pulse, when the field already shows c. A displaced tile judged in the word,
	 * or an absent letter still in founds, goes to a band; an unjudged tile (-10) flies off. The
	 * tile seated is one known correct at pos, else a loose tile with this letter, else a new
	 * tile.
	 */
	private Tile setLetter(char c, int pos, boolean pulse, boolean noFound) {
		if (pos < 0) {
			pos = 0;
		} else if (pos > wordSize - 1) {
			pos = wordSize - 1;
		}
		
		Tile putTile = null;
		
		Field field = fields[pos];
		Tile fieldTile = field.tile;
		if (fieldTile != null) {
			if (fieldTile.letter == c) { // Existing letter
				// Do nothing and pulse
				if (pulse) {
					fieldTile.pulse();
				}
				return null;
			}
			
			if (fieldTile.pos > -2) {
				fieldTile.zone = (pos % 2 == 0) ? upper : lower;
			} else if (fieldTile.pos != -10 && keepLetter(fieldTile.letter, false)) {
				fieldTile.zone = (pos % 2 == 0) ? upper : lower;
			} else {
				fieldTile.zone = null;
			}
			moveToZone(fieldTile, true);
		}
		
		// Replace same pos
		for (Tile tile : tiles) {
			if (tile.pos == pos && tile.letter == c) {
				putTile = tile;
				break;
			}
		}
		
		if (putTile == null) {
			for (Tile tile : tiles) {
				// Replace same letter
				if (tile.letter == c && tile.field == null) {
					putTile = tile;
					break;
				}
			}
		}
		
		if (putTile == null) {
			putTile = new Tile(c, fieldSize);
			// New tiles start above the visible area at a random x and tilt, then tween down into
			// the field.
			putTile.setPosition(Util.randomFloat(0.0f, UI.getAppWidth() - fieldSize), UI.getAppHeight() + fieldSize - content.getY() * 0.5f);
			putTile.setRotation(Util.randomFloat(-10.0f, 10.0f));
			tiles.add(putTile);
			content.addActor(putTile);
			
			// A new tile for a letter recorded at -2 shows white at once unless noFound is set, as
			// for reveals and replays.
			boolean isFoundUnknown = isFoundUnkown(c);
			if (!noFound && isFoundUnknown) {
				putTile.goWhite(false);
			}
		}
		
		putTile.toFront();
		Tween.to(putTile, /* Pos */ 7, 0.5f).target(field.xPos, field.yPos).ease(Quint.OUT).start(tweens);
		Tween.to(putTile, /* Rotation */ 3, 0.5f).target(0.0f).ease(Quint.OUT).start(tweens);
		
		// Unlinks the tile from its previous field so that field reads empty.
		if (putTile.field != null) {
			putTile.field.tile = null;
		}
		
		field.tile = putTile;
		putTile.field = field;
		putTile.zone = null;
		
		return putTile;
	}
	
	/**
	 * True when any found entry has this letter; with checkPos, only entries with a field index or
	 * -1 count.
	 */
	private boolean keepLetter(char letter, boolean checkPos) {
		for (int i = 0; i < founds.size; i++) {
			JsonValue found = founds.get(i);
			char cFound = found.getChar(0);
			int pos = found.getInt(1);
			if (cFound == letter && (!checkPos || pos > -2)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reports whether a tile with this letter is parked in a band, so showResult does not park
	 * another.
	 */
	private boolean hasLetterInZone(char c) {
		for (Tile tile : tiles) {
			if (tile.letter == c) {
				if (tile.zone != null) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Letter of the first found entry placed at pos, or null; entries at -1 or -2 never match a
	 * field index.
	 */
	private Character getCorrectCharAtPos(int pos) {
		for (int i = 0; i < founds.size; i++) {
			JsonValue found = founds.get(i);
			if (found.getInt(1) == pos) {
				return found.getChar(0);
			}
		}
		return null;
	}
	
	private boolean isFoundUnkown(char c) {
		for (int i = 0; i < founds.size; i++) {
			JsonValue found = founds.get(i);
			char cFound = found.getChar(0);
			int pos = found.getInt(1);
			if (cFound == c && pos == -2) { // No pos
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Empties field pos after a backspace but keeps a tile known correct there. Otherwise it
	 * evicts the typed tile by setLetter's rules and re-seats any tile known correct at that
	 * position.
	 */
	private void removeLetter(int pos) {
		if (pos < 0) {
			pos = 0;
		} else if (pos > wordSize - 1) {
			pos = wordSize - 1;
		}
		
		Field field = fields[pos];
		Tile fieldTile = field.tile;
		// An empty-guess backspace also lands here, so a correct tile in field 0 returns early and
		// is not evicted and re-seated.
		if (pos == 0 && fieldTile != null && fieldTile.pos == pos) {
			return;
		}
		
		for (Tile tile : tiles) {
			if (tile.pos == pos && tile.letter == fieldTile.letter) {
				fieldTile = null;
			}
		}
		
		if (fieldTile != null) {
			if (fieldTile.pos > -2) {
				fieldTile.zone = (pos % 2 == 0) ? upper : lower;
			} else if (fieldTile.pos != -10 && keepLetter(fieldTile.letter, false)) {
				fieldTile.zone = (pos % 2 == 0) ? upper : lower;
			} else {
				fieldTile.zone = null;
			}
			moveToZone(fieldTile, true);
		}
		
		for (Tile tile : tiles) {
			if (tile.pos == pos) {
				setLetter(tile.letter, pos, false, false);
				break;
			}
		}
	}
	
	/**
	 * pos may equal wordSize, which matches no field, so a full guess unhighlights the whole row.
	 */
	private void hilightField(int pos) {
		if (pos < 0) {
			pos = 0;
		} else if (pos > wordSize) {
			pos = wordSize;
		}
		
		for (int i = 0; i < fields.length; i++) {
			fields[i].hilight(i == pos, false);
		}
	}
	
	private void hilightFields(boolean hilight, boolean disabled) {
		for (int i = 0; i < fields.length; i++) {
			fields[i].hilight(hilight, disabled);
		}
	}

	/**
	 * Rebuilds the board from gameData: every child but the keyboard is dropped, fields are laid
	 * out above the keyboard, and a tile is made for each found entry whose status is not 0.
	 */
	private void createBoard(float width, float height) {
		content.clearChildren();
		content.addActor(keyboard);
		
		fields = new Field[wordSize];
		tiles = new Array<WordCrack.Tile>();
		
		float keyboardHeight = keyboard.getHeight();
		float topY = keyboardHeight + UI.MARGIN;

		// Fields fill the width with 2*DENSITY gaps, capped at 5*MARGIN. With width 320, wordSize
		// 5 and DENSITY 1 that is (320-8)/5 = 62.4; with MARGIN 10 the cap gives 50. totalWidth is
		// then 320-250-8 = 62, so the row starts at x 31.
		fieldSize = (width - (wordSize - 1) * (2 * UI.DENSITY)) / wordSize;
		if (fieldSize > UI.MARGIN * 5.0f) {
			fieldSize = UI.MARGIN * 5.0f;
		}
		
		float spacing = 2 * UI.DENSITY;
		float totalWidth = width - wordSize * fieldSize - spacing * (wordSize - 1);
		// Middle of the space between the keyboard top and the screen top, lowered by one margin.
		float centerY = topY + (height - fieldSize - topY) * 0.5f - UI.MARGIN;
		for (int i = 0; i < wordSize; i++) {
			Field field = new Field(fieldSize);
			field.position(totalWidth * 0.5f + i * (fieldSize + spacing), centerY);
			content.addActor(field);
			
			fields[i] = field;
		}
		
		circle = new Circle();
		// A circle of one field size around a candidate spot lets moveToZone reject spots near
		// other tiles.
		circle.setRadius(fieldSize);
		
		// Bands are fieldSize narrower than the width because positions are tile corners.
		upper = new Rectangle(0.0f, centerY + fieldSize + 2 * UI.MARGIN, width - fieldSize, height - centerY - fieldSize - fieldSize - 3 * UI.MARGIN);
		lower = new Rectangle(0.0f, UI.MARGIN + topY, width - fieldSize, centerY - topY - 3 * UI.MARGIN - fieldSize);
		
		founds = gameData.get("founds");
		for (int i = 0; i < founds.size; i++) {
			JsonValue found = founds.get(i);
			char c = found.getChar(0);
			int pos = found.getInt(1);
			// Status 0 makes no tile, and status 2 is stored as position -1; other statuses keep
			// the stored position.
			boolean noFound = found.getInt(2) == 0;
			if (noFound) {
				continue;
			} else if (found.getInt(2) == 2) { // Incorrect position
				pos = -1;
			}
			
			Tile tile = new Tile(c, fieldSize);
			// Bands alternate by entry index.
			tile.zone = (i % 2 == 0) ? upper : lower;
			
			tile.pos = pos;
			if (pos == -2) {
				tile.goWhite(false);
			}
			tiles.add(tile);
			content.addActor(tile);
			
			if (pos > -1) {
				tile.toFront();
				Field field = fields[pos];
				tile.setPosition(field.xPos, field.yPos);
				tile.setRotation(0.0f);
				field.tile = tile;
				tile.field = field;
				tile.zone = null;
			} else {
				moveToZone(tile, false);
			}
		}

		// Without a replay, field 0 starts in hilight's highlighted end state, set directly
		// instead of tweened.
		if (!gameData.has("opp")) {
			Field field = fields[0];
			field.bg.setColor(UI.COLOR_ENABLED);
			field.setSize(fieldSize + 4.0f * UI.DENSITY, fieldSize + 4.0f * UI.DENSITY);
			field.setPosition(field.xPos - 2.0f * UI.DENSITY, field.yPos - 2.0f * UI.DENSITY);
		}
	}
	
	/**
	 * Sends a tile to a random free spot in its band. With no band, it goes off the top of the
	 * screen and leaves tiles, and when animated it is taken off the stage once the tween ends. In
	 * every case the tile leaves its field.
	 */
	private void moveToZone(Tile tile, boolean animate) {
		final Tile original = tile;
		int tries = 0;
		boolean room = true;

		float r = Util.randomFloat(-10.0f, 10.0f);
		float toX, toY;
		// With known set, absent-letter tiles are never parked.
		if (known && tile.pos == -2) {
			tile.zone = null;
		}
		// The first band is kept in lastZone, and later calls use it instead of the current zone.
		if (tile.zone != null) {
			if (tile.lastZone == null) {
				tile.lastZone = tile.zone;
			} else {
				tile.zone = tile.lastZone;
			}
			toX = Util.randomFloat(tile.zone.x, tile.zone.x + tile.zone.width);
			toY = Util.randomFloat(tile.zone.y, tile.zone.y + tile.zone.height);
			circle.setPosition(toX, toY);
			
			// A spot is taken if the circle covers another tile's current corner or its pending
			// target.
			for (Tile other : tiles) {
				if (other != tile && (circle.contains(other.getX(), other.getY()) || circle.contains(other.toX, other.toY))) {
					room = false;
					break;
				}
			}
			
			// Retry random spots until one is free, giving up after a fixed number of tries
			while (!room) {
				if (tile.zone == null) {
					toX = Util.randomFloat(0.0f, UI.getAppWidth() - fieldSize);
					toY = UI.getAppHeight() + fieldSize;
					tiles.removeValue(tile, true);
				} else {
					toX = Util.randomFloat(tile.zone.x, tile.zone.x + tile.zone.width);
					toY = Util.randomFloat(tile.zone.y, tile.zone.y + tile.zone.height);
				}
				circle.setPosition(toX, toY);
				
				room = true;
				for (Tile other : tiles) {
					if (other != tile && (circle.contains(other.getX(), other.getY()) || circle.contains(other.toX, other.toY))) {
						room = false;
						break;
					}
				}
				
				tries++;
				// After 51 failed retries the last candidate is used even if crowded.
				if (tries > 50) {
					break;
				}
			}
		} else {
			// The tile leaves tiles at once, so later overlap checks and lookups ignore it.
			toX = Util.randomFloat(0.0f, UI.getAppWidth() - fieldSize);
			toY = UI.getAppHeight() + fieldSize - content.getY() * 0.5f;
			tiles.removeValue(tile, true);
		}

		// Stored so later calls treat this destination as occupied.
		tile.toX = toX;
		tile.toY = toY;
		if (animate) {
			tile.toFront();
			Tween.to(tile, /* Rotation */ 3, 0.5f).target(r).ease(Quint.OUT).start(tweens);
			// Only a discarded tile gets removeCallback, with itself as user data.
			Tween.to(tile, /* Pos */ 7, 0.5f).target(toX, toY).ease(Quint.OUT).setCallback(tile.zone == null ? removeCallback : null).setUserData(tile.zone == null ? original : null).start(tweens);
		} else {
			tile.setRotation(r);
			tile.setPosition(toX, toY);
		}
		if (tile.field != null) {
			tile.field.tile = null;
		}
		tile.field = null;
	}
	
	/**
	 * Positioning goes through content so the whole board moves as one group.
	 */
	@Override
	public void setX(float x) {
		content.setX(x);
	}

	@Override
	public float getX() {
		return content.getX();
	}
	
	@Override
	public void setPosition(float x, float y) {
		content.setPosition(x, y);
	}
	
	@Override
	public void dispose() {
		content.remove();
	}
	
	/**
	 * Only the keyboard is hidden; tiles and fields stay.
	 */
	@Override
	public void onEndTurn(boolean ended) {
		keyboard.hide(tweens);
	}
	
	@Override
	public float getExtraExtend() {
		return UI.MARGIN;
	}
	
	/**
	 * Offsets from the Y recorded in onShown rather than the current Y, so repeated calls do not
	 * add up.
	 */
	@Override
	public void setExtend(float extend) {
		super.setExtend(extend);
		
		content.setY(contentY - extend);
	}
	
}
