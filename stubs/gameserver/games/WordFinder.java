package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.List;

// Word Finder ("wfind") for the stand-in game server: three words hidden across or down in an 8x8 grid of letters,
// each listed as [word] until found and as [word, x, y, orientation (1 across, 2 down)] after; the turn ends when all
// are found or the player gives up, after the seconds since the board was shown.
public class WordFinder implements GameType {
    static final int SIZE = 8;

    @Override
    public JsonValue start(JsonValue vars) {
        char[][] grid = new char[SIZE][SIZE];
        List<List<Object>> words = new ArrayList<>(), places = new ArrayList<>();
        while (words.size() < 3) {
            String w = Words.pick(0).toUpperCase();
            int o = 1 + Words.RANDOM.nextInt(2), x = Words.RANDOM.nextInt(SIZE - (o == 1 ? w.length() - 1 : 0)), y = Words.RANDOM.nextInt(SIZE - (o == 1 ? 0 : w.length() - 1));
            boolean free = !words.contains(List.of(w));
            for (int k = 0; k < w.length(); k++) {
                char c = grid[y + (o == 1 ? 0 : k)][x + (o == 1 ? k : 0)];
                free &= c == 0 || c == w.charAt(k);
            }
            if (!free) continue;
            for (int k = 0; k < w.length(); k++) grid[y + (o == 1 ? 0 : k)][x + (o == 1 ? k : 0)] = w.charAt(k);
            words.add(List.of(w));
            places.add(List.of(x, y, o));
        }
        List<List<String>> fields = new ArrayList<>();
        for (char[] row : grid) {
            List<String> letters = new ArrayList<>();
            for (char c : row) letters.add(String.valueOf(c != 0 ? c : (char) ('A' + Words.RANDOM.nextInt(26))));
            fields.add(letters);
        }
        return GameServer.obj("fields", fields, "words", words, "places", places);
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.has("pass") || find(state, move) >= 0 && left(state) == 1;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        if (move.has("start")) {
            GameServer.put(state, "started", System.currentTimeMillis());
            return GameServer.obj();
        }
        int i = find(state, move);
        if (i >= 0) for (JsonValue v = state.get("places").get(i).child; v != null; v = v.next) state.get("words").get(i).addChild(GameServer.copy(v));
        JsonValue reply = GameServer.obj("words", state.get("words"));
        if (move.has("pass") || left(state) == 0) {
            GameServer.put(reply, "elapsed", (System.currentTimeMillis() - state.getLong("started", System.currentTimeMillis())) / 1000);
            GameServer.put(reply, "ended", ended);
        }
        return reply;
    }

    // The index of the word not found yet that the selection [x1, y1, x2, y2] covers, or -1.
    static int find(JsonValue state, JsonValue move) {
        if (!move.has("selection")) return -1;
        int[] s = move.get("selection").asIntArray();
        List<Integer> place = List.of(Math.min(s[0], s[2]), Math.min(s[1], s[3]), s[1] == s[3] ? 1 : 2);
        for (int i = 0; i < state.get("words").size; i++) {
            JsonValue word = state.get("words").get(i), p = state.get("places").get(i);
            if (word.size == 1 && word.getString(0).length() == Math.abs(s[2] - s[0]) + Math.abs(s[3] - s[1]) + 1
                    && place.equals(List.of(p.getInt(0), p.getInt(1), p.getInt(2)))) return i;
        }
        return -1;
    }

    static int left(JsonValue state) {
        int n = 0;
        for (JsonValue w = state.get("words").child; w != null; w = w.next) if (w.size == 1) n++;
        return n;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "places", "started");
    }
}
