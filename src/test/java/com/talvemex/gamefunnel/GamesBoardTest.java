/*
 * Plays one short game of each board game against the computer through the running app. It drives
 * the app with clicks and taps, and reads its state from the game's JSON and, by reflection, from
 * the open game's logic. Each test logs in, starts a computer game and makes a first move. It
 * waits for the GAME screen again and checks that move in the board data, then makes a second
 * move, waits for the turn to end, and finishes on the outro and the home screen. App.start runs
 * once for the class, and each test then starts with its own App.login.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.game.Checkers;
import com.talvemex.gamefunnel.game.Chess;
import com.talvemex.gamefunnel.game.Halma;
import com.talvemex.gamefunnel.game.MineSweeper;
import com.talvemex.gamefunnel.game.Nim;
import com.talvemex.gamefunnel.game.OXOXO;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// A game of each board game against the computer, from its start to the outro and home.
public class GamesBoardTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void oxo() throws Exception {
        App.login();
        App.playComputer("oxo");
        App.click(cell(0));
        // Moves on to the GAME screen again; board() then reads that game's data, which holds the
        // first move.
        App.nextAfterMove(UI.SCREEN.GAME);
        // Board data is read row first: the mark from the top-left cell is 1 at fields[0][0].
        assertEquals(1, board().get("fields").get(0).getInt(0));
        App.click(cell(4));
        ended();
        Container<?> cell = (Container<?>) cell(4);
        // The second mark shows once the centre cell's container holds an actor.
        assertNotNull(App.get(cell::getActor));
        outroAndHome();
    }

    @Test
    public void oxoxo() throws Exception {
        App.login();
        App.playComputer("oxoxo");
        // Selecting a field sends nothing; placeBtn sends the move, and pressing it with no field
        // selected brings game.oxoxo.error, as localChecks shows.
        App.click(find(OXOXO.Field.class, f -> f.posX == 0 && f.posY == 0));
        App.click(field("placeBtn"));
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, board().get("fields").get(0).getInt(0));
        App.click(find(OXOXO.Field.class, f -> f.posX == 1 && f.posY == 1));
        App.click(field("placeBtn"));
        ended();
        assertNotNull(find(OXOXO.Field.class, f -> f.posX == 1 && f.posY == 1).getActor());
        outroAndHome();
    }

    @Test
    public void fourInARow() throws Exception {
        App.login();
        App.playComputer("fiar");
        App.click(cell(3));
        App.nextAfterMove(UI.SCREEN.GAME);
        // The disc dropped in column 3 lands in row 5, as fields[5][3] = 1.
        assertEquals(1, board().get("fields").get(5).getInt(3));
        App.click(cell(3));
        ended();
        assertEquals(4, reply().getInt("y"));
        // The second disc in column 3 stops one row above the first, at y = 4, which is table
        // child 4 * 7 + 3 = 31 with seven cells a row.
        Container<?> cell = (Container<?>) cell(4 * 7 + 3);
        assertNotNull(App.get(cell::getActor));
        outroAndHome();
    }

    @Test
    public void reversi() throws Exception {
        App.login();
        App.playComputer("rev");
        // Child 2 * 8 + 3 = 19 is row 2, column 3 on the eight-wide board; the next game then has
        // 1 at fields[3][3], just below it.
        App.click(cell(2 * 8 + 3));
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, board().get("fields").get(3).getInt(3));
        App.click(cell(5 * 8 + 5));
        ended();
        assertEquals(1, reply().get("fields").get(4).getInt(4));
        outroAndHome();
    }

    @Test
    public void dotsAndBoxes() throws Exception {
        App.login();
        App.playComputer("dbxs");
        // Taps 0.4 box sizes above the middle of box (0, 0), near its top edge; the first entry of
        // lines is set afterwards.
        tapBox(field("container"), 0, 0, 0, 0.4f);
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, board().get("fields").getInt(0));
        assertNotNull(((Object[]) field("lines"))[0]);
        // Taps 0.4 box sizes left of the middle of box (1, 1); with five boxes a row that box is
        // boxes[1 * 5 + 1] = boxes[6], whose left member is then set.
        tapBox(field("container"), 1, 1, -0.4f, 0);
        ended();
        Object box = ((Object[]) field("boxes"))[6];
        assertNotNull(App.get(() -> member(box, "left")));
        outroAndHome();
    }

    @Test
    public void minesweeper() throws Exception {
        App.login();
        App.playComputer("mine");
        // flagBtn then (7, 7) flags that field, and markBtn then (0, 0) picks a field; one
        // endTurnBtn press sends both.
        App.click(field("flagBtn"));
        App.click(find(MineSweeper.Field.class, f -> f.posX == 7 && f.posY == 7));
        App.click(field("markBtn"));
        App.click(find(MineSweeper.Field.class, f -> f.posX == 0 && f.posY == 0));
        App.click(field("endTurnBtn"));
        App.nextAfterMove(UI.SCREEN.GAME);
        // A type of -2 is what the search below treats as closed, so (0, 0) is no longer closed in
        // the next game.
        assertNotEquals(-2, board().get("fields").get(0).getInt(0));
        assertEquals("[[7,7]]", board().get("flags").toJson(JsonWriter.OutputType.json));
        // Any still-closed field other than the flagged one is picked; after the turn its type
        // becomes 1, and the reply's first opened entry carries its x.
        MineSweeper.Field closed = find(MineSweeper.Field.class, f -> f.type == -2 && (f.posX != 7 || f.posY != 7));
        App.click(closed);
        App.click(field("endTurnBtn"));
        ended();
        App.waitFor("the field to open", () -> closed.type == 1);
        assertEquals(closed.posX, reply().get("opened").get(0).getInt(0));
        outroAndHome();
    }

    @Test
    public void memory() throws Exception {
        App.login();
        App.playComputer("mem");
        int flipped = flipUntilTurnEnds();
        App.nextAfterMove(UI.SCREEN.GAME);
        // Found pairs stay up; the last two cards, no pair, are turned back.
        int found = 0;
        for (JsonValue row : board().get("fields")) for (JsonValue id : row) if (id.asInt() != 0) found++;
        assertEquals(flipped - 2, found);
        assertEquals(found, faceUp());
        flipUntilTurnEnds();
        assertEquals(0, reply().getInt("scored"));
        outroAndHome();
    }

    @Test
    public void nim() throws Exception {
        App.login();
        App.playComputer("nim");
        App.click(find(Nim.Stone.class, s -> s.x == 0 && s.y == 3));
        App.click(field("takeBtn"));
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(0, board().get("rows").get(3).getInt(0));
        assertFalse(find(Nim.Stone.class, s -> s.x == 0 && s.y == 3).isVisible());
        // Two stones of the same row, y = 2, make one take; the reply lists both.
        App.click(find(Nim.Stone.class, s -> s.x == 0 && s.y == 2));
        App.click(find(Nim.Stone.class, s -> s.x == 1 && s.y == 2));
        App.click(field("takeBtn"));
        ended();
        assertEquals(2, reply().get("taken").size);
        outroAndHome();
    }

    @Test
    public void mancala() throws Exception {
        App.login();
        App.playComputer("manca");
        App.click(((Table[]) field("pits"))[3]);
        App.nextAfterMove(UI.SCREEN.GAME);
        // Pit 3's four seeds go one each to indexes 4, 5, 6 and 7, so pit 3 drops to 0 and indexes
        // 4 to 7 rise by one; indexes 8 to 13 keep 4.
        assertArrayEquals(new int[] {0, 4, 4, 0, 5, 5, 5, 1, 4, 4, 4, 4, 4, 4}, board().get("pits").asIntArray());
        App.click(((Table[]) field("pits"))[6]);
        ended();
        // The game has ended: the seeds left on the other side go to the computer's store.
        Label[] labels = field("labels");
        assertEquals("4 4 0 5 5 0 / 0 0 0 0 0 0", App.get(() -> {
            StringBuilder text = new StringBuilder();
            // Writes pits 1 to 6, then "/ " in place of pit 7, then pits 8 to 13 with no space
            // after pit 13.
            for (int pit = 1; pit < 14; pit++) text.append(pit == 7 ? "/ " : labels[pit].getText() + (pit < 13 ? " " : ""));
            return text.toString();
        }));
        outroAndHome();
    }

    @Test
    public void chess() throws Exception {
        App.login();
        App.playComputer("chess");
        // Moves the piece on (4, 6) two rows up to (4, 4); the board data then has it at
        // fields[4][4] and nothing left at fields[6][4].
        chessMove(4, 6, 4, 4);
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals("[5,1]", board().get("fields").get(4).get(4).toJson(JsonWriter.OutputType.json));
        assertEquals(0, board().get("fields").get(6).get(4).size);
        // The knight from (6, 7) to (5, 5) comes back as Nf3: x = 5 is file f, and y counts down
        // from rank 8, so y = 5 is rank 3.
        chessMove(6, 7, 5, 5);
        ended();
        assertEquals("Nf3", reply().get("move").getString("san"));
        assertNotNull(find(Chess.Piece.class, p -> p.posX == 5 && p.posY == 5 && p.type == Chess.PIECE_TYPE.KNIGHT));
        outroAndHome();
    }

    @Test
    public void checkers() throws Exception {
        App.login();
        App.playComputer("check");
        // The board data is fields[y][x], so the chip from (1, 2) leaves fields[2][1] = 0 and
        // arrives at fields[3][2] = 1.
        App.click(find(Checkers.Chip.class, c -> c.posX == 1 && c.posY == 2));
        App.click(find(Checkers.Field.class, f -> f.posX == 2 && f.posY == 3));
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, board().get("fields").get(3).getInt(2));
        assertEquals(0, board().get("fields").get(2).getInt(1));
        App.click(find(Checkers.Chip.class, c -> c.posX == 2 && c.posY == 3));
        App.click(find(Checkers.Field.class, f -> f.posX == 3 && f.posY == 4));
        ended();
        // The move's first two values are squares numbered y * 8 + x: (2, 3) gives 26 and (3, 4)
        // gives 35.
        assertArrayEquals(new int[] {26, 35, -1, 0, 0}, reply().get("move").asIntArray());
        outroAndHome();
    }

    @Test
    public void halma() throws Exception {
        App.login();
        App.playComputer("halma");
        // With corners = 1, reach is 4: the step goes from (3, 0) to (2, 0) and the jump from (6,
        // 2) to (6, 4); otherwise reach 3 gives (4, 0) to (3, 0) and (6, 1) to (6, 3).
        int reach = App.get(() -> App.main.getGame().getGameVars().getInt("corners")) == 1 ? 4 : 3;
        // A step ends the turn; a jump keeps the chip until the turn is ended.
        halmaMove(7 - reach, 0, 6 - reach, 0);
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, board().get("fields").get(0).getInt(6 - reach));
        halmaMove(6, reach - 2, 6, reach);
        // lock at 0 or more and no animation mean the jump has landed; the game stays enabled, so
        // passButton ends the turn.
        App.waitFor("the jump", () -> (int) member("lock") >= 0 && !(boolean) member("animating"));
        assertFalse(App.get(() -> App.main.getGame().disabled));
        App.click(field("passButton"));
        ended();
        assertTrue(reply().getBoolean("ended"));
        outroAndHome();
    }

    // Mistakes the games catch themselves: nothing is sent, an error tells what is wrong.
    @Test
    public void localChecks() throws Exception {
        App.login();
        App.playComputer("oxoxo");
        App.click(field("placeBtn"));
        error("game.oxoxo.error");

        // The vars go to the server as given; with takes [3], picking four stones of row 3 below
        // brings game.nim.error_max.
        playComputer("nim", "{\"misere\":[0],\"takes\":[3]}");
        App.click(field("takeBtn"));
        error("game.nim.error_none");
        App.click(find(Nim.Stone.class, s -> s.x == 0 && s.y == 0));
        // Stones from rows 0 and 1 together bring game.nim.error_row.
        App.click(find(Nim.Stone.class, s -> s.x == 0 && s.y == 1));
        error("game.nim.error_row");
        App.click(find(Nim.Stone.class, s -> s.x == 0 && s.y == 0));
        for (int x = 0; x < 4; x++) {
            int i = x;
            App.click(find(Nim.Stone.class, s -> s.y == 3 && s.x == i));
        }
        error("game.nim.error_max");

        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        App.playComputer("mine");
        App.click(field("endTurnBtn"));
        error("game.mine.error");

        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        App.playComputer("halma");
        int reach = App.get(() -> App.main.getGame().getGameVars().getInt("corners")) == 1 ? 4 : 3;
        halmaMove(6, reach - 2, 6, reach);
        App.waitFor("the jump", () -> (int) member("lock") >= 0 && !(boolean) member("animating"));
        // While a jump holds the lock, picking another chip brings game.check.lock.
        App.click(find(Halma.Chip.class, c -> c.posX == 6 && c.posY == 0));
        error("game.check.lock");

        // Reversi ignores a field that turns nothing, Mancala an empty pit: only the real move is sent (fresh accounts,
        // so the next game is this one).
        App.login();
        App.playComputer("rev");
        App.click(cell(0));
        App.click(cell(2 * 8 + 3));
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(0, board().get("fields").get(0).getInt(0));

        App.login();
        App.playComputer("manca");
        App.click(((Table[]) field("pits"))[3]);
        App.nextAfterMove(UI.SCREEN.GAME);
        App.click(((Table[]) field("pits"))[3]);
        // Pit 3 is empty after the first move, so only pit 1 is sent; its four seeds leave pit 1
        // at 0 and raise pit 2 to 5.
        App.click(((Table[]) field("pits"))[1]);
        ended();
        Label[] labels = field("labels");
        assertEquals("0 5", App.get(() -> labels[1].getText() + " " + labels[2].getText()));
    }

    private static void error(String key) throws Exception {
        String text = App.text(key);
        // Polls App.shows every 100 ms, at most 100 times, so the error has about ten seconds to
        // appear; the key is the assertion message.
        for (int i = 0; i < 100 && !App.shows(text); i++) Thread.sleep(100);
        assertTrue(key, App.shows(text));
        // Collapses the header and waits for the app to be idle before the test's next click.
        App.run(() -> App.main.getUI().getHeader().collapse());
        App.waitFor("the header", App::idle);
    }

    private static void halmaMove(int x, int y, int toX, int toY) throws Exception {
        App.click(find(Halma.Chip.class, c -> c.posX == x && c.posY == y));
        App.click(find(Halma.Field.class, f -> f.posX == toX && f.posY == toY));
    }

    private static void chessMove(int x, int y, int toX, int toY) throws Exception {
        App.click(find(Chess.Piece.class, p -> p.posX == x && p.posY == y));
        App.click(find(Chess.Field.class, f -> f.posX == toX && f.posY == toY));
    }

    // Turns face-down Memory cards, one at a time, until the turn ends; gives how many were turned.
    private static int flipUntilTurnEnds() throws Exception {
        Array<Container<?>> cards = field("cards");
        int flipped = 0;
        // Cards whose container already holds an actor are face up and skipped; each click waits
        // for its card to show a face, and the loop stops once the game is disabled.
        for (Container<?> card : cards) {
            if (App.get(() -> App.main.getGame().disabled)) break;
            if (App.get(() -> card.getActor() != null)) continue;
            App.click(card);
            App.waitFor("the card", () -> card.getActor() != null);
            flipped++;
        }
        return flipped;
    }

    private static int faceUp() throws Exception {
        Array<Container<?>> cards = field("cards");
        // Counts face-up cards, the containers holding an actor, within one App.get call.
        return App.get(() -> {
            int n = 0;
            for (Container<?> card : cards) if (card.getActor() != null) n++;
            return n;
        });
    }

    // A real tap on Dots and Boxes' board, in box (x, y), off its middle by dx, dy box sizes (up is positive).
    private static void tapBox(Actor board, int x, int y, float dx, float dy) {
        Vector2 pos = App.get(() -> {
            // size is a fifth of the board width, since the board has five boxes a row.
            float size = board.getWidth() / 5;
            // Local y counts from the bottom, so row y from the top sits at height - (y + 0.5) *
            // size, and a positive dy moves up; box (0, 0) with dy 0.4 gives x = 0.5 size, y =
            // height - 0.1 size.
            Vector2 v = board.localToStageCoordinates(new Vector2((x + 0.5f + dx) * size, board.getHeight() - (y + 0.5f - dy) * size));
            return board.getStage().stageToScreenCoordinates(v);
        });
        App.tap(pos.x, pos.y);
    }

    private static void ended() throws Exception {
        // A disabled game is taken as the end of the player's turn.
        App.waitFor("the turn to end", () -> App.main.getGame().disabled);
    }

    private static void outroAndHome() throws Exception {
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        // The outro must show the won text before the header is tapped until HOME.
        assertTrue(App.shows(App.text("outro.won")));
        App.tapHeaderUntil(true, UI.SCREEN.HOME);
    }

    private static JsonValue board() {
        // The open game's board state lives under data in its game data.
        return App.get(() -> App.main.getGame().getGameData().get("data"));
    }

    private static JsonValue reply() {
        // The response to the last move sent, with the computer's reply data.
        return App.get(() -> App.main.getGame().getMoveResponseData());
    }

    // The n-th child of the game's board table.
    private static Actor cell(int n) {
        Table table = field("table");
        return App.get(() -> table.getChildren().get(n));
    }

    private static <T extends Actor> T find(Class<T> type, Predicate<T> test) {
        // Returns the first matching actor in App.all's order; no match fails the test with an
        // AssertionError.
        for (T actor : App.all(type)) if (test.test(actor)) return actor;
        throw new AssertionError("no such " + type.getSimpleName());
    }

    // A member of the open game's logic, read on the render thread.
    private static <T> T field(String name) {
        return App.get(() -> member(name));
    }

    private static <T> T member(String name) throws Exception {
        // Reads a private field of the open game's logic; callers go through App.get, as field
        // does, or read it inside App.waitFor.
        return member(App.main.getGame().getLogic(), name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T member(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared in the owner's own class, not inherited
        // ones, and a missing name throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // Lets private fields be read.
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    // As App.playComputer, with the var options given.
    private static void playComputer(String type, String vars) throws Exception {
        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        // The vars text is put into the request JSON as is, so it must itself be valid JSON.
        App.run(() -> App.data.api("challenges/computer", new JsonReader().parse("{\"type\":\"" + type + "\",\"vars\":" + vars + "}"), false,
                new Data.ApiResponseListener() {
                    public void onResponse(int code, JsonValue reply) {
                        // The reply's next is the new game's id, set before the INITGAME screen
                        // opens; the test then waits for INTROGAME and taps on to GAME.
                        App.main.getGame().id = reply.getString("next");
                        App.main.getUI().setScreen(UI.SCREEN.INITGAME, null);
                    }
                }));
        App.waitScreen(UI.SCREEN.INTROGAME);
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
    }
}
