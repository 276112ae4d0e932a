/*
 * Runs a two-player memory card game on a square grid read from gameData, drawing each cell as a
 * Card inside a scene2d Table. resize builds the board from the "fields" rows when the orientation
 * changes. onShown then either flips the single card in "card" or replays the opponent's matched
 * pairs and last two flips from "opp" on a timed schedule. A click on a face-down card first hides
 * the opponent's last two flips, then sends its grid position through game.sendData and reveals
 * the id that comes back. Every flip runs as a tween on the shared TweenManager.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Cubic;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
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

public class Memory extends GameLogic {
    private Table table;
    private Array<Card> cards;
    private int gridSize;
    private TweenCallback animationCompleteCallback;
    /**
     * The opponent's last two flips from the replay; the player's next click on a face-down card
     * hides them and clears these fields.
     */
    private Card oppTurn1, oppTurn2;

    public Memory() {
        icon1 = "square";
        icon2 = "square";
    }

    @Override
    public void init(Game game, Data data, UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);
        table = new Table();
        stage.addActor(table);
        // Shared by every show and hide timeline: it reads the Card from the timeline's user data
        // and switches its transform off once the animation ends.
        animationCompleteCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ((Card) baseTween.getUserData()).setTransform(false);
            }
        };
    }

    /**
     * Rebuilds the grid from the "fields" rows, taking gridSize from the first row's length, so
     * the data must be square. Cards are added row by row, so the card at column x, row y sits at
     * index y * gridSize + x.
     */
    private void createBoard(float w, float h) {
        table.clearChildren();
        JsonValue fields = gameData.get("fields");
        gridSize = fields.get(0).asIntArray().length;
        cards = new Array<>(gridSize * gridSize);

        float gridSize_ = gridSize;
        // Gaps between n cells take (n - 1) half-margins, and the smaller axis wins so cells stay
        // square; for n = 4, w = 400, h = 600 and half-margin m, cellSize = min(400 - 3m, 600 -
        // 3m) / 4 = (400 - 3m) / 4.
        float fullW = w - (gridSize_ - 1) * UI.MARGIN * 0.5f;
        float fullH = h - (gridSize_ - 1) * UI.MARGIN * 0.5f;
        float cellSize = Math.min(fullW / gridSize_, fullH / gridSize_);

        // One background instance is shared by every card on this board.
        RoundedRectangle cardBackground = new RoundedRectangle(data.atlas);
        cardBackground.setColor(0, 0, 0, 0.2f);
        // The corner radius is capped at a fifth of the cell size so small cells keep their shape.
        cardBackground.setRadius(Math.min(cellSize * 0.2f, UI.CORNER_RADIUS * 0.5f));

        for(int i = 0; i < gridSize; i++) {
            int[] row = fields.get(i).asIntArray();
            for(int j = 0; j < gridSize; j++) {
                // The row index i is the card's y coordinate and the column j is its x.
                Card card = new Card(j, i, cellSize, row[j], cardBackground);
                table.add(card).space(UI.MARGIN * 0.5f).size(cellSize);
                cards.add(card);
            }
            table.row();
        }
    }

    /**
     * Reports whether (x, y) is a cell the opponent revealed, either in a matched pair under
     * opp.founds or in the opponent's last two flips. Such cards start face-down so onShown can
     * replay them.
     */
    private boolean getOppFound(int x, int y) {
        if(gameData.has("opp")) {
            JsonValue opp = gameData.get("opp");
            JsonValue founds = opp.get("founds");
            for(int i = 0; i < founds.size; i++) {
                JsonValue found = founds.get(i);
                int x1 = found.getInt("x1");
                int y1 = found.getInt("y1");
                int x2 = found.getInt("x2");
                int y2 = found.getInt("y2");
                if((x == x1 && y == y1) || (x == x2 && y == y2)) return true;
            }
            int x1 = opp.getInt("x1");
            int y1 = opp.getInt("y1");
            int x2 = opp.getInt("x2");
            int y2 = opp.getInt("y2");
            if((x == x1 && y == y1) || (x == x2 && y == y2)) return true;
        }
        return false;
    }

    /**
     * The "founds" entries carry only coordinates, so the replay looks the icon id up here in
     * "fields".
     */
    private int getFoundIconId(int x, int y) {
        return gameData.get("fields").get(y).asIntArray()[x];
    }

    /**
     * Reads the owner of a found cell from the "founds" grid; setType colours the icon with color1
     * when this is 1 and color2 otherwise.
     */
    private int getFoundUserId(int x, int y) {
        return gameData.get("founds").get(y).asIntArray()[x];
    }

    @Override
    public void onShown(final Util.Callback callback) {
        if(gameData.has("card")) {
            final JsonValue card = gameData.get("card");
            cards.get(card.getInt("y") * gridSize + card.getInt("x")).show(card.getInt("id"), game.index == 1 ? color1 : color2);
        } else if(gameData.has("opp")) {
            // Screen input stays off until the last scheduled flip turns it back on.
            ui.enableScreenStage(false);
            final JsonValue oppData = gameData.get("opp");
            final JsonValue founds = oppData.get("founds");
            // Replay the opponent's moves one card at a time
            int step = 0;
            // Each matched pair schedules two flips, and step advances once per card at 0.6 s
            // apart. With two pairs the cards flip at 0, 0.6, 1.2 and 1.8 s, and the last two
            // turns follow at 2.4 and 3.0 s.
            for(int i = 0; i < founds.size; i++) {
                final JsonValue foundData = founds.get(i);
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        int x = foundData.getInt("x1");
                        int y = foundData.getInt("y1");
                        int iconId = getFoundIconId(x, y);
                        // Colours are swapped from the own-move case, so when game.index is 1 the
                        // opponent's cards use color2.
                        cards.get(y * gridSize + x).show(iconId, game.index == 1 ? color2 : color1);
                    }
                }).delay(step * 0.6f).start(tweens);
                step++;
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        int x = foundData.getInt("x2");
                        int y = foundData.getInt("y2");
                        int iconId = getFoundIconId(x, y);
                        cards.get(y * gridSize + x).show(iconId, game.index == 1 ? color2 : color1);
                    }
                }).delay(step * 0.6f).start(tweens);
                step++;
            }
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    // Kept so the player's next click can turn these two back face-down.
                    oppTurn1 = cards.get(oppData.getInt("y1") * gridSize + oppData.getInt("x1"));
                    oppTurn1.show(oppData.getInt("id1"), game.index == 1 ? color2 : color1);
                }
            }).delay(step * 0.6f).start(tweens);
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    oppTurn2 = cards.get(oppData.getInt("y2") * gridSize + oppData.getInt("x2"));
                    oppTurn2.show(oppData.getInt("id2"), game.index == 1 ? color2 : color1);
                    ui.enableScreenStage(true);
                    if(callback != null) callback.callback();
                }
            }).delay((step + 1) * 0.6f).start(tweens);
        } else if(callback != null) callback.callback();
    }

    /**
     * The board, and with it cards, is built only when orientationChanged is true, so onShown and
     * card lookups need such a call first; other resizes only change the table size.
     */
    @Override
    public void resize(float w, float h, boolean orientationChanged) {
        table.setSize(w, h);
        if(orientationChanged) createBoard(w, h);
    }

    /**
     * All positioning goes to the table, which holds the whole board.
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
        // Removing the table takes every card off the stage with it.
        table.remove();
    }

    /**
     * A grid cell holding the icon Image; type 0 means face-down, and turned blocks further clicks
     * once an icon is showing.
     */
    private class Card extends Container<Image> {
        private int posX, posY, type;
        private boolean turned = false;
        private Image icon;

        public Card(int x, int y, float size, int type, RoundedRectangle bg) {
            posX = x;
            posY = y;
            prefSize(size);
            pad(UI.MARGIN);
            setBackground(bg);
            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(turned) return;
                    if(Card.this.type == 0) {
                        // The opponent's last flips are turned face-down as soon as this player
                        // starts a move.
                        if(oppTurn1 != null) {
                            oppTurn1.hide();
                            oppTurn1 = null;
                        }
                        if(oppTurn2 != null) {
                            oppTurn2.hide();
                            oppTurn2 = null;
                        }
                        JsonValue data = new JsonValue(JsonValue.ValueType.object);
                        data.addChild("x", new JsonValue(posX));
                        data.addChild("y", new JsonValue(posY));
                        game.sendData(data, new Util.DataCallback() {
                            @Override
                            public void callback(int code, JsonValue data) {
                                // Code 1 means success, and the returned card id is shown in this
                                // player's colour. The turn ends when "ended" is set, or when
                                // "turn" is not 1 and "scored" is zero or less; otherwise the
                                // player keeps picking.
                                if(code == 1) {
                                    int id = data.get("card").getInt("id");
                                    show(id, game.index == 1 ? color1 : color2);
                                    if(data.getBoolean("ended")) game.onEndTurn(true);
                                    else if(data.getInt("turn") != 1 && data.getInt("scored") <= 0) game.onEndTurn(false);
                                } else ui.showError(Memory.this.data.getString("error.turn_fail"));
                            }
                        });
                    }
                }
            });
            // Cards already known from "fields" start face-up, except cells the opponent revealed,
            // which wait for the replay in onShown.
            if(type != 0 && !getOppFound(x, y)) setType(type);
        }

        /**
         * Swaps in the "memory_" atlas region for this type and marks the card turned. The colour
         * from the founds grid holds for cards face-up at build time, and show overwrites it
         * mid-flip.
         */
        public void setType(int type) {
            this.type = type;
            icon = new Image(data.atlas3.findRegion("memory_" + type));
            icon.setColor(getFoundUserId(posX, posY) == 1 ? color1 : color2);
            setActor(icon);
            pack();
            icon.setOrigin(Align.center);
            icon.setScaling(Scaling.fit);
            turned = true;
        }

        /**
         * Animates a flip: tween attribute 6 goes to 0 over 0.25 s with Cubic.IN, the icon is
         * coloured and made visible at that midpoint, then it returns to 1 with Cubic.OUT.
         * Transform stays on until animationCompleteCallback clears it.
         */
        public void show(int type, final Color color) {
            setType(type);
            // The new icon stays hidden until the first half of the flip ends.
            icon.setVisible(false);

            setOrigin(Align.center);
            setTransform(true);
            Timeline timeline = Timeline.createSequence();
            timeline.push(Tween.to(this, 6, 0.25f).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    icon.setColor(color);
                    icon.setVisible(true);
                }
            }).ease(Cubic.IN).target(0));
            timeline.push(Tween.to(this, 6, 0.25f).ease(Cubic.OUT).target(1));
            timeline.setCallback(animationCompleteCallback).setUserData(this).start(tweens);
            // setType has already marked the card turned, so clicks are blocked from the start of
            // the animation.
            turned = true;
        }

        /**
         * Runs the same two-step tween but hides the icon at the midpoint. type and turned reset
         * at once, so the card accepts clicks again while it is still animating.
         */
        public void hide() {
            setOrigin(Align.center);
            setTransform(true);
            Timeline timeline = Timeline.createSequence();
            timeline.push(Tween.to(this, 6, 0.25f).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    icon.setVisible(false);
                }
            }).ease(Cubic.IN).target(0));
            timeline.push(Tween.to(this, 6, 0.25f).ease(Cubic.OUT).target(1));
            timeline.setCallback(animationCompleteCallback).setUserData(this).start(tweens);
            type = 0;
            turned = false;
        }
    }
}
