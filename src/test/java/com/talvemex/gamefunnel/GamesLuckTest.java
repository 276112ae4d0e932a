package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Cards;
import com.talvemex.gamefunnel.widget.Deck;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The mini games of dice, cards and luck, each played against the computer
// from its board through the next game to the outro, and the errors their boards show for harmless mistakes.
public class GamesLuckTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // Throw, drag a stone forward and place; the next game shows it moved.
    @Test
    public void playsBackgammon() throws Exception {
        GameLogic game = play("bgmo");
        throwFor("game.bgmo.btn_throw", "game.bgmo.btn_place");
        dragStone(game, 0, 3);
        App.press("game.bgmo.btn_place");
        game = next();
        assertEquals(1, data().get("fields").get(3).size);
        assertEquals(1, data().get("fields").get(0).size);
        throwFor("game.bgmo.btn_throw", "game.bgmo.btn_place");
        dragStone(game, 11, 13);
        App.press("game.bgmo.btn_place");
        finish();
    }

    // The board refuses a backward move, bearing off early and more moves than the dice give.
    @Test
    public void backgammonRefusesWrongMoves() throws Exception {
        GameLogic game = play("bgmo");
        throwFor("game.bgmo.btn_throw", "game.bgmo.btn_place");
        dragStone(game, 11, 10);
        error("game.bgmo.error_forward");
        dragStone(game, 18, -1);
        error("game.bgmo.error_home");
        int moves = get(game, "maxMoves");
        for (int i = 0; i < moves; i++) dragStone(game, 11, 13 + i % 2);
        dragStone(game, 16, 17);
        error(App.text("game.bgmo.error_moves").replace("%1", Integer.toString(moves)));
    }

    // Stand; the showdown plays, the next game replays it and deals the next round.
    @Test
    public void playsBlackjack() throws Exception {
        GameLogic game = play("jack");
        JsonValue hand = data().get("my");
        App.press("game.jack.btn_stand");
        turnEnded();
        String dealer = reply().get("scores").getString(2);
        App.waitFor("the dealer's score", () -> dealer.equals(((Label) get(game, "dealerScoreLabel")).getText().toString()));
        GameLogic game2 = next();
        assertEquals(json(hand), json(data().get("showdown").get(0)));
        App.waitFor("the showdown", () -> dealer.equals(((Label) get(game2, "dealerScoreLabel")).getText().toString()));
        pressShown("game.jack.btn_next");
        pressShown("game.jack.btn_stand");
        finish();
    }

    // In the second seat, the showdown that the first player's stand left puts the own hand in the player's deck.
    @Test
    public void blackjackShowdownInTheSecondSeat() throws Exception {
        GameFlowTest.login();
        String[] opp = GameFlowTest.account();
        String code = GameFlowTest.as(App.data.token, "challenges/generatecode", "{\"type\":\"jack\",\"vars\":{}}").child.next.asString();
        String id = GameFlowTest.as(opp[1], "challenges/entercode", "{\"code\":\"" + code + "\"}").getString("next");
        GameFlowTest.as(opp[1], "games/update", "{\"id\":\"" + id + "\",\"data\":{\"a\":2}}");
        GameFlowTest.home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.INTROGAME);
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
        Deck deck = get(ready(), "playerDeck");
        JsonValue hand = data().get("showdown").get(1);
        for (int i = 0; i < hand.size; i++) {
            int n = i;
            Card card = App.get(() -> deck.getCardAt(n));
            assertEquals(Cards.COLOR_ID[hand.get(i).getInt(0)] + " " + Cards.TYPE_ID[hand.get(i).getInt(1)], card.color + " " + card.type);
        }
    }

    // Select a card, drag a pawn and play; the next game has the pawn there.
    @Test
    public void playsChase() throws Exception {
        GameLogic game = play("chase");
        App.click(App.get(() -> ((Deck) get(game, "playerDeck")).getCardAt(0)));
        dragPawn(game, 0, 1);
        App.press("game.chase.btn_play");
        GameLogic game2 = next();
        assertEquals(1, data().get("pawns").getInt(0));
        App.click(App.get(() -> ((Deck) get(game2, "playerDeck")).getCardAt(1)));
        dragPawn(game2, 1, 2);
        App.press("game.chase.btn_play");
        finish();
    }

    // Playing asks for a card first, then for a pawn moved.
    @Test
    public void chaseAsksForCardAndMove() throws Exception {
        GameLogic game = play("chase");
        App.press("game.chase.btn_play");
        error("game.chase.no_card");
        dragPawn(game, 0, 1);
        error("game.chase.no_card");
        App.click(App.get(() -> ((Deck) get(game, "playerDeck")).getCardAt(0)));
        App.press("game.chase.btn_play");
        error("game.chase.no_moves");
    }

    // Play a card onto the pile; in the next game draw one and end the turn.
    @Test
    public void playsCrazyEights() throws Exception {
        GameLogic game = play("crazy");
        int index = 0;
        while (data().get("cards").get(index).getInt(1) == 11) index++;
        JsonValue card = data().get("cards").get(index);
        int i = index;
        App.click(App.get(() -> ((Deck) get(game, "playerDeck")).getCardAt(i)));
        App.press("game.crazy.btn_play");
        GameLogic game2 = next();
        JsonValue stack = data().get("stack");
        assertEquals(json(card), json(stack.get(stack.size - 1)));
        assertEquals(6, data().get("cards").size);
        pressShown("game.crazy.btn_draw");
        App.waitFor("the drawn card", () -> ((Deck) get(game2, "playerDeck")).getCardCount() == 7);
        pressShown("end_turn");
        finish();
    }

    // Playing asks for a card first.
    @Test
    public void crazyEightsAsksForCard() throws Exception {
        play("crazy");
        App.press("game.crazy.btn_play");
        error("game.crazy.no_card");
    }

    // Throw the dice and add the score to the first row; the next game's card holds it.
    @Test
    public void playsDice() throws Exception {
        play("dice");
        throwFor("game.dice.btn_throw", "game.dice.btn_add");
        pressShown("game.dice.btn_add");
        App.press("yes");
        turnEnded();
        int score = reply().get("saved").getInt("score");
        next();
        assertEquals(score, data().get("user1").getInt(0));
        throwFor("game.dice.btn_throw", "game.dice.btn_add");
        pressShown("game.dice.btn_add");
        App.press("yes");
        finish();
    }

    // Keeping all five dice throws nothing.
    @Test
    public void diceAsksForDieToThrow() throws Exception {
        GameLogic game = play("dice");
        throwFor("game.dice.btn_throw", "game.dice.btn_add");
        for (Object die : (Object[]) get(game, "dice")) App.click((Actor) die);
        App.press("game.dice.btn_throw");
        error("game.dice.no_dice");
    }

    // Throw, select a goose and move it; the next game has it on the sum of the dice.
    @Test
    public void playsGoose() throws Exception {
        GameLogic game = play("goose");
        throwFor("game.goose.btn_throw", "game.goose.btn_move");
        int sum = reply().getInt("die1") + reply().getInt("die2");
        App.click(App.get(() -> ((Array<Actor>) get(game, "pawns")).get(0)));
        App.press("game.goose.btn_move");
        GameLogic game2 = next();
        assertEquals(sum, data().get("pawns").getInt(0));
        throwFor("game.goose.btn_throw", "game.goose.btn_move");
        App.click(App.get(() -> ((Array<Actor>) get(game2, "pawns")).get(2)));
        App.press("game.goose.btn_move");
        finish();
    }

    // Moving asks for a goose first.
    @Test
    public void gooseAsksForGoose() throws Exception {
        play("goose");
        throwFor("game.goose.btn_throw", "game.goose.btn_move");
        App.press("game.goose.btn_move");
        error("game.goose.error_move");
    }

    // Throw, select a stone in the corner and move it; the next game has it on its start field.
    @Test
    public void playsLudo() throws Exception {
        GameLogic game = play("ludo");
        throwFor("game.ludo.btn_throw", "game.ludo.btn_move");
        tapAt(((Object[]) get(game, "fields"))[41]);
        App.press("game.ludo.btn_move");
        GameLogic game2 = next();
        assertEquals(0, data().get("stones").getInt(0));
        throwFor("game.ludo.btn_throw", "game.ludo.btn_move");
        tapAt(((Object[]) get(game2, "fields"))[0]);
        App.press("game.ludo.btn_move");
        finish();
    }

    // Moving asks for a stone first.
    @Test
    public void ludoAsksForStone() throws Exception {
        play("ludo");
        throwFor("game.ludo.btn_throw", "game.ludo.btn_move");
        App.press("game.ludo.btn_move");
        error("game.ludo.no_stone");
    }

    // Choose a hand; with no hand of the computer yet the turn passes, the next game is the next round.
    @Test
    public void playsRockPaperScissors() throws Exception {
        play("rps");
        App.press("game.rps.btn_rock");
        turnEnded();
        waitShows(App.text("game.rps.turn").replace("%1", App.main.getGame().name2));
        next();
        assertEquals(2, data().getInt("round"));
        assertTrue(App.shows(App.text("round") + " 2"));
        App.press("game.rps.btn_paper");
        finish();
    }

    // Select a card and a field with its number and place; the next game has the field taken.
    @Test
    public void playsSequence() throws Exception {
        GameLogic game = play("seq");
        Card card = App.get(() -> {
            Deck deck = get(game, "playerDeck");
            for (int i = 0; ; i++) if (deck.getCardAt(i).type != Cards.TYPE.QUEEN) return deck.getCardAt(i);
        });
        Object[] fields = get(game, "fields");
        int field = 0;
        while ((int) get(fields[field], "color") != -1 || card.type != Cards.TYPE.KING && (int) get(fields[field], "type") != card.type.ordinal() + 1) field++;
        App.click(card);
        App.click((Actor) fields[field]);
        App.press("game.seq.btn_place");
        next();
        assertEquals("[" + field + "]", Arrays.toString(data().get("caps").asIntArray()));
        App.press("game.seq.btn_pass");
        finish();
    }

    // Placing asks for a card and a field; a field asks for a card first.
    @Test
    public void sequenceAsksForCardAndField() throws Exception {
        GameLogic game = play("seq");
        App.press("game.seq.btn_place");
        error("game.seq.no_card");
        App.click((Actor) ((Object[]) get(game, "fields"))[0]);
        error("game.seq.no_card");
        App.click(App.get(() -> ((Deck) get(game, "playerDeck")).getCardAt(0)));
        App.press("game.seq.btn_place");
        error("game.seq.no_field");
    }

    // Throw and move the own chip; the next game has it where the move ended; then move the other chip.
    @Test
    public void playsSnakesAndLadders() throws Exception {
        play("snake");
        throwFor("game.snake.btn_throw", "game.snake.btn_own");
        App.press("game.snake.btn_own");
        turnEnded();
        int[] move = reply().get("move").asIntArray();
        next();
        assertEquals(move[move.length > 3 ? 3 : 1], data().getInt("pos1"));
        throwFor("game.snake.btn_throw", "game.snake.btn_opp");
        App.press("game.snake.btn_opp");
        finish();
    }

    // Throw, select the start field and move a stone; the next game has it there. Then pass.
    @Test
    public void playsUr() throws Exception {
        GameLogic game = play("ur");
        throwFor("game.ur.btn_throw", "game.ur.btn_move");
        tapAt(((Object[]) get(game, "fields"))[9]);
        App.press("game.ur.btn_move");
        turnEnded();
        JsonValue move = reply().get("move");
        next();
        assertEquals(move.getInt("to"), data().get("stones1").getInt(move.getInt("id")));
        throwFor("game.ur.btn_throw", "game.ur.btn_pass");
        App.press("game.ur.btn_pass");
        finish();
    }

    // Moving asks for a stone first.
    @Test
    public void urAsksForStone() throws Exception {
        play("ur");
        throwFor("game.ur.btn_throw", "game.ur.btn_move");
        App.press("game.ur.btn_move");
        error("game.ur.no_stone");
    }

    // Three darts at the bull; each shows its score, the next game starts a fresh turn.
    @Test
    public void playsDarts() throws Exception {
        GameLogic game = play("darts");
        for (int i = 0; i < 3; i++) throwDart(game);
        turnEnded();
        String score = Integer.toString((int) reply().get("move").getFloat(4));
        assertEquals(score, ((Label) get(game, "scoreLabel")).getText().toString());
        GameLogic game2 = next();
        assertEquals(0, data().get("history").size);
        for (int i = 0; i < 3; i++) throwDart(game2);
        finish();
    }

    // A new game of this type against the computer, its board shown.
    private static GameLogic play(String type) throws Exception {
        App.login();
        App.playComputer(type);
        return ready();
    }

    private static GameLogic ready() throws Exception {
        App.waitFor("the board", () -> App.idle() && App.main.getUI().screenStageEnabled());
        return logic();
    }

    private static GameLogic logic() {
        return App.get(() -> App.main.getGame().getLogic());
    }

    private static JsonValue data() {
        return App.get(() -> App.main.getGame().getGameData().get("data"));
    }

    private static JsonValue reply() {
        return App.get(() -> App.main.getGame().getMoveResponseData());
    }

    private static String json(JsonValue value) {
        return value.toJson(JsonWriter.OutputType.json);
    }

    private static void turnEnded() throws Exception {
        App.waitFor("the turn to end", () -> App.main.getGame().disabled);
    }

    // After the first turn: the next game of the same match.
    private static GameLogic next() throws Exception {
        App.nextAfterMove(UI.SCREEN.GAME);
        return ready();
    }

    // After the second turn: the outro of the first finished game of this type, then HOME.
    private static void finish() throws Exception {
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        JsonValue player = App.get(() -> App.main.getGame().getGameData().get("outro").get("player"));
        assertEquals(1, player.getInt("won") + player.getInt("lost") + player.getInt("draw"));
        App.tapHeaderUntil(true, UI.SCREEN.HOME);
    }

    // Presses the throw button and waits for the button the throw brings.
    private static void throwFor(String throwKey, String nextKey) throws Exception {
        JsonValue before = reply();
        pressShown(throwKey);
        App.waitFor("the throw", () -> App.main.getGame().getMoveResponseData() != before);
        waitShows(App.text(nextKey));
        ready();
    }

    // Presses the visible button showing this key's text once the board takes input.
    private static void pressShown(String key) throws Exception {
        waitShows(App.text(key));
        ready();
        for (TextButton button : App.all(TextButton.class)) {
            if (button.isVisible() && button.getText().toString().equals(App.text(key))) {
                App.click(button);
                return;
            }
        }
        fail("no button shows " + key);
    }

    private static void waitShows(String text) throws Exception {
        for (int i = 0; i < 100 && !App.shows(text); i++) Thread.sleep(100);
        assertTrue(text, App.shows(text));
    }

    // The error a harmless mistake shows, closed again.
    private static void error(String keyOrText) throws Exception {
        waitShows(App.text(keyOrText).isEmpty() ? keyOrText : App.text(keyOrText));
        App.run(() -> App.main.getUI().getHeader().collapse());
        App.waitFor("the error to close", App::idle);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            java.lang.reflect.Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Vector2 screen(Actor actor, float x, float y) {
        return App.get(() -> actor.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(x, y))));
    }

    private static void tapAt(Object actor) {
        Actor a = (Actor) actor;
        Vector2 p = screen(a, a.getWidth() / 2, a.getHeight() / 2);
        App.tap(p.x, p.y);
    }

    // A real press, drag and release through the app's input between two screen points.
    private static void drag(Vector2 from, Vector2 to) throws Exception {
        App.run(() -> Gdx.input.getInputProcessor().touchDown((int) from.x, (int) from.y, 0, 0));
        for (int i = 1; i <= 10; i++) {
            Vector2 p = from.cpy().lerp(to, i / 10f);
            App.run(() -> Gdx.input.getInputProcessor().touchDragged((int) p.x, (int) p.y, 0));
        }
        App.run(() -> Gdx.input.getInputProcessor().touchUp((int) to.x, (int) to.y, 0, 0));
        Thread.sleep(400);
        App.waitFor("the drop", App::idle);
    }

    // Drags the top stone of a Backgammon point onto another point or, for -1, home.
    private static void dragStone(GameLogic game, int from, int to) throws Exception {
        Object[] fields = get(game, "fields");
        Actor stone = App.get(() -> ((Array<Actor>) get(fields[from], "stones")).peek());
        Object target = to < 0 ? get(game, "home1") : fields[to];
        float x = (float) get(target, "x") + (float) get(game, "fieldHeight") / 2, y = (float) get(target, "y") + (float) get(game, "fieldWidth") / 2;
        drag(screen(stone, stone.getWidth() / 2, stone.getHeight() / 2), screen(get(game, "content"), x, y));
    }

    // Drags a Chase pawn onto a field (ids from 1).
    private static void dragPawn(GameLogic game, int pawn, int field) throws Exception {
        Actor p = (Actor) ((Object[]) get(game, "pawns"))[pawn], f = (Actor) ((Object[]) get(game, "fields"))[field - 1];
        drag(screen(p, p.getWidth() / 2, p.getHeight() / 2), screen(f, f.getWidth() / 2, f.getHeight() / 2));
    }

    // Holds on the board's centre until the countdown is over and lets go; waits for the dart's reply.
    private static void throwDart(GameLogic game) throws Exception {
        App.waitFor("the board", () -> App.main.getUI().screenStageEnabled() && App.idle());
        Vector2 centre = App.get(() -> new Vector2((Vector2) get(game, "centerPos")));
        int x = (int) centre.x, y = (int) (UI.getAppHeight() - centre.y);
        JsonValue before = reply();
        App.run(() -> Gdx.input.getInputProcessor().touchDown(x, y, 0, 0));
        App.waitFor("the countdown", () -> (int) get(game, "countdown") == 0);
        App.run(() -> Gdx.input.getInputProcessor().touchUp(x, y, 0, 0));
        App.waitFor("the dart", () -> App.main.getGame().getMoveResponseData() != before);
    }
}
