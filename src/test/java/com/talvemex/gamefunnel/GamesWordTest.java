package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.game.Fifteen;
import com.talvemex.gamefunnel.game.Minigolf;
import com.talvemex.gamefunnel.game.Ships;
import com.talvemex.gamefunnel.game.WordFill;
import com.talvemex.gamefunnel.game.WordFinder;
import com.talvemex.gamefunnel.widget.Keyboard;
import org.junit.BeforeClass;
import org.junit.Test;

import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The word games, Fifteen, Ships, Shuffle and Minigolf played against the computer.
public class GamesWordTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // Icons fill the slots and each guess gets a result per slot; the next game shows the first guess.
    @Test
    public void codeCrack() throws Exception {
        App.login();
        App.playComputer("code");
        int size = App.get(() -> App.main.getGame().getGameVars().getInt("size"));
        guessCode(size, 0);
        App.nextAfterMove(UI.SCREEN.GAME);
        JsonValue guess = data().get("guesses").get(0);
        assertEquals("0".repeat(size), guess.getString("code"));
        assertTrue(guess.getString("result").matches("[012]{" + size + "}"));
        guessCode(size, 1);
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(size, reply().getString("reveal").length());
    }

    // A tile dragged onto a free field and placed stays there in the player's colour.
    @Test
    public void fifteen() throws Exception {
        App.login();
        App.playComputer("ftn");
        placeTile(1, 0);
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals("[1,1]", data().get("fields").get(0).get(0).toJson(JsonWriter.OutputType.json));
        placeTile(3, 4);
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertTrue(reply().getBoolean("ended"));
    }

    // A letter from the keyboard, then a whole word; every guess ends the turn. The reopened game shows the
    // letter as the last guess, its key disabled.
    @Test
    public void hangman() throws Exception {
        App.login();
        App.playComputer("hng");
        key('e');
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals("e", data().getString("guess1"));
        assertFalse(App.get(() -> on(Keyboard.class).get(0).getButton('e').enabled));
        String word = data().getString("word");
        assertEquals(word.contains("e") ? 0 : 1, data().getInt("hang"));
        pressFooter("game.hng.guess");
        type("q".repeat(word.length()));
        pressFooter("game.hng.send");
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(word.length(), reply().getString("reveal").length());
    }

    // Five typed letters are guessed; the next game shows the guess with its result.
    @Test
    public void lingo() throws Exception {
        App.login();
        App.playComputer("lingo");
        type("house");
        pressFooter("game.lingo.btn_guess");
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals("house", data().get("guesses").get(0).getString(0));
        type("water");
        pressFooter("game.lingo.btn_guess");
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(5, reply().getString("result").length());
    }

    // Typed tiles are placed as a guess; the next game lays out the letters found.
    @Test
    public void wordCrack() throws Exception {
        App.login();
        App.playComputer("wcrack");
        type("table");
        pressFooter("game.wcrack.btn_place");
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(5, data().get("founds").size);
        type("piano");
        pressFooter("game.wcrack.btn_place");
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertTrue(reply().has("reveal"));
    }

    // A word is selected and filled; the guess reveals one more letter and ends the turn.
    @Test
    public void wordFill() throws Exception {
        App.login();
        App.playComputer("wfill");
        int unknown = unknownLetters();
        fillWord();
        App.nextAfterMove(UI.SCREEN.GAME);
        assertTrue(unknownLetters() < unknown);
        fillWord();
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(3, reply().get("reveal").size);
    }

    // A word found by dragging over it is marked; giving up ends the turn; finding the rest ends the game.
    @Test
    public void wordFinder() throws Exception {
        App.login();
        App.playComputer("wfind");
        findWord(0);
        App.waitFor("the word marked", () -> found(0));
        pressFooter("game.wfind.btn_resign");
        App.waitFor("the confirm", App::idle);
        App.press("yes");
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(4, data().get("words").get(0).size);
        findWord(1);
        App.waitFor("the second word", () -> found(1));
        findWord(2);
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertTrue(reply().has("elapsed"));
    }

    // The random fleet is placed, then a bomb falls on the chosen field of the hidden fleet.
    @Test
    public void ships() throws Exception {
        App.login();
        App.playComputer("ships");
        pressFooter("game.ships.btn_place");
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(2, data().getInt("mode"));
        App.click(App.all(Ships.Field.class).get(0));
        pressFooter("game.ships.btn_bomb");
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(1, reply().get("hits").size);
    }

    // With alternating stones a stone dragged past the bar is thrown; the next game shows it at rest.
    @Test
    public void shuffle() throws Exception {
        App.login();
        play("shuff", "{\"alt\":[1]}");
        throwStone();
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, data().get("stones").get(0).size);
        assertEquals(2, data().getInt("curr"));
        throwStone();
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertTrue(reply().has("scored1"));
    }

    // A drag away from the ball putts it; every putt here ends the turn and the next game is the next hole.
    @Test
    public void minigolf() throws Exception {
        App.login();
        App.playComputer("golf");
        int hole = data().getInt("hole");
        putt();
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(hole % 10 + 1, data().getInt("hole"));
        putt();
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertEquals(1, reply().getInt("moves1"));
    }

    // The harmless mistakes the games refuse by themselves, before anything is sent.
    @Test
    public void localChecksRefuseHarmlessMistakes() throws Exception {
        App.login();
        App.playComputer("ships");
        overlapShips();
        refused("game.ships.btn_place", "game.ships.place_error");
        pressFooter("game.ships.btn_randomize");
        pressFooter("game.ships.btn_place");
        App.nextAfterMove(UI.SCREEN.GAME);
        refused("game.ships.btn_bomb", "game.ships.no_field_error");
        App.playComputer("code");
        refused("game.code.guess_btn", "game.code.error");
        play("ftn", "{\"oddeven\":[0],\"labels\":[0]}");
        refused("game.ftn.place_btn", "game.ftn.error");
        App.click(App.get(() -> withImage("number_5")));
        refused(null, "game.ftn.error_five");
        App.playComputer("hng");
        pressFooter("game.hng.guess");
        refused("game.hng.send", "game.hng.incomplete");
        App.playComputer("lingo");
        type("ab");
        refused("game.lingo.btn_guess", "game.lingo.incomplete_word");
        App.playComputer("wcrack");
        type("ab");
        refused("game.wcrack.btn_place", "game.wcrack.incomplete_word");
        App.playComputer("wfill");
        type("a");
        refused(null, "game.wfill.none");
        App.click(App.get(() -> {
            for (WordFill.Field f : on(WordFill.Field.class)) if (f.value.equals("*")) return f;
            return null;
        }));
        refused("game.wfill.btn_guess", "game.wfill.incomplete");
        App.playComputer("wfind");
        Vector2 cell = at(App.all(WordFinder.Field.class).get(0));
        drag(cell, cell);
        assertNull(reply());
    }

    // Presses the button (if any), sees the error and that the turn goes on, and closes the error.
    private static void refused(String button, String error) throws Exception {
        if (button != null) pressFooter(button);
        String text = App.text(error);
        App.waitFor(error, () -> shows(text));
        assertFalse(App.get(() -> App.main.getGame().disabled));
        App.run(() -> App.main.getUI().getHeader().collapse());
        App.waitFor("the error closed", () -> App.main.getUI().getHeader().mode == Header.MODE.COLLAPSE && App.idle());
    }

    // Drags the smallest ship onto a field of another ship.
    private static void overlapShips() throws Exception {
        App.waitFor("the ships", () -> App.main.getUI().getScreenStage().enabled);
        Array<Ships.Field> fields = App.all(Ships.Field.class);
        int small = -1, other = -1;
        for (int i = 0; i < 100 && small < 0; i++) {
            Ships.TYPE t = fields.get(i).type, next = i % 10 < 9 ? fields.get(i + 1).type : null, below = i < 90 ? fields.get(i + 10).type : null;
            if (t == Ships.TYPE.START_H && next == Ships.TYPE.END_H || t == Ships.TYPE.START_V && below == Ships.TYPE.END_V) small = i;
        }
        for (int i = 0; i < 100 && other < 0; i++) {
            if (fields.get(i).type != Ships.TYPE.EMPTY && i != small && i != small + 1 && i != small + 10) other = i;
        }
        drag(at(fields.get(small)), at(fields.get(other)));
    }

    // A game against the computer with these var options only, as NEWGAMESELECT asks for it.
    private static void play(String type, String vars) throws Exception {
        JsonValue options = App.get(() -> App.data.getGame(type).vars);
        App.run(() -> App.data.getGame(type).vars = new JsonReader().parse(vars));
        try {
            App.playComputer(type);
        } finally {
            App.run(() -> App.data.getGame(type).vars = options);
        }
    }

    // Drags the stone waiting below the bar slowly up to it and then quickly past it.
    private static void throwStone() throws Exception {
        App.waitFor("the stone", () -> stone() != null && App.main.getUI().getScreenStage().enabled && !App.main.getTweenManager().containsTarget(stone()));
        Vector2 from = at(App.get(GamesWordTest::stone));
        drag(from, new Vector2(from.x, from.y - 100), new Vector2(from.x, from.y - 300));
    }

    private static Actor stone() {
        for (Group g : on(Group.class)) for (EventListener l : g.getListeners()) if (l instanceof DragListener) return g;
        return null;
    }

    // Drags from the ball upwards: the ball is putted that way.
    private static void putt() throws Exception {
        App.waitFor("the ball", () -> App.main.getUI().getScreenStage().enabled && App.idle());
        Field ball = Minigolf.class.getDeclaredField("playerBall");
        ball.setAccessible(true);
        Vector2 from = at((Actor) ball.get(App.get(() -> App.main.getGame().getLogic())));
        drag(from, new Vector2(from.x, from.y - 250));
    }

    // A label with this text shows on the screen or in the header; on the render thread.
    private static boolean shows(String text) {
        Array<Label> labels = on(Label.class);
        collect(App.main.getUI().getHeaderStage().getRoot(), Label.class, labels);
        for (Label l : labels) if (l.isVisible() && l.getText().toString().equals(text)) return true;
        return false;
    }

    // Presses the icon buttons for a code of `size` times icon n and guesses it.
    private static void guessCode(int size, int n) throws Exception {
        App.waitFor("the icons", () -> on(ImageButton.class).size > n);
        for (int i = 0; i < size; i++) App.click(App.all(ImageButton.class).get(n));
        pressFooter("game.code.guess_btn");
    }

    // Drags tile n onto the n-th field and places it.
    private static void placeTile(int n, int field) throws Exception {
        App.waitFor("the board", () -> App.main.getUI().getScreenStage().enabled);
        Actor tile = App.get(() -> withImage("number_" + n));
        Actor target = App.all(Fifteen.Field.class).get(field);
        drag(at(tile), at(target));
        pressFooter("game.ftn.place_btn");
    }

    private static int unknownLetters() {
        int n = 0;
        for (JsonValue f = data().get("fields").child; f != null; f = f.next) n += f.getString(3).replaceAll("[^*]", "").length();
        return n;
    }

    // Selects a word with unknown letters, types it full and guesses.
    private static void fillWord() throws Exception {
        App.waitFor("the board", () -> App.main.getUI().getScreenStage().enabled);
        for (WordFill.Field f : App.all(WordFill.Field.class)) {
            if (f.value.equals("*")) {
                App.click(f);
                break;
            }
        }
        type("zzzzzz");
        pressFooter("game.wfill.btn_guess");
    }

    // Whether the last reply lists the n-th word as found; on the render thread.
    private static boolean found(int n) {
        JsonValue reply = App.main.getGame().getMoveResponseData();
        return reply != null && reply.get("words").get(n).size == 4;
    }

    // Drags over the n-th listed word where it lies across or down in the grid.
    private static void findWord(int n) throws Exception {
        JsonValue fields = data().get("fields");
        String word = (reply() != null ? reply() : data()).get("words").get(n).getString(0);
        int size = fields.size;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                for (int o = 0; o < 2; o++) {
                    StringBuilder s = new StringBuilder();
                    for (int k = 0; k < word.length() && (o == 0 ? x + k : y + k) < size; k++) s.append(fields.get(o == 0 ? y : y + k).getString(o == 0 ? x + k : x));
                    if (!s.toString().equals(word)) continue;
                    Array<WordFinder.Field> cells = App.all(WordFinder.Field.class);
                    int end = o == 0 ? y * size + x + word.length() - 1 : (y + word.length() - 1) * size + x;
                    drag(at(cells.get(y * size + x)), at(cells.get(end)));
                    return;
                }
            }
        }
        throw new AssertionError(word + " is not in the grid");
    }

    private static void key(char c) {
        App.click(App.get(() -> on(Keyboard.class).get(0).getButton(c)));
    }

    private static void type(String word) throws Exception {
        App.waitFor("the keyboard", () -> App.main.getUI().getScreenStage().enabled);
        for (char c : word.toCharArray()) key(c);
    }

    // The start data of the game shown, as its board was built from it.
    private static JsonValue data() {
        return App.get(() -> App.main.getGame().getGameData().get("data"));
    }

    // The data of the last move's reply.
    private static JsonValue reply() {
        return App.get(() -> App.main.getGame().getMoveResponseData());
    }

    // Presses the footer button that shows this key's text, once it is there.
    private static void pressFooter(String key) throws Exception {
        String text = App.text(key);
        App.waitFor("the button " + key, () -> shows(text));
        App.press(key);
    }

    // Every actor of this class on the screen; on the render thread.
    private static <T extends Actor> Array<T> on(Class<T> type) {
        Array<T> found = new Array<>();
        collect(App.main.getUI().getScreenStage().getRoot(), type, found);
        return found;
    }

    private static <T extends Actor> void collect(Actor actor, Class<T> type, Array<T> found) {
        if (type.isInstance(actor)) found.add(type.cast(actor));
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, type, found);
    }

    // The screen's actor that holds an image of this atlas region.
    private static Actor withImage(String region) {
        for (Image image : on(Image.class)) {
            if (image.getDrawable() instanceof TextureRegionDrawable && ((TextureRegionDrawable) image.getDrawable()).getRegion() == App.data.atlas.findRegion(region)) return image.getParent();
        }
        return null;
    }

    // The window position of an actor's centre.
    private static Vector2 at(Actor actor) {
        return App.get(() -> actor.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2))));
    }

    // A mouse drag through the window's own input callbacks, one frame per point: pressed at the first point,
    // moved in steps through the others and released at the last.
    private static void drag(Vector2... points) throws Exception {
        Object input = Gdx.input;
        Field cursor = input.getClass().getDeclaredField("cursorPosCallback"), button = input.getClass().getDeclaredField("mouseButtonCallback");
        cursor.setAccessible(true);
        button.setAccessible(true);
        long window = App.get(() -> ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle());
        GLFWCursorPosCallback move = (GLFWCursorPosCallback) cursor.get(input);
        GLFWMouseButtonCallback press = (GLFWMouseButtonCallback) button.get(input);
        App.run(() -> move.invoke(window, points[0].x, points[0].y));
        App.run(() -> press.invoke(window, 0, 1, 0));
        for (int i = 1; i < points.length; i++) {
            for (int s = 1; s <= 8; s++) {
                Vector2 p = new Vector2(points[i - 1]).lerp(points[i], s / 8f);
                App.run(() -> move.invoke(window, p.x, p.y));
            }
        }
        App.run(() -> press.invoke(window, 0, 0, 0));
    }
}
