package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Collections;
import java.util.List;

// Shuffle ("shuff") for the stand-in game server: stones[i] is [] until stone i is thrown, then its resting place
// [[0, x, y]]; out lists the stones that left the board. With alt the players take turns on one board of six stones
// (even ones player 1's); without it a turn throws all three stones of a fresh board.
public class Shuffle implements GameType {
    // Stones resting beyond this line lie in a scoring lane; below y 0 minus their radius they are out.
    static final float LANES = 4 - 0.78f, RADIUS = 0.046f;

    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("stones", Collections.nCopies(vars.getInt("alt") == 1 ? 6 : 3, List.of()), "out", List.of(), "alt", vars.getInt("alt"));
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        int thrown = 0;
        for (JsonValue s = state.get("stones").child; s != null; s = s.next) if (s.size > 0) thrown++;
        return state.getInt("alt") == 1 || thrown == state.get("stones").size - 1;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        boolean last = endsTurn(state, move), alt = state.getInt("alt") == 1;
        JsonValue stones = state.get("stones"), out = GameServer.val(List.of()), scored1 = GameServer.val(List.of()), scored2 = GameServer.val(List.of());
        for (int i = 0; i < stones.size; i++) {
            JsonValue path = move.get("move").get(i), stone = stones.get(i);
            if (path != null && path.size > 0) {
                boolean wasOut = stone.size > 0 && stone.get(0).getFloat(2) + RADIUS < 0;
                while (stone.size > 0) stone.remove(0);
                stone.addChild(GameServer.copy(path.get(path.size - 1)));
                stone.get(0).get(0).set(0, null);
                if (stone.get(0).getFloat(2) + RADIUS < 0 && !wasOut) {
                    state.get("out").addChild(GameServer.val(i));
                    out.addChild(GameServer.val(i));
                }
            }
            if (stone.size > 0 && stone.get(0).getFloat(2) > LANES) ((alt ? i % 2 == 0 : index == 1) ? scored1 : scored2).addChild(GameServer.val(i));
        }
        if (last && !alt) {
            GameServer.put(state, "stones", Collections.nCopies(stones.size, List.of()));
            GameServer.put(state, "out", List.of());
        }
        return GameServer.obj("scored1", scored1, "scored2", scored2, "out", out, "ended", ended);
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        JsonValue view = GameServer.copy(state);
        int curr = 0, alt = state.getInt("alt");
        while (curr < view.get("stones").size - 1 && (view.get("stones").get(curr).size > 0 || alt == 1 && curr % 2 != index - 1)) curr++;
        return GameServer.put(view, "curr", curr);
    }
}
