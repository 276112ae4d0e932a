package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// Minesweeper ("mine") for the stand-in game server: 8x8 fields[y][x] (-2 closed, -1 an opened mine, else the count
// of mines around), who opened each (played), the player's flags and the hidden mines (10, placed at random).
public class MineSweeper implements GameType {
    static final int SIZE = 8;
    final Random random = new Random();

    @Override
    public JsonValue start(JsonValue vars) {
        List<Integer> cells = new ArrayList<>(Collections.nCopies(SIZE * SIZE - 10, 0));
        cells.addAll(Collections.nCopies(10, 1));
        Collections.shuffle(cells, random);
        List<List<Integer>> mines = new ArrayList<>();
        for (int y = 0; y < SIZE; y++) mines.add(cells.subList(y * SIZE, y * SIZE + SIZE));
        return GameServer.obj("fields", Collections.nCopies(SIZE, Collections.nCopies(SIZE, -2)),
                "played", Collections.nCopies(SIZE, Collections.nCopies(SIZE, 0)), "flags", List.of(), "mines", mines);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        GameServer.put(state, "flags", move.get("flags"));
        List<List<Integer>> opened = new ArrayList<>();
        open(state, move.getInt("x"), move.getInt("y"), index, opened);
        return GameServer.obj("ended", ended, "opened", opened);
    }

    // Opens a closed field, and the fields around it while it touches no mine.
    void open(JsonValue state, int x, int y, int index, List<List<Integer>> opened) {
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE || state.get("fields").get(y).getInt(x) != -2) return;
        int value = mine(state, x, y) ? -1 : 0;
        for (int dy = -1; value >= 0 && dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) if (mine(state, x + dx, y + dy)) value++;
        state.get("fields").get(y).get(x).set(value, null);
        state.get("played").get(y).get(x).set(index, null);
        opened.add(List.of(x, y, value));
        for (int dy = -1; value == 0 && dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) open(state, x + dx, y + dy, index, opened);
    }

    static boolean mine(JsonValue state, int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE && state.get("mines").get(y).getInt(x) == 1;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        JsonValue view = GameServer.copy(state);
        view.remove("mines");
        return view;
    }
}
