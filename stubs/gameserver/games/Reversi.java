package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Reversi ("rev") for the stand-in game server: fields[y][x] on 8x8 holding 0 or a player's index. A piece turns
// the other player's pieces it closes in, as the client shows by comparing the board before and after.
public class Reversi implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"fields\":[[0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0],[0,0,0,2,1,0,0,0],"
                + "[0,0,0,1,2,0,0,0],[0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0]]}");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue fields = state.get("fields");
        int x = move.getInt("x"), y = move.getInt("y");
        fields.get(y).get(x).set(index, null);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int n = 1;
                while (at(fields, x + n * dx, y + n * dy) == 3 - index) n++;
                if (n == 1 || at(fields, x + n * dx, y + n * dy) != index) continue;
                for (int i = 1; i < n; i++) fields.get(y + i * dy).get(x + i * dx).set(index, null);
            }
        }
        return GameServer.obj("fields", fields, "ended", ended);
    }

    static int at(JsonValue fields, int x, int y) {
        return x < 0 || y < 0 || x > 7 || y > 7 ? -1 : fields.get(y).getInt(x);
    }
}
