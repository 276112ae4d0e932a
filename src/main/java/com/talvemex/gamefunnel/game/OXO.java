/*
 * Shows a 3x3 noughts-and-crosses board from gameData "fields", where 0 is empty, 1 is a cross and
 * any other value is a circle. The opponent's last move ("opp" x, y) is built at zero scale, and
 * onShown pops it in while screen input is off. Clicking an empty cell sends its coordinates, and
 * on success places the player's icon and ends the turn. Grid lines are drawn apart from the table
 * and placed in stage coordinates from the top-left cell, so setX and setPosition only work after
 * createBoard has set field.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Grid;

public class OXO extends GameLogic
{
    /**
     * The top-left cell, used as the anchor for placing the grid.
     */
    private Container<Image> field;
    private Grid grid;
    private Table table;
    /**
     * Set by createField when a cell matches the opponent's move; onShown scales it up.
     */
    private Image oppIcon;

    /**
     * Side of one square cell, from createBoard; setX and setPosition use it to find the board's
     * bottom edge.
     */
    private float fieldSize;

    public OXO()
    {
        icon1 = "oxo_cross";
        icon2 = "oxo_circle";
        showScore = false;
    }

    public void init(final Game game, final Data data, final UI ui, TweenManager tweens)
    {
        super.init(game, data, ui, tweens);

        table = new Table();
        stage.addActor(table);

        grid = new Grid(data.atlas, 3, 3, UI.MARGIN, Color.BLACK, false, false, false, false);
    }

    public void draw (SpriteBatch batch)
    {
        // Draws nothing until createBoard has made the cells.
        if (field != null)
            grid.draw(batch);
    }

    public void onShown(final Util.Callback callback)
    {
         if (oppIcon != null) {
             // Screen input stays off while the icon grows from zero scale to 1; the tween
             // callback turns it back on before calling back.
             ui.enableScreenStage(false);
             Tween.to(oppIcon, 2, 0.25f).ease(Back.OUT).target(1f).setCallback(new TweenCallback()
             {
                 public void onEvent(int i, BaseTween<?> baseTween) {
                     ui.enableScreenStage(true);
                     if (callback != null) {
                         callback.callback();
                     }
                 }
             }).start(tweens);
         }
         else if (callback != null) {
             callback.callback();
         }
    }

    public void resize(float w, float h, boolean full)
    {
        table.setSize(w, h);
        // Otherwise only the table size changes and the cells keep their size.
        if (full)
            createBoard(w, h);
    }

    public void setX(float x)
    {
        table.setX(x);

        // Two cells and two margins below the top-left cell's bottom-left corner is the board's
        // bottom, e.g. fieldSize 100 and margin 10 give 220 lower.
        Vector2 v = field.localToStageCoordinates(Util.tmpVec2.set(0f, 0f));
        v.y -= UI.MARGIN * 2f + 2f * fieldSize;
        grid.setPosition(v.x, v.y);
    }

    public float getX() {
        return table.getX();
    }

    public void setPosition(float x, float y)
    {
        table.setPosition(x, y);

        Vector2 v = field.localToStageCoordinates(Util.tmpVec2.set(0f, 0f));
        v.y -= UI.MARGIN * 2f + 2f * fieldSize;
        grid.setPosition(v.x, v.y);
    }

    public void dispose() {
        table.remove();
    }

    private void createBoard(float w, float h)
    {
        table.clearChildren();

        // Square cells that fit both ways, e.g. w 400, h 700, margin 10 gives min(126.7, 226.7) =
        // 126.7.
        final float fieldSize = this.fieldSize = Math.min((w - UI.MARGIN * 2f) / 3f, (h - UI.MARGIN * 2f) / 3f);
        // Spans three cells plus the two gaps between them.
        grid.setSize(fieldSize * 3f + UI.MARGIN * 2f, fieldSize * 3f + UI.MARGIN * 2f);

        // -1 matches no cell, so no opponent icon starts hidden.
        int oppX = -1, oppY = -1;
        if (gameData.has("opp"))
        {
            JsonValue opp = gameData.get("opp");
            oppX = opp.getInt("x");
            oppY = opp.getInt("y");
        }

        JsonValue fields = gameData.get("fields");
        // Rows are indexed by y, and each row gives the cells for x from 0 to 2.
        int row[] = fields.get(0).asIntArray();
        field = createField(0, 0, fieldSize, row[0], oppX, oppY);
        table.add(field).size(fieldSize).space(UI.MARGIN);
        table.add(createField(1, 0, fieldSize, row[1], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.add(createField(2, 0, fieldSize, row[2], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.row();
        row = fields.get(1).asIntArray();
        table.add(createField(0, 1, fieldSize, row[0], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.add(createField(1, 1, fieldSize, row[1], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.add(createField(2, 1, fieldSize, row[2], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.row();
        row = fields.get(2).asIntArray();
        table.add(createField(0, 2, fieldSize, row[0], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.add(createField(1, 2, fieldSize, row[1], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
        table.add(createField(2, 2, fieldSize, row[2], oppX, oppY)).size(fieldSize).space(UI.MARGIN);
    }

    private Container<Image> createField(final int posX, final int posY, float size, final int type, int oppX, int oppY)
    {
        final Container<Image> container = new Container<Image>();

        container.prefSize(size);
        container.pad(UI.MARGIN);
        // Type 1 shows a cross in color1, and any other nonzero value shows a circle in color2.
        if (type != 0) {
            final Image icon = type == 1 ? new Image(data.atlas.findRegion("oxo_cross")) : new Image(data.atlas.findRegion("oxo_circle"));
            icon.setColor(type == 1 ? color1 : color2);
            container.setActor(icon);
            // Packing first lays out the icon, so the centre origin uses its final size.
            container.pack();
            // Scaling works from the middle of the icon.
            icon.setOrigin(Align.center);
            icon.setScaling(Scaling.fit);
            if (posX == oppX && posY == oppY) {
                oppIcon = icon;
                // Hidden at zero scale until onShown animates it in.
                icon.setScale(0f);
            }
        }
        container.setTouchable(Touchable.enabled);
        container.addListener(new ClickListener()
        {
            public void clicked(InputEvent event, float x, float y)
            {
                //Only empty fields can be played.
                if (type == 0) {
                    JsonValue val = new JsonValue(JsonValue.ValueType.object);
                    val.addChild("x", new JsonValue(posX));
                    val.addChild("y", new JsonValue(posY));
                    // Sends {"x": posX, "y": posY}.
                    game.sendData(val, new Util.DataCallback()
                    {
                        public void callback(int status, JsonValue res) {
                            if (status == 1)
                            {
                                //Show our turn.
                                Image icon = new Image(data.atlas.findRegion(game.index == 1 ? "oxo_cross" : "oxo_circle"));
                                icon.setColor(game.index == 1 ? color1 : color2);
                                container.setActor(icon);
                                container.pack();
                                icon.setOrigin(Align.center);
                                icon.setScaling(Scaling.fit);
                                // Grows the new icon from zero scale up to its current scale.
                                Tween.from(icon, 2, 0.25f).ease(Back.OUT).target(0f).start(tweens);
                                // The turn ends at once, without waiting for the pop-in tween.
                                game.onEndTurn(res.getBoolean("ended"));
                            }
                            else
                                ui.showError(data.getString("error.turn_fail"));
                        }
                    });
                }
            }
        });
        return container;
    }
}
