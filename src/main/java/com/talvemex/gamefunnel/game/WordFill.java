/*
 * Runs a crossword-style fill-in game on a letter grid with a one-cell border. createBoard lays
 * out Field cells from gameData "fields", records the known letters in fieldData and indexes each
 * run of letters as a horizontal or vertical word. Clicking a letter cell selects a word that
 * still holds a "*" blank, the keyboard writes letters into it cell by cell, and the guess button
 * sends the word through game.sendData; the per-cell results turn cells green or revert them.
 * Moves listed under "opp" are first applied silently by createBoard and then replayed as timed
 * tweens in onShown, so the board must already be built by resize. Selection state (selection,
 * selectionIndex, selectedField, forceVerticalSelect) is shared by the keyboard handlers, the
 * buttons and the cell click listeners, and all animation runs on the shared TweenManager.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Keyboard;

public class WordFill extends GameLogic {

    /**
     * Grid of cells rebuilt by createBoard; it sits above the keyboard inside table.
     */
    private Table board;
    /**
     * Each background is the atlas "solid" sprite with its own tint from init: bgGreen uses
     * UI.COLOR_ENABLED, bgGray is opaque white, bgBlack is opaque black and bgBlackTransparent is
     * black at 0.2 alpha and marks letter cells.
     */
    private SpriteDrawable bgGreen;
    private SpriteDrawable bgBlack;
    private SpriteDrawable bgBlackTransparent;
    private SpriteDrawable bgGray;
    /**
     * Every cell in row-major order, so the cell at (x, y) sits at index y*sizeX+x; getField
     * depends on this order.
     */
    private Array<Field> containers;
    /**
     * Each entry holds one word's cells in reading order, as filled by setWord; a crossing cell
     * can belong to one word from each list.
     */
    private Array<Array<Field>> horizontalWords;
    private Array<Array<Field>> verticalWords;

    /**
     * Makes selectWord choose the vertical word through a cell that also has a horizontal one;
     * picking a different cell or deselect clears it.
     */
    private boolean forceVerticalSelect = false;
    /**
     * Cell clicked last, compared in selectWord and in the click listener to detect a repeated
     * click on the same cell.
     */
    private Field selectedField;
    /**
     * Word being edited, one of the arrays held in horizontalWords or verticalWords, or null when
     * nothing is selected.
     */
    private Array<Field> selection;
    /**
     * Cursor into selection, from 0 to selection.size; a value equal to size means the cursor has
     * passed the last cell.
     */
    private int selectionIndex;
    /**
     * Both include the border, so each is two more than the game's width or height.
     */
    private int sizeX, sizeY;
    private float fieldSize;
    /**
     * Letters currently known for each cell, "" for empty cells. Field.reset and reverted guesses
     * restore cells to these values, and correct results write into it.
     */
    private String[][] fieldData;

    /**
     * Cell of the last reveal entry in "opp", or -1 when there is none; onShown shows "*" there
     * instead of the stored letter when it undoes a wrong opponent letter.
     */
    private int revealX = -1, revealY = -1;

    private Keyboard keyboard;
    private Table table;
    /**
     * Table Y captured in onShown, used by setExtend as its base.
     */
    private float tableY;

    private TextButton resetBtn;
    private TextButton guessBtn;

    @Override
    public void init(Game game, Data data, UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);

        Sprite s = data.atlas.createSprite("solid");
        s.setColor(UI.COLOR_ENABLED);
        bgGreen = new SpriteDrawable(s);

        s = data.atlas.createSprite("solid");
        s.setColor(new Color(1,1,1,1f));
        bgGray = new SpriteDrawable(s);

        s = data.atlas.createSprite("solid");
        s.setColor(Color.BLACK);
        bgBlack = new SpriteDrawable(s);

        s = data.atlas.createSprite("solid");
        s.setColor(new Color(0,0,0,0.2f));
        bgBlackTransparent = new SpriteDrawable(s);

        horizontalWords = new Array<Array<Field>>();
        verticalWords = new Array<Array<Field>>();
        selectionIndex = 0;

        table = new Table();
        board = new Table();

        table.add(board).grow().padTop(UI.MARGIN);

        keyboard = new Keyboard(data, ui, new Keyboard.KeyboardListener() {
            @Override
            public void onKey(Character character) {
                if(selection == null) {
                    ui.showError(data.getString("game.wfill.none")); return;
                }

                if(selectionIndex > selection.size-1) {
                    // Selection full
                    return;
                }

                // Writes into the cell under the cursor whether it held "*" or a known letter,
                // then moves the highlight on. Example: in a 3-cell word after two keys the cursor
                // is 2 and the third cell is highlighted; a third key moves the cursor to 3 and
                // leaves no cell highlighted.
                Field current = selection.get(selectionIndex);
                current.set(character.toString(), true);
                current.setHilighted(false);

                selectionIndex++;
                if(selectionIndex > selection.size) {
                    selectionIndex = selection.size;
                }

                if(selectionIndex < selection.size) {
                    selection.get(selectionIndex).setHilighted(true);
                }
            }

            @Override
            public void onBackspace() {
                if(selection == null) {
                    ui.showError(data.getString("game.wfill.none")); return;
                }

                // Clears the cell under the cursor back to its fieldData value, then steps back
                // one, clamped at 0. Example: in a 4-cell word with two letters typed the cursor
                // is 2, so the first backspace resets cell 2, which is unchanged, and highlights
                // cell 1; the next one resets cell 1.
                if(selectionIndex < selection.size) {
                    Field current = selection.get(selectionIndex);
                    current.setHilighted(false);
                    current.reset();
                    selectionIndex--;
                    if(selectionIndex < 0) {
                        selectionIndex = 0;
                    }
                    selection.get(selectionIndex).setHilighted(true);
                } else {
                    // With the cursor past the end, this only moves the highlight back to the last
                    // cell without clearing it; the next backspace clears that cell.
                    Field last = selection.get(selection.size-1);
                    last.setHilighted(true);
                    selectionIndex = selection.size-1;
                }
            }
        }, null, null, true);

        table.row();
        table.add(keyboard).fill().padTop(UI.MARGIN*2);

        stage.addActor(table);

        guessBtn = ui.createTextButton(data.getString("game.wfill.btn_guess"), UI.STYLE.BLACK, new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(selection == null) {
                    ui.showError(data.getString("game.wfill.none")); return;
                }

                // Joins the cell values in order; a remaining "*" means an unfilled blank and
                // stops the guess before anything is sent.
                String word = "";
                for(Field c: selection) {
                    if(c.value.equals("*")) {
                        ui.showError(data.getString("game.wfill.incomplete")); return;
                    }
                    word = word+c.value;
                }
                // Orientation comes from the first two cells: the same posX means a vertical word,
                // sent as v = 1. This needs a selection of at least two cells. x and y are grid
                // coordinates, border included.
                final Field first = selection.get(0);
                Field second = selection.get(1);

                JsonValue json = new JsonValue(JsonValue.ValueType.object);
                json.addChild("x", new JsonValue(first.posX));
                json.addChild("y", new JsonValue(first.posY));
                json.addChild("v", new JsonValue(first.posX == second.posX ? 1 : 0));
                json.addChild("word", new JsonValue(word));
                game.sendData(json, new Util.DataCallback() {
                    @Override
                    public void callback(int state, JsonValue dataReceived) {
                        // State 1 is success. The selection is cleared without reset, so the typed
                        // letters stay on screen until the per-cell results below correct them.
                        if(state == 1) {
                            deselect(false);
                            JsonValue results = dataReceived.get("result");
                            for(int i = 0; i < results.size; i++) {
                                // Each result is [x, y, letter, correct]. A correct letter is
                                // stored in fieldData so later resets keep it; a wrong one is
                                // replaced after 0.5 s by the fieldData value unless the cell
                                // already shows it.
                                JsonValue rx = results.get(i);
                                int x = rx.getInt(0);
                                int y = rx.getInt(1);
                                String letter = rx.getString(2);
                                int correct = rx.getInt(3);
                                final Field f = getField(x, y);
                                if (correct == 1) {
                                    fieldData[y][x] = letter;
                                    f.green();
                                } else {
                                    // Reset letter
                                    final int finalY = y, finalX = x;
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            if (!f.value.equals(fieldData[finalY][finalX])) {
                                                f.set(fieldData[finalY][finalX], true);
                                            }
                                        }
                                    }).delay(0.5f).start(tweens);
                                }
                            }
                            // A server reveal appears at 1 s, after the 0.5 s reverts, and the
                            // turn ends at 1.75 s. Without a reveal the turn ends at 0.75 s, but
                            // only when the game is over; otherwise onEndTurn is not called here.
                            final boolean ended = dataReceived.getBoolean("ended");
                            if(dataReceived.has("reveal")) {
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        JsonValue rx = dataReceived.get("reveal");
                                        int x = rx.getInt(0);
                                        int y = rx.getInt(1);
                                        String letter = rx.getString(2);
                                        Field f = getField(x, y);
                                        f.set(letter, true);
                                        f.white();
                                    }
                                }).delay(1f).start(tweens);
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        game.onEndTurn(ended);
                                    }
                                }).delay(1.75f).start(tweens);
                            } else if(ended) {
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        game.onEndTurn(ended);
                                    }
                                }).delay(0.75f).start(tweens);
                            }
                        } else {
                            // Error code 1 names the rejected word by replacing %1 with the
                            // returned "word"; other codes show no message, and a reply without a
                            // code shows the generic turn failure.
                            if(dataReceived != null && dataReceived.has("code")) {
                                int code = dataReceived.getInt("code");
                                if(code == 1) {
                                    ui.showError(data.getString("game.wfill.invalid_word").replace("%1", dataReceived.getString("word")));
                                }
                            } else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });

        resetBtn = ui.createTextButton(data.getString("game.wfill.btn_reset"), UI.STYLE.BLACK, new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Puts every selected cell back to its fieldData value and drops the selection.
                deselect(true);
            }
        });

    }

    @Override
    public void onEndTurn(boolean ended) {
        // Hides the keyboard with a tween once the turn is over.
        keyboard.hide(tweens);
    }

    @Override
    public void onShow() {
        // Adds the two buttons built in init to the footer.
        ui.getFooter().addButton(resetBtn, null, 0.25f);
        ui.getFooter().addButton(guessBtn, null, 0.25f);
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Captures the table's resting Y for setExtend. While opponent moves replay, screen-stage
        // input is disabled; the final tween enables it again.
        tableY = table.getY();

        if(gameData.has("opp")) {
            final float endDelay = 0;

            JsonValue opp = gameData.get("opp");

            ui.enableScreenStage(false);

            float time = 0;
            // time accumulates the schedule. An entry of two numbers and a string is a reveal
            // shown 0.25 s after the current time, without advancing time; any other entry is a
            // list of [x, y, letter, correct] placements.
            for(int i = 0; i < opp.size; i++) {
                final JsonValue value = opp.get(i);

                final Array<Field> fields = new Array<Field>();

                if(value.size == 3 && value.get(0).isNumber() && value.get(1).isNumber() && value.get(2).isString()) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            int x = value.getInt(0);
                            int y = value.getInt(1);
                            String c = value.getString(2);
                            Field field = getField(x, y);
                            field.set(c, true);
                            field.white();
                        }
                    }).delay(0.25f + time).start(tweens);
                } else {
                    // Letters appear 0.15 s apart. value.get(k) and fields.get(k) pair up later
                    // because both follow the same order.
                    for(int j = 0; j < value.size; j++) {
                        JsonValue data = value.get(j);
                        int x = data.getInt(0);
                        int y = data.getInt(1);
                        String c = data.getString(2);
                        final Field field = getField(x, y);
                        final String val = c;
                        fields.add(field);
                        time += 0.15f;
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                field.set(val, true);
                            }
                        }).delay(time).start(tweens);
                    }

                    // 0.25 s after the last letter the cells are marked. Correct ones turn green;
                    // wrong ones revert after a further 0.5 s to fieldData, except the last reveal
                    // cell, which reverts to "*".
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int j, BaseTween<?> baseTween) {
                            for(int k = 0; k < fields.size; k++) {
                                final Field f = fields.get(k);
                                final JsonValue json = value.get(k);
                                int correct = json.getInt(3);
                                if(correct == 1) {
                                    f.green();
                                } else {
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            int x = json.getInt(0);
                                            int y = json.getInt(1);
                                            String c = fieldData[y][x];
                                            if(!f.value.equals(c)) {
                                                f.set(x == revealX && y == revealY ? "*" : c, true);
                                            }
                                        }
                                    }).delay(0.5f).start(tweens);
                                }
                            }
                        }
                    }).delay(0.25f+time).start(tweens);

                    // A 1 s pause separates entries but is not added after the last one.
                    if(i < opp.size-1) {
                        time += 1;
                    }
                }

            }

            // Example: one entry of three letters places them at 0.15, 0.30 and 0.45 s, marks them
            // at 0.70 s and finishes at 0.45+0.75 = 1.20 s. If time is still 0, as when every
            // entry is a reveal, the finish runs without delay, ahead of any reveal set for 0.25
            // s.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    ui.enableScreenStage(true);
                    if(callback != null) {
                        callback.callback();
                    }
                }
            }).delay(time > 0 ? time+0.75f : endDelay).start(tweens);

        } else {
            // Without opponent moves the callback runs at once.
            if(callback != null) {
                callback.callback();
            }
        }
    }

    @Override
    public float getExtraExtend() {
        return keyboard.getHeight() + UI.MARGIN;
    }

    @Override
    public void setExtend(float e) {
        super.setExtend(e);
        // Moves the table down by half the extension, measured from tableY; until onShown has run,
        // tableY is still 0.
        table.setY(tableY-e*.5f);
    }

    @Override
    public void resize(float width, float height, boolean recreate) {
        // The table always takes the new size. Only recreate rebuilds the board, which reloads
        // every cell from gameData, so letters typed but not sent are not carried over.
        table.setSize(width, height);
        if(recreate) {
            createBoard(width, height);
        }
    }

    @Override
    public void setX(float v) {
        table.setX(v);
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

    /**
     * With reset true, typed letters revert to fieldData; with false they stay on screen. Nothing
     * happens when no word is selected.
     */
    private void deselect(boolean reset) {
        if(selection != null) {
            for(Field c: selection) {
                if (reset) {
                    c.reset();
                }
                c.setSelected(false);
                c.setHilighted(false);
            }
            selectedField = null;
            selection = null;
            forceVerticalSelect = false;
        }
    }

    /**
     * Rebuilds the grid from gameData: lays out the cells, fills fieldData, indexes words and
     * pre-applies opponent moves for onShown to animate. fieldSize must be set before any Field is
     * created, because each Field sizes itself from it.
     */
    private void createBoard(float width, float height) {
        board.clearChildren();

        JsonValue fields = gameData.get("fields");
        sizeX = gameData.getInt("width")+2;
        sizeY = gameData.getInt("height")+2;
        int s = Math.max(sizeX, sizeY);
        float d = UI.DENSITY;
        // Example with d = 2, a margin of 10, width 480, height 800 and s = 7: topHeight =
        // 390/10*4+20+10 = 186. The width limit is (480-20-12)/7 = 64 and the height limit is
        // (800-186-30-12)/7 ≈ 81.7, so fieldSize is 64.
        float topHeight = (width-d*9*5)/10f*4+d*10+UI.MARGIN;
        float mx = UI.MARGIN*2;
        float my = UI.MARGIN*3;
        fieldSize = Math.min((width-mx-(s-1)*d)/s, (height-topHeight-my-(s-1)*d)/s);

        containers = new Array<Field>(sizeX*sizeY);

        // Letter grid, empty cells are ""
        fieldData = new String[sizeY][sizeX];

        for(int y = 0; y < sizeY; y++) {
            fieldData[y] = new String[sizeX];
            for(int x = 0; x < sizeX; x++) {
                fieldData[y][x] = "";
            }
        }

        // Each entry is [x, y, vertical, letters]. Coordinates shift by 1 into the bordered grid,
        // so (0, 0) becomes cell (1, 1). A flag of 1 writes the letters downward and any other
        // value writes them rightward; where two words share a cell, the later entry's letter is
        // kept.
        for(int i = 0; i < fields.size; i++) {
            JsonValue field = fields.get(i);
            int x = field.getInt(0)+1;
            int y = field.getInt(1)+1;
            String v = field.getString(3);
            int l = v.length();

            if(field.getInt(2) == 1) {
                for(int w = 0; w < l; w++) {
                    fieldData[y+w][x] = Character.toString(v.charAt(w));
                }
            } else {
                for(int w = 0; w < l; w++) {
                    fieldData[y][x+w] = Character.toString(v.charAt(w));
                }
            }
        }

        // Create fields
        for(int y = 0; y < sizeY; y++) {
            for(int x = 0; x < sizeX; x++) {
                // Letter cells get bgBlackTransparent, empty cells beside a letter get bgBlack,
                // and other empty cells get no background.
                Field container = new Field(x, y, fieldData[y][x]);
                container.setBackground(fieldData[y][x].equals("") ? hasNeigbour(container, sizeX, sizeY, fields) ? bgBlack : null : bgBlackTransparent);
                board.add(container).space(d).size(fieldSize);
                containers.add(container);
            }
            board.row();
        }

        // Blackens any cell whose four neighbours all have bgBlack. Backgrounds change during this
        // same pass, so a cell blackened here counts for cells checked after it. Edge cells never
        // qualify, since a missing neighbour fails the test.
        for(Field field: containers) {
            if(isGap(field)) {
                field.setBackground(bgBlack);
            }
        }

        // Index words
        horizontalWords.clear();
        verticalWords.clear();

        // Visiting cells in row-major order means each run is indexed from the first of its cells
        // reached.
        for(Field field: containers) {
            setWord(field);
        }

        // Apply opponent moves
        if(gameData.has("opp")) {
            // Applied without animation. A reveal entry shows "*" while its letter goes into
            // fieldData, and correctly placed letters are set to "*" so onShown can display them.
            // Opp coordinates are used as grid coordinates directly, without the +1 shift.
            JsonValue opp = gameData.get("opp");
            for(int i = 0; i < opp.size; i++) {
                JsonValue value = opp.get(i);
                if(value.size == 3 && value.get(0).isNumber() && value.get(1).isNumber() && value.get(2).isString()) {
                    revealX = value.getInt(0);
                    revealY = value.getInt(1);
                    getField(revealX, revealY).set("*", true);
                    fieldData[revealY][revealX] = value.getString(2);
                } else {
                    for(int j = 0; j < value.size; j++) {
                        JsonValue data = value.get(j);
                        int x = data.getInt(0);
                        int y = data.getInt(1);
                        int correct = data.getInt(3);
                        Field field = getField(x, y);
                        if(correct == 1) {
                            field.set("*", false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when all four neighbours exist and have bgBlack.
     */
    private boolean isGap(Field field) {
        int x = field.posX;
        int y = field.posY;
        Field left = getField(x-1, y);
        Field right = getField(x+1, y);
        Field up = getField(x, y-1);
        Field down = getField(x, y+1);
        return left != null && left.getBackground() == bgBlack &&
                right != null && right.getBackground() == bgBlack &&
                up != null && up.getBackground() == bgBlack &&
                down != null && down.getBackground() == bgBlack;
    }

    /**
     * Checks fieldData of the four orthogonal neighbours within the grid bounds; diagonal letters
     * do not count.
     */
    private boolean hasNeigbour(Field field, int sizeX, int sizeY, JsonValue fields) {
        int x = field.posX;
        int y = field.posY;
        if(x > 0 && !fieldData[y][x-1].equals("")) return true;
        if(x < sizeX-1 && !fieldData[y][x+1].equals("")) return true;
        if(y > 0 && !fieldData[y-1][x].equals("")) return true;
        if(y < sizeY-1 && !fieldData[y+1][x].equals("")) return true;
        return false;
    }

    /**
     * Indexes the run through a letter cell that is in no word yet, extending both ways until an
     * empty cell or the grid edge. Example: for CAT across (1..3, 2), visiting (1, 2) finds A to
     * its right, so (2, 2) and (3, 2) are appended, and the later visits to those cells return
     * early.
     */
    private void setWord(Field field) {
        if(field.value.equals("")) {
            return;
        }

        if(getWord(field, false) != null) {
            return;
        }

        if(getWord(field, true) != null) {
            return;
        }

        Array<Field> word = new Array<Field>();
        int x = field.posX;
        int y = field.posY;
        word.add(field);
        Field before = getField(x-1, y);
        Field after = getField(x+1, y);
        // Horizontal whenever a letter sits directly left or right; otherwise the cell is read as
        // part of a vertical word, even when it has no letter above or below.
        boolean vertical = (before == null || before.value.equals("")) && (after == null || after.value.equals(""));

        // Walking back inserts each cell at the front, so the word stays in top-to-bottom or
        // left-to-right order.
        if(vertical) {
            y--;
            before = getField(x, y);
            while(before != null && !before.value.equals("")) {
                word.insert(0, before);
                y--;
                before = getField(x, y);
            }
        } else {
            x--;
            before = getField(x, y);
            while(before != null && !before.value.equals("")) {
                word.insert(0, before);
                x--;
                before = getField(x, y);
            }
        }

        x = field.posX;
        y = field.posY;

        if(vertical) {
            y++;
            after = getField(x, y);
            while(after != null && !after.value.equals("")) {
                word.add(after);
                y++;
                after = getField(x, y);
            }
        } else {
            x++;
            after = getField(x, y);
            while(after != null && !after.value.equals("")) {
                word.add(after);
                x++;
                after = getField(x, y);
            }
        }

        if(vertical) {
            verticalWords.add(word);
        } else {
            horizontalWords.add(word);
        }
    }

    /**
     * Scans by identity and returns the first word holding the cell, or null.
     */
    private Array<Field> getWord(Field field, boolean vertical) {
        Array<Array<Field>> words = vertical ? verticalWords : horizontalWords;
        for(Array<Field> word: words) {
            for(Field w: word) {
                if(w == field) {
                    return word;
                }
            }
        }
        return null;
    }

    /**
     * A word is selectable only while some cell still shows "*".
     */
    private boolean canSelect(Array<Field> word) {
        for(Field letter: word) {
            if(letter.value.equals("*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the horizontal word. On a repeated click the listener flips forceVerticalSelect
     * first, so clicks alternate between the two words; clicking another cell of the word already
     * selected forces vertical. If the chosen word has no blank, the vertical one is tried; if
     * that has none either, the click is ignored and the old selection stays.
     */
    private void selectWord(Field field) {
        if(selectedField != field) {
            forceVerticalSelect = false;
        }

        Array<Field> word = getWord(field, false);
        if(word == null) {
            word = getWord(field, true);
        }
        if(word == null) {
            return;
        }

        if(word == selection && !forceVerticalSelect) {
            forceVerticalSelect = true;
        }
        if(forceVerticalSelect) {
            Array<Field> vword = getWord(field, true);
            if(vword != null) {
                word = vword;
            }
        }

        if(!canSelect(word)) {
            Array<Field> vword = getWord(field, true);
            if(vword != null) {
                word = vword;
            }
            if(!canSelect(word)) {
                return;
            }
        }

        // Cells of the previous word are reset to fieldData, which discards its unsent letters.
        if(selection != null) {
            for(Field c: selection) {
                c.reset();
                c.setSelected(false);
                c.setHilighted(false);
            }
        }

        selectedField = field;
        selectionIndex = 0;

        selection = word;
        for(Field c: selection) {
            c.setSelected(true);
        }
        // The cursor starts on the first cell.
        selection.get(0).setHilighted(true);

    }

    /**
     * Returns null outside the grid. Example with sizeX 7: (2, 3) maps to index 3*7+2 = 23.
     */
    private Field getField(int x, int y) {
        if(x < 0 || x > sizeX-1 || y < 0 || y > sizeY-1) {
            return null;
        }

        return containers.get(y*sizeX+x);
    }

    /**
     * One grid cell showing a letter glyph from the atlas region "char_" plus the upper-case
     * value. value is what the cell currently shows: "" for an empty cell, "*" for a blank.
     */
    public class Field extends Container<Image> {

        public boolean selected = false;
        public boolean hilighted = false;
        public int posX, posY;

        public String value;

        private Image image;

        public Field(int x, int y, String value) {
            super();
            posX = x;
            posY = y;
            this.value = value;

            // Only letter cells get an image and a click listener; empty cells stay untouchable
            // and have no image.
            if(!value.equals("")) {

                set(value, false);

                setTouchable(Touchable.enabled);

                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (selectedField == Field.this) {
                            forceVerticalSelect = !forceVerticalSelect;
                        }
                        selectWord(Field.this);
                    }
                });
            }

            // The glyph's preferred size is 70% of the cell size.
            prefSize(fieldSize*0.7f, fieldSize*0.7f);

        }

        /**
         * Tints the glyph with UI.COLOR_ENABLED, then after 0.5 s starts a 0.25 s tween of type 5
         * on it toward 0, 0, 0. Cells without an image are left alone.
         */
        public void green() {
            if(image != null) {
                image.setColor(UI.COLOR_ENABLED);
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        Tween.to(image, 5, 0.25f).target(0, 0, 0).start(tweens);
                    }
                }).delay(0.5f).start(tweens);
            }
        }

        /**
         * Same sequence as green, starting from white.
         */
        public void white() {
            if(image != null) {
                image.setColor(Color.WHITE);
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        Tween.to(image, 5, 0.25f).target(0, 0, 0).start(tweens);
                    }
                }).delay(0.5f).start(tweens);
            }
        }

        /**
         * Restores the fieldData value, animating only when the shown value differs.
         */
        public void reset() {
            String value = fieldData[posY][posX];
            if(!this.value.equals(value)) {
                set(value, true);
            }
        }

        /**
         * value changes at once, while the picture catches up after the animation.
         */
        public void set(final String value, boolean anim) {
            this.value = value;

            // Stopping running tweens on the image keeps a pending callback from an earlier set
            // from swapping in an older glyph.
            tweens.killTarget(image);
            final boolean blank = value.equals("*");

            // A 0.1 s Back.IN tween of type 2 toward 0 runs first. In its callback a letter swaps
            // the region and tweens back to 1 with Back.OUT, while "*" stays at 0. The first call
            // always takes the else branch, because the image does not exist yet.
            if(anim && image != null) {
                image.setOrigin(Align.center);
                Tween.to(image, 2, 0.1f).target(0).ease(Back.IN).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        if (!blank) {
                                ((TextureRegionDrawable) image.getDrawable()).setRegion(data.atlas.findRegion("char_" + value.toUpperCase()));
                                image.invalidate();

                                Tween.to(image, 2, 0.1f).target(1).ease(Back.OUT).start(tweens);
                        }
                        }
                    }).start(tweens);
            } else {
                // A blank is created with the "char_A" region at scale 0, so no glyph shows.
                if (image == null) {
                    image = new Image(data.atlas.findRegion("char_" + (blank ? "A" : value.toUpperCase())));
                    image.setScaling(Scaling.fit);
                    image.setColor(Color.BLACK);
                    setActor(image);
                    if (blank) {
                        image.setScale(0);
                    }
                } else {
                    ((TextureRegionDrawable) image.getDrawable()).setRegion(data.atlas.findRegion("char_" + (blank ? "A" : value.toUpperCase())));
                    image.invalidate();

                    if (blank) {
                        image.setScale(0);
                    }
                }
            }
        }

        /**
         * The last flag set to true picks the background; clearing one flag falls back to the
         * other, then to bgBlackTransparent.
         */
        public void setSelected(boolean v) {
            selected = v;
            if(v) {
                setBackground(bgGreen);
            } else {
                setBackground(hilighted ? bgGray : bgBlackTransparent);
            }
        }

        public void setHilighted(boolean v) {
            hilighted = v;
            if(v) {
                setBackground(bgGray);
            } else {
                setBackground(selected ? bgGreen : bgBlackTransparent);
            }
        }

    }

}
