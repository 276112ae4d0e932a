package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.screen.Screen;
import gameserver.Accounts;
import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;

/**
 * Test harness: the stand-in server and one desktop app for the whole test JVM, started as the README starts
 * them, with its preferences in a fresh home. Tests run code on the render thread, press the real buttons and
 * read what the screen and the server then hold.
 */
public class App {
    public static GameServer server;
    public static Main main;
    public static Data data;
    public static UI.SCREEN firstScreen;
    private static int names;

    public static synchronized void start() throws Exception {
        if (main != null) return;
        File home = Files.createTempDirectory("gamefunnel").toFile();
        System.setProperty("user.home", home.getPath());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = GameServer.start(port);
        System.setProperty("gamefunnel.api", "http://localhost:" + port);
        Thread thread = new Thread(() -> DesktopLauncher.main(new String[0]), "desktop");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 600 && Gdx.app == null; i++) Thread.sleep(50);
        main = get(() -> (Main) Gdx.app.getApplicationListener());
        waitFor("the first screen", () -> main.isInited() && !main.preloading && idle() && !main.lazypreloading);
        firstScreen = screen().id;
        Field field = Main.class.getDeclaredField("data");
        field.setAccessible(true);
        data = (Data) field.get(main);
    }

    // Runs on the render thread and returns its result, rethrowing what it threw.
    public static <T> T get(Callable<T> callable) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable t) {
                result.set(t);
            }
            done.countDown();
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) fail("render thread did not answer");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (result.get() instanceof Throwable) throw new RuntimeException((Throwable) result.get());
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    public static void run(Runnable runnable) {
        get(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (Gdx.app != null && main != null && get(condition)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    // No screen change, header move or panel slide is under way.
    public static boolean idle() {
        UI ui = main.getUI();
        return ui.getScreen() != null && !ui.animating && !ui.getHeader().animating && !ui.getHeader().loading;
    }

    // Taps the header's right or left icon until the screen changes to id, as the icon takes taps once it has grown.
    public static void tapHeaderUntil(boolean right, UI.SCREEN id) throws Exception {
        for (int i = 0; i < 100 && get(() -> main.getUI().getScreen().id != id); i++) {
            if (right) tapHeaderRight();
            else tapHeaderLeft();
            Thread.sleep(300);
        }
        waitScreen(id);
    }

    public static void waitScreen(UI.SCREEN id) throws Exception {
        waitFor("screen " + id, () -> main.getUI().getScreen().id == id && idle());
    }

    public static Screen screen() {
        return get(() -> main.getUI().getScreen());
    }

    public static String text(String key) {
        return get(() -> data.getString(key));
    }

    // The actor showing this exact text (a language key's text or a literal) on the screen or in the header.
    public static Actor find(String text) {
        return get(() -> {
            Actor actor = find(main.getUI().getHeaderStage().getRoot(), text);
            return actor != null ? actor : find(main.getUI().getScreenStage().getRoot(), text);
        });
    }

    public static boolean shows(String text) {
        return find(text) != null;
    }

    // Every actor of this class on the screen, in drawing order.
    public static <T extends Actor> com.badlogic.gdx.utils.Array<T> all(Class<T> type) {
        return get(() -> {
            com.badlogic.gdx.utils.Array<T> found = new com.badlogic.gdx.utils.Array<>();
            collect(main.getUI().getScreenStage().getRoot(), type, found);
            return found;
        });
    }

    private static <T extends Actor> void collect(Actor actor, Class<T> type, com.badlogic.gdx.utils.Array<T> found) {
        if (type.isInstance(actor)) found.add(type.cast(actor));
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, type, found);
    }

    private static Actor find(Actor actor, String text) {
        if (actor instanceof Label && ((Label) actor).getText().toString().equalsIgnoreCase(text) && actor.isVisible()) return actor;
        if (actor instanceof Group)
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = find(child, text);
                if (found != null) return found;
            }
        return null;
    }

    // Presses the button or label that shows the text of this language key (or this literal text).
    public static void press(String keyOrText) throws Exception {
        String text = text(keyOrText);
        Actor actor = find(text.isEmpty() ? keyOrText : text);
        if (actor == null) fail("nothing shows " + keyOrText);
        click(actor);
    }

    // Util.click on the actor or its nearest ancestor that listens to input, as a tap reaches it.
    public static void click(Actor actor) {
        run(() -> {
            Actor target = actor;
            while (target.getParent() != null && !listens(target)) target = target.getParent();
            Util.click(target);
        });
    }

    private static boolean listens(Actor actor) {
        for (EventListener listener : actor.getListeners()) if (listener instanceof com.badlogic.gdx.scenes.scene2d.InputListener) return true;
        return false;
    }

    // A real tap through the app's input, at x, y from the window's top left, e.g. on a header icon.
    public static void tap(float x, float y) {
        run(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown((int) x, (int) y, 0, 0);
            input.touchUp((int) x, (int) y, 0, 0);
        });
    }

    public static void tapHeaderLeft() {
        tap(UI.MARGIN + Header.CLOSED_HEIGHT * 0.5f, UI.MARGIN + UI.INSET_TOP + Header.CLOSED_HEIGHT * 0.5f);
    }

    public static void tapHeaderRight() {
        tap(UI.getAppWidth() - UI.MARGIN - Header.CLOSED_HEIGHT * 0.5f, UI.MARGIN + UI.INSET_TOP + Header.CLOSED_HEIGHT * 0.5f);
    }

    // Types into the n-th text field (0 first) of the screen or the open panel.
    public static void type(int n, String text) {
        run(() -> {
            Group root = main.getUI().getHeader().mode != Header.MODE.COLLAPSE ? main.getUI().getHeaderStage().getRoot() : main.getUI().getScreenStage().getRoot();
            TextField field = field(root, new int[] {n});
            field.setText(text);
        });
    }

    private static TextField field(Actor actor, int[] n) {
        if (actor instanceof TextField && n[0]-- == 0) return (TextField) actor;
        if (actor instanceof Group)
            for (Actor child : ((Group) actor).getChildren()) {
                TextField found = field(child, n);
                if (found != null) return found;
            }
        return null;
    }

    // A new game of this type against the computer, as NEWGAMESELECT asks for it, played on to the GAME screen.
    public static void playComputer(String type) throws Exception {
        run(() -> {
            JsonValue params = new JsonValue(JsonValue.ValueType.object);
            params.addChild("type", new JsonValue(type));
            params.addChild("vars", new JsonReader().parse(data.getGame(type).vars.toJson(JsonWriter.OutputType.json)));
            data.api("challenges/computer", params, false, new Data.ApiResponseListener() {
                public void onResponse(int code, JsonValue reply) {
                    main.getGame().id = reply.getString("next");
                    main.getUI().setScreen(UI.SCREEN.INITGAME, null);
                }
            });
        });
        waitScreen(UI.SCREEN.INTROGAME);
        tapHeaderUntil(true, UI.SCREEN.GAME);
    }

    // After a move has ended the turn, the header's arrow leads on: to the same game again (through NEXTGAME) or
    // to the outro.
    public static void nextAfterMove(UI.SCREEN id) throws Exception {
        waitFor("the turn to end", () -> main.getGame().disabled);
        Screen game = screen();
        for (int i = 0; i < 100 && screen() == game; i++) {
            tapHeaderRight();
            Thread.sleep(300);
        }
        waitScreen(id);
    }

    public static String newName() {
        return "user" + System.nanoTime() % 100000 + (++names);
    }

    /**
     * A fresh account that has set its password and made the ads choice, logged in as Login does, and HOME shown.
     */
    public static String login() throws Exception {
        String name = newName();
        JsonValue reply = Accounts.create(server, name);
        run(() -> {
            data.logged = true;
            data.username = name;
            data.token = reply.getString("token");
            data.updateSettings(reply.get("settings"));
            data.saveSettings();
            data.applySettings();
            // A game left here leaves its one-shot header action behind; a player leaves only through it.
            main.getUI().getHeader().setRightAction(null);
            main.getUI().getHeader().collapse();
            main.getUI().setScreen(UI.SCREEN.HOME, null);
        });
        waitScreen(UI.SCREEN.HOME);
        return name;
    }
}
