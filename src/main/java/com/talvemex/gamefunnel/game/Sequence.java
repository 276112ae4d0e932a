/*
 * Runs a two-player screen in which a player picks a card from their hand and a square on a grid,
 * and the server decides the outcome of each move. init builds the four card decks and the layout
 * from gameData, then walks the history backwards to undo its deck changes. createBoard, reached
 * from resize when remake is set, builds the grid and likewise turns back the squares played in
 * the history. onShown then replays the history forward on one tween timeline while screen input
 * is frozen. The selection in selectedCard and selectedField is shared by the square click
 * listener, the hand callback and the two footer buttons, which send the move through
 * game.sendData and animate the reply.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Cards;
import com.talvemex.gamefunnel.widget.Deck;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

/**
 * Extends GameLogic and overrides its init, draw, show and resize hooks; stage, gameData, color1
 * and color2 are not declared here, so they come from the superclass.
 */
public class Sequence extends GameLogic {

    // Screen
    private Table table;
    /**
     * Table y recorded in onShown and used as the base for setExtend; it stays 0 until onShown has
     * run.
     */
    private float tableY;

    // User
    private int userIndex;

    // Areas
    private Container playerArea;
    /**
     * The three top-row containers only mark screen rectangles; draw maps each rectangle to its
     * matching deck, since the decks are not children of the table.
     */
    private Container oppArea;
    private Container playArea;
    private Container drawArea;
    private Table boardArea;

    // Buttons
    private TextButton passBtn;
    private TextButton placeBtn;

    // Background
    private RoundedRectangle bgLight;
    /**
     * Shared drawables: every Field uses these same four instances, so createBoard's setRadius
     * changes all squares at once. bgBlack carries color1 for player index 1 and bgWhite carries
     * color2 for any other index.
     */
    private RoundedRectangle bgGreen;
    private RoundedRectangle bgWhite;
    private RoundedRectangle bgBlack;

    // Card
    private Cards cards;
    private Deck playerDeck;
    private Deck oppDeck;
    private Deck drawDeck;
    private Deck playDeck;
    /**
     * Card lifted in the hand, or null; it is set only in selectCard and cleared only in
     * deselectCard.
     */
    private Card selectedCard;
    /**
     * updateCardViews makes draw re-lay the decks every frame until onShown clears it; relayout
     * asks for a single re-lay and is reset by draw.
     */
    private boolean updateCardViews = true, relayout = false;

    // Field
    public class Field extends Container<Container<Image>> {

        /**
         * Set by setKing; a crowned square can never be the target of a queen.
         */
        public boolean king;
        /**
         * Grid column and row; the square's board index is posY * gridSize + posX.
         */
        public int posX;
        public int posY;
        /**
         * -1 while unclaimed, otherwise the index of the player holding it, 1 or 2.
         */
        public int color;
        public Image icon;
        /**
         * Side length from createBoard; both the number and the crown icons are sized to half of
         * it.
         */
        private float size;
        /**
         * Number from the fields JSON row. A normal card fits only when its type ordinal equals
         * type - 1, and setIcon shows the matching number image.
         */
        private int type;

        /**
         * Builds one clickable square: it starts unclaimed and uncrowned on the light background
         * with its number icon. Its listener enforces which square the selected card may take and
         * moves the green highlight to it.
         */
        public Field(int x, int y, float size, int type) {
            super();

            posX = x;
            posY = y;

            this.size = size;
            this.type = type;

            king = false;
            color = -1;

            // Must exist before setIcon below, which puts the icon inside it.
            container = new Container<>();

            prefSize(size);
            setBackground(bgLight);
            setTouchable(Touchable.enabled);
            setIcon(type);

            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {

                    // No card selected?
                    if (selectedCard == null) {
                        ui.showError(data.getString("game.seq.no_card"));
                        return;
                    }

                    // Already selected?
                    if (selectedField == Field.this) return;

                    // Queen?
                    if (selectedCard.type == Cards.TYPE.QUEEN) {

                        // Not owned by opponent?
                        int opponent = game.index == 1 ? 2 : 1;
                        // Players are numbered 1 and 2, so the opponent is the other one. A queen
                        // may only target an uncrowned square the opponent holds; for example,
                        // with game.index 2 the target must have color 1.
                        if (king || color != opponent) return;

                    } else {

                        // Already color?
                        if (selectedCard.type == Cards.TYPE.KING) {
                            // A king may go on any unclaimed square, whatever its number.
                            if (color != -1) return;
                        } else {
                            // Other cards need a matching number: a card with type ordinal 2 fits
                            // only type-3 squares, and only while they are unclaimed.
                            if (selectedCard.type.ordinal() != type - 1 || color != -1) return;
                        }
                    }

                    // Remove old selection
                    if (selectedField != null) selectedField.hilight(false);

                    // Select new field
                    selectedField = Field.this;
                    // Only one square stays green, because the previous one got its normal
                    // background back just above.
                    hilight(true);
                    ui.animateButton(Field.this, true);
                }
            });
        }

        /**
         * Paints the square green when state is true. Otherwise it picks the background from
         * color: light for -1, bgBlack for 1 and bgWhite for any other value.
         */
        public void hilight(Boolean state) {

            RoundedRectangle bg;
            if (state) {
                bg = bgGreen;
            } else {

                // Determine bg state
                if (color == -1) {
                    bg = bgLight;
                } else if (color == 1) {
                    bg = bgBlack;
                } else {
                    bg = bgWhite;
                }
            }

            setBackground(bg);
        }

        /**
         * Claims or frees the square. With -1 it returns to the light background and shows the
         * icon container again. With a player index it detaches the container, which hides the
         * number or crown, and takes that player's background. The animate flag only adds the
         * button animation.
         */
        public void setColor(int id, boolean animate) {

            // Update color
            color = id;

            // Background and icon
            if (id == -1) {
                setBackground(bgLight);
                setActor(container);

            } else {

                // Remove icon
                if (getActor() == container) removeActor(container);

                // Change bg
                setBackground(id == 1 ? bgBlack : bgWhite);
            }

            // Animate?
            if (animate) ui.animateButton(this, true);
        }

        /**
         * Puts a crown in the container in place of the number and marks the square as crowned.
         * The crown is tinted by Util.getBWColor from color1 when the square belongs to player 1,
         * and from color2 in every other case, including -1. The new image replaces icon and is
         * returned.
         */
        public Image setKing() {
            king = true;
            icon = new Image(data.atlas.findRegion("crown"));
            icon.setColor(Util.getBWColor(color == 1 ? color1 : color2));
            container.setActor(icon);
            container.prefSize(size * 0.5f);
            // Layout runs first so that the center origin set below is taken from the image's
            // laid-out size.
            pack();
            icon.setOrigin(Align.center);
            icon.setScaling(Scaling.fit);
            setActor(container);
            return icon;
        }

        /**
         * Hides the number or crown by detaching the container, leaving icon and king as they are;
         * createBoard uses this for squares that are held.
         */
        public void removeIcon() {
            if (getActor() == container) removeActor(container);
        }

        /**
         * Shows the black number image for num, for example region number_3 for a type-3 square,
         * at half the square size.
         */
        public Image setIcon(int num) {
            icon = new Image(data.atlas.findRegion("number_" + num));
            icon.setColor(Color.BLACK);
            container.setActor(icon);
            container.prefSize(size * 0.5f);
            pack();
            icon.setOrigin(Align.center);
            icon.setScaling(Scaling.fit);
            setActor(container);
            return icon;
        }

        /**
         * Holds whichever icon is shown. setColor and removeIcon detach this container rather than
         * the image, so numbers and crowns hide the same way.
         */
        public Container container;
    }
    /**
     * Board squares row by row at index y * gridSize + x, the same index that is sent to and
     * received from the server as field.
     */
    private Field[] fields;
    /**
     * Square chosen for the next placement, or null.
     */
    private Field selectedField;
    /**
     * Row length, read from the first row of the fields JSON.
     */
    private int gridSize;

    /**
     * Both players get the same icon name through the inherited icon1 and icon2.
     */
    public Sequence() {
        super();
        icon1 = "square";
        icon2 = "square";
    }

    /**
     * Builds everything except the board: the four backgrounds, the place and pass buttons, the
     * decks filled from gameData and the table layout. It then walks the history from newest to
     * oldest and reverses each item's effect on the decks, so the decks show the state before the
     * history and onShown can replay it forward.
     */
    @Override
    public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
        super.init(game, data, ui, tweens);

        // User
        userIndex = game.index;

        // Light bg
        bgLight = new RoundedRectangle(data.atlas);
        bgLight.setColor(0, 0, 0, UI.GAME_FIELD_ALPHA);

        // Green bg
        bgGreen = new RoundedRectangle(data.atlas);
        bgGreen.setColor(UI.COLOR_ENABLED);

        // White bg
        bgWhite = new RoundedRectangle(data.atlas);
        bgWhite.setColor(color2);

        // Black bg
        bgBlack = new RoundedRectangle(data.atlas);
        bgBlack.setColor(color1);

        // Full table
        table = new Table();
        stage.addActor(table);

        // Place button
        placeBtn = ui.createTextButton(data.getString("game.seq.btn_place"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // No card selected?
                if (selectedCard == null) {
                    ui.showError(data.getString("game.seq.no_card"));
                    return;
                }

                // No field selected?
                if (selectedField == null) {
                    ui.showError(data.getString("game.seq.no_field"));
                    return;
                }

                // Data
                final JsonValue sendData = new JsonValue(JsonValue.ValueType.object);
                // Board index; for example, x 2, y 3 on a 6-wide grid sends 20, and fields[] uses
                // the same order.
                sendData.addChild("field", new JsonValue(selectedField.posY * gridSize + selectedField.posX));
                sendData.addChild("card", new JsonValue(selectedCard.getDeckIndex()));

                // Send data
                game.sendData(sendData, new Util.DataCallback() {
                    @Override
                    public void callback(int result, final JsonValue response) {

                        // Success?
                        if (result != 1) {
                            // Any result other than 1 is a failure. The selection stays in place,
                            // so the player can try again.
                            ui.showError(data.getString("error.turn_fail"));
                            return;
                        }

                        // Deselect field
                        selectedField.hilight(false);

                        // Move card
                        cards.moveCardToDeck(selectedCard, playDeck, false).start(tweens);

                        // Animate field
                        Tween.call(new TweenCallback() {
                            // Colors the square once the card has had MOVE_DURATION to reach the
                            // play pile; a queen frees the square instead of claiming it.
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // Change color
                                selectedField.setColor(selectedCard.type == Cards.TYPE.QUEEN ? -1 : game.index, true);

                                // Any lines?
                                float delay = 0.2f;
                                // delay is measured from the moment the square is colored. Lines
                                // are crowned at 0.2 s, a pass starts 0.2 s later, and the end of
                                // turn waits MOVE_DURATION more if a pass ran. With both, the turn
                                // ends at 0.4 + MOVE_DURATION; with neither, it ends at 0.2.
                                if (response.has("lines")) {

                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {

                                            // Get lines
                                            JsonValue lines = response.get("lines");
                                            // Each line is an array of board indices, and every
                                            // square in it gets a crown.
                                            for (int l=0; l<lines.size; l++) {
                                                int[] line = lines.get(l).asIntArray();

                                                // Mark each field
                                                for (int f=0; f<line.length; f++) fields[line[f]].setKing();
                                            }
                                        }
                                    }).delay(0.2f).start(tweens);

                                    // Pushes the pass and the end of turn back past the crowning
                                    // step.
                                    delay += 0.2f;
                                }

                                // Pass?
                                if (response.has("pass")) {

                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {

                                            // Move a deck to play deck
                                            cards.moveDeckToDeck(playerDeck, playDeck, false);
                                        }
                                    }).delay(delay).start(tweens);

                                    // The end of turn waits until the hand has finished moving.
                                    delay += Cards.MOVE_DURATION;
                                }

                                // Always scheduled last; it passes the server's ended flag to the
                                // game.
                                Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {

                                        // Game end
                                        game.onEndTurn(response.getBoolean("ended"));
                                    }
                                }).delay(delay).start(tweens);
                            }
                        }).delay(Cards.MOVE_DURATION).start(tweens);
                    }
                });
            }
        });

        // Pass button
        passBtn = ui.createTextButton(data.getString("game.seq.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
            // A field of -1 tells the server the player passes instead of placing a card.
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Data
                final JsonValue sendData = new JsonValue(JsonValue.ValueType.object);
                sendData.addChild("field", new JsonValue(-1L));

                // Send data
                game.sendData(sendData, new Util.DataCallback() {
                    @Override
                    public void callback(int result, final JsonValue response) {

                        // Success?
                        if (result == 1) {

                            // Deselect field
                            if (selectedField != null) selectedField.hilight(false);

                            // Move a deck to play deck
                            cards.moveDeckToDeck(playerDeck, playDeck, false);

                            // Animate
                            Tween.call(new TweenCallback() {
                                // The end of turn waits until the hand has moved to the play pile.
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {

                                    // Game end
                                    game.onEndTurn(response.getBoolean("ended"));
                                }
                            }).delay(Cards.MOVE_DURATION).start(tweens);

                        } else {
                            // Code 1 marks a pass the server rejects, and the reply may name the
                            // square that explains it. Any other failure, or a reply without a
                            // code, shows the generic turn error.
                            int code = -1;
                            if (response.has("code")) code = response.getInt("code");

                            // Invalid pass
                            if (code == 1) {

                                // Deselect card
                                if (selectedCard != null) deselectCard();

                                // Hilight invalid field
                                if (response.has("field")) {
                                    // This runs after deselectCard, which clears every square's
                                    // highlight, so the green mark survives.
                                    fields[response.getInt("field")].hilight(true);
                                }
                                ui.showError(data.getString("game.seq.invalid_pass"));

                            } else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });

        // Cards
        cards = new Cards(data, tweens, stage);

        // Add player deck
        playerDeck = cards.addDeck("player", false, true, new Util.DeckCallback() {
            // Clicking the lifted card again drops it; clicking another card moves the selection
            // to it.
            @Override
            public void cardClicked(Card card) {

                // Deselect old
                if (selectedCard == card) {
                    deselectCard();
                    return;
                }

                // Select card
                selectCard(card);
            }

            @Override
            public void initCard(Card card) {
                // Hand cards lie straight and unshifted, unlike the scattered piles.
                card.offset.y = 0;
                card.offset.x = 0;
                card.setRotation(0);
            }
        });

        // Get player cards
        JsonValue cardData = gameData.get("cards");
        // Each entry is [color id, type id], mapped through Cards.COLOR_ID and Cards.TYPE_ID.
        for (int i=0; i<cardData.size; i++) {

            // Get card
            int[] cardArray = cardData.get(i).asIntArray();

            // Create card
            Card card = new Card(data, Cards.COLOR_ID[cardArray[0]], Cards.TYPE_ID[cardArray[1]], Cards.DECK_TYPE.SEQUENCE);
            playerDeck.addCard(card);
        }

        // Add opponent deck
        oppDeck = cards.addDeck("opp", false, false, new Util.DeckCallback() {
            // Opponent cards ignore clicks and are created face down, because only their count
            // comes from gameData.
            @Override
            public void cardClicked(Card card) {}

            @Override
            public void initCard(Card card) {
                card.offset.y = 0;
                card.offset.x = 0;
                card.setRotation(0);
            }
        });

        // Create opponent cards
        int cardCount = gameData.getInt("oppCards");
        for (int i=0; i<cardCount; i++) {

            // Create card
            Card card = new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.SEQUENCE);
            oppDeck.addCard(card);
        }

        // Add draw deck
        drawDeck = cards.addDeck("draw", true, false, new Util.DeckCallback() {
            @Override
            public void cardClicked(Card card) {}

            @Override
            public void initCard(Card card) {
                // The draw and play piles shift each card by up to 0.05 in x and y and turn it by
                // up to ±10 degrees, so the stack looks loose.
                card.offset.x = Util.randomFloat(-0.05f, 0.05f);
                card.offset.y = Util.randomFloat(-0.05f, 0.05f);
                card.setRotation(Util.randomFloat(-10f, 10f));
                card.setSize(drawDeck.cardWidth, drawDeck.cardHeight);
            }
        });

        // Create draw cards
        cardCount = gameData.getInt("deck");
        // Draw pile cards are face down as well; only the count deck is known.
        for (int i=0; i<cardCount; i++) {

            // Create card
            Card card = new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.SEQUENCE);
            drawDeck.addCard(card);
        }

        // Add play deck
        playDeck = cards.addDeck("play", true, false, new Util.DeckCallback() {
            @Override
            public void cardClicked(Card card) {}

            @Override
            public void initCard(Card card) {
                card.offset.x = Util.randomFloat(-0.05f, 0.05f);
                card.offset.y = Util.randomFloat(-0.05f, 0.05f);
                card.setRotation(Util.randomFloat(-10f, 10f));
                card.setSize(playDeck.cardWidth, playDeck.cardHeight);
            }
        });

        // Get play cards
        JsonValue stacks = gameData.get("stack");
        // stack lists the play pile in order. The last entry ends on top, and it is the first card
        // the history rewind below takes back.
        for (int i=0; i<stacks.size; i++) {

            // Get card
            int[] cardArray = stacks.get(i).asIntArray();

            // Create card
            Card card = new Card(data, Cards.COLOR_ID[cardArray[0]], Cards.TYPE_ID[cardArray[1]], Cards.DECK_TYPE.SEQUENCE);
            playDeck.addCard(card);
        }

        // Draw area
        drawArea = new Container();
        // Top row of three cells, left to right: draw pile, opponent hand, play pile.
        table.add(drawArea).grow();

        // Opponent area
        oppArea = new Container();
        table.add(oppArea).grow();

        // Play area
        playArea = new Container();
        table.add(playArea).grow();

        // Board
        table.row();
        boardArea = new Table();
        // The board spans all three columns with double margins above and below; createBoard fills
        // it later.
        table.add(boardArea).fill().padTop(UI.MARGIN * 2).padBottom(UI.MARGIN * 2).colspan(3);

        // Player area
        table.row();
        playerArea = new Container();
        // The player's hand fills the bottom row across all three columns.
        table.add(playerArea).grow().colspan(3);

        // Get history
        if (gameData.has("history")) {

            JsonValue history = gameData.get("history");
            // Walks the history newest first, so each step is reversed in the opposite order to
            // how it happened.
            for (int i=history.size-1; i>=0; i--) {
                JsonValue historyItem = history.get(i);
                int user = historyItem.getInt("user");

                // Deal player cards
                if (historyItem.has("deal")) {

                    // Get card count
                    int count = historyItem.getInt("deal");

                    // Me?
                    if (user == game.index) {
                        // Reverses a deal by dropping that many cards from the end of the hand
                        // that received them.
                        for (int c=0; c<count; c++) playerDeck.removeCard(playerDeck.getLastCard());
                    }

                    // No, the opp.
                    else {
                        for (int c=0; c<count; c++) oppDeck.removeCard(oppDeck.getLastCard());
                    }
                }

                // Pass?
                if (historyItem.has("pass")) {
                    // Reverses a pass: one card per pass entry comes off the top of the play pile.
                    // The player gets that card back, while the opponent gets a fresh face-down
                    // card instead.
                    JsonValue passes = historyItem.get("pass");

                    // Create cards
                    for (int cardIdx=0; cardIdx<passes.size; cardIdx++) {

                        // Get play card
                        Card playCard = playDeck.getLastCard();
                        playDeck.removeCard(playCard);

                        // Me?
                        if (user == game.index) {
                            playerDeck.addCard(playCard);

                        } else {

                            // Add card
                            oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.SEQUENCE));
                        }
                    }

                    // A pass item skips the card-play handling, even if it also has a card.
                    continue;
                }

                // Card play?
                else if (!historyItem.has("card")) continue;

                // Get play card
                Card playCard = playDeck.getLastCard();
                // Reverses a card play: the top of the play pile goes back to the player's hand,
                // or a face-down card is added to the opponent's.
                playDeck.removeCard(playCard);

                // Me?
                if (user == game.index) {
                    playerDeck.addCard(playCard);

                } else {

                    // Add card
                    oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.SEQUENCE));
                }
            }
        }

        // Init cards
        playerDeck.updateCards(false);
        // Each deck is laid out once, without animation, after all the changes above.
        oppDeck.updateCards(false);
        drawDeck.updateCards(false);
        playDeck.updateCards(false);
    }

    /**
     * Lifts card by 0.1 in the hand and brings it to the front. The old choice is cleared with
     * update false so the hand is re-laid only once, after the new offset is set; this also drops
     * any chosen square.
     */
    private void selectCard(Card card) {

        // Deselect old
        deselectCard(false);

        // Select card
        selectedCard = card;
        selectedCard.offset.y = 0.1f;
        playerDeck.updateCards(true);
        card.toFront();
    }

    private void deselectCard() {
        deselectCard(true);
    }

    /**
     * Drops the lifted card, the chosen square and every green square. Passing update false skips
     * the hand re-layout for callers that do their own.
     */
    private void deselectCard(boolean update) {

        // Deselect card
        if (selectedCard != null) {
            selectedCard.offset.y = 0;
            selectedCard = null;
            if (update) playerDeck.updateCards(true);
        }

        // Deselect field
        if (selectedField != null) {
            selectedField.hilight(false);
            selectedField = null;
        }

        // Remove hilight from all fields
        for (Field f: fields) {
            // Also clears highlights other than the chosen square, such as one set by a rejected
            // pass or by the history replay.
            f.hilight(false);
        }
    }

    @Override
    public void onHide() {
        // Makes draw re-lay the decks every frame until onShown runs again.
        updateCardViews = true;
    }

    @Override
    public void draw(SpriteBatch batch) {
        // The decks are placed by Cards in their own coordinates, so each area's on-screen
        // rectangle is passed to its deck. localToScreenCoordinates returns y-down pixels, and
        // height minus y turns the area's bottom-left corner back to y-up; for example, y 700 on a
        // 1000-pixel screen becomes 300.
        if (updateCardViews || relayout) {
            relayout = false;

            // Player area
            Vector2 pos = playerArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            playerDeck.updateView(pos.x, Gdx.graphics.getHeight() - pos.y, playerArea.getWidth(), playerArea.getHeight(), false);

            // Opp area
            pos = oppArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            oppDeck.updateView(pos.x, Gdx.graphics.getHeight() - pos.y, oppArea.getWidth(), oppArea.getHeight(), false);

            // Play area
            pos = playArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            playDeck.updateView(pos.x, Gdx.graphics.getHeight() - pos.y, playArea.getWidth(), playArea.getHeight(), false);

            // Draw area
            pos = drawArea.localToScreenCoordinates(Util.tmpVec2.set(0f, 0f));
            drawDeck.updateView(pos.x, Gdx.graphics.getHeight() - pos.y, drawArea.getWidth(), drawArea.getHeight(), false);
        }
    }

    @Override
    public void setExtend(float value) {
        super.setExtend(value);
        updateCardViews = true;
        // The table drops by half the value below the y recorded in onShown; for example, 40 moves
        // it down by 20.
        table.setY(tableY - value * 0.5f);
    }

    @Override
    public void onShow() {

        // Add buttons to footer
        Footer footer = ui.getFooter();
        // Both buttons go into the footer each time the screen is shown.
        footer.addButton(passBtn, null, 0.25f);
        footer.addButton(placeBtn, null, 0.25f);
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Records the base y for setExtend and stops the per-frame re-layout; after this, re-lays
        // come only from relayout or setExtend.
        tableY = table.getY();
        updateCardViews = false;

        // Animate history
        if (gameData.has("history")) {

            // Create timeline
            Timeline timeline = Timeline.createSequence();

            // Get history
            final JsonValue history = gameData.get("history");

            // Freeze screen
            ui.enableScreenStage(false);

            // In a sequence timeline each step starts after the previous one ends, and each call's
            // delay and each pushPause add to that wait.
            for (int i=0; i<history.size; i++) {
                final JsonValue historyItem = history.get(i);
                final int user = historyItem.getInt("user");

                // Pass? Move the hand to the play deck
                if (historyItem.has("pass")) {

                    // Replays a pass by moving the whole hand to the play pile; for the opponent,
                    // the item's pass data goes to moveDeckToDeck as well.
                    timeline.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {

                            // Me?
                            if (user == game.index) {
                                cards.moveDeckToDeck(playerDeck, playDeck, false);

                            } else {
                                cards.moveDeckToDeck(oppDeck, playDeck, false, historyItem.get("pass"));
                            }
                        }
                    }));

                    // Wait for cards to move
                    timeline.pushPause(Cards.MOVE_DURATION);
                }

                // Deal cards?
                else if (historyItem.has("deal")) {

                    // Refill draw deck from play deck?
                    if (historyItem.getInt("deal") > 0) {

                        // The draw deck count is read when the step plays.
                        timeline.push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // The refill acts only when the draw pile is empty, replacing the
                                // whole play pile with as many face-down cards in the draw pile.
                                if (drawDeck.getCardCount() != 0) return;

                                // Clear play deck
                                int count = playDeck.getCardCount();
                                playDeck.removeCards();

                                // Add cards
                                for (int j=0; j<count; j++) {
                                    drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.SEQUENCE));
                                }

                                // Re-init
                                drawDeck.updateCards(false);
                            }
                        }));

                        // Animate card move
                        timeline.pushPause(Cards.MOVE_DURATION);
                    }

                    // Deal cards
                    int count = historyItem.getInt("deal");
                    // Each dealt card gets its own step and a pause of 1.5 × MOVE_DURATION, so a
                    // deal of 3 takes 4.5 × MOVE_DURATION after the refill step.
                    for (int c=0; c<count; c++) {
                        final int id = c;

                        // Animate history
                        timeline.push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // Get last card
                                Card card = drawDeck.getLastCard();
                                // Nothing is dealt once the draw pile is empty.
                                if (card == null) return;

                                // Me?
                                if (user == game.index) {

                                    // Set type
                                    int[] cardArray = gameData.get("cards").get(id).asIntArray();
                                    // The c-th dealt card takes its face from entry c of the
                                    // player's cards list; cards dealt to the opponent stay face
                                    // down.
                                    card.set(data, Cards.COLOR_ID[cardArray[0]], Cards.TYPE_ID[cardArray[1]]);

                                    // Move to player deck
                                    cards.moveCardToDeck(card, playerDeck, true).start(tweens);
                                }

                                // No, the opp.
                                else {

                                    // Move to opponent deck
                                    cards.moveCardToDeck(card, oppDeck, true).start(tweens);
                                }
                            }
                        }));

                        // Animate card move
                        timeline.pushPause(Cards.MOVE_DURATION * 1.5f);
                    }
                }

                // Card?
                else if (historyItem.has("card")) {

                    // Field assigned?
                    if (historyItem.has("field")) {

                        // Hilight field
                        timeline.push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                // Marks the played square green before the card moves.
                                fields[historyItem.getInt("field")].hilight(true);
                            }
                        }));
                    }

                    // Remove card from hand / opp. deck
                    timeline.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {

                            // card is [color id, type id]. For the player, the matching card is
                            // looked up in the hand; for the opponent, a random face-down card is
                            // turned to that face.
                            int[] cardArray = historyItem.get("card").asIntArray();

                            // Me?
                            if (user == game.index) {

                                // Get card
                                Card historyCard = playerDeck.getCard(Cards.COLOR_ID[cardArray[0]], Cards.TYPE_ID[cardArray[1]], false);

                                // Just in case...
                                if (historyCard == null) return;

                                // Move to play deck
                                cards.moveCardToDeck(historyCard, playDeck, false).start(tweens);
                            }

                            // No, the opp.
                            else {

                                // Pick random card
                                Card oppCard = oppDeck.getRandomCard();

                                // Just in case...
                                if (oppCard == null) return;

                                // Assign card
                                oppCard.set(data, Cards.COLOR_ID[cardArray[0]], Cards.TYPE_ID[cardArray[1]]);

                                // Move to play deck
                                cards.moveCardToDeck(oppCard, playDeck, false).start(tweens);
                            }
                        }
                    }).delay(0.35f));

                    // Field assigned?
                    if (historyItem.has("field")) {

                        // Color field
                        timeline.push(Tween.call(new TweenCallback() {
                            // Fires MOVE_DURATION after the card step, once the card lies on the
                            // pile. JSON type ids are the enum ordinal plus one, so a queen frees
                            // the square and any other card gives it to the player who made the
                            // play.
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // Queen?
                                if (historyItem.get("card").asIntArray()[1] == Cards.TYPE.QUEEN.ordinal() + 1) {
                                    fields[historyItem.getInt("field")].setColor(-1, true);

                                } else {
                                    fields[historyItem.getInt("field")].setColor(user, true);
                                }

                            }
                        }).delay(Cards.MOVE_DURATION));
                    }

                    // Shift time
                    timeline.pushPause(Cards.MOVE_DURATION + 0.35f);

                    // Lines?
                    if (historyItem.has("lines")) {

                        // Crown fields of all lines
                        timeline.push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // Get lines
                                JsonValue lines = historyItem.get("lines");
                                // Every square of every scored line is crowned.
                                for (int l=0; l<lines.size; l++) {
                                    int[] line = lines.get(l).asIntArray();

                                    // Mark each field
                                    for (int f=0; f<line.length; f++) fields[line[f]].setKing();
                                }
                            }
                        }));
                    }

                    // Opp lines?
                    if (historyItem.has("oppLines")) {

                        // Crown fields of all opponent lines
                        timeline.push(Tween.call(new TweenCallback() {
                            // Opponent lines are crowned the same way as the player's own lines.
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {

                                // Get lines
                                JsonValue oppLines = historyItem.get("oppLines");
                                for (int l=0; l<oppLines.size; l++) {
                                    int[] line = oppLines.get(l).asIntArray();

                                    // Mark each field
                                    for (int f=0; f<line.length; f++) fields[line[f]].setKing();
                                }
                            }
                        }));
                    }
                }
            }

            // On finish re-enable stage
            timeline.setCallback(new TweenCallback() {
                // Runs after the last step: input is restored before the caller is told the replay
                // is done.
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {

                    // Re-enable screen stage
                    ui.enableScreenStage(true);

                    // Callback
                    if (callback != null) callback.callback();
                }
            });

            // Start
            timeline.start(tweens);

        } else {

            // Callback
            if (callback != null) callback.callback();
        }
    }

    @Override
    public void resize(float width, float height, boolean remake) {
        // relayout makes the next draw place the decks in the resized areas. The board gets half
        // the height and is rebuilt only when remake is set.
        table.setSize(width, height);
        relayout = true;

        // Recreate board?
        if (remake) createBoard(width, height * 0.5f);
    }

    @Override
    public void setX(float value) {
        // Position calls go straight to the table that holds every area.
        table.setX(value);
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
        // Frees the card resources and detaches the whole layout from the stage.
        cards.dispose();
        table.remove();
    }

    /**
     * Rebuilds the grid from gameData and sizes the squares to fit. It applies the current claims
     * and crowns, then turns back every square played in the history so onShown can replay those
     * plays.
     */
    private void createBoard(float width, float height) {

        boardArea.clearChildren();

        // Get fields
        JsonValue fieldArray = gameData.get("fields");

        // Generate grid
        gridSize = fieldArray.get(0).asIntArray().length;
        // The row count is taken to equal the length of the first row, so the grid is square.
        fields = new Field[gridSize * gridSize];

        float grid = UI.DENSITY;
        // The square side fits gridSize squares plus gridSize - 1 gaps of UI.DENSITY in both
        // directions. For example, with a gap of 2 and 6 squares, a width of 600 gives (600 - 10)
        // / 6 ≈ 98.3 and a height of 400 gives (400 - 10) / 6 = 65, so the squares are 65.
        float size = Math.min((width - (gridSize - 1) * grid) / gridSize, (height - (gridSize - 1) * grid) / gridSize);
        // The corner radius is a tenth of the side, capped at half of UI.CORNER_RADIUS; a side of
        // 65 gives 6.5 unless the cap is smaller.
        float radius = Math.min(0.1f * size, UI.CORNER_RADIUS * 0.5f);

        // Update radius values
        bgGreen.setRadius(radius);
        bgLight.setRadius(radius);
        bgBlack.setRadius(radius);
        bgWhite.setRadius(radius);

        for (int y=0; y<gridSize; y++) {

            // Get row
            int[] rowArray = fieldArray.get(y).asIntArray();

            for (int x=0; x<gridSize; x++) {
                Field field = new Field(x, y, size, rowArray[x]);
                boardArea.add(field).space(grid).size(size);
                // Same index formula as the one the place button sends.
                fields[y * gridSize + x] = field;
            }

            // New row
            boardArea.row();
        }

        // Get caps
        if (gameData.has("caps")) {
            // caps are the squares this player holds, and oppCaps are the other player's.
            int[] capsArray = gameData.get("caps").asIntArray();
            for (int i=0; i<capsArray.length; i++) {
                fields[capsArray[i]].setColor(game.index, false);
            }
        }

        // Get opp caps
        if (gameData.has("oppCaps")) {
            int[] oppCapsArray = gameData.get("oppCaps").asIntArray();
            for (int i=0; i<oppCapsArray.length; i++) {
                fields[oppCapsArray[i]].setColor(game.index == 1 ? 2 : 1, false);
            }
        }

        // Get lines
        if (gameData.has("lines")) {

            // Get lines
            JsonValue lines = gameData.get("lines");
            // Crowns every square of the lines already scored.
            for (int l=0; l<lines.size; l++) {
                int[] line = lines.get(l).asIntArray();

                // Mark each field
                for (int f=0; f<line.length; f++) fields[line[f]].setKing();
            }
        }

        // Get opp lines
        if (gameData.has("oppLines")) {
            JsonValue oppLines = gameData.get("oppLines");
            for (int l=0; l<oppLines.size; l++) {
                int[] line = oppLines.get(l).asIntArray();

                // Mark each field
                for (int f=0; f<line.length; f++) fields[line[f]].setKing();
            }
        }

        // Get history
        if (gameData.has("history")) {

            // Turns back each history play on the board. A queen play gives the square back to the
            // side other than the player who made the play, and any other play frees the square
            // again.
            JsonValue history = gameData.get("history");
            for (int i=0; i<history.size; i++) {
                JsonValue gameObj = history.get(i);

                // Play was done?
                if (gameObj.has("field")) {

                    // Get field
                    Field field = fields[gameObj.getInt("field")];

                    // Queen?
                    if (gameObj.get("card").asIntArray()[1] == Cards.TYPE.QUEEN.ordinal() + 1) {
                        // For user 1 the queen had freed a square of player 2, and the other way
                        // round.
                        field.setColor(gameObj.getInt("user") == 1 ? 2 : 1, false);
                    } else {
                        field.setColor(-1, false);
                    }
                }

                // Lines?
                if (gameObj.has("lines")) {
                    JsonValue lines = gameObj.get("lines");
                    for (int l=0; l<lines.size; l++) {
                        int[] line = lines.get(l).asIntArray();

                        // Reset each field
                        for (int f=0; f<line.length; f++) {
                            Field field = fields[line[f]];
                            // Takes the crowns off squares in lines scored during the history:
                            // free squares get their number back, and held squares show nothing.
                            if (field.color == -1) field.setIcon(field.type); else field.removeIcon();
                        }
                    }
                }
            }
        }
    }

    // Returns 1 if the position is in the first list, 2 if in the second, otherwise 0
    public int getColor(int posIdx, int[] oppFields, int[] fields) {

        // Check first list
        for (int i=0; i<oppFields.length; i++) {
            // The first list wins, so a position found in both returns 1; with two empty lists the
            // result is 0.
            if (oppFields[i] == posIdx) return 1;
        }

        // Check second list
        for (int i=0; i<fields.length; i++) {
            if (fields[i] == posIdx) return 2;
        }

        // Not colored
        return 0;
    }
}
