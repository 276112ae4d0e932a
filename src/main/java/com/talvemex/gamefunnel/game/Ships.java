/*
 * Runs a ten-by-ten ship battle board in one of three modes read from the game data. The modes are
 * placing a fixed fleet by dragging, tapping or random layout; bombing a grid; or replaying the
 * hits stored under "opp" before switching to bombing. createBoard builds the 100 Field cells and
 * fills them from the JSON data. Ship objects paint their cells by setting each Field's type, so
 * an overlap is reported by the cell that was already occupied. Moves go out through
 * game.sendData, and the hits and sunk ships in each reply play through tween timelines before
 * game.onEndTurn; the shared gameMode picks the footer buttons, touch handling and colours.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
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

public class Ships extends GameLogic {

	/**
	 * Ship piece drawn on a cell: start and end caps for horizontal (H) or vertical (V) ships,
	 * CENTER for middle cells, EMPTY for none.
	 */
	public enum TYPE {
		START_H, START_V, CENTER, END_H, END_V, EMPTY
	}

	private Table table;
	private Label titleTxt;
	private Label statusTxt;
	private TextButton randomizeBtn;
	private TextButton placeBtn;
	private TextButton bombBtn;
	private TextButton nextBtn;
    private TextButton bomb1Btn;
    private TextButton bomb2Btn;
    private TextButton bomb3Btn;
    private TextButton bomb4Btn;
	/**
	 * Fleet being placed, built only in placement mode; ships drawn from game data in other modes
	 * are temporary objects not kept here.
	 */
	private Ship[] ships;
	/**
	 * Row-major grid of 100 cells at index x + y * 10, replaced whenever createBoard runs.
	 */
	private Field[] fields;

	/**
	 * Table y recorded in onShown, the base that setExtend offsets from.
	 */
	private float tableY;
	private float fieldSize;

	/**
	 * Cell under the finger at touch down; offsetX and offsetY hold ship start minus that cell, so
	 * they are zero or negative.
	 */
	private int downX;
	private int downY;
	private int offsetX;
	private int offsetY;
	/**
	 * Set once the finger leaves the touch-down cell; a release without it counts as a tap and
	 * rotates the ship.
	 */
	private boolean dragged = false;
	private Ship selectedShip;
	/**
	 * Centre of the bomb target after the clamping done by updateSelection; it is the cell sent to
	 * the server.
	 */
	private Field selectedField;

	private SpriteDrawable bgOpened;
	private SpriteDrawable bgClosed;
	private SpriteDrawable bgSelected;
	private SpriteDrawable bgSelectedError;
	private float spacing;
	/**
	 * Bomb shape: 1 one cell, 2 adds the four diagonal neighbours, 3 adds three cells to the
	 * right, 4 adds three cells below.
	 */
	private int bombMode = 1;
	private int gameMode = 1; // 1: place, 2: bomb, 3: replay
	
	/**
	 * Scratch list reused by Ship.getFields; each call clears it, so its contents hold only until
	 * the next call.
	 */
	private Array<Field> tmp = new Array<Field>();
	/**
	 * Extra cells covered by the current bomb shape, not including selectedField.
	 */
	private Array<Field> selectedFields = new Array<Field>(5);

	public Ships() {
		icon1 = "square";
		icon2 = "square";
	}

	/**
	 * Builds four cell backgrounds from the atlas "solid" region, each tinted differently. It then
	 * creates the buttons for the data's mode: randomize and place for mode 1, otherwise bomb, the
	 * four shapes and next. Buttons are only created here; onShow puts them in the footer.
	 */
	public void init(final Game game_, Data data_, final UI ui_, final TweenManager tweens_) {
		super.init(game_, data_, ui_, tweens_);

		Sprite bgSprite = data.atlas.createSprite("solid");
		bgSprite.setColor(new Color(0, 0, 0, 0.2f));
		bgOpened = new SpriteDrawable(bgSprite);

		bgSprite = data.atlas.createSprite("solid");
		bgSprite.setColor(new Color(0, 0, 0, 0.4f));
		bgClosed = new SpriteDrawable(bgSprite);

		bgSprite = data.atlas.createSprite("solid");
		bgSprite.setColor(UI.COLOR_ENABLED);
		bgSelected = new SpriteDrawable(bgSprite);

		bgSprite = data.atlas.createSprite("solid");
		bgSprite.setColor(UI.COLOR_DISABLED);
		bgSelectedError = new SpriteDrawable(bgSprite);

		table = new Table();
		stage.addActor(table);

		// Read before the buttons because it decides which set is built; it may become 3 below, or
		// 2 when next is pressed.
		gameMode = gameData.getInt("mode");

		if (gameMode == 1) {
			randomizeBtn = ui.createTextButton(data.getString("game.ships.btn_randomize"), UI.STYLE.BLACK, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					randomize();
				}
			});
	
			// Sends each ship as [posX, posY, rotation] under "ships"; any ship still flagged as
			// overlapping aborts the whole send with an error message.
			placeBtn = ui.createTextButton(data.getString("game.ships.btn_place"), UI.STYLE.BLACK, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					JsonValue allData = new JsonValue(JsonValue.ValueType.array);
					Ship ship;
					JsonValue shipData;
					for (int i = 0; i < ships.length; i++) {
						ship = ships[i];
						if (ship.error) {
							ui.showError(data.getString("game.ships.place_error"));
							return;
						}
						shipData = new JsonValue(JsonValue.ValueType.array);
						shipData.addChild(new JsonValue(ship.posX));
						shipData.addChild(new JsonValue(ship.posY));
						shipData.addChild(new JsonValue(ship.rotation));
						allData.addChild(shipData);
					}
					JsonValue send = new JsonValue(JsonValue.ValueType.object);
					send.addChild("ships", allData);
					game.sendData(send, new Util.DataCallback() {
						public void callback(int code, JsonValue result) {
							// Code 1 means success, and the reply's "ended" flag is passed on when
							// ending the turn.
							if (code == 1) game.onEndTurn(result.getBoolean("ended"));
							else ui.showError(data.getString("error.turn_fail"));
						}
					});
				}
			});
		} else {
			// Refuses to fire when no cell is chosen or when the centre or any extra cell of the
			// shape is already opened.
			bombBtn = ui.createTextButton(data.getString("game.ships.btn_bomb"), UI.STYLE.BLACK, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					if (selectedField == null) {
						ui.showError(data.getString("game.ships.no_field_error"));
						return;
					} else if (selectedField.opened) {
						ui.showError(data.getString("game.ships.bomb_error"));
						return;
					} else {
						for (Field field : selectedFields) {
							if (field.opened) {
								ui.showError(data.getString("game.ships.bomb_error"));
								return;
							}
						}
					}
					// Only the centre cell and shape number are sent; the reply lists every
					// affected cell.
					JsonValue send = new JsonValue(JsonValue.ValueType.object);
					send.addChild("x", new JsonValue(selectedField.posX));
					send.addChild("y", new JsonValue(selectedField.posY));
					send.addChild("b", new JsonValue(bombMode));
					game.sendData(send, new Util.DataCallback() {
						public void callback(int code, final JsonValue result) {
							if (code == 1) {
								// Each hit is [x, y, value]; cells open one at a time, 0.075 s
								// apart, and a value above 1 also plays the explosion.
								final JsonValue hits = result.get("hits");
								Timeline timeline = Timeline.createSequence();
								for (int i = 0; i < hits.size; i++) {
									final int[] hitData = hits.get(i).asIntArray();
									timeline.push(Tween.call(new TweenCallback() {
										public void onEvent(int type, BaseTween<?> source) {
											int posX = hitData[0];
											int posY = hitData[1];
											int value = hitData[2];
											Field field = getField(posX, posY);
											field.select(false);
											field.open();
											if (value > 1) field.explode(true);
										}
									}));
									timeline.pushPause(0.075f);
								}
								// Each sunk entry is [x, y, rotation, size]; after all hits, a
								// temporary Ship repaints those cells and fades them through sink.
								if (result.has("sunk")) {
									timeline.push(Tween.call(new TweenCallback() {
										public void onEvent(int type, BaseTween<?> source) {
											JsonValue ships = result.get("sunk");
											for (int i = 0; i < ships.size; i++) {
												int[] shipData = ships.get(i).asIntArray();
												Ship ship = new Ship(shipData[0], shipData[1], shipData[2], shipData[3], false);
												ship.updateFields();
												ship.sink(true);
											}
										}
									}));
								}
								// The turn ends only once the whole sequence has finished playing.
								timeline.setCallback(new TweenCallback() {
									public void onEvent(int type, BaseTween<?> source) {
										game.onEndTurn(result.getBoolean("ended"));
									}
								});
								timeline.start(tweens);
							} else ui.showError(data.getString("error.turn_fail"));
						}
					});
				}
			});
			
			// Shape buttons give the active one the BLACK style and the rest BLACK_15, then
			// rebuild the target preview for the new shape.
			bomb1Btn = ui.createTextButton(data.getString("game.ships.btn_bomb1"), UI.STYLE.BLACK, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					bomb1Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
					bomb2Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb3Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb4Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bombMode = 1;
					updateSelection();
				}
			});
			
			bomb2Btn = ui.createTextButton(data.getString("game.ships.btn_bomb2"), UI.STYLE.BLACK_15, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					bomb1Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb2Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
					bomb3Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb4Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bombMode = 2;
					updateSelection();
				}
			});
			
			bomb3Btn = ui.createTextButton(data.getString("game.ships.btn_bomb3"), UI.STYLE.BLACK_15, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					bomb1Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb2Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb3Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
					bomb4Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bombMode = 3;
					updateSelection();
				}
			});
			
			bomb4Btn = ui.createTextButton(data.getString("game.ships.btn_bomb4"), UI.STYLE.BLACK_15, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					bomb1Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb2Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb3Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
					bomb4Btn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
					bombMode = 4;
					updateSelection();
				}
			});

			// Leaves replay. Input is blocked and the table slides out to the left with tween type
			// 11. The board is then repainted from the top-level "fields" and "sunk" data with
			// gameMode 2, and the table slides back in from the right before input is re-enabled.
			nextBtn = ui.createTextButton(data.getString("next"), UI.STYLE.BLACK, new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					ui.enableScreenStage(false);
					Tween tween = Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
						public void onEvent(int type, BaseTween<?> source) {
							gameMode = 2;
							final Footer footer = ui.getFooter();
							// Bomb buttons are added only after next has left the footer;
							// bombs[0], bombs[1] and bombs[2] enable shapes 2, 3 and 4, and the
							// single-cell button needs at least one of them.
							footer.removeButton(nextBtn, new Util.Callback() {
								public void callback() {
									int[] bombs = gameData.get("bombs").asIntArray();
									if (bombs[0] == 1 || bombs[1] == 1 || bombs[2] == 1) footer.addButton(bomb1Btn, null, 0); 
									if (bombs[0] == 1) footer.addButton(bomb2Btn, null, 0); 
									if (bombs[1] == 1) footer.addButton(bomb3Btn, null, 0); 
									if (bombs[2] == 1) footer.addButton(bomb4Btn, null, 0); 
									footer.addButton(bombBtn, null, 0); 
								}
							});
							// Parked at the right edge so the slide-in tween below comes from the
							// right.
							table.setX(UI.getAppWidth());
							// Each cell loses its explosions, ship piece and opened state before
							// the other board is painted.
							for (Field field : fields) {
								field.clearStack();
								field.close();
								field.setType(TYPE.EMPTY);
							}
							JsonValue data = gameData.get("fields");
							Field field;
							int value;
							for (int y = 0; y < 10; y++) {
								for (int x = 0; x < 10; x++) {
									value = getFieldValue(x, y, data);
									field = getField(x, y);
									// Values above 0 are opened cells, and values above 1 also get
									// an explosion, shown without animation.
									if (value > 0) field.open();
									if (value > 1) field.explode(false);
								}
							}
							if (gameData.has("sunk")) {
								JsonValue ships = gameData.get("sunk");
								for (int i = 0; i < ships.size; i++) {
									int[] shipData = ships.get(i).asIntArray();
									new Ship(shipData[0], shipData[1], shipData[2], shipData[3], true).updateFields();
								}
							}
							Tween tween = Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									ui.enableScreenStage(true);
								}
							});
							tween.start(tweens);
						}
					});
					tween.start(tweens);
				}
			});
			
			// With "opp" data the screen first replays those hits in gameMode 3 and shows only the
			// next button.
			if (gameData.has("opp")) {
				gameMode = 3;
			}
		}
	}

	/**
	 * Adds the footer buttons for the current gameMode; in mode 2 the "bombs" flags decide the
	 * shape buttons by the same rules used after next.
	 */
	public void onShow() {
		Footer footer = ui.getFooter();
		if (gameMode == 1) {
			footer.addButton(randomizeBtn, null, 0.25f);
			footer.addButton(placeBtn, null, 0.25f);
		} else if (gameMode == 2) {
			int[] bombs = gameData.get("bombs").asIntArray();
			if (bombs[0] == 1 || bombs[1] == 1 || bombs[2] == 1) footer.addButton(bomb1Btn, null, 0.25f); 
			if (bombs[0] == 1) footer.addButton(bomb2Btn, null, 0.25f); 
			if (bombs[1] == 1) footer.addButton(bomb3Btn, null, 0.25f); 
			if (bombs[2] == 1) footer.addButton(bomb4Btn, null, 0.25f); 
			footer.addButton(bombBtn, null, 0.25f); 
		} else if (gameMode == 3) {
			footer.addButton(nextBtn, null, 0.25f);
		}
	}
	
	/**
	 * Rebuilds the target preview after a shape change, keeping the current centre; does nothing
	 * before a first cell is chosen.
	 */
	private void updateSelection() {
		if (selectedField != null) updateSelection(selectedField.posX, selectedField.posY);
	}
	
	/**
	 * Deselects the old shape, builds the new one and selects it. The centre is clamped so the
	 * whole shape fits, and the clamped cell becomes selectedField. For example, with shape 2, a
	 * touch on (9, 0) gives centre (8, 1) with diagonals (7, 0), (9, 0), (7, 2) and (9, 2).
	 */
	private void updateSelection(int posX, int posY) {
		for (Field field : selectedFields) {
			field.select(false);
		}
		selectedFields.clear();
		switch(bombMode) {
		case 2:
			// The diagonal shape needs a neighbour on every side, so the centre stays within 1..8
			// on both axes.
			if (posX < 1) posX = 1;
			else if (posX > 8) posX = 8;
			if (posY < 1) posY = 1;
			else if (posY > 8) posY = 8;
			
			selectedFields.add(getField(posX - 1, posY - 1));
			selectedFields.add(getField(posX + 1, posY - 1));
			selectedFields.add(getField(posX - 1, posY + 1));
			selectedFields.add(getField(posX + 1, posY + 1));
			break;
		case 3:
			// Cells x+1..x+3 must stay in the row, so x is at most 6; for example, x = 8 becomes
			// 6, covering 6 to 9.
			if (posX > 6) posX = 6;
			
			selectedFields.add(getField(posX + 1, posY));
			selectedFields.add(getField(posX + 2, posY));
			selectedFields.add(getField(posX + 3, posY));
			break;
		case 4:
			// Same limit vertically: y is at most 6 so y+3 stays on the board.
			if (posY > 6) posY = 6;
			
			selectedFields.add(getField(posX, posY + 1));
			selectedFields.add(getField(posX, posY + 2));
			selectedFields.add(getField(posX, posY + 3));
			break;
		default:
			break;
		}
		
		Field field = getField(posX, posY);
		// The old centre is cleared separately because it is not part of selectedFields.
		if (selectedField != null) selectedField.select(false);
		field.select(true);
		selectedField = field;
		for (Field selectedField : selectedFields) {
			selectedField.select(true);
		}
	}

	/**
	 * Repaints the placement board: every cell is emptied first, then ships paint in array order,
	 * so when two overlap the later ship in the array gets the error flag.
	 */
	private void updateFields() {
		// Clear all fields
		for (int i = 0; i < 100; i++) {
			fields[i].setType(TYPE.EMPTY);
		}
		for (int i = 0; i < ships.length; i++) {
			ships[i].updateFields();
		}
	}

	/**
	 * Returns the first ship in array order that covers the cell, or null for an empty cell.
	 */
	private Ship getShip(int posX, int posY) {
		Ship ship;
		for (int i = 0; i < ships.length; i++) {
			ship = ships[i];
			if (ship.onField(posX, posY)) return ship;
		}
		return null;
	}

	/**
	 * Maps a cell to index x + y * 10. The index, not each coordinate, is clamped to 0..99, so a
	 * negative index gives the first cell and one past 99 the last.
	 */
	private Field getField(int x, int y) {
		int i = x + y * 10;
		if (i < 0) i = 0;
		else if (i > 99) i = 99;
		return fields[i];
	}

	/**
	 * Converts board pixels, y measured from the top, into a cell by dividing by the pitch
	 * fieldSize + spacing; with size 38 and spacing 2, x = 85 gives column 2.
	 */
	private Field getFieldAt(float x, float y) {
		return getField((int) (x / (fieldSize + spacing)), (int) (y / (fieldSize + spacing)));
	}

	/**
	 * A straight ship of size cells starting at (posX, posY), running right when rotation is 1 and
	 * down otherwise.
	 */
	public class Ship {

		public int rotation, size, posX, posY;
		public boolean error = false;
		public boolean sunk = false;

		public Ship(int x, int y, int rotation_, int size_, boolean sunk) {
			rotation = rotation_;
			size = size_;
			this.sunk = sunk;
			setPos(x, y);
		}

		/**
		 * True when the cell lies in the run: same row and within posX..posX+size-1 when
		 * horizontal, or same column and within posY..posY+size-1 otherwise.
		 */
		public boolean onField(int posX_, int posY_) {
			if (posX == posX_ && posY == posY_) return true;
			if (rotation == 1) {
				if (posY != posY_) return false;
				return posX_ >= posX && posX_ < posX + size;
			} else {
				if (posX != posX_) return false;
				return posY_ >= posY && posY_ < posY + size;
			}
		}

		/**
		 * Paints the ship's cells with start, centre and end pieces, and sets error when any of
		 * them was already occupied. error is reset first, so it reflects only this paint; the
		 * cells must be emptied beforehand, as the outer updateFields does, or the ship's own
		 * earlier paint counts as an overlap.
		 */
		public void updateFields() {
			error = false;
			Array<Field> shipFields = getFields(tmp);
			Field field;
			if (rotation == 1) {
				for (int i = 0; i < shipFields.size; i++) {
					field = shipFields.get(i);
					field.sunk = sunk;
					// Index 0 is the start, index size-1 the end, and all between are centre
					// pieces; size 3 gives START_H, CENTER, END_H.
					if (field.setType(i == 0 ? TYPE.START_H : i < size - 1 ? TYPE.CENTER : TYPE.END_H)) error = true;
				}
			} else {
				for (int i = 0; i < shipFields.size; i++) {
					field = shipFields.get(i);
					field.sunk = sunk;
					if (field.setType(i == 0 ? TYPE.START_V : i < size - 1 ? TYPE.CENTER : TYPE.END_V)) error = true;
				}
			}
		}

		/**
		 * Clears the passed array, then fills and returns it with the cells from the start along
		 * the ship's direction.
		 */
		public Array<Field> getFields(Array<Field> array) {
			array.clear();
			array.add(getField(posX, posY));
			if(rotation == 1) {
				for(int i = 1; i < size; i++) array.add(getField(posX + i, posY));
			} else {
				for(int i = 1; i < size; i++) array.add(getField(posX, posY+ i));
			}
			return array;
		}

		/**
		 * Stores the position clamped so the ship stays on the 10x10 board: along its direction
		 * the start is at most 10 - size, and across it 0..9. A horizontal ship of size 4 set at x
		 * = 8 starts at 6 and covers 6..9.
		 */
		public void setPos(int posX_, int posY_) {
			posX = posX_;
			posY = posY_;
			if (rotation == 1) {
				if (posX < 0) posX = 0;
				else if (posX + size > 9) posX = 10 - size;
				if (posY < 0) posY = 0;
				else if (posY > 9) posY = 9;
			} else {
				if (posX < 0) posX = 0;
				else if (posX > 9) posX = 9;
				if (posY < 0) posY = 0;
				else if (posY + size > 9) posY = 10 - size;
			}
		}

		/**
		 * Toggles between 1 and 2 and re-clamps, since the new direction may run off the board.
		 */
		public void rotate() {
			rotation = rotation == 1 ? 2 : 1;
			setPos(posX, posY);
		}

		/**
		 * Tweens each drawn cell with type 1 toward 0.65 over 0.5 s; with skipAnim the image alpha
		 * is first set to 0, so the fade starts from invisible.
		 */
		public void sink(boolean skipAnim) {
			for (Field field : getFields(tmp)) {
				if (field.image != null) {
					if (skipAnim) field.image.getColor().a = 0;
					Tween.to(field, 1, 0.5f).target(0.65f).start(tweens);
				}
			}
		}

	}

	/**
	 * One board cell: a Stack whose bottom layer, imageContainer, holds the ship piece, with
	 * explosion layers stacked on top; the background shows the opened and selected state.
	 */
	public class Field extends Container<Actor> {

		public Image image;
		public TYPE type;
		/**
		 * Written only by Ship.updateFields; setType reads it to draw the piece at alpha 0.65.
		 */
		public boolean sunk = false;

		private boolean opened = false;
		private boolean selected = false;
		private Stack stack = new Stack();
		private Container<Image> imageContainer;
		
		public int posX, posY;
		private float size;

		/**
		 * Sizes the cell, makes it touchable and paints the initial type and background.
		 */
		public Field(int x, int y, TYPE type, float size, boolean opened) {
			posX = x;
			posY = y;
			this.opened = opened;
			this.size = size;
			prefSize(size);
			setTouchable(Touchable.enabled);
			
			imageContainer = new Container<Image>();
			imageContainer.prefSize(size, size);
			stack.addActor(imageContainer);

			setActor(stack);
			setType(type);
			updateBackground();
		}

		public void select(boolean selected_) {
			selected = selected_;
			updateBackground();
		}

		public void open() {
			opened = true;
			updateBackground();
		}

		public void close() {
			opened = false;
			updateBackground();
		}
		
		/**
		 * Drops the explosion layers by clearing the stack and putting back only the ship-piece
		 * layer.
		 */
		public void clearStack() {
			stack.clearChildren();
			stack.add(imageContainer);
		}
		
		/**
		 * Adds an explosion image as a new top layer; repeated calls add more layers until
		 * clearStack. In gameMode 3 it uses color2 when game.index is 1 and color1 otherwise, the
		 * reverse of the other modes.
		 */
		public void explode(final boolean playAnim) {
			Container<Image> container = new Container<Image>();
			container.prefSize(size);
			stack.addActor(container);
			
			Image image = new Image(data.atlas.findRegion("minesweeper_explosion"));
			image.setScaling(Scaling.fit);
			
			if (gameMode == 3) {
				image.setColor(game.index == 1 ? color2 : color1);
			} else {
				image.setColor(game.index == 1 ? color1 : color2);
			}
			container.setActor(image);
			
			// Pops in from scale 0: two 0.1 s tweens of type 2 run to 2 and then to 1, the second
			// delayed so they play one after the other, around an origin three-eighths of the cell
			// across at the bottom.
			if (playAnim) {
				image.setOrigin(size * 0.75f * 0.5f, 0);
				image.setScale(0);
				Tween.to(image, 2, 0.1f).target(2f).start(tweens);
				Tween.to(image, 2, 0.1f).target(1f).delay(0.1f).start(tweens);
			}
		}

		private void updateBackground() {
			// Selected and closed shows bgSelected; selected but opened shows bgSelectedError,
			// matching the bomb button's refusal; otherwise the opened or closed shade.
			setBackground(selected ? !opened ? bgSelected : bgSelectedError : opened ? bgOpened : bgClosed);
		}

		/**
		 * Sets the piece image and returns true when the cell already held a piece and another
		 * non-empty one is placed; Ship.updateFields turns that into its error flag. In gameMode 1
		 * such an overlap is drawn as a cross in the disabled colour instead of the piece.
		 */
		public boolean setType(TYPE type_) {
			boolean occupied = type != TYPE.EMPTY && type_ != TYPE.EMPTY;
			type = type_;

			if (type == TYPE.EMPTY) {
				imageContainer.setActor(null);
			} else {
				// CENTER keeps the plain "solid" region.
				String regionName = "solid";
				if (type == TYPE.START_H) {
					regionName = "ships_h1";
				} else if (type == TYPE.START_V) {
					regionName = "ships_v1";
				} else if (type == TYPE.END_H) {
					regionName = "ships_h2";
				} else if (type == TYPE.END_V) {
					regionName = "ships_v2";
				}
				if (gameMode == 1 && occupied) {
					regionName = "oxo_cross";
				}

				image = new Image(data.atlas.findRegion(regionName));
				if (gameMode == 1 && occupied) {
					image.setColor(UI.COLOR_DISABLED);
				} else {
					// Modes 1 and 3 use color1 when game.index is 1, and mode 2 swaps the pairing.
					if (gameMode == 1 || gameMode == 3) {
						image.setColor(game.index == 1 ? color1 : color2);
					} else {
						image.setColor(game.index == 1 ? color2 : color1);
					}
				}
				if (sunk) image.getColor().a = 0.65f;
				imageContainer.setActor(image);
			}
			return occupied;
		}

	}

	/**
	 * Reads rows[y][x]; with no rows it returns -1, which opens and explodes nothing.
	 */
	private int getFieldValue(int x, int y, JsonValue rows) {
		if (rows == null) return -1;
		return rows.get(y).asIntArray()[x];
	}

	/**
	 * Gives each ship in turn a random direction and start, repeating until it no longer overlaps.
	 * updateFields paints in array order, so ship i only reports overlaps with the ships before
	 * it, which already have their final places; later ships are moved afterwards. The last call
	 * repaints with every final position.
	 */
	private void randomize() {
		Ship ship;
		for (int i = 0; i < ships.length; i++) {
			ship = ships[i];
			ship.rotation = Util.randomFloat(0, 1) > 0.5f ? 1 : 2;
			ship.setPos(Util.randomInt(0, 9), Util.randomInt(0, 9));
			updateFields();
			while (ship.error) {
				ship.rotation = Util.randomFloat(0, 1) > 0.5f ? 1 : 2;
				ship.setPos(Util.randomInt(0, 9), Util.randomInt(0, 9));
				updateFields();
			}
		}
		updateFields();
	}

	/**
	 * Records the table y for setExtend. With "opp" data, input is blocked while the hits that
	 * createBoard reset are replayed 0.075 s apart, followed by sunk ships. The callback runs
	 * after that sequence, or at once without such data.
	 */
	public void onShown(final Util.Callback callback) {
		tableY = table.getY();
		if (gameData.has("opp")) {
			ui.enableScreenStage(false);
			final JsonValue data = gameData.get("opp");
			final JsonValue hits = data.get("hits");
			Timeline timeline = Timeline.createSequence();
			for (int i = 0; i < hits.size; i++) {
				final int[] hitData = hits.get(i).asIntArray();
				timeline.push(Tween.call(new TweenCallback() {
					public void onEvent(int type, BaseTween<?> source) {
						int posX = hitData[0];
						int posY = hitData[1];
						int value = hitData[2];
						Field field = getField(posX, posY);
						field.open();
						if (value > 1) field.explode(true);
					}
				}));
				timeline.pushPause(0.075f);
			}
			if (data.has("sunk")) {
				timeline.push(Tween.call(new TweenCallback() {
					public void onEvent(int type, BaseTween<?> source) {
						JsonValue ships = data.get("sunk");
						for (int i = 0; i < ships.size; i++) {
							int[] shipData = ships.get(i).asIntArray();
							// Painted unsunk first so sink can fade its cells; this is why
							// createBoard draws the ships listed here as not sunk.
							Ship ship = new Ship(shipData[0], shipData[1], shipData[2], shipData[3], false);
							ship.updateFields();
							ship.sink(false);
						}
					}
				}));
			}
			timeline.setCallback(new TweenCallback() {
				public void onEvent(int type, BaseTween<?> source) {
					ui.enableScreenStage(true);
					if (callback != null) callback.callback();
				}
			});
			timeline.start(tweens);
		} else {
			if (callback != null) callback.callback();
		}
	}

	/**
	 * Only resizes unless create is set, in which case createBoard rebuilds every cell and, in
	 * placement mode, the fleet.
	 */
	public void resize(float width, float height, boolean create) {
		table.setSize(width, height);
		if (create) createBoard(width, height);
	}

	/**
	 * Cell size is the smaller of the width and height shares after nine gaps; width 400, height
	 * 600 and spacing 2 give min(38.2, 58.2) = 38.2.
	 */
	private void createBoard(float width, float height) {
		table.clearChildren();
		fields = new Field[100];
		spacing = UI.DENSITY;
		fieldSize = Math.min((width - (spacing * 9)) / 10, (height - (spacing * 9)) / 10);

		Table board;
		final int mode = gameData.getInt("mode");
		if (mode == 1) {
			// Growing spacers above the text and below the board centre them vertically.
			table.add(new Container<Group>()).grow();
			table.row();
			titleTxt = ui.createLabel(data.getString("game.ships.place_title"), UI.STYLE.BLACK_15_BOLD, true);
			titleTxt.setAlignment(Align.center);
			table.add(titleTxt).expandX().fill();
			table.row();
			statusTxt = ui.createLabel(data.getString("game.ships.place_instructions"), UI.STYLE.BLACK_15, true);
			statusTxt.setAlignment(Align.center);
			table.add(statusTxt).expandX().fill();
			table.row();
			table.add(new Container<Group>()).grow();

			board = new Table();
			board.setTouchable(Touchable.enabled);
			board.addListener(new ClickListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					// Scene2d y grows upward while row 0 is drawn at the top, so y is flipped
					// before the cell lookup.
					Field f = getFieldAt(x, board.getHeight() - y);
					downX = f.posX;
					downY = f.posY;
					selectedShip = getShip(f.posX, f.posY);
					dragged = false;
					updateFields();
					if (selectedShip != null) {
						// Offset is ship start minus touched cell, so moving keeps the same part
						// of the ship under the finger.
						offsetX = selectedShip.posX - f.posX;
						offsetY = selectedShip.posY - f.posY;
					}
					return super.touchDown(event, x, y, pointer, button);
				}

				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					// A tap without dragging rotates the ship around the touched field
					if (selectedShip != null && !dragged) {
						selectedShip.rotate();
						if (selectedShip.rotation == 1) {
							// Pivots around the touched cell by reusing the old offset along the
							// new direction. A vertical ship at (3, 2) touched at (3, 4) has
							// offsetY = -2. Now horizontal, it starts at (1, 4), so (3, 4) is
							// still its third cell.
							selectedShip.setPos(downX + offsetY, downY);
						} else {
							selectedShip.setPos(downX, downY + offsetX);
						}
						updateFields();
					}
					selectedShip = null;
					super.touchUp(event, x, y, pointer, button);
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y, int pointer) {
					// Points outside the board are ignored, since the clamped cell lookup would
					// otherwise place the ship on some edge cell.
					if (x < 0 || x > board.getWidth() || y < 0 || y > board.getHeight()) return;
					if (selectedShip != null) {
						Field f = getFieldAt(x, board.getHeight() - y);
						selectedShip.setPos(f.posX + offsetX, f.posY + offsetY);
						// Only leaving the touch-down cell counts as a drag; small moves inside it
						// still rotate on release.
						if (f.posX != downX || f.posY != downY) dragged = true;
						updateFields();
					}
					super.touchDragged(event, x, y, pointer);
				}
			});

			Field field;
			for (int y = 0; y < 10; y++) {
				for (int x = 0; x < 10; x++) {
					// Placement cells start opened, so they show the lighter background.
					field = new Field(x, y, TYPE.EMPTY, fieldSize, true);
					board.add(field).space(spacing).size(fieldSize);
					fields[x + y * 10] = field;
				}
				board.row();
			}
			table.row();
			// The board row's height is fixed at ten cells plus nine gaps.
			table.add(board).expandX().fill().height(fieldSize * 10 + spacing * 9);
			table.row();
			table.add(new Container<Group>()).grow();

			// Six ships of sizes 5, 4, 3, 3, 2 and 2, laid horizontally on rows 0 to 5 and then
			// scattered by randomize.
			ships = new Ship[6];
			ships[0] = new Ship(0, 0, 1, 5, false);
			ships[1] = new Ship(0, 1, 1, 4, false);
			ships[2] = new Ship(0, 2, 1, 3, false);
			ships[3] = new Ship(0, 3, 1, 3, false);
			ships[4] = new Ship(0, 4, 1, 2, false);
			ships[5] = new Ship(0, 5, 1, 2, false);
			randomize();
		} else {
			board = new Table();
			board.setTouchable(Touchable.enabled);
			board.addListener(new ClickListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					// Targeting works only in gameMode 2; in replay mode touches pass straight to
					// the default handling.
					if (gameMode != 2) return super.touchDown(event, x, y, pointer, button);
					Field f = getFieldAt(x, board.getHeight() - y);
					downX = f.posX;
					downY = f.posY;
					updateSelection(downX, downY);
					return super.touchDown(event, x, y, pointer, button);
				}

				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					super.touchUp(event, x, y, pointer, button);
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y, int pointer) {
					if (gameMode != 2) return;
					if (x < 0 || x > board.getWidth() || y < 0 || y > board.getHeight()) return;
					Field f = getFieldAt(x, board.getHeight() - y);
					// The preview is rebuilt only when the finger enters another cell.
					if (f.posX != downX || f.posY != downY) {
						downX = f.posX;
						downY = f.posY;
						updateSelection(downX, downY);
					}
					super.touchDragged(event, x, y, pointer);
				}
			});

			JsonValue data;
			// With "opp" data the board shows the "opp" fields and sunk ships; otherwise it shows
			// the top-level "fields" and "sunk".
			if (gameData.has("opp")) {
				data = gameData.get("opp");
				JsonValue rows = data.get("fields");
				Field field;
				int value;
				for (int y = 0; y < 10; y++) {
					for (int x = 0; x < 10; x++) {
						value = getFieldValue(x, y, rows);
						field = new Field(x, y, TYPE.EMPTY, fieldSize, value > 0);
						if (value > 1) field.explode(false);
						board.add(field).space(spacing).size(fieldSize);
						fields[x + y * 10] = field;
					}
					board.row();
				}
				if (data.has("sunk")) {
					JsonValue ships = data.get("sunk");
					for (int i = 0; i < ships.size; i++) {
						int[] shipData = ships.get(i).asIntArray();
						// These ships are drawn faded at once, without animation.
						new Ship(shipData[0], shipData[1], shipData[2], shipData[3], true).updateFields();
					}
				}
				// Reset the opponent's latest hits so they can be animated in onShown
				JsonValue hits = data.get("hits");
				for (int i = 0; i < hits.size; i++) {
					int[] hit = hits.get(i).asIntArray();
					Field f = getField(hit[0], hit[1]);
					f.clearStack();
					f.close();
					f.setType(TYPE.EMPTY);
				}
			} else {
				data = gameData.get("fields");
				Field field;
				int value;
				for (int y = 0; y < 10; y++) {
					for (int x = 0; x < 10; x++) {
						value = getFieldValue(x, y, data);
						field = new Field(x, y, TYPE.EMPTY, fieldSize, value > 0);
						if (value > 1) field.explode(false);
						board.add(field).space(spacing).size(fieldSize);
						fields[x + y * 10] = field;
					}
					board.row();
				}
				if (gameData.has("sunk")) {
					JsonValue ships = gameData.get("sunk");
					for (int i = 0; i < ships.size; i++) {
						int[] shipData = ships.get(i).asIntArray();
						new Ship(shipData[0], shipData[1], shipData[2], shipData[3], true).updateFields();
					}
				}
			}
			// In mode 2 with "opp" data the ships from "ships" are drawn too, each as [x, y,
			// rotation, size, flag]. A non-zero flag draws the ship sunk unless it is in the "opp"
			// sunk list, which onShown sinks with animation.
			if (mode == 2 && gameData.has("opp")) {
				data = gameData.get("opp");
				JsonValue ownShips = gameData.get("ships");
				for (int i = 0; i < ownShips.size; i++) {
					int[] shipData = ownShips.get(i).asIntArray();
					Ship ship = new Ship(shipData[0], shipData[1], shipData[2], shipData[3], shipData[4] != 0 ? !containsShip(shipData, data.has("sunk") ? data.get("sunk") : null) : false);
					ship.updateFields();
				}
			}
			table.add(board).expandX().fill();
		}
	}
	
	/**
	 * Matches on the first four values (position, rotation, size); a null list never matches.
	 */
	private boolean containsShip(int[] ship, JsonValue ships) {
		if (ships == null) return false;
		for (int i = 0; i < ships.size; i++) {
			int[] shipData = ships.get(i).asIntArray();
			if (shipData[0] == ship[0] && shipData[1] == ship[1] && shipData[2] == ship[2] && shipData[3] == ship[3]) return true;
		}
		return false;
	}

	/**
	 * Moves the table down by half the extend, counted from the y recorded in onShown.
	 */
	public void setExtend(float extend) {
		super.setExtend(extend);
		table.setY(tableY - extend * 0.5f);
	}

	/**
	 * Position calls act on the table, which holds the board and any text.
	 */
	public void setX(float x) {
		table.setX(x);
	}

	public float getX() {
		return table.getX();
	}

	public void setPosition(float x, float y) {
		table.setPosition(x, y);
	}

	/**
	 * Removes the table, and with it the board, from the stage.
	 */
	public void dispose() {
		table.remove();
	}

}
