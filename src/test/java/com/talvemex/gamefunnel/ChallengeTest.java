/*
 * Drives the running app through the NEWGAME hub and its sections, while a second account made
 * with GameFlowTest.account acts on the server through GameFlowTest.as with its own token. Each
 * test logs in, reaches a NEWGAME section through newGame, then checks what the screen and its
 * panels show and what the server holds afterwards. The select and slider helpers find a game's
 * switch by walking down from the parent of the game's title label, and code has the server
 * generate a join code for a given token.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.QuitGame;
import com.talvemex.gamefunnel.widget.SlideButton;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.talvemex.gamefunnel.GameFlowTest.account;
import static com.talvemex.gamefunnel.GameFlowTest.as;
import static com.talvemex.gamefunnel.GameFlowTest.close;
import static com.talvemex.gamefunnel.GameFlowTest.login;
import static com.talvemex.gamefunnel.GameFlowTest.panelShows;
import static com.talvemex.gamefunnel.GameFlowTest.pressInPanel;
import static com.talvemex.gamefunnel.GameFlowTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The NEWGAME hub, picking a game, challenges by name and by code, the computer and the running games.
public class ChallengeTest {
    @BeforeClass
    public static void start() throws Exception {
        // The app is started once for the whole class, so every test begins by logging in instead
        // of relying on what an earlier test left.
        App.start();
    }

    // HOME, then NEWGAME and the section (or tab) showing this key's text.
    private static void newGame(String section) throws Exception {
        // Going through HOME first lets newGame start from whatever screen the previous test ended
        // on.
        GameFlowTest.home();
        App.press("home.new");
        App.waitScreen(UI.SCREEN.NEWGAME);
        // The section is a language key, and the press hits the button showing its text, so the
        // same call opens a section or a tab.
        App.press(section);
    }

    // Switches on the slider of this game on NEWGAMESELECT.
    private static void select(String type) throws Exception {
        App.waitScreen(UI.SCREEN.NEWGAMESELECT);
        // The title is found by its localized text, and its parent row is where the switch sits.
        Actor title = App.find(App.text("game." + type + ".title"));
        App.click(App.get(() -> slider(title.getParent())));
    }

    /**
     * A depth-first search that returns the first SlideButton at or under the actor, or null when
     * a leaf or a whole subtree has none.
     */
    private static SlideButton slider(Actor actor) {
        if (actor instanceof SlideButton) return (SlideButton) actor;
        // On a hit, slider(child) runs a second time and returns the same button.
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) if (slider(child) != null) return slider(child);
        return null;
    }

    private static String code(String token) throws Exception {
        // The code is read as the second value of the reply object (child.next), so this depends
        // on the order of the reply's fields.
        return as(token, "challenges/generatecode", "{\"type\":\"oxo\",\"vars\":{}}").child.next.asString();
    }

    // The challenge count on the first tab, the received challenge on the second, the running game
    // with its stop button on the third.
    @Test
    public void hubShowsItsThreeTabs() throws Exception {
        String name = login();
        String[] opp = account();
        // The opponent challenges this user by name, which gives the one received challenge the
        // first two tabs count and list.
        as(opp[1], "challenges/player", "{\"username\":\"" + name + "\",\"type\":\"oxo\",\"vars\":{}}");
        // The user's game against the computer is the running game expected on the third tab.
        as(App.data.token, "challenges/computer", "{\"type\":\"oxo\",\"vars\":{}}");
        newGame("newgame.new");
        // The text is built as the app builds it, with %1 as the count 1 and %2 as the singular
        // word "challenge".
        assertTrue(App.shows(App.text("newgame.challenge.content").replace("%1", "1").replace("%2", App.text("challenge"))));
        App.press("newgame.challenge.title");
        // Rows read as the game title, "vs" and the opponent's name, for example the OXO title,
        // then "vs", then opp[0].
        String vs = App.text("game.oxo.title") + " " + App.text("vs") + " ";
        until("the challenge", () -> App.shows(vs + opp[0]));
        // A tab tapped before the previous tab's list has come shows its own list.
        Actor challenges = App.find(App.text("newgame.challenges")), current = App.find(App.text("newgame.current"));
        // Both clicks run in one App.run, so the current tab is tapped before the challenges list
        // can arrive, and only the running game must show.
        App.run(() -> {
            Util.click(challenges.getParent());
            Util.click(current.getParent());
        });
        until("the running game", () -> App.shows(vs + "Computer"));
        // Pressing the current tab again must keep showing the same running game.
        App.press("newgame.current");
        until("the running game", () -> App.shows(vs + "Computer"));
        App.press("quit_game");
        until("the quit panel", () -> GameFlowTest.inPanel(QuitGame.class).size > 0);
    }

    // A game and one option of each of its variables must be chosen; the code is generated for
    // that choice, and sharing puts the text with the code on the (desktop) clipboard.
    @Test
    public void picksAGameAndItsVariantsAndSharesTheCode() throws Exception {
        login();
        newGame("newgame.generate_code.title");
        App.waitScreen(UI.SCREEN.NEWGAMESELECT);
        // With no game switched on, next is refused with the no_game panel.
        App.press("next");
        panelShows("newgameselect.no_game");
        close();
        select("snake");
        App.press("next");
        // %1 is the lowercased title of the unchosen variable and %2 the game's title.
        panelShows(App.text("newgameselect.no_var").replace("%1", App.text("game.snake.vars.size.title").toLowerCase())
                .replace("%2", App.text("game.snake.title")));
        close();
        App.press("game.snake.vars.size.opts.6x6");
        App.press("next");
        App.waitScreen(UI.SCREEN.NEWGAMESHARE);
        // The user's first active challenge is the one the share screen just generated.
        JsonValue challenge = as(App.data.token, "challenges/active", "{}").get("challenges").get(0);
        // The chosen option is stored as a one-element array under the variable's name.
        assertEquals("[\"6x6\"]", challenge.get("vars").get("size").toJson(com.badlogic.gdx.utils.JsonWriter.OutputType.json));
        String code = challenge.getString("code");
        assertTrue(App.shows(code));
        App.press("share.share_btn");
        // String.valueOf turns empty clipboard contents into "null", so the wait keeps polling
        // instead of failing.
        App.waitFor("the shared text", () -> String.valueOf(Gdx.app.getClipboard().getContents()).contains(code));
    }

    // A challenge by username, with its error codes, then withdrawn.
    @Test
    public void challengesAPlayerAndWithdraws() throws Exception {
        login();
        String[] opp = account();
        newGame("newgame.username.title");
        select("oxo");
        App.press("next");
        App.waitScreen(UI.SCREEN.NEWGAMEPLAYER);
        // An empty username field is refused before any lookup.
        App.press("next");
        panelShows("newgameplayer.empty_username");
        close();
        // Index 0 is the first text field on the screen, the username field.
        App.type(0, "nosuchuser");
        App.press("next");
        panelShows("error.login_fail_username.content");
        close();
        // The opponent turns challenges off through the settings endpoint, so the app must show
        // challenge_disabled for an existing name.
        as(opp[1], "settings", "{\"key\":\"challenge.enabled\",\"value\":false}");
        App.type(0, opp[0]);
        App.press("next");
        panelShows("newgameplayer.challenge_disabled");
        close();
        as(opp[1], "settings", "{\"key\":\"challenge.enabled\",\"value\":true}");
        // The username is still in the field, so next resends the same challenge, which now
        // succeeds.
        App.press("next");
        App.waitScreen(UI.SCREEN.NEWGAME);
        panelShows("newgameplayer.success");
        // challenges/pending answers with a count, not a list.
        assertEquals(1, as(opp[1], "challenges/pending", "{}").getInt("challenges"));
        close();
        App.press("withdraw");
        pressInPanel("yes");
        panelShows("newgame.withdraw.success.content");
        assertEquals(0, as(opp[1], "challenges/pending", "{}").getInt("challenges"));
    }

    // A game against the computer from NEWGAMESELECT.
    @Test
    public void playsTheComputer() throws Exception {
        login();
        newGame("newgame.computer.title");
        select("oxo");
        App.press("next");
        App.waitScreen(UI.SCREEN.INTROGAME);
        assertTrue(App.shows("Computer"));
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
    }

    // Joining by code, with the empty, invalid (21) and own (23) codes refused first.
    @Test
    public void joinsByCode() throws Exception {
        login();
        String[] opp = account();
        String own = code(App.data.token), theirs = code(opp[1]);
        newGame("newgame.enter_code.title");
        App.waitScreen(UI.SCREEN.NEWGAMEENTER);
        App.press("newgameenter.btn_code");
        panelShows("newgameenter.empty_code");
        close();
        // A code the server doesn't hold gives the invalid-code panel.
        App.type(0, "0000000");
        App.press("newgameenter.btn_code");
        panelShows("newgameenter.invalid_code");
        close();
        App.type(0, own);
        App.press("newgameenter.btn_code");
        panelShows("newgameenter.self");
        close();
        // The lowercased code is still accepted, so codes are matched without regard to case.
        App.type(0, theirs.toLowerCase());
        App.press("newgameenter.btn_code");
        App.waitScreen(UI.SCREEN.INTROGAME);
        assertTrue(App.shows(opp[0]));
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
    }

    // A received challenge is rejected, another accepted, which opens its game.
    @Test
    public void acceptsAndRejectsChallenges() throws Exception {
        String name = login();
        String[] opp = account();
        // Two challenges from the same opponent, one to reject and one to accept.
        for (int i = 0; i < 2; i++) as(opp[1], "challenges/player", "{\"username\":\"" + name + "\",\"type\":\"oxo\",\"vars\":{}}");
        newGame("newgame.challenges");
        until("the challenges", () -> App.shows(App.text("reject")));
        App.press("reject");
        pressInPanel("yes");
        panelShows("newgame.reject.success.content");
        // After the reject, exactly one of the opponent's challenges is still active.
        assertEquals(1, as(opp[1], "challenges/active", "{}").get("challenges").size);
        close();
        App.press("accept");
        App.waitScreen(UI.SCREEN.INTROGAME);
        // Accepting turns the last challenge into a game, leaving none active.
        assertEquals(0, as(opp[1], "challenges/active", "{}").get("challenges").size);
        assertTrue(App.shows(opp[0]));
        App.tapHeaderUntil(true, UI.SCREEN.GAME);
    }
}
