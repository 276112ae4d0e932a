package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// OXO ("oxo") for the stand-in game server: fields[y][x] holds 0 (empty) or the index of the player who marked it.
public class Oxo implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"fields\":[[0,0,0],[0,0,0],[0,0,0]]}");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        state.get("fields").get(move.getInt("y")).get(move.getInt("x")).set(index, null);
        return GameServer.obj("ended", ended);
    }
}
