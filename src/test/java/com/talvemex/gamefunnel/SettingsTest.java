/*
 * Drives the Settings and SettingsMin panels through their real widgets and checks what each
 * option changes in Data, UI and on the server. Helpers find a control as the actor in the table
 * cell after its label (next), open the Settings panel, and simulate presses and drags on colour
 * swatches (fire, pick). Each test logs in, changes options, then compares the results from
 * stored, which fetches the server's settings at a fresh login and builds a throwaway Data that
 * reads the preferences. Widget work goes through App.get or App.run, on the render thread.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.Settings;
import com.talvemex.gamefunnel.panel.SettingsMin;
import com.talvemex.gamefunnel.widget.ColorPicker;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.talvemex.gamefunnel.HomeTest.all;
import static com.talvemex.gamefunnel.HomeTest.call;
import static com.talvemex.gamefunnel.HomeTest.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Every option of the Settings panel (HOME) and of SettingsMin (LOGIN), its effect, and what a
// restart (a new Data reading the preferences) and the next login (the server's stored settings) bring back.
public class SettingsTest {
    // Switch label, setting key, its default; the switch sits in the cell after its label.
    private static final String[][] SWITCHES = {
            {"setting.appearance.animation", "animation", "true"},
            {"setting.appearance.pattern", "pattern", "true"},
            {"setting.accessibility.color_fixed", "colorFixed", "false"},
            {"setting.notification.sound", "notifications.sound", "true"},
            {"setting.notification.game_start", "notifications.gameStart", "true"},
            {"setting.notification.game_turn", "notifications.gameTurn", "true"},
            {"setting.notification.game_end", "notifications.gameEnd", "true"},
            {"setting.notification.game_remind", "notifications.gameRemind", "true"},
            {"setting.notification.friend_add", "notifications.friendAdd", "true"},
            {"setting.notification.friend_accept", "notifications.friendAccept", "true"},
            {"setting.notification.challenge_accept", "notifications.challengeAccept", "true"},
            {"setting.notification.title", "notifications.enabled", "true"},
            {"setting.challenge.friends", "challenge.friends", "false"},
            {"setting.challenge.title", "challenge.enabled", "true"},
            {"setting.chat.autoshow", "chat.autoshow", "true"},
            {"setting.chat.title", "chat.enabled", "true"},
            {"setting.account.marketing", "optins.marketing", "false"},
            {"setting.account.report", "optins.report", "false"}};

    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // On the render thread: the actor in the cell after the n-th label (0 first) in the header showing key's text.
    private static Actor next(String key, int n) {
        // n picks among several labels with the same text; get throws if fewer than n+1 show it.
        Label label = labels(App.main.getUI().getHeaderStage().getRoot(), App.data.getString(key)).get(n);
        Table table = (Table) label.getParent();
        // The control is the cell that follows the label's own cell in the same Table, so a label
        // and its control must share a row.
        return table.getCells().get(table.getCells().indexOf(table.getCell(label), true) + 1).getActor();
    }

    private static void fire(Actor actor, InputEvent.Type type, float stageX, float stageY) {
        InputEvent event = new InputEvent();
        event.setStage(actor.getStage());
        event.setTarget(actor);
        event.setStageX(stageX);
        event.setStageY(stageY);
        event.setType(type);
        // Listeners on the actor get the event directly, with no hit test on the stage, so a drag
        // keeps reaching the swatch even when its coordinates lie over the picker.
        actor.notify(event, false);
    }

    // Presses the colour swatch beside key's label, drags to a point of the colour picker it opens and lets go;
    // gives the colour picked.
    private static Color pick(String key, float fx, float fy) throws Exception {
        // touchDown opens the picker, the drag moves to the fraction fx, fy of the picker's size
        // (0.5, 0.5 is its centre), and touchUp commits that colour.
        Color color = App.get(() -> {
            Button swatch = all(next(key, 0), Button.class).first();
            fire(swatch, InputEvent.Type.touchDown, swatch.getX(), swatch.getY());
            ColorPicker picker = all(App.main.getUI().getHeaderStage().getRoot(), ColorPicker.class).first();
            float x = picker.getX() + picker.getWidth() * fx, y = picker.getY() + picker.getHeight() * fy;
            fire(swatch, InputEvent.Type.touchDragged, x, y);
            fire(swatch, InputEvent.Type.touchUp, x, y);
            // Copied, so later changes to the swatch's colour leave the returned value as it was.
            return new Color(swatch.getColor());
        });
        // The picker closes after touchUp; the fixed pause follows before the caller goes on.
        App.waitFor("the picker to close", App::idle);
        Thread.sleep(300);
        return color;
    }

    private static void openSettings() throws Exception {
        App.tapHeaderLeft();
        App.waitFor("the settings", () -> App.main.getUI().getHeader().getPanel() instanceof Settings && App.idle());
    }

    private static JsonValue get(JsonValue settings, String key) {
        return Util.getPathJsonValue(key, settings);
    }

    // What the server gives at the next login and what a restart reads from the preferences.
    private static JsonValue[] stored(String name) throws Exception {
        // An empty token is enough for the login call, which returns the stored settings.
        JsonValue server = call("", "login", "{username: " + name + ", password: " + Accounts.PASSWORD + "}").get("settings");
        return new JsonValue[] {server, App.get(() -> {
            // A new Data rebuilt from the preferences stands for a restart; it is disposed at once
            // and only its settings are kept.
            Data restarted = new Data(App.main);
            restarted.dispose();
            return restarted.settings;
        })};
    }

    // Each switch writes its setting; each colour control sets its colour; both come back after a restart and at the
    // next login, and a restart applies the colours again.
    @Test
    public void optionsTakeEffectAndComeBack() throws Exception {
        String name = App.login();
        openSettings();
        for (String[] s : SWITCHES) {
            // Each switch is flipped once from its default, in the order of SWITCHES.
            App.click(App.get(() -> next(s[0], 0)));
            App.waitFor(s[0], App::idle);
            // The expected value is the opposite of the default, e.g. "true" becomes false.
            assertEquals(s[0], !Boolean.parseBoolean(s[2]), get(App.data.settings, s[1]).asBoolean());
            // With animation off the wallpaper must stay where it is, so the offset read 300 ms
            // later must match exactly.
            if (s[1].equals("animation")) {
                float offset = App.get(() -> App.main.getUI().getWallpaperOffset());
                Thread.sleep(300);
                assertEquals(offset, App.get(() -> App.main.getUI().getWallpaperOffset()), 0);
            }
        }
        // The second label with this text is the one whose cell holds the switch.
        App.click(App.get(() -> next("setting.chat.friends", 1)));
        // These follow from the loop: pattern was switched off and colorFixed on.
        assertFalse(App.main.getUI().showWallpaper);
        assertTrue(App.data.isFixedPlayerColor());

        // The second button of the presets row is scheme 1, which sets the top colour to that
        // scheme's top.
        App.click(App.get(() -> all(next("setting.appearance.color_presets_desc", 0), Button.class).get(1)));
        assertEquals(Settings.COLOR_SCHEMES[1].top, App.data.getTopColor());
        // After the swap the top colour holds the scheme's former bottom.
        App.press("setting.appearance.color_swap");
        assertEquals(Settings.COLOR_SCHEMES[1].bottom, App.data.getTopColor());
        Color bottom = pick("setting.appearance.color_bottom", 0.5f, 0.5f);
        assertEquals(bottom, App.data.getBottomColor());
        Color positive = pick("setting.accessibility.color_correct", 0.25f, 0.75f);
        Color player2 = pick("setting.accessibility.color_player2", 0.75f, 0.25f);
        Color game = pick("setting.accessibility.color_support_desc", 0.5f, 0.25f);
        // The picked accessibility colours are written into the shared UI colours at once.
        assertEquals(positive, UI.COLOR_ENABLED);
        assertEquals(player2, UI.COLOR_PLAYER2);
        assertEquals(game, UI.COLORS[0]);

        String other = App.newName();
        String token = Accounts.create(App.server, other).getString("token");
        // A new user, not a friend, challenges the player after the challenge switches were
        // flipped, and the server's reply code is checked.
        assertEquals(24, call(token, "challenges/player", "{username: " + name + ", type: oxo, vars: {}}").getInt("code"));

        // The colours go back to their defaults here, so the later restart must apply the stored
        // ones again for the last asserts to pass.
        App.run(() -> {
            UI.COLOR_ENABLED.set(UI.DEFAULT_COLOR_ENABLED);
            UI.COLORS[0].set(UI.DEFAULT_COLORS[0]);
        });
        // The server's copy and the preferences must both hold every change.
        for (JsonValue settings : stored(name)) {
            for (String[] s : SWITCHES) assertEquals(s[1], !Boolean.parseBoolean(s[2]), get(settings, s[1]).asBoolean());
            assertTrue(get(settings, "chat.friends").asBoolean());
            assertEquals(bottom.toString(), get(settings, "colorBottom").asString());
            // colorTop holds scheme 1's bottom because of the swap; the picker only changed the
            // bottom.
            assertEquals(Settings.COLOR_SCHEMES[1].bottom.toString(), get(settings, "colorTop").asString());
            assertEquals(positive.toString(), get(settings, "colorPositive").asString());
            assertEquals(player2.toString(), get(settings, "colorPlayer2").asString());
            // colorGame is an array; its first entry is UI.COLORS[0].
            assertEquals(game.toString(), get(settings, "colorGame").getString(0));
        }
        App.run(() -> {
            Data restarted = new Data(App.main);
            // applySettings on the restarted Data writes the stored colours back into UI.
            restarted.applySettings();
            restarted.dispose();
        });
        assertEquals(positive, UI.COLOR_ENABLED);
        assertEquals(game, UI.COLORS[0]);
    }

    // Reset colours, once confirmed, clears the stored colours and puts the original ones back.
    @Test
    public void revertColours() throws Exception {
        String name = App.login();
        openSettings();
        // Picks change the live colours before the revert, so the revert has something to undo.
        Color positive = pick("setting.accessibility.color_correct", 0.25f, 0.75f);
        Color game = pick("setting.accessibility.color_support_desc", 0.5f, 0.25f);
        assertEquals(positive, UI.COLOR_ENABLED);
        assertEquals(game, UI.COLORS[0]);
        App.press("setting.accessibility.colors_revert.title");
        App.waitFor("the confirmation", App::idle);
        // Confirming the dialog returns to the Settings panel, which the wait below checks.
        App.press("yes");
        App.waitFor("the settings again", () -> App.main.getUI().getHeader().getPanel() instanceof Settings && App.idle());
        assertEquals(UI.DEFAULT_COLOR_ENABLED, UI.COLOR_ENABLED);
        assertEquals(UI.DEFAULT_COLORS[0], UI.COLORS[0]);
        for (JsonValue settings : stored(name)) {
            // Cleared colours are stored as an empty string and an empty array, on the server and
            // locally.
            assertEquals("", get(settings, "colorPositive").asString());
            assertEquals(0, get(settings, "colorGame").size);
        }
    }

    // The language flags switch the texts at once; the choice is kept locally and on the server.
    @Test
    public void language() throws Exception {
        String name = App.login();
        openSettings();
        // Index 1 is Dutch, as in flag.
        flag(1);
        String play = App.get(() -> App.data.getString("home.play"));
        // After the switch exactly one label on the screen shows the new text for home.play.
        assertEquals(1, (int) App.get(() -> labels(App.main.getUI().getScreenStage().getRoot(), play).size));
        for (JsonValue settings : stored(name)) assertEquals("NL", settings.getString("language"));
        assertEquals(Data.LANGUAGE.NL, restartedLanguage());
        // Switching back leaves the app in English for the other tests.
        flag(0);
    }

    // On LOGIN the flags switch the language here only; a restart keeps it.
    @Test
    public void languageBeforeLogin() throws Exception {
        App.login();
        // Logging out leads to LOGIN, where the left icon opens SettingsMin instead of Settings.
        App.run(() -> App.data.logout(null));
        App.waitScreen(UI.SCREEN.LOGIN);
        App.tapHeaderLeft();
        App.waitFor("the settings", () -> App.main.getUI().getHeader().getPanel() instanceof SettingsMin && App.idle());
        flag(1);
        assertEquals(1, (int) App.get(() -> labels(App.main.getUI().getScreenStage().getRoot(),
                App.data.getString("login.submit", App.data.assets.get("lan_nl.json", JsonValue.class))).size));
        assertEquals(Data.LANGUAGE.NL, restartedLanguage());
        flag(0);
        // A switch back on LOGIN is also kept after a restart.
        assertEquals(Data.LANGUAGE.EN, restartedLanguage());
    }

    // Taps the English (0) or Dutch (1) flag beside the language title and waits for the texts to switch.
    private static void flag(int i) throws Exception {
        // The flags are the children of the group beside the language label, in the same order as
        // Data.LANGUAGE.
        App.click(App.get(() -> ((Group) next("setting.language", 0)).getChildren().get(i)));
        // The wait ends only once the language is that enum value and the UI is idle.
        App.waitFor("the language", () -> App.data.getLanguage() == Data.LANGUAGE.values()[i] && App.idle());
    }

    private static Data.LANGUAGE restartedLanguage() {
        return App.get(() -> {
            Data restarted = new Data(App.main);
            restarted.dispose();
            // The restarted Data reads the language from the preferences and is disposed before
            // its value is returned.
            return restarted.lan;
        });
    }
}
