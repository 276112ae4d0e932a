package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.List;

// Lingo ("lingo") for the stand-in game server: a secret five-letter word and the guesses made, each [word, result]
// ("" for a pass).
public class Lingo implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("size", 5, "guesses", List.of(), "secret", Words.pick(5));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        String guess = move.getString("guess"), secret = state.getString("secret");
        String result = guess.isEmpty() ? "" : Words.result(guess, secret);
        state.get("guesses").addChild(GameServer.val(List.of(guess, result)));
        JsonValue reply = GameServer.obj("result", result, "ended", ended);
        return ended ? GameServer.put(reply, "reveal", secret) : reply;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "secret");
    }
}
