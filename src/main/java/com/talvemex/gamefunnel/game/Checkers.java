/*
 * Draws and drives a checkers board on a scene2d Table from the server-provided gameData.
 * createBoard builds Field cells and Chip actors from the "fields" grid, then rewinds the
 * opponent's moves in "opp" so that onShown can replay them with tweens. Cells are addressed
 * everywhere by one index, y * gridSize + x. A tap on one of the player's own chips goes through
 * select, and a tap on a dark Field goes through sendMove, which posts {from, to} via
 * game.sendData and then either animates the returned move or shows an error. The shared state is
 * the selected chip, the lock index that pins the selection during a multi-capture, and the
 * animating flag that blocks input while a move tween runs; init must run before resize(…, true).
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
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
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
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Checkers extends GameLogic {

    /**
     * Ring and crown tints: ringWhite is applied on light chip colors and ringBlack on dark ones
     * (per Util.isLightColor), so the overlay contrasts with the chip; ringSelected tints the
     * rings of the selected chip.
     */
    public static Color ringBlack = new Color(1, 1, 1, 0.5f);
    public static Color ringWhite = new Color(0, 0, 0, 0.6f);
    public static Color ringSelected = new Color(0, 0, 0, 0.6f);

    /**
     * Board cell at grid position posX, posY; only cells built with bgDark get a click listener,
     * so moves can only target dark squares.
     */
    public class Field extends Container<Actor> {

        public int posX, posY;

        public Field(int posX, int posY, float size, RoundedRectangle background) {
            this.posX = posX;
            this.posY = posY;

            prefSize(size);
            setTouchable(Touchable.enabled);

            setBackground(background);
            // Reference comparison against the shared bgDark instance, so bgDark must exist
            // (created in init) before createBoard builds fields.
            if (background == bgDark) {
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Forwards the tapped cell; sendMove ignores it unless a chip is selected.
                        sendMove(Field.this.posX, Field.this.posY);
                    }
                });
            }
        }
    }

    /**
     * Chip-shaped player icon built from the same circle and ring regions as Chip, but at any
     * given size rather than fieldSize.
     */
    public class Icon extends Stack {
        private Image chip;
        private Image innerRing;
        private Image outerRing;

        public Icon(Color color, float size, Data data) {
            chip = new Image(data.atlas.findRegion("circle"));
            innerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            outerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            chip.setColor(color);
            outerRing.setColor(Util.isLightColor(color) ? ringWhite : ringBlack);
            innerRing.setColor(Util.isLightColor(color) ? ringWhite : ringBlack);

            // sizes relative to the icon size
            final float chipSize = 0.9f;
            final float innerRingSize = 0.3f;
            final float outerRingSize = 0.75f;
            // Worked numbers for size 100: chip 90, inner ring 30 placed at (30, 30), outer ring
            // 75 at (7.5, 7.5); both rings are centred on 45, the chip's centre.
            final float outerRingPos = 0.075f;

            chip.setSize(size * chipSize, size * chipSize);
            innerRing.setSize(size * innerRingSize, size * innerRingSize);
            innerRing.setPosition(size * innerRingSize, size * innerRingSize);
            outerRing.setSize(size * outerRingSize, size * outerRingSize);
            outerRing.setPosition(size * outerRingPos, size * outerRingPos);

            add(chip);
            add(innerRing);
            add(outerRing);

            setSize(size, size);
        }

        @Override
        public void layout() {
            super.layout();
            // Rescales to the laid-out size: the chip fills the whole width, and 1/0.9 stretches
            // the ring ratios so they stay in proportion to the chip, e.g. width 90 gives an inner
            // ring of 30 at 30 and an outer ring of 75 at 7.5.
            float chipScaleFactor = 1f / 0.9f;
            float width = getWidth();
            float height = getHeight();
            chip.setSize(width, height);
            innerRing.setSize(width * 0.3f * chipScaleFactor, height * 0.3f * chipScaleFactor);
            innerRing.setPosition(width * 0.3f * chipScaleFactor, height * 0.3f * chipScaleFactor);
            outerRing.setSize(width * 0.75f * chipScaleFactor, height * 0.75f * chipScaleFactor);
            outerRing.setPosition(width * 0.075f * chipScaleFactor, height * 0.075f * chipScaleFactor);
        }
    }

    /**
     * Board piece: values 1 and 3 use color1, any other value color2, and values above 2 are
     * kings; posX/posY is the cell that getChip matches against.
     */
    public class Chip extends Stack {

        public int posX, posY, color;
        private Image chip;
        private Image innerRing;
        private Image outerRing;
        private Image kingImage;
        /**
         * Holder for the crown image; null unless the chip is a king.
         */
        private Container<Image> king;

        public Chip(int posX, int posY, int color) {
            this.color = color;
            chip = new Image(data.atlas.findRegion("circle"));
            innerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            outerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            if (color == 1 || color == 3) { // color 1
                chip.setColor(color1);
                outerRing.setColor(Util.isLightColor(color1) ? ringWhite : ringBlack);
                innerRing.setColor(Util.isLightColor(color1) ? ringWhite : ringBlack);
            } else { // color 2
                chip.setColor(color2);
                outerRing.setColor(Util.isLightColor(color2) ? ringWhite : ringBlack);
                innerRing.setColor(Util.isLightColor(color2) ? ringWhite : ringBlack);
            }

            add(chip);
            add(innerRing);
            add(outerRing);

            // Values 3 and above start with a crown; setKing also hides the inner ring.
            if (color > 2) setKing(true);

            // An origin at 0.45 * fieldSize is the centre of the 0.9-sized chip, so transforms
            // pivot about its middle.
            setOrigin(fieldSize * 0.45f, fieldSize * 0.45f);
            setSize(fieldSize * 0.9f, fieldSize * 0.9f);
            setTouchable(Touchable.enabled);
            // Needs the target Field already stored in fields; createBoard stores each field
            // before creating its chip.
            updatePosition(posX, posY, false, false);

            // Only the local player's pieces (game.index and its king value game.index + 2) become
            // selectable, e.g. index 2 accepts values 2 and 4.
            if (color == game.index || color == game.index + 2) {
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        select(Chip.this, true);
                    }
                });
            }
        }

        /**
         * Adds or removes the crown overlay; a crowned chip hides its inner ring, so the crown
         * shows over the outer ring only.
         */
        public void setKing(boolean king) {
            if (king) {
                kingImage = new Image(data.atlas.findRegion("crown"));
                kingImage.setScaling(Scaling.fit);
                if (color == 1 || color == 3) { // color 1
                    kingImage.setColor(Util.isLightColor(color1) ? ringWhite : ringBlack);
                } else { // color 2
                    kingImage.setColor(Util.isLightColor(color2) ? ringWhite : ringBlack);
                }
                this.king = new Container<Image>(kingImage);
                add(this.king);
                // For the rotated player the whole table is turned 180 degrees, so a king chip is
                // turned back 180 degrees to keep its crown upright; a scene2d Group only renders
                // rotation with transform on.
                if (rotated) {
                    setTransform(true);
                    setRotation(180);
                }
            } else if (this.king != null) {
                removeActor(this.king);
                this.king = null;
                kingImage = null;
            }
            innerRing.setVisible(!king);
        }

        /**
         * Runs a 0.3 s type-2 tween toward 0 with Back.IN; hideCallback then removes the chip from
         * the table and switches transform off again.
         */
        public void hide() {
            setTransform(true);
            Tween.to(Chip.this, 2, 0.3f).target(0f).setUserData(Chip.this).setCallback(hideCallback).ease(Back.IN).start(tweens);
        }

        /**
         * Tweens type 10 to 0.35 over 0.3 s; used on chips captured during a move, which stay on
         * the board until the turn ends and hide() removes them. Chips rebuilt from "jumped" are
         * set to the same 0.35 directly.
         */
        public void fade() {
            Tween.to(Chip.this, 10, 0.3f).target(0.35f).start(tweens);
        }

        @Override
        public void layout() {
            super.layout();
            // Sizes are recomputed from fieldSize on every layout; the rings keep the 0.3 and 0.75
            // ratios centred on 0.45 * fieldSize, and the 0.5-sized crown at (0.2, 0.215) centres
            // near (0.45, 0.465).
            chip.setSize(fieldSize * 0.9f, fieldSize * 0.9f);
            innerRing.setSize(fieldSize * 0.3f, fieldSize * 0.3f);
            innerRing.setPosition(fieldSize * 0.3f, fieldSize * 0.3f);
            outerRing.setSize(fieldSize * 0.75f, fieldSize * 0.75f);
            outerRing.setPosition(fieldSize * 0.075f, fieldSize * 0.075f);
            if (king != null) {
                king.setSize(fieldSize * 0.5f, fieldSize * 0.5f);
                king.setPosition(fieldSize * 0.2f, fieldSize * 0.215f);
            }
        }

        /**
         * Moves the chip onto cell (posX, posY), inset by 5% of fieldSize so the 0.9-sized chip is
         * centred. With animate, the final position is set first and a Tween.from runs back from
         * the old spot, so getX/getY already hold the destination; animating stays true until
         * resetAnimatingCallback fires, blocking select and sendMove.
         */
        public void updatePosition(int posX, int posY, boolean animate, boolean capture) {
            Field target = getField(posX, posY);
            // Returns early when the cell has no Field yet, leaving posX/posY unchanged.
            if (target == null) return;

            Vector2 point = Util.tmpVec2.set(target.getX(), target.getY());
            final float oldX = getX();
            final float oldY = getY();
            setPosition(point.x + fieldSize * 0.05f, point.y + fieldSize * 0.05f);
            if (animate) {
                animating = true;
                setTransform(true);
                // toFront keeps the moving chip drawn over the others.
                toFront();
                Tween.from(Chip.this, 7, 0.5f).target(oldX, oldY).ease(Quint.INOUT)
                     .setUserData(Chip.this).setCallback(resetAnimatingCallback).start(tweens);
                // Captures add two 0.25 s type-2 tweens, to 1.5 and back to 1, the second delayed
                // so they play one after the other within the 0.5 s move.
                if (capture) {
                    Tween.to(Chip.this, 2, 0.25f).target(1.5f).ease(Sine.INOUT).start(tweens);
                    Tween.to(Chip.this, 2, 0.25f).target(1f).ease(Sine.INOUT).delay(0.25f).start(tweens);
                }
                // A zero-length update applies the new tweens now, so the chip is drawn at its old
                // position instead of showing at the destination for one frame.
                tweens.update(0f);
            }
            // Cell coordinates are updated last, with or without animation, so getChip finds the
            // chip at its new cell as soon as this returns.
            this.posX = posX;
            this.posY = posY;
        }

        /**
         * Tweens the chip, the rings and the crown over 0.15 s either to the highlight colors
         * (UI.COLOR_ENABLED, ringSelected, ringWhite) or back to the player's colors, targeting
         * only r, g and b. Selecting always plays ui.animateButton; deselecting plays it only when
         * animate is true.
         */
        public void setSelected(boolean selected, boolean animate) {

            if (selected) {
                Tween.to(chip, 5, 0.15f).target(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b).start(tweens);
                Tween.to(innerRing, 5, 0.15f).target(ringSelected.r, ringSelected.g, ringSelected.b).start(tweens);
                Tween.to(outerRing, 5, 0.15f).target(ringSelected.r, ringSelected.g, ringSelected.b).start(tweens);
                if (king != null)
                    Tween.to(kingImage, 5, 0.15f).target(ringWhite.r, ringWhite.g, ringWhite.b).start(tweens);
                ui.animateButton(chip, true);
                ui.animateButton(innerRing, true);
                ui.animateButton(outerRing, true);
                if (king != null)
                    ui.animateButton(king, true);
            } else {
                if (color == 1 || color == 3) { // color 1
                    Tween.to(chip, 5, 0.15f).target(color1.r, color1.g, color1.b).start(tweens);
                    Color ringColor = Util.isLightColor(color1) ? ringWhite : ringBlack;
                    Tween.to(innerRing, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                    Tween.to(outerRing, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                    if (king != null)
                        Tween.to(kingImage, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                } else { // color 2
                    Tween.to(chip, 5, 0.15f).target(color2.r, color2.g, color2.b).start(tweens);
                    Color ringColor = Util.isLightColor(color2) ? ringWhite : ringBlack;
                    Tween.to(innerRing, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                    Tween.to(outerRing, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                    if (king != null)
                        Tween.to(kingImage, 5, 0.15f).target(ringColor.r, ringColor.g, ringColor.b).start(tweens);
                }
                if (animate) {
                    ui.animateButton(chip, true);
                    ui.animateButton(innerRing, true);
                    ui.animateButton(outerRing, true);
                    if (king != null)
                        ui.animateButton(king, true);
                }
            }
        }
    }

    private Table table;
    private RoundedRectangle bgDark, bgLight;
    /**
     * Row-major, indexed y * gridSize + x; filled by createBoard.
     */
    private Field[] fields;
    /**
     * Every chip on the table, including faded captured ones; getChip scans it in order and
     * returns the first match.
     */
    private Array<Chip> chips;
    /**
     * The currently highlighted chip, or null; its cell becomes "from" in the next sendMove.
     */
    private Chip selected;
    /**
     * lock is the cell index of the chip that must keep capturing, or -1 when there is none;
     * gridSize is the row length of the "fields" grid.
     */
    private int lock = -1, gridSize;
    private float fieldSize;
    /**
     * animating is set by an animated updatePosition and cleared by resetAnimatingCallback;
     * rotated is true for game.index 1, whose board is shown turned 180 degrees.
     */
    private boolean animating = false, rotated = false;
    private TweenCallback resetAnimatingCallback, hideCallback;

    @Override
    public void init(Game game, Data data, UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);
        table = new Table();
        // Transform is needed for the 180-degree rotation that resize applies when rotated.
        table.setTransform(true);
        stage.addActor(table);
        bgDark = new RoundedRectangle(data.atlas);
        bgDark.setColor(0, 0, 0, 0.4f);
        bgLight = new RoundedRectangle(data.atlas);
        bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);
        // Shared by every move tween; clears animating once the move finishes. Transform stays on
        // when rotated, so crowned chips keep their counter-rotation.
        resetAnimatingCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                animating = false;
                if (!rotated) {
                    ((Chip) baseTween.getUserData()).setTransform(false);
                }
            }
        };
        // Removes a chip from the table once its hide tween ends.
        hideCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                Chip chip = (Chip) baseTween.getUserData();
                chip.remove();
                chip.setTransform(false);
            }
        };
        // Restores a pending multi-capture lock from the saved game; createBoard selects that
        // chip.
        lock = gameData.getInt("lock");
        rotated = game.index == 1;
    }

    @Override
    public Actor getPlayerIcon(int player, float size, Data data, Game game) {
        return new Icon(player == 1 ? color1 : color2, size, data);
    }

    private void createBoard(float width, float height) {
        table.clearChildren();
        JsonValue fieldsJson = gameData.get("fields");
        JsonValue opp = gameData.get("opp");
        // The grid is treated as square, and its size comes from the length of the first row.
        gridSize = fieldsJson.get(0).asIntArray().length;
        fields = new Field[gridSize * gridSize];
        chips = new Array<Chip>();
        float spacing = UI.DENSITY;
        // The largest square cell that fits both dimensions after the gaps, e.g. 800 x 900 with 8
        // cells and spacing 2 gives min(98.25, 110.75) = 98.25.
        fieldSize = Math.min((width - ((gridSize - 1) * spacing)) / gridSize, (height - ((gridSize - 1) * spacing)) / gridSize);
        float radius = Math.min(fieldSize * 0.1f, UI.CORNER_RADIUS * 0.5f);
        bgDark.setRadius(radius);
        bgLight.setRadius(radius);
        // Parity flag where 0 gives a light cell and 1 a dark one. It flips after each cell and
        // again after each row, so with an even gridSize such as 8, row 0 starts light and row 1
        // starts dark.
        int darkLight = 0;
        for (int y = 0; y < gridSize; y++) {
            int[] row = fieldsJson.get(y).asIntArray();
            for (int x = 0; x < gridSize; x++) {
                Field field = new Field(x, y, fieldSize, darkLight != 0 ? bgDark : bgLight);
                table.add(field).space(spacing).size(fieldSize);
                // Stored before the chip is created, because the Chip constructor places itself
                // via getField.
                fields[y * gridSize + x] = field;
                int chipValue = row[x];
                // 0 means an empty cell; positive values are chip values, see Chip.
                if (chipValue > 0) {
                    Chip chip = new Chip(x, y, chipValue);
                    table.addActor(chip);
                    chips.add(chip);
                }
                darkLight = darkLight == 0 ? 1 : 0;
            }
            darkLight = darkLight == 0 ? 1 : 0;
            table.row();
        }
        // Selection is reset on every rebuild, then restored from lock if a capture chain is
        // pending.
        selected = null;
        if (lock > -1) {
            Chip lockChip = getChip(lock);
            select(lockChip, false);
        }
        // The grid already shows the board after the opponent's moves; walking "opp" backwards
        // undoes them so that onShown can replay them. Each entry is [from, to, captured cell or
        // -1, captured chip value, 1 if promoted]: the chip at to goes back to from, the captured
        // chip is recreated and a promotion is undone. With gridSize 8, a chain 10 -> 28 -> 46 is
        // rewound 46 -> 28 first, then 28 -> 10.
        if (opp.size > 0) {
            for (int i = opp.size - 1; i > -1; i--) {
                int[] pos = opp.get(i).asIntArray();
                // Cell index to coordinates: with gridSize 8, cell 28 gives x 4 and y 3.
                int targetX = pos[0] % gridSize;
                int targetY = (int) (pos[0] / (float) gridSize);
                Chip chip = getChip(pos[1]);
                chip.updatePosition(targetX, targetY, false, false);
                if (pos[2] > -1) {
                    int captureX = pos[2] % gridSize;
                    int captureY = (int) (pos[2] / (float) gridSize);
                    Chip captureChip = new Chip(captureX, captureY, pos[3]);
                    table.addActor(captureChip);
                    chips.add(captureChip);
                }
                if (pos[4] == 1) {
                    chip.setKing(false);
                }
            }
        }
        // Cells listed in "jumped" are recreated as faded non-king chips of the other player's
        // value (2 when game.index is 1, else 1), at the same 0.35 that fade() targets.
        int[] jumped = gameData.get("jumped").asIntArray();
        for (int i = 0; i < jumped.length; i++) {
            int cell = jumped[i];
            int captureX = cell % gridSize;
            int captureY = (int) (cell / (float) gridSize);
            Chip captureChip = new Chip(captureX, captureY, game.index == 1 ? 2 : 1);
            captureChip.getColor().a = 0.35f;
            table.addActor(captureChip);
            chips.add(captureChip);
        }
        // Deferred to the next frame so chips are placed from field coordinates after the table
        // has laid out its cells, and brought in front of them.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                for (Chip chip : chips) {
                    chip.updatePosition(chip.posX, chip.posY, false, false);
                    chip.toFront();
                }
            }
        });
    }

    /**
     * Looks up a chip by cell index; the result is null when no chip is there.
     */
    public Chip getChip(int pos) {
        // Float division truncated by the cast, which equals integer division for non-negative
        // indices, e.g. 19 with gridSize 8 gives (3, 2).
        return getChip(pos % gridSize, (int) (pos / (float) gridSize));
    }

    public Chip getChip(int x, int y) {
        for (Chip chip : chips) {
            if (chip.posX == x && chip.posY == y) return chip;
        }
        return null;
    }

    /**
     * No bounds check: coordinates outside the grid throw, and a cell not yet filled returns null.
     */
    public Field getField(int x, int y) {
        return fields[y * gridSize + x];
    }

    @Override
    public void onShown(Util.Callback callback) {

        final JsonValue opp = gameData.get("opp");

        if (opp.size > 0) {
            ui.enableScreenStage(false);

            for (int i = 0; i < opp.size; i++) {
                final int[] move = opp.get(i).asIntArray();
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        // Here each entry is read forwards: the chip at move[0] moves to move[1],
                        // and a capture plays the capture animation.
                        final int targetX = move[1] % gridSize;
                        final int targetY = (int) (move[1] / (float) gridSize);
                        final Chip chip = getChip(move[0]);
                        chip.updatePosition(targetX, targetY, true, move[2] > -1);
                        // Promotion and the capture fade wait 0.5 s, the length of the move tween,
                        // so they show once the chip arrives.
                        if (move[4] == 1) {
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    chip.setKing(true);
                                }
                            }).delay(0.5f).start(tweens);
                        }
                        if (move[2] > -1) {
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    getChip(move[2]).fade();
                                }
                            }).delay(0.5f).start(tweens);
                        }
                    }
                }).delay(0.6f * i).start(tweens);
            }
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> baseTween) {
                    ui.enableScreenStage(true);
                    for (int i = 0; i < opp.size; i++) {
                        int[] move = opp.get(i).asIntArray();
                        if (move[2] > -1) {
                            // Captured chips were only faded during the replay; they are removed
                            // here.
                            getChip(move[2]).hide();
                        }
                    }
                    if (callback != null)
                        callback.callback();
                }
            }).delay(0.6f * opp.size).start(tweens);
        } else {
            // With nothing to replay, the callback runs at once.
            if (callback != null)
                callback.callback();
        }
    }

    @Override
    public void resize(float width, float height, boolean recreate) {
        table.setSize(width, height);
        // recreate rebuilds the whole board at the new size; otherwise only the table is resized.
        if (recreate) {
            createBoard(width, height);
        }
        // Rotation about the table's centre is reapplied on every resize, so player 1 sees the
        // board turned 180 degrees.
        if (rotated) {
            table.setOrigin(Align.center);
            table.setRotation(180);
        }
    }

    /**
     * Positioning delegates to the table, which holds all fields and chips.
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

    @Override
    public void dispose() {
        // Chips were added as loose actors with addActor rather than as table cells, and are
        // removed one by one before the table itself.
        for (Chip chip : chips) {
            chip.remove();
        }
        table.remove();
    }

    /**
     * Sends the selected chip's cell as "from" and the tapped cell as "to", both as y * gridSize +
     * x. Taps are ignored while a move animates, when nothing is selected, or on the selected
     * chip's own cell.
     */
    public void sendMove(int x, int y) {
        if (animating) return;
        if (selected != null) {
            if (selected.posX == x && selected.posY == y) return;
            JsonValue turn = new JsonValue(JsonValue.ValueType.object);
            turn.addChild("from", new JsonValue(selected.posY * gridSize + selected.posX));
            turn.addChild("to", new JsonValue(y * gridSize + x));
            game.sendData(turn, new Util.DataCallback() {
                @Override
                public void callback(int status, JsonValue res) {

                    // Status 1 is an accepted move; "move" follows the layout of the opp entries,
                    // with index 2 the captured cell or -1 and index 4 the promotion flag.
                    if (status == 1) {
                        int[] move = res.get("move").asIntArray();
                        int targetX = move[1] % gridSize;
                        int targetY = (int) (move[1] / (float) gridSize);
                        final Chip chip = getChip(move[0]);
                        chip.updatePosition(targetX, targetY, true, move[2] > -1);
                        // The captured chip fades 0.4 s in, while the mover is still travelling;
                        // it is hidden only when the turn ends.
                        if (move[2] > -1) {
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    getChip(move[2]).fade();
                                }
                            }).delay(0.4f).start(tweens);
                        }
                        if (move[4] == 1) {
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    chip.setKing(true);
                                }
                            }).delay(0.5f).start(tweens);
                        }
                        // A returned lock means the chain must go on with this chip, so the
                        // selection and the lock stay and the turn does not end.
                        if (res.has("lock")) {
                            lock = res.getInt("lock");
                        } else {
                            // lock is cleared before deselect, which does nothing while a lock is
                            // set.
                            lock = -1;
                            deselect();
                            final int[] jumpedCells = res.get("jumped").asIntArray();
                            // Captured chips are hidden 0.5 s later, once the move tween ends, and
                            // only then is the turn ended; with no captures the turn ends at once.
                            if (jumpedCells.length > 0) {
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> baseTween) {
                                        for (int i = 0; i < jumpedCells.length; i++) {
                                            getChip(jumpedCells[i]).hide();
                                        }
                                        game.onEndTurn(res.getBoolean("ended"));
                                    }
                                }).delay(0.5f).start(tweens);
                            } else {
                                game.onEndTurn(res.getBoolean("ended"));
                            }
                        }
                    } else {
                        // Failure codes map to error messages; codes 1 and 4 can name, in "jump",
                        // a chip that must capture, and that chip becomes the selection.
                        if (res != null && res.has("code")) {
                            int code = res.getInt("code");
                            Chip jump = null;
                            if (code == 1) {
                                ui.showError(data.getString("game.check.capture"));
                                final boolean selection = res.has("jump");
                                if (selection) {
                                    jump = getChip(res.getInt("jump"));
                                }
                                // Selecting the chip that is already selected would toggle it off,
                                // hence the check.
                                if (jump != null && jump != selected) {
                                    select(jump, false);
                                }
                            } else if (code == 2) {
                                ui.showError(data.getString("error.invalid_move"));
                            } else if (code == 3) {
                                ui.showError(data.getString("game.check.lock"));
                            } else if (code == 4) {
                                ui.showError(data.getString("game.check.longest_capture"));
                                final boolean selection = res.has("jump");
                                if (selection) {
                                    jump = getChip(res.getInt("jump"));
                                }
                                if (jump != null && jump != selected) {
                                    select(jump, false);
                                }
                            } else if (code == 5) {
                                ui.showError(data.getString("game.check.double_capture"));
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
    }

    /**
     * Does nothing while a capture chain is locked, so the locked chip stays highlighted.
     */
    public void deselect() {
        if (lock > -1) return;
        if (selected != null) {
            selected.setSelected(false, false);
            selected = null;
        }
    }

    /**
     * Toggles the selection: a chip that is already selected is turned off, and any other chip
     * becomes the selection while the previous one is reverted. Ignored while a move animates.
     */
    public void select(Chip chip, boolean anim) {
        if (animating) return;
        // With a lock set, tapping any chip other than the locked one shows the lock error, and
        // the selection changes only when none is held.
        if (lock > -1) {
            if (chip != getChip(lock)) ui.showError(data.getString("game.check.lock"));
            if (selected != null) return;
        }
        // The old selection is reverted without the button animation; if it is the tapped chip,
        // the next branch reverts it again, this time with anim.
        if (selected != null) {
            selected.setSelected(false, false);
        }
        if (selected == chip) {
            chip.setSelected(false, anim);
            selected = null;
        } else {
            chip.setSelected(true, anim);
            selected = chip;
        }
    }
}
