/*
 * Drives a two-player board screen where two chips move along numbered fields laid out in a
 * serpentine grid, and coloured arrows link pairs of fields. init reads the saved state from
 * gameData (chip positions, arrow pairs and an optional opponent move) and builds three footer
 * buttons. Each button posts a request with action 1, 2 or 3 through game.sendData and animates
 * the server's reply. createBoard, reached through resize with alt set, lays out the die, the info
 * label, the Field cells and the table2 background grid, and sets the fields, fieldSize and grid
 * sizes that later updates need. Chip and Arrow actors sit directly on the stage and are placed in
 * stage coordinates from their field ids whenever the board moves. Animations are chains of
 * Tween.call callbacks with growing delays, and screen input is disabled while a chain is
 * scheduled.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Die;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class SnakeLadders extends GameLogic {

    /**
     * Holds the die row, the info label and the board of numbered Field cells. Its y is shifted by
     * setExtend relative to tableY.
     */
    private Table table;
    /**
     * Background grid of rounded cells drawn behind the board. It starts at alpha 0, and
     * updateBackground keeps it at the board's stage position and size.
     */
    private Table table2;
    private Die die;
    /**
     * Edge of the die cell, set in createBoard. getExtraExtend returns it negated.
     */
    private float dieSize;
    /**
     * Every board cell, rebuilt by createBoard. It is null until then, which Chip.updatePosition
     * checks before using it.
     */
    private Array<Field> fields;
    private Array<Arrow> arrows;
    private Chip chip1;
    private Chip chip2;
    /**
     * Board dimensions parsed from the game var "size", written as width and height joined by "x".
     * For example, "10x10" gives 100 fields with ids 0 to 99.
     */
    private int gridWidth;
    private int gridHeight;
    /**
     * Edge length of one field in stage units. It is the smaller of the width-bound and
     * height-bound fits computed in createBoard, and chip size, chip offsets and arrow sizes all
     * scale from it.
     */
    private float fieldSize;
    private Label info;
    /**
     * Table y captured in onShown; setExtend shifts the table from this base.
     */
    private float tableY;
    /**
     * Shared cell backgrounds for even and odd field ids. createBoard sets their corner radius.
     */
    private RoundedRectangle bgLight;
    private RoundedRectangle bgDark;

    private TextButton throwBtn;
    private TextButton ownBtn;
    private TextButton oppBtn;

    private Table board;

    /**
     * Scratch vectors for Arrow, which needs two stage positions at the same time and so cannot
     * reuse the single Util.tmpVec2 for both.
     */
    private Vector2 tmp1 = new Vector2();
    private Vector2 tmp2 = new Vector2();

    public SnakeLadders() {
        icon1 = "circle";
        icon2 = "circle";
        showScore = false;
        forceExtend = true;
    }

    @Override
    public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
        // Must run first: stage, gameData, color1 and color2 are used below but are not assigned
        // in this class.
        super.init(game, data, ui, tweens);

        bgLight = new RoundedRectangle(data.atlas);
        bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);
        bgDark = new RoundedRectangle(data.atlas);
        bgDark.setColor(0, 0, 0, 0.4f);

        table2 = new Table();
        stage.addActor(table2);
        table2.getColor().a = 0;

        // Each entry of "arrows" is a [from, to] pair of field ids. The loop index picks the arrow
        // colour, and it is also the index by which later server data updates the same arrow.
        arrows = new Array<>();
        JsonValue arrowsJson = gameData.get("arrows");
        for (int i = 0; i < arrowsJson.size; i++) {
            int pair[] = arrowsJson.get(i).asIntArray();

            Arrow arrow = new Arrow(pair[0], pair[1], i);
            arrows.add(arrow);
        }

        table = new Table();
        stage.addActor(table);

        // Stage draw order follows add order: table2, then the arrows (added in their
        // constructor), then table, then the chips. So arrows lie over the background grid and
        // chips over everything.
        chip1 = new Chip();
        chip1.pos = gameData.getInt("pos1");
        chip1.setColor(color1);
        stage.addActor(chip1);

        chip2 = new Chip();
        chip2.setColor(color2);
        chip2.pos = gameData.getInt("pos2");
        stage.addActor(chip2);

        // For player index 1, draw chip1 above chip2.
        if (game.index == 1) {
            chip1.toFront();
        }

        // opp describes a move the opponent made. Index 0 holds its throws, index 1 the moving
        // player (1 means chip1), index 2 its start field, and optionally index 3 a field for the
        // other chip (-1 for none) and index 4 a field reached after the walk. Chips are placed at
        // the start of that move so onShown can replay it from there.
        if (gameData.has("opp")) {
            JsonValue opp = gameData.get("opp");

            if (opp.getInt(1) == 1) {
                chip1.pos = opp.getInt(2);
            } else {
                chip2.pos = opp.getInt(2);
            }

            if (opp.size > 3 && opp.getInt(3) != -1) {
                if (opp.getInt(1) == 1) {
                    chip2.pos = opp.getInt(3);
                } else {
                    chip1.pos = opp.getInt(3);
                }
            }
        }

        throwBtn = ui.createTextButton(data.getString("game.snake.btn_throw"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Kept so the die can be restored if the server rejects the throw.
                final int prevDieVal = die.getVal();

                die.animate(true);

                final JsonValue request = new JsonValue(JsonValue.ValueType.object);
                // Action 1 is the throw. The own-move and opponent-move buttons send 2 and 3.
                request.addChild("a", new JsonValue(1));

                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int status, final JsonValue res) {
                        // Status 1 is the only success case. Any other status restores the
                        // previous die value without animation and shows the turn-failed error.
                        if (status == 1) {
                            // Input stays off while the die changes over 0.25 s. The callback with
                            // the same delay re-enables input and refreshes the throws-left text
                            // from the reply's count.
                            ui.enableScreenStage(false);

                            die.setVal(res.getInt("die"), 0.25f, true);

                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    ui.enableScreenStage(true);
                                    updateInfo(res.getInt("thrown"));
                                }
                            }).delay(0.25f).start(tweens);

                            final Footer footer = ui.getFooter();
                            // After the first throw, the throw button is removed, and once removal
                            // finishes it is added back together with both move buttons. After the
                            // third throw, only the move buttons return. A count of 2 leaves the
                            // footer as it is.
                            int thrown = res.getInt("thrown");
                            if (thrown == 1) {
                                footer.removeButton(throwBtn, new Util.Callback() {
                                    @Override
                                    public void callback() {
                                        footer.addButton(throwBtn, null, 0.25f);
                                        footer.addButton(ownBtn, null, 0.25f);
                                        footer.addButton(oppBtn, null, 0.25f);
                                    }
                                });
                            } else if (thrown == 3) {
                                footer.removeButton(throwBtn);
                                footer.removeButton(ownBtn);
                                footer.removeButton(oppBtn, new Util.Callback() {
                                    @Override
                                    public void callback() {
                                        footer.addButton(ownBtn, null, 0.25f);
                                        footer.addButton(oppBtn, null, 0.25f);
                                    }
                                });
                            }
                        } else {
                            die.setVal(prevDieVal, 0, false);
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        ownBtn = ui.createTextButton(data.getString("game.snake.btn_own"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final JsonValue request = new JsonValue(JsonValue.ValueType.object);
                // Action 2. The reply's "move" array is [player, final field, optional turning
                // field (0 for none), optional extra field], and "ended" tells whether the game is
                // over.
                request.addChild("a", new JsonValue(2));

                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int status, final JsonValue res) {
                        if (status == 1) {

                            ui.enableScreenStage(false);

                            final int[] move = res.get("move").asIntArray();
                            // The chip's current pos is the walk's starting point, so it must
                            // still hold the position from before this move.
                            final Chip chip = move[0] == 1 ? chip1 : chip2;

                            float time = 0;

                            // Steps are 0.35 s apart, the same length as the Chip.moveTo tween, so
                            // they play back to back. For example, pos 10 and move [1, 13]
                            // schedule 11, 12 and 13 at delays 0, 0.35 and 0.7.
                            if (move.length <= 2 || move[2] == 0) {
                                // Move single chip from start to finish.
                                for (int i = chip.pos + 1; i < move[1] + 1; i++) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }
                            } else {
                                // Bounce case: the chip walks forward to move[2], then back down
                                // to move[1]. For example, pos 96 and move [1, 97, 99] step 97,
                                // 98, 99, then 98, 97.
                                for (int i = chip.pos + 1; i < move[2] + 1; i++) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }

                                for (int i = move[2] - 1; i > move[1] - 1; i--) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }
                            }

                            // A fourth entry moves the chip once more, straight to that field,
                            // after the walk.
                            if (move.length > 3) {
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        chip.moveTo(move[3]);
                                    }
                                }).delay(time).start(tweens);
                                time += 0.35f;
                            }

                            // "swap" gives the field that the other chip (not the one named in
                            // move[0]) is moved to.
                            if (res.has("swap")) {
                                final int swap = res.getInt("swap");
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        if (move[0] == 1) {
                                            chip2.moveTo(swap);
                                        } else {
                                            chip1.moveTo(swap);
                                        }
                                    }
                                }).delay(time).start(tweens);
                                time += 0.35f;
                            }

                            // "arrows" lists new [from, to] pairs by arrow index. Each arrow
                            // animates there over 1 s, so the delay grows by a full second to keep
                            // the end-of-turn call after it.
                            if (res.has("arrows")) {
                                final JsonValue arrowsData = res.get("arrows");
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> baseTween) {
                                        for (int i = 0; i < arrowsData.size; i++) {
                                            int pair[] = arrowsData.get(i).asIntArray();
                                            arrows.get(i).update(pair[0], pair[1], 1);
                                        }
                                    }
                                }).delay(time).start(tweens);
                                time += 1.0f;
                            }

                            // Last in the chain, so game.onEndTurn receives "ended" only after
                            // every scheduled move has started.
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    game.onEndTurn(res.getBoolean("ended"));
                                }
                            }).delay(time).start(tweens);

                        } else {
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        oppBtn = ui.createTextButton(data.getString("game.snake.btn_opp"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final JsonValue request = new JsonValue(JsonValue.ValueType.object);
                // Action 3. The reply is animated by the same steps as the action 2 reply, so a
                // change to one walk usually needs the same change in the other.
                request.addChild("a", new JsonValue(3));

                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int status, final JsonValue res) {
                        if (status == 1) {

                            ui.enableScreenStage(false);

                            final int[] move = res.get("move").asIntArray();
                            final Chip chip = move[0] == 1 ? chip1 : chip2;

                            float time = 0;

                            if (move.length <= 2 || move[2] == 0) {
                                // Move single chip from start to finish.
                                for (int i = chip.pos + 1; i < move[1] + 1; i++) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }
                            } else {
                                // Same bounce as the own-move walk: forward to move[2], then back
                                // down to move[1].
                                for (int i = chip.pos + 1; i < move[2] + 1; i++) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }

                                for (int i = move[2] - 1; i > move[1] - 1; i--) {
                                    final int n = i;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            chip.moveTo(n);
                                        }
                                    }).delay(time).start(tweens);
                                    time += 0.35f;
                                }
                            }

                            if (move.length > 3) {
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        chip.moveTo(move[3]);
                                    }
                                }).delay(time).start(tweens);
                                time += 0.35f;
                            }

                            if (res.has("swap")) {
                                final int swap = res.getInt("swap");
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        if (move[0] == 1) {
                                            chip2.moveTo(swap);
                                        } else {
                                            chip1.moveTo(swap);
                                        }
                                    }
                                }).delay(time).start(tweens);
                                time += 0.35f;
                            }

                            if (res.has("arrows")) {
                                final JsonValue arrowsData = res.get("arrows");
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> baseTween) {
                                        for (int i = 0; i < arrowsData.size; i++) {
                                            int pair[] = arrowsData.get(i).asIntArray();
                                            arrows.get(i).update(pair[0], pair[1], 1);
                                        }
                                    }
                                }).delay(time).start(tweens);
                                time += 1.0f;
                            }

                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    game.onEndTurn(res.getBoolean("ended"));
                                }
                            }).delay(time).start(tweens);
                        } else {
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onHide() {
        // Stops chip movement tweens so chips do not keep sliding while the screen is hidden.
        tweens.killTarget(chip1);
        tweens.killTarget(chip2);
    }

    @Override
    public void onEndTurn(boolean ended) {
        // Tweens the info label and the die toward target 0 over 0.5 s when a turn ends.
        Tween.to(info, 10, 0.5f).target(0).start(tweens);
        Tween.to(die, 10, 0.5f).target(0).start(tweens);
    }

    @Override
    public float getExtraExtend() {
        // Reports the die cell size, negated, as the extra extend.
        return -dieSize;
    }

    @Override
    public void setExtend(float size) {
        super.setExtend(size);
        // Moves the table down by half the extend from the y stored in onShown. For example, size
        // 80 puts it 40 below tableY. It relies on onShown having set tableY.
        table.setY(tableY - size * 0.5f);
        updateBackground();
        chip1.updatePosition();
        chip2.updatePosition();

        for (Arrow arrow : arrows) {
            arrow.updatePosition();
        }
    }

    @Override
    public void onShow() {
        Footer footer = ui.getFooter();

        // Buttons follow the number of stored throws. None shows only the throw button; one or two
        // show throw plus both move buttons; three or more show only the move buttons. These are
        // the same states the throw handler switches between.
        int thrown = gameData.get("thrown").asIntArray().length;

        if (thrown == 0) {
            footer.addButton(throwBtn, null, 0.25f);
        } else if (thrown == 1 || thrown == 2) {
            footer.addButton(throwBtn, null, 0.25f);
            footer.addButton(ownBtn, null, 0.25f);
            footer.addButton(oppBtn, null, 0.25f);
        } else {
            footer.addButton(ownBtn, null, 0.25f);
            footer.addButton(oppBtn, null, 0.25f);
        }

        ui.resizeScreen(UI.getAppWidth(), UI.getAppHeight(), true);

        // Tweens table2, which init left at alpha 0, toward 1 over 0.125 s.
        Tween.to(table2, 10, 0.125f).target(1).start(tweens);
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Stored here, after layout, as the base for setExtend.
        tableY = table.getY();

        // Play back move of opponent if he made one.
        if (gameData.has("opp")) {
            ui.enableScreenStage(false);

            final JsonValue opp = gameData.get("opp");
            final Chip chip = opp.getInt(1) == 1 ? chip1 : chip2;

            // The walk length is the opponent's last throw. last is the highest field id, and diff
            // is how far the throw would pass it. For example, on a 10x10 board, start 96 and a
            // last throw of 5 give end 101, last 99 and diff 2: the chip steps 97, 98, 99, then
            // back to 98, 97.
            int[] getPath = opp.get(0).asIntArray();

            float time = 0;

            final int start = opp.getInt(2);
            final int end = getPath[getPath.length - 1] + start;
            final int last = gridWidth * gridHeight - 1;
            final int diff = end - last;

            int lastPos = end;
            if (diff > 0) {
                lastPos = last;
            }

            for (int i = start + 1; i < lastPos + 1; i++) {
                final int n = i;
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        chip.moveTo(n);
                    }
                }).delay(time).start(tweens);
                time += 0.35f;
            }

            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    final int n = last - i - 1;
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            chip.moveTo(n);
                        }
                    }).delay(time).start(tweens);
                    time += 0.35f;
                }
            }

            // A fifth entry is a field the chip moves to after the walk.
            if (opp.size > 4) {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        chip.moveTo(opp.getInt(4));
                    }
                }).delay(time).start(tweens);
                time += 0.35f;
            }

            // Same condition init used to place the other chip from index 3.
            if (opp.size > 3 && opp.getInt(3) != -1) {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        if (opp.getInt(1) == 1) {
                            chip2.moveTo(opp.getInt(2));
                        } else {
                            chip1.moveTo(opp.getInt(2));
                        }
                    }
                }).delay(time).start(tweens);
                time += 0.35f;
            }

            // "nextArrows" reshapes the arrows as in the move handlers, adding a full second to
            // the delay.
            if (gameData.has("nextArrows")) {
                final JsonValue arrowsData = gameData.get("nextArrows");

                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> baseTween) {
                        for (int i = 0; i < arrowsData.size; i++) {
                            int pair[] = arrowsData.get(i).asIntArray();
                            arrows.get(i).update(pair[0], pair[1], 1);
                        }
                    }
                }).delay(time).start(tweens);
                time += 1.0f;
            }

            // The last callback re-enables input and only then calls callback, so the caller
            // continues after playback. Without an opponent move, callback runs at once.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    ui.enableScreenStage(true);
                    if (callback != null) {
                        callback.callback();
                    }
                }
            }).delay(time).start(tweens);
        } else if (callback != null) {
            callback.callback();
        }
    }

    @Override
    public void resize(float width, float height, boolean alt) {
        table.setSize(width, height);
        // The board is rebuilt only when alt is set. Other resizes just resize the table and
        // realign the background.
        if (alt) createBoard(width, height);
        updateBackground();
    }

    @Override
    public void setX(float x) {
        // Only the main table moves; the background grid, chips and arrows follow through
        // updateBackground.
        table.setX(x);
        updateBackground();
    }

    @Override
    public float getX() {
        return table.getX();
    }

    @Override
    public void setPosition(float x, float y) {
        table.setPosition(x, y);
        updateBackground();
    }

    @Override
    public void dispose() {
        // Removes both tables, both chips and each arrow with its head from the stage. The die,
        // label and fields leave with table.
        table.remove();
        table2.remove();

        chip1.remove();
        chip2.remove();

        for (Arrow arrow : arrows) {
            arrow.dispose();
        }
    }

    private void updateInfo(int thrown) {
        // Throws left is 3 minus thrown. Zero left shows the last-throw text, and 3 left shows the
        // first-throw text with the plural word. Other counts use singular only for 1, so thrown 2
        // gives left 1 and "throw". %1 and %2 are replaced by the count and the word. info is
        // created in createBoard, so earlier calls do nothing.
        int left = 3 - thrown;
        if (info != null) {

            if (left == 0) {
                info.setText(data.getString("game.snake.info_last"));
            } else if (left == 3) {
                info.setText(data.getString("game.snake.info_first").replace("%1", Integer.toString(left)).replace("%2", data.getString("throws")));
            } else {
                info.setText(data.getString("game.snake.info").replace("%1", Integer.toString(left)).replace("%2", data.getString(left == 1 ? "throw" : "throws")));
            }
        }
    }

    private void createBoard(float width, float height) {
        // Clearing both tables keeps repeated rebuilds from stacking duplicate cells.
        table.clearChildren();
        table2.clearChildren();

        // Five die-sized slots and six margins share the width, capped at 1.5 closed header
        // heights. For example, width 420 with a margin of 10 gives (420 - 60) / 5 = 72 before the
        // cap.
        dieSize = (width - UI.MARGIN * 6) / 5;
        if (dieSize > Header.CLOSED_HEIGHT * 1.5f) {
            dieSize = Header.CLOSED_HEIGHT * 1.5f;
        }

        die = new Die(Die.TYPE.SIXSIDED, 1, data.atlas, tweens);
        // The die starts on the last stored throw. When an opponent move exists, its last throw
        // overrides that, because the opp check runs second.
        if (gameData.has("thrown")) {
            int[] thrown = gameData.get("thrown").asIntArray();
            if (thrown.length > 0) {
                die.setVal(thrown[thrown.length - 1], 0, true);
            }
        }

        if (gameData.has("opp")) {
            int[] thrown = gameData.get("opp").get(0).asIntArray();
            if (thrown.length > 0) {
                die.setVal(thrown[thrown.length - 1], 0, true);
            }
        }

        table.add(die).size(dieSize).fill().padLeft(UI.MARGIN).padRight(UI.MARGIN);

        int thrown = gameData.get("thrown").asIntArray().length;

        // The placeholder text is replaced by updateInfo right below.
        info = ui.createLabel("x", UI.STYLE.BLACK, true);
        info.setAlignment(Align.center);

        updateInfo(thrown);

        table.add(info).growX().padRight(UI.MARGIN);
        table.row();

        board = new Table();
        table.add(board).colspan(2).spaceTop(UI.MARGIN);

        String[] size = game.getGameVars().getString("size").split("x");
        gridWidth = Integer.parseInt(size[0]);
        gridHeight = Integer.parseInt(size[1]);

        fields = new Array<>(gridWidth * gridHeight);

        int col = 0;

        float spacing = UI.DENSITY;

        // The smaller of the two fits wins, so the board fits both ways. For example, 10 columns,
        // width 400 and spacing 2 give (400 - 18) / 10 = 38.2. The height term also subtracts the
        // die row and one margin.
        fieldSize = Math.min((width - (gridWidth - 1) * spacing) / gridWidth, (height - dieSize - UI.MARGIN - (gridHeight - 1) * spacing) / gridHeight);

        // A chip of 70% of the field leaves 30% for its random offset, and 0.7 plus at most 0.3
        // keeps the chip inside its cell.
        chip1.setSize(fieldSize * 0.7f, fieldSize * 0.7f);
        chip2.setSize(fieldSize * 0.7f, fieldSize * 0.7f);

        // Corner radius is 10% of the field, but never more than half the UI corner radius.
        float rad = Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f);
        bgLight.setRadius(rad);
        bgDark.setRadius(rad);

        // Ids snake through the grid. On a 3x2 board, row 0 yields 2,1,0 and row 1 yields 3,4,5.
        // After the reverse below, the board shows 5,4,3 on top and 0,1,2 at the bottom, so id 0
        // is bottom-left and consecutive ids stay adjacent.
        for (int y = 0; y < gridHeight; y++) {
            boolean reverse = y % 2 == 1;

            for (int x = 0; x < gridWidth; x++) {
                int id = reverse ? (y * gridWidth + x) : ((gridWidth - x - 1) + y * gridWidth);
                Field field = new Field(id, fieldSize);
                fields.add(field);
            }
        }

        // Reversing puts the highest ids first, so when cells are added row by row from the top,
        // the bottom row holds id 0.
        fields.reverse();

        for (Field field : fields) {
            board.add(field).space(spacing).size(fieldSize);
            col++;

            if (col == gridWidth) {
                board.row();
                col = 0;
            }
        }

        Container container;

        col = 0;

        // Background cells use the same order, size and spacing as the board, so each lies under
        // its field. Backgrounds alternate by id parity. Every even id gets an arrow image, and
        // the row parity (id / gridWidth) picks a region matching the direction ids increase along
        // that row.
        for (Field field : fields) {
            container = new Container();
            container.setBackground(field.id % 2 == 0 ? bgLight : bgDark);

            if (field.id % 2 == 0) {
                Image arrow = new Image(data.atlas.findRegion((field.id / gridWidth) % 2 == 0 ? "snake_arrow_right" : "snake_arrow_left"));
                arrow.setColor(0, 0, 0, 0.2f);
                container.setActor(arrow);
            }

            table2.add(container).space(spacing).size(fieldSize);

            col++;

            if (col == gridWidth) {
                table2.row();
                col = 0;
            }
        }

        // Chips can be placed only now that fields exist. Arrows get fresh end offsets before
        // positioning, because updatePosition adds offsetFrom and offsetTo.
        chip1.updatePosition();
        chip2.updatePosition();

        for (Arrow arrow : arrows) {
            arrow.updateOffset();
            arrow.updatePosition();
        }

        // Starting at Integer.MAX_VALUE means the first fillLabel result always replaces it, so
        // the loop leaves the smallest scale that fits every label.
        float scale = Integer.MAX_VALUE;

        for (Field field : fields) {
            float s = ui.fillLabel(field.label, UI.STYLE.BLACK_20_BOLD, fieldSize * 0.6f, fieldSize * 0.6f, true);
            if (s < scale) {
                scale = s;
            }
        }

        // Scale all to same size.
        for (Field field : fields) {
            field.label.setFontScale(scale);
        }

        // Final alignment, once the new board's sizes are known.
        updateBackground();
    }

    /**
     * Linear search by id that returns the first match, or null when no field has that id.
     */
    private Field getField(int id) {
        for (Field field : fields) {
            if (field.id == id) {
                return field;
            }
        }

        return null;
    }


    private void updateBackground() {
        // Aligns table2 to the board's stage origin and size, then places chips and arrows from
        // the board. The posted copy repeats this on the next frame, because board coordinates
        // read now can still change when the stage lays out its tables. Util.tmpVec2 is shared, so
        // its result is used at once.
        Vector2 boardVector = board.localToStageCoordinates(Util.tmpVec2.set(0, 0));

        table2.setPosition(boardVector.x, boardVector.y);
        table2.setSize(board.getWidth(), board.getHeight());

        chip1.updatePosition();
        chip2.updatePosition();

        for (Arrow arrow : arrows) {
            arrow.updatePosition();
        }

        // Repeat the same update on the next frame.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Vector2 boardVector = board.localToStageCoordinates(Util.tmpVec2.set(0, 0));

                table2.setPosition(boardVector.x, boardVector.y);
                table2.setSize(board.getWidth(), board.getHeight());

                chip1.updatePosition();
                chip2.updatePosition();

                for (Arrow arrow : arrows) {
                    arrow.updatePosition();
                }
            }
        });
    }

    /**
     * Board cell that shows id + 1, so ids 0 to n-1 read 1 to n. Other code finds cells by id, not
     * by list position.
     */
    public class Field extends Container<Label> {

        public int id;
        public Label label;

        public Field(int id, float size) {
            super();

            this.id = id;

            label = ui.createLabel(Integer.toString(id + 1), UI.STYLE.BLACK_20_BOLD);

            setActor(label);
        }
    }

    /**
     * pos is a field id. offset holds fractions in [0, 1] that, multiplied by 0.3 * fieldSize,
     * shift the chip within its field so two chips on one field rarely cover each other exactly.
     */
    public class Chip extends Image {
        public int pos = 0;
        public Vector2 offset = new Vector2(Util.randomFloat(0, 1), Util.randomFloat(0, 1));

        public Chip() {
            super(data.atlas.findRegion("circle"));
        }

        /**
         * Kills running tweens so the new target wins, picks a new offset and sets pos at once so
         * later reads see the destination. It then tweens x and y to the field's stage origin plus
         * offset over 0.35 s. getField must find pos, and toFront draws the moving chip over the
         * other.
         */
        public void moveTo(int pos) {
            tweens.killTarget(this);

            offset.x = Util.randomFloat(0, 1);
            offset.y = Util.randomFloat(0, 1);

            this.pos = pos;

            Field field = getField(pos);
            Vector2 vector = field.localToStageCoordinates(Util.tmpVec2.set(0, 0));

            Tween.to(this, 11, 0.35f).ease(Quint.INOUT).target(vector.x + offset.x * (fieldSize * 0.3f)).start(tweens);
            Tween.to(this, 1, 0.35f).ease(Quint.INOUT).target(vector.y + offset.y * (fieldSize * 0.3f)).start(tweens);
            toFront();
        }

        /**
         * Snaps to the field without animation. It does nothing before createBoard has built the
         * fields.
         */
        public void updatePosition() {
            if (fields == null) return;

            Vector2 vector = getField(pos).localToStageCoordinates(Util.tmpVec2.set(0, 0));
            setPosition(vector.x + offset.x * (fieldSize * 0.3f), vector.y + offset.y * (fieldSize * 0.3f));
        }
    }

    /**
     * An arrow shaft (this image) runs from one field toward another, with a separate triangle
     * head. Both are added directly to the stage, so they are placed in stage coordinates.
     */
    public class Arrow extends Image {

        private int from;
        private int to;
        private Vector2 offsetFrom;
        private Vector2 offsetTo;
        private float size;
        private Image head;
        public boolean updateHead = false;

        public Arrow(int from, int to, int index) {
            super(data.atlas.findRegion("solid"));

            this.from = from;
            this.to = to;
            size = 0.70000005f;

            head = new Image(data.atlas.findRegion("triangle"));

            // Colour cycles through UI.COLORS by arrow index, for example index 7 with five
            // colours uses colour 2. Shaft and head both get alpha 0.45.
            Color color = UI.COLORS[index % UI.COLORS.length];
            setColor(color);
            head.setColor(color);

            getColor().a = 0.45f;
            head.getColor().a = 0.45f;

            stage.addActor(this);
            stage.addActor(head);
        }

        /**
         * Jitters each end up to a quarter field from the field centre on both axes, spreading
         * arrows that share a field. It must run before updatePosition or update, since both add
         * these offsets.
         */
        public void updateOffset() {
            offsetTo = new Vector2(Util.randomFloat(-fieldSize * 0.25f, fieldSize * 0.25f), Util.randomFloat(-fieldSize * 0.25f, fieldSize * 0.25f));
            offsetFrom = new Vector2(Util.randomFloat(-fieldSize * 0.25f, fieldSize * 0.25f), Util.randomFloat(-fieldSize * 0.25f, fieldSize * 0.25f));
        }

        /**
         * The shaft starts at the from-centre, and its length is the distance minus 0.35 fieldSize
         * (the head height), so it ends where the head begins. Shaft origin is bottom-centre and
         * head origin top-centre, so both rotate about the arrow's ends.
         */
        public void updatePosition() {
            Field from = getField(this.from);
            Field to = getField(this.to);

            Vector2 vectorFrom = from.localToStageCoordinates(tmp1.set(0, 0)).add(fieldSize * 0.5f, fieldSize * 0.5f).add(offsetFrom);
            Vector2 vectorTo = to.localToStageCoordinates(tmp2.set(0, 0)).add(fieldSize * 0.5f, fieldSize * 0.5f).add(offsetTo);

            setSize(fieldSize * 0.2f * size, Math.abs(vectorFrom.dst(vectorTo)) - fieldSize * 0.35f);
            setOrigin(getWidth() * 0.5f, 0);
            setPosition(vectorFrom.x - getWidth() * 0.5f, vectorFrom.y);

            head.setSize(fieldSize * 0.6f * size, fieldSize * 0.35f);
            head.setOrigin(head.getWidth() * 0.5f, head.getHeight());
            head.setPosition(vectorTo.x - head.getWidth() * 0.5f, vectorTo.y - head.getHeight());

            // Angle is measured from the +y axis, because the shaft's length runs along its local
            // y, and is normalised to [0, 360). A target straight to the right gives 0 - 90 = -90,
            // stored as 270; straight up gives 0.
            float angle = (float) (Math.atan2(vectorTo.y - vectorFrom.y, vectorTo.x - vectorFrom.x) * 180.0d / Math.PI) - 90f;
            if (angle < 0) angle += 360;
            setRotation(angle);
            head.setRotation(angle);
        }

        /**
         * Animated form of updatePosition for new field ids over time seconds with a Back ease.
         * Size, position and rotation of shaft and head each get their own tween.
         */
        public void update(int from, int to, float time) {
            updateHead = true;
            this.from = from;
            this.to = to;

            Field fromF = getField(from);
            Field toF = getField(to);

            Vector2 vectorFrom = fromF.localToStageCoordinates(tmp1.set(0, 0)).add(fieldSize * 0.5f, fieldSize * 0.5f).add(offsetFrom);
            Vector2 vectorTo = toF.localToStageCoordinates(tmp2.set(0, 0)).add(fieldSize * 0.5f, fieldSize * 0.5f).add(offsetTo);

            float angle = (float) (Math.atan2(vectorTo.y - vectorFrom.y, vectorTo.x - vectorFrom.x) * 180.0d / Math.PI) - 90f;
            if (angle < 0) angle += 360;

            setOrigin(fieldSize * 0.2f * size * 0.5f, 0);
            Tween.to(this, 9, time).target(fieldSize * 0.2f * size, Math.abs(vectorFrom.dst(vectorTo)) - fieldSize * 0.35f).ease(Back.INOUT).start(tweens);
            Tween.to(this, 7, time).target(vectorFrom.x - getWidth() * 0.5f, vectorFrom.y).ease(Back.INOUT).start(tweens);
            float startRot = getRotation();

            // Turns the short way round. For example, rotation 350 and target 10 give diff -340,
            // which becomes +20, so the arrow sweeps 20 degrees instead of 340.
            float diff = angle - startRot;
            if (diff > 180) {
                diff = -360 + diff;
            } else if (diff < -180) {
                diff = 360 + diff;
            }

            Tween.to(this, 3, time).targetRelative(diff).ease(Back.INOUT).start(tweens);

            head.setOrigin(fieldSize * 0.6f * size * 0.5f, head.getHeight());
            Tween.to(head, 9, time).target(fieldSize * 0.6f * size, fieldSize * 0.35f).ease(Back.INOUT).start(tweens);
            Tween.to(head, 7, time).target(vectorTo.x - head.getWidth() * 0.5f, vectorTo.y - head.getHeight()).ease(Back.INOUT).start(tweens);
            startRot = head.getRotation();

            diff = angle - startRot;
            if (diff > 180) {
                diff = -360 + diff;
            } else if (diff < -180) {
                diff = 360 + diff;
            }
            Tween.to(head, 3, time).targetRelative(diff).ease(Back.INOUT).start(tweens);
        }

        public void dispose() {
            // Removes the head as well as the shaft, since each was added to the stage separately.
            head.remove();
            remove();
        }
    }
}
