package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Collections;

// OXOXO ("oxoxo") for the stand-in game server: a 6x6 board of fields[y][x] (0 or the marking player's index) on
// which lines of `streak` marks score; the stand-in counts no lines.
public class Oxoxo implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("streak", 3, "fields", Collections.nCopies(6, Collections.nCopies(6, 0)));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        state.get("fields").get(move.getInt("y")).get(move.getInt("x")).set(index, null);
        return GameServer.obj("ended", ended);
    }
}
