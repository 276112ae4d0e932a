package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Ships ("ships") for the stand-in game server: mode 1 places the player's fleet, mode 2 bombs a hidden fleet laid
// at random (ships [x, y, rotation (1 across, 2 down), size]); fields[y][x] of the bombed board is 0 closed, 1 miss,
// 2 hit, and bombs[0..2] tell whether the special bombs 2..4 are left.
public class Ships implements GameType {
    static final int[] SIZES = {5, 4, 3, 3, 2, 2};

    @Override
    public JsonValue start(JsonValue vars) {
        List<List<Integer>> enemy = new ArrayList<>();
        while (enemy.size() < SIZES.length) {
            int size = SIZES[enemy.size()], rot = 1 + Words.RANDOM.nextInt(2);
            List<Integer> ship = List.of(Words.RANDOM.nextInt(rot == 1 ? 11 - size : 10), Words.RANDOM.nextInt(rot == 1 ? 10 : 11 - size), rot, size);
            boolean free = true;
            for (int k = 0; k < size; k++) free &= on(GameServer.val(enemy), ship.get(0) + (rot == 1 ? k : 0), ship.get(1) + (rot == 1 ? 0 : k)) == null;
            if (free) enemy.add(ship);
        }
        return GameServer.obj("mode", 1, "enemy", enemy);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        if (state.getInt("mode") == 1) {
            JsonValue ships = GameServer.copy(move.get("ships"));
            for (int i = 0; i < ships.size; i++) {
                ships.get(i).addChild(GameServer.val(SIZES[i]));
                ships.get(i).addChild(GameServer.val(0));
            }
            GameServer.put(state, "ships", ships);
            GameServer.put(state, "mode", 2);
            GameServer.put(state, "bombs", List.of(1, 1, 1));
            GameServer.put(state, "fields", Collections.nCopies(10, Collections.nCopies(10, 0)));
            GameServer.put(state, "sunk", List.of());
            return GameServer.obj("ended", ended);
        }
        int x = move.getInt("x"), y = move.getInt("y"), b = move.getInt("b");
        List<int[]> cells = new ArrayList<>(List.of(new int[] {x, y}));
        for (int k = 1; k <= 4; k++) {
            if (b == 2) cells.add(new int[] {x + (k % 2 == 0 ? 1 : -1), y + (k > 2 ? 1 : -1)});
            if (b > 2 && k < 4) cells.add(new int[] {x + (b == 3 ? k : 0), y + (b == 4 ? k : 0)});
        }
        if (b > 1) state.get("bombs").get(b - 2).set(0, null);
        JsonValue hits = GameServer.val(List.of()), sunk = GameServer.val(List.of()), fields = state.get("fields");
        for (int[] c : cells) {
            int v = on(state.get("enemy"), c[0], c[1]) != null ? 2 : 1;
            fields.get(c[1]).get(c[0]).set(v, null);
            hits.addChild(GameServer.val(List.of(c[0], c[1], v)));
        }
        for (JsonValue s = state.get("enemy").child; s != null; s = s.next) {
            boolean down = !state.get("sunk").toJson(JsonWriter.OutputType.json).contains(s.toJson(JsonWriter.OutputType.json));
            for (int k = 0; k < s.getInt(3); k++) down &= fields.get(s.getInt(1) + (s.getInt(2) == 1 ? 0 : k)).getInt(s.getInt(0) + (s.getInt(2) == 1 ? k : 0)) == 2;
            if (down) sunk.addChild(GameServer.copy(s));
        }
        for (JsonValue s = sunk.child; s != null; s = s.next) state.get("sunk").addChild(GameServer.copy(s));
        return GameServer.obj("hits", hits, "sunk", sunk, "ended", ended);
    }

    // The ship of the list that lies on x, y, or null.
    static JsonValue on(JsonValue ships, int x, int y) {
        for (JsonValue s = ships.child; s != null; s = s.next) {
            int k = s.getInt(2) == 1 ? x - s.getInt(0) : y - s.getInt(1);
            if ((s.getInt(2) == 1 ? y - s.getInt(1) : x - s.getInt(0)) == 0 && k >= 0 && k < s.getInt(3)) return s;
        }
        return null;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "enemy");
    }
}
