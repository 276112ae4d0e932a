package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.concurrent.ThreadLocalRandom;

// Ur ("ur") for the stand-in game server: stones1/stones2 hold the field (y * 3 + x) of each player's seven stones,
// dice the four 0/1 dice, mode 1 once thrown. A move takes a stone from the field sent along its route by the
// number thrown, no further than the end; a move or a pass ends the turn.
public class Ur implements GameType {
    static final int[][] ROUTES = {{9, 12, 15, 18, 21, 22, 19, 16, 13, 10, 7, 4, 1, 0, 3, 6}, {11, 14, 17, 20, 23, 22, 19, 16, 13, 10, 7, 4, 1, 2, 5, 8}};

    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"mode\":0,\"dice\":[0,0,0,0],\"stones1\":[9,9,9,9,9,9,9],\"stones2\":[11,11,11,11,11,11,11]}");
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.has("from");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue dice = state.get("dice");
        if (!move.has("from")) {
            for (JsonValue die : dice) die.set(ThreadLocalRandom.current().nextInt(2), null);
            state.get("mode").set(1, null);
            return GameServer.obj("move", GameServer.obj("dice", dice));
        }
        state.get("mode").set(0, null);
        JsonValue r = GameServer.obj("ended", ended);
        int from = move.getInt("from"), thrown = 0, step = 0, id = 0;
        if (from < 0) return r;
        for (JsonValue die : dice) thrown += die.asInt();
        int[] route = ROUTES[index - 1];
        while (route[step] != from) step++;
        while (state.get("stones" + index).getInt(id) != from) id++;
        int to = route[Math.min(step + thrown, route.length - 1)];
        state.get("stones" + index).get(id).set(to, null);
        return GameServer.put(r, "move", GameServer.obj("id", id, "to", to));
    }
}
