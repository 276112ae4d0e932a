package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Collections;
import java.util.List;

// Fifteen ("ftn") for the stand-in game server: fields[y][x] of 3x3 holds [tile number (0 empty), index of the
// player who placed it].
public class Fifteen implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("fields", Collections.nCopies(3, Collections.nCopies(3, List.of(0, 0))));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue field = state.get("fields").get(move.getInt("y")).get(move.getInt("x"));
        field.get(0).set(move.getInt("n"), null);
        field.get(1).set(index, null);
        return GameServer.obj("ended", ended);
    }
}
