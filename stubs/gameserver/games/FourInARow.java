package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Collections;

// Four in a Row ("fiar") for the stand-in game server: fields[y][x], 6 rows (row 0 on top) of 7 columns holding 0
// or the player's index; a chip drops to the lowest free row of its column.
public class FourInARow implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("fields", Collections.nCopies(6, Collections.nCopies(7, 0)));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        int x = move.getInt("x"), y = 5;
        JsonValue fields = state.get("fields");
        while (y >= 0 && fields.get(y).getInt(x) != 0) y--;
        if (y < 0) throw new IllegalArgumentException("column " + x + " is full");
        fields.get(y).get(x).set(index, null);
        return GameServer.obj("x", x, "y", y, "ended", ended);
    }
}
