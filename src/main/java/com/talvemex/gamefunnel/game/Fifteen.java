/*
 * Runs a two-player game on a 3x3 board with nine numbered tiles. Tiles not yet on the board sit
 * in a two-row bar underneath it. The player drags one tile onto a free field, and the place
 * button sends that tile's grid position and number through game.sendData. Board state comes from
 * gameData: its fields array locks tiles that were already played, and an opp entry replays the
 * opponent's last move as a delayed animation in onShown. init must run before resize, because
 * createBoard uses content, bgLight and the flags that init sets. The tiles share the placed,
 * field and lock state, and updateBar and updateLabels re-read that state after every change.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Fifteen extends GameLogic {

    /**
     * Parent of every field, tile and label. createBoard rebuilds it, and setX, setPosition and
     * setExtend move it as a whole.
     */
    private Group content;
    /**
     * Translucent background shared by every Field; createBoard sets its corner radius for each
     * layout.
     */
    private RoundedRectangle bgLight;

    /**
     * Indexed by number - 1, so tiles[0] holds tile 1.
     */
    private Tile[] tiles;
    /**
     * Row-major, so the field at grid (x, y) is at fields[y * gridSize + x].
     */
    private Field[] fields;
    private TextButton placeBtn;
    private TextButton resetBtn;

    /**
     * The one tile the player has dropped on a free field this turn, or null; the place button
     * sends this tile.
     */
    private Tile placed;

    /**
     * Sixteen line-sum labels, created only when showLabels is set.
     */
    private Label[] labels;

    /**
     * Content y captured in onShown; setExtend offsets from this value instead of accumulating.
     */
    private float contentY;

    private int gridSize = 3;

    private float spacing;
    private float tileSize;

    /**
     * When set, tiles are coloured by parity and each player may drag only one parity (see Tile).
     */
    private boolean oddeven = false;
    private boolean showLabels = false;
    /**
     * True when every field of the loaded board is empty; the Tile constructor reads it to
     * restrict tile 5.
     */
    private boolean isstart = false;
    /**
     * Set once onShown has animated the opponent's tile, so a later createBoard places that tile
     * directly.
     */
    private boolean oppShown = false;

    public Fifteen() {
        icon1 = "square";
        icon2 = "square";
        showScore = false;
    }

    /**
     * Builds the objects that survive relayouts, namely the content group, the shared field
     * background and both footer buttons, and reads the two game variables. The tiles and fields
     * themselves come later, from createBoard.
     */
    @Override
    public void init(final Game game, final Data data, final UI ui, TweenManager t) {
        super.init(game, data, ui, t);
        oppShown = false;

        bgLight = new RoundedRectangle(data.atlas);
        bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);

        content = new Group();
        content.setTransform(false);
        stage.addActor(content);

        // Refuses to send anything until a tile has been dropped on the board. Otherwise it posts
        // x, y and n for that tile.
        placeBtn = ui.createTextButton(data.getString("game.ftn.place_btn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (placed == null) {
                    ui.showError(data.getString("game.ftn.error"));
                    return;
                }

                JsonValue send = new JsonValue(JsonValue.ValueType.object);
                send.addChild("x", new JsonValue(placed.field.posX));
                send.addChild("y", new JsonValue(placed.field.posY));
                send.addChild("n", new JsonValue(placed.number));

                game.sendData(send, new Util.DataCallback() {
                    @Override
                    public void callback(int status, JsonValue json) {
                        // Status 1 is treated as an accepted turn; any other status only shows an
                        // error and leaves the tile in place.
                        if (status == 1) {

                            // Streak entries index tiles directly as zero-based positions, unlike
                            // the one-based n of a move.
                            if (json.has("streak")) {
                                int[] s = json.get("streak").asIntArray();
                                for (int i = 0; i < s.length; i++) {
                                    tiles[s[i]].setStreak();
                                }
                            }

                            game.onEndTurn(json.getBoolean("ended"));
                        } else {
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        // Undoes the tentative placement: every unlocked tile loses its field and slides back into
        // the bar.
        resetBtn = ui.createTextButton(data.getString("game.ftn.reset_btn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (placed != null) {
                    placed.field = null;
                    placed = null;
                }

                for (Tile t : tiles) {
                    if (t.lock == null)
                        t.field = null;
                }

                updateBar(true);

                updateLabels();
            }
        });

        oddeven = game.getGameVars().getInt("oddeven") == 1;

        showLabels = (game.getGameVars().getInt("labels") == 1);
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend );
        // Half of the extra extend lowers the board; for example, extend 100 moves content 50
        // below contentY.
        content.setY(contentY - extend * 0.5f);
    }

    @Override
    public void onShow() {
        Footer footer = ui.getFooter();
        footer.addButton(resetBtn, null, 0.25f);
        footer.addButton(placeBtn, null, 0.25f);
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // The y is captured here, after layout, so that setExtend has a stable base.
        contentY = content.getY();

        // The screen stage stays disabled while the opponent's tile is animated in, so the player
        // cannot drag during the replay.
        if (gameData.has("opp")) {
            oppShown = true;
            ui.enableScreenStage(false);
            final JsonValue opp = gameData.get("opp");
            int px = opp.getInt("x");
            int py = opp.getInt("y");
            int pn = opp.getInt("n");
            // n is one-based, so tile n is tiles[n - 1]; for example, x 2 and y 1 give fields[5].
            Tile t = tiles[pn - 1];

            Field f = fields[py * gridSize + px];
            t.moveTo(f.getX(), f.getY(), true, true);
            // Once locked, the tile counts in the label sums and is skipped by the bar, by reset
            // and by drops.
            t.lock = f;

            // The opponent's colour is the one not assigned to this player's index.
            t.setColor(game.index == 1 ? 2 : 1);

            // The bar is laid out again without the tile that just left it, and the remaining
            // tiles animate to close the gap.
            updateBar(true);

            t.toFront();

            // The 0.6 s delay matches the elastic move duration in moveTo, so streaks and labels
            // update after the tile lands.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    if (opp.has("streak")) {
                        int[] s = opp.get("streak").asIntArray();
                        for (int i1 = 0; i1 < s.length; i1++) {
                            tiles[s[i1]].setStreak();
                        }
                    }

                    updateLabels();

                    ui.enableScreenStage(true);
                    if (callback != null) {
                        callback.callback();
                    }
                }
            }).delay(0.6f).start(tweens);
        } else {
            if (callback != null) {
                callback.callback();
            }
        }
    }

    @Override
    public void resize(float gameWidth, float gameHeight, boolean boardResize) {
        // The whole board is recreated on every resize, and tile placement is restored from
        // gameData.
        content.setSize(gameWidth, gameHeight);

        createBoard(gameWidth, gameHeight);
    }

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
     * Sizes tiles to fit both the width and the height. It then builds nine fields and nine tiles
     * from gameData's fields array and moves every tile already played onto its field. The
     * remaining tiles are laid out in the bar, and the sum labels are added if they are enabled.
     */
    private void createBoard(final float gameWidth, final float gameHeight) {
        content.clearChildren();

        final JsonValue jsonFields = gameData.get("fields");

        fields = new Field[9];
        tiles = new Tile[9];

        // The width of "100" reserves room for a sum label on each side of the board.
        float numberWidth = ui.textWidth("100", UI.STYLE.BLACK);
        float numberHeight = ui.textHeight("100", UI.STYLE.BLACK);

        spacing = UI.MARGIN;

        // Five tile widths fit across, together with four gaps, two label columns and one margin.
        // For example, with gameWidth 400, MARGIN 10 and numberWidth 30, the result is (400 - 40 -
        // 60 - 10) / 5 = 58.
        tileSize = (gameWidth - spacing * (gridSize + 1)  - numberWidth * 2 - UI.MARGIN) / (gridSize + 2);

        // Five tile heights are needed: three board rows plus the two bar rows.
        float neededHeight = tileSize * (gridSize + 2) + spacing * (gridSize) + UI.MARGIN *  (gridSize + 1);

        if (showLabels) neededHeight +=  numberHeight * 2 + UI.MARGIN * 2;

        // When the height is too small, the tile size is derived from the height instead, so the
        // board never overflows vertically.
        if (neededHeight > gameHeight) {
            if (showLabels)
                tileSize = (gameHeight - UI.MARGIN * (gridSize + 1) - spacing * (gridSize)  - UI.MARGIN * (gridSize) - numberHeight * 2) / (gridSize + 2);
            else
                tileSize = (gameHeight - UI.MARGIN * (gridSize + 1) - spacing * (gridSize)) / (gridSize + 2);
        }

        // The bar's height is two tile rows and one gap.
        float bottomHeight = tileSize * 2 + spacing;
        float centerHeight = gameHeight - bottomHeight - UI.MARGIN - UI.MARGIN;

        bgLight.setRadius(Math.min(tileSize * 0.1f, UI.CORNER_RADIUS));

        for (int y = 0; y < gridSize; y++) {
            JsonValue row = jsonFields.get(y);
            for (int x = 0; x < gridSize; x++) {
                int[] field = row.get(x).asIntArray();
                Field f = new Field(x, y, tileSize, field[0]);
                fields[y * gridSize + x] = f;
                // Column 0 starts one tile slot plus numberWidth in from the left, which leaves
                // space for the left labels. With the numbers above, x 0 gives 68 + 5 + 30 = 103.
                float startX = x * (tileSize + spacing) + (tileSize + spacing) + UI.MARGIN * 0.5f + numberWidth;
                // Row 0 is the lowest row, because scene2d's y grows upward. The three rows are
                // centred within the space above the bar.
                float startY = bottomHeight + UI.MARGIN + y * (tileSize + spacing) + (centerHeight - (3 * tileSize + spacing * 2)) * 0.5f + UI.MARGIN * 2f;
                f.setPosition(startX, startY);

                content.addActor(f);
            }
        }

        // Tiles are added after the fields so that they draw on top of them.
        for (int i = 0; i < 9; i++) {
            Tile t = new Tile((i + 1), tileSize);
            tiles[i] = t;
            content.addActor(t);
        }

        // While the opponent's move has not been replayed yet, its tile is left in the bar so that
        // onShown can animate it.
        int oppIndex = -1;
        if (gameData.has("opp") && !oppShown) {
            JsonValue opp = gameData.get("opp");
            oppIndex = opp.getInt("n");
        }

        for (int y = 0; y < gridSize; y++) {
            JsonValue row = jsonFields.get(y);
            for (int x = 0; x < gridSize; x++) {
                int[] field = row.get(x).asIntArray();
                // field[0] is the tile number on that field, with 0 meaning empty, and field[1] is
                // the colour index of its owner.
                if (field[0] != 0) {
                    Field f = fields[(y * gridSize) + x];
                    Tile t = tiles[field[0] - 1];
                    // Every tile already on the board becomes undraggable, including the
                    // opponent's tile that is waiting for onShown.
                    t.setTouchable(Touchable.disabled);
                    if (field[0] != oppIndex) {
                        t.moveTo(f.getX(), f.getY(), false, false);
                        t.setColor(field[1]);

                        t.lock = f;
                    }
                }
            }
        }

        // Snaps the free tiles into the bar without animation, since this is a fresh layout.
        updateBar(false);

        if (showLabels) {
            labels = new Label[16];
            for(int i = 0; i < labels.length; i++) {
                labels[i] = ui.createLabel("0", UI.STYLE.BLACK_15);
                content.addActor(labels[i]);
            }

            updateLabels();
        }

        isstart = isStart();
    }

    /**
     * Returns true only if every cell's number and colour are both 0, meaning nothing has been
     * played yet.
     */
    private boolean isStart() {
        final JsonValue jsonFields = gameData.get("fields");
        for (int y = 0; y < jsonFields.size; y++) {
            JsonValue row = jsonFields.get(y);
            for (int x = 0; x < row.size; x++) {
                int[] field = row.get(x).asIntArray();
                if (field[0] != 0 || field[1] != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Shows the sum of each of the eight lines (three rows, three columns and two diagonals) at
     * both of its ends, which uses all sixteen labels. The sums use getFieldNumber, so each empty
     * field counts as 0 and each tentatively placed tile is included.
     */
    private void updateLabels() {
        if (!showLabels) return;

        int f1 = getFieldNumber(fields[0]);
        int f2 = getFieldNumber(fields[1]);
        int f3 = getFieldNumber(fields[2]);
        int f4 = getFieldNumber(fields[3]);
        int f5 = getFieldNumber(fields[4]);
        int f6 = getFieldNumber(fields[5]);
        int f7 = getFieldNumber(fields[6]);
        int f8 = getFieldNumber(fields[7]);
        int f9 = getFieldNumber(fields[8]);

        // Column, row and diagonal sums placed around the board
        Field f = fields[0];
        Label l = labels[0];
        l.setText(f1 + f4 + f7);
        float w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        // Column labels are centred horizontally using the measured text width.
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() - UI.MARGIN - l.getHeight());

        f = fields[1];
        l = labels[1];
        l.setText(f2 + f5 + f8);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() - UI.MARGIN - l.getHeight());

        f = fields[2];
        l = labels[2];
        l.setText(f3 + f6 + f9);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() - UI.MARGIN - l.getHeight());

        f = fields[2];
        l = labels[3];
        l.setText(f3 + f5 + f7);
        // Labels on the right side start just past the tile edge, so they need no width.
        l.setPosition(f.getX() + tileSize + UI.MARGIN, f.getY() - UI.MARGIN - l.getHeight());

        f = fields[2];
        l = labels[4];
        l.setText(f2 + f1 + f3);
        l.setPosition(f.getX() + tileSize + UI.MARGIN, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[5];
        l = labels[5];
        l.setText(f4 + f5 + f6);
        l.setPosition(f.getX() + tileSize + UI.MARGIN, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[8];
        l = labels[6];
        l.setText(f7 + f8 + f9);
        l.setPosition(f.getX() + tileSize + UI.MARGIN, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[8];
        l = labels[7];
        l.setText(f1 + f5 + f9);
        l.setPosition(f.getX() + tileSize + UI.MARGIN, f.getY() + tileSize + UI.MARGIN);

        f = fields[8];
        l = labels[8];
        l.setText(f3 + f6 + f9);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() + tileSize + UI.MARGIN);

        f = fields[7];
        l = labels[9];
        l.setText(f2 + f5 + f8);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() + tileSize + UI.MARGIN);

        f = fields[6];
        l = labels[10];
        l.setText(f1 + f4 + f7);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() + tileSize * 0.5f - w * 0.5f, f.getY() + tileSize + UI.MARGIN);

        f = fields[6];
        l = labels[11];
        l.setText(f3 + f5 + f7);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        // Labels on the left side are right-aligned by subtracting their measured width from the
        // field's x.
        l.setPosition(f.getX() - UI.MARGIN - w, f.getY() + tileSize + UI.MARGIN);

        f = fields[6];
        l = labels[12];
        l.setText(f7 + f8 + f9);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() - UI.MARGIN - w, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[3];
        l = labels[13];
        l.setText(f4 + f5 + f6);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() - UI.MARGIN - w, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[0];
        l = labels[14];
        l.setText(f2 + f1 + f3);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() - UI.MARGIN - w, f.getY() + tileSize * 0.5f - l.getHeight() * 0.5f);

        f = fields[0];
        l = labels[15];
        l.setText(f1 + f5 + f9);
        w = ui.textWidth(l.getText().toString(), UI.STYLE.BLACK);
        l.setPosition(f.getX() - UI.MARGIN - w, f.getY() - UI.MARGIN  - l.getHeight());
    }

    /**
     * Arranges every tile that has neither a field nor a lock into two centred rows beneath the
     * board. The upper row takes the larger half.
     */
    private void updateBar(boolean animate) {
        int visible = 0;
        for (Tile t : tiles) {
            if (t.field == null && t.lock == null) {
                visible++;
            }
        }

        // For example, 9 free tiles give top 5 and bottom 4; 1 free tile gives top 1 and bottom 0.
        int top = (int)Math.ceil((float)visible / 2);
        int bottom = visible - top;

        float startX1 = 0;
        float startX2 = 0;

        // Each row is centred across the content width. For example, 5 tiles of 58 with gaps of 10
        // span 330, so in a 400-wide content the row starts at 35.
        if (top > 0)
            startX1 = (content.getWidth() - (top * tileSize + spacing * (top - 1))) * 0.5f;
        if (top > 0)
            startX2 = (content.getWidth() - (bottom * tileSize + spacing * (bottom - 1))) * 0.5f;

        int v = 0;
        int y = 0;
        for (Tile t : tiles) {
            if (t.field == null && t.lock == null) {
                // Row y 0 sits one tile slot above the margin, and row y 1 sits at the margin
                // itself.
                t.moveTo(v * (tileSize + spacing) + (y == 0 ? startX1 : startX2), UI.MARGIN + (1 - y) * (tileSize + spacing), animate, true);

                v++;
                // After top tiles the loop wraps to the second row and starts again at the left.
                if (v > top - 1) {
                    y++;
                    v = 0;
                }
            }
        }

    }

    /**
     * Returns the number of the tile that is placed or locked on f, or 0 if the field is empty.
     */
    private int getFieldNumber(Field f) {
        for (Tile t : tiles) {
            if (t.field == f || t.lock == f)
                return t.number;
        }

        return 0;
    }

    @Override
    public float getExtraExtend() {
        // The extra height the board needs: the two-row bar plus four margins.
        return tileSize * 2 + spacing + UI.MARGIN * 4;
    }

    @Override
    public void onEndTurn(boolean ended) {
        // Only tiles still in the bar are tweened (tween type 10, target 0, 0.5 s); tiles on the
        // board are left unchanged.
        for (Tile t : tiles) {
            if (t.field == null && t.lock == null) {
                Tween.to(t, 10, 0.5f).target(0).start(tweens);
            }
        }
    }

    /**
     * One board cell. type is the tile number the server reports on it, 0 when free, and posX and
     * posY are its grid coordinates sent with a move.
     */
    public class Field extends Container<Image> {
        public Image icon;
        public int type;
        public float size;
        public int posX;
        public int posY;

        public Field(int x, int y, float size, int type) {
            this.posX = x;
            this.posY = y;
            this.size = size;
            this.type = type;

            setSize(size, size);
            setBackground(bgLight);
        }

        /**
         * The test uses strict bounds, so a point exactly on an edge misses. Coordinates are in
         * content's space, the same space as the tile centre in touchUp.
         */
        public boolean contains(float absX, float absY) {
            float x = getX();
            float y = getY();

            return (absX > x && absX < x + size && absY > y && absY < y + size);
        }
    }

    /**
     * A numbered tile that can be dragged. field holds a tentative drop made this turn, cleared on
     * reset or on the next drop. lock holds a field fixed by the server or by the opponent's move,
     * and such a tile no longer takes part in the bar or in drops.
     */
    private class Tile extends Container<Image> {
        public int number;
        public Field field;
        public Field lock;

        private Image letterImage;
        private RoundedRectangle bg;

        /**
         * Where inside the tile the pointer grabbed it, so the tile does not jump to the pointer
         * while dragging.
         */
        private float downX;
        private float downY;

        public Tile(int number, float size) {
            this.number = number;

            bg = new RoundedRectangle(data.atlas);
            bg.setRadius(Math.min(size * 0.1f, UI.CORNER_RADIUS));
            // The default colour follows this player's index.
            bg.setColor(game.index == 1 ? color1 : color2);
            setBackground(bg);

            letterImage = new Image(data.atlas.findRegion("number_" + number));
            letterImage.setColor(Util.getBWColor(bg.getColor()));
            letterImage.setScaling(Scaling.fit);
            setActor(letterImage);

            setSize(size, size);

            setTouchable(Touchable.enabled);

            setTransform(false);

            // A padding of one quarter keeps the number image inset within the tile.
            pad(size * 0.25f);

            if (oddeven) {
                boolean even = number % 2 == 0;
                bg.setColor(even ? color2 : color1);
                letterImage.setColor(Util.getBWColor(bg.getColor()));

                // Player 1 may drag only odd tiles, and player 2 only even ones.
                if ((even && game.index == 1) || (!even && game.index == 2))
                    setTouchable(Touchable.disabled);
            }

            // On an empty board without parity mode, tile 5 cannot be dragged; clicking it only
            // shows an error.
            if (number == 5 && !oddeven && isstart) {
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        ui.showError(data.getString("game.ftn.error_five"));
                    }
                });
            } else {
                addListener(new ClickListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        // Running move tweens are cancelled so they do not pull the tile away from
                        // the pointer.
                        tweens.killTarget(Tile.this);
                        downX = x;
                        downY = y;
                        toFront();
                        return super.touchDown(event, x, y, pointer, button);
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // The hit test uses the tile's centre rather than the pointer, so at least
                        // half of the tile must be over a field.
                        float dx = getX() + getWidth() * 0.5f;
                        float dy = getY() + getHeight() * 0.5f;

                        // The previous placement is remembered so that it can be restored if this
                        // drop misses.
                        Tile orig = placed;
                        Field f = null;
                        if (placed != null) f = placed.field;

                        // Clearing every unlocked tile keeps at most one tentative tile on the
                        // board.
                        for (Tile t : tiles) {
                            if (t.lock == null)
                                t.field = null;
                        }

                        boolean found = false;
                        for (Field ff : fields) {
                            // Only fields with type 0 accept a drop; the first field containing
                            // the centre wins.
                            if (ff.type == 0 && ff.contains(dx, dy)) {
                                moveTo(ff.getX(), ff.getY(), true, false);
                                field = ff;
                                placed = Tile.this;
                                found = true;
                                break;
                            }
                        }

                        // Dropped outside a free field: restore the previously placed tile
                        if (!found) {
                            placed = orig;
                            if (placed != null) {
                                placed.field = f;
                                placed.moveTo(f.getX(), f.getY(), true, false);
                            }
                        }

                        // Every unplaced tile slides to its bar slot, including a dragged tile
                        // that missed and a tile just displaced by the new drop.
                        updateBar(true);

                        updateLabels();

                        super.touchUp(event, x, y, pointer, button);
                    }

                    @Override
                    public void touchDragged(InputEvent event, float x, float y, int pointer) {
                        // The pointer is converted to stage coordinates. Then the grab offset and
                        // the content position are removed, because the tile is positioned inside
                        // content.
                        Vector2 v = localToStageCoordinates(Util.tmpVec2.set(x, y));
                        setPosition(v.x - downX - content.getX(), v.y - downY - content.getY());

                        super.touchDragged(event, x, y, pointer);
                    }
                });
            }
        }

        /**
         * When animating, earlier tweens are cancelled and a tween of type 7 targets x and y.
         * Elastic moves take 0.6 s with Quint.INOUT, and others take 0.25 s with Quint.OUT.
         * Without animation the tile snaps into place.
         */
        public void moveTo(float x, float y, boolean animate, boolean elastic) {
            if (animate) {
                tweens.killTarget(Tile.this);
                Tween.to(Tile.this, 7, elastic ? 0.6f : 0.25f).target(x, y).ease(elastic ? Quint.INOUT : Quint.OUT).start(tweens);
            } else {
                setPosition(x, y);
            }
        }

        public void setColor(int index) {
            // Index 1 selects color1, and any other value selects color2; the number's colour is
            // then derived from the new background via Util.getBWColor.
            bg.setColor(index == 1 ? Fifteen.this.color1 : Fifteen.this.color2);
            letterImage.setColor(Util.getBWColor(bg.getColor()));
        }

        public void setStreak() {
            // Both tweens run for 0.25 s: the number image with type 5 towards 0, 0, 0, and the
            // background with type 0 towards UI.COLOR_ENABLED.
            Tween.to(letterImage, 5, 0.25f).target(0,0,0).start(tweens);
            Tween.to(bg, 0, 0.25f).target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b).start(tweens);
        }
    }
}
