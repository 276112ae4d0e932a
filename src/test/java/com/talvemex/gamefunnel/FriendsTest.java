package com.talvemex.gamefunnel;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.panel.Message;
import gameserver.Accounts;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.talvemex.gamefunnel.HomeTest.call;
import static com.talvemex.gamefunnel.HomeTest.labels;
import static com.talvemex.gamefunnel.HomeTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// FRIENDS, its add and block field, the row actions and the client's error messages.
public class FriendsTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    private static String friends() throws Exception {
        App.login();
        App.press("home.friends");
        App.waitScreen(UI.SCREEN.FRIENDS);
        return App.data.username;
    }

    // Presses the button showing key's text (confirming when asked) and waits for the header to show this text.
    private static void press(String key, boolean confirm, String text) throws Exception {
        App.press(key);
        if (confirm) {
            App.waitFor("the confirmation", App::idle);
            App.press("yes");
        }
        App.waitFor(text, () -> showing(text) && App.idle());
        HomeTest.closePanel();
    }

    private static String text(String key, String name) {
        return App.text(key).replace("%1", name);
    }

    // On the render thread: how many labels on the screen match this pattern.
    private static int matching(String regex) {
        int n = 0;
        for (Label label : labels(App.main.getUI().getScreenStage().getRoot(), null)) if (label.getText().toString().matches(regex)) n++;
        return n;
    }

    // The other user's view of the friends list (their friends and requests), as the server keeps it.
    private static JsonValue list(String token) throws Exception {
        return call(token, "friends", "{}").get("friends");
    }

    // Adding sends a request the other accepts; accepting a received request makes a friend; removing ends both.
    @Test
    public void addAcceptRemove() throws Exception {
        friends();
        String other = App.newName(), third = App.newName();
        String token = Accounts.create(App.server, other).getString("token");
        String thirdToken = Accounts.create(App.server, third).getString("token");
        App.type(0, other);
        press("friends.add.button", false, App.text("friends.invite.success.content"));
        assertEquals(1, list(token).get(0).getInt("type"));
        App.waitFor("the sent request", () -> showing(other) && showing(App.data.getString("cancel")));

        call(token, "friends/add", "{username: " + App.data.username + "}");
        call(thirdToken, "friends/add", "{username: " + App.data.username + "}");
        App.run(() -> App.main.resume());
        App.waitFor("the received request", () -> showing(third) && showing(App.data.getString("accept")));
        press("accept", false, text("friends.add.success.content", third));
        assertTrue(list(thirdToken).get(0).has("accepted"));

        App.press("username");
        App.waitFor("the friends", () -> showing(other) && showing(third) && App.idle());
        // A new friend's row tells how long the friendship is, in seconds at first (nothing under one).
        String since = App.text("friends.friends_since") + " (\\d+ \\S+)?\n" + App.text("stats.none") + " .+";
        assertEquals(2, (int) App.get(() -> matching(since)));
        App.press("remove");
        App.waitFor("the confirmation", App::idle);
        App.press("yes");
        App.waitFor("the removal", () -> App.main.getUI().getHeader().getPanel() instanceof Message && App.idle());
        assertEquals(1, list(token).size + list(thirdToken).size);
    }

    // Blocking a name ends the friendship and lists it under blocked; unblocking takes it off.
    @Test
    public void blockAndUnblock() throws Exception {
        friends();
        String other = App.newName();
        String token = Accounts.create(App.server, other).getString("token");
        call(token, "friends/add", "{username: " + App.data.username + "}");
        App.type(0, other);
        press("friends.block.button", true, text("friends.block.success.content", other));
        assertEquals(0, list(token).size);
        App.press("friends.blocked");
        App.waitFor("the blocked view", () -> showing(other) && App.idle());
        press("friends.unblock.button", true, text("friends.unblock.success.content", other));
        App.waitFor("the empty blocked view", () -> showing(App.data.getString("friends.no_blocked")));
    }

    // A sent request can be withdrawn and a received one rejected, each after a confirmation.
    @Test
    public void withdrawAndReject() throws Exception {
        String name = friends();
        String other = App.newName(), third = App.newName();
        String token = Accounts.create(App.server, other).getString("token");
        String thirdToken = Accounts.create(App.server, third).getString("token");
        call(App.data.token, "friends/add", "{username: " + other + "}");
        call(thirdToken, "friends/add", "{username: " + name + "}");
        App.run(() -> App.main.resume());
        App.waitFor("the received request", () -> showing(third) && App.idle());
        press("reject", true, text("friends.remove.success.content", third));
        App.press("friends.sent");
        App.waitFor("the sent request", () -> showing(other) && App.idle());
        press("cancel", true, text("friends.remove.success.content", other));
        assertEquals(0, list(token).size + list(thirdToken).size);
    }

    // The client's own messages for each answer the server gives to add and block.
    @Test
    public void addAndBlockErrors() throws Exception {
        String name = friends();
        String other = App.newName();
        Accounts.create(App.server, other);
        String[][] cases = {
                {"", "friends.add.button", "friends.add.error"},
                {name, "friends.add.button", "friends.error.self"},
                {"nobody", "friends.add.button", "friends.error.invalid"},
                {other, "friends.add.button", "friends.invite.success.content"},
                {other, "friends.add.button", "friends.error.exists"},
                {name, "friends.block.button", "friends.error.block_self"},
                {"nobody", "friends.block.button", "friends.error.invalid"},
                {other, "friends.block.button", "friends.block.success.content"},
                {other, "friends.block.button", "friends.error.block_exists"},
                {other, "friends.add.button", "friends.add.blocked"}};
        for (String[] c : cases) {
            App.type(0, c[0]);
            press(c[1], c[1].startsWith("friends.block") && !c[0].isEmpty(), text(c[2], c[0]));
        }
    }
}
