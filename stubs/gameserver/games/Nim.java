package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Nim ("nim") for the stand-in game server: rows of stones, rows[y][x] 1 while the stone is there, 0 once taken.
public class Nim implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"rows\":[[1],[1,1,1],[1,1,1,1,1],[1,1,1,1,1,1,1]]}");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        for (JsonValue t = move.get("take").child; t != null; t = t.next) state.get("rows").get(t.getInt(1)).get(t.getInt(0)).set(0, null);
        return GameServer.obj("taken", move.get("take"), "ended", ended);
    }
}
