/*
 * Runs a two-player board game on a grid of 3 by 8 fields, with four four-sided dice and seven
 * stones per side, and sends each turn to the game server through game.sendData. init builds the
 * Throw, Move and Pass footer buttons. resize calls createBoard, which lays out the dice and
 * board, places the stones from gameData and rewinds the opponent moves listed under "opp";
 * onShown then replays those moves as timed tweens. The mode field switches between throwing (0)
 * and moving (1): it decides which footer buttons appear and whether board clicks select a field.
 * Server replies drive stone tweens, error messages and game.onEndTurn.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Die;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Ur extends GameLogic {

    /**
     * True from onShown until onHide; while true, resize keeps the built board instead of calling
     * createBoard again.
     */
    private boolean resized = false;
    /**
     * Reused hit box for board clicks, one field in size and moved onto each candidate field in
     * turn.
     */
    private Rectangle rect;
    private Table table;
    private Group board;
    private Die[] dice;
    private Field[] fields;
    /**
     * offX and offY centre the 3-by-8 grid inside board; boardHeight is the height left after the
     * dice row and its paddings.
     */
    private float offX, offY, fieldSize, boardHeight;
    private TextButton passButton, moveButton, throwButton;
    private Color fieldColor;
    /**
     * hilighted is the field the local player picked, whose id is sent as "from". Each user path
     * array holds that player's 16 fields in walking order, from index 0 (start) to 15 (last).
     */
    private Field hilighted, user1Fields[], user2Fields[];
    /**
     * Stones are indexed by the same ids the server uses in "id" and "capture".
     */
    private Stone[] user1Stones, user2Stones;
    /**
     * totalExtend comes from onExtend; tableY is the table's y recorded in onShown and is the
     * start point of setExtend's interpolation.
     */
    private float totalExtend, tableY, dieSize;
    private int mode = 0; //0 throw, 1 move

    /**
     * Sets inherited display options; both players get the circle icon, and forceExtend is
     * switched on.
     */
    public Ur() {
        icon1 = "circle";
        icon2 = "circle";
        forceExtend = true;
    }

    /**
     * Creates the table on the stage and the three footer buttons; none is put into the footer
     * here, onShow does that according to mode.
     */
    @Override
    public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
        super.init(game, data, ui, tweens);

        // Restores the stored step, so a reopened game resumes at throwing or at moving.
        mode = gameData.getInt("mode");

        rect = new Rectangle();

        table = new Table();
        stage.addActor(table);

        // Translucent black used for plain fields and as the colour a field returns to when
        // unhighlighted.
        fieldColor = new Color(0, 0, 0, 0.4f);

        passButton = ui.createTextButton(this.data.getString("game.ur.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Highlights are cleared before the request is sent, so the selection is dropped
                // even when the server refuses the pass.
                for (Field f : fields)
                    f.hilight(false);
                hilighted = null;

                JsonValue send = new JsonValue(JsonValue.ValueType.object);
                // A "from" of -1 marks a pass; the Move button sends a field id under the same
                // key.
                send.addChild("from", new JsonValue(-1));
                game.sendData(send, new Util.DataCallback() {
                    @Override
                    public void callback(int success, final JsonValue response) {
                        if (success == 1)
                            game.onEndTurn(response.getBoolean("ended"));
                        else if (response.has("code")) {
                            if (response.getInt("code") == 3) { //Can only pass if no moves are possible
                                // The refusal can name a field with a playable stone; it is
                                // highlighted and stored as the selection, so a following Move
                                // click sends it.
                                if (response.has("move")) {
                                    Field f = fields[response.getInt("move")];
                                    f.hilight(true);
                                    hilighted = f;
                                }
                                ui.showError(data.getString("game.ur.invalid_pass"));
                            }
                            else
                                ui.showError(data.getString("error.turn_fail"));
                        }
                        else
                            ui.showError(data.getString("error.turn_fail"));
                    }
                });
            }
        });

        moveButton = ui.createTextButton(this.data.getString("game.ur.btn_move"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Move requires a field selected through the board click handler.
                if (hilighted == null) {
                    ui.showError(data.getString("game.ur.no_stone"));
                    return;
                }

                JsonValue send = new JsonValue(JsonValue.ValueType.object);
                send.addChild("from", new JsonValue(hilighted.id));
                game.sendData(send, new Util.DataCallback() {
                    @Override
                    public void callback(int success, final JsonValue response) {
                        // Highlights are cleared only on success; after a refused move the
                        // selection stays for another try.
                        if (success == 1) {
                            for (Field f : fields)
                                f.hilight(false);
                            hilighted = null;

                            // "move" describes the local player's own stone: "id" indexes the own
                            // stone array and "to" indexes fields.
                            if (response.has("move")) {
                                JsonValue move = response.get("move");

                                int id = move.getInt("id");
                                int to = move.getInt("to");
                                // game.index selects the local side: index 1 moves user1Stones,
                                // any other index moves user2Stones.
                                if (game.index == 1)
                                    user1Stones[id].setField(fields[to], true, 0);
                                else
                                    user2Stones[id].setField(fields[to], true, 0);

                                // Default wait before ending the turn, matching the 0.5 s stone
                                // tween.
                                float delay = 0.5f;
                                // Captured stones belong to the other side and go back to that
                                // side's path start, delayed 0.5 s so they leave after the
                                // capturing stone arrives.
                                if (move.has("capture")) {
                                    int[] capture = move.get("capture").asIntArray();
                                    for (int i = 0; i < capture.length; i++) {
                                        if (game.index == 1)
                                            user2Stones[capture[i]].setField(user2Fields[0], true, 0.5f);
                                        else
                                            user1Stones[capture[i]].setField(user1Fields[0], true, 0.5f);
                                    }
                                }

                                // An extra throw keeps the turn: mode returns to 0 and, once the
                                // stone tween is done, the footer swaps Move and Pass back to
                                // Throw.
                                if (move.has("extra")) {
                                    mode = 0;

                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            final Footer footer = ui.getFooter();
                                            footer.removeButton(moveButton);
                                            // Throw is added only in the callback for the removal
                                            // of Pass, so it appears after Pass has left.
                                            footer.removeButton(passButton, new Util.Callback() {
                                                @Override
                                                public void callback() {
                                                    footer.addButton(throwButton, null, 0);
                                                }
                                            });
                                        }
                                    }).delay(0.5f)
                                            .start(tweens);
                                }
                                else {
                                    // A capture adds a 0.5 s tween that starts at 0.5 s, so ending
                                    // the turn waits 1 s to let both finish.
                                    if (move.has("capture"))
                                        delay = 1;

                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            game.onEndTurn(response.getBoolean("ended"));
                                        }
                                    }).delay(delay)
                                            .start(tweens);
                                }
                            }
                            else
                                game.onEndTurn(response.getBoolean("ended"));
                        }
                        else if (response.has("code")) {
                            // Code 1 shows the invalid-move text, code 2 the capture_safe text,
                            // and any other code the generic turn failure.
                            int code = response.getInt("code");
                            if (code == 1)
                                ui.showError(data.getString("game.ur.invalid_move"));
                            else if (code == 2)
                                ui.showError(data.getString("game.ur.capture_safe"));
                            else
                                ui.showError(data.getString("error.turn_fail"));
                        }
                        else
                            ui.showError(data.getString("error.turn_fail"));
                    }
                });
            }
        });

        throwButton = ui.createTextButton(this.data.getString("game.ur.btn_throw"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Keeps the values shown before the dice start spinning, so a failed request can
                // put them back.
                final int[] oldVals = new int[4];
                for (int i = 0; i < 4; i++) {
                    oldVals[i] = dice[i].getVal();
                    dice[i].animate(true);
                }

                // Sends an empty object; the reply carries the rolled values in move.dice.
                JsonValue send = new JsonValue(JsonValue.ValueType.object);
                game.sendData(send, new Util.DataCallback() {
                    @Override
                    public void callback(int success, final JsonValue response) {
                        if (success == 1) {
                            // Switches to move mode and blocks stage input until the footer
                            // buttons have been swapped.
                            mode = 1;
                            ui.enableScreenStage(false);

                            // Each value is shown plus one, as everywhere dice values are set. The
                            // stagger of 0.25, 0.35, 0.45 and 0.55 s makes the dice stop one after
                            // another.
                            int[] vals = response.get("move").get("dice").asIntArray();
                            for (int i = 0; i < 4; i ++)
                                dice[i].setVal(vals[i] + 1, 0.25f + i * 0.1f, true);

                            // Waits 0.65 s, past the last die's 0.55 s delay, then replaces Throw
                            // with Move and Pass; stage input returns only after Pass has been
                            // added.
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    final Footer footer = ui.getFooter();
                                    footer.removeButton(throwButton, new Util.Callback() {
                                        @Override
                                        public void callback() {
                                            footer.addButton(moveButton, null, 0);
                                            footer.addButton(passButton, new Util.Callback() {
                                                @Override
                                                public void callback() {
                                                    ui.enableScreenStage(true);
                                                }
                                            }, 0);
                                        }
                                    });
                                }
                            }).delay(0.65f)
                                    .start(tweens);
                        }
                        else {
                            // oldVals already hold displayed values from getVal, so no one is
                            // added; they are restored without animation.
                            for (int i = 0; i < 4; i++)
                                dice[i].setVal(oldVals[i], 0, false);
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds the footer buttons for the current mode, each with a 0.25 s delay.
     */
    @Override
    public void onShow() {
        Footer footer = ui.getFooter();

        if (mode == 0)
            footer.addButton(throwButton, null, 0.25f);
        else {
            footer.addButton(moveButton, null, 0.25f);
            footer.addButton(passButton, null, 0.25f);
        }
    }

    /**
     * Replays the opponent moves under "opp" in list order on one growing delay timeline, with
     * stage input off, then calls callback. For example, [dice, move with capture, dice, move]
     * skips the first dice entry, moves at 0, captures at 0.5, rolls at 1.0 and moves at 1.75, and
     * the final step runs at 2.25 s. Without "opp" the callback runs at once.
     */
    @Override
    public void onShown(final Util.Callback callback) {
        resized = true;

        // Baseline y for setExtend, taken once the table is laid out.
        tableY = table.getY();

        if (gameData.has("opp")) {
            ui.enableScreenStage(false);

            float delay = 0;

            JsonValue opp = gameData.get("opp");
            for (int i = 0; i < opp.size; i++) {
                final JsonValue move = opp.get(i);

                if (move.has("dice")) {
                    // A dice entry is skipped while delay is still 0; the rewind in createBoard
                    // already leaves the dice showing the earliest listed throw.
                    if (delay != 0) {
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                int[] vals = move.get("dice").asIntArray();
                                for (int i = 0; i < 4; i++) {
                                    dice[i].animate(true);
                                    dice[i].setVal(vals[i] + 1, 0.25f + i * 0.1f, true);
                                }
                            }
                        }).delay(delay)
                                .start(tweens);

                        delay += 0.75f;
                    }
                }
                else {
                    // These are opponent moves, so when the local index is 2 the moving stones are
                    // user1Stones.
                    if (move.has("from")) {
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                int id = move.getInt("id");
                                int to = move.getInt("to");
                                if (game.index == 2)
                                    user1Stones[id].setField(fields[to], true, 0);
                                else
                                    user2Stones[id].setField(fields[to], true, 0);
                            }
                        }).delay(delay)
                                .start(tweens);

                        delay += 0.5f;

                        // The stones captured by the opponent are the local player's own; they go
                        // back to the local path start.
                        if (move.has("capture")) {
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    int[] capture = move.get("capture").asIntArray();
                                    for (int i = 0; i < capture.length; i++) {
                                        if (game.index == 1)
                                            user1Stones[capture[i]].setField(user1Fields[0], true, 0);
                                        else
                                            user2Stones[capture[i]].setField(user2Fields[0], true, 0);
                                    }
                                }
                            }).delay(delay)
                                    .start(tweens);

                            delay += 0.5f;
                        }
                    }
                }
            }

            // The last step comes after every replayed tween has started; it restores input and
            // hands control back.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    ui.enableScreenStage(true);
                    if (callback != null)
                        callback.callback();
                }
            }).delay(delay)
                    .start(tweens);
        }
        else {
            if (callback != null)
                callback.callback();
        }
    }

    /**
     * The table always follows the new size, but the board is rebuilt only while resized is false.
     * A rebuild replaces every field and stone and redoes the rewind of "opp".
     */
    @Override
    public void resize(float width, float height, boolean changed) {
        table.setSize(width, height);

        if (!resized)
            createBoard(width, height);
    }

    /**
     * Positioning this game view means moving its table; setX, getX and setPosition all delegate
     * to it.
     */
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
     * Lets the next resize rebuild the board.
     */
    @Override
    public void onHide() {
        resized = false;
    }

    /**
     * Starts a 0.5 s tween on each of the four dice toward 0, whatever the value of over.
     */
    @Override
    public void onEndTurn(boolean over) {
        for (int i = 0; i < 4; i++)
            Tween.to(dice[i], 10, 0.5f)
                    .target(0)
                    .start(tweens);
    }

    /**
     * Stores the divisor that setExtend uses to turn an extend value into a fraction.
     */
    @Override
    public void onExtend(float total) {
        totalExtend = total;
    }

    /**
     * Moves the table linearly from tableY toward newY by the fraction val / totalExtend. newY
     * centres the board between the footer and the header, with three margins of padding. For
     * example, with tableY 100 and newY 160, a val at half of totalExtend gives y 130.
     */
    @Override
    public void setExtend(float val) {
        super.setExtend(val);

        float valP = val / totalExtend;
        float footerHeight = ui.getFooter().getHeight(false), padding = UI.MARGIN;

        float newY = footerHeight + (UI.getAppHeight() - footerHeight - ui.getHeader().height - padding * 3 - boardHeight) * 0.5f;
        table.setY(tableY + (newY - tableY) * valP);
    }

    @Override
    public void dispose() {
        table.remove();
    }

    /**
     * Clears the table and rebuilds it: a row of four dice above the board group, 24 fields, the
     * two paths, star marks and path strips, and all 14 stones. It then rewinds the listed
     * opponent moves so onShown can replay them.
     */
    private void createBoard(float width, float height) {
        table.clearChildren();

        // Five die widths share the width minus six margins, capped at 1.5 header heights; for
        // example, width 400 and margin 10 give (400 - 60) / 5 = 68.
        dieSize = (width - UI.MARGIN * 6) / 5;
        if (dieSize > Header.CLOSED_HEIGHT * 1.5f)
            dieSize = Header.CLOSED_HEIGHT * 1.5f;

        int[] vals = gameData.get("dice").asIntArray();

        dice = new Die[4];

        HorizontalGroup hGroup = new HorizontalGroup();
        hGroup.center().space(UI.MARGIN);
        for (int i = 0; i < 4; i++) {
            Die d = new Die(Die.TYPE.FOURSIDED, vals[i] + 1, data.atlas, tweens);
            Container c = new Container();
            c.setActor(d);
            c.prefSize(dieSize);
            hGroup.addActor(c);
            dice[i] = d;
        }
        // The 2-margin padding under the dice plus the 1-margin padding under the board are the
        // three margins later subtracted for boardHeight.
        table.add(hGroup).growX().center().padBottom(UI.MARGIN * 2);
        table.row();

        board = new Group();
        board.setTransform(false);
        board.setTouchable(Touchable.enabled);
        board.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicks do nothing in throw mode.
                if (mode == 0)
                    return;

                Field prev = hilighted;

                hilighted = null;
                // The single-argument setSize makes both sides fieldSize.
                rect.setSize(fieldSize);

                Field[] checkFields;
                // Only the local path's fields are tested. The loop also unhighlights each of
                // them, so a click outside every field drops the selection.
                if (game.index == 1)
                    checkFields = user1Fields;
                else
                    checkFields = user2Fields;

                for (Field f: checkFields) {
                    f.hilight(false);

                    rect.setPosition(f.getX(), f.getY());
                    if (rect.contains(x, y))
                        hilighted = f;
                }

                if (hilighted != null) {
                    // Clicking the selected field again deselects it, and the handler never
                    // selects fields[6] or fields[8], the last fields of the user 1 and user 2
                    // paths.
                    if (prev == hilighted || hilighted == fields[6] || hilighted == fields[8])
                        hilighted = null;
                    else
                        hilighted.hilight(true);
                }
            }
        });
        table.add(board).grow().padBottom(UI.MARGIN);

        boardHeight = height - dieSize - UI.MARGIN * 3;

        // m is the gap between fields. For example, with boardHeight 600, width 400 and m 4,
        // fieldSize is min(572 / 8, 392 / 3) = 71.5, offX is (400 - 214.5 - 8) / 2 = 88.75 and
        // offY is 0.
        float m = UI.DENSITY * 2;
        fieldSize = Math.min((boardHeight - m * 7) / 8, (width - m * 2) / 3);
        offX = (width - fieldSize * 3 - m * 2 ) * 0.5f;
        offY = (boardHeight - fieldSize * 8 - m * 7) * 0.5f;

        rect.setSize(fieldSize, fieldSize);

        // Field index is row * 3 + column, with row 0 at the bottom. Rows 2 and 3 in the outer
        // columns are dimmed: fields 6, 8, 9 and 11, which are the two path starts (9, 11) and the
        // two last fields (6, 8).
        fields = new Field[24];

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 3; x++) {
                int i = y * 3 + x;
                Field f = new Field(i, fieldSize, ((y == 2 || y == 3) && (x == 0 || x == 2)));
                f.setPosition(offX + x * fieldSize + x * m, offY + y * fieldSize + y * m);
                board.addActor(f);
                fields[i] = f;
            }
        }

        // User 1 walks up the left column from 9 to 21, steps to 22, runs down the middle column
        // to 1, then ends at 0, 3 and 6.
        user1Fields = new Field[16];
        user1Fields[0] = fields[9];
        user1Fields[1] = fields[12];
        user1Fields[2] = fields[15];
        user1Fields[3] = fields[18];
        user1Fields[4] = fields[21];
        user1Fields[5] = fields[22];
        user1Fields[6] = fields[19];
        user1Fields[7] = fields[16];
        user1Fields[8] = fields[13];
        user1Fields[9] = fields[10];
        user1Fields[10] = fields[7];
        user1Fields[11] = fields[4];
        user1Fields[12] = fields[1];
        user1Fields[13] = fields[0];
        user1Fields[14] = fields[3];
        user1Fields[15] = fields[6];

        // User 2 mirrors this on the right: 11 up to 23, then the shared middle fields 22 down to
        // 1 (indices 5 to 12 in both paths), then 2, 5 and 8.
        user2Fields = new Field[] {
                fields[11],
                fields[14],
                fields[17],
                fields[20],
                fields[23],
                fields[22],
                fields[19],
                fields[16],
                fields[13],
                fields[10],
                fields[7],
                fields[4],
                fields[1],
                fields[2],
                fields[5],
                fields[8]
        };

        //Draw board
        Image img;

        // l is the width of the drawn path strips and s the side of a star mark.
        float l = fieldSize * 0.1f;
        float s = fieldSize * 0.3f;

        // Dark stars mark user 1's side and faint white stars user 2's; shared field 13 gets one
        // of each, placed side by side l/2 from its centre.
        img = new Image(data.atlas.findRegion("star"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(s, s);
        img.setPosition(fields[21].getX() + (fieldSize - s) * 0.5f, fields[21].getY() + (fieldSize - s) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("star"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(s, s);
        img.setPosition(fields[23].getX() + (fieldSize - s) * 0.5f, fields[23].getY() + (fieldSize - s) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("star"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(s, s);
        img.setPosition(fields[13].getX() + fieldSize * 0.5f - s - l * 0.5f, fields[13].getY() + fieldSize * 0.5f - s * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("star"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(s, s);
        img.setPosition(fields[13].getX() + fieldSize * 0.5f + l * 0.5f, fields[13].getY() + fieldSize * 0.5f - s * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("star"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(s, s);
        img.setPosition(fields[3].getX() + (fieldSize - s) * 0.5f, fields[3].getY() + (fieldSize - s) * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("star"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(s, s);
        img.setPosition(fields[5].getX() + (fieldSize - s) * 0.5f, fields[5].getY() + (fieldSize - s) * 0.5f);
        board.addActor(img);

        // A dark triangle at the bottom of user 1's last field, followed by dark strips that trace
        // user 1's route past the stars.
        img = new Image(data.atlas.findRegion("triangle"));
        img.setColor(0, 0, 0, 0.25f);
        img.setWidth(fieldSize * 0.5f);
        img.setHeight(fieldSize * 0.25f);
        img.setPosition(user1Fields[15].getX() + fieldSize * 0.25f, user1Fields[15].getY());
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(l, fieldSize * 3.5f + m * 3 - l * 0.5f - s * 0.5f);
        img.setPosition(fields[12].getX() + fieldSize * 0.5f - l * 0.5f, fields[12].getY());
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(fieldSize + m - l * 2 - s * 0.5f, l);
        img.setPosition(fields[21].getX() + fieldSize * 0.5f + l * 0.5f + s * 0.5f, fields[21].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(l, fieldSize * 4.0f + m * 4 - s * 0.5f);
        img.setPosition(fields[1].getX() + fieldSize * 0.5f - l * 1.5f, fields[1].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(l, fieldSize * 3.0f + m * 3 - s * 0.5f);
        img.setPosition(fields[13].getX() + fieldSize * 0.5f - l * 1.5f, fields[13].getY() + fieldSize * 0.5f + s * 0.5f + l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(fieldSize + m - l * 2, l);
        img.setPosition(fields[0].getX() + fieldSize * 0.5f + l * 0.5f, fields[0].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(l, fieldSize + m - s * 0.5f);
        img.setPosition(fields[0].getX() + fieldSize * 0.5f - l * 0.5f, fields[0].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(0, 0, 0, 0.25f);
        img.setSize(l, fieldSize * 0.5f - s * 0.5f - l * 0.5f + m);
        img.setPosition(fields[3].getX() + fieldSize * 0.5f - l * 0.5f, fields[3].getY() + fieldSize * 0.5f + s * 0.5f + l * 0.5f);
        board.addActor(img);

        //User 2 helpers
        img = new Image(data.atlas.findRegion("triangle"));
        img.setColor(1, 1, 1, 0.125f);
        img.setWidth(fieldSize * 0.5f);
        img.setHeight(fieldSize * 0.25f);
        img.setPosition(user2Fields[15].getX() + fieldSize * 0.25f, user2Fields[15].getY());
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(l, fieldSize * 3.5f + m * 3 - l * 0.5f - s * 0.5f);
        img.setPosition(fields[14].getX() + fieldSize * 0.5f - l * 0.5f, fields[14].getY());
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(fieldSize * 0.5f + m + l * 4 - l - s * 0.5f, l);
        img.setPosition(fields[22].getX() + fieldSize * 0.5f + l * 1.5f, fields[22].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(l, fieldSize * 4.0f + m * 4 - s * 0.5f);
        img.setPosition(fields[1].getX() + fieldSize * 0.5f + l * 0.5f, fields[1].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(l, fieldSize * 3.0f + m * 3 - s * 0.5f);
        img.setPosition(fields[13].getX() + fieldSize * 0.5f + l * 0.5f, fields[13].getY() + fieldSize * 0.5f + s * 0.5f + l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(fieldSize + m - l * 2, l);
        img.setPosition(fields[1].getX() + fieldSize * 0.5f + l * 1.5f, fields[1].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(l, fieldSize + m - s * 0.5f);
        img.setPosition(fields[2].getX() + fieldSize * 0.5f - l * 0.5f, fields[2].getY() + fieldSize * 0.5f - l * 0.5f);
        board.addActor(img);

        img = new Image(data.atlas.findRegion("solid"));
        img.setColor(1, 1, 1, 0.125f);
        img.setSize(l, fieldSize * 0.5f - s * 0.5f - l * 0.5f + m);
        img.setPosition(fields[5].getX() + fieldSize * 0.5f - l * 0.5f, fields[5].getY() + fieldSize * 0.5f + s * 0.5f + l * 0.5f);
        board.addActor(img);

        // Each entry of "stones1" and "stones2" is the field index of the stone with that id;
        // stones are placed there without animation.
        int[] pos = gameData.get("stones1").asIntArray();
        user1Stones = new Stone[7];
        for (int i = 0; i < 7; i++) {
            Stone s1 = new Stone(i, 1, fieldSize * 0.25f, board);
            user1Stones[i] = s1;
            s1.setField(fields[pos[i]], false, 0);
        }

        pos = gameData.get("stones2").asIntArray();
        user2Stones = new Stone[7];
        for (int i = 0; i < 7; i++) {
            Stone s2 = new Stone(i, 2, fieldSize * 0.25f, board);
            user2Stones[i] = s2;
            s2.setField(fields[pos[i]], false, 0);
        }

        // Undoes opponent moves from last to first: each mover goes back to "from", its captured
        // stones back to "to", and the dice take each throw in turn, so the earliest throw stays
        // shown.
        if (gameData.has("opp")) {
            JsonValue opp = gameData.get("opp");
            for (int i = opp.size - 1; i > -1; i--) {
                JsonValue move = opp.get(i);

                if (move.has("dice")) {
                    int[] diceVals = move.get("dice").asIntArray();
                    for (int j = 0; j < 4; j++)
                        dice[j].updateVal(diceVals[j] + 1);
                }
                else {
                    if (move.has("from")) {
                        int id = move.getInt("id"), from = move.getInt("from");
                        if (game.index == 2)
                            user1Stones[id].setField(fields[from], false, 0);
                        else
                            user2Stones[id].setField(fields[from], false, 0);

                        if (move.has("capture")) {
                            int to = move.getInt("to");
                            int[] capture = move.get("capture").asIntArray();
                            for (int j = 0; j < capture.length; j++) {
                                // Captured stones are the local player's, chosen by the same index
                                // test as in onShown.
                                if (game.index == 1)
                                    user1Stones[capture[j]].setField(fields[to], false, 0);
                                else
                                    user2Stones[capture[j]].setField(fields[to], false, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A square, touchable field whose id is its index in fields; dimmed fields draw a darker
     * background than fieldColor.
     */
    private class Field extends Container {
        public int id;
        public boolean hilighted = false;
        public boolean dimmed = false;

        public Field(int id, float size, boolean dimmed) {
            this.id = id;
            this.dimmed = dimmed;
            setTouchable(Touchable.enabled);
            setTransform(false);

            setWidth(size);
            setHeight(size);

            RoundedRectangle bg = new RoundedRectangle(data.atlas);
            if (dimmed) //Start and finish areas
                bg.setColor(0, 0, 0, 0.2f);
            else
                bg.setColor(fieldColor);
            // Uses the outer fieldSize, which createBoard sets before creating any field.
            bg.setRadius(Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f));
            setBackground(bg);
        }

        /**
         * Kills any running tween on the background first, then fades the r, g, b and alpha over
         * 0.2 s to COLOR_ENABLED when turned on, or back to fieldColor when turned off (alpha 0.2
         * for dimmed fields, matching the constructor). Turning a field on also plays the UI
         * button animation.
         */
        public void hilight(boolean value) {
            RoundedRectangle bg = (RoundedRectangle) getBackground();
            tweens.killTarget(bg);

            Tween.to(bg, 0, 0.2f)
                    .target((value ? UI.COLOR_ENABLED : fieldColor).r, (value ? UI.COLOR_ENABLED : fieldColor).g, (value ? UI.COLOR_ENABLED : fieldColor).b)
                    .start(tweens);
            Tween.to(bg, 1, 0.2f)
                    .target(value || !dimmed ? (value ? UI.COLOR_ENABLED : fieldColor).a : 0.2f)
                    .start(tweens);

            hilighted = value;

            if (value)
                ui.animateButton(this, true);
        }
    }

    private class Stone {
        public int id, color;
        public Field field;
        private Image img;

        /**
         * Color 1 takes color1 and any other value takes color2; the image is added to the given
         * group.
         */
        public Stone(int id, int color, float size, Group group) {
            this.id = id;
            this.color = color;

            img = new Image(data.atlas.findRegion("circle"));
            img.setColor(color == 1 ? color1 : color2);
            img.setSize(size, size);
            group.addActor(img);
        }

        /**
         * Adds a random offset of up to half a field to a 0.125 inset. The stone is a quarter
         * field, so it stays within 0.875 of the field and stacked stones scatter.
         */
        public void setField(Field f, boolean anim, float delay) {
            field = f;
            setPosition(f.getX() + fieldSize * 0.125f + Util.randomFloat(0, fieldSize * 0.5f), f.getY() + fieldSize * 0.125f + Util.randomFloat(0, fieldSize * 0.5f), anim, delay);
        }

        /**
         * Animated moves kill the previous tween and bring the image to the front before a 0.5 s
         * Quint in-out tween to (x, y) after delay; otherwise the image jumps there.
         */
        public void setPosition(float x, float y, boolean anim, float delay) {
            if (anim) {
                tweens.killTarget(img);

                img.toFront();
                Tween.to(img, 7, 0.5f)
                        .target(x, y)
                        .ease(Quint.INOUT)
                        .delay(delay)
                        .start(tweens);
            }
            else
                img.setPosition(x, y);
        }
    }
}
