/*
 * Runs a turn-based Nim board where rows of stones come from gameData "rows" and the player picks
 * stones from a single row, optionally up to a set maximum. The take button sends the picked
 * coordinates through game.sendData, and on success the stones named in the reply fly off screen
 * before the turn ends. onShown flies the opponent's last take off the top first. resize rebuilds
 * the board each time; layout is computed in a posted runnable, and the current selection is
 * copied by array index onto the new stones.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

 public class Nim extends GameLogic
{
    /**
     * Parallel arrays in row-major order: stones[pos] and bgs[pos] are the same cell, where pos is
     * the sum of the earlier row lengths plus x.
     */
    private Stone[] stones;
    private Image[] bgs;
    private boolean misere;
    private Table table;
    private TextButton takeBtn;
    /**
     * Zero means no limit, since setSelected only checks the maximum when maxStones > 0.
     */
    private int maxStones = 0;
    /**
     * Becomes true once onShown has animated the opponent's take, so later rebuilds hide those
     * stones instead of showing them again.
     */
    private boolean oppShown = false;
    public Nim()
    {
        showScore = false;
    }
    @Override
    public void init(final Game game, final Data data, final UI ui, TweenManager tweens)
    {
        super.init(game, data, ui, tweens);
        oppShown = false;
        // Only picks which info text createBoard shows.
        misere = game.getGameVars().getInt("misere") == 1;
        maxStones = game.getGameVars().getInt("takes");

        table = new Table();
        stage.addActor(table);

        takeBtn = ui.createTextButton(data.getString("game.nim.btn_take"), UI.STYLE.BLACK, new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                //Check if at least one stone is selected.
                boolean sel = false;
                for (Stone stone : stones)
                {
                    if (stone.selected) {
                        sel = true;
                        break;
                    }
                }
                if (!sel) {
                    ui.showError(data.getString("game.nim.error_none"));
                    return;
                }

                //Prepare array with selected stones.
                JsonValue taken = new JsonValue(JsonValue.ValueType.object);
                // Each selected stone becomes a two-element [x, y] array, e.g. stones 1 and 2 of
                // row 0 give {"take":[[1,0],[2,0]]}.
                JsonValue takenSticks = new JsonValue(JsonValue.ValueType.array);
                for (Stone stone : stones)
                {
                    if (stone.selected) {
                        JsonValue taked = new JsonValue(JsonValue.ValueType.array);
                        taked.addChild(new JsonValue(stone.x));
                        taked.addChild(new JsonValue(stone.y));
                        takenSticks.addChild(taked);
                    }
                }
                taken.addChild("take", takenSticks);

                //Send data.
                game.sendData(taken, new Util.DataCallback()
                {
                    public void callback(int status, final JsonValue res) {
                        if (status == 1)
                        {
                            //Animate stones.
                            JsonValue taken = res.get("taken");
                            float delay = 0f;
                            for (int i=0; i<taken.size; i++) {
                                int take[] = taken.get(i).asIntArray();
                                Stone stone = getStone(take[0], take[1]);
                                // Coordinates with no matching stone are skipped, but the delay
                                // still grows.
                                if (stone != null) {
                                    stone.take(false, delay);
                                }
                                // Staggers each stone 0 to 0.2 s after the previous one; the
                                // summed delay sets when onEndTurn runs, which is after every
                                // stone's tween has started, not finished.
                                delay += Util.randomFloat(0f, 0.2f);
                            }
                            Tween.call(new TweenCallback()
                            {
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    game.onEndTurn(res.getBoolean("ended"));
                                }
                            }).delay(delay).start(tweens);
                        }
                        else
                            ui.showError(data.getString("error.turn_fail"));
                    }
                });
            }
        });
    }

    public void onShow()
    {
        // Runs each time the screen is shown, adding the take button to the footer.
        ui.getFooter().addButton(takeBtn, null, 0.25f);
    }

    public void onShown(final Util.Callback callback)
    {
        if (gameData.has("opp")) {
            oppShown = true;
            JsonValue taken = gameData.get("opp");
            float delay = 0f;
            for (int i=0; i<taken.size; i++) {
                int take[] = taken.get(i).asIntArray();
                Stone stone = getStone(take[0], take[1]);
                if (stone != null) {
                    // Passing true sends these stones upward off the top rather than downward.
                    stone.take(true, delay);
                }
                delay += Util.randomFloat(0f, 0.2f);
            }
            Tween.call(new TweenCallback()
            {
                public void onEvent(int i, BaseTween<?> baseTween) {
                    if (callback != null)
                        callback.callback();
                }
            }).delay(delay).start(tweens);
        }
        else {
            // With no opponent move to replay, the callback runs at once.
            if (callback != null)
                callback.callback();
        }
    }

    public void resize(float w, float h, boolean full)
    {
        // Always rebuilds; OXO only rebuilds when full is true.
        table.setSize(w, h);
        createBoard(w, h);
    }

    public void setX(float x)
    {
        table.setX(x);
    }

    public float getX()
    {
        return table.getX();
    }

    public void setPosition(float x, float y)
    {
        table.setPosition(x, y);
    }

    public void dispose() {
        table.remove();
    }

    private void createBoard(float width, float height)
    {
        // Drops the previous actors; the old Stone array is kept only to copy its selection.
        table.clearChildren();
        final Label infoLabel = ui.createLabel(data.getString(misere ? "game.nim.info_misere" : "game.nim.info"), UI.STYLE.BLACK);
        infoLabel.setAlignment(Align.center);
        table.add(infoLabel).padTop(UI.MARGIN).padBottom(UI.MARGIN);
        final JsonValue rows = gameData.get("rows");
        final int rowCount = rows.size;
        int stonesCount = 0;
        int maxInRow = 0;
        // Counts all cells and the longest row, e.g. row lengths 1, 3 and 5 give stonesCount 9 and
        // maxInRow 5.
        for (int i=0; i<rows.size; i++)
        {
            int stones = rows.get(i).size;
            stonesCount += stones;
            if (stones > maxInRow)
                maxInRow = stones;
        }
        JsonValue opp = gameData.get("opp");
        final Stone[] oldStones = this.stones;
        // The locals shadow the fields but point to the same new arrays, which the posted runnable
        // later reads through Nim.this.
        final Stone[] stones = this.stones = new Stone[stonesCount];
        final Image[] bgs = this.bgs = new Image[stonesCount];
        Group board = new Group();
        int pos = 0;
        for (int y=0; y<rows.size; y++)
        {
            int amount[] = rows.get(y).asIntArray();
            for (int x=0; x<amount.length; x++)
            {
                // A faint halo behind each stone at 0.2 alpha, sized one margin larger in the
                // runnable.
                Image bg = new Image(data.atlas.findRegion("circle"));
                bg.setColor(game.colorSwap ? color2 : color1);
                bg.getColor().a = 0.2f;
                // Kept off screen so neither the halo nor the stone shows at the origin before the
                // posted layout places it.
                bg.setPosition(-Gdx.graphics.getWidth(), -Gdx.graphics.getHeight());
                board.addActor(bg);
                bgs[pos] = bg;
                // A 0 entry hides the stone, unless the opponent just took it and onShown has not
                // run yet. In that case it stays visible so onShown can animate it away.
                Stone stone = new Stone(x, y, amount[x] == 0 && (oppShown || !oppTake(opp, x, y)));
                // Selection is matched by index pos, so it carries over only while the row layout
                // is unchanged, and hidden stones never start selected.
                if (oldStones != null && pos < oldStones.length && oldStones[pos].selected && stone.isVisible()) {
                    stone.selected = true;
                    // Keeps the stone's own alpha while applying the enabled colour.
                    stone.setColor(UI.COLOR_ENABLED.r, UI.COLOR_ENABLED.g, UI.COLOR_ENABLED.b, stone.getColor().a);
                }
                stone.setPosition(-Gdx.graphics.getWidth(), -Gdx.graphics.getHeight());
                stones[pos] = stone;
                pos++;
                board.addActor(stone);
            }
        }
        table.row();
        table.add(board).grow();


        final int finalMaxInRow = maxInRow;
        // Deferred with postRunnable; it reads infoLabel's height and the stones and bgs fields as
        // they are when it runs.
        Gdx.app.postRunnable(new Runnable()
        {
            public void run()
            {
                float availHeightSticks = height - infoLabel.getHeight() - UI.MARGIN * 2f;
                float availWidth = width - UI.MARGIN * 2f;

                // Fits rowCount rows with two margins between each, then caps by width, e.g.
                // height 500, label 0, margin 10, three rows: (480 - 80) / 3 = 133.3; width 400
                // and five per row: (380 - 40) / 5 = 68, so 68.
                float stoneSize = (availHeightSticks - (rowCount + 1) * (UI.MARGIN * 2f)) / rowCount;
                stoneSize = Math.min((availWidth - (finalMaxInRow - 1) * UI.MARGIN) / finalMaxInRow, stoneSize);

                for (Image bg : Nim.this.bgs)
                    bg.setSize(stoneSize + UI.MARGIN, stoneSize + UI.MARGIN);

                for (Stone stone : Nim.this.stones) {
                    stone.setSize(stoneSize, stoneSize);
                    // Brings stones above the halos that were added between them, so the stones
                    // are drawn on top.
                    stone.toFront();
                }

                // Half the spare height, to centre the rows vertically, e.g. (480 - 3 * 68 - 2 *
                // 20) * 0.5 = 118.
                float sticksSkipY = (availHeightSticks - rowCount * stoneSize - (rowCount-1) * (UI.MARGIN * 2f)) * 0.5f;

                JsonValue rows = gameData.get("rows");

                int pos = 0;
                for (int y=0; y<rows.size; y++)
                {
                    int amount[] = rows.get(y).asIntArray();
                    int sticksOnRow = amount.length;
                    // Centres each row on its own, e.g. a one-stone row: (380 - 68) * 0.5 = 156.
                    float sticksSkipX = (availWidth - sticksOnRow * stoneSize - (sticksOnRow - 1) * UI.MARGIN) * 0.5f;
                    for (int x=0; x<amount.length; x++)
                    {
                        Stone stone = Nim.this.stones[pos];
                        // Row 0 is placed at the top, and y grows downward row by row, since stage
                        // y points up.
                        stone.setPosition(UI.MARGIN + sticksSkipX + x * (stoneSize + UI.MARGIN),
                                availHeightSticks - stoneSize - (y * (stoneSize + UI.MARGIN * 2f) + sticksSkipY));
                        Nim.this.bgs[pos].setPosition(stone.getX() - 0.5f * UI.MARGIN, stone.getY() - 0.5f * UI.MARGIN);
                        pos++;
                    }
                }
            }
        });
    }

    /**
     * True when (x, y) is in the opponent's take list; a null list gives false.
     */
    private boolean oppTake(JsonValue opp, int x, int y)
    {
        if (opp == null)
            return false;
        for (int i=0; i<opp.size; i++)
        {
            int[] take = opp.get(i).asIntArray();
            if (take[0] == x && take[1] == y)
                return true;
        }
        return false;
    }

    /**
     * True when every selected stone lies in the given row, and also when nothing is selected.
     */
    private boolean checkRows(int row)
    {
        for (Stone stone : stones)
            if (stone.selected && stone.y != row)
                return false;
        return true;
    }

    private Stone getStone(int x, int y)
    {
        for (Stone stone : stones) {
            if (stone.x == x && stone.y == y)
                return stone;
        }
        return null;
    }

    private int getStonesSelected()
    {
        int sel = 0;
        for (Stone stone : stones)
            if (stone.selected) sel++;
        return sel;
    }

    /**
     * Inner class, so it uses the outer game, data, ui, colours and tween manager.
     */
    public class Stone extends Image
    {
        /**
         * x is the position within the row and y is the row index, the same pair sent to the
         * server and matched by getStone.
         */
        public int x, y;
        private boolean selected = false;
        public Stone(final int x, final int y, boolean tmpHide) {
            super(data.atlas.findRegion("circle"));
            this.x = x;
            this.y = y;
            setColor(game.colorSwap ? color2 : color1);
            setScaling(Scaling.fit);
            addListener(new ClickListener()
            {
                public void clicked(InputEvent event, float x, float y) {
                    // Toggles through setSelected so the row and maximum rules apply.
                    setSelected(!selected);
                }
            });

            if (tmpHide)
                setVisible(false);
        }

        public void setSelected(boolean selected)
        {
            if (selected) {
                // Only selecting is checked; deselecting always goes through.
                if (!checkRows(this.y)) {
                    ui.showError(data.getString("game.nim.error_row"));
                    return;
                }
                else if (maxStones > 0 && getStonesSelected() >= maxStones) {
                    ui.showError(data.getString("game.nim.error_max"));
                    return;
                }
            }
            this.selected = selected;
            // Tweens the stone toward the enabled colour or back to the player colour.
            final Color c = selected ? UI.COLOR_ENABLED : (game.colorSwap ? color2 : color1);
            Tween.to(this, 5, 0.15f).target(c.r, c.g, c.b).start(tweens);
            ui.animateButton(this, true);
        }

        public void take(boolean opp, float delay)
        {
            // Stops a stone that is flying away from being clicked again.
            setTouchable(Touchable.disabled);
            // Clears the selection first so the stone no longer counts toward the row and maximum
            // checks.
            if (selected) setSelected(false);
            float targetX = Util.randomFloat(0f, UI.getAppWidth() - getWidth());
            // Opponent stones leave past the top; the player's own stones fall half a screen below
            // the bottom.
            float targetY = opp ? UI.getAppHeight() + getHeight() : -getHeight() - Gdx.graphics.getHeight() * 0.5f;
            Tween.to(this, 7, 0.5f).target(targetX, targetY).ease(Quint.INOUT).delay(delay).start(tweens);
        }
    }
}
