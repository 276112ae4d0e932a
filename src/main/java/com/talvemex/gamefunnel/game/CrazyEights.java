/*
 * Client-side screen for a Crazy Eights card game that mirrors server state into four card stacks
 * and sends the player's moves to the server. init builds the layout and restores the player's
 * hand, the opponent's card count, the draw pile and the play stack from gameData. It also wires
 * the play, draw and end-turn buttons and the jack color panel, and rewinds the decks so onShown
 * can animate the recorded history forward. Each move goes through game.sendData; on success the
 * played and drawn cards are animated, and game.onEndTurn runs when the response reports ended or
 * done. The hidden flag, set by onHide, turns every pending delayed tween callback into a no-op.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Cards;
import com.talvemex.gamefunnel.widget.Deck;

public class CrazyEights extends GameLogic {

    /**
     * Owns the four decks created in init; dispose releases it.
     */
    private Cards cards;
    private Table table;
    /**
     * Empty layout cells placed by the table; draw reads their screen rectangles to position the
     * matching decks, so they hold no actors of their own.
     */
    private Container oppArea, playArea, drawArea, playerArea;
    private Deck playerDeck, oppDeck, drawDeck, playDeck;
    /**
     * Card in the player's hand that is currently raised, or null. selectCard sets it,
     * deselectCard clears it, and a successful play clears it after its move tween has been
     * started.
     */
    private Card selected;
    private TextButton endBtn, drawBtn, playBtn;
    private Panel switchColor;
    /**
     * Card count shown in the draw button label and in the penalty error. It is read from gameData
     * in init and overwritten by failed-play responses that carry a penalty key.
     */
    private int penalty = 0;
    /**
     * hidden is true from onHide until onShown and stops delayed callbacks from touching decks.
     * updateCardViews makes draw reposition the decks every frame. relayout asks draw for a single
     * repositioning and is cleared as soon as it is used.
     */
    private boolean hidden = false, updateCardViews = true, relayout = false;
    /**
     * Color chosen with the last jack, or -1 when none. In the messages 0 shows as diamonds, 1 as
     * hearts, 2 as spades and any other value as clubs.
     */
    private int jack = -1;
    /**
     * Table y captured in onShown; setExtend offsets the table from this baseline instead of from
     * its current y, so repeated calls do not add up.
     */
    private float tableY;

    /**
     * Builds everything once: the color panel, the table layout, the four decks filled from
     * gameData, and the three footer buttons with their server round-trips. It then rewinds the
     * decks by the history entries so onShown can replay them, and ends by laying out every deck.
     */
    @Override
    public void init(final Game game, final Data data, final UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);

        // Panel with a message row spanning four columns, then one button per color. Each button
        // collapses the header and sends the selected jack with its color through selectColor.
        // playBtn shows the panel only when the selected card is a jack.
        switchColor = new Panel(ui, data, null, null);
        switchColor.add(ui.createLabel(data.getString("game.crazy.jack.message"), UI.STYLE.BLACK_15, true)).colspan(4).expand().fill().padBottom(UI.MARGIN);
        switchColor.row();
        switchColor.add(ui.createTextButton("¤", UI.STYLE.BLACK_20, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.getHeader().collapse();
                selectColor(Cards.COLOR.DIAMONDS);
            }
        })).grow().space(UI.MARGIN);
        switchColor.add(ui.createTextButton("¦", UI.STYLE.BLACK_20, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.getHeader().collapse();
                selectColor(Cards.COLOR.HEARTS);
            }
        })).grow().space(UI.MARGIN);
        switchColor.add(ui.createTextButton("§", UI.STYLE.BLACK_20, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.getHeader().collapse();
                selectColor(Cards.COLOR.SPADES);
            }
        })).grow().space(UI.MARGIN);
        switchColor.add(ui.createTextButton("¥", UI.STYLE.BLACK_20, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.getHeader().collapse();
                selectColor(Cards.COLOR.CLUBS);
            }
        })).grow().space(UI.MARGIN);

        // Three rows: the opponent area across both columns, then the draw and play piles side by
        // side at half the table height, then the player's area. The two piles sit in their own
        // tables with a preferred size of a quarter of the main table, so they stay smaller than
        // their cells.
        table = new Table();
        stage.addActor(table);

        Table playTable = new Table();
        playArea = new Container();
        playTable.add(playArea).prefWidth(Value.percentWidth(0.25f, table)).prefHeight(Value.percentHeight(0.25f, table));

        Table drawTable = new Table();
        drawArea = new Container();
        drawTable.add(drawArea).prefWidth(Value.percentWidth(0.25f, table)).prefHeight(Value.percentHeight(0.25f, table));

        oppArea = new Container();
        table.add(oppArea).expand().fill().colspan(2);
        table.row();
        table.add(drawTable).expandX().height(Value.percentHeight(0.5f, table)).fill();
        table.add(playTable).expandX().height(Value.percentHeight(0.5f, table)).fill();
        table.row();
        playerArea = new Container();
        table.add(playerArea).expand().fill().colspan(2);

        table.layout();

        // Read before drawBtn is created, because its label includes this value.
        penalty = gameData.getInt("penalty");

        cards = new Cards(data, tweens, stage);
        // Clicking a hand card toggles it: clicking the raised card lowers it, and clicking any
        // other card raises that one instead. initCard resets offset and rotation so hand cards
        // sit straight.
        playerDeck = cards.addDeck("player", false, true, new Util.DeckCallback() {
            @Override
            public void cardClicked(Card card) {
                if (selected == card) {
                    deselectCard();
                } else {
                    selectCard(card);
                }
            }

            @Override
            public void initCard(Card card) {
                card.offset.y = card.offset.x = 0f;
                card.setRotation(0f);
            }
        });
        // Each entry is an int pair [color index, type index] into Cards.COLOR_ID and
        // Cards.TYPE_ID.
        JsonValue cardsData = gameData.get("cards");
        for (int i = 0; i < cardsData.size; i++) {
            int[] cardData = cardsData.get(i).asIntArray();
            playerDeck.addCard(new Card(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]));
        }

        // Only the opponent's count is known, so every card is added face down with no type.
        oppDeck = cards.addDeck("opp", false, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                card.offset.y = card.offset.x = 0f;
                card.setRotation(0f);
            }

            @Override
            public void cardClicked(Card card) {
            }
        });
        int oppCount = gameData.getInt("oppCards");
        for (int i = 0; i < oppCount; i++) {
            oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
        }

        // Draw pile cards get a small random offset and a rotation of up to 13 either way so they
        // look like a loose stack, and they are sized to the deck's card size.
        drawDeck = cards.addDeck("draw", true, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                card.offset.x = Util.randomFloat(-0.1f, 0.1f);
                card.offset.y = Util.randomFloat(-0.1f, 0.1f);
                card.setRotation(Util.randomFloat(-13, 13));
                card.setSize(drawDeck.cardWidth, drawDeck.cardHeight);
            }

            @Override
            public void cardClicked(Card card) {
            }
        });
        // Only the count of the draw pile is known, so it is filled with face-down cards.
        int deckCount = gameData.getInt("deck");
        for (int i = 0; i < deckCount; i++) {
            drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
        }

        // Clicking the play stack repeats the active jack color when one is set; otherwise the
        // click does nothing.
        playDeck = cards.addDeck("play", true, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                card.offset.x = Util.randomFloat(-0.1f, 0.1f);
                card.offset.y = Util.randomFloat(-0.1f, 0.1f);
                card.setRotation(Util.randomFloat(-13, 13));
                card.setSize(playDeck.cardWidth, playDeck.cardHeight);
            }

            @Override
            public void cardClicked(Card card) {
                if (jack > -1) {
                    ui.showMessage(data.getString("game.crazy.jack.title"), data.getString("game.crazy.jack_selected").replace("%1", data.getString(jack == 0 ? "diamonds" : jack == 1 ? "hearts" : jack == 2 ? "spades" : "clubs")));
                }
            }
        });
        // Same pair format as the hand. onShown also reads an optional third element of the last
        // entry as the jack color.
        JsonValue stackData = gameData.get("stack");
        for (int i = 0; i < stackData.size; i++) {
            int[] cardData = stackData.get(i).asIntArray();
            playDeck.addCard(new Card(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]));
        }

        // Three paths. With no selection it shows an error. A jack opens the color panel, and
        // selectColor sends that request later. Any other card is sent at once by its index in the
        // player's deck.
        playBtn = ui.createTextButton(data.getString("game.crazy.btn_play"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (selected == null) {
                    ui.showError(data.getString("game.crazy.no_card"));
                } else if (selected.type == Cards.TYPE.JACK) {
                    ui.showPanel(data.getString("game.crazy.jack.title"), switchColor);
                } else {
                    JsonValue request = new JsonValue(JsonValue.ValueType.object);
                    request.addChild("card", new JsonValue(selected.getDeckIndex()));
                    game.sendData(request, new Util.DataCallback() {
                        @Override
                        public void callback(int status, final JsonValue response) {
                            // Status 1 is success. jack is cleared because a non-jack card now
                            // tops the stack.
                            if (status == 1) {
                                jack = -1;
                                // resetdraw swaps the end button back to the draw button and
                                // resets its label with no penalty count. Play is removed last,
                                // and its callback re-adds draw and then play, which keeps the
                                // order draw, play.
                                if (response.has("resetdraw")) {
                                    final Footer footer = ui.getFooter();
                                    footer.removeButton(endBtn);
                                    footer.removeButton(playBtn, new Util.Callback() {
                                        @Override
                                        public void callback() {
                                            drawBtn.setText(data.getString("game.crazy.btn_draw"));
                                            footer.addButton(drawBtn, null, 0.25f);
                                            footer.addButton(playBtn, null, 0.25f);
                                        }
                                    });
                                }
                                // The played card moves at once. Each drawn entry is then
                                // scheduled 1.5 MOVE_DURATION after the previous one, starting at
                                // 1.5 MOVE_DURATION. With two entries and MOVE_DURATION M, the
                                // callbacks run at 1.5M and 3M, and dur ends at 4.5M.
                                if (response.has("drawn")) {
                                    cards.moveCardToDeck(selected, playDeck, false).start(tweens);
                                    final JsonValue drawn = response.get("drawn");
                                    float dur = Cards.MOVE_DURATION * 1.5f;
                                    for (int i = 0; i < drawn.size; i++) {
                                        final int[] cardData = drawn.get(i).asIntArray();
                                        // A one-element entry rebuilds the piles. The play stack
                                        // shrinks to a new card with its top card's color and
                                        // type, and the draw pile is refilled face down with
                                        // cardData[0] cards.
                                        if (cardData.length == 1) {
                                            Tween.call(new TweenCallback() {
                                                @Override
                                                public void onEvent(int i, BaseTween<?> baseTween) {
                                                    if (hidden) {
                                                        return;
                                                    }
                                                    Card c = playDeck.getLastCard();
                                                    playDeck.removeCards();
                                                    playDeck.addCard(new Card(data, c.color, c.type));
                                                    playDeck.updateCards(false);
                                                    drawDeck.removeCards();
                                                    for (int i2 = 0; i2 < cardData[0]; i2++) {
                                                        drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                                                    }
                                                    drawDeck.updateCards(false);
                                                }
                                            }).delay(dur).start(tweens);
                                            dur += Cards.MOVE_DURATION * 1.5f;
                                        } else {
                                            Tween.call(new TweenCallback() {
                                                @Override
                                                public void onEvent(int i, BaseTween<?> baseTween) {
                                                    if (hidden) {
                                                        return;
                                                    }
                                                    Card draw = drawDeck.getLastCard();
                                                    if (draw != null) {
                                                        draw.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                                                        cards.moveCardToDeck(draw, playerDeck, true).start(tweens);
                                                    }
                                                }
                                            }).delay(dur).start(tweens);
                                            dur += Cards.MOVE_DURATION * 1.5f;
                                        }
                                    }
                                    // The turn-end check runs at dur minus one MOVE_DURATION, half
                                    // a move after the last drawn card starts. In the two-entry
                                    // example that is 3.5M, after the callback at 3M.
                                    if (drawn.size > 0) {
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                if (hidden) {
                                                    return;
                                                }
                                                // ended is read as a required key, while done is
                                                // optional and counts only when present and true.
                                                boolean ended = response.getBoolean("ended");
                                                if (ended || (response.has("done") && response.getBoolean("done"))) {
                                                    game.onEndTurn(ended);
                                                }
                                            }
                                        }).delay(dur - Cards.MOVE_DURATION).start(tweens);
                                    } else {
                                        // An empty drawn list has nothing to wait for, so the
                                        // check runs right away.
                                        boolean ended = response.getBoolean("ended");
                                        if (ended || (response.has("done") && response.getBoolean("done"))) {
                                            game.onEndTurn(ended);
                                        }
                                    }
                                } else {
                                    // With no drawn key, the turn-end check runs in the move
                                    // tween's callback, which by default fires when the move
                                    // completes.
                                    cards.moveCardToDeck(selected, playDeck, false).setCallback(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            boolean ended = response.getBoolean("ended");
                                            if (ended || (response.has("done") && response.getBoolean("done"))) {
                                                game.onEndTurn(ended);
                                            }
                                        }
                                    }).start(tweens);
                                }
                                // Cleared only after every branch above has already handed the
                                // card to its move tween.
                                selected = null;
                            } else {
                                // Failure path. penalty is updated first so the code 3 message
                                // shows the new value. Codes 1 to 3 lower the card and show their
                                // own error, and any other code keeps the selection. For example,
                                // a penalty of 1 picks "card" and a penalty of 2 picks "cards".
                                int code = 0;
                                if (response.has("penalty")) {
                                    penalty = response.getInt("penalty");
                                }
                                if (response.has("code")) {
                                    code = response.getInt("code");
                                }
                                if (code == 1) {
                                    deselectCard();
                                    ui.showError(data.getString("game.crazy.invalid_card"));
                                } else if (code == 2) {
                                    deselectCard();
                                    ui.showError(data.getString("game.crazy.invalid_start"));
                                } else if (code == 3) {
                                    deselectCard();
                                    ui.showError(data.getString("game.crazy.penalty").replace("%1", Integer.toString(penalty)).replace("%2", data.getString(penalty == 1 ? "card" : "cards")));
                                } else {
                                    ui.showError(data.getString("error.turn_fail"));
                                }
                            }
                        }
                    });
                }
            }
        });

        // With a positive penalty the label gets a count suffix; for example, a penalty of 2
        // appends " (2x)".
        drawBtn = ui.createTextButton(data.getString("game.crazy.btn_draw") + (penalty > 0 ? " (" + penalty + "x)" : ""), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A card index of -1 asks the server to draw instead of play.
                deselectCard();
                JsonValue request = new JsonValue(JsonValue.ValueType.object);
                request.addChild("card", new JsonValue(-1L));
                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int status, final JsonValue response) {
                        if (status == 1) {
                            boolean ended = response.getBoolean("ended");
                            if (response.has("drawn")) {
                                // Screen input is blocked while the drawn cards animate and comes
                                // back at the end of the last move.
                                ui.enableScreenStage(false);
                                JsonValue drawn = response.get("drawn");
                                // When cards were drawn and the turn goes on, draw is replaced by
                                // end, and play is re-added after it, giving end, play. With
                                // nothing drawn, or a finished turn, the footer is left alone.
                                if (drawn.size > 0 && !ended && (!response.has("done") || !response.getBoolean("done"))) {
                                    final Footer footer = ui.getFooter();
                                    footer.removeButton(drawBtn);
                                    footer.removeButton(playBtn, new Util.Callback() {
                                        @Override
                                        public void callback() {
                                            footer.addButton(endBtn, null, 0.25f);
                                            footer.addButton(playBtn, null, 0.25f);
                                        }
                                    });
                                }
                                // Unlike the play path, the first entry runs at once because
                                // nothing else is moving.
                                float dur = 0;
                                for (int i = 0; i < drawn.size; i++) {
                                    final int[] cardData = drawn.get(i).asIntArray();
                                    if (cardData.length == 1) {
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                if (hidden) {
                                                    return;
                                                }
                                                Card c = playDeck.getLastCard();
                                                playDeck.removeCards();
                                                playDeck.addCard(new Card(data, c.color, c.type));
                                                playDeck.updateCards(false);
                                                drawDeck.removeCards();
                                                for (int i2 = 0; i2 < cardData[0]; i2++) {
                                                    drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                                                }
                                                drawDeck.updateCards(false);
                                            }
                                        }).delay(dur).start(tweens);
                                        dur += Cards.MOVE_DURATION * 1.5f;
                                    } else {
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                if (hidden) {
                                                    return;
                                                }
                                                Card draw = drawDeck.getLastCard();
                                                if (draw != null) {
                                                    draw.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                                                    cards.moveCardToDeck(draw, playerDeck, true).start(tweens);
                                                }
                                            }
                                        }).delay(dur).start(tweens);
                                        dur += Cards.MOVE_DURATION * 1.5f;
                                    }
                                }
                                // Input comes back at dur minus one MOVE_DURATION. With three
                                // entries the callbacks run at 0, 1.5M and 3M, and input returns
                                // at 3.5M.
                                if (drawn.size > 0) {
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            if (hidden) {
                                                return;
                                            }
                                            ui.enableScreenStage(true);
                                        }
                                    }).delay(dur - Cards.MOVE_DURATION).start(tweens);
                                } else {
                                    ui.enableScreenStage(true);
                                }
                            }
                            // The turn-end check does not wait for the animations, and it runs
                            // even when the response has no drawn key.
                            if (ended || (response.has("done") && response.getBoolean("done"))) {
                                game.onEndTurn(ended);
                            }
                        } else {
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        // Sends the same -1 request as drawBtn and treats the response the same way, except that
        // it never swaps footer buttons.
        endBtn = ui.createTextButton(data.getString("end_turn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                deselectCard();
                JsonValue request = new JsonValue(JsonValue.ValueType.object);
                request.addChild("card", new JsonValue(-1L));
                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int status, final JsonValue response) {
                        if (status == 1) {
                            boolean ended = response.getBoolean("ended");
                            if (response.has("drawn")) {
                                ui.enableScreenStage(false);
                                JsonValue drawn = response.get("drawn");
                                float dur = 0;
                                for (int i = 0; i < drawn.size; i++) {
                                    final int[] cardData = drawn.get(i).asIntArray();
                                    if (cardData.length == 1) {
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                if (hidden) {
                                                    return;
                                                }
                                                Card c = playDeck.getLastCard();
                                                playDeck.removeCards();
                                                playDeck.addCard(new Card(data, c.color, c.type));
                                                playDeck.updateCards(false);
                                                drawDeck.removeCards();
                                                for (int i2 = 0; i2 < cardData[0]; i2++) {
                                                    drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                                                }
                                                drawDeck.updateCards(false);
                                            }
                                        }).delay(dur).start(tweens);
                                        dur += Cards.MOVE_DURATION * 1.5f;
                                    } else {
                                        Tween.call(new TweenCallback() {
                                            @Override
                                            public void onEvent(int i, BaseTween<?> baseTween) {
                                                if (hidden) {
                                                    return;
                                                }
                                                Card draw = drawDeck.getLastCard();
                                                if (draw != null) {
                                                    draw.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                                                    cards.moveCardToDeck(draw, playerDeck, true).start(tweens);
                                                }
                                            }
                                        }).delay(dur).start(tweens);
                                        dur += Cards.MOVE_DURATION * 1.5f;
                                    }
                                }
                                if (drawn.size > 0) {
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            if (hidden) {
                                                return;
                                            }
                                            ui.enableScreenStage(true);
                                        }
                                    }).delay(dur - Cards.MOVE_DURATION).start(tweens);
                                } else {
                                    ui.enableScreenStage(true);
                                }
                            }
                            if (ended || (response.has("done") && response.getBoolean("done"))) {
                                game.onEndTurn(ended);
                            }
                        } else {
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });

        // Rewinds the decks to their state before the history, so the onShown replay lands on the
        // server state. Type 1 returns a card to the opponent and, until a type 3 entry is seen,
        // takes the top play card back off. Type 3 restores the draw count from element 1 and the
        // stack cards from element 3, then moves one card back.
        JsonValue history = gameData.get("history");
        if (history != null && history.size > 0) {
            int playDiff = 0;
            for (int i = 0; i < history.size; i++) {
                final JsonValue h = history.get(i);
                int type = h.getInt(0);
                if (type == 1) {
                    oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                    if (playDiff == 0) {
                        playDeck.removeCard(playDeck.getLastCard());
                    }
                } else if (type == 3) {
                    drawDeck.removeCards();
                    int drawCount = h.getInt(1);
                    for (int i2 = 0; i2 < drawCount; i2++) {
                        drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                    }
                    JsonValue s = h.get(3);
                    for (int j = 0; j < s.size; j++) {
                        int[] cardData = s.get(j).asIntArray();
                        playDeck.addCard(new Card(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]));
                    }
                    playDeck.removeCard(playDeck.getLastCard());
                    drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                    playDiff = 1;
                }
            }
            // A second pass, so playDiff is final: type 2 entries add a draw card back only when
            // no type 3 entry occurs anywhere in the history. For example, history [1, 2] with no
            // type 3 leaves the opponent count unchanged, removes one play card and adds one draw
            // card.
            for (int i = 0; i < history.size; i++) {
                if (history.get(i).getInt(0) == 2) {
                    oppDeck.removeCard(oppDeck.getLastCard());
                    if (playDiff == 0) {
                        drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                    }
                }
            }
        }

        // The decks are laid out only once, after all additions and removals are done.
        playerDeck.updateCards(false);
        oppDeck.updateCards(false);
        drawDeck.updateCards(false);
        playDeck.updateCards(false);
    }

    /**
     * Starts the footer with end when gameData says a card was already drawn this turn, otherwise
     * with draw, and always adds play after it.
     */
    @Override
    public void onShow() {
        Footer footer = ui.getFooter();
        if (gameData.getBoolean("drawn", false)) {
            footer.addButton(endBtn, null, 0.25f);
        } else {
            footer.addButton(drawBtn, null, 0.25f);
        }
        footer.addButton(playBtn, null, 0.25f);
    }

    /**
     * When either flag is set, each deck is fitted to its container's screen rectangle.
     * localToScreenCoordinates returns y-down coordinates, so the height minus y turns them into
     * y-up values. The shared tmpVec2 is read right after each call, before it is reused.
     */
    @Override
    public void draw(SpriteBatch batch) {
        if (updateCardViews || relayout) {
            relayout = false;
            Vector2 vec = playerArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            playerDeck.updateView(vec.x, Gdx.graphics.getHeight() - vec.y, playerArea.getWidth(), playerArea.getHeight(), false);
            vec = oppArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            oppDeck.updateView(vec.x, Gdx.graphics.getHeight() - vec.y, oppArea.getWidth(), oppArea.getHeight(), false);
            vec = playArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            playDeck.updateView(vec.x, Gdx.graphics.getHeight() - vec.y, playArea.getWidth(), playArea.getHeight(), false);
            vec = drawArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            drawDeck.updateView(vec.x, Gdx.graphics.getHeight() - vec.y, drawArea.getWidth(), drawArea.getHeight(), false);
        }
    }

    /**
     * Makes pending replay and draw callbacks return early and turns per-frame deck updates back
     * on while the screen is hidden.
     */
    @Override
    public void onHide() {
        hidden = true;
        updateCardViews = true;
    }

    /**
     * Replays the history entries in order, 1.5 MOVE_DURATION apart from time 0, with screen input
     * disabled. A final callback re-enables input, runs the caller's callback and restores the
     * jack color from the stack.
     */
    @Override
    public void onShown(final Util.Callback callback) {
        // Baseline for setExtend, taken when the table has its shown position.
        tableY = table.getY();
        hidden = false;
        // Card views stop being recomputed each frame once the screen is shown. Only setExtend and
        // onHide turn updating back on; resize recomputes them once.
        updateCardViews = false;
        JsonValue history = gameData.get("history");
        if (history != null && history.size > 0) {
            ui.enableScreenStage(false);
            float dur = 0;
            for (int i = 0; i < history.size; i++) {
                final JsonValue h = history.get(i);
                int type = h.getInt(0);
                // Opponent play: a random face-down opponent card is revealed as element 1 and
                // moved to the play stack.
                if (type == 1) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            if (hidden) {
                                return;
                            }
                            int[] cardData = h.get(1).asIntArray();
                            Card card = oppDeck.getRandomCard();
                            card.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                            cards.moveCardToDeck(card, playDeck, false).start(tweens);
                        }
                    }).delay(dur).start(tweens);
                    dur += Cards.MOVE_DURATION * 1.5f;
                } else if (type == 2) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            if (hidden) {
                                return;
                            }
                            Card draw = drawDeck.getLastCard();
                            if (draw != null) {
                                cards.moveCardToDeck(draw, oppDeck, false).start(tweens);
                            }
                        }
                    }).delay(dur).start(tweens);
                    dur += Cards.MOVE_DURATION * 1.5f;
                } else if (type == 3) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            if (hidden) {
                                return;
                            }
                            Card c = playDeck.getLastCard();
                            playDeck.removeCards();
                            playDeck.addCard(new Card(data, c.color, c.type));
                            playDeck.updateCards(false);
                            drawDeck.removeCards();
                            int deckCount = h.getInt(2);
                            for (int i2 = 0; i2 < deckCount; i2++) {
                                drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
                            }
                            drawDeck.updateCards(false);
                        }
                    }).delay(dur).start(tweens);
                    dur += Cards.MOVE_DURATION * 1.5f;
                }
            }
            // The final callback is pulled back by one MOVE_DURATION. Two entries give dur 3M, so
            // it runs at 2M. With no recognised entries dur stays 0, and it runs at once.
            if (dur > 0) {
                dur -= Cards.MOVE_DURATION;
            }
            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    if (hidden) {
                        return;
                    }
                    ui.enableScreenStage(true);
                    if (callback != null) {
                        callback.callback();
                    }
                    // Set jack color
                    JsonValue s = gameData.get("stack");
                    // Only a stack of at least two entries is checked. A third element in its last
                    // entry becomes jack and is announced.
                    if (s.size > 1) {
                        int[] d = s.get(s.size - 1).asIntArray();
                        if (d.length > 2) {
                            jack = d[2];
                            ui.showMessage(data.getString("game.crazy.jack.title"), data.getString("game.crazy.jack_selected").replace("%1", data.getString(jack == 0 ? "diamonds" : jack == 1 ? "hearts" : jack == 2 ? "spades" : "clubs")));
                        }
                    }
                }
            }).delay(dur).start(tweens);
        } else {
            // With no history, input is not touched, and jack is not restored from the stack.
            if (callback != null) {
                callback.callback();
            }
        }
    }

    /**
     * Resizes the table and asks draw for one repositioning of the decks on the next frame.
     */
    @Override
    public void resize(float width, float height, boolean boardResize) {
        table.setSize(width, height);
        relayout = true;
    }

    /**
     * Moves the table down by half the extend from tableY; for example, tableY 100 and extend 40
     * give y 80. Per-frame deck updates stay on until the next onShown.
     */
    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);
        updateCardViews = true;
        table.setY(tableY - extend * 0.5f);
    }

    /**
     * Horizontal position lives on the table, so setX, getX and setPosition all delegate to it.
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
     * Releases the card decks and detaches the table from the stage.
     */
    @Override
    public void dispose() {
        cards.dispose();
        table.remove();
    }

    /**
     * Needs a non-null selected jack, since the color panel only opens for one. It sends the card
     * index and the color ordinal. On success it stores the color in jack, gives the card the play
     * pile's random offset and rotation, and moves it. Failures are handled as in playBtn.
     */
    private void selectColor(final Cards.COLOR color) {
        JsonValue request = new JsonValue(JsonValue.ValueType.object);
        request.addChild("card", new JsonValue(selected.getDeckIndex()));
        request.addChild("color", new JsonValue(color.ordinal()));
        game.sendData(request, new Util.DataCallback() {
            @Override
            public void callback(int status, JsonValue response) {
                if (status == 1) {
                    jack = color.ordinal();
                    selected.setRotation(Util.randomFloat(-13, 13));
                    selected.offset.x = Util.randomFloat(-0.1f, 0.1f);
                    selected.offset.y = Util.randomFloat(-0.1f, 0.1f);
                    cards.moveCardToDeck(selected, playDeck, false).start(tweens);
                    selected = null;
                    boolean ended = response.getBoolean("ended");
                    if (ended || (response.has("done") && response.getBoolean("done"))) {
                        game.onEndTurn(ended);
                    }
                } else {
                    int code = 0;
                    if (response.has("penalty")) {
                        penalty = response.getInt("penalty");
                    }
                    if (response.has("code")) {
                        code = response.getInt("code");
                    }
                    if (code == 1) {
                        deselectCard();
                        ui.showError(data.getString("game.crazy.invalid_card"));
                    } else if (code == 2) {
                        deselectCard();
                        ui.showError(data.getString("game.crazy.invalid_start"));
                    } else if (code == 3) {
                        deselectCard();
                        ui.showError(data.getString("game.crazy.penalty").replace("%1", Integer.toString(penalty)).replace("%2", data.getString(penalty == 1 ? "card" : "cards")));
                    } else {
                        ui.showError(data.getString("error.turn_fail"));
                    }
                }
            }
        });
    }

    /**
     * Lowers any previous card without a relayout, raises the new one by 0.1, then lays out the
     * hand once and brings the card to the front so it draws on top.
     */
    private void selectCard(Card card) {
        deselectCard(false);
        selected = card;
        selected.offset.y = 0.1f;
        playerDeck.updateCards(true);
        card.toFront();
    }

    /**
     * Lowers the selected card and lays out the hand again.
     */
    private void deselectCard() {
        deselectCard(true);
    }

    /**
     * Does nothing when no card is selected. With update false the hand is not laid out, which
     * lets selectCard do a single layout after raising the new card.
     */
    private void deselectCard(boolean update) {
        if (selected != null) {
            selected.offset.y = 0f;
            selected = null;
            if (update) {
                playerDeck.updateCards(true);
            }
        }
    }
}
