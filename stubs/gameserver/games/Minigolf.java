package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Minigolf ("golf") for the stand-in game server: every shot is a turn, counted in moves1/moves2, and the next turn
// goes on at the next of the ten holes, so each shot starts a fresh hole.
public class Minigolf implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("hole", 1 + Words.RANDOM.nextInt(10), "round", 1, "moves1", 0, "moves2", 0, "finish1", false, "finish2", false);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue reply = GameServer.obj("moves1", state.getInt("moves1"), "moves2", state.getInt("moves2"), "ended", ended);
        GameServer.put(reply, "moves" + index, state.getInt("moves" + index) + 1);
        GameServer.put(state, "hole", state.getInt("hole") % 10 + 1);
        GameServer.put(state, "round", state.getInt("round") + 1);
        return reply;
    }
}
