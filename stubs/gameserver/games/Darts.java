package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Darts ("darts") for the stand-in game server: a turn is three darts, history holds those of the turn under way.
// A dart scores where it lands (a2, r2) on the board the client draws: segment i centred at 18 * i degrees, rings
// as the darts_ring regions, in 200ths of the board radius: bull, outer bull, single, triple, single, double.
public class Darts implements GameType {
    static final int[] SCORES = {6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10};

    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"history\":[]}");
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return state.get("history").size == 2;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        float r = move.getFloat("r2") * 200;
        int n = SCORES[Math.round(move.getFloat("a2") / 18) % 20];
        int score = r < 6 ? 50 : r < 14 ? 25 : r < 88 ? n : r < 96 ? 3 * n : r < 144 ? n : r < 152 ? 2 * n : 0;
        JsonValue dart = GameServer.parse("[]");
        for (float f : new float[] {move.getFloat("a1"), move.getFloat("r1"), move.getFloat("a2"), move.getFloat("r2"), score, 1}) dart.addChild(new JsonValue(f));
        JsonValue history = state.get("history");
        history.addChild(GameServer.copy(dart));
        if (history.size == 3) GameServer.put(state, "history", GameServer.parse("[]"));
        return GameServer.obj("move", dart, "done", history.size == 3, "ended", ended);
    }
}
