/*
 * Runs a Ludo-style board game screen whose turns are decided by a server. It builds a die and a
 * nine-by-nine board from a tile table, places stones from the game data, and drives each turn
 * through throw, move and pass buttons in the footer. In mode 0 only the throw button is shown and
 * board taps are ignored. A successful throw switches to mode 1 and swaps in move and pass; a tap
 * then highlights the field whose stone should move, and the server's reply animates moves,
 * captures, an extra throw or the end of the turn. Opponent actions listed under "opp" are undone
 * without animation when the board is built, then replayed with tweens in onShown. The button
 * listeners and tween callbacks share fields, stones, hilighted and mode, so init must run before
 * resize builds the board, and the board must exist before onShown replays.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Die;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

/**
 * Game logic plugged into the shared GameLogic screen flow; the table holds a die row above the
 * board group, and every field, stone and decoration image is a child of that board group.
 */
public class Ludo extends GameLogic {

    /**
     * Edge length of the die cell, set in createBoard and also subtracted from the height left for
     * the board.
     */
    private float dieSize;
    private float boardHeight;
    private Table table;
    private Die die;
    /**
     * Cells per board side; it sets fieldSize and flips rows so that row 0 is drawn at the top (y
     * = offY + (SIZE - row - 1) * step).
     */
    private int SIZE = 9;
    private Group board;
    private TextButton throwButton;
    private TextButton passButton;
    private TextButton moveButton;

    /**
     * Left and bottom offsets of the grid inside the board group; offX stays 0 and offY centers
     * the grid vertically.
     */
    private float fieldSize;
    private float offX;
    private float offY;
    /**
     * Read from the "stones" game variable and only compared with 2; it picks the tile table, the
     * two corner id sets and the color grouping in getStoneColor.
     */
    private float stoneCount;

    /**
     * Each row is {column, row, color code, separation code}, and the row index becomes the field
     * id used by the server in "from", "to" and "move".
     */
    private int[][] tilePos;
    private Color fieldColor;
    private Color lightColor;
    private Color transparentColor;

    /**
     * Grid cells that get a star image drawn over them.
     */
    private int[][] starPos = {{3, 1}, {7, 3}, {5, 7}, {1, 5}};
    /**
     * Each entry is {column, row, rotation in degrees} for one colored triangle; entry i is tinted
     * UI.COLORS[i].
     */
    private int[][] startPos = {{0, 3, -90}, {5, 0, 180}, {8, 5, 90}, {3, 8, 0}};
    /**
     * Center cell; the four colored triangles around the middle are placed relative to it.
     */
    private int[] endPos = {4, 4};
    /**
     * Id of tilePos entry 40, the transparent center cell {4, 4, -2, -1}; the board listener never
     * lets it be selected.
     */
    private int END = 40;
    private Rectangle rect;
    /**
     * Field picked by the last board tap as the source of a move, or null; the move button sends
     * its id and refuses to act when it is null.
     */
    private Field hilighted;
    private Field[] fields;
    private Stone[] stones;

    /**
     * 0 means the throw phase and any other value the move phase; read from the game data, set to
     * 1 after a throw and back to 0 on an extra throw.
     */
    private int mode;
    /**
     * Stored by onExtend and used by setExtend as the denominator of its progress fraction.
     */
    private float totalExtend;
    /**
     * Table y captured in onShown, the start point that setExtend interpolates away from.
     */
    private float tableY;
    /**
     * Corner field ids that are excluded from selection; the board listener skips home2 when
     * game.index is 1 and home1 otherwise.
     */
    private Array<Integer> home1;
    private Array<Integer> home2;

    /**
     * True from onShown until onHide; while it is true, resize only sizes the table and does not
     * rebuild the board, so stone positions and running tweens survive.
     */
    private boolean resized = false;

    public Ludo() {
        super();

        icon1 = "circle";
        icon2 = "circle";
        forceExtend = true;
    }

    /**
     * Must run before the first resize, since createBoard reads tilePos, rect and the colors set
     * here; the three buttons are only created here, and onShow and the callbacks add them to the
     * footer.
     */
    public void init(final Game g, final Data d, final UI u, TweenManager tw) {
        super.init(g, d, u, tw);

        // tiles
        final int[][] TILEPOS_2 = {
                {0, 3, 0, 0}, {1, 3, -1, 1}, {2, 3, -1, 1}, {3, 3, -1, 0}, {3, 2, -1, 2}, {3, 1, 0, 2}, {3, 0, -1, 0}, {4, 0, -1, 1}, {5, 0, 0, 3}, {5, 1, -1, 2}, {5, 2, -1, 2}, {5, 3, -1, 3}, {6, 3, -1, 1}, {7, 3, 0, 1}, {8, 3, -1, 3}, {8, 4, -1, 2}, {8, 5, 0, 0}, {7, 5, -1, 1}, {6, 5, -1, 1}, {5, 5, -1, 0}, {5, 6, -1, 2}, {5, 7, 0, 2}, {5, 8, -1, 0}, {4, 8, -1, 1}, {3, 8, 0, 3}, {3, 7, -1, 2}, {3, 6, -1, 2}, {3, 5, -1, 3}, {2, 5, -1, 1}, {1, 5,
                0, 1}, {0, 5, -1, 3}, {0, 4, -1, 2}, {1, 4, 1, 1}, {2, 4, 1, 1}, {4, 1, 2, 2}, {4, 2, 2, 2}, {7, 4, 3, 1}, {6, 4, 3, 1}, {4, 7, 4, 2}, {4, 6, 4, 2}, {4, 4, -2, -1}, {0, 1, 0, -1}, {0, 0, 0, -1}, {7, 0, 0, -1}, {8, 0, 0, -1}, {8, 7, 0, -1}, {8, 8, 0, -1}, {1, 8, 0, -1}, {0, 8, 0, -1}
        };
        // Identical to TILEPOS_2 up to index 40, but each corner has three cells instead of two,
        // so ids 41 to 52 exist instead of 41 to 48.
        final int[][] TILEPOS_3 = {{0, 3, 0, 0}, {1, 3, -1, 1}, {2, 3, -1, 1}, {3, 3, -1, 0}, {3, 2, -1, 2}, {3, 1, 0, 2}, {3, 0, -1, 0}, {4, 0, -1, 1}, {5, 0, 0, 3}, {5, 1, -1, 2}, {5, 2, -1, 2}, {5, 3, -1, 3}, {6, 3, -1, 1}, {7, 3, 0, 1}, {8, 3, -1, 3}, {8, 4, -1, 2}, {8, 5, 0, 0}, {7, 5, -1, 1}, {6, 5, -1, 1}, {5, 5, -1, 0}, {5, 6, -1, 2}, {5, 7, 0, 2}, {5, 8, -1, 0}, {4, 8, -1, 1}, {3, 8, 0, 3}, {3, 7, -1, 2}, {3, 6, -1, 2}, {3, 5, -1, 3}, {2, 5, -1, 1}, {1, 5, 0, 1}, {0, 5, -1, 3}, {0, 4, -1, 2}, {1, 4, 1, 1}, {2, 4, 1, 1}, {4, 1, 2, 2}, {4, 2, 2, 2}, {7, 4, 3, 1}, {6, 4, 3, 1}, {4, 7, 4, 2}, {4, 6, 4, 2}, {4, 4, -2, -1}, {0, 1, 0, -1}, {0, 0, 0, -1}, {1, 0, 0, -1}, {7, 0, 0, -1}, {8, 0, 0, -1}, {8, 1, 0, -1}, {8, 7, 0, -1}, {8, 8, 0, -1}, {7, 8, 0, -1}, {1, 8, 0, -1}, {0, 8, 0, -1}, {0, 7, 0, -1}
        };

        // Any value other than 2 takes the three-stone layout below.
        stoneCount = g.getGameVars().getInt("stones");

        if (stoneCount == 2) {
            tilePos = TILEPOS_2;
            home1 = new Array<Integer>(4);
            // With the row flip, home1 holds the top-left and bottom-right corner cells, e.g. id
            // 41 is {0, 1} and id 45 is {8, 7}, and home2 holds the top-right and bottom-left
            // ones.
            home1.addAll(new Integer[]{41, 42, 45, 46});
            home2 = new Array<Integer>(4);
            home2.addAll(new Integer[]{43, 44, 47, 48});
        } else {
            tilePos = TILEPOS_3;
            home1 = new Array<Integer>(6);
            home1.addAll(new Integer[]{41, 42, 43, 47, 48, 49});
            home2 = new Array<Integer>(6);
            home2.addAll(new Integer[]{44, 45, 46, 50, 51, 52});
        }

        // rect
        rect = new Rectangle();

        // colors
        fieldColor = new Color(0, 0, 0, 0.4f);
        // Field background colors: code -1 gets the darker fieldColor, -2 gets transparent, and
        // every other code gets this lighter one.
        lightColor = new Color(0, 0, 0, 0.2f);
        transparentColor = new Color(0, 0, 0, 0);

        // mode
        mode = gameData.getInt("mode");

        // table
        table = new Table();
        // The table starts empty; its die row and board are filled in by createBoard on resize.
        stage.addActor(table);

        // buttons
        passButton = u.createTextButton(d.getString("game.ludo.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // unhilight fields
                for (Field f : fields) {
                    // Clears any highlight first, so a field left lit by an earlier failed move
                    // does not stay lit after the pass.
                    if (f != null) {
                        f.hilight(false);
                    }
                }
                hilighted = null;

                // send data to server
                JsonValue jv = new JsonValue(JsonValue.ValueType.object);
                // A "from" of -1 is the only thing that marks a pass rather than a move from a
                // field id.
                jv.addChild("from", new JsonValue(-1));

                g.sendData(jv, new Util.DataCallback() {
                    @Override
                    public void callback(int result, JsonValue res) {
                        // Result 1 means the server accepted; its "ended" flag goes straight to
                        // the game's end-of-turn handling.
                        if (result == 1) {
                            g.onEndTurn(res.getBoolean("ended"));
                        } else {
                            if (res.has("code")) {
                                // Code 3 rejects the pass; when the reply names a field under
                                // "move", that field is highlighted and stored, so pressing move
                                // right away sends it.
                                if (res.getInt("code") == 3) {
                                    // hilight skipped stone
                                    if (res.has("move")) {
                                        Field f = fields[res.getInt("move")];
                                        f.hilight(true);
                                        hilighted = f;
                                    }

                                    u.showError(d.getString("game.ludo.invalid_pass"));
                                } else {
                                    u.showError(d.getString("error.turn_fail"));
                                }
                            } else {
                                u.showError(d.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });

        // Sends the highlighted field id as "from"; on success the reply's "move" object, holding
        // "to", either "ids" or "id", and optional "capture" and "extra", drives the animation.
        moveButton = u.createTextButton(d.getString("game.ludo.btn_move"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                if (hilighted != null) {
                    // send data to server
                    JsonValue jv = new JsonValue(JsonValue.ValueType.object);
                    jv.addChild("from", new JsonValue(hilighted.id));

                    g.sendData(jv, new Util.DataCallback() {
                        @Override
                        public void callback(int result, final JsonValue res) {
                            // Highlights are cleared only on success, so after a rejected move the
                            // player's choice stays selected for another try.
                            if (result == 1) {
                                // unhilight fields
                                for (Field f : fields) {
                                    if (f != null) {
                                        f.hilight(false);
                                    }
                                }
                                hilighted = null;

                                // A reply without "move" ends the turn at once, with no animation.
                                if (res.has("move")) {
                                    JsonValue opp = res.get("move");
                                    int field = opp.getInt("to");

                                    // "ids" moves several stones together to the same field.
                                    if (opp.has("ids")) {
                                        // move many stones
                                        final int[] ids = opp.get("ids").asIntArray();
                                        for (int i = 0; i < ids.length; i++) {
                                            int id = ids[i];
                                            stones[id].setField(fields[field], true, 0);
                                            if (ids.length > 1) {
                                                // A group of two or more arriving resets the
                                                // target's seperated flag so the separation pass
                                                // after the move spreads them out again.
                                                fields[field].seperated = false;
                                            }
                                        }
                                    } else {
                                        // move stone
                                        final int id = opp.getInt("id");
                                        stones[id].setField(fields[field], true, 0);
                                    }

                                    // stone captured?
                                    float captureDelay = 0.5f;
                                    // Each capture entry is a [stone id, field id] pair; captured
                                    // stones start 0.5 s later, when the mover's 0.5 s tween has
                                    // finished.
                                    if (opp.has("capture")) {
                                        JsonValue capture = opp.get("capture");
                                        for (int i = 0; i < capture.size; i++) {
                                            int[] move = capture.get(i).asIntArray();
                                            stones[move[0]].setField(fields[move[1]], true, 0.5f);
                                        }
                                    }

                                    // extra throw?
                                    if (opp.has("extra")) {
                                        // An extra throw returns to the throw phase: after 0.5 s
                                        // move is removed, pass is removed, and throw is added
                                        // only once pass's removal completes.
                                        mode = 0;

                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                Footer f = u.getFooter();
                                                f.removeButton(moveButton);
                                                f.removeButton(passButton, new Util.Callback() {
                                                    @Override
                                                    public void callback() {
                                                        f.addButton(throwButton, null, 0f);
                                                    }
                                                });
                                            }
                                        }).delay(0.5f).start(tweens);
                                    } else {
                                        // Without an extra throw, the turn ends after the moves
                                        // settle: 0.5 s, or 1 s when stones were captured, then
                                        // stacked fields are separated and the turn ends 0.25 s
                                        // later if any separation animated, e.g. a capture with a
                                        // stack gives 1.25 s in total.
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                boolean sep = false;
                                                for (Field f : fields) {
                                                    if (f != null && f.stones.size > 1 && !f.seperated) {
                                                        f.seperateStones(true);
                                                        sep = true;
                                                    }
                                                }

                                                Tween.call(new TweenCallback() {
                                                    @Override
                                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                                        g.onEndTurn(res.getBoolean("ended"));
                                                    }
                                                }).delay(sep ? 0.25f : 0f).start(tweens);
                                            }
                                        }).delay(opp.has("capture") ? captureDelay * 2 : captureDelay).start(tweens);
                                    }
                                } else {
                                    // Ends the turn with the reply's "ended" flag.
                                    g.onEndTurn(res.getBoolean("ended"));
                                }
                            } else {
                                // Failure codes 1 to 6 each map to their own message; any other
                                // code, or a reply without one, shows the generic turn failure.
                                if (res.has("code")) {
                                    int code = res.getInt("code");
                                    if (code == 1) {
                                        u.showError(d.getString("game.ludo.invalid_move"));
                                    } else if (code == 2) {
                                        u.showError(d.getString("game.ludo.capture_safe"));
                                    } else if (code == 3) {
                                        u.showError(d.getString("game.ludo.invalid_start"));
                                    } else if (code == 4) {
                                        u.showError(d.getString("game.ludo.blocked_start"));
                                    } else if (code == 5) {
                                        u.showError(d.getString("game.ludo.start_safe"));
                                    } else if (code == 6) {
                                        u.showError(d.getString("game.ludo.blocked"));
                                    } else {
                                        u.showError(d.getString("error.turn_fail"));
                                    }
                                } else {
                                    u.showError(d.getString("error.turn_fail"));
                                }
                            }
                        }
                    });
                } else {
                    // Nothing is sent to the server when no field is selected.
                    u.showError(d.getString("game.ludo.no_stone"));
                }
            }
        });
        throwButton = u.createTextButton(d.getString("game.ludo.btn_throw"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // throw die
                final int lastVal = die.getVal();
                // The die spins while the server call runs, and lastVal is kept so a rejected
                // throw can put the old face back.
                die.animate(true);

                // send data to server
                JsonValue jv = new JsonValue(JsonValue.ValueType.object);

                g.sendData(jv, new Util.DataCallback() {
                    @Override
                    public void callback(final int result, JsonValue res) {
                        // Mode 1 lets board taps highlight fields; screen input stays off until
                        // the move and pass buttons are both in place.
                        if (result == 1) {
                            mode = 1;
                            u.enableScreenStage(false);
                            // The rolled value comes from the reply's "move.die" and is set with a
                            // 0.25 s animation.
                            die.setVal(res.get("move").getInt("die"), 0.25f, true);

                            // After 0.65 s the throw button is removed, and in its removal
                            // callback move and pass are added; input is re-enabled only when pass
                            // has been added.
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    final Footer f = u.getFooter();
                                    f.removeButton(throwButton, new Util.Callback() {
                                        @Override
                                        public void callback() {
                                            f.addButton(moveButton, null, 0f);
                                            f.addButton(passButton, new Util.Callback() {
                                                @Override
                                                public void callback() {
                                                    u.enableScreenStage(true);
                                                }
                                            }, 0f);
                                        }
                                    });
                                }
                            }).delay(0.65f).start(tweens);
                        } else {
                            // reset die
                            die.setVal(lastVal, 0, false);

                            // The die was restored without animation above, so only the error
                            // remains to show.
                            u.showError(d.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a player icon from two half circles, each half as wide as size and full height;
     * player 1 gets colors 0 and 2, any other index gets 1 and 3.
     */
    public Actor getPlayerIcon(final int index, final float size, final Data d, final Game g) {
        Group grp = new Group();

        Image left = new Image(d.atlas.findRegion("circle_left"));
        left.setColor(UI.COLORS[index == 1 ? 0 : 1]);
        left.setSize(size * 0.5f, size);
        grp.addActor(left);

        Image right = new Image(d.atlas.findRegion("circle_right"));
        right.setColor(UI.COLORS[index == 1 ? 2 : 3]);
        right.setSize(size * 0.5f, size);
        right.setPosition(size * 0.5f, 0);
        grp.addActor(right);

        return grp;
    }

    @Override
    public void onShow() {
        // Shows the buttons for the current mode with a 0.25 s delay: throw alone in mode 0, move
        // and pass otherwise.
        Footer f = ui.getFooter();
        if (mode == 0) {
            f.addButton(throwButton, null, 0.25f);
        } else {
            f.addButton(moveButton, null, 0.25f);
            f.addButton(passButton, null, 0.25f);
        }
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // From here on resize no longer rebuilds the board, which would undo the replay below.
        resized = true;
        // Baseline y for setExtend, captured once the screen has finished showing.
        tableY = table.getY();

        // Replays the opponent's actions forward from the state createBoard rewound to, with input
        // disabled and a running delay t that schedules each step after the previous one.
        if (gameData.has("opp")) {
            ui.enableScreenStage(false);
            final JsonValue opp = gameData.get("opp");
            float t = 0;
            for (int i = 0; i < opp.size; i++) {
                final JsonValue a = opp.get(i);

                // A die entry reached while t is still 0 is neither animated nor timed, since the
                // rewind already left the die on the earliest value; later ones spin and take 0.75
                // s each.
                if (a.has("die")) {
                    // set die
                    if (t != 0) {
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                die.animate(true);
                                die.setVal(a.getInt("die"), 0.25f, true);
                            }
                        }).delay(t).start(tweens);

                        t += 0.75f;
                    }
                } else if (a.has("from")) {
                    // move stone
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            int field = a.getInt("to");

                            if (a.has("ids")) {
                                // move many stones
                                final int[] ids = a.get("ids").asIntArray();
                                for (int j = 0; j < ids.length; j++) {
                                    int id = ids[j];
                                    stones[id].setField(fields[field], true, 0);
                                }
                            } else {
                                // move stone
                                final int id = a.getInt("id");
                                stones[id].setField(fields[field], true, 0);
                            }
                        }
                    }).delay(t).start(tweens);
                    t += 0.5f;

                    // stone captured?
                    if (a.has("capture")) {
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                JsonValue capture = a.get("capture");
                                for (int j = 0; j < capture.size; j++) {
                                    int[] move = capture.get(j).asIntArray();
                                    stones[move[0]].setField(fields[move[1]], true, 0);
                                }
                            }
                        }).delay(t).start(tweens);
                        t += 0.5f;
                    }
                }
            }

            // After the last step, stacked fields are spread, and input returns and the callback
            // runs either at once or after 0.25 s when a separation animated.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    boolean sep = false;
                    for (Field f : fields) {
                        if (f != null && f.stones.size > 1 && !f.seperated) {
                            f.seperateStones(true);
                            sep = true;
                        }
                    }

                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            ui.enableScreenStage(true);
                            if (callback != null) {
                                callback.callback();
                            }
                        }
                    }).delay(sep ? 0.25f : 0f).start(tweens);
                }
            }).delay(t).start(tweens);
        } else {
            // Nothing to replay, so the callback runs immediately.
            if (callback != null) callback.callback();
        }
    }

    @Override
    public void onHide() {
        // Lets the next resize rebuild the board from the game data.
        resized = false;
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
    public void resize(float w, float h, boolean boardResize) {
        // The table is sized every time, but the board, die and stones are rebuilt only while
        // resized is false.
        table.setSize(w, h);
        if (!resized) {
            createBoard(w, h);
        }
    }

    @Override
    public void onEndTurn(boolean ended) {
        // Starts a 0.5 s tween on the die toward target 0 when the turn ends.
        Tween.to(die, 10, 0.5f).target(0).start(tweens);
    }

    @Override
    public void onExtend(float extend) {
        totalExtend = extend;
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);

        // Fraction of the total extend reached; a is 0 at tableY and 1 at yy.
        float a = extend / totalExtend;

        // update y
        float hh = ui.getFooter().getHeight(false);
        // Height left between footer and header after three margins; yy then centers the board in
        // it, e.g. hh 100, oh 700 and boardHeight 500 give yy = 100 + 100 = 200.
        float oh = UI.getAppHeight() - hh - ui.getHeader().height - UI.MARGIN * 3;

        float yy = hh + (oh - boardHeight) * 0.5f;

        table.setY(tableY + (yy - tableY) * a);
    }

    @Override
    public void dispose() {
        table.remove();
    }

    /**
     * Rebuilds everything from gameData: die row, fields from tilePos, decoration images, then
     * stones, which are rewound through "opp" and separated.
     */
    private void createBoard(float w, float h) {
        // clear
        table.clearChildren();

        // create die
        dieSize = (w - UI.MARGIN * 6) / 5f;
        // The die cell is a fifth of the width after six margins, capped at 1.5 closed header
        // heights; e.g. w 500 and margin 10 give 88.
        if (dieSize > Header.CLOSED_HEIGHT * 1.5f) {
            dieSize = Header.CLOSED_HEIGHT * 1.5f;
        }

        HorizontalGroup hg = new HorizontalGroup();
        hg.center().space(UI.MARGIN);

        // A new Die each rebuild, starting on the "die" value from the game data.
        die = new Die(Die.TYPE.SIXSIDED, gameData.getInt("die"), data.atlas, tweens);
        Container c = new Container();
        c.setActor(die);
        c.prefSize(dieSize, dieSize);
        hg.addActor(c);
        table.add(hg).growX().center().padBottom(UI.MARGIN * 2);
        table.row();

        // create board
        board = new Group();
        board.setTransform(false);
        board.setTouchable(Touchable.enabled);
        // Board taps select a source field; in mode 0 they are ignored, and lastHilighted is kept
        // so tapping the same field again clears the selection.
        board.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                if (mode == 0) {
                    return;
                }

                Field lastHilighted = hilighted;
                hilighted = null;


                // loop tiles
                rect.setSize(fieldSize);
                for (Field f : fields) {
                    // Skips the center field and the corner set chosen by game.index; every other
                    // field is unhighlighted and hit-tested, and the last field containing the tap
                    // wins.
                    if (f != null && f.id != END && (game.index == 1 ? !home2.contains(f.id, false) : !home1.contains(f.id, false))) {
                        f.hilight(false);
                        rect.setPosition(f.getX(), f.getY());
                        if (rect.contains(x, y)) {
                            hilighted = f;
                        }
                    }
                }

                // hilight
                if (hilighted != null) {
                    // A new field lights up; tapping the already selected field leaves everything
                    // unlit and hilighted null.
                    if (lastHilighted != hilighted) {
                        hilighted.hilight(true);
                    } else {
                        hilighted = null;
                    }
                }
            }
        });
        table.add(board).grow().padBottom(UI.MARGIN);

        // What remains for the board after the die and three margins: two under the die row and
        // one under the board.
        boardHeight = h - dieSize - UI.MARGIN * 3;

        // add all the shit to board table
        Image img;
        float gap = UI.DENSITY * 2;
        // Cell size is the smaller fit of height and width with eight gaps; e.g. boardHeight 600,
        // w 500 and gap 4 give min(63.1, 52) = 52.
        fieldSize = Math.min((boardHeight - (gap * (SIZE - 1))) / SIZE, (w - (gap * (SIZE - 1))) / SIZE);
        offX = 0;
        // Centers the grid vertically; if width limited the cell size, the spare height is split
        // above and below.
        offY = (boardHeight - (fieldSize * SIZE + gap * (SIZE - 1))) / 2f;
        rect.setSize(fieldSize, fieldSize);

        fields = new Field[tilePos.length];
        for (int i = 0; i < tilePos.length; i++) {
            int[] f = tilePos[i];
            Field fld = new Field(i, fieldSize, f[2], f[3]);
            // Rows are flipped so row 0 is at the top, e.g. with fieldSize 52 and gap 4, row 0
            // sits at y = offY + 8 * 56 = offY + 448.
            fld.setPosition(offX + f[0] * (fieldSize + gap), offY + (SIZE - f[1] - 1) * (fieldSize + gap));
            board.addActor(fld);

            fields[i] = fld;
        }

        // Stars and triangles fill 65% of a cell, and span is the thickness of the colored bars
        // below.
        float starSize = fieldSize * 0.65f;
        float starOff = (fieldSize - starSize) * 0.5f;
        float span = fieldSize * 0.25f;
        float triSize = fieldSize * 0.65f; // triangle size

        // stars
        for (int i = 0; i < starPos.length; i++) {
            img = new Image(data.atlas.findRegion("star"));
            img.setColor(0, 0, 0, 0.4f);
            img.setSize(starSize, starSize);
            img.setPosition(offX + starPos[i][0] * (fieldSize + gap) + starOff, offY + (SIZE - starPos[i][1] - 1) * (fieldSize + gap) + starOff);
            board.addActor(img);
        }

        // triangles
        for (int i = 0; i < startPos.length; i++) {
            // One triangle per startPos entry, half as tall as wide, centered in its cell, rotated
            // by the entry's angle and tinted with the entry's color at alpha 0.4.
            img = new Image(data.atlas.findRegion("triangle"));
            img.setSize(triSize, triSize * 0.5f);
            img.setOrigin(triSize * 0.5f, triSize * 0.25f);
            img.setRotation(startPos[i][2]);
            img.setColor(UI.COLORS[i]);
            img.getColor().a = 0.4f;
            img.setPosition(offX + startPos[i][0] * (fieldSize + gap) + (fieldSize - triSize) * 0.5f, offY + (SIZE - startPos[i][1] - 1) * (fieldSize + gap) + (fieldSize - triSize * 0.5f) * 0.5f);
            board.addActor(img);
        }

        // tris
        img = new Image(data.atlas.findRegion("triangle"));
        // The next four triangles sit in the cells left of, above, right of and below the center
        // cell, in colors 0 to 3, each rotated to its own side.
        img.setSize(triSize, triSize * 0.5f);
        img.setOrigin(triSize * 0.5f, triSize * 0.25f);
        img.setRotation(-90);
        img.setColor(UI.COLORS[0]);
        img.getColor().a = 0.4f;
        img.setPosition(offX + (endPos[0] - 1) * (fieldSize + gap) - triSize * 0.25f, offY + (SIZE - endPos[1] - 1) * (fieldSize + gap) + (fieldSize - triSize * 0.5f) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("triangle"));
        img.setSize(triSize, triSize * 0.5f);
        img.setOrigin(triSize * 0.5f, triSize * 0.25f);
        img.setRotation(180);
        img.setColor(UI.COLORS[1]);
        img.getColor().a = 0.4f;
        img.setPosition(offX + endPos[0] * (fieldSize + gap) + (fieldSize - triSize) * 0.5f, offY + (SIZE - endPos[1]) * (fieldSize + gap) + fieldSize - triSize * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("triangle"));
        img.setSize(triSize, triSize * 0.5f);
        // This triangle sets no origin, so its rotation turns around the actor's default origin
        // rather than its middle, and its position offsets differ from the other three.
        img.setRotation(90);
        img.setColor(UI.COLORS[2]);
        img.getColor().a = 0.4f;
        img.setPosition(offX + (endPos[0] + 1) * (fieldSize + gap) + fieldSize, offY + (SIZE - endPos[1] - 1) * (fieldSize + gap) + (fieldSize - triSize) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("triangle"));
        img.setSize(triSize, triSize * 0.5f);
        img.setOrigin(triSize * 0.5f, triSize * 0.25f);
        img.setRotation(0);
        img.setColor(UI.COLORS[3]);
        img.getColor().a = 0.4f;
        img.setPosition(offX + endPos[0] * (fieldSize + gap) + (fieldSize - triSize) * 0.5f, offY + (SIZE - endPos[1] - 2) * (fieldSize + gap));
        board.addActor(img);


        // lines
        img = new Image(data.atlas.findRegion("solid"));
        // Each color gets a long bar 2.5 cells plus three gaps and half a span long, plus a short
        // stub, anchored on fields 32, 35, 37, 23, 7 and 15; e.g. fieldSize 52, gap 4 and span 13
        // give a bar of 148.5.
        img.setColor(UI.COLORS[0]);
        img.getColor().a = 0.4f;
        img.setSize(fieldSize * 2 + gap * 3 + fieldSize * 0.5f + span * 0.5f, span);
        img.setPosition(fields[32].getX() - gap - fieldSize * 0.5f - span * 0.5f, fields[32].getY() + (fieldSize - span) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[0]);
        img.getColor().a = 0.4f;
        img.setSize(span, (fieldSize - span) * 0.5f);
        img.setPosition(fields[32].getX() - gap - fieldSize * 0.5f - span * 0.5f, fields[32].getY());
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[1]);
        img.getColor().a = 0.4f;
        img.setSize(span, fieldSize * 2 + gap * 3 + fieldSize * 0.5f + span * 0.5f);
        img.setPosition(fields[35].getX() + (fieldSize - span) * 0.5f, fields[35].getY() - gap);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[1]);
        img.getColor().a = 0.4f;
        img.setSize((fieldSize - span) * 0.5f, span);
        img.setPosition(fields[7].getX(), fields[7].getY() + (fieldSize - span) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[2]);
        img.getColor().a = 0.4f;
        img.setSize(fieldSize * 2 + gap * 3 + fieldSize * 0.5f + span * 0.5f, span);
        img.setPosition(fields[37].getX() - gap, fields[37].getY() + (fieldSize - span) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[2]);
        img.getColor().a = 0.4f;
        img.setSize(span, (fieldSize - span) * 0.5f);
        img.setPosition(fields[15].getX() + (fieldSize - span) * 0.5f, fields[15].getY() + fieldSize - (fieldSize - span) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[3]);
        img.getColor().a = 0.4f;
        img.setSize(span, fieldSize * 2 + gap * 3 + fieldSize * 0.5f + span * 0.5f);
        img.setPosition(fields[23].getX() + (fieldSize - span) * 0.5f, fields[23].getY() + (fieldSize - span) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(UI.COLORS[3]);
        img.getColor().a = 0.4f;
        img.setSize((fieldSize - span) * 0.5f, span);
        img.setPosition(fields[23].getX() + fieldSize - (fieldSize - span) * 0.5f, fields[23].getY() + (fieldSize - span) * 0.5f);
        board.addActor(img);

        // stones
        int[] sValues = gameData.get("stones").asIntArray();
        stones = new Stone[sValues.length];
        for (int i = 0; i < sValues.length; i++) {
            Stone s = new Stone(i, getStoneColor(i), fieldSize * 0.5f, board);
            stones[i] = s;
            s.setField(fields[sValues[i]], false, 0.0f);
        }

        // Undoes the "opp" actions from last to first without animation: moved stones go back to
        // "from", captured stones back to "to" where they stood, and the die ends on the earliest
        // value, so onShown can replay forward.
        if (gameData.has("opp")) {
            JsonValue opp = gameData.get("opp");
            for (int i = opp.size - 1; i > -1; i--) {
                final JsonValue a = opp.get(i);

                if (a.has("die")) {
                    // set die
                    die.updateVal(a.getInt("die"));
                } else if (a.has("from")) {
                    int from = a.getInt("from");

                    if (a.has("ids")) {
                        // move many stones
                        final int[] ids = a.get("ids").asIntArray();
                        for (int j = 0; j < ids.length; j++) {
                            int id = ids[j];
                            stones[id].setField(fields[from], false, 0);
                        }
                    } else {
                        // move stone
                        final int id = a.getInt("id");
                        stones[id].setField(fields[from], false, 0);
                    }

                    // stone captured?
                    if (a.has("capture")) {
                        JsonValue capture = a.get("capture");
                        int field = a.getInt("to");
                        for (int j = 0; j < capture.size; j++) {
                            int[] move = capture.get(j).asIntArray();
                            stones[move[0]].setField(fields[field], false, 0);
                        }
                    }
                }
            }
        }

        // Every fields entry is filled above, so no null check is needed; stacks are spread
        // without animation.
        for (Field f : fields) {
            if (f.stones.size > 1) {
                f.seperateStones(false);
            }
        }
    }

    /**
     * Groups consecutive stone ids by stoneCount, e.g. with 2 ids 0-1 give color 0, 2-3 give 1,
     * 4-5 give 2 and 6 and up give 3; with 3 the breaks are at 3, 6 and 9.
     */
    private int getStoneColor(int i) {
        int c = 0;

        if (stoneCount == 2) {
            if (i > 1) c = 1;
            if (i > 3) c = 2;
            if (i > 5) c = 3;
        } else {
            if (i > 2) c = 1;
            if (i > 5) c = 2;
            if (i > 8) c = 3;
        }

        // colorSwap exchanges colors 0 and 1, and 2 and 3.
        if (game.colorSwap) {
            if (c == 0) {
                c = 1;
            } else if (c == 1) {
                c = 0;
            } else if (c == 2) {
                c = 3;
            } else if (c == 3) {
                c = 2;
            }
        }

        return c;
    }

    /**
     * A stone's image lives in the board group, while its field reference and that field's stones
     * list are kept in step by setField.
     */
    private class Stone {
        public int id;
        public int color;
        public Field field;
        public Image img;

        public Stone(int i, int col, float size, Group c) {
            id = i;
            color = col;

            img = new Image(data.atlas.findRegion("circle"));
            img.setColor(UI.COLORS[color]);
            img.setSize(size, size);
            c.addActor(img);
        }

        /**
         * Moves the stone's membership from the old field to the new one, then places it at a
         * random spot inside the cell so stacked stones don't cover each other exactly.
         */
        public void setField(Field f, boolean animate, float delay) {
            if (field != null) {
                field.stones.removeValue(this, true);
            }

            // The offset is fieldSize * 0.0625 plus Util.randomFloat(0, fieldSize * 0.25); with a
            // half-cell image this keeps the stone inside the cell, e.g. 3.25 to 16.25 for
            // fieldSize 52.
            float x = f.getX() + fieldSize * 0.125f * 0.5f + Util.randomFloat(0, fieldSize * 0.5f * 0.5f);
            float y = f.getY() + fieldSize * 0.125f * 0.5f + Util.randomFloat(0, fieldSize * 0.5f * 0.5f);
            f.stones.add(this);
            field = f;
            setPosition(x, y, animate, delay);
        }

        public void setPosition(float x, float y, boolean animate, float delay) {
            setPosition(x, y, animate, delay, 0.5f);
        }

        /**
         * Killing the image's running tweens first lets a new move override one still in flight,
         * and toFront draws the moving stone over the others; without animation the image jumps in
         * place.
         */
        public void setPosition(float x, float y, boolean animate, float delay, float time) {
            if (animate) {
                tweens.killTarget(img);
                img.toFront();
                Tween.to(img, 7, time).target(x, y).ease(Quint.INOUT).delay(delay).start(tweens);
            } else {
                img.setPosition(x, y);
            }
        }
    }

    /**
     * One board cell: id matches its index in fields and tilePos, stones lists the stones on it,
     * and the separation code from tilePos decides how a stack of two is split.
     */
    private class Field extends Container {
        public int id;
        public Array<Stone> stones;
        public RoundedRectangle bg;
        private Color color;
        private int seperate;
        private boolean seperated;

        public Field(int i, float size, int c, int sep) {
            super();

            stones = new Array<Stone>();
            seperated = false;
            id = i;
            seperate = sep;

            setTouchable(Touchable.enabled);
            setTransform(false);
            setWidth(size);
            setHeight(size);

            // Color code -1 gives the darker fill, -2 the transparent center, and any other code
            // the lighter fill.
            color = c == -1 ? fieldColor : lightColor;
            if (c == -2) {
                // center space
                color = transparentColor;
            }

            bg = new RoundedRectangle(data.atlas);
            bg.setColor(color);
            // Corner radius is 10% of the cell, capped at half the UI corner radius.
            bg.setRadius(Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f));
            setBackground(bg);
        }

        /**
         * Fades the background over 0.2 s to the enabled color at alpha 0.4, or back to the
         * field's own color and alpha; killing its tweens first stops an earlier fade from
         * fighting this one.
         */
        public void hilight(boolean v) {
            RoundedRectangle b = (RoundedRectangle) getBackground();
            tweens.killTarget(b);

            Color c = v ? UI.COLOR_ENABLED : color;
            Tween.to(b, 0, 0.2f).target(c.r, c.g, c.b).start(tweens);
            Tween.to(b, 1, 0.2f).target(v ? 0.4f : c.a).start(tweens);
            if (v) {
                ui.animateButton(this, true);
            }
        }

        /**
         * Spreads only the first two stones to opposite sides of the cell, using the axis the
         * separation code picks; fields with code -1 or fewer than two stones are left alone, and
         * a third stone keeps its random spot.
         */
        public void seperateStones(boolean anim) {
            if (seperate == -1 || stones.size < 2) {
                return;
            }

            Stone s1 = stones.get(0);
            Stone s2 = stones.get(1);

            float x1 = 0, y1 = 0, x2 = 0, y2 = 0;

            if (seperate == 0) {
                // top-left to bottom-right
                x1 = getX();
                y1 = getY() + fieldSize - s1.img.getHeight();
                x2 = getX() + fieldSize - s1.img.getWidth();
                y2 = getY();
            } else if (seperate == 1) {
                // vertical
                x1 = getX() + (fieldSize - s1.img.getWidth()) * 0.5f;
                y1 = getY() + fieldSize - s1.img.getHeight();

                x2 = getX() + (fieldSize - s1.img.getWidth()) * 0.5f;
                y2 = getY();
            } else if (seperate == 2) {
                // horizontal
                x1 = getX();
                y1 = getY() + (fieldSize - s1.img.getHeight()) * 0.5f;

                x2 = getX() + fieldSize - s1.img.getWidth();
                y2 = getY() + (fieldSize - s1.img.getHeight()) * 0.5f;
            } else if (seperate == 3) {
                // top-right to bottom-left
                x1 = getX() + fieldSize - s1.img.getWidth();
                y1 = getY() + fieldSize - s1.img.getHeight();

                x2 = getX();
                y2 = getY();
            }

            // Jitter of up to 10% of the cell in each direction, so repeated separations don't
            // land on identical spots.
            float off = fieldSize * 0.1f;

            s1.setPosition(x1 - off + (float) Math.random() * 2 * off, y1 - off + (float) Math.random() * 2 * off, anim, 0, 0.25f);
            s2.setPosition(x2 - off + (float) Math.random() * 2 * off, y2 - off + (float) Math.random() * 2 * off, anim, 0, 0.25f);

            // Marks the stack as spread, so the passes after a move skip it until a new group
            // arrives and resets the flag.
            seperated = true;
        }
    }
}
