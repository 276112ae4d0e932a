/*
 * Renders an 8x8 chess board as a scene2d Table of Field cells, with Piece actors placed directly
 * on the stage and positioned from each field's stage coordinates. createBoard builds the fields
 * and pieces from gameData "fields". When an "opp" move is present, createBoard rewinds it so that
 * onShown can replay it with tweens. Clicks on the player's own pieces go to select, and clicks on
 * fields go to doMove, which either opens the promotion panel or calls sendMove; sendMove posts
 * from/to through game.sendData and animates the move the server confirms. The animating flag is
 * set by animated updatePosition calls and cleared by the shared tween callback, and it blocks
 * selection and moves while pieces are moving.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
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
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Chess extends GameLogic {

	public enum PIECE_TYPE {KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN};
	/**
	 * Maps column index 0..7 to a file letter; together with rank = gridSize - y, row 0 is rank 8
	 * and row 7 is rank 1.
	 */
	public final static String COL = "abcdefgh";
	
	private final int gridSize = 8;
	/**
	 * Set in createBoard and read by the Piece constructor and updatePosition, so pieces must only
	 * be created after it is computed.
	 */
	private float fieldSize;
	
	/**
	 * Indexed by the first number of a field entry in createBoard, so this order decides which
	 * piece type each number in the data means.
	 */
	public static PIECE_TYPE[] PIECE_TYPES = {
		PIECE_TYPE.KING, PIECE_TYPE.QUEEN, PIECE_TYPE.ROOK, PIECE_TYPE.BISHOP, PIECE_TYPE.KNIGHT, PIECE_TYPE.PAWN
	};
	
	private Table table;
	private Field[] fields;
	private Array<Piece> pieces;
	
	private RoundedRectangle bgDark, bgLight;
	
	private Piece selected;
	
	private Panel switchPiece;
	
	/**
	 * Target field of a pending promotion, stored by doMove and read by the promotion panel
	 * buttons when they call sendMove.
	 */
	private int toX = -1, toY = -1;
	
	private TweenCallback resetAnimatingCallback;
	private boolean animating = false;
	/**
	 * True for player index 2; resize then turns the table 180 degrees and updatePosition offsets
	 * the pieces to match.
	 */
	private boolean rotated = false;
	
	public Chess() {
		icon1 = "chess_pawn";
		icon2 = "chess_pawn";
		
		showScore = false;
	}
	
	@Override
	public void construct(final Game game, final Data data, final UI ui) {
		// The two default colors are swapped only when both player colors are still the defaults
		// and the data does not fix them.
		if (UI.COLOR_PLAYER1.equals(UI.DEFAULT_COLOR_PLAYER1) && UI.COLOR_PLAYER2.equals(UI.DEFAULT_COLOR_PLAYER2) && !data.isFixedPlayerColor()) {
			color1 = new Color(UI.COLOR_PLAYER2);
			color2 = new Color(UI.COLOR_PLAYER1);
		}
	}
	
	@Override
	public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
		super.init(game, data, ui, tweens);
		
		switchPiece = new Panel(ui, data, null, null);
		switchPiece.add(ui.createLabel(data.getString("game.chess.promote.message"), UI.STYLE.BLACK_15, true)).colspan(4).expand().fill().padBottom(UI.MARGIN);
		switchPiece.row();
		HorizontalGroup hg = new HorizontalGroup();
		hg.wrapSpace(UI.MARGIN);
		hg.space(UI.MARGIN);
		hg.align(Align.center);
		// Each button collapses the header and sends the move stored in toX/toY with its own piece
		// type; the move's origin is still taken from selected.
		hg.addActor(ui.createTextButton(data.getString("game.chess.queen"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse();
				
				sendMove(toX, toY, PIECE_TYPE.QUEEN);
			}
		}));
		hg.addActor(ui.createTextButton(data.getString("game.chess.bishop"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse();

				sendMove(toX, toY, PIECE_TYPE.BISHOP);
			}
		}));
		hg.addActor(ui.createTextButton(data.getString("game.chess.knight"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse();

				sendMove(toX, toY, PIECE_TYPE.KNIGHT);
			}
		}));
		hg.addActor(ui.createTextButton(data.getString("game.chess.rook"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse();
				
				sendMove(toX, toY, PIECE_TYPE.ROOK);
			}
		}));
		switchPiece.add(hg).grow().fill();
		
		table = new Table();
		stage.addActor(table);
		
		// One background each for dark and light fields, shared by all fields; createBoard
		// alternates between them.
		bgDark = new RoundedRectangle(data.atlas);
		bgDark.setColor(0, 0, 0, 0.4f);
		
		bgLight = new RoundedRectangle(data.atlas);
		bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);
		
		// One callback is shared by every animated updatePosition tween; it clears animating when
		// a tween completes. Castling starts two tweens of equal length.
		resetAnimatingCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				animating = false;
			}
		};
		
		rotated = game.index == 2;
	}

	/**
	 * Rebuilds fields and pieces from gameData; resize calls it when force is true.
	 */
	private void createBoard(float width, float height) {
		table.clearChildren();
		
		JsonValue fieldsData = gameData.get("fields");
		
		fields = new Field[gridSize * gridSize];
		pieces = new Array<Piece>();
		
		// 7 * UI.DENSITY is the total spacing between the 8 fields
		fieldSize = Math.min((width - 7 * UI.DENSITY) / 8f, (height - 7 * UI.DENSITY) / 8f);
		
		// The corner radius is capped at 10% of a field or at half the UI corner radius, whichever
		// is smaller.
		float radius = Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f);
		bgDark.setRadius(radius);
		bgLight.setRadius(radius);
		
		// dark flips after each cell and again at the end of each row; with 8 columns, the row
		// flip makes each row start with the other color, so the board is checkered and not
		// striped.
		boolean dark = false;
		
		for (int j = 0; j < gridSize; j++) {
			JsonValue rowData = fieldsData.get(j);
			
			for (int i = 0; i < gridSize; i++) {
				Field field = new Field(i, j, fieldSize, dark ? bgDark : bgLight);
				table.add(field).space(UI.DENSITY).size(fieldSize);
				fields[j * gridSize + i] = field;
				
				dark = !dark;
				
				// An empty array marks an empty field; otherwise entry[0] indexes PIECE_TYPES and
				// entry[1] is the owning player index.
				int[] entry = rowData.get(i).asIntArray();
				if (entry.length > 0) {
					Piece piece = new Piece(PIECE_TYPES[entry[0]], entry[1], i, j);
					pieces.add(piece);
					stage.addActor(piece);
				}
			}
			
			dark = !dark;
			table.row();
		}
		
		// "opp" is the opponent's last move, and "fields" already shows its result, so this
		// rewinds the board: the mover goes back, the captured piece returns, a promoted piece
		// shows as a pawn, and a castled rook goes back to its corner.
		if (gameData.has("opp")) {
			final JsonValue opp = gameData.get("opp");
			
			Field toField = getFieldById(opp.getString("to"));
			Field fromField = getFieldById(opp.getString("from"));
			
			if (toField == null || fromField == null) return;
			
			String san = opp.getString("san");			
			String flags = opp.has("flags") ? opp.getString("flags") : "";
			
			// Looked up before any captured piece is added, because both would sit on toField and
			// getPiece returns the first match.
			final Piece piece = getPiece(toField.posX, toField.posY);
			
			// Put captured pieces back so the capture can be animated
			if (opp.has("captured")) {
				Piece cpiece;

				// En passant is a special case where toField is always an empty field
				if (flags.contains("e")) {
					// The captured piece belongs to the local player. With en passant it sits on
					// the destination file and the origin rank; for example, a pawn moving from e4
					// to d3 removes the pawn on d4.
					cpiece = new Piece(getType(opp.getString("captured")), game.index, toField.posX, fromField.posY);
				} else {
					cpiece = new Piece(getType(opp.getString("captured")), game.index, toField.posX, toField.posY);
				}
				
				stage.addActor(cpiece);
				pieces.add(cpiece);
			}
			
			// Not animated, because this only prepares the board before onShown replays the move.
			piece.updatePosition(fromField.posX, fromField.posY, false);
			
			if (opp.has("promotion")) { // Actual promotion delayed after animation
				piece.setType(PIECE_TYPE.PAWN);
			}

			// The opponent's back rank is row 7 when the local player is 2 and row 0 otherwise;
			// the rook goes back from the f or d file to the h or a file.
			if (san.equals("O-O")) {
				if (game.index == 2) {
					getPiece(5, 7).updatePosition(7, 7, false);
				} else {
					getPiece(5, 0).updatePosition(7, 0, false);
				}
			} else if (san.equals("O-O-O")) {
				if (game.index == 2) {
					getPiece(3, 7).updatePosition(0, 7, false);
				} else {
					getPiece(3, 0).updatePosition(0, 0, false);
				}
			}						
		}
	}
	
	@Override
	public void onShown(final Util.Callback callback) {
		// Replays the rewound opp move with tweens and keeps screen input disabled until the
		// delayed callback runs.
		if (gameData.has("opp")) {
			ui.enableScreenStage(false);
			
			final JsonValue opp = gameData.get("opp");
			
			Field toField = getFieldById(opp.getString("to"));
			Field fromField = getFieldById(opp.getString("from"));
			
			if (toField == null || fromField == null) return;
			
			String san = opp.getString("san");			
			String flags = opp.has("flags") ? opp.getString("flags") : "";
			
			if (opp.has("captured")) {
				// The captured piece is found before the mover arrives on toField; en passant uses
				// the destination file and the origin rank.
				Piece cpiece = getPiece(toField.posX, toField.posY);
					
				if (flags.contains("e")) {
					cpiece = getPiece(toField.posX, fromField.posY);
				}

				if (cpiece != null) {
					cpiece.hide();
				}
			}				
			
			if (san.equals("O-O")) {
				if (game.index == 2) {
					Piece rook = getPiece(7, 7);
					if (rook != null) {
						rook.updatePosition(5, 7, true);
					}
				} else {
					Piece rook = getPiece(7, 0);
					if (rook != null) {
						rook.updatePosition(5, 0, true);
					}
				}
			} else if (san.equals("O-O-O")) {
				if (game.index == 2) {
					Piece rook = getPiece(0, 7);
					if (rook != null) {
						rook.updatePosition(3, 7, true);
					}
				} else {
					Piece rook = getPiece(0, 0);
					if (rook != null) {
						rook.updatePosition(3, 0, true);
					}
				}
			}						

			final Piece piece = getPiece(fromField.posX, fromField.posY);
			// The capture hide, the rook tween and this move all run at the same time.
			piece.updatePosition(toField.posX, toField.posY, true);
			
			// Delayed end callback and promotion
			Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {							
					if (opp.has("promotion")) { // Actual promotion delayed after animation
						piece.setType(getType(opp.getString("promotion")));
					}
					
					ui.enableScreenStage(true);
					
					if (callback != null) {
						callback.callback();
					}
					
					if (gameData.has("end")) {
						int end = gameData.getInt("end");
						
						if (end == 1) {
							ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_checkmate"));
						} else if (end == 2) {
							ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_draw"));
						} else if (end == 3) {
							ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_stalemate"));
						} else if (end == 4) {
							ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_repetition"));
						}
					}
				}
			}).delay(0.5f).start(tweens);
		} else {
			// No opponent move to replay, so the callback runs at once.
			if (callback != null) {
				callback.callback();
			}
		}
	}
		
	@Override
	public void resize(float width, float height, boolean force) {
		table.setSize(width, height);
		if (force) createBoard(width, height);
		
		// The rotation is reapplied on every resize around the table's center; the pieces are not
		// children of the table, so updatePosition rotates their placement itself.
		if (rotated) {
			table.setOrigin(Align.center);
			table.setRotation(180);
		}
	}	
	
	@Override
	public void setX(float x) {
		table.setX(x);

		// Pieces live on the stage and not in the table, so after the table moves they are placed
		// again from their fields' new stage coordinates.
		for (Piece p : pieces) {
			p.updatePosition(p.posX, p.posY, false);
		}		
	}
	
	@Override
	public float getX() {
		return table.getX();
	}
	
	@Override
	public void setPosition(float x, float y) {
		table.setPosition(x, y);

		for (Piece p : pieces) {
			p.updatePosition(p.posX, p.posY, false);
		}		
	}
	
	@Override
	public void dispose() {
		for (Piece p : pieces) {
			p.remove();
		}
		table.remove();
	}

	/**
	 * Linear search that returns the first piece on (x, y), or null. A piece that is fading out
	 * after hide still counts until its tween removes it.
	 */
	public Piece getPiece(int x, int y) {
		for (Piece p : pieces) {
			if (p.posX == x && p.posY == y) return p;
		}
		
		return null;
	}
	
	public Field getField(int x, int y) {
		// Row-major index; x and y must be 0..7.
		return fields[y * gridSize + x];
	}
	
	public String getFieldId(int x, int y) {
		// Example: (4, 6) gives "e" + (8 - 6) = "e2".
		return "" + COL.charAt(x) + (gridSize - y);
	}

	public Field getFieldById(String id) {
		// Inverse of getFieldId: "e2" gives x = 4 and y = 8 - 2 = 6.
		int x = COL.indexOf(id.charAt(0));
		int y = gridSize - Integer.parseInt(id.substring(1));
		
		return getField(x, y);
	}

	public void doMove(int posX, int posY) {
		// Nothing happens while pieces animate, when no piece is selected, or when the selected
		// piece's own field is clicked.
		if (animating || selected == null) return;
		
		if (selected.posX == posX && selected.posY == posY) {
			return;
		}
		
		// Show promotion piece selection dialog
		if (selected.type == PIECE_TYPE.PAWN && ((game.index == 1 && posY == 0) || (game.index == 2 && posY == 7))) {
			toX = posX;
			toY = posY;
			
			ui.showPanel(data.getString("game.chess.promote.title"), switchPiece);
			return;
		}
		
		sendMove(posX, posY, null);
	}

	/**
	 * Maps the lower-case piece letters used in move data; any other string gives null.
	 */
	public PIECE_TYPE getType(String type) {
		if (type.equals("k")) {
			return PIECE_TYPE.KING;
		} else if (type.equals("q")) {
			return PIECE_TYPE.QUEEN;
		} else if (type.equals("n")) {
			return PIECE_TYPE.KNIGHT;
		} else if (type.equals("r")) {
			return PIECE_TYPE.ROOK;
		} else if (type.equals("b")) {
			return PIECE_TYPE.BISHOP;
		} else if (type.equals("p")) {
			return PIECE_TYPE.PAWN;
		}
		
		return null;
	}

	/**
	 * Reads the origin from selected, so a piece must still be selected when this runs; a null
	 * type or PAWN adds no promotion key.
	 */
	public void sendMove(final int posX, final int posY, final PIECE_TYPE type) {
		JsonValue message = new JsonValue(JsonValue.ValueType.object);
		
		message.addChild("from", new JsonValue(getFieldId(selected.posX, selected.posY)));
		message.addChild("to", new JsonValue(getFieldId(posX, posY)));
		
		if (type != null) {
			switch (type) {
			case QUEEN:
				message.addChild("promotion", new JsonValue("q"));
				break;
			case KNIGHT:
				message.addChild("promotion", new JsonValue("n"));
				break;
			case ROOK:
				message.addChild("promotion", new JsonValue("r"));
				break;
			case BISHOP:
				message.addChild("promotion", new JsonValue("b"));
				break;
			case KING:
				message.addChild("promotion", new JsonValue("k"));
				break;
			default:
				break;
			}
		}
		
		game.sendData(message, new Util.DataCallback() {
			
			@Override
			public void callback(int responseType, JsonValue res) {
				// Response type 1 is a success. delay stays 0 unless the destination was found and
				// animations were started.
				if (responseType == 1) {
										
					float delay = 0;
					final JsonValue move = res.get("move");
					final Field toField = getFieldById(move.getString("to"));
					
					if (toField != null) {
						delay = 0.5f;
						
						final String san = move.getString("san");			
						final String flags = move.has("flags") ? move.getString("flags") : "";
						
						if (move.has("captured")) {
							// The captured piece is looked up before selected moves. For en
							// passant it sits on the target file and the selected piece's rank,
							// which is read here while that piece is still on its origin.
							Piece piece = getPiece(posX, posY);
							
							if (flags.contains("e")) {
								piece = getPiece(toField.posX, selected.posY);
							}
							
							if (piece != null) piece.hide();
						}				
						
						selected.updatePosition(toField.posX, toField.posY, true);
						
						// Castling for the local player: its back rank is row 0 as player 2 and
						// row 7 as player 1, and the rook slides to the f or d file.
						if (san.equals("O-O")) {
							if (game.index == 2) {
								Piece rook = getPiece(7, 0);
								if (rook != null) {
									rook.updatePosition(5, 0, true);
								}
							} else {
								Piece rook = getPiece(7, 7);
								if (rook != null) {
									rook.updatePosition(5, 7, true);
								}
							}
						} else if (san.equals("O-O-O")) {
							if (game.index == 2) {
								Piece rook = getPiece(0, 0);
								if (rook != null) {
									rook.updatePosition(3, 0, true);
								}
							} else {
								Piece rook = getPiece(0, 7);
								if (rook != null) {
									rook.updatePosition(3, 7, true);
								}
							}
						}
						
						// The piece type comes from the type argument of sendMove, not from the
						// server's move data, and is applied once the move tween ends.
						if (move.has("promotion")) {
							final Piece piece = selected;
							
							// Delay promotion to after animation
							Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int eventType, BaseTween<?> source) {							
									if (piece != null) {
										piece.setType(type);
									}
								}
							}).delay(delay).start(tweens);
						}
					}
					
					// The selection is cleared at once, before the delayed turn handling runs.
					deselect();
					
					// Delay response handling until after animation
					Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							game.onEndTurn(res.getBoolean("ended"));
							
							if (res.has("end")) {
								int end = res.getInt("end");
								
								if (end == 1) {
									ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_checkmate"));
								} else if (end == 2) {
									ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_draw"));
								} else if (end == 3) {
									ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_stalemate"));
								} else if (end == 4) {
									ui.showMessage(data.getString("outro.title"), data.getString("game.chess.end_repetition"));
								}
							}
						}
					}).delay(delay).start(tweens);
				} else {
					// Codes 1 to 4 map to specific error texts; any other code, or a missing one,
					// shows the generic turn failure. The selection is kept so the player can try
					// again.
					if (res != null && res.has("code")) {
						int code = res.getInt("code");
						
						if (code == 1) {
							ui.showError(data.getString("error.invalid_move"));
						} else if (code == 2) {
							ui.showError(data.getString("game.chess.error_move"));
						} else if (code == 3) {
							ui.showError(data.getString("error.invalid_move") + " " + data.getString("game.chess.error_check"));
						} else if (code == 4) {
							ui.showError(data.getString("game.chess.error_castle"));
						} else {
							ui.showError(data.getString("error.turn_fail"));
						}						
					} else {
						ui.showError(data.getString("error.turn_fail"));
					}
				}
			}
		});
	}
	
	/**
	 * Restores the piece color without the button animation.
	 */
	public void deselect() {
		if (selected != null) {
			selected.setSelected(false, false);
			selected = null;
		}
	}
	
	/**
	 * Clicking the selected piece again deselects it; clicking another piece moves the selection
	 * and animates it.
	 */
	public void select(Piece piece) {
		if (animating) return;
		
		if (selected != null) {
			selected.setSelected(false, false);
		}
		
		if (selected == piece) {
			piece.setSelected(false, true);
			selected = null;
		} else {
			piece.setSelected(true, true);
			selected = piece;
		}
	}

	/**
	 * A board cell that is clickable through its background; a click passes the cell's grid
	 * coordinates to doMove.
	 */
	public class Field extends Container<Actor> {		
		public int posX, posY;
		
		public Field(int posX, int posY, float fieldSize, RoundedRectangle background) {
			this.posX = posX;
			this.posY = posY;
					
			prefSize(fieldSize);
			
			setTouchable(Touchable.enabled);
			setBackground(background);
			
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					doMove(Field.this.posX, Field.this.posY);
				}
			});
		}
		
	}

	/**
	 * A piece actor on the stage, sized to 80% of a field and placed with a 10% inset so it sits
	 * centered on its field.
	 */
	public class Piece extends Container<Image> {				
		public PIECE_TYPE type;
		public int index;
		public int posX, posY;
		
		private Image image;
		private Color color;
		
		public Piece(PIECE_TYPE type, int index, int posX, int posY) {
			this.index = index;
			this.posX = posX;
			this.posY = posY;
			
			// The color follows the owning player's index, so a swap in construct carries over to
			// the pieces.
			color = (index == 1 ? color1 : color2);
			setType(type);
			updatePosition(posX, posY, false);
			setSize(fieldSize * 0.8f, fieldSize * 0.8f); 
							
			// Only the local player's pieces take clicks. Opponent pieces are untouchable, so a
			// click on them reaches the field below and counts as a move target.
			if (index == game.index) {
				setTouchable(Touchable.enabled);
				addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						select(Piece.this);
					}
				});
			} else {
				setTouchable(Touchable.disabled);
			}
		}
		
		public void updatePosition(int posX, int posY, boolean animated) {
			Field field = getField(posX, posY);
			
			if (field == null) return;
			
			// pos is the field's local origin in stage coordinates. Under the 180-degree rotation
			// that origin is the field's far corner, so one fieldSize is subtracted; with
			// fieldSize 50, the offset is 5 - 50 = -45 and not +5.
			Vector2 pos = field.localToStageCoordinates(Util.tmpVec2.set(0, 0));
			
			float currentX = getX();
			float currentY = getY();
			
			// Set position directly
			if (rotated) {
				setPosition(pos.x + fieldSize * 0.1f - fieldSize, pos.y + fieldSize * 0.1f - fieldSize);
			} else {
				setPosition(pos.x + fieldSize * 0.1f, pos.y + fieldSize * 0.1f);
			}
			
			// The final position is set first and the tween runs from the old coordinates toward
			// it. tweens.update(0) applies the start value at once, so the piece is not drawn at
			// the destination for a frame.
			if (animated) {
				animating = true;
				
				toFront();
				
				Tween.from(this, 7, 0.5f)
					.target(currentX, currentY)
					.ease(Quint.INOUT)
					.setCallback(resetAnimatingCallback)
					.start(tweens);

				// Apply position immediately
				tweens.update(0);
			}
			
			// The grid coordinates change right away, even while the tween is still running, so
			// getPiece sees the new square at once.
			this.posX = posX;
			this.posY = posY;
		}
		
		public void setType(PIECE_TYPE type) {
			this.type = type;
			
			// The region name is built from the type, for example QUEEN becomes "chess_queen"; a
			// new Image is created each time, so the owner color is set again.
			image = new Image(data.atlas.findRegion("chess_" + type.toString().toLowerCase()));
			image.setColor(color);
			image.setScaling(Scaling.fit);
			
			setActor(image);
		}
		
		public void setSelected(boolean selected, boolean animate) {
			if (selected) {
				// Fades the image color to the enabled color when selected, or back to the owner
				// color otherwise, over 0.15s.
				Tween.to(image, 5, 0.15f)
					.target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b)
					.start(tweens);
				
			} else {
				Tween.to(image, 5, 0.15f)
					.target(color.r, color.g, color.b)
					.start(tweens);
			}

			if (animate) {
				ui.animateButton(image);
			}
		}
		
		public void hide() {
			// Setting the origin to the center makes the 0.25s tween collapse the image toward its
			// middle. Once the tween ends, the piece leaves both the pieces list and the stage.
			image.setOrigin(Align.center);
			
			Tween.to(image, 2, 0.25f)
				.target(0)
				.ease(Quint.IN)
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						pieces.removeValue(Piece.this, true);
						Piece.this.remove();
					}
				})
				.start(tweens);
		}

	}
	
}
