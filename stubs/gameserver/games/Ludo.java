package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.concurrent.ThreadLocalRandom;

// Ludo ("ludo") for the stand-in game server: stones holds the field of each stone, in blocks of vars.stones per
// colour; player 1 plays colours 0 and 2, player 2 colours 1 and 3. Colour c starts from its corner (41 + stone id)
// on field 8 * c, goes round the track 0-31 to its lane (32 + 2 * c, 33 + 2 * c) and ends on 40. A move takes a
// stone of the player from the field sent by the number thrown; a move or a pass ends the turn.
public class Ludo implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.parse("{\"mode\":0,\"die\":1,\"stones\":[]}");
        for (int i = 0; i < 4 * vars.getInt("stones"); i++) state.get("stones").addChild(new JsonValue(41 + i));
        return state;
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.has("from");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue stones = state.get("stones");
        if (!move.has("from")) {
            state.get("die").set(ThreadLocalRandom.current().nextInt(1, 7), null);
            state.get("mode").set(1, null);
            return GameServer.obj("move", GameServer.obj("die", state.get("die")));
        }
        state.get("mode").set(0, null);
        JsonValue r = GameServer.obj("ended", ended);
        int from = move.getInt("from"), id = 0, step = 0, n = stones.size / 4;
        if (from < 0) return r;
        while (stones.getInt(id) != from || id / n % 2 != index - 1) id++;
        int colour = id / n;
        while (from < 41 && field(colour, step) != from) step++;
        int to = from >= 41 ? field(colour, 0) : field(colour, Math.min(step + state.getInt("die"), 34));
        stones.get(id).set(to, null);
        return GameServer.put(r, "move", GameServer.obj("id", id, "to", to));
    }

    // The field at this step of colour c's way: the track, its lane, the centre.
    static int field(int c, int step) {
        return step < 32 ? (8 * c + step) % 32 : step < 34 ? 2 * c + step : 40;
    }
}
