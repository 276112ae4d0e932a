/*
 * Runs the client side of a board game played by moving and jumping chips on a square grid.
 * createBoard builds the field cells, coloured outlines and chips from the server's "fields"
 * matrix, then rewinds the opponent's last moves so that onShown can replay them as animations. A
 * tap on one of the player's own chips goes through select, and a tap on a field goes through
 * sendMove, which posts a from/to pair of board indices and animates the move the server returns.
 * The end-turn button posts -1 for both from and to. Shared state is the selected chip, the lock
 * index (the board index of a chip that must keep moving, -1 for none) and the animating flag that
 * blocks input during a move tween. init must run before resize(…, true), and onShown must run
 * before setExtend.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Quint;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.Iterator;

/**
 * Board indices are row-major throughout, index = y * gridSize + x. For example, on a 7-wide board
 * the cell (3,1) is index 10; getChip and the move handlers turn an index back into x and y with %
 * and a truncating division.
 */
public class Halma extends GameLogic {
	/**
	 * Despite the names, ringBlack holds half-transparent white and ringWhite holds
	 * half-transparent black. Chips whose colour Util.isLightColor reports as light get ringWhite
	 * and dark ones get ringBlack, so the rings contrast with the chip.
	 */
	public static Color ringBlack = new Color(1, 1, 1, 0.5f);
	public static Color ringWhite = new Color(0, 0, 0, 0.6f);
	/**
	 * Ring tint while a chip is selected; setSelected passes only its r, g and b as tween targets.
	 */
	public static Color ringSelected = new Color(0, 0, 0, 0.6f);
	
	/**
	 * Field cells in row-major order; createBoard replaces the array on every rebuild.
	 */
	private Field[] fields;
	/**
	 * Every chip on the board. getChip finds a chip by scanning this list for its posX/posY, so
	 * those values must follow each move.
	 */
	private Array<Chip> chips;
	private Table table;
	/**
	 * Table y recorded in onShown. setExtend offsets from it, so if onShown has not run the offset
	 * starts from the default 0.
	 */
	private float tableY;
	/**
	 * Gap between neighbouring cells (UI.DENSITY); the outline thickness is three of these gaps.
	 */
	private float spacing;
	/**
	 * Side length of the board, taken from the length of the first row of "fields"; the board is
	 * treated as square.
	 */
	private int gridSize;
	/**
	 * Value of the "corners" game variable. createBoard draws four colour outlines only when it is
	 * 2, and Chip maps colours 1 and 2 to color1/color2 only when it is 1.
	 */
	private int colors;
	/**
	 * Side of one cell in pixels. Chip sizes and offsets derive from it, so createBoard sets it
	 * before building any Chip.
	 */
	private float fieldSize;
	
	/**
	 * Shared background drawables: all fields of one parity hold the same instance, so a single
	 * setRadius call in createBoard reshapes all of them.
	 */
	private RoundedRectangle bgDark;
	private RoundedRectangle bgLight;
	/**
	 * Both callbacks read the chip from the tween's user data, so every tween that uses them must
	 * call setUserData with the chip.
	 */
	private TweenCallback resetAnimatingCallback;
	private TweenCallback hideCallback;
	
	/**
	 * End-turn button; sendMove disables touch on it once a move ends the turn.
	 */
	private TextButton passButton;
	
	/**
	 * Chip currently highlighted, or null. sendMove uses it as the origin of the next move.
	 */
	private Chip selected;
	/**
	 * Board index of the chip that must make the next move within this turn, -1 when there is
	 * none. While it is set, deselect does nothing and select will not replace an existing
	 * selection.
	 */
	private int lock = -1;
	
	/**
	 * True from the start of an animated move until its position tween finishes; select and
	 * sendMove ignore input in the meantime.
	 */
	private boolean animating = false;
	/**
	 * True for player index 2, whose board resize turns by 180 degrees.
	 */
	private boolean rotated = false;
	
	/**
	 * Score display is switched off for this game through the inherited showScore flag.
	 */
	public Halma() {
		super();
		showScore = false;
	}
	
	/**
	 * Builds the avatar for a player: color1 for player 1 and color2 otherwise. It is drawn as two
	 * half circles when the "corners" variable is not 1 (see Icon).
	 */
	public Actor getPlayerIcon(int player, float size, Data data, final Game game) {
		Icon icon = new Icon((player == 1) ? color1 : color2, size, data, game.getGameVars().getInt("corners"), player);
		return icon;
	}

	/**
	 * Creates the board table with transform on, which the 180-degree rotation needs in order to
	 * draw. It also creates the shared field backgrounds, the tween callbacks and the end-turn
	 * button, and reads the lock and rotation from the game data; the board itself is built later
	 * by resize.
	 */
	@Override
	public void init(final Game game, final Data data, final UI ui, TweenManager manager) {
		super.init(game, data, ui, manager);
		
		colors = game.getGameVars().getInt("corners");
		
		table = new Table();
		table.setTransform(true);
		stage.addActor(table);
		
		bgDark = new RoundedRectangle(data.atlas);
		bgDark.setColor(0, 0, 0, 0.4f);
		bgLight = new RoundedRectangle(data.atlas);
		bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);
		
		// Runs when a move's position tween completes: it reopens input and switches off the
		// transform that updatePosition turned on for the animation.
		resetAnimatingCallback = new TweenCallback() {
			public void onEvent(int type, BaseTween<?> source) {
				animating = false;
				((Chip)source.getUserData()).setTransform(false);
			}
		};
		
		// Finishes hide(): removes the chip from its parent and drops its transform.
		hideCallback = new TweenCallback() {
			public void onEvent(int type, BaseTween<?> source) {
				((Chip)source.getUserData()).remove();
				((Chip)source.getUserData()).setTransform(false);
			}
		};
		
		// Passing sends -1 for both from and to instead of board indices. On success the lock is
		// cleared before deselect, because deselect ignores calls while a lock is set, and the
		// response's "ended" flag is handed to game.onEndTurn. Failure code 1 shows the
		// invalid-pass message; every other failure shows the generic turn-failure message.
		passButton = ui.createTextButton(data.getString("end_turn"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				JsonValue input = new JsonValue(JsonValue.ValueType.object);
				input.addChild("from", new JsonValue(-1L));
				input.addChild("to", new JsonValue(-1L));
				
				game.sendData(input, new Util.DataCallback() {
					@Override
					public void callback(int status, JsonValue res) {
						if (status == 1) {
							lock = -1;
							deselect();
							game.onEndTurn(res.getBoolean("ended"));
						} else if (res.has("code")) {
							int code = res.getInt("code");
							if (code == 1) {
								ui.showError(data.getString("game.halma.invalid_pass"));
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
		
		// A lock carried over from earlier in this turn; createBoard selects that chip again.
		lock = gameData.getInt("lock");
		// Player index 2 sees the board turned by 180 degrees (applied in resize).
		rotated = (game.index == 2);
	}
	
	@Override
	public void onShow() {
		ui.getFooter().addButton(passButton, null, 0.25f);
	}
	
	/**
	 * Rebuilds the whole board for the given area. It sizes the cells, lays out a checkerboard of
	 * fields and draws the outlines into a background layer. It then places chips from "fields",
	 * re-selects a locked chip and rewinds the opponent's moves.
	 */
	private void createBoard(float width, float height) {
		table.clearChildren();
		
		Table t = new Table();
		table.add(t);
		
		JsonValue grid = gameData.get("fields");
		// Each row of "fields" holds one int per cell; the first row fixes the side length.
		gridSize = grid.get(0).asIntArray().length;
		
		fields = new Field[gridSize * gridSize];
		chips = new Array<Chip>();
		
		spacing = UI.DENSITY;
		
		// Picks the largest cell that fits both dimensions once gridSize - 1 gaps are taken off.
		// For example, with width 500, height 600, gridSize 5 and spacing 2: (500 - 8) / 5 = 98.4
		// and (600 - 8) / 5 = 118.4, so fieldSize is 98.4.
		fieldSize = Math.min((width - ((gridSize - 1) * spacing)) / gridSize, (height - ((gridSize - 1) * spacing)) / gridSize);
		
		// Corner radius is 10% of a cell, capped at half of UI.CORNER_RADIUS. It is set on the
		// shared drawables before any field uses them.
		float r = Math.min(fieldSize * 0.10f, UI.CORNER_RADIUS * 0.5f);
		bgDark.setRadius(r);
		bgLight.setRadius(r);
		
		// Alternates the two backgrounds cell by cell. On an odd side such as 5 or 7, the flips
		// alone make each row start opposite to the row above.
		boolean odd = false;
		for (int y = 0; y < gridSize; y++) {
			for (int x = 0; x < gridSize; x++) {
				Field f = new Field(x, y, fieldSize, odd ? bgDark : bgLight);
				// Each cell is fixed to fieldSize with spacing between neighbours. fields[] is
				// filled in the same row-major order used for board indices.
				t.add(f).space(spacing).size(fieldSize);
				fields[(y * gridSize) + x] = f;
				odd = (!odd);
			}
			// On an even side a row ends on the value it started with, so one extra flip offsets
			// the next row. For example, with side 4 row 0 runs light, dark, light, dark and row 1
			// starts dark.
			if (gridSize % 2 == 0) odd = (!odd);
			t.row();
		}
		
		// Background layer for the outlines. It is added as a free child of the cell table, not as
		// a cell, and sized to the whole grid. Touch is off so the lines never take taps meant for
		// the fields.
		Group bgCont = new Group();
		bgCont.setTouchable(Touchable.disabled);
		bgCont.setSize(gridSize * (fieldSize + spacing), gridSize * (fieldSize + spacing));
		t.addActor(bgCont);
		
		// Chip layer, added after bgCont so chips draw above the lines. childrenOnly lets taps on
		// empty parts reach the fields below, while chips still receive their own taps.
		Group fgCont = new Group();
		fgCont.setTouchable(Touchable.childrenOnly);
		fgCont.setSize(gridSize * (fieldSize + spacing), gridSize * (fieldSize + spacing));
		t.addActor(fgCont);
		
		// Outline thickness, three gaps wide. The coordinates below are cell boundaries from
		// getFieldPos, mostly shifted back by half this thickness; segments at the board edge
		// start at 0 or at the last boundary without that shift.
		float lineSize = (spacing * 3);
		
		// Outline sets for a side of 5, a side of 7, and any other side.
		if (gridSize == 5) {
			// Four outlines, one for each of UI.COLORS[0] to [3], each built from horizontal and
			// vertical segments along cell boundaries.
			if (colors == 2) {
				Color color = UI.COLORS[2];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[0];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(4), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[1];
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(0) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[3];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), 0, getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
			} else {
				Color color = color1;
				Util.drawHorizontalLine(data, bgCont, getFieldPos(0) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(0) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = color2;
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
			}
		} else if (gridSize == 7) {
			if (colors == 2) {
				Color color = UI.COLORS[2];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(6), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[0];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(6), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[1];
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), 0, getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				
				color = UI.COLORS[3];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), 0, getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
			} else {
				Color color = color1;
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(6), getFieldPos(1) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = color2;
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(1) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), 0, getFieldPos(1) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
			}
		} else {
			if (colors == 2) {
				Color color = UI.COLORS[2];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(8) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(6) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(8), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[0];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(8) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(8), getFieldPos(6) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(8), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(8) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = UI.COLORS[1];
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), 0, getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				
				color = UI.COLORS[3];
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(8), getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), 0, getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(8) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
			} else {
				Color color = color1;
				Util.drawHorizontalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(8) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(8), getFieldPos(5) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), getFieldPos(8), getFieldPos(2) + lineSize - (0.5f * lineSize) - spacing, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(6) - (0.5f * lineSize), getFieldPos(7) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(7) - (0.5f * lineSize), getFieldPos(6) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(8) - (0.5f * lineSize), getFieldPos(5) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				
				color = color2;
				Util.drawHorizontalLine(data, bgCont, 0, getFieldPos(5) - (0.5f * lineSize), getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawHorizontalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(2) - (0.5f * lineSize), getFieldPos(4) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(3) - (0.5f * lineSize), getFieldPos(3) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(4) - (0.5f * lineSize), getFieldPos(2) - (0.5f * lineSize), getFieldPos(1) + lineSize, lineSize, color, 1f);
				Util.drawVerticalLine(data, bgCont, getFieldPos(5) - (0.5f * lineSize), 0, getFieldPos(2) + lineSize - (0.5f * lineSize), lineSize, color, 1f);
			}
		}
		
		// A value above 0 in "fields" is the colour number of the chip on that cell; 0 or less
		// leaves the cell empty.
		for (int y = 0; y < gridSize; y++) {
			int[] row = grid.get(y).asIntArray();
			for (int x = 0; x < gridSize; x++) {
				int field = row[x];
				if (field > 0) {
					Chip chip = new Chip(x, y, field);
					fgCont.addActor(chip);
					chips.add(chip);
				}
			}
		}
		
		// A rebuild drops any old selection. If a lock is pending, that chip is selected again
		// without animation.
		selected = null;
		if (lock > -1) {
			select(getChip(lock), false);
		}
		
		// Rewinds the opponent's last moves, each a [from, to] pair, by walking the list backwards
		// and putting the chip now on 'to' back on 'from'. For example, with gridSize 5 and opp
		// [[10,12],[12,24]], the chip on 24 goes back to 12 and then to 10. Forward order would
		// look for a chip on 12 before one is there. onShown replays the moves afterwards.
		JsonValue opp = gameData.get("opp");
		if (opp.size > 0) {
			for (int i = opp.size - 1; i > -1; i--) {
				int[] move = opp.get(i).asIntArray();
				// Row-major decode: with gridSize 5, index 12 gives x = 12 % 5 = 2 and y = (int)
				// 2.4 = 2.
				int x = move[0] % gridSize;
				int y = (int)((float)move[0] / gridSize);
				getChip(move[1]).updatePosition(x, y, false);
			}
		}
		
		// Re-apply chip positions once the table layout has placed the fields
		Gdx.app.postRunnable(new Runnable() {
			// Uses each chip's stored posX/posY. The rewind above has already updated these, even
			// where the field coordinates were read before layout.
			public void run() {
				Iterator<Chip> chipsIt = chips.iterator();
				while (chipsIt.hasNext()) {
					Chip chip = chipsIt.next();
					chip.updatePosition(chip.posX, chip.posY, false);
				}
			}
		});
	}
	
	/**
	 * Pixel offset of cell boundary pos from the grid origin, one cell plus one gap per step. For
	 * example, fieldSize 98.4 and spacing 2 give 200.8 for pos 2.
	 */
	private float getFieldPos(int pos) {
		return (pos * (fieldSize + spacing));
	}
	
	/**
	 * Chip on a row-major board index. The float division is truncated, so index 13 on a 5-wide
	 * board gives (3, 2). Returns null when no chip stands there.
	 */
	public Chip getChip(int index) {
		return getChip(index % gridSize, (int)((float)index / gridSize));
	}
	
	/**
	 * Linear search by logical cell; returns null when the cell is empty.
	 */
	public Chip getChip(int x, int y) {
		Iterator<Chip> chipsIt = chips.iterator();
		while (chipsIt.hasNext()) {
			Chip chip = chipsIt.next();
			if (chip.posX == x && chip.posY == y) return chip;
		}
		return null;
	}
	
	/**
	 * x and y must lie within 0..gridSize-1, since the array is indexed directly.
	 */
	public Field getField(int x, int y) {
		return fields[(y * gridSize) + x];
	}
	
	/**
	 * Replays the rewound opponent moves, one every 0.6 s, with ui.enableScreenStage(false) in
	 * effect. It then re-enables the stage and runs callback; with no opponent moves the callback
	 * runs at once. It also records tableY for setExtend.
	 */
	public void onShown(final Util.Callback callback) {
		tableY = table.getY();
		
		final JsonValue opp = gameData.get("opp");
		if (opp.size > 0) {
			ui.enableScreenStage(false);
			for (int i = 0; i < opp.size; i++) {
				final int[] move = opp.get(i).asIntArray();
				// Each step looks up its chip by position at the moment it fires, so a chip that
				// moves twice is found on the cell its first step reached. The 0.5 s move tween
				// ends before the next step starts at 0.6 s.
				Tween.call(new TweenCallback() {
					public void onEvent(int type, BaseTween<?> arg1) {
						int x = move[1] % gridSize;
						int y = (int)((float)move[1] / gridSize);
						getChip(move[0]).updatePosition(x, y, true);
					}
				})
				.delay(i * 0.6f)
				.start(tweens);
			}
			// Fires at opp.size * 0.6 s, which is 0.6 s after the last move began and after its
			// 0.5 s tween.
			Tween.call(new TweenCallback() {
				public void onEvent(int type, BaseTween<?> arg1) {
					ui.enableScreenStage(true);
					if (callback != null) {
						callback.callback();
					}
				}
			})
			.delay(opp.size * 0.6f)
			.start(tweens);
		} else {
			if (callback != null) {
				callback.callback();
			}
		}
	}
	
	/**
	 * Sizes the table to the area and rebuilds the board only when init is true. Player 2's
	 * rotation turns the board about the table centre.
	 */
	public void resize(float w, float h, boolean init) {
		table.setSize(w, h);
		if (init) {
			createBoard(w, h);
		}
		if (rotated) {
			// Rotating about the centre keeps the board in place; it draws rotated because init
			// enabled the table's transform.
			table.setOrigin(Align.center);
			table.setRotation(180);
		}
	}

	/**
	 * Shifts the board down by half of extend from the y saved in onShown. For example, tableY 100
	 * and extend 40 put the board at 80.
	 */
	public void setExtend(float extend) {
		super.setExtend(extend);
		table.setY(tableY - (0.5f * extend));
	}
	
	/**
	 * These position accessors act on the board table, not on the logic object.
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
	 * Detaches every chip and then the board table; chips exists only after createBoard has run.
	 */
	public void dispose() {
		Iterator<Chip> chipsIt = chips.iterator();
		Chip chip;
		while (chipsIt.hasNext()) {
			chip = chipsIt.next();
			chip.remove();
		}
		table.remove();
	}
	
	/**
	 * One board cell: a tap on it asks sendMove to move the selected chip here. posX and posY are
	 * its column and row.
	 */
	public class Field extends Container<Actor> {
		public int posX;
		public int posY;
		
		public Field(final int x, final int y, float size, RoundedRectangle bg) {
			super();
			posX = x;
			posY = y;
			prefSize(size);
			setTouchable(Touchable.enabled);
			
			setBackground(bg);
			
			addListener(new ClickListener() {
				// Uses the field's posX/posY; the listener's own x and y are the touch point
				// inside the cell.
				public void clicked(InputEvent event, float x, float y) {
					Util.log("field " + posX + ", " + posY);
					sendMove(posX, posY);
				}
			});
		}
	}
	
	/**
	 * Player avatar drawn like a chip: one full circle when corners is 1, otherwise two half
	 * circles. Player 1 gets UI.COLORS 0 and 2 and the other player gets 1 and 3, the same colours
	 * as the chips each can tap (colour numbers index + 1, index + 3).
	 */
	public class Icon extends Stack {
		private Image chip;
		private Image chipLeft;
		private Image chipRight;
		private Image innerRing;
		private Image outerRing;
		
		public Icon(Color color, float size, Data data, int corners, int pos) {
			super();
			
			innerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
			// Two images of the same ring region, sized differently in layout.
			outerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
			
			if (corners == 1) {
				chip = new Image(data.atlas.findRegion("circle"));
				chip.setColor(color);
				add(chip);
				
				innerRing.setColor(Util.isLightColor(color) ? ringWhite : ringBlack);
				outerRing.setColor(Util.isLightColor(color) ? ringWhite : ringBlack);
			} else {
				chipLeft = new Image(data.atlas.findRegion("circle_left"));
				chipLeft.setColor(UI.COLORS[(pos == 1) ? 0 : 1]);
				add(chipLeft);
				
				chipRight = new Image(data.atlas.findRegion("circle_right"));
				chipRight.setColor(UI.COLORS[(pos == 1) ? 2 : 3]);
				add(chipRight);
				
				// In split mode the ring tint follows the left half's colour only.
				innerRing.setColor(Util.isLightColor(UI.COLORS[(pos == 1) ? 0 : 1]) ? ringWhite : ringBlack);
				outerRing.setColor(Util.isLightColor(UI.COLORS[(pos == 1) ? 0 : 1]) ? ringWhite : ringBlack);			
			}

			add(innerRing);
			add(outerRing);
			
			setSize(size, size);
		}
		
		/**
		 * Runs after Stack has stretched every child to full size, then resizes the halves and
		 * rings. The inner ring is 0.30 * 1.1111112 ≈ 0.333 of the side and is placed at its own
		 * size, so it spans the middle third. The outer ring is ≈ 0.833 of the side at offset ≈
		 * 0.083, which leaves ≈ 0.083 on each side, so it is centred too.
		 */
		public void layout() {
			super.layout();
			
			float iw = getWidth();
			float ih = getHeight();
			
			if (chip != null) {
				chip.setSize(iw, ih);
			}
			if (chipLeft != null) {
				chipLeft.setSize(iw * 0.5f, ih);
			}
			if (chipRight != null) {
				chipRight.setSize(iw * 0.5f, ih);
				chipRight.setPosition(iw * 0.5f, 0);
			}
			innerRing.setSize(iw * 0.30f * 1.1111112f, ih * 0.30f * 1.1111112f);
			innerRing.setPosition(innerRing.getWidth(), innerRing.getHeight());
			
			outerRing.setSize(iw * 0.75f * 1.1111112f, ih * 0.75f * 1.1111112f);
			outerRing.setPosition(iw * 0.075f * 1.1111112f, ih * 0.075f * 1.1111112f);
		}		
	}
	
	/**
	 * One piece on the board: a tinted circle with two rings. posX and posY are its logical cell,
	 * which changes before the drawn position finishes animating.
	 */
	public class Chip extends Stack {
		public int posX;
		public int posY;
		/**
		 * 1-based colour number from "fields", used to restore the tint after deselection.
		 */
		public int color;
		private Image chip;
		private Image innerRing;
		private Image outerRing;

		public Chip(int x, int y, int clr) {
			super();
			color = clr;
			chip = new Image(data.atlas.findRegion("circle"));
			// The colour number indexes UI.COLORS from 1, so 3 gives UI.COLORS[2]. In two-colour
			// games, 1 maps to color1 and any other value to color2.
			Color c = UI.COLORS[clr - 1];
			if (colors == 1) {
				c = (clr == 1) ? color1 : color2;
			}
			chip.setColor(c);
			add(chip);
			
			innerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
			outerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
			innerRing.setColor(Util.isLightColor(c) ? ringWhite : ringBlack);
			outerRing.setColor(Util.isLightColor(c) ? ringWhite : ringBlack);
			add(innerRing);
			add(outerRing);
			
			setTouchable(Touchable.enabled);
			
			// Places the chip before the board layout has run, so the pixel position read here may
			// be stale; createBoard re-applies it in a posted runnable.
			updatePosition(x, y, false);
			
			// The player with index game.index owns colours game.index and game.index + 2; for
			// example, player 1 can tap chips of colour 1 and 3. Other chips get no listener.
			if (clr == game.index || clr == (game.index + 2)) {
				addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						select(Chip.this, true);
					}
				});
			}
			
			// Chip side is 0.9 * 0.75 = 0.675 of a cell. The 0.1625 offset in updatePosition is (1
			// - 0.675) / 2, which centres the chip; a 100-pixel cell gives a 67.5-pixel chip inset
			// by 16.25.
			setSize(fieldSize * 0.9f * 0.75f, fieldSize * 0.9f * 0.75f);
		}
		
		/**
		 * Same ring geometry as Icon.layout, with the circle filling the whole chip.
		 */
		public void layout() {
			super.layout();
			
			float iw = getWidth();
			float ih = getHeight();
			
			chip.setSize(iw, ih);
			
			innerRing.setSize(iw * 0.30f * 1.1111112f, ih * 0.30f * 1.1111112f);
			innerRing.setPosition(innerRing.getWidth(), innerRing.getHeight());
			
			outerRing.setSize(iw * 0.75f * 1.1111112f, ih * 0.75f * 1.1111112f);
			outerRing.setPosition(iw * 0.075f * 1.1111112f, ih * 0.075f * 1.1111112f);
		}
		
		/**
		 * Starts a type 2 tween towards 0 over 0.3 s with Back.IN, with transform on. hideCallback
		 * then removes the chip, which is why the chip is set as user data.
		 */
		public void hide() {
			setTransform(true);
			Tween.to(this, 2, 0.3f).target(0).setUserData(this).setCallback(hideCallback).ease(Back.IN).start(tweens);
		}
		
		/**
		 * Starts a type 10 tween towards 0.35 over 0.3 s. It has no callback, so the chip stays on
		 * the board.
		 */
		public void fade() {
			Tween.to(this, 10, 0.3f).target(0.35f).start(tweens);
		}
		
		/**
		 * Moves the chip's logical cell to (x, y) and its drawn position to that field. With
		 * animate, a from-tween starts at the previous pixel position and the animating flag
		 * blocks input until it ends. posX and posY are overwritten only at the end, after the old
		 * cell has been used to tell a step from a jump.
		 */
		public void updatePosition(int x, int y, boolean animate) {
			// 0 when the target is within one cell in both directions, otherwise 1. For example,
			// (2,2) to (4,2) is 2 columns apart and counts as a jump.
			int distance = Math.abs(posX - x) <= 1 && Math.abs(posY - y) <= 1 ? 0 : 1;
			Field field = getField(x, y);
			if (field == null) return;
			// Util.tmpVec2 is shared scratch space; its values are read immediately below.
			Vector2 from = Util.tmpVec2;
			from.x = field.getX();
			from.y = field.getY();
			
			// Pixel position before the move, passed as the starting values of the animation.
			float lastX = getX();
			float lastY = getY();
			
			// The field's lower-left corner plus the centring offset derived from the chip size
			// set in the constructor.
			setPosition(from.x + (fieldSize * 0.1625f), from.y + (fieldSize * 0.1625f));
			
			if (animate) {
				animating = true;
				setTransform(true);
				// toFront keeps the moving chip above the other chips in the chip layer.
				toFront();
				// Type 7 from-tween of 0.5 s with Quint.INOUT. The chip is its user data so that
				// resetAnimatingCallback can reach it.
				Tween t = Tween.from(this, 7, 0.5f).target(lastX, lastY).ease(Quint.INOUT).setUserData(this).setCallback(resetAnimatingCallback);
				t.start(tweens);
				// A jump (more than one field away) also pulses the chip's scale
				if (distance != 0) {
					// Goes up to 1.5 over 0.25 s, then back to 1.0 after a 0.25 s delay, both with
					// Sine.INOUT; neither tween touches the animating flag.
					Tween.to(this, 2, 0.25f).target(1.5f).ease(Sine.INOUT).start(tweens);
					t = Tween.to(this, 2, 0.25f).target(1.0f).ease(Sine.INOUT).delay(0.25f);
					t.start(tweens);
				}
				// update(0) applies the freshly started tweens at once, so their start values take
				// effect before the next frame is drawn.
				tweens.update(0);
			}
			
			posX = x;
			posY = y;
		}
		
		/**
		 * Selecting tweens the circle to UI.COLOR_ENABLED and both rings to ringSelected over 0.15
		 * s, always with ui.animateButton. Deselecting tweens back to the constructor's colour and
		 * a ring tint chosen by lightness; animateButton then runs only when animate is true.
		 */
		public void setSelected(boolean selected, boolean animate) {
			if (selected) {
				Tween.to(chip, 5, 0.15f).target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b).start(tweens);
				Tween.to(innerRing, 5, 0.15f).target(ringSelected.r, ringSelected.g, ringSelected.b).start(tweens);
				Tween.to(outerRing, 5, 0.15f).target(ringSelected.r, ringSelected.g, ringSelected.b).start(tweens);
				ui.animateButton(chip, true);
				ui.animateButton(innerRing, true);
				ui.animateButton(outerRing, true);
			} else {
				Color c = UI.COLORS[color - 1];
				if (colors == 1) {
					c = (color == 1) ? color1 : color2;
				}
				Tween.to(chip, 5, 0.15f).target(c.r, c.g, c.b).start(tweens);
				c = Util.isLightColor(c) ? ringWhite : ringBlack;
				Tween.to(innerRing, 5, 0.15f).target(c.r, c.g, c.b).start(tweens);
				Tween.to(outerRing, 5, 0.15f).target(c.r, c.g, c.b).start(tweens);
				if (animate) {
					ui.animateButton(chip, true);
					ui.animateButton(innerRing, true);
					ui.animateButton(outerRing, true);
				}
			}
		}
	}
	
	/**
	 * Sends a move of the selected chip to (x, y) as row-major indices; on a 7-wide board, (3,1)
	 * to (5,1) sends from 10 and to 12. Does nothing while animating, with no selection, or when
	 * (x, y) is the chip's own cell.
	 */
	public void sendMove(final int x, final int y) {
		if (animating) return;
		
		if (selected != null) {
			if (selected.posX != x || selected.posY != y) {
				JsonValue input = new JsonValue(JsonValue.ValueType.object);
				input.addChild("from", new JsonValue((selected.posY * gridSize) + selected.posX));
				input.addChild("to", new JsonValue((y * gridSize) + x));
				
				game.sendData(input, new Util.DataCallback() {
					@Override
					public void callback(int status, final JsonValue res) {
						if (status == 1) {
							// The chip to animate is found by the start index of the returned
							// move, not taken from selected.
							int[] move = res.get("move").asIntArray();
							int x = move[1] % gridSize;
							int y = (int)((float)move[1] / gridSize);
							getChip(move[0]).updatePosition(x, y, true);
							
							// A returned lock means the same chip must keep moving this turn, so
							// the selection stays. Without one the turn is over: the pass button
							// stops taking taps, and the lock is cleared before deselect, which
							// ignores calls while locked. onEndTurn runs after 0.6 s, once the 0.5
							// s move tween has finished.
							if (res.has("lock")) {
								lock = res.getInt("lock");
							} else {
								passButton.setTouchable(Touchable.disabled);
								lock = -1;
								deselect();
								
								Tween t = Tween.call(new TweenCallback() {
									public void onEvent(int type, BaseTween<?> arg1) {
										game.onEndTurn(res.getBoolean("ended"));
									}
								})
								.delay(0.6f);
								t.start(tweens);
							}
						} else if (res != null && res.has("code")) {
							int code = res.getInt("code");
							if (code == 1) {
								ui.showError(data.getString("error.invalid_move"));
							} else if (code == 2) {
								ui.showError(data.getString("game.halma.jump"));
							} else if (code == 3) {
								ui.showError(data.getString("game.halma.lock"));
							} else if (code == 4) {
								ui.showError(data.getString("game.halma.invalid_field"));
							} else if (code == 5) {
								ui.showError(data.getString("game.halma.start"));
							} else if (code == 6) {
								ui.showError(data.getString("game.halma.end"));
							} else {
								ui.showError(data.getString("error.turn_fail"));
							}
						} else {
							ui.showError(data.getString("error.turn_fail"));
						}								
					}
				});
			}
		}
	}
	
	/**
	 * Clears the selection, except while a lock is set, so the locked chip stays highlighted.
	 */
	public void deselect() {
		if (lock > -1) return;
		if (selected != null) {
			selected.setSelected(false, false);
			selected = null;
		}
	}
	
	/**
	 * Toggles selection: tapping the selected chip clears it, and tapping another chip moves the
	 * highlight there, with the old chip reverting unanimated. Calls are ignored while animating.
	 */
	public void select(Chip chip, boolean animate) {
		if (animating) return;
		// Under a lock, a chip other than the locked one shows an error, and an existing selection
		// is never replaced. With no selection the call carries on, which is how createBoard
		// re-selects the locked chip.
		if (lock > -1) {
			if (chip != getChip(lock)) {
				ui.showError(data.getString("game.check.lock"));
			}
			if (selected != null) return;
		}
		if (selected != null) {
			selected.setSelected(false, false);
		}
		// Same chip tapped again: it was just unhighlighted above, and is unhighlighted once more
		// with the caller's animation flag.
		if (selected == chip) {
			chip.setSelected(false, animate);
			selected = null;
		} else {
			chip.setSelected(true, animate);
			selected = chip;
		}
	}	
}
