package gameserver;

import com.badlogic.gdx.utils.JsonValue;

// Test access to the stand-in server's store: accounts with a known password, past the first-run screens.
public class Accounts {
    public static final String PASSWORD = "secret1";

    // Registers name and returns its login reply (token, settings); the user has set PASSWORD and made the ads choice.
    public static JsonValue create(GameServer server, String name) {
        synchronized (server) {
            server.register(GameServer.obj("username", name, "email", name + "@example.org", "lan", "EN"), System.currentTimeMillis());
            GameServer.User user = server.byName(name);
            user.password = PASSWORD;
            user.temporary = false;
            GameServer.put(user.settings, "tutorial", false);
            GameServer.put(user.settings.get("optins"), "ads", "personalized");
            return server.session(user);
        }
    }

    public static GameServer.User user(GameServer server, String name) {
        return server.byName(name);
    }
}
