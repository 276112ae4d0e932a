/*
 * Runs one match of a card-driven board game on screen: a Table lays out five areas, Cards manages
 * four decks (player hand, opponent hand, draw pile, play pile), and 48 Field actors plus 8 Pawn
 * actors form the board. init builds everything from gameData. It then walks the recorded history
 * from last to first, undoing deals, passes, plays and pawn moves so the screen shows the state
 * before that history; onShown replays the same history forward as one Timeline while input is
 * disabled. In a turn the player selects a hand card and drags pawns between fields, pushing other
 * pawns aside, and Play or Pass sends a JSON request through game.sendData. On success the
 * tentative moves are committed; on failure they are reverted or hinted. draw recomputes deck and
 * board positions only while a layout flag is set.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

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
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Cards;
import com.talvemex.gamefunnel.widget.Deck;

public class Chase extends GameLogic {

    /**
     * Length of one pawn tween, and of the pause pushed after each replayed pawn step, in the
     * tween manager's time unit.
     */
    public static final float PAWN_DURATION = 0.5f;


    private Table table;
    /**
     * Layout cells inside table; their screen rectangles are read in draw to place the decks and
     * the board.
     */
    private Container playerArea, oppArea, boardArea, drawArea, playArea;
    private Deck oppDeck, playerDeck, playDeck, drawDeck;
    /**
     * Table y captured in onShown; setExtend offsets from this base instead of accumulating
     * shifts.
     */
    private float tableY;
    private Cards cards;
    /**
     * Hand card raised as the current choice; while null, pawn touches are refused and Play shows
     * an error without sending anything.
     */
    private Card selectedCard;
    /**
     * Indices 0-3 are green and 4-7 are blue, and each index equals the pawn's id that is sent to
     * and received from the server.
     */
    private Pawn[] pawns;
    private TextButton playBtn, passBtn, resetBtn;
    /**
     * updateCardViews stays true until onShown and is set again by onHide and setExtend, so every
     * frame relayouts meanwhile; relayout is a one-shot flag set by resize and cleared by draw.
     */
    private boolean updateCardViews = true, relayout = false;
    /**
     * Kept so dispose can kill a replay that is still running; the timeline's own completion
     * callback sets it back to null.
     */
    private Timeline historyTimeline;
    /**
     * Board positions indexed by field id minus one, because every id from the server is 1-based.
     */
    private Field[] fields;



    /**
     * Sets the two side icons and colours inherited from GameLogic: green for the first side, blue
     * for the second.
     */
    public Chase() {
        icon1 = "circle";
        color1 = UI.COLOR_GREEN;
        icon2 = "circle";
        color2 = UI.COLOR_BLUE;
    }


    @Override
    public void init(Game game, Data data, final UI ui, TweenManager tweens) {
        // The superclass init must run first, since stage and gameData are used right after it.
        super.init(game, data, ui, tweens);

        table = new Table();
        stage.addActor(table);

        // The first row holds the draw pile, the opponent hand and the play pile; both side cells
        // ask for a quarter of the table's width and height, and the middle cell takes the rest.
        drawArea = new Container();
        table.add(drawArea)
                .prefWidth(Value.percentWidth(0.25f, table))
                .prefHeight(Value.percentHeight(0.25f, table));
        oppArea = new Container();
        table.add(oppArea)
                .expandX()
                .fill()
                .padLeft(UI.MARGIN)
                .padRight(UI.MARGIN);
        playArea = new Container();
        table.add(playArea)
                .prefWidth(Value.percentWidth(0.25f, table))
                .prefHeight(Value.percentHeight(0.25f, table));
        table.row();
        // The board spans all three columns and grows into whatever height the two card rows leave
        // over.
        boardArea = new Container();
        table.add(boardArea)
                .grow()
                .colspan(3)
                .fill();
        table.row();
        playerArea = new Container();
        table.add(playerArea)
                .expandX()
                .fill()
                .colspan(3)
                .prefHeight(Value.percentHeight(0.25f, table));

        cards = new Cards(data, tweens, stage);
        // The player hand is the only deck whose click callback does anything: clicking the
        // selected card drops the selection, and clicking any other card moves the selection to
        // it.
        playerDeck = cards.addDeck("player", false, true, new Util.DeckCallback() {
            @Override
            public void cardClicked(Card card) {
                if(selectedCard == card) {
                    deselectCard();
                }
                else {
                    selectCard(card);
                }
            }

            @Override
            public void initCard(Card card) {
                // Hand cards sit flat with no jitter; selectCard later raises the chosen one
                // through offset.y.
                card.offset.y = card.offset.x = 0;
                card.setRotation(0);
            }
        });
        // Each "cards" entry is a [colorIndex, typeIndex] pair mapped through Cards.COLOR_ID and
        // Cards.TYPE_ID.
        JsonValue value = gameData.get("cards");
        for(int i=0; i<value.size; i++) {
            int[] c = value.get(i).asIntArray();
            playerDeck.addCard(new Card(data, Cards.COLOR_ID[c[0]], Cards.TYPE_ID[c[1]], Cards.DECK_TYPE.CHASE));
        }

        // The opponent hand holds only face-down backs, as many as "oppCards" says; faces are
        // filled in only when a replayed play reveals them.
        oppDeck = cards.addDeck("opp", false, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                card.offset.y = card.offset.x = 0;
                card.setRotation(0);
            }

            @Override
            public void cardClicked(Card card) {

            }
        });
        int oppCards = gameData.getInt("oppCards");
        for(int i=0; i<oppCards; i++) {
            oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.CHASE));
        }

        drawDeck = cards.addDeck("draw", true, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                // Piles get a random offset within ±0.01 and a rotation within ±3 so the stacked
                // cards look loosely dropped.
                card.offset.x = Util.randomFloat(-0.01f, 0.01f);
                card.offset.y = Util.randomFloat(-0.01f, 0.01f);
                card.setRotation(Util.randomFloat(-3, 3));
                card.setSize(drawDeck.cardWidth, drawDeck.cardHeight);
            }

            @Override
            public void cardClicked(Card card) {

            }
        });
        // The draw pile count comes from "deck" and is face-down, so only the count matters here.
        int numDrawCards = gameData.getInt("deck");
        for(int i=0; i<numDrawCards; i++) {
            drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.CHASE));
        }


        playDeck = cards.addDeck("play", true, false, new Util.DeckCallback() {
            @Override
            public void initCard(Card card) {
                card.offset.x = Util.randomFloat(-0.01f, 0.01f);
                card.offset.y = Util.randomFloat(-0.01f, 0.01f);
                card.setRotation(Util.randomFloat(-3, 3));
                card.setSize(playDeck.cardWidth, playDeck.cardHeight);
            }

            @Override
            public void cardClicked(Card card) {

            }
        });
        // "stack" fills the play pile face-up in the same pair format; the last entry is the top
        // card, which the history rewind takes back first.
        value = gameData.get("stack");
        for(int i=0; i<value.size; i++) {
            int[] c = value.get(i).asIntArray();
            playDeck.addCard(new Card(data, Cards.COLOR_ID[c[0]], Cards.TYPE_ID[c[1]], Cards.DECK_TYPE.CHASE));
        }

        // Reset abandons every tentative change of this turn: highlights, the selected card, and
        // all pawn moves.
        resetBtn = ui.createTextButton(data.getString("game.chase.btn_reset"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                unHilight();
                if(selectedCard != null) {
                    deselectCard();
                }
                resetPawns();
            }
        });

        playBtn = ui.createTextButton(data.getString("game.chase.btn_play"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(selectedCard == null) {
                    ui.showError(data.getString("game.chase.no_card"));
                    return;
                }

                // Hint highlights left from a refused pass are cleared before the move is sent.
                unHilight();

                // Builds one [pawnId, fieldId] pair per pawn that has a tentative field. Pawns
                // that were pushed aside by another pawn are skipped, so only dragged pawns are
                // sent; e.g. dragging pawn 2 to field 10, which pushes pawn 5 off it, sends just
                // [2, 10].
                JsonValue moves = new JsonValue(JsonValue.ValueType.array);
                for(Pawn pawn : pawns) {
                    if(pawn.field == null || isKicked(pawn)) {
                        continue;
                    }

                    JsonValue move = new JsonValue(JsonValue.ValueType.array);
                    move.addChild(new JsonValue(pawn.id));
                    move.addChild(new JsonValue(pawn.field.id));

                    moves.addChild(move);
                }
                // Playing a card with no pawn moved is refused locally and never reaches the
                // server.
                if(moves.size == 0) {
                    ui.showError(data.getString("game.chase.no_moves"));
                    return;
                }

                // Request shape: {"card": index of the selected card in the hand, "moves":
                // [[pawnId, fieldId], ...]}.
                JsonValue request = new JsonValue(JsonValue.ValueType.object);
                request.addChild("card", new JsonValue(playerDeck.getCardIndex(selectedCard)));
                request.addChild("moves", moves);

                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int response, JsonValue res) {
                        // A response of 1 means the server accepted the move; any other value
                        // leaves the screen in its tentative state unless the error code is 2.
                        if(response == 1) {
                            // Input stays off while the card flies to the play pile; it is turned
                            // on again only if the turn continues.
                            ui.enableScreenStage(false);
                            cards.moveCardToDeck(
                                    selectedCard, playDeck, false)
                                    .setCallback(new TweenCallback() {
                                        @Override
                                        public void onEvent(int type, BaseTween<?> source) {
                                            // Commits the turn once the card animation ends. Every
                                            // pawn with a tentative field, pushed pawns included,
                                            // takes that field as its new origField, and all push
                                            // links are cleared.
                                            selectedCard = null;
                                            for(Pawn pawn : pawns) {
                                                pawn.kicked = null;
                                                if(pawn.field == null) {
                                                    continue;
                                                }
                                                pawn.origField = pawn.field;
                                                pawn.field = null;

                                            }
                                            // An explicit "done": false keeps the turn open with
                                            // input enabled; a missing "done" or a true value ends
                                            // the turn, with "ended" passed on to game.onEndTurn.
                                            if(res.has("done") && !res.getBoolean("done")) {
                                                ui.enableScreenStage(true);
                                            }
                                            else {
                                                game.onEndTurn(res.getBoolean("ended"));
                                            }
                                        }
                                    })
                                    .start(tweens);
                        }
                        else {
                            // Code 2 is the invalid-move case and rolls back pawns, highlights and
                            // selection; every other failure only shows a generic error and keeps
                            // the tentative state for another try.
                            int code = res.has("code") ? res.getInt("code") : -1;
                            if(code == 2) {
                                // invalid move
                                resetPawns();
                                unHilight();
                                deselectCard();
                                ui.showError(data.getString("error.invalid_move"));
                            }
                            else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });

        // Pass first throws away any tentative moves, because a pass request carries no moves,
        // only {"pass": 1}.
        passBtn = ui.createTextButton(data.getString("game.chase.btn_pass"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                unHilight();
                if(selectedCard != null) {
                    deselectCard();
                }
                resetPawns();

                JsonValue request = new JsonValue(JsonValue.ValueType.object);
                request.addChild("pass", new JsonValue(1L));

                game.sendData(request, new Util.DataCallback() {
                    @Override
                    public void callback(int response, final JsonValue res) {
                        if(response == 1) {
                            ui.enableScreenStage(false);
                            // On success the whole hand moves to the play pile. The pause of
                            // MOVE_DURATION + 0.2 lets that animation finish before game.onEndTurn
                            // runs.
                            Timeline.createSequence()
                                    .push(Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            cards.moveDeckToDeck(playerDeck, playDeck, false);
                                        }
                                    }))
                                    .pushPause(Cards.MOVE_DURATION + 0.2f)
                                    .setCallback(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            game.onEndTurn(res.getBoolean("ended"));
                                        }
                                    })
                                    .start(tweens);
                        }
                        else {
                            int code = res.has("code") ? res.getInt("code") : -1;
                            // Code 1 means the pass was refused. When the server also sends a
                            // "move", the screen hints it: its card is selected, the target fields
                            // are highlighted, and so are the fields of the pawns it concerns.
                            if(code == 1) {
                                ui.showError(data.getString("game.chase.invalid_pass"));
                                if(res.has("move")) {
                                    JsonValue move = res.get("move");
                                    selectCard(playerDeck.getCardAt(move.getInt("card")));
                                    JsonValue d = move.get("pos");
                                    for(int i=0; i<d.size; i++) {
                                        // "pos" holds 1-based field ids, hence the minus one.
                                        Chase.this.fields[d.get(i).asInt()-1].hilight(true);
                                    }
                                    d = move.get("pawn");
                                    for(int i=0; i<d.size; i++) {
                                        // "pawn" holds pawn indices; origField is the right field
                                        // to highlight, because resetPawns already cleared every
                                        // tentative field.
                                        Chase.this.pawns[d.get(i).asInt()].origField.hilight(true);
                                    }
                                }
                            }
                            else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    }
                });
            }
        });


        // Board in grid units, x from 0 to 13.5 and y from 0 to 7. Ids 1-32 form a closed track of
        // black fields, except the green field 1 and the blue field 17. Ids 33-36 (green, x 0) and
        // 41-44 (blue, x 13.5) are the columns getEmptyField picks from. Ids 37-40 and 45-48 are
        // green and blue rows at y 3.5.
        fields = new Field[48];
        fields[0] = new Field(1, 1.25f, 4f, UI.COLOR_GREEN);
        fields[1] = new Field(2, 1.25f, 5f, Color.BLACK);
        fields[2] = new Field(3, 1.25f, 6f, Color.BLACK);
        fields[3] = new Field(4, 2.25f, 6f, Color.BLACK);
        fields[4] = new Field(5, 3.25f, 6f, Color.BLACK);
        fields[5] = new Field(6, 4.25f, 6f, Color.BLACK);
        fields[6] = new Field(7, 5.25f, 7f, Color.BLACK);
        fields[7] = new Field(8, 6.25f, 7f, Color.BLACK);
        fields[8] = new Field(9, 7.25f, 7f, Color.BLACK);
        fields[9] = new Field(10, 8.25f, 7f, Color.BLACK);
        fields[10] = new Field(11, 9.25f, 6f, Color.BLACK);
        fields[11] = new Field(12, 10.25f, 6f, Color.BLACK);
        fields[12] = new Field(13, 11.25f, 6f, Color.BLACK);
        fields[13] = new Field(14, 12.25f, 6f, Color.BLACK);
        fields[14] = new Field(15, 12.25f, 5f, Color.BLACK);
        fields[15] = new Field(16, 12.25f, 4f, Color.BLACK);
        fields[16] = new Field(17, 12.25f, 3f, UI.COLOR_BLUE);
        fields[17] = new Field(18, 12.25f, 2f, Color.BLACK);
        fields[18] = new Field(19, 12.25f, 1f, Color.BLACK);
        fields[19] = new Field(20, 11.25f, 1f, Color.BLACK);
        fields[20] = new Field(21, 10.25f, 1f, Color.BLACK);
        fields[21] = new Field(22, 9.25f, 1f, Color.BLACK);
        fields[22] = new Field(23, 8.25f, 0f, Color.BLACK);
        fields[23] = new Field(24, 7.25f, 0f, Color.BLACK);
        fields[24] = new Field(25, 6.25f, 0f, Color.BLACK);
        fields[25] = new Field(26, 5.25f, 0f, Color.BLACK);
        fields[26] = new Field(27, 4.25f, 1f, Color.BLACK);
        fields[27] = new Field(28, 3.25f, 1f, Color.BLACK);
        fields[28] = new Field(29, 2.25f, 1f, Color.BLACK);
        fields[29] = new Field(30, 1.25f, 1f, Color.BLACK);
        fields[30] = new Field(31, 1.25f, 2f, Color.BLACK);
        fields[31] = new Field(32, 1.25f, 3f, Color.BLACK);
        fields[32] = new Field(33, 0f, 2f, UI.COLOR_GREEN);
        fields[33] = new Field(34, 0f, 3f, UI.COLOR_GREEN);
        fields[34] = new Field(35, 0f, 4f, UI.COLOR_GREEN);
        fields[35] = new Field(36, 0f, 5f, UI.COLOR_GREEN);
        fields[36] = new Field(37, 2.25f, 3.5f, UI.COLOR_GREEN);
        fields[37] = new Field(38, 3.25f, 3.5f, UI.COLOR_GREEN);
        fields[38] = new Field(39, 4.25f, 3.5f, UI.COLOR_GREEN);
        fields[39] = new Field(40, 5.25f, 3.5f, UI.COLOR_GREEN);
        fields[40] = new Field(41, 13.5f, 5f, UI.COLOR_BLUE);
        fields[41] = new Field(42, 13.5f, 4f, UI.COLOR_BLUE);
        fields[42] = new Field(43, 13.5f, 3f, UI.COLOR_BLUE);
        fields[43] = new Field(44, 13.5f, 2f, UI.COLOR_BLUE);
        fields[44] = new Field(45, 11.25f, 3.5f, UI.COLOR_BLUE);
        fields[45] = new Field(46, 10.25f, 3.5f, UI.COLOR_BLUE);
        fields[46] = new Field(47, 9.25f, 3.5f, UI.COLOR_BLUE);
        fields[47] = new Field(48, 8.25f, 3.5f, UI.COLOR_BLUE);


        // "pawns" lists eight 1-based field ids, the first four for the green pawns and the last
        // four for the blue ones.
        JsonValue d = gameData.get("pawns");
        pawns = new Pawn[8];
        pawns[0] = new Pawn(0, UI.COLOR_GREEN, fields[d.getInt(0)-1]);
        pawns[1] = new Pawn(1, UI.COLOR_GREEN, fields[d.getInt(1)-1]);
        pawns[2] = new Pawn(2, UI.COLOR_GREEN, fields[d.getInt(2)-1]);
        pawns[3] = new Pawn(3, UI.COLOR_GREEN, fields[d.getInt(3)-1]);
        pawns[4] = new Pawn(4, UI.COLOR_BLUE, fields[d.getInt(4)-1]);
        pawns[5] = new Pawn(5, UI.COLOR_BLUE, fields[d.getInt(5)-1]);
        pawns[6] = new Pawn(6, UI.COLOR_BLUE, fields[d.getInt(6)-1]);
        pawns[7] = new Pawn(7, UI.COLOR_BLUE, fields[d.getInt(7)-1]);

        // Fields go on the stage before pawns so pawns draw above them; neither is part of table,
        // so updateBoard positions both by hand.
        for(Field field : fields) {
            stage.addActor(field);
        }
        for(Pawn pawn : pawns) {
            stage.addActor(pawn);
        }

        // Rewinds history from the newest action to the oldest so each undo sees the decks as that
        // action left them; onShown later replays the same list forward.
        if(gameData.has("history")) {
            d = gameData.get("history");
            for(int i=d.size-1; i>=0; i--) {
                JsonValue action = d.get(i);
                int user = action.getInt("user");
                // Undoing a deal removes that many cards from the end of the receiving hand,
                // because the replay deals them again from the draw pile.
                if(action.has("deal")) {
                    int count = action.getInt("deal");
                    if(user == game.index) {
                        for(int j=0; j<count; j++) {
                            playerDeck.removeCard(playerDeck.getLastCard());
                        }
                    }
                    else {
                        for(int j=0; j<count; j++) {
                            oppDeck.removeCard(oppDeck.getLastCard());
                        }
                    }
                }
                // Undoing a pass returns one card per "pass" entry from the top of the play pile.
                // Own cards go back to the hand face-up, while the opponent gets a face-down back
                // instead.
                if(action.has("pass")) {
                    JsonValue passes = action.get("pass");
                    for(int j=0; j<passes.size; j++) {
                        Card card = playDeck.getLastCard();
                        playDeck.removeCard(card);
                        if(user == game.index) {
                            playerDeck.addCard(card);
                        }
                        else {
                            oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.CHASE));
                        }
                    }
                }
                else {
                    // Undoing a card play puts the top play-pile card back into the hand of
                    // whoever played it; the opponent again gets only a back.
                    if(action.has("card")) {
                        Card card = playDeck.getLastCard();
                        playDeck.removeCard(card);
                        if (user == game.index) {
                            playerDeck.addCard(card);
                        } else {
                            oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.CHASE));
                        }
                    }
                    // Each pawn is put without animation on the move's "pos" field, its place
                    // before the move, since the replay moves it to "nextPos".
                    if(action.has("moves")) {
                        JsonValue moves = action.get("moves");
                        for(int j=0; j<moves.size; j++) {
                            JsonValue move = moves.get(j);
                            pawns[move.getInt("pawn")].setField(fields[move.getInt("pos")-1], false);
                            // An array "kick" is read as [pawn, fromField, toField]: here the
                            // pushed pawn returns to fromField, and the replay later moves it to
                            // toField. E.g. [5, 12, 41] puts pawn 5 on field 12 now and on field
                            // 41 during onShown.
                            if(move.has("kick")) {
                                JsonValue kick = move.get("kick");
                                if(kick.isArray()) {
                                    int[] kickData = kick.asIntArray();
                                    pawns[kickData[0]].setField(fields[kickData[1]-1], false);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Lays out all four decks at once without animation after the rewind changed their
        // contents.
        playerDeck.updateCards(false);
        oppDeck.updateCards(false);
        drawDeck.updateCards(false);
        playDeck.updateCards(false);
    }

    /**
     * Fades out every field highlight; fields without one are left untouched.
     */
    private void unHilight() {
        for(Field f : fields) {
            f.hilight(false);
        }
    }

    /**
     * Animates every pawn with a tentative field back to origField and clears its push link;
     * pushed pawns return too, since they were given a field when pushed.
     */
    private void resetPawns() {
        for(Pawn pawn : pawns) {
            if(pawn.field != null) {
                pawn.field = null;
                pawn.kicked = null;
                pawn.setField(pawn.origField, true);
            }
        }
    }

    /**
     * Cells are square and w / 14.5 wide, so the rightmost column at x 13.5 plus one cell fits.
     * offsetY centres the 8 rows vertically; e.g. w = 725 and h = 500 give cells of 50 and offsetY
     * = (500 - 400) / 2 = 50.
     */
    private void updateBoard(float x, float y, float w, float h) {
        float cellWidth = w/14.5f;
        float cellHeight = cellWidth;
        float offsetY = (h-cellHeight*8f)*0.5f;
        for(Field field : fields) {
            field.update(x, y, cellWidth, cellHeight, offsetY);
            field.setVisible(true);
        }
        for(Pawn pawn : pawns) {
            pawn.update(x, y, cellWidth, cellHeight, offsetY);
            pawn.setVisible(true);
        }
    }

    /**
     * Layout runs only while a flag is set; each container's local origin is converted to screen
     * coordinates, where y grows downward.
     */
    @Override
    public void draw(SpriteBatch batch) {
        if(updateCardViews || relayout) {
            relayout = false;
            // Util.tmpVec2 is a shared scratch vector, so each position is used before the next
            // conversion overwrites it.
            Vector2 position = playerArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
            // Decks get y flipped against the window height; the board instead receives the raw
            // screen y and flips it inside Field.update.
            playerDeck.updateView(position.x, Gdx.graphics.getHeight() - position.y, playerArea.getWidth(), playerArea.getHeight(), false);
            position = oppArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
            oppDeck.updateView(position.x, Gdx.graphics.getHeight() - position.y, oppArea.getWidth(), oppArea.getHeight(), false);
            position = playArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
            playDeck.updateView(position.x, Gdx.graphics.getHeight() - position.y, playArea.getWidth(), playArea.getHeight(), false);
            position = drawArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
            drawDeck.updateView(position.x, Gdx.graphics.getHeight() - position.y, drawArea.getWidth(), drawArea.getHeight(), false);
            position = boardArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
            updateBoard(position.x, position.y, boardArea.getWidth(), boardArea.getHeight());
        }
    }

    @Override
    public void onShow() {
        // Puts the three buttons in the footer, each with a quarter share, in the order reset,
        // pass, play.
        Footer footer = ui.getFooter();
        footer.addButton(resetBtn, null, 0.25f);
        footer.addButton(passBtn, null, 0.25f);
        footer.addButton(playBtn, null, 0.25f);
    }

    @Override
    public void onHide() {
        // Forces layout on every frame again so cards follow the screen while it is hidden or
        // moving.
        updateCardViews = true;
        unHilight();
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Captures the table's settled y as the base for setExtend.
        tableY = table.getY();

        // From now on layout runs only after resize or setExtend.
        updateCardViews = false;

        if(gameData.has("history")) {
            // Replays the history oldest-first as one sequence; each step is a callback tween
            // followed by a pause long enough for its animation.
            historyTimeline = Timeline.createSequence();

            JsonValue h = gameData.get("history");
            // Input stays off for the whole replay and is turned on again in the timeline's
            // completion callback.
            ui.enableScreenStage(false);
            for(int i=0; i<h.size; i++) {
                final JsonValue action = h.get(i);
                final int user = action.getInt("user");

                // The whole hand of the passing side moves to the play pile; for the opponent, the
                // action's "pass" data is handed to moveDeckToDeck along with the decks.
                if(action.has("pass")) {
                    historyTimeline.push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            if(user == game.index) {
                                cards.moveDeckToDeck(playerDeck, playDeck, false);
                            }
                            else {
                                cards.moveDeckToDeck(oppDeck, playDeck, false, action.get("pass"));
                            }
                        }
                    }));
                    historyTimeline.pushPause(Cards.MOVE_DURATION);
                }
                else {
                    if(action.has("deal")) {

                        // The draw deck count is read when the step plays. If the draw pile is
                        // empty then, the play pile is turned into face-down draw cards.
                        historyTimeline.push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                // Nothing is refilled while the draw pile still has cards.
                                if(drawDeck.getCardCount() != 0) return;
                                int count = playDeck.getCardCount();
                                playDeck.removeCards();
                                for(int j=0; j<count; j++) {
                                    drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null, Cards.DECK_TYPE.CHASE));
                                }
                                drawDeck.updateCards(false);
                            }
                        }));
                        historyTimeline.pushPause(Cards.MOVE_DURATION);

                        // One step per dealt card, each followed by a pause of 1.5 ×
                        // MOVE_DURATION, so the cards fly one after another.
                        int count = action.getInt("deal");
                        for(int j=0; j<count; j++) {
                            // Captures j for the callback. For the player, the j-th card of this
                            // deal takes its face from entry j of "cards".
                            final int cardIndex = j;
                            historyTimeline.push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    Card card = drawDeck.getLastCard();
                                    // Returns early when the draw pile is empty, so the step deals
                                    // nothing.
                                    if(card == null) {
                                        return;
                                    }

                                    if (user == game.index) {
                                        int[] cardData = gameData.get("cards").get(cardIndex).asIntArray();
                                        card.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                                        cards.moveCardToDeck(card, playerDeck, true).start(tweens);
                                    } else {
                                        // Opponent cards stay face-down as they move to the
                                        // opponent hand.
                                        cards.moveCardToDeck(card, oppDeck, true).start(tweens);
                                    }
                                }
                            }));
                            historyTimeline.pushPause(Cards.MOVE_DURATION*1.5f);
                        }
                    }
                    else {
                        // The played card is revealed when the step runs. The player's own copy is
                        // found in the hand by colour and type; for the opponent a random back is
                        // turned into that card. In both cases the card flies to the play pile.
                        if(action.has("card")) {
                            historyTimeline.push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    int cardData[] = action.get("card").asIntArray();
                                    if(user == game.index) {
                                        Card card = playerDeck.getCard(Cards.COLOR_ID[cardData[0]],
                                                Cards.TYPE_ID[cardData[1]], false);
                                        if(card != null) {
                                            cards.moveCardToDeck(card, playDeck, false).start(tweens);
                                        }
                                    }
                                    else {
                                        Card card = oppDeck.getRandomCard();
                                        if(card != null) {
                                            card.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                                            cards.moveCardToDeck(card, playDeck, false).start(tweens);
                                        }
                                    }
                                }
                            }));
                            historyTimeline.pushPause(Cards.MOVE_DURATION);
                        }
                        // Each move is a separate animated step to the 1-based "nextPos" field,
                        // followed by PAWN_DURATION of pause.
                        if(action.has("moves")) {
                            JsonValue moves = action.get("moves");
                            for(int j=0; j<moves.size; j++) {
                                final JsonValue moveItem = moves.get(j);
                                historyTimeline.push(Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        pawns[moveItem.getInt("pawn")].setField(
                                                fields[moveItem.getInt("nextPos")-1], true
                                        );
                                    }
                                }));
                                historyTimeline.pushPause(PAWN_DURATION);
                                // A push follows its move as its own step; the pushed pawn travels
                                // to the third element of the kick array.
                                if(moveItem.has("kick")) {
                                    final JsonValue kickData = moveItem.get("kick");
                                    historyTimeline.push(Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            if(kickData.isArray()) {
                                                int[] kickItem = kickData.asIntArray();
                                                pawns[kickItem[0]].setField(
                                                        fields[kickItem[2]-1], true
                                                );
                                            }
                                        }
                                    }));
                                    historyTimeline.pushPause(PAWN_DURATION);
                                }
                            }
                        }
                    }
                }
            }
            // Runs after the last pause: it turns input back on, tells the caller, and drops the
            // reference so dispose does not kill a finished timeline.
            historyTimeline.setCallback(new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> baseTween) {
                    ui.enableScreenStage(true);
                    if(callback != null) {
                        callback.callback();
                    }
                    historyTimeline = null;
                }
            }).start(tweens);
        }
        else {
            // Without history there is nothing to replay, so the caller is told right away.
            if(callback != null) {
                callback.callback();
            }
        }
    }

    @Override
    public void resize(float w, float h, boolean boardResize) {
        // The table resizes at once, while decks and board wait for the next draw, which relayout
        // triggers.
        table.setSize(w, h);
        relayout = true;
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);
        updateCardViews = true;
        // Moves the table down by half the extend, measured from tableY; e.g. extend 100 puts it
        // 50 below the captured base. Layout then runs every frame.
        table.setY(tableY-extend*0.5f);
    }

    @Override
    public void setX(float x) {
        // Horizontal placement of this screen is the table's placement.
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
        // Killing the replay stops its callbacks from acting on actors removed below.
        if(historyTimeline != null) {
            historyTimeline.kill();
        }
        // Pawns and fields were added to the stage directly, not to table, so they are removed one
        // by one.
        for(Pawn pawn : pawns) {
            pawn.remove();
        }
        for(Field field : fields) {
            field.remove();
        }
        cards.dispose();
        table.remove();
    }


    /**
     * Clears the old selection without refreshing the deck, because the refresh below covers both
     * cards. The new card is raised by offset.y 0.1 and drawn above its neighbours.
     */
    private void selectCard(Card card) {
        deselectCard(false);
        selectedCard = card;
        selectedCard.offset.y = 0.1f;
        playerDeck.updateCards(true);
        card.toFront();
    }

    private void deselectCard() {
        deselectCard(true);
    }

    /**
     * Also clears every highlight, even when no card was selected; updateDeck false skips the hand
     * refresh for callers that refresh anyway.
     */
    private void deselectCard(boolean updateDeck) {
        unHilight();
        if(selectedCard != null) {
            selectedCard.offset.y = 0;
            selectedCard = null;
            if(updateDeck) {
                playerDeck.updateCards(true);
            }
        }
    }

    /**
     * A pawn counts as standing on a field when that field is its tentative field or its committed
     * origField, so a field a pawn has moved off this turn still reads as taken. The first match
     * in array order wins, greens before blues.
     */
    private Pawn getPawnAtField(Field field, Pawn exclude) {
        for(Pawn pawn : pawns) {
            if(pawn == exclude) {
                continue;
            }
            if(pawn.field == field || pawn.origField == field) {
                return pawn;
            }
        }
        return null;
    }

    /**
     * True when some pawn pushed p aside during the current turn.
     */
    private boolean isKicked(Pawn p) {
        for(Pawn pawn : pawns) {
            if(pawn.kicked == p) {
                return true;
            }
        }
        return false;
    }

    /**
     * Side 1 searches fields 33-36 (indices 32-35) and any other value searches fields 41-44,
     * returning the first one no pawn claims, or null when all four are taken.
     */
    private Field getEmptyField(int playerIndex) {
        if(playerIndex == 1) {
            for(int i=32; i<36; i++) {
                if(getPawnAtField(fields[i], null) == null) {
                    return fields[i];
                }
            }
        }
        else {
            for(int i=40; i<44; i++) {
                if(getPawnAtField(fields[i], null) == null) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field whose rectangle strictly contains the stage point, in array order,
     * or null when the point lies on no field.
     */
    private Field getFieldAt(float x, float y) {
        for(Field field : fields) {
            float ox = field.getX();
            float oy = field.getY();
            float w = field.getWidth();
            float h = field.getHeight();
            if(x > ox && x < ox+w && y > oy && y < oy+h) {
                return field;
            }
        }
        return null;
    }


    private class Pawn extends Image {
        /**
         * Index into pawns; also the pawn id sent in moves.
         */
        public int id;
        /**
         * Tentative field for this turn; null means the pawn rests on origField.
         */
        public Field field;
        /**
         * The pawn this one pushed aside this turn, kept so the push can be undone if this pawn is
         * dropped elsewhere.
         */
        public Pawn kicked;
        /**
         * Grid position copied from the starting field; used only when both field and origField
         * are null.
         */
        private float posX, posY;
        /**
         * Committed position; it changes only when a played move is accepted.
         */
        private Field origField;
        /**
         * Touch point inside the pawn at press time, so dragging keeps the grab offset instead of
         * jumping to the pointer.
         */
        private float downX, downY;

        public Pawn(int id, Color color, final Field origField) {
            super(data.atlas.findRegion("chase_pawn"));
            this.id = id;
            this.posX = origField.posX;
            this.posY = origField.posY;
            this.origField = origField;
            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returning false without a selected card rejects the touch, so no drag or
                    // release events follow.
                    if(selectedCard == null) {
                        ui.showError(data.getString("game.chase.no_card"));
                        return false;
                    }
                    downX = x;
                    downY = y;
                    toFront();
                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void touchUp(InputEvent e, float x, float y, int pointer, int button) {
                    if(selectedCard == null) {
                        return;
                    }
                    // The field the pawn is leaving: its tentative field if it has one, otherwise
                    // its committed one.
                    Field origField = field != null ? field : Pawn.this.origField;
                    // The drop target is found under the pawn's centre, not under the pointer.
                    Field targetField = getFieldAt(getX() + getWidth()*0.5f, getY() + getHeight()*0.5f);
                    // A drop outside every field sends the pawn back to its committed field.
                    setField(targetField != null ? targetField : Pawn.this.origField, true);
                    // If an earlier drop had pushed a pawn and this one lands elsewhere, the
                    // pushed pawn goes back to the field this pawn is leaving, which is where that
                    // pawn stood before the push.
                    if(origField != targetField && kicked != null) {
                        kicked.setField(origField, true);
                        kicked = null;
                    }
                    // Looks for another pawn on the landing field, counting both tentative and
                    // committed positions.
                    Pawn pawn = getPawnAtField(targetField != null ? targetField : Pawn.this.origField, Pawn.this);
                    if(pawn != null) {
                        // With a jack the two pawns swap, and the occupant takes the field this
                        // pawn left. With any other card the occupant goes to the first free field
                        // of its side column (ids 0-3 use 33-36); e.g. green pawn 1 dropped on
                        // blue pawn 5 sends pawn 5 to the first free field among 41-44. When that
                        // column is full, nobody is pushed.
                        if(selectedCard.type == Cards.TYPE.JACK) {
                            pawn.setField(origField, true);
                            Pawn.this.kicked = pawn;
                        }
                        else {
                            Field field = getEmptyField(pawn.id < 4 ? 1 : 2);
                            if(field != null) {
                                pawn.setField(field, true);
                                Pawn.this.kicked = pawn;
                            }
                        }
                    }

                    super.touchUp(e, x, y, pointer, button);
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    if(selectedCard == null) {
                        return;
                    }
                    Vector2 pos = localToStageCoordinates(Util.tmpVec2.set(x, y));
                    Pawn.this.setPosition(pos.x - downX, pos.y - downY);
                    super.touchDragged(event, x, y, pointer);
                }
            });
            // Pawns are drawn at 0.9 scale and stay hidden until updateBoard first positions them.
            setColor(color);
            setScale(0.9f);
            setVisible(false);
        }

        /**
         * Centres the pawn on its tentative field, else on origField, and only without either uses
         * its own grid position. The pawn then takes the cell size.
         */
        public void update(float x, float y, float cellWidth, float cellHeight, float offsetY) {
            if(field != null) {
                setPosition(
                        field.getX() + (field.getWidth()*field.getScaleX() - getWidth()*getScaleX())*0.5f,
                        field.getY() + (field.getHeight()*field.getScaleY() - getHeight()*getScaleY())*0.5f
                );
            }
            else if(origField != null) {
                setPosition(
                        origField.getX() + (origField.getWidth()*origField.getScaleX() - getWidth()*getScaleX())*0.5f,
                        origField.getY() + (origField.getWidth()*origField.getScaleY() - getHeight()*getScaleY())*0.5f
                );
            }
            else {
                setPosition(x + posX * cellWidth,
                        UI.getAppHeight() - (y - posY * cellHeight) + offsetY);
            }
            setSize(cellWidth, cellHeight);
        }

        public void setField(Field field, boolean animate) {
            // Passing origField clears field, so a non-null field always means the pawn stands
            // somewhere new this turn.
            if(field != origField) {
                this.field = field;
            }
            else {
                this.field = null;
            }
            // Pawns that move are raised above the others.
            toFront();
            if(animate) {
                // Any running tween on this pawn is killed first so two moves never fight over its
                // position; the new tween centres it on the field with Quint in-out easing.
                tweens.killTarget(this);
                Tween.to(this, 7, PAWN_DURATION)
                        .target(
                                field.getX() + (field.getWidth() * field.getScaleX() - getWidth() * getScaleX()) * 0.5f,
                                field.getY() + (field.getHeight() * field.getScaleY() - getHeight() * getScaleY()) * 0.5f
                        )
                        .ease(Quint.INOUT)
                        .start(tweens);
            }
            else {
                setPosition(
                        field.getX() + (field.getWidth() * field.getScaleX() - getWidth() * getScaleX()) * 0.5f,
                        field.getY() + (field.getHeight() * field.getScaleY() - getHeight() * getScaleY()) * 0.5f
                );
            }
        }
    }


    private class Field extends Image {
        public int id;
        /**
         * Base colour, also applied as the actor tint.
         */
        private Color color;
        /**
         * Grid coordinates given at construction; update turns them into stage positions.
         */
        private float posX, posY;
        /**
         * The highlight ring currently shown, or null when none is shown.
         */
        private Image hilightImage;


        /**
         * Fields are drawn at 0.85 scale and stay hidden until updateBoard places them.
         */
        public Field(int id, float x, float y, Color color) {
            super(data.atlas.findRegion("chase_pos"));
            this.id = id;
            this.posX = x;
            this.posY = y;
            this.color = color;
            setColor(color);
            setScale(0.85f);
            setVisible(false);
        }

        public void update(float x, float y, float cellWidth, float cellHeight, float offsetY) {
            // x is the area's left edge plus posX cells; y is flipped against the app height. E.g.
            // app height 1000, y = 700, cell 50, posY 2 and offsetY 50 give 1000 - (700 - 100) +
            // 50 = 450.
            setPosition(x + posX * cellWidth,
                    UI.getAppHeight() - (y - posY * cellHeight) + offsetY);
            setSize(cellWidth, cellHeight);
        }

        /**
         * Enabling always builds a new ring and replaces any existing one, so repeated calls never
         * stack rings.
         */
        public void hilight(boolean enable) {
            if(enable) {
                if(hilightImage != null) {
                    tweens.killTarget(hilightImage);
                    hilightImage.remove();
                }
                hilightImage = new Image(data.atlas.findRegion("circle"));
                hilightImage.setColor(UI.COLOR_ENABLED);
                hilightImage.setSize(getWidth(), getHeight());
                hilightImage.setOrigin(Align.center);
                hilightImage.setPosition(
                        getX() + (getWidth()*getScaleX() - hilightImage.getWidth()*hilightImage.getScaleX())*0.5f,
                        getY() + (getHeight()*getScaleY() - hilightImage.getHeight()*hilightImage.getScaleY())*0.5f
                );
                // The ring is sent to the back of the stage so it shows behind fields and pawns;
                // it grows from zero with Back out easing.
                stage.addActor(hilightImage);
                hilightImage.toBack();
                Tween.from(hilightImage, 2, 0.15f).target(0).ease(Back.OUT).start(tweens);
            }
            else if(hilightImage != null) {
                tweens.killTarget(hilightImage);
                // Disabling shrinks the ring to zero, then removes it and forgets it in the tween
                // callback.
                Tween.to(hilightImage, 2, 0.15f).target(0).ease(Back.IN)
                        .setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                hilightImage.remove();
                                hilightImage = null;
                            }
                        })
                        .start(tweens);
            }
        }

    }
}
