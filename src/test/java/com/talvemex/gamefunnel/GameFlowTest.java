package com.talvemex.gamefunnel;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.ChatEnter;
import com.talvemex.gamefunnel.panel.QuitGame;
import com.talvemex.gamefunnel.widget.SlideButton;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Playing games of OXO against the computer and against a second account that acts through
// the stand-in server with its own token.
public class GameFlowTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // App.login with the one-time turn tip out of the way.
    static String login() throws Exception {
        String name = App.login();
        App.run(() -> App.data.showTurnTip = false);
        return name;
    }

    // A second account: {name, token}.
    static String[] account() {
        String name = App.newName();
        return new String[] {name, Accounts.create(App.server, name).getString("token")};
    }

    // Calls the stand-in server as the account with this token; json is the params object.
    static JsonValue as(String token, String endpoint, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gamefunnel.api") + "/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"token\":\"" + token + "\"," + json.substring(1)).getBytes(StandardCharsets.UTF_8));
        }
        return new JsonReader().parse(c.getInputStream());
    }

    // A game of OXO between the app's user and the account, started by a challenge the user accepts: the user moves first.
    static String challengedGame(String[] opp, String name) throws Exception {
        as(opp[1], "challenges/player", "{\"username\":\"" + name + "\",\"type\":\"oxo\",\"vars\":{}}");
        String id = as(App.data.token, "challenges/active", "{}").get("challenges").get(0).getString("id");
        return as(App.data.token, "challenges/accept", "{\"id\":\"" + id + "\"}").getString("next");
    }

    // HOME again, prepared with what the server holds now.
    static void home() throws Exception {
        App.run(() -> App.main.getUI().setScreen(UI.SCREEN.HOME, null));
        App.waitScreen(UI.SCREEN.HOME);
    }

    // Taps the first empty OXO field.
    static void oxoMove() {
        for (Container<?> c : App.all(Container.class)) {
            if (c.getActor() == null && c.getListeners().size > 0 && c.getListeners().get(0) instanceof ClickListener) {
                App.click(c);
                return;
            }
        }
        throw new AssertionError("no empty field");
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // The actors of this class in the panel the header shows now (none while it is collapsed).
    static <T extends Actor> Array<T> inPanel(Class<T> type) {
        return App.get(() -> {
            Array<T> found = new Array<>();
            Header header = App.main.getUI().getHeader();
            if (header.mode != Header.MODE.COLLAPSE && !header.animating) collect(header.getPanel(), type, found);
            return found;
        });
    }

    private static <T extends Actor> void collect(Actor actor, Class<T> type, Array<T> found) {
        if (type.isInstance(actor)) found.add(type.cast(actor));
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, type, found);
    }

    // Waits until the open panel shows the text of this language key (or this literal text).
    static void panelShows(String key) throws Exception {
        String text = App.text(key).isEmpty() ? key : App.text(key);
        until(text, () -> {
            for (Label label : inPanel(Label.class)) if (label.getText().toString().equals(text)) return true;
            return false;
        });
    }

    // Closes the open panel with the header's close icon.
    static void close() throws Exception {
        App.tapHeaderRight();
        App.waitFor("the panel to close", () -> App.main.getUI().getHeader().mode == Header.MODE.COLLAPSE && App.idle());
    }

    // Presses the button or label with this key's text in the open panel.
    static void pressInPanel(String key) throws Exception {
        String text = App.text(key);
        until(text, () -> {
            for (Label label : inPanel(Label.class)) {
                if (label.getText().toString().equals(text)) {
                    App.click(label);
                    return true;
                }
            }
            return false;
        });
    }

    // A move ends the turn and locks the board; NEXTGAME brings the same game back for the
    // second move, which ends it with the outro.
    @Test
    public void playsATurnThenTheNextGameAndTheOutro() throws Exception {
        login();
        App.playComputer("oxo");
        oxoMove();
        App.waitFor("the turn to end", () -> App.main.getGame().disabled);
        App.tap(UI.getAppWidth() / 2, UI.getAppHeight() / 2);
        panelShows("error.turn_ended");
        App.nextAfterMove(UI.SCREEN.GAME);
        assertEquals(1, (int) App.get(() -> App.main.getGame().getGameData().get("data").get("fields").get(0).getInt(0)));
        oxoMove();
        App.nextAfterMove(UI.SCREEN.OUTROGAME);
        assertTrue(App.shows(App.text("outro.won")));
        App.tapHeaderUntil(true, UI.SCREEN.HOME);
    }

    // The intro names who starts; the opponent's chat opens by itself, and the user's icon and
    // message go out with the next move.
    @Test
    public void introAndChat() throws Exception {
        login();
        String[] opp = account();
        String code = as(App.data.token, "challenges/generatecode", "{\"type\":\"oxo\",\"vars\":{}}").child.next.asString();
        String id = as(opp[1], "challenges/entercode", "{\"code\":\"" + code + "\"}").getString("next");
        as(opp[1], "games/update", "{\"id\":\"" + id + "\",\"data\":{\"x\":1,\"y\":1},\"chat\":{\"icon\":3,\"message\":\"Your turn!\"}}");
        home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.INTROGAME);
        assertTrue(App.shows(App.text("intro.opponent_start").replace("%1", opp[0])));
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
        panelShows("Your turn!");
        close();
        Field chat1 = Footer.class.getDeclaredField("chat1");
        chat1.setAccessible(true);
        App.click((Actor) chat1.get(App.main.getUI().getFooter()));
        until("the chat panel", () -> inPanel(ChatEnter.class).size > 0);
        App.click(inPanel(Container.class).get(2));
        App.type(0, "Good game");
        pressInPanel("chat.save");
        App.waitFor("the panel to close", () -> App.main.getUI().getHeader().mode == Header.MODE.COLLAPSE && App.idle());
        oxoMove();
        App.waitFor("the turn to end", () -> App.main.getGame().disabled);
        JsonValue chat = as(opp[1], "games/get", "{\"id\":\"" + id + "\"}").get("chat");
        assertEquals("Good game", chat.getString("message"));
        assertEquals(2, chat.getInt("icon"));
    }

    // A finished game opens locked, its arrow leads to the outro, whose invite sends a friend request.
    @Test
    public void outroInvitesTheOpponent() throws Exception {
        String name = login();
        String[] opp = account();
        String id = challengedGame(opp, name);
        as(App.data.token, "games/update", "{\"id\":\"" + id + "\",\"data\":{\"x\":0,\"y\":0}}");
        as(opp[1], "games/update", "{\"id\":\"" + id + "\",\"data\":{\"x\":1,\"y\":1}}");
        home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.GAME);
        App.tapHeaderUntil(true, UI.SCREEN.OUTROGAME);
        assertTrue(App.shows(App.text("outro.draw")));
        App.press("outro.invite");
        panelShows("friends.invite.success.content");
        JsonValue friends = as(opp[1], "friends", "{}").get("friends");
        assertEquals(name, friends.get(0).getString("username"));
        assertEquals(1, friends.get(0).getInt("type"));
    }

    // The "?" panel shows the rules and the stop button; a reason must be chosen; the rewarded
    // ad fails at once on the desktop, which counts as watched, so the game is stopped with that reason.
    @Test
    public void quitsAGameWithAReason() throws Exception {
        String name = login();
        String[] opp = account();
        String id = challengedGame(opp, name);
        home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.INTROGAME);
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
        App.tapHeaderRight();
        panelShows("stop_game.btn");
        panelShows("Goal");
        pressInPanel("stop_game.btn");
        until("the quit panel", () -> inPanel(QuitGame.class).size > 0);
        pressInPanel("stop_game.btn");
        panelShows("stop_game.error_reason");
        App.tapHeaderRight();
        until("the quit panel again", () -> inPanel(QuitGame.class).size > 0);
        App.click(inPanel(SlideButton.class).get(1));
        pressInPanel("stop_game.btn");
        pressInPanel("stop_game.btn_watch");
        App.waitScreen(UI.SCREEN.HOME);
        panelShows(App.text("stop_game.success").replace("%1", App.text("game.oxo.title")).replace("%2", opp[0]));
        assertEquals(1, as(opp[1], "games/get", "{\"id\":\"" + id + "\"}").get("quit").getInt("reason"));
    }

    // The opponent stopped the game: its reason shows, and the user can block the opponent.
    @Test
    public void seesThatTheOpponentQuit() throws Exception {
        String name = login();
        String[] opp = account();
        String id = challengedGame(opp, name);
        as(opp[1], "games/quit", "{\"id\":\"" + id + "\",\"reason\":2,\"block\":false,\"report\":false}");
        home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.QUITGAME);
        assertTrue(App.shows(App.text("quit.content").replace("%1", opp[0])));
        assertTrue(App.shows(App.text("stop_game.reason3")));
        App.press("quit.btn_block");
        pressInPanel("yes");
        panelShows(App.text("friends.block.success.content").replace("%1", opp[0]));
        assertEquals(opp[0], as(App.data.token, "friends", "{}").get("blocked").getString(0));
    }

    // Code 25: a move in a game the opponent has stopped meanwhile leads home with "error.game_quit".
    @Test
    public void aMoveInAStoppedGameLeadsHome() throws Exception {
        String name = login();
        String[] opp = account();
        String id = challengedGame(opp, name);
        home();
        App.press("home.play");
        App.waitScreen(UI.SCREEN.INTROGAME);
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
        as(opp[1], "games/quit", "{\"id\":\"" + id + "\",\"reason\":0,\"block\":false,\"report\":false}");
        oxoMove();
        App.waitScreen(UI.SCREEN.HOME);
        panelShows("error.game_quit");
    }

    // A move reply with "ad" puts the interstitial between this game and the next; on the desktop the ad
    // fails at once and the next game opens.
    @Test
    public void showsTheInterstitialBeforeTheNextGame() throws Exception {
        login();
        App.server.ads = true;
        try {
            App.playComputer("oxo");
            oxoMove();
            App.waitFor("the turn to end", () -> App.main.getGame().disabled);
            assertTrue(App.get(() -> App.main.getGame().ad));
            boolean seen = false;
            for (int i = 0; i < 300 && !seen; i++) {
                if (i % 10 == 0) App.tapHeaderRight();
                seen = App.screen().id == UI.SCREEN.AD;
            }
            assertTrue(seen);
            App.waitScreen(UI.SCREEN.GAME);
            assertFalse(App.get(() -> App.main.getGame().ad));
        } finally {
            App.server.ads = false;
        }
    }

    // The hourly move, then the played state; the rewarded ad (failing at once on the desktop)
    // skips the wait, and the second move ends the game with the hourly outro.
    @Test
    public void playsTheHourlyGameAndSkipsTheWait() throws Exception {
        String name = login();
        App.server.hourlyType = "oxo";
        try {
            App.press("home.hourly.content");
            App.waitScreen(UI.SCREEN.HOURLYMOVE);
            App.press("hourlymove.btn_next");
            App.waitScreen(UI.SCREEN.GAME);
            oxoMove();
            App.nextAfterMove(UI.SCREEN.HOURLYMOVE);
            assertTrue(App.shows(App.text("hourlymove.content5")));
            App.press("hourlymove.btn_next");
            panelShows("hourlymove.error_play");
            close();
            App.press("hourlymove.btn_ad");
            App.waitScreen(UI.SCREEN.GAME);
            assertEquals(1, (int) App.get(() -> App.main.getGame().getGameData().get("data").get("fields").get(0).getInt(0)));
            oxoMove();
            App.nextAfterMove(UI.SCREEN.OUTROHOURLY);
            assertTrue(App.shows(App.text("hourlymove.outro.won")));
            assertTrue(App.shows(name));
            App.tapHeaderUntil(true, UI.SCREEN.HOURLYMOVE);
        } finally {
            App.server.hourlyType = null;
        }
    }
}
