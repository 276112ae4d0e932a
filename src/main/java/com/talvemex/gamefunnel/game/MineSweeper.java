/*
 * Renders a two-player Minesweeper board and sends one turn per confirm: the chosen closed field
 * plus every flagged field. resize with forced set calls createBoard, which builds the grid of
 * Field cells from gameData; confirm, onShown and showMines all read that grid, so it must be
 * built first. Field clicks and the three footer buttons share the mode and selected state. Opened
 * cells from the server reply, and from the opponent's "opp" list in onShown, are revealed one by
 * one through delayed tween callbacks, coloured by the player who opened them.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.OffsetImage;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class MineSweeper extends GameLogic {
    private RoundedRectangle bgClosed, bgOpened, bgHilight, bgSelected;
    private Table table;
    private int gridSize;
    /**
     * Row-major grid: the cell at (x, y) sits at y * gridSize + x, e.g. x=3, y=2 on an 8-wide
     * board is index 19.
     */
    private Field[] fields;
    /**
     * Table Y captured in onShown; setExtend offsets from it, so onShown must run before setExtend
     * gives a meaningful position.
     */
    private float tableY;
    private TextButton markBtn, flagBtn, endTurnBtn;
    // 1 = select a field to open, 2 = toggle flags
    private int mode = 1;
    /**
     * Closed, unflagged field picked in mode 1 to be opened on confirm, or null when nothing is
     * picked.
     */
    private Field selected;

    public MineSweeper(){
        this.icon1 = "square";
        this.icon2 = "square";
    }

    @Override
    public void init(Game game, Data data, UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);

        table = new Table();
        stage.addActor(table);

        bgClosed = new RoundedRectangle(data.atlas);
        bgClosed.setColor(0, 0, 0, 0.4f);

        bgOpened = new RoundedRectangle(data.atlas);
        bgOpened.setColor(0, 0, 0, 0.2f);

        bgHilight = new RoundedRectangle(data.atlas);
        // bgHilight and bgSelected get the same colour but are separate instances, so each can be
        // swapped onto a field on its own.
        bgHilight.setColor(UI.COLOR_ENABLED);

        bgSelected = new RoundedRectangle(data.atlas);
        bgSelected.setColor(UI.COLOR_ENABLED);

        endTurnBtn = ui.createTextButton(data.getString("confirm"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Without a selection nothing is sent and an error is shown instead.
                if (selected != null) {
                    // Payload shape: {"x": selX, "y": selY, "flags": [[x, y], ...]}, with flags
                    // listed in row-major order of the grid.
                    JsonValue json = new JsonValue(JsonValue.ValueType.object);
                    json.addChild("x", new JsonValue(selected.posX));
                    json.addChild("y", new JsonValue(selected.posY));

                    JsonValue flags = new JsonValue(JsonValue.ValueType.array);
                    for (Field f : fields) {
                        if (f.flagged) {
                            JsonValue jv = new JsonValue(JsonValue.ValueType.array);
                            jv.addChild(new JsonValue(f.posX));
                            jv.addChild(new JsonValue(f.posY));
                            flags.addChild(jv);
                        }
                    }
                    json.addChild("flags", flags);

                    game.sendData(json, new Util.DataCallback() {
                        @Override
                        public void callback(int uid, JsonValue response) {
                            // Only uid 1 is handled as a successful turn; any other value shows
                            // the turn-failure error.
                            if (uid == 1) {
                                final boolean ended = response.getBoolean("ended");

                                // each entry is [x, y, value]
                                final JsonValue opened = response.get("opened");
                                // Each reveal is delayed by i * 0.015 s, so 20 opened cells finish
                                // at 0.285 s.
                                for (int i = 0; i < opened.size; i++) {
                                    final int[] move = opened.get(i).asIntArray();
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            // move holds [x, y, value]: value > 0 draws that
                                            // number, -1 an explosion, and any other value only
                                            // opens the background.
                                            Field field = fields[move[1] * gridSize + move[0]];
                                            field.setBackground(bgOpened);
                                            // The field stops being closed (-2) and records the
                                            // current player's index, which also blocks further
                                            // clicks on it.
                                            field.type = game.index;
                                            if (move[2] > 0) {
                                                field.setNumber(move[2], game.index == 1 ? color1 : color2);
                                            } else if (move[2] == -1) {
                                                field.setExplosion(game.index == 1 ? color1 : color2, true);
                                            }
                                        }
                                    }).delay(i * 0.015f).start(tweens);
                                }

                                if (ended) {
                                    // Scheduled at opened.size * 0.015 s, one step after the last
                                    // reveal (0.3 s for 20 cells), so mines appear after every
                                    // opened cell.
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            showMines(game.index == 1 ? color1 : color2);
                                        }
                                    }).delay(opened.size * 0.015f).start(tweens);
                                }
                                // Called straight away, not after the reveal tweens finish.
                                game.onEndTurn(ended);
                            } else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    });
                } else {
                    ui.showError(data.getString("game.mine.error"));
                }
            }
        });

        markBtn = ui.createTextButton(data.getString("game.mine.mark_btn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // BLACK marks the active mode button and BLACK_15 the inactive one; both handlers
                // swap the two styles before switching mode.
                markBtn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
                flagBtn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
                mode = 1;
            }
        });

        flagBtn = ui.createTextButton(data.getString("game.mine.flag_btn"), UI.STYLE.BLACK_15, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                flagBtn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK));
                markBtn.setStyle(ui.getButtonStyle(UI.STYLE.BLACK_15));
                mode = 2;
            }
        });
    }

    @Override
    public void onShow() {
        // All three buttons are added with a 0.25 share each.
        Footer footer = ui.getFooter();
        footer.addButton(markBtn, null, 0.25f);
        footer.addButton(flagBtn, null, 0.25f);
        footer.addButton(endTurnBtn, null, 0.25f);
    }

    private void createBoard(float w, float h) {
        // Rebuilding on every forced resize discards old Field actors, including any selection and
        // local flags not yet re-read from gameData.
        table.clearChildren();

        JsonValue jvFields = gameData.get("fields");
        JsonValue jvPlayed = gameData.get("played");
        // The board is taken as square, with its size set by the length of the first row.
        gridSize = jvFields.get(0).asIntArray().length;
        fields = new Field[gridSize * gridSize];

        float space = UI.DENSITY;
        // Spacing is taken off before dividing, e.g. w=400, 8 cells, space 2 gives (400 - 14) / 8
        // = 48.25 per cell; the smaller of the width and height results keeps cells square.
        float wTmp = (w - (gridSize - 1) * space) / gridSize;
        float hTmp = (h - (gridSize - 1) * space) / gridSize;
        float fieldSize = Math.min(wTmp, hTmp);
        // Corner radius is capped at a tenth of the cell size so small cells stay mostly square.
        float radius = Math.min(UI.CORNER_RADIUS * 0.5f, fieldSize * 0.1f);
        bgClosed.setRadius(radius);
        bgOpened.setRadius(radius);
        bgSelected.setRadius(radius);
        bgHilight.setRadius(radius);

        for (int y = 0; y < gridSize; y++) {
            int[] row = jvFields.get(y).asIntArray();
            int[] player = jvPlayed.get(y).asIntArray();
            for (int x = 0; x < gridSize; x++) {
                Field field = new Field(x, y, row[x], fieldSize);
                // Cell value > 0 is a number, -1 an explosion, -2 closed (background chosen in
                // Field); the "played" grid picks color1 when the owner is 1 and color2 otherwise.
                if (row[x] > 0) {
                    field.setNumber(row[x], player[x] == 1 ? color1 : color2);
                } else if (row[x] == -1) {
                    field.setExplosion(player[x] == 1 ? color1 : color2, false);
                }
                table.add(field).space(space).size(fieldSize);
                fields[y * gridSize + x] = field;
            }
            table.row();
        }

        JsonValue jvFlags = gameData.get("flags");
        // Flags are applied after every field exists; setFlag ignores any entry that points at a
        // field no longer closed.
        for (int i = 0; i < jvFlags.size; i++) {
            int[] flag = jvFlags.get(i).asIntArray();
            fields[flag[1] * gridSize + flag[0]].setFlag(true);
        }
    }

    private void showMines(Color color) {
        // Every field still closed (type -2) gets a mine image, each after its own random delay.
        for (Field f : fields) {
            if (f.type == -2) {
                f.setMine(color);
            }
        }
    }

    @Override
    public void onShown(Util.Callback callback) {
        tableY = table.getY();

        if (gameData.has("opp")) {
            // Screen input stays disabled until the last opponent reveal has run.
            ui.enableScreenStage(false);

            final JsonValue opened = gameData.get("opp");
            for (int i = 0; i < opened.size; i++) {
                final int[] move = opened.get(i).asIntArray();
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        Field field = fields[move[1] * gridSize + move[0]];
                        field.setBackground(bgOpened);
                        // Opponent cells record the other player's index and colour: when this
                        // player is 1 the opponent is 2, and otherwise 1.
                        field.type = game.index == 1 ? 2 : 1;
                        if (move[2] > 0) {
                            field.setNumber(move[2], game.index == 1 ? color2 : color1);
                        } else if (move[2] == -1) {
                            field.setExplosion(game.index == 1 ? color2 : color1, true);
                        }
                    }
                }).delay(0.35f + i * 0.015f).start(tweens);

                // Only the first opponent move is highlighted, and right away rather than through
                // a tween.
                if (i == 0) {
                    fields[move[1] * gridSize + move[0]].setBackground(bgHilight);
                }
            }

            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    // Reads fresh game data, not the captured gameData field; mines are shown in
                    // the enabled colour when a "won" key is present.
                    if (game.getGameData().has("won")) {
                        showMines(UI.COLOR_ENABLED);
                    }

                    ui.enableScreenStage(true);
                    if (callback != null) {
                        callback.callback();
                    }
                }
            }).delay(opened.size > 0 ? 0.35f + opened.size * 0.015f : 0).start(tweens);
        } else if (callback != null) {
            callback.callback();
        }
    }

    @Override
    public void resize(float width, float height, boolean forced) {
        // A non-forced resize only resizes the table; cells keep their old size until a forced
        // resize rebuilds them.
        table.setSize(width, height);

        if (forced) {
            createBoard(width, height);
        }
    }

    @Override
    public void setX(float x) {
        table.setX(x);
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);
        // Moves the table down by half the extend, measured from the Y recorded in onShown.
        table.setY(tableY - extend * 0.5f);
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
     * One board cell; it reacts to clicks only while closed and shows at most one image (flag,
     * number, explosion or mine) as its actor.
     */
    public class Field extends Container<Actor> {
        // -2 marks a field that is still closed
        public int type, posX, posY;
        private OffsetImage image;
        private Container<OffsetImage> imageContainer;
        private boolean flagged = false;
        /**
         * Cell edge length; images are sized as a fraction of it: flag and mine 0.6, explosion
         * 0.75, number 0.4.
         */
        private float size;

        public Field(int x, int y, int type, float size) {
            posX = x;
            posY = y;
            this.type = type;
            this.size = size;
            prefSize(size);
            setTouchable(Touchable.enabled);
            setBackground(type == -2 ? bgClosed : bgOpened);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Opened fields ignore clicks in both modes.
                    if (Field.this.type != -2) {
                        return;
                    }

                    if (mode == 1) {
                        // Flagged fields cannot be selected, and clicking the current selection
                        // again does nothing; the previous selection goes back to bgClosed.
                        if (!flagged && selected != Field.this) {
                            if (selected != null) {
                                selected.setBackground(bgClosed);
                            }
                            setBackground(bgSelected);
                            selected = Field.this;
                            ui.animateButton(Field.this, true);
                        }
                    } else if (mode == 2) {
                        // Flagging the selected field clears the selection first, so a flagged
                        // field is never the one sent on confirm.
                        if (selected == Field.this) {
                            selected.setBackground(bgClosed);
                            selected = null;
                        }
                        setFlag(!flagged);
                        ui.animateButton(Field.this, true);
                    }
                }
            });
        }

        public void setFlag(boolean set) {
            // Only closed fields can carry a flag; calls on opened fields change nothing.
            if (type != -2) {
                return;
            }

            flagged = set;
            if (set) {
                image = new OffsetImage(data.atlas.findRegion("minesweeper_flag"));
                image.setScaling(Scaling.fit);
                // The flag is tinted with the local player's colour whoever opened the game state,
                // including flags loaded in createBoard.
                image.setColor(game.index == 1 ? color1 : color2);
                imageContainer = new Container<OffsetImage>();
                imageContainer.prefSize(size * 0.6f);
                imageContainer.setActor(image);
                image.offsetY = 0;
                // Tween type 12 on the image runs from size * 0.5 back to its current value with
                // Back.OUT over 0.1 s.
                Tween.from(image, 12, 0.1f).target(size * 0.5f).ease(Back.OUT).start(tweens);
                setActor(imageContainer);
            } else if (getActor() != null) {
                removeActor(getActor());
            }
        }

        public void setExplosion(Color color, boolean animate) {
            image = new OffsetImage(data.atlas.findRegion("minesweeper_explosion"));
            image.setScaling(Scaling.fit);
            image.setColor(color);
            imageContainer = new Container<OffsetImage>();
            imageContainer.prefSize(size * 0.75f);
            imageContainer.setActor(image);
            setActor(imageContainer);

            // With animate, tween type 2 runs from the zero scale set here to 2 and then to 1, 0.1
            // s each, with the origin at the bottom centre.
            if (animate) {
                image.setOrigin(size * 0.75f * 0.5f, 0);
                image.setScale(0);
                Tween.to(image, 2, 0.1f).target(2f).start(tweens);
                Tween.to(image, 2, 0.1f).target(1f).delay(0.1f).start(tweens);
            }
        }

        public void setMine(final Color color) {
            // Each mine appears after a random delay of up to 0.5 s and also switches the cell to
            // the opened background.
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    image = new OffsetImage(data.atlas.findRegion("minesweeper_mine"));
                    image.setScaling(Scaling.fit);
                    image.setColor(color);
                    imageContainer = new Container<OffsetImage>();
                    imageContainer.prefSize(size * 0.6f);
                    imageContainer.setActor(image);
                    setActor(imageContainer);
                    setBackground(bgOpened);

                    // Origin at the image centre, so the tween from scale 0 to 1 grows it about
                    // the middle.
                    image.setOrigin(size * 0.6f * 0.5f, size * 0.6f * 0.5f);
                    image.setScale(0);
                    Tween.to(image, 2, 0.25f).target(1f).ease(Back.OUT).start(tweens);
                }
            }).delay(Util.random.nextFloat() * 0.5f).start(tweens);
        }

        public void setNumber(int num, Color color) {
            // The atlas must hold a region named number_<num> for every value the server can send.
            image = new OffsetImage(data.atlas.findRegion("number_" + num));
            image.setScaling(Scaling.fit);
            image.setColor(color);
            imageContainer = new Container<OffsetImage>();
            imageContainer.prefSize(size * 0.4f);
            imageContainer.setActor(image);
            setActor(imageContainer);
        }

        /**
         * Swaps in the highlight background; any later setBackground call replaces it.
         */
        public void hilight() {
            setBackground(bgHilight);
        }
    }
}
