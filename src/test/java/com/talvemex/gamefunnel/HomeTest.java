package com.talvemex.gamefunnel;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.HomeButton;
import com.talvemex.gamefunnel.widget.NewGameButton;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The HOME hub and the RULES, STATS and RANKING screens it leads to.
public class HomeTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // A call to the stand-in server as the user of this token, as another device of that user would make it.
    static JsonValue call(String token, String endpoint, String params) throws Exception {
        JsonValue body = new JsonReader().parse(params);
        body.addChild("token", new JsonValue(token));
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("gamefunnel.api") + "/" + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(body.toJson(JsonWriter.OutputType.json))).build();
        return new JsonReader().parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    // A game of this type against the computer, played to its end with these moves (the stand-in ends it with the second).
    static void finishGame(String token, String type, String vars, String... moves) throws Exception {
        String id = call(token, "challenges/computer", "{type: " + type + ", vars: " + vars + "}").getString("next");
        for (String move : moves) assertEquals(1, call(token, "games/update", "{id: " + id + ", data: " + move + "}").getInt("code"));
    }

    // On the render thread: the actors of type under actor.
    static <T extends Actor> Array<T> all(Actor actor, Class<T> type) {
        Array<T> found = new Array<>();
        if (type.isInstance(actor)) found.add(type.cast(actor));
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) found.addAll(all(child, type));
        return found;
    }

    // On the render thread: the labels under actor, or those of them that show text.
    static Array<Label> labels(Actor actor, String text) {
        Array<Label> found = new Array<>();
        for (Label label : all(actor, Label.class)) if (text == null || label.getText().toString().equalsIgnoreCase(text)) found.add(label);
        return found;
    }

    // Closes the header's open panel with its close icon.
    static void closePanel() throws Exception {
        App.waitFor("the panel to open", App::idle);
        App.tapHeaderRight();
        App.waitFor("the panel to close", () -> App.main.getUI().getHeader().mode == Header.MODE.COLLAPSE && App.idle());
    }

    // On the render thread: whether a label on the screen or in the header shows this text.
    static boolean showing(String text) {
        UI ui = App.main.getUI();
        return labels(ui.getHeaderStage().getRoot(), text).size + labels(ui.getScreenStage().getRoot(), text).size > 0;
    }

    // On the render thread: the texts of the labels inside the nearest ancestor of type of the label that shows key's text.
    static String texts(String key, Class<? extends Actor> type) {
        Actor actor = labels(App.main.getUI().getScreenStage().getRoot(), App.data.getString(key)).first();
        while (!type.isInstance(actor)) actor = actor.getParent();
        StringBuilder s = new StringBuilder();
        for (Label label : labels(actor, null)) s.append(label.getText()).append(' ');
        return s.toString().trim();
    }

    // The badges and the tip come from the server's home call; a disabled Play tells why.
    @Test
    public void homeShowsWhatWaits() throws Exception {
        String name = App.login();
        assertTrue(App.shows("Tip"));
        assertTrue(App.get(() -> texts("home.funnels", HomeButton.class)).endsWith(" \u2021"));
        App.press("home.play");
        App.waitFor("the Play panel", () -> showing(App.data.getString("error.no_funnels.content")) && App.idle());
        closePanel();

        String token = Accounts.create(App.server, App.newName()).getString("token");
        call(token, "friends/add", "{username: " + name + "}");
        call(token, "challenges/player", "{username: " + name + ", type: oxo, vars: {}}");
        call(App.data.token, "challenges/computer", "{type: oxo, vars: {}}");
        App.run(() -> App.main.resume());
        App.waitFor("the play badge", () -> texts("home.play", HomeButton.class).endsWith(" 1"));
        assertTrue(App.get(() -> texts("home.friends", HomeButton.class)).endsWith(" 1"));
        assertTrue(App.get(() -> texts("home.new", NewGameButton.class)).endsWith(" 1"));
        assertTrue(App.main.getGame().id != null);
    }

    // RULES lists the games; "read" opens a game's rules panel.
    @Test
    public void rulesOpenAGamesRules() throws Exception {
        App.login();
        App.press("home.rules");
        App.waitScreen(UI.SCREEN.RULES);
        App.press("rules.read");
        App.waitFor("the rules panel", () -> showing(App.data.getString("game.oxo.instructions").split("\\|")[1]));
    }

    // STATS shows a played game; switching off one of its options asks the server for the games with the others.
    @Test
    public void statsFilterByOption() throws Exception {
        App.login();
        finishGame(App.data.token, "nim", "{misere: [1], takes: [3]}", "{take: [[0, 1]]}", "{take: [[0, 2]]}");
        App.press("home.stats");
        App.waitScreen(UI.SCREEN.STATS);
        App.waitFor("the nim row", () -> texts("game.nim.title", Expandable2.class).startsWith("Nim 1 " + App.data.getString("stats.total_singular") + " 100%"));
        App.press("\u2248");
        App.waitFor("the options", App::idle);
        App.press("game.nim.vars.misere.opts.1");
        App.waitFor("the filtered row", () -> texts("game.nim.title", Expandable2.class).startsWith("Nim " + App.data.getString("stats.none") + " " + App.data.getString("stats.total_plural")));
    }

    // RANKING shows the player's points and its place in the chosen period.
    @Test
    public void rankingShowsThePlayer() throws Exception {
        String name = App.login();
        finishGame(App.data.token, "oxo", "{}", "{x: 0, y: 0}", "{x: 1, y: 0}");
        App.press("home.ranking");
        App.waitScreen(UI.SCREEN.RANKING);
        App.press("rankings.all");
        // The player's own row on top and its row in the list, each with its rank mark.
        App.waitFor("the player's row", () -> {
            int n = 0;
            for (Label label : labels(App.main.getUI().getScreenStage().getRoot(), null)) if (label.getText().toString().startsWith(name)) n++;
            return n == 2;
        });
        assertTrue(App.shows("3 " + App.text("points")));
        assertFalse(App.shows(App.text("rankings.none")));
    }
}
