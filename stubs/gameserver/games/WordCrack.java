package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.List;

// Word Crack ("wcrack") for the stand-in game server: a secret five-letter word and the letters found so far, each
// [letter, position (-1 in the word elsewhere, -2 not in it), flag (2 for -1, else 1)].
public class WordCrack implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("size", 5, "founds", List.of(), "secret", Words.pick(5));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        String guess = move.getString("guess"), secret = state.getString("secret"), result = Words.result(guess, secret);
        JsonValue founds = state.get("founds");
        for (int i = 0; i < guess.length(); i++) {
            char r = result.charAt(i);
            JsonValue found = GameServer.val(List.of(String.valueOf(guess.charAt(i)), r == '1' ? i : r == '2' ? -1 : -2, r == '2' ? 2 : 1));
            if (!founds.toJson(JsonWriter.OutputType.json).contains(found.toJson(JsonWriter.OutputType.json))) founds.addChild(found);
        }
        JsonValue reply = GameServer.obj("result", result, "founds", founds, "ended", ended);
        if (ended) GameServer.put(reply, "reveal", secret);
        if (ended && !guess.equals(secret)) GameServer.put(reply, "notfound", true);
        return reply;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "secret");
    }
}
