/*
 * Drives the FUNNELS screen with a logged-in user: toggles switches in the first funnel's panel,
 * saves, and reads the stored funnel back through HomeTest.call. openFirstFunnel has to run after
 * login and before toggle or error, which look for their labels and buttons in the open panel. A
 * mode of 0 read back after a refused or discarded save shows that nothing was stored.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.Confirm;
import com.talvemex.gamefunnel.widget.SlideButton;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.talvemex.gamefunnel.HomeTest.call;
import static com.talvemex.gamefunnel.HomeTest.closePanel;
import static com.talvemex.gamefunnel.HomeTest.labels;
import static com.talvemex.gamefunnel.HomeTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// FUNNELS, editing and saving a funnel, its checks and the unsaved-changes prompt.
public class FunnelsTest {
    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class; each test logs in first.
        App.start();
    }

    // FUNNELS with its warning (no funnel is active) closed and the first funnel's panel open.
    private static void openFirstFunnel() throws Exception {
        App.press("home.funnels");
        App.waitScreen(UI.SCREEN.FUNNELS);
        // The warning panel shows on entry and is closed so the funnel's own panel can open in the
        // header.
        App.waitFor("the warning", () -> showing(App.data.getString("funnels.warning")) && App.idle());
        closePanel();
        App.press("funnels.open");
        App.waitFor("the open panel", App::idle);
    }

    // Toggles the switch beside the first label showing key's text (a language key or a literal).
    private static void toggle(String key) throws Exception {
        App.click(App.get(() -> {
            String text = App.data.getString(key);
            // An empty language lookup means the key is a literal such as a username, so the key
            // itself is matched; the switch is the first SlideButton in that label's parent row.
            Actor row = labels(App.main.getUI().getScreenStage().getRoot(), text.isEmpty() ? key : text).first().getParent();
            return (Actor) HomeTest.all(row, SlideButton.class).first();
        }));
        // Each toggle waits for the app to be idle, so the next one finds the updated panel.
        App.waitFor("the switch", App::idle);
    }

    private static void error(String text) throws Exception {
        // save is pressed and the message with this text must show; closing it leaves the header
        // collapsed for the next step.
        App.press("save");
        App.waitFor(text, () -> showing(text) && App.idle());
        closePanel();
    }

    private static JsonValue firstFunnel() throws Exception {
        // The first funnel in the server's list is the one openFirstFunnel opened.
        return call(App.data.token, "funnels", "{}").get("funnels").get(0);
    }

    // A funnel set to play Tic-Tac-Toe against the computer is saved and then searches.
    @Test
    public void editAndSave() throws Exception {
        App.login();
        openFirstFunnel();
        toggle("funnels.activate");
        toggle("computer");
        toggle("game.oxo.title");
        App.press("save");
        App.waitFor("the saved funnel", () -> showing(App.data.getString("funnels.searching")) && App.idle());
        JsonValue funnel = firstFunnel();
        // The save stores mode 4 for this choice, and the only game is oxo.
        assertEquals(4, funnel.getInt("mode"));
        assertEquals("oxo", funnel.get("games").get(0).getString("game"));
    }

    // Saving checks the choice of games, opponents and options first.
    @Test
    public void saveChecks() throws Exception {
        App.login();
        openFirstFunnel();
        toggle("funnels.activate");
        // An activated funnel with no game is refused first.
        error(App.text("funnels.error.games"));
        toggle("game.oxo.title");
        // With a game but no opponent, the opponent check comes next.
        error(App.text("funnels.error.opponents"));
        toggle("funnels.randomplayer");
        toggle("game.nim.title");
        // Nim's misere variable has no option chosen; %1 is its lowercased title and %2 the game's
        // title.
        error(App.text("funnels.error.no_var").replace("%1", App.text("game.nim.vars.misere.title").toLowerCase()).replace("%2", App.text("game.nim.title")));
        // None of the refused saves reached the server.
        assertEquals(0, firstFunnel().getInt("mode"));
    }

    // Unsaved changes are confirmed before switching panels, closing the panel or leaving the screen.
    @Test
    public void unsavedChangesPrompt() throws Exception {
        App.login();
        openFirstFunnel();
        toggle("funnels.activate");
        // Tapping the header's left side with unsaved changes brings up a Confirm panel instead of
        // leaving.
        App.tapHeaderLeft();
        App.waitFor("the prompt", () -> App.main.getUI().getHeader().getPanel() instanceof Confirm && App.idle());
        // Answering no keeps the screen and the changes.
        App.press("no");
        App.waitFor("the prompt to close", App::idle);
        App.press("funnels.close");
        // Closing the panel with unsaved changes shows the prompt with the header in EXPAND_RIGHT
        // mode.
        App.waitFor("the prompt", () -> App.main.getUI().getHeader().mode == Header.MODE.EXPAND_RIGHT && App.idle());
        App.press("no");
        App.waitFor("the prompt to close", App::idle);
        // Opening a panel again from its label also asks first.
        App.click(App.get(() -> labels(App.main.getUI().getScreenStage().getRoot(), App.data.getString("funnels.open")).first()));
        App.waitFor("the prompt", () -> App.main.getUI().getHeader().mode == Header.MODE.EXPAND_RIGHT && App.idle());
        // Yes discards the changes and opens the second panel.
        App.press("yes");
        App.waitFor("the second panel", App::idle);
        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        // The changes were never saved, so the stored mode is still 0.
        assertEquals(0, firstFunnel().getInt("mode"));
    }

    // A friend chosen in a funnel can't be removed from the friends until the funnel lets go of it.
    @Test
    public void friendInAFunnelStays() throws Exception {
        String name = App.login();
        String other = App.newName();
        String token = Accounts.create(App.server, other).getString("token");
        // Each side adds the other, which makes the two friends.
        call(token, "friends/add", "{username: " + name + "}");
        call(App.data.token, "friends/add", "{username: " + other + "}");
        openFirstFunnel();
        toggle("funnels.activate");
        // The friend's row label is the username, a literal rather than a language key.
        toggle(other);
        toggle("game.oxo.title");
        App.press("save");
        App.waitFor("the saved funnel", () -> showing(App.data.getString("funnels.searching")) && App.idle());
        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        App.press("home.friends");
        App.waitScreen(UI.SCREEN.FRIENDS);
        App.press("remove");
        App.waitFor("the confirmation", App::idle);
        App.press("yes");
        // The refusal names the friend held by the funnel.
        String text = App.text("friends.remove.funnel").replace("%1", other);
        App.waitFor(text, () -> showing(text));
        // The friendship is still accepted on the other side.
        assertTrue(call(token, "friends", "{}").get("friends").get(0).has("accepted"));
    }
}
