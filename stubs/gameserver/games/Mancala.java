package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Mancala ("manca") for the stand-in game server: pits[14], 0 player 2's store, 1-6 player 1's pits, 7 player 1's
// store, 8-13 player 2's pits. A move sows the pit's seeds one by one onwards, past the other player's store.
public class Mancala implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"pits\":[0,4,4,4,4,4,4,0,4,4,4,4,4,4]}");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue pits = state.get("pits");
        int pit = move.getInt("pit"), seeds = pits.getInt(pit), skip = index == 1 ? 0 : 7;
        pits.get(pit).set(0, null);
        while (seeds > 0) {
            pit = (pit + 1) % 14;
            if (pit == skip) continue;
            pits.get(pit).set(pits.getInt(pit) + 1, null);
            seeds--;
        }
        return GameServer.obj("ended", ended);
    }
}
