package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

// Snakes and Ladders ("snake") for the stand-in game server on a board of vars.size ("WxH"): arrows are W random
// snakes and ladders [from, to], pos1/pos2 the fields of the two chips (last the goal), thrown the throws of the
// turn. A move walks the player's own chip or the other one by the last throw, back from the goal for what is left
// over, then along an arrow starting where it lands; a move ends the turn.
public class SnakeLadders implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        String[] size = vars.getString("size").split("x");
        int width = Integer.parseInt(size[0]), last = width * Integer.parseInt(size[1]) - 1;
        List<Integer> ends = new ArrayList<>();
        List<List<Integer>> arrows = new ArrayList<>();
        while (arrows.size() < width) {
            int from = ThreadLocalRandom.current().nextInt(1, last), to = ThreadLocalRandom.current().nextInt(1, last);
            if (from == to || ends.contains(from) || ends.contains(to)) continue;
            ends.addAll(List.of(from, to));
            arrows.add(List.of(from, to));
        }
        return GameServer.obj("arrows", arrows, "pos1", 0, "pos2", 0, "thrown", List.of(), "last", last);
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("a") != 1;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue thrown = state.get("thrown");
        if (move.getInt("a") == 1) {
            thrown.addChild(new JsonValue(ThreadLocalRandom.current().nextInt(1, 7)));
            return GameServer.obj("die", thrown.get(thrown.size - 1), "thrown", thrown.size);
        }
        int player = move.getInt("a") == 2 ? index : 3 - index, last = state.getInt("last");
        int to = state.getInt("pos" + player) + thrown.getInt(thrown.size - 1), back = to > last ? last : 0;
        if (to > last) to = 2 * last - to;
        List<Integer> walk = new ArrayList<>(List.of(player, to, back));
        for (JsonValue a : state.get("arrows")) if (a.getInt(0) == to) walk.add(to = a.getInt(1));
        state.get("pos" + player).set(to, null);
        GameServer.put(state, "thrown", List.of());
        return GameServer.obj("move", walk, "ended", ended);
    }
}
