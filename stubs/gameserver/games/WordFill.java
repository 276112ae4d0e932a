package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.List;

// Word Fill ("wfill") for the stand-in game server: two secret words crossing on a shared letter, as fields
// [x, y, direction (1 down, 0 across), mask (* for a letter not known yet)]; the client's board coordinates are these
// plus 1. Every guess ends the turn with one more letter revealed.
public class WordFill implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        String a, b;
        int i, j;
        do {
            a = Words.pick(0);
            b = Words.pick(0);
            i = Words.RANDOM.nextInt(a.length());
            j = b.indexOf(a.charAt(i));
        } while (a.equals(b) || j < 0);
        String maskA = "*".repeat(i) + a.charAt(i) + "*".repeat(a.length() - i - 1), maskB = "*".repeat(j) + b.charAt(j) + "*".repeat(b.length() - j - 1);
        return GameServer.obj("width", a.length(), "height", b.length(), "fields", List.of(List.of(0, j, 0, maskA), List.of(i, 0, 1, maskB)), "words", List.of(a, b));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        String word = move.getString("word");
        int x = move.getInt("x") - 1, y = move.getInt("y") - 1, v = move.getInt("v");
        JsonValue result = GameServer.val(List.of());
        for (int k = 0; k < word.length(); k++) {
            int cx = x + (v == 1 ? 0 : k), cy = y + (v == 1 ? k : 0);
            boolean ok = word.charAt(k) == letter(state, cx, cy, false);
            if (ok) letter(state, cx, cy, true);
            result.addChild(GameServer.val(List.of(cx + 1, cy + 1, String.valueOf(word.charAt(k)), ok ? 1 : 0)));
        }
        // The first letter still unknown, or else the first letter of the last word.
        JsonValue f = state.get("fields").child;
        while (f.next != null && f.getString(3).indexOf('*') < 0) f = f.next;
        int k = Math.max(f.getString(3).indexOf('*'), 0), cx = f.getInt(0) + (f.getInt(2) == 1 ? 0 : k), cy = f.getInt(1) + (f.getInt(2) == 1 ? k : 0);
        JsonValue reveal = GameServer.val(List.of(cx + 1, cy + 1, String.valueOf(letter(state, cx, cy, true))));
        return GameServer.obj("result", result, "reveal", reveal, "ended", ended);
    }

    // The secret letter at x, y (0 if none); with known, it is put in the masks of every word through that cell.
    static char letter(JsonValue state, int x, int y, boolean known) {
        char c = 0;
        JsonValue f = state.get("fields").child;
        for (int n = 0; f != null; n++, f = f.next) {
            int k = f.getInt(2) == 1 ? y - f.getInt(1) : x - f.getInt(0);
            String mask = f.getString(3);
            if ((f.getInt(2) == 1 ? x - f.getInt(0) : y - f.getInt(1)) != 0 || k < 0 || k >= mask.length()) continue;
            c = state.get("words").getString(n).charAt(k);
            if (known) f.get(3).set(mask.substring(0, k) + c + mask.substring(k + 1));
        }
        return c;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "words");
    }
}
