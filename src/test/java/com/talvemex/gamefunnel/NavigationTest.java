package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.panel.Faq;
import com.talvemex.gamefunnel.panel.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;

import static com.talvemex.gamefunnel.AccountTest.collapse;
import static com.talvemex.gamefunnel.AccountTest.waitHeader;
import static com.talvemex.gamefunnel.AccountTest.shows;
import static com.talvemex.gamefunnel.AccountTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NavigationTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // With the server out of reach an action brings up CONNECTION, whose retry stays there until the
    // server answers again and then goes on to HOME.
    @Test
    public void noConnectionShowsConnectionUntilRetryGetsThrough() throws Exception {
        App.login();
        collapse();
        String api = System.getProperty("gamefunnel.api");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("gamefunnel.api", "http://localhost:" + socket.getLocalPort());
        }
        try {
            App.press("home.friends");
            App.waitScreen(UI.SCREEN.CONNECTION);
            assertTrue(App.shows(App.text("error.connection_fail")));
            App.press("connection.btn_retry");
            App.waitScreen(UI.SCREEN.CONNECTION);
        } finally {
            System.setProperty("gamefunnel.api", api);
        }
        App.press("connection.btn_retry");
        App.waitScreen(UI.SCREEN.HOME);
    }

    // On HOME the menu opens Settings and the question mark the FAQ (either icon closes them again),
    // elsewhere the arrow leads back, and the pulsing arrow of the game intro leads on (App.playComputer).
    @Test
    public void headerIconsOpenPanelsAndLeadBackAndOn() throws Exception {
        App.login();
        collapse();
        // A game left by App.login (not by its arrow) leaves that arrow's one-shot action behind.
        App.run(() -> App.main.getUI().getHeader().setRightAction(null));
        tap(false, Header.MODE.EXPAND_LEFT, Settings.class);
        tap(false, Header.MODE.COLLAPSE, null);
        tap(true, Header.MODE.EXPAND_RIGHT, Faq.class);
        tap(true, Header.MODE.COLLAPSE, null);
        App.press("home.friends");
        App.waitScreen(UI.SCREEN.FRIENDS);
        assertEquals(Header.ICON.ARROW_LEFT, App.main.getUI().getHeader().leftIcon);
        App.tapHeaderUntil(false, UI.SCREEN.HOME);
        App.playComputer("oxo");
    }

    // The Back key leads back, asks before closing the app on HOME, and closes an open panel. Only
    // Android sends it (libGDX's desktop backend maps no key to it), so it goes to the app's input as there.
    @Test
    public void backKeyLeadsBackAndAsksBeforeClosing() throws Exception {
        App.login();
        collapse();
        App.press("home.friends");
        App.waitScreen(UI.SCREEN.FRIENDS);
        assertTrue(back());
        App.waitScreen(UI.SCREEN.HOME);
        collapse();
        assertTrue(back());
        shows("home.close.message");
        back();
        waitHeader(Header.MODE.COLLAPSE, null);
        assertEquals(UI.SCREEN.HOME, App.screen().id);
    }

    private static boolean back() {
        return App.get(() -> Gdx.input.getInputProcessor().keyDown(Input.Keys.BACK));
    }

    // In a game the footer shows both players; once the turn has ended a touch on the game only says so.
    @Test
    public void footerShowsThePlayersAndTheEndedTurn() throws Exception {
        String name = App.login();
        App.run(() -> App.data.showTurnTip = false);
        App.playComputer("oxo");
        assertTrue(App.get(() -> App.main.getUI().getFooter().getY() >= 0 && footerShows(name) && footerShows("Computer")));
        for (Container<?> field : App.all(Container.class)) {
            if (field.getActor() == null && field.getListeners().size > 0 && field.getListeners().get(0) instanceof ClickListener) {
                App.click(field);
                break;
            }
        }
        App.waitFor("the turn to end", () -> App.main.getGame().disabled && App.idle());
        App.tap(UI.getAppWidth() * 0.5f, UI.getAppHeight() * 0.5f);
        shows("error.turn_ended");
        tap(true, Header.MODE.COLLAPSE, null);
    }

    // Whether a label of the footer's stage (the third that takes input) shows this text.
    private static boolean footerShows(String text) {
        return holds(((Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(2)).getRoot(), text);
    }

    private static boolean holds(Actor actor, String text) {
        if (actor instanceof Label && ((Label) actor).getText().toString().equals(text)) return true;
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) if (holds(child, text)) return true;
        return false;
    }
}
