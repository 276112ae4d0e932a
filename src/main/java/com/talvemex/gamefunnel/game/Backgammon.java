/*
 * Runs the local player's side of a backgammon turn on a scene2d stage. createBoard lays out 24
 * points, two bars and two home trays from the server's game data, then rewinds the opponent's
 * last moves so onShown can animate them back in. The throw button asks the server for dice, which
 * sets maxMoves and lets the local player drag stones. Each drop goes through moveStone, which
 * checks direction, bar entry and blocking, handles a hit and appends a Move to the shared moved
 * list. Reset undoes that list locally; the place button sends it to the server, which either ends
 * the turn or returns an error code that triggers a reset.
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
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Die;

public class Backgammon extends GameLogic
{
    /**
     * Ring tints for stones and icons: Util.isLightColor picks ringWhite for light stone colors
     * and ringBlack for the rest, in both Stone and Icon.
     */
    public static Color ringBlack = new Color(1.0f, 1.0f, 1.0f, 0.5f);
    public static Color ringWhite = new Color(0.0f, 0.0f, 0.0f, 0.6f);

    private Group content;
    private TextButton throwBtn;
    private TextButton resetBtn;
    private TextButton placeBtn;
    private Die die1;
    private Die die2;
    /**
     * The 24 board points, indexed 0 to 23; each index is also that point's Field id, which is
     * what a Move records and the server receives.
     */
    private Field[] fields;
    /**
     * All 30 stones built by createBoard, in the order the fields, bar1, bar2, home1 and home2
     * entries appear in the game data.
     */
    private Stone[] stones;
    /**
     * bar and home alias the local player's own bar and home tray: bar1 and home1 for game.index
     * 1, bar2 and home2 otherwise.
     */
    private Field bar;
    private Field bar1;
    private Field bar2;
    private Field home;
    private Field home1;
    private Field home2;
    /**
     * fieldWidth is the vertical height of one board row, (h - UI.MARGIN)/15. fieldHeight is the
     * horizontal length of a point, 0.9 of half the width. The Field image sizing shows the names
     * run opposite to the screen axes.
     */
    private float fieldWidth;
    private float fieldHeight;
    private float stoneSize;
    private float dieSize;
    /**
     * Field ids of the local player's home tray and bar, set in init: -1 and -3 for player 1, -2
     * and -4 for player 2.
     */
    private int homeIndex;
    private int barIndex;
    /**
     * Moves allowed this turn. It is 0 until dice are known, then 2, or 4 when both dice show the
     * same value.
     */
    private int maxMoves;
    /**
     * content's y as recorded in onShown; setExtend offsets from this base.
     */
    private float contentY;
    /**
     * Moves made this turn, in order. reset, getMoves, barPlaced, movedForward, isCaptured and the
     * place request all read it.
     */
    private Array<Move> moved;
    /**
     * True until the board has been built once; dispose sets it again so the next resize rebuilds
     * the board.
     */
    private boolean resize = true;
    /**
     * Shared tween-completion callback. It refreshes the count label of the Field stored as the
     * tween's user data.
     */
    private TweenCallback updateLabelCallback;

    public Backgammon()
    {
        maxMoves = 0;

        forceExtend = true;
    }

    @Override
    public void init(final Game game, final Data data, final UI ui, TweenManager tweens)
    {
        super.init(game, data, ui, tweens);

        moved = new Array<Move>();

        content = new Group();
        stage.addActor(content);

        // Sends this turn's moves under action "a" = 2, as a list of [from, to] Field id pairs. On
        // success (type 1) the game learns whether the match ended. On any failure the local moves
        // are undone first, then the message is chosen by the server's code 1 to 5, falling back
        // to the generic turn failure.
        placeBtn = ui.createTextButton(data.getString("game.bgmo.btn_place"), UI.STYLE.BLACK, new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                JsonValue data = new JsonValue(JsonValue.ValueType.object);
                JsonValue movesData = new JsonValue(JsonValue.ValueType.array);
                for (Move move: moved)
                {
                    JsonValue moveData = new JsonValue(JsonValue.ValueType.array);
                    moveData.addChild(new JsonValue(move.from));
                    moveData.addChild(new JsonValue(move.to));
                    movesData.addChild(moveData);
                }
                data.addChild("a", new JsonValue(2));
                data.addChild("moves", movesData);

                game.sendData(data, new Util.DataCallback()
                {
                    @Override
                    public void callback(int type, JsonValue data)
                    {
                        if (type == 1)
                        {
                            game.onEndTurn(data.getBoolean("ended"));
                        }
                        else
                        {
                            reset();

                            if (data != null && data.has("code"))
                            {
                                int code = data.getInt("code");
                                if (code == 1)
                                {
                                    ui.showError(Backgammon.this.data.getString("error.invalid_move"));
                                }
                                else if (code == 2)
                                {
                                    ui.showError(Backgammon.this.data.getString("game.bgmo.error_bar"));
                                }
                                else if (code == 3)
                                {
                                    ui.showError(Backgammon.this.data.getString("game.bgmo.error_most"));
                                }
                                else if (code == 4)
                                {
                                    ui.showError(Backgammon.this.data.getString("game.bgmo.error_highest"));
                                }
                                else if (code == 5)
                                {
                                    ui.showError(Backgammon.this.data.getString("game.bgmo.error_home"));
                                }
                                else
                                {
                                    ui.showError(Backgammon.this.data.getString("error.turn_fail"));
                                }
                            }
                            else
                            {
                                ui.showError(Backgammon.this.data.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });

        throwBtn = ui.createTextButton(data.getString("game.bgmo.btn_throw"), UI.STYLE.BLACK, new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // The previous faces are kept so a failed request can put the dice back without
                // animation.
                final int prevDie1Val = die1.getVal();
                // The dice start animating before the request so the wait is visible; the server
                // supplies the final values.
                die1.animate(true);

                final int prevDie2Val = die2.getVal();
                die2.animate(true);

                JsonValue data = new JsonValue(JsonValue.ValueType.object);
                data.addChild("a", new JsonValue(1));

                game.sendData(data, new Util.DataCallback()
                {
                    @Override
                    public void callback(int type, JsonValue data)
                    {
                        if (type == 1)
                        {
                            // Input is off for 0.35 s, the duration given to the second, slower
                            // die.
                            ui.enableScreenStage(false);

                            die1.setVal(data.getInt("die1"), 0.25f, true);
                            die2.setVal(data.getInt("die2"), 0.35f, true);

                            // Doubles allow four moves: 3 and 3 gives 4, while 3 and 5 gives 2.
                            maxMoves = data.getInt("die1") == data.getInt("die2") ? 4: 2;

                            Tween.call(new TweenCallback()
                            {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween)
                                {
                                    ui.enableScreenStage(true);
                                }
                            }).delay(0.35f).start(tweens);

                            final Footer footer = ui.getFooter();

                            // Reset and place are added only once the throw button has finished
                            // leaving the footer.
                            footer.removeButton(throwBtn, new Util.Callback()
                            {
                                @Override
                                public void callback()
                                {
                                    footer.addButton(resetBtn, null, 0.25f);
                                    footer.addButton(placeBtn, null, 0.25f);
                                }
                            });

                            // Every stone is offered listeners, but setListeners ignores stones
                            // not of the local player's color.
                            for (Stone stone: stones)
                            {
                                stone.setListeners();
                            }
                        }
                        else
                        {
                            die1.setVal(prevDie1Val, 0.0f, false);
                            die2.setVal(prevDie2Val, 0.0f, false);

                            ui.showError(Backgammon.this.data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        resetBtn = ui.createTextButton(data.getString("game.bgmo.btn_reset"), UI.STYLE.BLACK, new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                reset();
            }
        });

        // One shared instance serves all stone tweens. The Field comes through each tween's user
        // data, so the label refreshed belongs to the field the stone was assigned to when its
        // tween started.
        updateLabelCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                Field field = (Field)baseTween.getUserData();
                field.updateLabel();
            }
        };

        // These values match the negative Field ids given to home1, home2, bar1 and bar2 in
        // createBoard.
        homeIndex = game.index == 1 ? -1: -2;
        barIndex = game.index == 1 ? -3: -4;
    }

    /**
     * Undoes this turn locally. It walks moved from newest to oldest and returns each moved stone
     * to origPos, its position when the board was built. A stone moved twice is listed twice, but
     * addStone ignores the second return because the stone is already there. resetCaptures then
     * brings back stones the turn had hit; it only does so after moved is cleared, because
     * isCaptured reads that list.
     */
    private void reset()
    {
        for (int i = moved.size-1; i > -1; i--)
        {
            Move move = moved.get(i);
            Stone stone = move.stone;
            // Clears the move-number badge drawn on the stone.
            stone.setLabel(0);

            // origPos 0 to 23 is a board point; -1 to -4 are home1, home2, bar1 and bar2.
            if (stone.origPos > -1)
            {
                fields[stone.origPos].addStone(stone, true, true);
            }
            else
            {
                if (stone.origPos == -1)
                {
                    home1.addStone(stone, true, true);
                }
                else if (stone.origPos == -2)
                {
                    home2.addStone(stone, true, true);
                }
                else if (stone.origPos == -3)
                {
                    bar1.addStone(stone, true, true);
                }
                else if (stone.origPos == -4)
                {
                    bar2.addStone(stone, true, true);
                }
            }
        }

        moved.clear();

        resetCaptures();
    }

    @Override
    public Actor getPlayerIcon(int index, float size, Data data, Game game)
    {
        // Index 1 gets color1; any other index gets color2.
        return new Icon(index == 1 ? color1: color2, size, data);
    }

    @Override
    public void onShow()
    {
        // Game data without die1 means the dice haven't been thrown this turn, so only the throw
        // button is offered. Otherwise the turn resumes with reset and place, and the stored dice
        // set maxMoves.
        Footer footer = ui.getFooter();
        if (!gameData.has("die1"))
        {
            footer.addButton(throwBtn, null, 0.25f);
        }
        else
        {
            footer.addButton(resetBtn, null, 0.25f);
            footer.addButton(placeBtn, null, 0.25f);

            maxMoves = gameData.getInt("die1") == gameData.getInt("die2") ? 4: 2;
        }
    }

    @Override
    public void onShown(final Util.Callback callback)
    {
        contentY = content.getY();

        // Replays the opponent's moves that createBoard rewound, as timed calls. A plain move
        // takes 0.61 s and a move with a third entry (a hit) takes 1.22 s, because the hit stone
        // goes to the bar 0.61 s after the mover starts. For example, moves plain, hit, plain
        // start at 0, 0.61 and 1.83 s, and input returns at 2.44 s.
        if (gameData.has("opp"))
        {
            // Input stays off until the final call, scheduled after the last replayed move.
            ui.enableScreenStage(false);

            float delay = 0;

            JsonValue movesData = gameData.get("opp").get("moves");
            for (int i = 0; i < movesData.size; i++)
            {
                final int[] move = movesData.get(i).asIntArray();

                Stone captureStone = null;
                if (move.length > 2)
                {
                    // The hit stone is looked up while this loop runs, before any replayed move
                    // has changed the board.
                    captureStone = fields[move[1]].getFirstStone();
                }

                final Stone captureStone2 = captureStone;

                Tween.call(new TweenCallback()
                {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween)
                    {
                        // Ids -1 to -4 map to home1, home2, bar1 and bar2; any other value is a
                        // board index.
                        Field from = move[0] == -1 ? home1: move[0] == -2 ? home2: move[0] == -3 ? bar1: move[0] == -4 ? bar2: fields[move[0]];
                        Field to = move[1] == -1 ? home1: move[1] == -2 ? home2: move[1] == -3 ? bar1: move[1] == -4 ? bar2: fields[move[1]];

                        // init = true skips the rule checks and the moved list for these
                        // already-accepted moves, and uses the slow animation.
                        moveStone(from.getLastStone(), to, false, true);
                        if (move.length > 2)
                        {
                            final Field toField = to;
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    // The hit stone goes to bar, the local player's own bar. The
                                    // destination point is then re-laid, so the mover alone takes
                                    // the first slot.
                                    moveStone(captureStone2, bar, false, true);
                                    toField.sortStones();
                                }
                            }).delay(0.61f).start(tweens);
                        }
                    }
                }).delay(delay).start(tweens);

                delay += captureStone == null ? 0.61f: 1.22f;
            }

            Tween.call(new TweenCallback()
            {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween)
                {
                    ui.enableScreenStage(true);

                    if (callback != null)
                    {
                        callback.callback();
                    }
                }
            }).delay(delay).start(tweens);
        }
        else if (callback != null)
        {
            callback.callback();
        }
    }

    @Override
    public void resize(float w, float h, boolean layoutOnly)
    {
        // After the first full build, later resizes are ignored until dispose sets the flag again.
        if (!resize) return;

        content.setSize(w, h);

        // A layout-only pass sizes content but leaves the built board as it is.
        if (layoutOnly) return;

        createBoard(w, h);

        resize = false;
    }

    /**
     * A board location: a point, a bar or a home tray. It holds its stones in order and stacks
     * them from its outer edge toward the centre. A count label appears once six or more stones
     * are stacked.
     */
    private class Field
    {
        /**
         * id is the board index 0 to 23 or the negative bar or home id; x and y give the
         * bottom-left corner inside content.
         */
        public Label label;
        public int id;
        public float x;
        public float y;

        /**
         * When left is set, the stack grows rightward from x; otherwise it grows leftward from x +
         * fieldHeight.
         */
        private boolean left;
        private Image img;
        private Array<Stone> stones;

        public Field(int indx, float x, float y, boolean left, boolean hasImg)
        {
            this.id = indx;
            this.x = x;
            this.y = y;
            this.left = left;

            if (hasImg)
            {
                // Points are horizontal strips, so the image is fieldHeight wide and fieldWidth
                // tall.
                img = new Image(data.atlas.findRegion("backgammon_field_" + (left ? "left": "right")));
                img.setSize(fieldHeight, fieldWidth);
                img.setPosition(x, y);
                img.setColor(Color.BLACK);
                // Alternating index parity gives the points two shades.
                img.getColor().a = indx % 2 == 0 ? 0.5f: 0.25f;
                content.addActor(img);
            }

            stones = new Array<Stone>(5);
        }

        /**
         * Below six stones every stone is visible, so the label is hidden. From six on, the extra
         * stones pile onto the fifth slot and the label shows the total.
         */
        public void setLabel(int amount)
        {
            if (amount < 6)
            {
                if (label == null) return;
                label.setVisible(false);
                return;
            }

            String amountStr = Integer.toString(amount);

            if (label == null)
            {
                label = ui.createLabel(amountStr, UI.STYLE.WHITE_10);
                content.addActor(label);
                label.toFront();
            }
            else
            {
                label.setText(amountStr);
            }

            if (stones.size > 0)
            {
                // The label color follows the first stone's owner, through Util.getBWColor.
                label.setColor(Util.getBWColor(stones.get(0).color == 1 ? color1: color2));
            }

            float width = ui.textWidth(amountStr, UI.STYLE.WHITE_10);
            if (left)
            {
                // The text is centred on the outermost slot: the first slot for a left field, the
                // slot at the right edge otherwise.
                label.setPosition(x + stoneSize*0.5f - width*0.5f, y + (fieldWidth - stoneSize)*0.5f + stoneSize*0.5f - label.getHeight()*0.5f);
            }
            else
            {
                label.setPosition(x + fieldHeight - stoneSize*0.5f - width*0.5f, y + (fieldWidth - stoneSize)*0.5f + stoneSize*0.5f - label.getHeight()*0.5f);
            }
            label.setVisible(true);
        }

        public void updateLabel()
        {
            // Uses the current size, so seven stones show "7".
            setLabel(stones.size);
        }

        public void addStone(final Stone stone, boolean animate, boolean slow)
        {
            // Re-adding a stone that is already here does nothing, which lets reset return a
            // twice-moved stone only once.
            if (stones.contains(stone, true)) return;

            // A stone belongs to one field at a time; its old field drops it and refreshes its own
            // label.
            if (stone.field != null)
            {
                stone.field.removeStone(stone);
            }
            stone.field = this;

            stones.add(stone);

            // Slots stop at the fifth. With 7 stones on a left point, the new one sits at x +
            // 4*stoneSize, on top of the fifth.
            int size = Math.min(5, stones.size);
            if (left)
            {
                // Each stone is centred vertically within its row.
                stone.setPosition(x + (size-1)*stoneSize, y + (fieldWidth - stoneSize)*0.5f, animate, slow);
            }
            else
            {
                stone.setPosition(x + fieldHeight - stoneSize - (size-1)*stoneSize, y + (fieldWidth - stoneSize)*0.5f, animate, slow);
            }
        }

        /**
         * Stones not held here are ignored. Otherwise the label is refreshed for the stone's
         * field, which is this one, before the link is cleared.
         */
        public void removeStone(Stone stone)
        {
            if (stones.contains(stone, true))
            {
                stones.removeValue(stone, true);

                stone.field.updateLabel();
                stone.field = null;
            }
        }

        /**
         * Re-lays every stone by its array order with the slow animation, closing gaps left by
         * removed stones.
         */
        public void sortStones()
        {
            for (int i = 0; i < stones.size; i++)
            {
                Stone stone = stones.get(i);
                if (left)
                {
                    stone.setPosition(x + Math.min(4, i) * stoneSize, y + (fieldWidth - stoneSize) * 0.5f, true, true);
                }
                else
                {
                    stone.setPosition(x + fieldHeight - stoneSize - Math.min(4, i) * stoneSize, y + (fieldWidth - stoneSize) * 0.5f, true, true);
                }
            }
        }

        /**
         * The last stone is the top of the stack and the only one a player can pick up. Both
         * getters index the array directly, so the field must hold at least one stone.
         */
        public Stone getLastStone()
        {
            return stones.get(stones.size-1);
        }

        /**
         * The first stone's color is read as the point's owner.
         */
        public Stone getFirstStone()
        {
            return stones.get(0);
        }

        /**
         * Bounds are strict, so a point on a shared edge is not matched by both fields.
         */
        public boolean contains(float x, float y)
        {
            return x > this.x && x < this.x + fieldHeight && y > this.y && y < this.y + fieldWidth;
        }
    }

    /**
     * A draggable stone. origPos is where it stood when the board was built and where reset
     * returns it. field is its current location, and color is 1 or 2 as given by the game data.
     */
    private class Stone extends Group
    {
        public int id;
        public int origPos;
        public Field field;
        public int color;
        private Image imgImg;
        private Image imgInnerRing;
        private Image imgOuterRing;
        private Label imgLabel;

        /**
         * posX/posY is the resting position last assigned, where a failed drop snaps back;
         * downX/downY is the grab offset inside the stone.
         */
        private float posX;
        private float posY;
        private float downX;
        private float downY;

        public Stone(int id, int color)
        {
            this.id = id;
            this.color = color;

            setSize(stoneSize, stoneSize);

            imgImg = new Image(data.atlas.findRegion("circle"));
            imgInnerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            imgOuterRing = new Image(data.atlas.findRegion("checkers_chip_ring"));

            imgImg.setColor(color == 1 ? color1: color2);
            imgImg.setSize(stoneSize, stoneSize);
            imgInnerRing.setSize(stoneSize*0.3f, stoneSize*0.3f);
            imgInnerRing.setPosition((imgImg.getWidth() - imgInnerRing.getWidth())*0.5f, (imgImg.getHeight() - imgInnerRing.getHeight())*0.5f);
            imgOuterRing.setSize(stoneSize*0.75f, stoneSize*0.75f);
            imgOuterRing.setPosition((imgImg.getWidth() - imgOuterRing.getWidth())*0.5f, (imgImg.getHeight() - imgOuterRing.getHeight())*0.5f);
            imgOuterRing.setColor(Util.isLightColor(color == 1 ? color1: color2) ? ringWhite: ringBlack);
            imgInnerRing.setColor(Util.isLightColor(color == 1 ? color1: color2) ? ringWhite: ringBlack);

            addActor(imgImg);
            addActor(imgInnerRing);
            addActor(imgOuterRing);

            // Stones get listeners at creation only if the dice were already thrown; otherwise the
            // throw handler adds them.
            if (game.index == color && gameData.has("die1"))
            {
                setListeners();
            }

            content.addActor(this);
        }

        public void setListeners()
        {
            // Opponent stones never receive input.
            if (game.index != color) return;

            addListener(new ClickListener()
            {
                @Override
                public boolean touchDown(InputEvent event, float x1, float y1, int pointer, int button)
                {
                    // Only the top stone of a stack may be picked up. Returning false for any
                    // other touch means no drag or touch-up follows for it.
                    if (Stone.this == field.getLastStone())
                    {
                        // While the local player has a stone on the bar, only stones that started
                        // the turn on that bar may move.
                        if (hasBarStones() && origPos != barIndex)
                        {
                            ui.showError(data.getString("game.bgmo.error_bar"));
                        }
                        else if (moved.size >= maxMoves)
                        {
                            ui.showError(data.getString("game.bgmo.error_moves").replace("%1", Integer.toString(maxMoves)));
                        }
                        else
                        {
                            // Shows the count without this stone while it is held.
                            field.setLabel(field.stones.size-1);

                            // Stops any move still in flight, so the drag starts from where the
                            // stone is drawn.
                            tweens.killTarget(Stone.this);

                            toFront();

                            downX = x1;
                            downY = y1;

                            // Returning the ClickListener's result keeps the touch, so
                            // touchDragged and touchUp reach this stone.
                            return super.touchDown(event, x1, y1, pointer, button);
                        }
                    }

                    return false;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button)
                {
                    // The drop point is the stone's centre. It is tested against each of the 24
                    // points in order, and the first point that accepts the move wins.
                    float curX = getX() + getWidth()*0.5f;
                    float curY = getY() + getHeight()*0.5f;

                    boolean placed = false;
                    for (Field tmpField: fields)
                    {
                        if (tmpField.contains(curX, curY))
                        {
                            placed = moveStone(Stone.this, tmpField, true, false);

                            if (placed) break;
                        }
                    }

                    // The home tray is tried only if no point accepted the stone, and only when
                    // all 15 own stones are home or in the home quarter.
                    if (!placed && home.contains(curX, curY))
                    {
                        if (canBearOff())
                        {
                            placed = moveStone(Stone.this, home, true, false);
                        }
                        else
                        {
                            ui.showError(data.getString("game.bgmo.error_home"));
                        }
                    }

                    // A rejected drop tweens the stone back to posX/posY, then refreshes the count
                    // of the field it still belongs to.
                    if (!placed)
                    {
                        Tween.
                            to(Stone.this, 7, 0.25f).
                            target(posX, posY).
                            ease(Quint.OUT).
                            setCallback(updateLabelCallback).
                            setUserData(field).
                            start(tweens);
                    }

                    super.touchUp(event, x, y, pointer, button);
                }

                @Override
                public void touchDragged(InputEvent event, float x1, float y1, int pointer)
                {
                    // Converts the touch to stage coordinates, then subtracts the grab offset and
                    // content's position, so the grabbed spot stays under the finger in content's
                    // space.
                    Vector2 tmp = localToStageCoordinates(Util.tmpVec2.set(x1, y1));

                    setPosition(tmp.x - downX - content.getX(), tmp.y - downY - content.getY());

                    super.touchDragged(event, x1, y1, pointer);
                }
            });
        }

        /**
         * The resting position is recorded first, so even an animated move leaves posX/posY at its
         * target. A slow move takes 0.6 s with Quint.INOUT, a fast one 0.25 s with Quint.OUT, and
         * both refresh the field label when done.
         */
        public void setPosition(float x, float y, boolean animate, boolean slow)
        {
            this.posX = x;
            this.posY = y;

            if (animate)
            {
                // Kills earlier tweens on this stone so two moves don't compete.
                tweens.killTarget(this);

                toFront();

                Tween.
                    to(this, 7, slow ? 0.6f: 0.25f).
                    target(x, y).
                    ease(slow ? Quint.INOUT: Quint.OUT).
                    setCallback(updateLabelCallback).
                    setUserData(field).
                    start(tweens);
            }
            else
            {
                setPosition(x, y);
            }
        }

        /**
         * Zero hides the badge, as after reset.
         */
        public void setLabel(int amount)
        {
            setLabel(amount > 0 ? Integer.toString(amount): "");
        }

        /**
         * The text is the move-number list from getMoves, and an empty string hides the badge. The
         * label is created lazily, centred, and colored against the stone's fill.
         */
        public void setLabel(String amount)
        {
            if (amount.isEmpty())
            {
                if (imgLabel != null) imgLabel.setVisible(false);
                return;
            }

            if (imgLabel == null)
            {
                imgLabel = ui.createLabel(amount, UI.STYLE.WHITE_10);
                imgLabel.setAlignment(Align.center);
                imgLabel.setColor(Util.getBWColor(imgImg.getColor()));

                addActor(imgLabel);
            }
            else
            {
                imgLabel.setText(amount);
            }

            imgLabel.setPosition((getWidth() - imgLabel.getWidth())*0.5f, (getHeight() - imgLabel.getHeight())*0.5f);
            imgLabel.setVisible(true);
        }
    }

    /**
     * One step of the local turn: the moved stone, its source and destination Field ids, and the
     * stone it hit, or null.
     */
    public class Move
    {
        public Stone stone;
        public int from;
        public int to;
        public Stone capture;

        public Move(Stone stone, int from, int to, Stone capture)
        {
            this.stone = stone;
            this.from = from;
            this.to = to;
            this.capture = capture;
        }
    }

    /**
     * Checks that a step goes the player's way. A move to the player's own home always passes, as
     * does a stone still on the bar. Otherwise the start is the stone's latest recorded
     * destination, or origPos if it hasn't moved yet. Player 1 must raise the index (3 to 7);
     * player 2 must lower it (12 to 9). Any other game.index is refused.
     */
    public boolean movedForward(Stone stone, int toIndex)
    {
        if (toIndex == homeIndex) return true;

        if ((stone.origPos == -3 || stone.origPos == -4) && !barPlaced(stone)) return true;

        int prevIndex = stone.origPos;

        for (int i = moved.size-1; i > -1; i--)
        {
            Move move = moved.get(i);
            if (move.stone == stone)
            {
                prevIndex = move.to;
                break;
            }
        }

        if (game.index == 1)
        {
            // For player 1 the start must also be a board point, not a negative id.
            return prevIndex > -1 && prevIndex < toIndex;
        }
        else if (game.index == 2)
        {
            return prevIndex > toIndex;
        }

        return false;
    }

    /**
     * True once the stone's latest position is neither bar id; that position is its last recorded
     * destination, or origPos if it has none. For example, origPos -3 with a move to 3 gives true.
     */
    private boolean barPlaced(Stone stone)
    {
        int index = stone.origPos;

        for (int i = moved.size-1; i > -1; i--)
        {
            Move move = moved.get(i);
            if (move.stone == stone)
            {
                index = move.to;
                break;
            }
        }

        return index != -3 && index != -4;
    }

    /**
     * Moves stone onto field and returns whether it was placed. With init false it enforces the
     * rules, may hit a lone opposing stone and records a Move. With init true it only relocates
     * the stone with the slow animation. check asks for resetCaptures afterwards.
     */
    private boolean moveStone(Stone stone, Field field, boolean check, boolean init)
    {
        Stone captureStone = null;

        Field tmpField = stone.field;

        if (!init)
        {
            // Dropping a stone back on its own field doesn't count as a move.
            if (tmpField == field) return false;

            if (!movedForward(stone, field.id))
            {
                ui.showError(data.getString("game.bgmo.error_forward"));
                return false;
            }

            // Entering from the bar must land in the entry range: points 0 to 5 for player 1 from
            // bar1, 18 to 24 for player 2 from bar2.
            if (((game.index == 1 && stone.origPos == -3 && (field.id < 0 || field.id > 5)) || (game.index == 2 && stone.origPos == -4 && (field.id < 18 || field.id > 24))) && !barPlaced(stone))
            {
                ui.showError(data.getString("game.bgmo.error_base"));
                return false;
            }

            // A single opposing stone is hit and sent to its owner's bar at once; two or more
            // opposing stones block the point.
            if (field.stones.size == 1)
            {
                if (field.getFirstStone().color != game.index)
                {
                    captureStone = field.getFirstStone();
                    if (captureStone.color == 1)
                    {
                        bar1.addStone(captureStone, true, true);
                    }
                    else
                    {
                        bar2.addStone(captureStone, true, true);
                    }
                }
            }
            else if (field.stones.size > 1)
            {
                if (field.getFirstStone().color != game.index) return false;
            }
        }

        // Home trays go through the same path, so the Move records them as field.id -1 or -2.
        field.addStone(stone, true, init);

        if (check)
        {
            // resetCaptures sends back any bar stone whose starting point is now empty and that no
            // recorded move has hit.
            resetCaptures();
        }

        if (!init)
        {
            // from is the id of the field the stone left; to is the id it landed on.
            moved.add(new Move(stone, tmpField.id, field.id, captureStone));

            // Badges the mover, and any hit stone, with the numbers of the moves that involve it.
            stone.setLabel(getMoves(stone));

            if (captureStone != null) captureStone.setLabel(getMoves(captureStone));
        }

        return true;
    }

    /**
     * Lists the 1-based positions in moved of every move that moved or hit this stone, starting a
     * new line before the third. For example, moves 1, 2 and 4 give "1, 2\n4", and a fifth would
     * add ", 5". An empty result hides the badge.
     */
    private String getMoves(Stone stone)
    {
        String move = "";
        int counter = 0;
        for (int i = 0; i < moved.size; i++)
        {
            Move tmpMove = moved.get(i);
            if (tmpMove.stone == stone || tmpMove.capture == stone)
            {
                counter ++;

                if (counter == 3)
                {
                    move += "\n";
                }
                move += (move.isEmpty() || counter == 3 ? "": ", ") + Integer.toString(i+1);
            }
        }

        return move;
    }

    /**
     * True if any recorded move this turn hit the stone.
     */
    private boolean isCaptured(Stone stone)
    {
        for (Move move: moved)
        {
            if (move.capture == stone) return true;
        }

        return false;
    }

    /**
     * Returns every stone on either bar whose starting point is a board point that is now empty
     * and that no recorded move hit, then re-lays both bars. After reset clears moved, this brings
     * back stones the undone moves had hit.
     */
    private void resetCaptures()
    {
        for (Stone tmpStone: stones)
        {
            if ((tmpStone.field.id == -3 || tmpStone.field.id == -4) && tmpStone.origPos > -1 && fields[tmpStone.origPos].stones.size == 0)
            {
                if (!isCaptured(tmpStone))
                {
                    // init = true skips the rules and records no Move; the next call clears any
                    // old badge.
                    moveStone(tmpStone, fields[tmpStone.origPos], false, true);
                    tmpStone.setLabel(0);
                }
            }
        }

        bar1.sortStones();
        bar2.sortStones();
    }

    /**
     * True if any stone's current field is the local player's bar.
     */
    private boolean hasBarStones()
    {
        for (Stone stone: stones)
        {
            if (stone.field.id == barIndex)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts own stones already home plus those on home-quarter points whose first stone is the
     * player's color: points 18 to 23 for player 1, 0 to 5 otherwise. Bearing off is allowed only
     * when the total is all 15, for example 3 home plus 12 in the quarter.
     */
    private boolean canBearOff()
    {
        int count = home.stones.size;
        if (game.index == 1)
        {
            for (int i = 18; i < 24; i++)
            {
                if (fields[i].stones.size > 0 && fields[i].getFirstStone().color == game.index)
                {
                    count += fields[i].stones.size;
                }
            }
        }
        else
        {
            for (int i = 0; i < 6; i++)
            {
                if (fields[i].stones.size > 0 && fields[i].getFirstStone().color == game.index)
                {
                    count += fields[i].stones.size;
                }
            }
        }

        return count == 15;
    }

    /**
     * Builds the whole board inside content. It makes two columns of 12 points, a gap row 7
     * holding the bars, a bottom row 0 holding the home trays, and the dice above. Stones come
     * from gameData in the order fields, bar1, bar2, home1, home2, and each keeps its first spot
     * as origPos. The opponent's moves are then rewound and every label is refreshed.
     */
    private void createBoard(float w, float h)
    {
        // Fifteen rows fill the height: if h - UI.MARGIN is 1500, each row is 100 tall.
        fieldWidth = (h - UI.MARGIN)/15.0f;
        // From here w is half the width, the centre line. The dice sit on either side of it, and
        // the right column starts at w*2 - fieldHeight.
        w *= 0.5f;
        fieldHeight = (w*0.9f);
        // A stone fits both the row height and a fifth of a point's length, so five stones fill a
        // point.
        stoneSize = Math.min(fieldWidth, fieldHeight/5.0f);
        dieSize = fieldWidth;

        // Removes any earlier board, since fields and stones are rebuilt from scratch.
        content.clearChildren();

        // If the dice haven't been thrown, the faces start at random values.
        die1 = new Die(Die.TYPE.SIXSIDED, gameData.has("die1") ? gameData.getInt("die1"): Util.randomInt(1, 6), data.atlas, tweens);
        die1.setSize(dieSize, dieSize);
        die1.setPosition(w - UI.MARGIN*0.5f - dieSize, h - dieSize);
        content.addActor(die1);

        die2 = new Die(Die.TYPE.SIXSIDED, gameData.has("die2") ? gameData.getInt("die2"): Util.randomInt(1, 6), data.atlas, tweens);
        die2.setSize(dieSize, dieSize);
        die2.setPosition(w + UI.MARGIN*0.5f, h - dieSize);
        content.addActor(die2);

        fields = new Field[24];
        stones = new Stone[30];

        // Home trays and bars have no image. home1 sits bottom-right and home2 bottom-left in row
        // 0; bar1 is on the left and bar2 on the right in row 7.
        home1 = new Field(-1, w*2.0f-fieldHeight, 0, false, false);
        home2 = new Field(-2, 0.0f, 0.0f, true, false);
        bar1 = new Field(-3, 0.0f, fieldWidth*7, true, false);
        bar2 = new Field(-4, w*2.0f-fieldHeight, fieldWidth*7, false, false);


        home = game.index == 1 ? home1: home2;
        bar = game.index == 1 ? bar1: bar2;

        // Left column: points 0 to 5 take rows 1 to 6 and points 6 to 11 take rows 8 to 13,
        // skipping row 7.
        for (int i = 0; i < 12; i++)
        {
            int offset = i <= 5 ? 1: 2;
            fields[i] = new Field(i, 0.0f, (i+offset)*fieldWidth, true, true);
        }

        // Right column, running downward: point 12 is at row 24 - 11 = 13, point 17 at row 8,
        // point 18 at row 24 - 18 = 6 and point 23 at row 1, again skipping row 7.
        for (int i = 12; i < 24; i++)
        {
            fields[i] = new Field(i, w*2.0f-fieldHeight, (24 - (i - (i < 18 ? 1: 0)))*fieldWidth, false, true);
        }

        // Darkened strips: one across the bar row, and two halves across the home row.
        Image imgGap = new Image(data.atlas.findRegion("solid"));
        imgGap.setSize(w*2, fieldWidth);
        imgGap.setPosition(0, fieldWidth*7);
        imgGap.setColor(Color.BLACK);
        imgGap.getColor().a = 0.25f;
        content.addActor(imgGap);

        Image imgGap1 = new Image(data.atlas.findRegion("solid"));
        imgGap1.setSize(w - UI.DENSITY, fieldWidth);
        imgGap1.setPosition(0, 0);
        imgGap1.setColor(Color.BLACK);
        imgGap1.getColor().a = 0.25f;
        content.addActor(imgGap1);

        Image imgGap2 = new Image(data.atlas.findRegion("solid"));
        imgGap2.setSize(w - UI.DENSITY, fieldWidth);
        imgGap2.setPosition(w*2.0f - imgGap2.getWidth(), 0);
        imgGap2.setColor(Color.BLACK);
        imgGap2.getColor().a = 0.25f;
        content.addActor(imgGap2);

        // Tabs in the home row, tinted with each player's color.
        Image imgGapImg = new Image(data.atlas.findRegion("backgammon_field_left"));
        imgGapImg.setSize(w - UI.DENSITY - fieldHeight, fieldWidth*0.5f);
        imgGapImg.setPosition(w*2.0f - imgGap2.getWidth(), fieldWidth*0.25f);
        imgGapImg.setColor(color1);
        imgGapImg.getColor().a = 0.5f;
        content.addActor(imgGapImg);

        Image imgGapImg1 = new Image(data.atlas.findRegion("backgammon_field_right"));
        imgGapImg1.setSize(w - UI.DENSITY - fieldHeight, fieldWidth*0.5f);
        imgGapImg1.setPosition(w - UI.DENSITY - imgGapImg1.getWidth(), fieldWidth*0.25f);
        imgGapImg1.setColor(color2);
        imgGapImg1.getColor().a = 0.5f;
        content.addActor(imgGapImg1);

        // Each entry of fields is a list of stone colors for that point. Its index becomes the
        // point index and the stones' origPos.
        JsonValue fieldsData = gameData.get("fields");
        int counter = 0;
        for (int indx = 0; indx < fieldsData.size; indx++)
        {
            int[] fieldData = fieldsData.get(indx).asIntArray();

            for (int i = 0; i < fieldData.length; i++)
            {
                final Stone stone = new Stone(counter, fieldData[i]);
                stone.origPos = indx;

                stones[counter] = stone;

                fields[indx].addStone(stone, false, false);

                counter ++;
            }
        }

        // The bar and home lists are read only for their size: every stone on bar1 and home1 is
        // color 1, and every stone on bar2 and home2 is color 2.
        JsonValue bar1Data = gameData.get("bar1");
        for (int i = 0; i < bar1Data.size; i++)
        {
            final Stone stone = new Stone(counter, 1);
            stone.origPos = -3;

            stones[counter] = stone;

            bar1.addStone(stone, false, false);

            counter ++;
        }

        JsonValue bar2Data = gameData.get("bar2");
        for (int i = 0; i < bar2Data.size; i++)
        {
            final Stone stone = new Stone(counter, 2);
            stone.origPos = -4;

            stones[counter] = stone;

            bar2.addStone(stone, false, false);

            counter ++;
        }

        JsonValue home1Data = gameData.get("home1");
        for (int i = 0; i < home1Data.size; i++)
        {
            final Stone stone = new Stone(counter, 1);
            stone.origPos = -1;

            stones[counter] = stone;

            home1.addStone(stone, false, false);

            counter ++;
        }

        JsonValue home2Data = gameData.get("home2");
        for (int i = 0; i < home2Data.size; i++)
        {
            final Stone stone = new Stone(counter, 2);
            stone.origPos = -2;

            stones[counter] = stone;

            home2.addStone(stone, false, false);

            counter ++;
        }

        if (gameData.has("opp"))
        {
            JsonValue oppData = gameData.get("opp");

            // Shows the dice from the opponent's turn.
            die1.setVal(oppData.getInt("die1"), 0.0f, true);
            die2.setVal(oppData.getInt("die2"), 0.0f, true);

            // Undo the opponent's moves so onShown can replay them
            JsonValue movesData = oppData.get("moves");
            // Walks the opponent's moves from last to first, taking the top stone at move[1] back
            // to move[0]. A move with a third entry was a hit, so the top stone on the local
            // player's bar also goes back onto move[1]. Stones keep the origPos read from the
            // data, so reset returns them to the post-opponent layout.
            for (int i = movesData.size-1; i > -1; i--)
            {
                int[] move = movesData.get(i).asIntArray();

                Field from = null;
                if (move[1] > -1)
                {
                    from = fields[move[1]];
                }
                else if (move[1] == -1)
                {
                    from = home1;
                }
                else if (move[1] == -2)
                {
                    from = home2;
                }
                else if (move[1] == -3)
                {
                    from = bar1;
                }
                else if (move[1] == -4)
                {
                    from = bar2;
                }

                Stone tmpStone = from.getLastStone();
                if (tmpStone != null)
                {
                    if (move[0] == -1)
                    {
                        home1.addStone(tmpStone, false, false);
                    }
                    else if (move[0] == -2)
                    {
                        home2.addStone(tmpStone, false, false);
                    }
                    else if (move[0] == -3)
                    {
                        bar1.addStone(tmpStone, false, false);
                    }
                    else if (move[0] == -4)
                    {
                        bar2.addStone(tmpStone, false, false);
                    }
                    else
                    {
                        fields[move[0]].addStone(tmpStone, false, false);
                    }
                }

                if (move.length > 2)
                {
                    tmpStone = bar.getLastStone();
                    if (tmpStone != null)
                    {
                        fields[move[1]].addStone(tmpStone, false, false);
                    }
                }
            }
        }

        // Labels are refreshed once here because the stones were placed without animation, so no
        // tween callback refreshed them.
        for (Field field: fields)
        {
            field.updateLabel();
        }

        home1.updateLabel();
        home2.updateLabel();
        bar1.updateLabel();
        bar2.updateLabel();
    }

    @Override
    public void onEndTurn(boolean ended)
    {
        // Both dice are tweened to target 0 over half a second when the turn ends.
        Tween.to(die1, 10, 0.5f).
                target(0.0f).
                start(tweens);

        Tween.to(die2, 10, 0.5f).
                target(0.0f).
                start(tweens);
    }

    @Override
    public float getExtraExtend()
    {
        // Negative, by the height of a die.
        return -dieSize;
    }

    @Override
    public void setExtend(float y)
    {
        super.setExtend(y);

        // Shifts content down by half the extend, measured from the y taken in onShown.
        content.setY(contentY -y*0.5f);
    }

    @Override
    public void setX(float x)
    {
        // The position lives on content, not on this object.
        content.setX(x);
    }

    @Override
    public float getX()
    {
        return content.getX();
    }

    @Override
    public void setPosition(float x, float y)
    {
        content.setPosition(x, y);
    }

    @Override
    public void dispose()
    {
        // Removing content and setting resize makes the next resize rebuild the board.
        content.remove();

        resize = true;
    }

    /**
     * Raises the stone, then every point's count label, so the counts stay drawn above the stones.
     */
    private void toFront(Stone stone)
    {
        stone.toFront();

        for (Field field: fields)
        {
            if (field.label != null)
            {
                field.label.toFront();
            }
        }
    }

    /**
     * A player icon drawn like a stone: a tinted circle with two rings whose tint comes from
     * Util.isLightColor.
     */
    public class Icon extends Stack
    {
        private Image chip;
        private Image innerRing;
        private Image outerRing;

        public Icon(Color color, float size, Data data)
        {
            chip = new Image(data.atlas.findRegion("circle"));
            innerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));
            outerRing = new Image(data.atlas.findRegion("checkers_chip_ring"));

            chip.setColor(color);
            outerRing.setColor(Util.isLightColor(color) ? ringWhite: ringBlack);
            innerRing.setColor(Util.isLightColor(color) ? ringWhite: ringBlack);

            add(chip);
            add(innerRing);
            add(outerRing);

            setSize(size, size);
        }

        @Override
        public void layout()
        {
            // Sizes and places the chip and rings from the current size on every layout pass.
            super.layout();

            float w = getWidth();
            float h = getHeight();

            chip.setSize(w, h);
            innerRing.setSize(w*0.3f*1.1111112f, h*0.3f*1.1111112f);
            innerRing.setPosition(w*0.3f*1.1111112f, h*0.3f*1.1111112f);
            outerRing.setSize(w*0.75f*1.1111112f, h*0.75f*1.1111112f);
            outerRing.setPosition(w*0.075f*1.1111112f, h*0.075f*1.1111112f);
        }
    }
}
