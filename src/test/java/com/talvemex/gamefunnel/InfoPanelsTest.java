package com.talvemex.gamefunnel;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.About;
import com.talvemex.gamefunnel.panel.Confirm;
import com.talvemex.gamefunnel.panel.Faq;
import com.talvemex.gamefunnel.panel.FunnelInstructions;
import com.talvemex.gamefunnel.panel.Info;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.panel.Rating;
import com.talvemex.gamefunnel.panel.Release;
import com.talvemex.gamefunnel.panel.RichMessage;
import com.talvemex.gamefunnel.widget.SlideButton;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.talvemex.gamefunnel.HomeTest.all;
import static com.talvemex.gamefunnel.HomeTest.call;
import static com.talvemex.gamefunnel.HomeTest.closePanel;
import static com.talvemex.gamefunnel.HomeTest.finishGame;
import static com.talvemex.gamefunnel.HomeTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The first-run tutorial, ad consent, the rating prompt, release notes, About, FAQ and the
// small panels.
public class InfoPanelsTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    private static void waitPanel(Class<? extends Panel> type) throws Exception {
        App.waitFor(type.getSimpleName(), () -> type.isInstance(App.main.getUI().getHeader().getPanel())
                && App.main.getUI().getHeader().mode != Header.MODE.COLLAPSE && App.idle());
    }

    // Logs out and in again through LOGIN, as the user does, so the app takes the settings the server holds; HOME
    // then shows the release notes or the funnel tip if they are still to be seen.
    private static void relogin(String name, boolean release, boolean funnelTip) throws Exception {
        App.run(() -> {
            App.data.prefs.putString("release", release ? "" : Main.VERSION).putBoolean("funneltipshown", !funnelTip);
            App.data.logout(null);
        });
        App.waitScreen(UI.SCREEN.LOGIN);
        App.type(0, name);
        App.type(1, Accounts.PASSWORD);
        App.press("login.submit");
        App.waitScreen(UI.SCREEN.HOME);
    }

    private static JsonValue serverSettings(String name) throws Exception {
        return call("", "login", "{username: " + name + ", password: " + Accounts.PASSWORD + "}").get("settings");
    }

    // A new user, still to do the tutorial, whose connection failed and who taps "try again", which routes as the start does.
    private static String tutorial() throws Exception {
        String name = App.login();
        call(App.data.token, "settings", "{key: tutorial, value: true}");
        relogin(name, false, false);
        String api = System.getProperty("gamefunnel.api");
        System.setProperty("gamefunnel.api", "http://localhost:1");
        App.run(() -> App.main.resume());
        App.waitScreen(UI.SCREEN.CONNECTION);
        System.setProperty("gamefunnel.api", api);
        App.press("connection.btn_retry");
        App.waitScreen(UI.SCREEN.TUTORIAL3);
        return name;
    }

    private static void error(String key) throws Exception {
        App.waitFor(key, () -> showing(App.data.getString(key)) && App.idle());
        closePanel();
    }

    // With a friend's code, the code joins the friend's challenge and the tutorial is done.
    @Test
    public void tutorialWithACode() throws Exception {
        String name = tutorial();
        String friend = App.newName();
        JsonValue reply = call(Accounts.create(App.server, friend).getString("token"), "challenges/generatecode", "{type: oxo, vars: {}}");
        String code = reply.get("code").next.asString();
        App.press("tutorial3.btn_code");
        error("tutorial3.empty_code");
        App.type(0, "AAAAAAA");
        App.press("tutorial3.btn_code");
        error("tutorial3.invalid_code");
        App.type(0, code);
        App.press("tutorial3.btn_code");
        App.waitScreen(UI.SCREEN.TUTORIAL4);
        assertTrue(App.shows(App.text("tutorial4.content").replace("%1", friend)));
        App.press("tutorial4.btn_continue");
        App.waitScreen(UI.SCREEN.HOME);
        assertFalse(App.data.showTutorial || App.data.settings.getBoolean("tutorial"));
        assertFalse(serverSettings(name).getBoolean("tutorial"));
        assertTrue(App.main.getGame().id != null);
    }

    // Without a code, the games picked become the first funnel.
    @Test
    public void tutorialWithoutACode() throws Exception {
        String name = tutorial();
        App.press("tutorial3.btn_continue");
        App.waitScreen(UI.SCREEN.TUTORIAL1);
        App.press("tutorial1.btn");
        error("funnels.error.games");
        App.click(App.get(() -> all(HomeTest.labels(App.main.getUI().getScreenStage().getRoot(), App.data.getString("game.oxo.title")).first().getParent(), SlideButton.class).first()));
        App.press("tutorial1.btn");
        App.waitScreen(UI.SCREEN.TUTORIAL2);
        App.press("tutorial2.btn_continue");
        App.waitScreen(UI.SCREEN.HOME);
        assertFalse(serverSettings(name).getBoolean("tutorial"));
        JsonValue funnel = call(App.data.token, "funnels", "{}").get("funnels").get(0);
        assertEquals("oxo", funnel.get("games").get(0).getString("game"));
    }

    // A user who has not chosen yet is asked before the move of the hour; the choice is kept and the move
    // of the hour follows. From the settings the choice can be changed later.
    @Test
    public void adConsent() throws Exception {
        String name = App.login();
        call(App.data.token, "settings", "{key: optins.ads, value: \"\"}");
        relogin(name, false, false);
        App.press("home.hourly.content");
        App.waitScreen(UI.SCREEN.PRIVACY);
        App.press("ads.non_personalized");
        App.waitScreen(UI.SCREEN.HOURLYMOVE);
        assertFalse(App.main.getFirebase().getPersonalizedAdsEnabled());
        assertEquals("nonpersonalized", serverSettings(name).get("optins").getString("ads"));

        // Settings › ads leads there again; the choice made (here as the server holds it) is shown.
        relogin(App.login(), false, false);
        App.tapHeaderLeft();
        App.waitFor("the settings", App::idle);
        App.press("setting.account.ads");
        App.waitScreen(UI.SCREEN.PRIVACY);
        assertTrue(App.shows(App.text("ads.personalized_enabled")));
        App.press("ads.non_personalized");
        App.waitScreen(UI.SCREEN.HOME);
        assertTrue(App.shows(App.text("home.play")));
        assertEquals("nonpersonalized", serverSettings(App.data.username).get("optins").getString("ads"));
    }

    // The server asks for a rating with a finished game; HOME then tells it the user was asked and shows the
    // Rating panel, once.
    @Test
    public void ratingPrompt() throws Exception {
        App.login();
        for (int i = 0; i < 4; i++) finishGame(App.data.token, "oxo", "{}", "{x: 0, y: 0}", "{x: 1, y: 0}");
        App.playComputer("oxo");
        for (int i = 0; i < 2; i++) {
            App.click(App.get(() -> {
                for (Container<?> field : all(App.main.getUI().getScreenStage().getRoot(), Container.class))
                    if (field.getActor() == null && field.getListeners().size > 0) return (Actor) field;
                return null;
            }));
            App.nextAfterMove(i == 0 ? UI.SCREEN.GAME : UI.SCREEN.OUTROGAME);
        }
        App.tapHeaderUntil(true, UI.SCREEN.HOME);
        waitPanel(Rating.class);
        assertFalse(App.data.getRating);
        // The server has been told the user was asked and asks no more.
        String id = call(App.data.token, "challenges/computer", "{type: oxo, vars: {}}").getString("next");
        call(App.data.token, "games/update", "{id: " + id + ", data: {x: 0, y: 0}}");
        assertFalse(call(App.data.token, "games/update", "{id: " + id + ", data: {x: 1, y: 0}}").has("rating"));
    }

    // After a login with a new version HOME shows the release notes once; About shows them again.
    // The version label opens About; a layout switch asks to restart and stores nothing when cancelled.
    @Test
    public void releaseNotesAndAbout() throws Exception {
        String name = App.login();
        relogin(name, true, false);
        waitPanel(Release.class);
        assertEquals(Main.VERSION, App.data.prefs.getString("release"));
        assertTrue(App.shows("\u2022 " + App.get(() -> com.badlogic.gdx.Gdx.files.internal("release_en.txt").readString().split("\n")[0])));
        closePanel();
        App.press(App.get(() -> App.data.getVersion()));
        waitPanel(About.class);
        App.click(App.get(() -> all(App.main.getUI().getHeaderStage().getRoot(), SlideButton.class).first()));
        waitPanel(Confirm.class);
        App.press("cancel");
        App.waitFor("the panel to close", App::idle);
        assertFalse(App.data.prefs.getBoolean("forcePhone", false));
        App.press(App.get(() -> App.data.getVersion()));
        waitPanel(About.class);
        App.press("release.title");
        waitPanel(Release.class);
    }

    // The small panels: FAQ from "?", the funnel tip (Info), help texts (RichMessage), the
    // funnel warning's help button.
    @Test
    public void faqAndSmallPanels() throws Exception {
        String name = App.login();
        App.tapHeaderRight();
        waitPanel(Faq.class);
        assertTrue(App.shows(App.text("home.info.content").split("\\|")[0].replace("%", "")));
        closePanel();

        relogin(name, false, true);
        waitPanel(Info.class);
        App.press("home.funnels_tip.btn");
        App.waitFor("the tip to close", () -> App.main.getUI().getHeader().mode == Header.MODE.COLLAPSE && App.idle());
        assertTrue(App.data.prefs.getBoolean("funneltipshown", false));

        App.press("home.friends");
        App.waitScreen(UI.SCREEN.FRIENDS);
        App.tapHeaderRight();
        waitPanel(RichMessage.class);
        assertTrue(App.shows(App.text("friends.instructions").split("\\|")[3].substring(2)));
        closePanel();
        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        App.press("home.funnels");
        App.waitScreen(UI.SCREEN.FUNNELS);
        App.waitFor("the warning", App::idle);
        App.press("funnels.warning_btn");
        waitPanel(FunnelInstructions.class);
    }
}
