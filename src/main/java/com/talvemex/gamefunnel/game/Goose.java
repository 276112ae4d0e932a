/*
 * Runs a two-player goose board game on a 9-by-12 grid, where 64 of the cells form the winding
 * path and a server decides every move. The buttons send numbered actions through game.sendData
 * and update the board from the replies. init builds the buttons. createBoard, called from resize
 * when rebuild is set, builds the dice, cells and pawns from gameData. onShow then picks the
 * footer buttons, and onShown replays the opponent's last move. animateTrail, setField and
 * depthSort move and order the pawns through the shared TweenManager, and the handlers share the
 * selected, pawns and fields state, so createBoard must run before onShown or any button is used.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Die;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.Comparator;

public class Goose extends GameLogic {
    private Table table;
    private float dieSize;
    private float fieldSize;
    private RoundedRectangle bg;
    private Die die1;
    private Die die2;
    private Field[] fields;
    private Array<Pawn> pawns;
    /**
     * Path order of the board: entry i is the grid cell (row*9+column) that holds path field i, so
     * createBoard can turn a grid cell into a path index with indexOf.
     */
    private IntArray fieldIds;

    /**
     * Id of the pawn chosen for the next move, or -1 when none is chosen; moveBtn refuses to send
     * while it is -1.
     */
    private int selected = -1;
    private TextButton throwBtn;
    private TextButton moveBtn;
    private TextButton passBtn;

    /**
     * Table y recorded in onShown before any extend offset, so setExtend always shifts from the
     * same base instead of adding offsets up.
     */
    private float tableY;

    /**
     * Only sets base-class fields; every actor is made later, in init and createBoard.
     */
    public Goose() {
        icon1 = "goose";
        icon2 = "goose";
        showScore = false;
        forceExtend = true;
    }

    @Override public void init(final Game game, final Data data, final UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);

        // One background drawable shared by every path cell; createBoard sets its corner radius on
        // each rebuild.
        bg = new RoundedRectangle(data.atlas);
        bg.setColor(0, 0, 0, 0.2f);

        // The left column is read bottom to top, so index 0, the start, is cell 99 (row 11, column
        // 0) and index 11 is cell 0 in the top-left corner. The five lines hold 12+8+10+16+18 = 64
        // entries, matching the 64-slot fields array, and the last one, index 63 (the goal), is
        // cell 40 at row 4, column 4.
        fieldIds = new IntArray();
        fieldIds.add(99); fieldIds.add(90); fieldIds.add(81); fieldIds.add(72); fieldIds.add(63); fieldIds.add(54); fieldIds.add(45); fieldIds.add(36); fieldIds.add(27); fieldIds.add(18); fieldIds.add(9); fieldIds.add(0); // left column
        fieldIds.add(1); fieldIds.add(2); fieldIds.add(3); fieldIds.add(4); fieldIds.add(5); fieldIds.add(6); fieldIds.add(7); fieldIds.add(8); // top row
        fieldIds.add(17); fieldIds.add(26); fieldIds.add(35); fieldIds.add(44); fieldIds.add(53); fieldIds.add(62); fieldIds.add(71); fieldIds.add(80); fieldIds.add(89); fieldIds.add(98); // right column
        fieldIds.add(107); fieldIds.add(106); fieldIds.add(105); fieldIds.add(104); fieldIds.add(103); fieldIds.add(102); fieldIds.add(101); fieldIds.add(92); fieldIds.add(83); fieldIds.add(74); fieldIds.add(65); fieldIds.add(56); fieldIds.add(47); fieldIds.add(38); fieldIds.add(29); fieldIds.add(20); // bottom row and inner column
        fieldIds.add(21); fieldIds.add(22); fieldIds.add(23); fieldIds.add(24); fieldIds.add(33); fieldIds.add(42); fieldIds.add(51); fieldIds.add(60); fieldIds.add(69); fieldIds.add(78); fieldIds.add(87); fieldIds.add(86); fieldIds.add(85); fieldIds.add(76); fieldIds.add(67); fieldIds.add(58); fieldIds.add(49); fieldIds.add(40); // inner spiral

        table = new Table();
        stage.addActor(table);

        // Action 3 passes the turn. On success the selection is cleared and the turn ends. A
        // refusal with code 1 highlights the pawn named in the reply and shows the invalid-pass
        // message, and a reply without a code shows the generic turn error.
        passBtn = ui.createTextButton(data.getString("game.goose.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                JsonValue json = new JsonValue(JsonValue.ValueType.object);
                json.addChild("a", new JsonValue(3));
                game.sendData(json, new Util.DataCallback() {
                    @Override public void callback(int responseCode, JsonValue response) {
                        if(responseCode == 1) {
                            selectGoose(-1);
                            game.onEndTurn(response.getBoolean("ended"));
                        } else if(response != null && response.has("code")) {
                            switch(response.getInt("code")) {
                                case 1:
                                    selectGoose(response.getInt("pawn"));
                                    ui.showError(data.getString("game.goose.invalid_pass"));
                                    break;
                            }
                        } else ui.showError(data.getString("error.turn_fail"));
                    }
                });
            }
        });

        // Action 1 throws the dice. They start spinning before the request, and their old values
        // are kept so that a failed request can put them back without animation.
        throwBtn = ui.createTextButton(data.getString("game.goose.btn_throw"), UI.STYLE.BLACK, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                final int oldVal1 = die1.getVal();
                die1.animate(true);
                final int oldVal2 = die2.getVal();
                die2.animate(true);
                JsonValue json = new JsonValue(JsonValue.ValueType.object);
                json.addChild("a", new JsonValue(1));
                game.sendData(json, new Util.DataCallback() {
                    @Override public void callback(int responseCode, JsonValue response) {
                        if(responseCode == 1) {
                            // Input stays off until the slower die (0.35 s) settles, and the timed
                            // callback below turns it back on.
                            ui.enableScreenStage(false);

                            die1.setVal(response.getInt("die1"), 0.25f, true);
                            die2.setVal(response.getInt("die2"), 0.35f, true);

                            Tween.call(new TweenCallback() {
                                @Override public void onEvent(int i, BaseTween<?> baseTween) {
                                    ui.enableScreenStage(true);
                                }
                            }).delay(0.35f).start(tweens);

                            final Footer footer = ui.getFooter();

                            // With the game variable throws at 1, a single throw leaves pass and
                            // move. Otherwise a count of 1 adds move beside throw, a count of 3
                            // drops throw and offers pass and move, and a count of 2 changes
                            // nothing because throw and move are already showing. These are the
                            // same cases onShow uses when the screen opens again.
                            final int throwCount = response.getInt("throws");
                            if(game.getGameVars().getInt("throws") == 1) {
                                // swap the throw button for pass and move
                                footer.removeButton(throwBtn, new Util.Callback() {
                                    @Override
                                    public void callback() {
                                        footer.addButton(passBtn, null, 0.25f);
                                        footer.addButton(moveBtn, null, 0.25f);
                                    }
                                });
                            } else if(throwCount == 1) {
                                // offer throw and move
                                footer.removeButton(throwBtn, new Util.Callback() {
                                    @Override
                                    public void callback() {
                                        footer.addButton(throwBtn, null, 0.25f);
                                        footer.addButton(moveBtn, null, 0.25f);
                                    }
                                });
                            } else if(throwCount == 3) {
                                // no throws left: offer pass and move
                                footer.removeButton(moveBtn);
                                footer.removeButton(throwBtn, new Util.Callback() {
                                    @Override
                                    public void callback() {
                                        footer.addButton(passBtn, null, 0.25f);
                                        footer.addButton(moveBtn, null, 0.25f);
                                    }
                                });
                            }

                        } else {
                            die1.setVal(oldVal1, 0, false);
                            die2.setVal(oldVal2, 0, false);
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        // Action 2 moves pawn p, the current selection; nothing is sent while no pawn is selected.
        moveBtn = ui.createTextButton(data.getString("game.goose.btn_move"), UI.STYLE.BLACK, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if(selected == -1) {
                    ui.showError(data.getString("game.goose.error_move"));
                    return;
                }

                JsonValue json = new JsonValue(JsonValue.ValueType.object);
                json.addChild("a", new JsonValue(2));
                json.addChild("p", new JsonValue(selected));
                game.sendData(json, new Util.DataCallback() {
                    @Override public void callback(int responseCode, final JsonValue res) {
                        if(responseCode == 1) {

                            ui.enableScreenStage(false);

                            // The pawn is read before selectGoose(-1) sets selected to -1, because
                            // pawns.get(-1) would fail after that.
                            final Pawn pawn = pawns.get(selected);
                            selectGoose(-1);

                            // game.onEndTurn waits until the final tween of animateTrail fires,
                            // after the whole trail has played.
                            animateTrail(res.get("trail"), pawn, res.get("lock").asIntArray(), new Util.Callback() {
                                @Override
                                public void callback() {
                                    game.onEndTurn(res.getBoolean("ended"));
                                }
                            });

                        } else ui.showError(data.getString("error.turn_fail"));
                    }
                });
            }
        });
    }

    /**
     * Plays a server trail: an array of jumps, each an array of path indices. Steps are 0.36 s
     * apart and jumps are 0.25 s apart. For example, [[3,4,5],[5,9]] moves to 4 at 0 s, 5 at 0.36
     * s and 9 at 0.97 s, and the locks and callback follow at 1.58 s.
     */
    private void animateTrail(JsonValue trail, final Pawn pawn, final int[] lock, final Util.Callback callback) {
        // Raised above the other pawns while it moves; the closing depthSort puts it back in depth
        // order.
        bringToFront(pawn);
        float totalDelay = 0;
        for(int i = 0; i < trail.size; i++) {
            JsonValue jumps = trail.get(i);
            int[] steps = jumps.asIntArray();

            for(int j = 0; j < steps.length; j++) {
                final int toField = steps[j];
                // The first entry of each jump is never a target. createBoard likewise places a
                // replayed pawn on the first entry of its first jump.
                if(j != 0) {
                    Tween.call(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> baseTween) {
                            setField(pawn, toField, true);
                        }
                    }).delay(totalDelay).start(tweens);

                    totalDelay += 0.36;
                }
            }

            totalDelay += 0.25f;
        }

        // Runs after the last step: it restores the drawing order, applies the new locks with
        // animation and hands control back.
        Tween.call(new TweenCallback() {
            @Override public void onEvent(int i, BaseTween<?> baseTween) {
                depthSort();
                updateLocks(lock, true);
                callback.callback();
            }
        }).delay(totalDelay).start(tweens);
    }

    /**
     * Chooses footer buttons from the throws already used: 0 gives throw only, and 1 with the
     * throws game variable at 1 gives pass and move. A count of 1 or 2 in any other case gives
     * throw and move, and any other value gives pass and move.
     */
    @Override public void onShow() {
        final Footer footer = ui.getFooter();
        final int throwCount = game.getGameVars().getInt("throws");
        int lastThrows = gameData.getInt("throws");
        if(lastThrows == 0) {
            footer.addButton(throwBtn, null, 0.25f);
        } else if(lastThrows == 1 && throwCount == 1) {
            footer.addButton(passBtn, null, 0.25f);
            footer.addButton(moveBtn, null, 0.25f);
        } else if(lastThrows == 1 || lastThrows == 2) {
            footer.addButton(throwBtn, null, 0.25f);
            footer.addButton(moveBtn, null, 0.25f);
        } else {
            footer.addButton(passBtn, null, 0.25f);
            footer.addButton(moveBtn, null, 0.25f);
        }
    }

    /**
     * tableY is captured here, once the table has its laid-out position. If gameData carries an
     * opponent move, input stays disabled while its trail replays, and the caller's callback runs
     * afterwards.
     */
    @Override public void onShown(final Util.Callback callback) {
        tableY = table.getY();
        if(gameData.has("opp")) {
            ui.enableScreenStage(false);
            JsonValue opp = gameData.get("opp");
            int pawnId = opp.getInt("pawn");
            // A pawn id of -1 means there is no pawn move to replay, so only the locks are
            // updated.
            if(pawnId > -1) {
                animateTrail(opp.get("trail"), pawns.get(pawnId), gameData.get("lock").asIntArray(), new Util.Callback() {
                    @Override
                    public void callback() {
                        ui.enableScreenStage(true);
                        if(callback != null) callback.callback();
                    }
                });
            } else {
                updateLocks(gameData.get("lock").asIntArray(), true);
                ui.enableScreenStage(true);
                if(callback != null) callback.callback();
            }
        } else if(callback != null) callback.callback();
    }

    /**
     * For example, tableY 200 with extend 100 puts the table at 150, half the extend lower.
     */
    @Override public void setExtend(float extend) {
        super.setExtend(extend);
        table.setY(tableY - extend * 0.5f);
    }

    @Override
    public float getExtraExtend() {
        return -dieSize;
    }

    /**
     * Only a rebuild recreates the board; a plain resize keeps the cells sized for the old
     * dimensions.
     */
    @Override
    public void resize(float w, float h, boolean rebuild) {
        table.setSize(w, h);
        if(rebuild) createBoard(w, h);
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

    /**
     * Removing the table takes the dice, cells and pawns with it, since all of them were added
     * under it.
     */
    @Override
    public void dispose() {
        table.remove();
    }

    /**
     * A grid cell. For path cells, id is the path index 0–63. For off-path cells createBoard
     * passes the raw grid id and hides the cell, so its content is never seen.
     */
    public class Field extends Container<Actor> {
        public int id;
        public Label label;

        public Field(int fieldId, float size, RoundedRectangle background) {
            id = fieldId;
            prefSize(size);
            if(id != 0 && id != 63) setBackground(background); // exclude start and goal fields
            setTouchable(Touchable.disabled);

            if(id == 0) { // start field
                Image image = new Image(ui.getRegion("memory_9", ""));
                image.setColor(0, 0, 0, 0.25f);
                image.setScaling(Scaling.fit);
                setActor(image);
                // fieldSize is read from the enclosing Goose, so createBoard must set it before it
                // creates cells, and it does.
                this.pad(fieldSize * 0.15f);

            } if(id == 63) { // goal field
                Image image = new Image(ui.getRegion("memory_19", ""));
                image.setColor(0, 0, 0, 0.25f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.15f);

            } else if(id == 6 || id == 12) {
                Image image = new Image(ui.getRegion("goose_bridge", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);

            } else if(id == 19) { // barn
                Image image = new Image(ui.getRegion("goose_barn", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.15f);

            } else if(id == 31) { // well
                Image image = new Image(ui.getRegion("goose_well", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.15f);

            } else if(id == 42) { // maze
                Image image = new Image(ui.getRegion("goose_maze", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.15f);

            } else if(id == 52) { // jail
                Image image = new Image(ui.getRegion("goose_jail", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.15f);

            } else if(id == 58) {
                Image image = new Image(ui.getRegion("game_hng", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.2f);

            } else if(id == 5 || id == 9 || id == 14 || id == 18 || id == 23 || id == 27 || id == 32 || id == 36 || id == 41 || id == 45 || id == 50 || id == 54 || id == 59) {
                Image image = new Image(ui.getRegion(Util.randomBool() ? "goose" : "goose2", ""));
                image.setColor(0, 0, 0, 0.5f);
                image.setScaling(Scaling.fit);
                setActor(image);
                this.pad(fieldSize * 0.25f);

            } else if(id > 0 && id < 63) {
                label = ui.createLabel(Integer.toString(id), UI.STYLE.BLACK_20_BOLD);
                label.setAlignment(Align.center);
                label.getColor().a = 0.5f;
                setActor(label);
            }
        }
    }

    /**
     * Cells are square and sized to fit both ways. For example, a width of 900 with DENSITY 1
     * gives (900-8)/9 ≈ 99.1, which is used unless the height allows less.
     */
    private void createBoard(float w, float h) {
        fieldSize = (w - 8f * UI.DENSITY) / 9f;
        // The height is divided into 13 rows: the 12 field rows plus the dice row, after taking
        // out 11 gaps, the margin and the footer.
        final float fieldHeight = (h - 11f * UI.DENSITY - UI.MARGIN - ui.getFooter().getHeight()) / 13f;
        if(fieldSize > fieldHeight) fieldSize = fieldHeight;
        dieSize = fieldSize;
        // Dice match the cell size but are capped at 1.5 times the closed header height.
        if(dieSize > Header.CLOSED_HEIGHT * 1.5f) dieSize = Header.CLOSED_HEIGHT * 1.5f;

        table.clearChildren();

        // dice
        Table diceTable = new Table();
        // Without a stored value, each die shows a random face from 1 to 6.
        die1 = new Die(Die.TYPE.SIXSIDED, gameData.has("die1") ? gameData.getInt("die1") : Util.randomInt(1, 6), data.atlas, tweens);
        diceTable.add(die1).size(dieSize);
        die2 = new Die(Die.TYPE.SIXSIDED, gameData.has("die2") ? gameData.getInt("die2") : Util.randomInt(1, 6), data.atlas, tweens);
        diceTable.add(die2).size(dieSize).padLeft(UI.MARGIN);
        table.add(diceTable).grow().padBottom(UI.MARGIN);
        table.row();

        // fields
        Table fieldsTable = new Table();
        final float radius = Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f);
        bg.setRadius(radius);
        // 64 slots, one per path index.
        fields = new Field[8*8];

        for(int y = 0; y < 12; y++) {
            for(int x = 0; x < 9; x++) {
                // The grid is read row by row, so id = y*9 + x runs from 0 to 107.
                int id = y * 9 + x;

                int ind = fieldIds.indexOf(id);

                // Off-path cells still take a table slot so the grid keeps its columns, but they
                // are hidden and never stored in fields.
                final Field field = new Field(ind > -1 ? ind : id, fieldSize, bg);
                fieldsTable.add(field).size(fieldSize).space(UI.DENSITY);

                if(ind > -1) fields[ind] = field;
                else field.setVisible(false);
            }
            fieldsTable.row();
        }
        table.add(fieldsTable).grow();

        final int size = gameData.get("pawns").size;
        pawns = new Array<Pawn>(size);

        // Each entry is that pawn's current path index.
        final int[] trails = gameData.get("pawns").asIntArray();

        for(int i = 0; i < size; i++) {
            Pawn pawn = new Pawn(i, trails[i]);
            table.addActor(pawn);
            pawns.add(pawn);
        }

        // When an opponent move is waiting, the dice show its throw and its pawn is placed at the
        // start of the first jump, so that onShown can replay from there. The opponent's locks are
        // applied without animation, and onShown later animates to the current locks.
        if(gameData.has("opp")) {
            JsonValue opp = gameData.get("opp");
            die1.setVal(opp.getInt("die1"), 0, true);
            die2.setVal(opp.getInt("die2"), 0, true);

            JsonValue trail = opp.get("trail");
            if(trail.size > 0) {
                int[] trailArr = trail.get(0).asIntArray();
                int pawnId = opp.getInt("pawn");
                if(pawnId > -1) trails[pawnId] = trailArr[0];
            }

            updateLocks(opp.get("lock").asIntArray(), false);
        } else {
            updateLocks(gameData.get("lock").asIntArray(), false);
        }

        // Runs on a later frame, after the table has had a chance to lay out the cells whose
        // positions setField reads.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < size; i++) setField(pawns.get(i), trails[i], false);
                depthSort();
            }
        });
    }

    /**
     * lock needs at least one entry per pawn; any positive value locks that pawn.
     */
    private void updateLocks(int[] lock, boolean animated) {
        for(int i = 0; i < pawns.size; i++) pawns.get(i).lock(lock[i] > 0, animated);
    }

    /**
     * Pawns with larger y are brought to front first, so the lowest pawn is drawn last and
     * overlaps those above it.
     */
    private void depthSort() {
        Array<Pawn> sorted = new Array<Pawn>(pawns.size);
        sorted.addAll(pawns);
        sorted.sort(new Comparator<Pawn>() {
            @Override
            public int compare(Pawn o1, Pawn o2) {
                float y1 = o1.getY();
                float y2 = o2.getY();
                if(y1 == y2) return 0;
                return y2 - y1 > 0 ? 1 : -1;
            }
        });
        for(int i = 0; i < sorted.size; i++) bringToFront(sorted.get(i));
    }

    /**
     * Both dice get the same 0.5 s tween to 0, whatever gameOver is.
     */
    @Override
    public void onEndTurn(boolean gameOver) {
        // tween type 10 on the dice
        Tween.to(die1, 10, 0.5f).target(0).start(tweens);
        Tween.to(die2, 10, 0.5f).target(0).start(tweens);
    }

    /**
     * Even ids belong to player 1 and odd ids to player 2; with four pawns, 0 and 2 are player 1's
     * and 1 and 3 are player 2's.
     */
    public class Pawn extends Image {
        public int player;
        public int id;
        public int pos;
        public boolean locked = false;

        public Pawn(final int id, final int pos) {
            super(ui.getRegion(Util.randomBool() ? "goose" : "goose2", ""));
            this.id = id;
            this.pos = pos;
            this.player = id % 2 == 0 ? 1 : 2;
            setColor(player == 1 ? color1 : color2);
            setSize(fieldSize, fieldSize);

            setTouchable(Touchable.disabled);

            // Only the local player's pawns that are not on the goal (63) get a click listener.
            // Clicking the selected pawn again deselects it.
            if(player == game.index && pos != 63) {
                setTouchable(Touchable.enabled);
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        ui.animateButton(Pawn.this);
                        selectGoose(selected == Pawn.this.id ? -1 : Pawn.this.id);
                    }
                });
            }
        }

        /**
         * With animated false the speed is 0, so board builds apply the tint at once. Unlocking
         * restores the owner's colour.
         */
        public void lock(boolean val, boolean animated) {
            locked = val;
            float speed = animated ? 0.15f : 0;
            // tween type 5 tints the rgb color
            if(val) {
                Tween.to(this, 5, speed).target(UI.COLOR_DISABLED.r, UI.COLOR_DISABLED.g, UI.COLOR_DISABLED.b).start(tweens);
            } else {
                final Color color = (player == 1 ? color1 : color2);
                Tween.to(this, 5, speed).target(color.r, color.g, color.b).start(tweens);
            }
            setTouchable(locked ? Touchable.disabled : Touchable.enabled);
        }

        public void setSelected(boolean val) {
            // Locked pawns ignore selection, so they keep the disabled tint.
            if(locked) return;
            if(val) {
                Tween.to(this, 5, 0.15f).target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b).start(tweens);
            } else {
                final Color color = (player == 1 ? color1 : color2);
                Tween.to(this, 5, 0.15f).target(color.r, color.g, color.b).start(tweens);
            }
        }
    }

    /**
     * Removing and re-adding the pawn puts it last among the table's children, so it is drawn on
     * top.
     */
    private void bringToFront(Pawn pawn) {
        pawn.remove();
        table.addActor(pawn);
    }

    /**
     * Places the pawn on its cell with a random offset, up to a quarter cell sideways and upward,
     * so pawns on the same cell rarely cover each other exactly.
     */
    private void setField(Pawn pawn, int field, boolean animated) {
        Field fieldActor = fields[field];

        float toX = fieldActor.getX() + Util.randomFloat(-fieldSize * 0.25f, fieldSize * 0.25f);
        float toY = fieldActor.getY() + Util.randomFloat(0, fieldSize * 0.25f);

        // Pawns on the start are spread by id across 1.5 cells. With four pawns and a cell size of
        // 100, the spacing is 37.5, so pawn 2 sits at cell x − 50 + 75.
        if(field == 0) {
            float width = fieldSize * 1.5f;
            float offset = -fieldSize*0.5f;
            float pawnSpacing = width / pawns.size;
            toX = fieldActor.getX() + offset + pawnSpacing * pawn.id;
            toY = fieldActor.getY() + Util.randomFloat(-fieldSize*0.5f, fieldSize*0.25f);
        }

        // Pawns on the goal are spread across 2.25 cells from one cell to the left. With four
        // pawns and a cell size of 100, pawn 3 sits at cell x − 100 + 168.75.
        if(field == 63) {
            float width = fieldSize * 2.25f;
            final float offset = fieldActor.getX()-fieldSize;
            float pawnSpacing = width / pawns.size;
            toX = offset + pawnSpacing * pawn.id;
            toY = fieldActor.getY() + Util.randomFloat(-fieldSize*0.25f, fieldSize);
        }

        if(animated) {
            // tween type 7 moves the x/y position
            Tween.to(pawn, 7, 0.35f).target(toX, toY).ease(Quint.INOUT).start(tweens);
        } else {
            pawn.setPosition(toX, toY);
        }
    }

    /**
     * Stores the choice and re-tints every pawn. Passing -1 matches no pawn id, so it clears the
     * highlight on all of them.
     */
    private void selectGoose(int pawn) {
        selected = pawn;
        for(int i = 0; i < pawns.size; i++) {
            Pawn cur = pawns.get(i);
            cur.setSelected(cur.id == pawn);
        }
    }
}
