package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.panel.Settings;
import com.talvemex.gamefunnel.panel.Update;
import com.talvemex.gamefunnel.panel.UpdatePassword;
import com.talvemex.gamefunnel.widget.SlideButton;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // What a restart of the app reads back: a new Data built from the preferences file, as a new process builds it.
    @SuppressWarnings("unchecked")
    private static Data restart() {
        return App.get(() -> {
            Field field = Lwjgl3Application.class.getDeclaredField("preferences");
            field.setAccessible(true);
            ObjectMap<String, Preferences> cache = (ObjectMap<String, Preferences>) field.get(Gdx.app);
            cache.remove("GameFunnel");
            Data data = new Data(App.main);
            cache.put("GameFunnel", App.data.prefs);
            data.dispose();
            data.checkAdConsent();
            data.checkTutorial();
            return data;
        });
    }

    // Closes a panel that the screen opened by itself (release notes, tips), so the test starts from a closed header.
    static void collapse() throws Exception {
        App.waitFor("a still screen", App::idle);
        App.run(() -> App.main.getUI().getHeader().collapse());
        waitHeader(Header.MODE.COLLAPSE, null);
    }

    // Waits until the header is in this mode (with a panel of this class) and still.
    static void waitHeader(Header.MODE mode, Class<? extends Panel> panel) throws Exception {
        Header header = App.main.getUI().getHeader();
        App.waitFor("header " + mode, () -> header.mode == mode && (panel == null || panel.isInstance(header.getPanel())) && App.idle());
    }

    // Waits until the screen or an open panel shows the text of this key (or this text), and all is still.
    static void shows(String key) throws Exception {
        String text = App.text(key).isEmpty() ? key : App.text(key);
        for (int i = 0; i < 300 && !(App.shows(text) && App.get(App::idle)); i++) Thread.sleep(100);
        assertTrue(text, App.shows(text));
    }

    // Taps the header's right or left icon, as it takes taps once it has grown, until the header is in this mode
    // (with a new panel of this class).
    static void tap(boolean right, Header.MODE mode, Class<? extends Panel> panel) throws Exception {
        Header header = App.main.getUI().getHeader();
        Panel before = header.getPanel();
        for (int i = 0; i < 50 && App.get(() -> header.mode != mode || panel != null && (header.getPanel() == before || !panel.isInstance(header.getPanel()))); i++) {
            if (right) App.tapHeaderRight();
            else App.tapHeaderLeft();
            Thread.sleep(200);
        }
        waitHeader(mode, panel);
    }

    // Taps the open panel's close icon, as the user does.
    private static void close() throws Exception {
        tap(true, Header.MODE.COLLAPSE, null);
    }

    // A fresh account (with Accounts.PASSWORD) and the LOGIN screen, as after a logout.
    private static String account() throws Exception {
        String name = App.newName();
        Accounts.create(App.server, name);
        App.run(() -> App.data.logout(false, null));
        App.waitScreen(UI.SCREEN.LOGIN);
        collapse();
        return name;
    }

    private static void login(String name, String password) throws Exception {
        App.type(0, name);
        App.type(1, password);
        App.press("login.submit");
    }

    private static void openSettings() throws Exception {
        tap(false, Header.MODE.EXPAND_LEFT, Settings.class);
    }

    // An empty username, then an empty password, are refused on the spot; the right ones reach HOME.
    @Test
    public void loginReachesHomeAndARestartStaysThere() throws Exception {
        String name = account();
        App.press("login.submit");
        shows("error.username_empty");
        close();
        App.type(0, name);
        App.press("login.submit");
        shows("error.password_empty");
        close();
        login(name, Accounts.PASSWORD);
        App.waitScreen(UI.SCREEN.HOME);
        assertEquals(name.toUpperCase(), App.main.getUI().getHeader().titleCollapseText);
        // A restart reads the session back and, the ads choice made and no tutorial left, starts at HOME.
        Data restarted = restart();
        assertTrue(restarted.logged);
        assertEquals(App.data.token, restarted.token);
        assertEquals(name, restarted.username);
        assertFalse(restarted.getAdConsent);
        assertFalse(restarted.showTutorial);
    }

    // An unknown user is offered REGISTER with the name filled in, a wrong password FORGOT.
    @Test
    public void loginErrorsLeadToRegisterAndForgot() throws Exception {
        String name = account();
        String unknown = App.newName();
        login(unknown, "secret9");
        shows("error.login_fail_username.content");
        App.press("error.login_fail_username.btn");
        App.waitScreen(UI.SCREEN.REGISTER);
        assertEquals(unknown, App.all(TextField.class).first().getText());
        account();
        login(name, "secret9");
        shows("error.login_fail_password.content");
        App.press("error.login_fail_password.btn");
        App.waitScreen(UI.SCREEN.FORGOT);
    }

    // The form's checks come one at a time in order; a new account reaches HOME, which makes it
    // replace the mailed temporary password (no way around it) and log in again.
    @Test
    public void registerReachesHomeAndTheForcedPasswordChange() throws Exception {
        account();
        App.press("login.register_btn");
        App.waitScreen(UI.SCREEN.REGISTER);
        String name = App.newName();
        Array<SlideButton> toggles = App.all(SlideButton.class); // terms, privacy, representative, age, marketing, report
        submitShows("error.username_empty");
        App.type(0, name);
        submitShows("error.email_empty");
        App.type(1, name + "@example.org");
        submitShows("register.error.terms");
        App.click(toggles.get(0));
        submitShows("register.error.privacy");
        App.click(toggles.get(1));
        submitShows("register.error.age");
        App.click(toggles.get(3));
        App.press("register.submit");
        shows("register.email_check.content");
        App.press("yes");
        App.waitScreen(UI.SCREEN.HOME);
        waitHeader(Header.MODE.EXPAND_RIGHT, UpdatePassword.class);
        assertEquals(Header.ICON.NONE, App.main.getUI().getHeader().rightIcon);
        App.type(0, "mypass1");
        App.type(1, "mypass1");
        App.press("setting.account.update_btn");
        App.waitScreen(UI.SCREEN.LOGIN);
        shows("setting.account.password_saved");
        close();
        login(name, "mypass1");
        App.waitScreen(UI.SCREEN.HOME);
        assertTrue(App.data.logged);
    }

    private static void submitShows(String key) throws Exception {
        App.press("register.submit");
        shows(key);
        close();
    }

    // Register: the server's refusals each show their message; a taken e-mail address leads to FORGOT with it.
    @Test
    public void registerShowsTheServersRefusals() throws Exception {
        String taken = account();
        App.press("login.register_btn");
        App.waitScreen(UI.SCREEN.REGISTER);
        Array<SlideButton> toggles = App.all(SlideButton.class);
        App.click(toggles.get(0));
        App.click(toggles.get(1));
        App.click(toggles.get(3));
        String name = App.newName();
        String[][] cases = {{taken, name + "@example.org", "error.username_taken"}, {"a-b", name + "@example.org", "error.username_invalid"},
                {name, "nomail", "error.email_invalid"}, {name, taken + "@example.org", "error.email_taken"}};
        for (int i = 0; i < cases.length; i++) {
            if (i > 0) close();
            App.type(0, cases[i][0]);
            App.type(1, cases[i][1]);
            App.press("register.submit");
            shows("register.email_check.content");
            App.press("yes");
            shows(cases[i][2]);
        }
        App.press("error.login_fail_password.btn");
        App.waitScreen(UI.SCREEN.FORGOT);
        assertEquals(taken + "@example.org", App.all(TextField.class).first().getText());
    }

    // FORGOT refuses an empty or unknown address, mails a known one (back on LOGIN) and then refuses
    // to mail again so soon.
    @Test
    public void forgotMailsANewPassword() throws Exception {
        String email = account() + "@example.org";
        App.press("login.forgot");
        App.waitScreen(UI.SCREEN.FORGOT);
        forgot("", "error.email_empty");
        forgot("nobody@example.org", "error.email_unknown");
        App.type(0, email);
        App.press("forgot.submit");
        App.waitScreen(UI.SCREEN.LOGIN);
        shows(App.text("forgot.success.content").replace("%1", email));
        close();
        App.press("login.forgot");
        App.waitScreen(UI.SCREEN.FORGOT);
        forgot(email, "error.forgot_rate");
    }

    private static void forgot(String email, String error) throws Exception {
        App.type(0, email);
        App.press("forgot.submit");
        shows(error);
        close();
    }

    // Settings › change password saves the new password (the user logs in with it again).
    @Test
    public void changePasswordFromSettings() throws Exception {
        String name = App.login();
        collapse();
        openPasswordPanel();
        typePasswords(Accounts.PASSWORD, "newpass1", "newpass1");
        App.waitScreen(UI.SCREEN.LOGIN);
        shows("setting.account.password_saved");
        close();
        login(name, "newpass1");
        App.waitScreen(UI.SCREEN.HOME);
    }

    // Update password: what the panel refuses itself and what the server refuses, each error followed by a
    // fresh panel.
    @Test
    public void changePasswordRefusals() throws Exception {
        App.login();
        collapse();
        openPasswordPanel();
        String[][] cases = {{"", "abcdef", "abcdef", "setting.account.password_empty"}, {Accounts.PASSWORD, "abcdef", "abcdeg", "setting.account.password_match_new"},
                {"abcdef", "abcdef", "abcdef", "setting.account.password_same"}, {"wrong1", "abcdef", "abcdef", "setting.account.password_match_current"},
                {Accounts.PASSWORD, "abc", "abc", "setting.account.password_invalid"}};
        for (String[] c : cases) {
            typePasswords(c[0], c[1], c[2]);
            shows(c[3]);
            tap(true, Header.MODE.EXPAND_RIGHT, UpdatePassword.class);
        }
    }

    private static void openPasswordPanel() throws Exception {
        openSettings();
        App.press("setting.account.change_password");
        waitHeader(Header.MODE.EXPAND_RIGHT, UpdatePassword.class);
    }

    private static void typePasswords(String old, String password, String again) throws Exception {
        App.type(0, old);
        App.type(1, password);
        App.type(2, again);
        App.press("setting.account.update_btn");
    }

    // Settings › log out › yes ends the session: LOGIN, also after a restart.
    @Test
    public void logoutReturnsToLogin() throws Exception {
        App.login();
        collapse();
        openSettings();
        App.press("setting.account.logout");
        shows("setting.account.logoutConfirm.content");
        App.press("yes");
        App.waitScreen(UI.SCREEN.LOGIN);
        assertFalse(App.data.logged);
        assertFalse(restart().logged);
    }

    // Settings › delete account refuses a wrong password and with the right one removes the account.
    @Test
    public void deleteAccountWithItsPassword() throws Exception {
        String name = App.login();
        collapse();
        openSettings();
        App.press("setting.account.delete");
        shows("setting.account.deleteConfirm.content");
        App.type(0, "wrong1");
        App.press("setting.account.deleteConfirm.btn");
        shows("setting.account.password_match_current");
        close();
        openSettings();
        App.press("setting.account.delete");
        shows("setting.account.deleteConfirm.content");
        App.type(0, Accounts.PASSWORD);
        App.press("setting.account.deleteConfirm.btn");
        App.waitScreen(UI.SCREEN.LOGIN);
        shows("setting.account.delete_success");
        assertNull(Accounts.user(App.server, name));
    }

    // A server that needs a newer app answers the login with "update"; HOME then offers only the update,
    // on every button and in the menu.
    @Test
    public void anOutdatedAppIsSentToTheUpdate() throws Exception {
        String name = account();
        App.server.minVersion = "99";
        try {
            login(name, Accounts.PASSWORD);
            App.waitScreen(UI.SCREEN.HOME);
        } finally {
            App.server.minVersion = null;
        }
        assertFalse(App.data.logged);
        shows("home.update.title");
        for (String button : new String[] {"home.play", "home.funnels", "home.stats", "home.friends", "home.ranking", "home.rules", "home.hourly.content"}) {
            App.press(button);
            waitHeader(Header.MODE.EXPAND_RIGHT, Update.class);
            close();
        }
        tap(false, Header.MODE.EXPAND_LEFT, Update.class);
        tap(false, Header.MODE.COLLAPSE, null);
    }
}
