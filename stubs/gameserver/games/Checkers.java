package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.List;

// Checkers ("check") for the stand-in game server: fields[y][x] on 8x8 (0 empty, 1/2 a man of player 1/2, 3/4 a
// king), player 1 on the dark fields of rows 0-2 moving to row 7, player 2 on rows 5-7; cell = y*8+x. A move of
// two rows takes the chip it jumps over; a man reaching the last row is crowned. The stand-in locks no chip.
public class Checkers implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.parse("{\"lock\":-1,\"opp\":[],\"jumped\":[],\"fields\":[]}");
        for (int y = 0; y < 8; y++) {
            JsonValue row = new JsonValue(JsonValue.ValueType.array);
            for (int x = 0; x < 8; x++) row.addChild(new JsonValue((x + y) % 2 == 0 ? 0 : y < 3 ? 1 : y > 4 ? 2 : 0));
            state.get("fields").addChild(row);
        }
        return state;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue fields = state.get("fields");
        int from = move.getInt("from"), to = move.getInt("to"), chip = fields.get(from / 8).getInt(from % 8);
        int captured = Math.abs(to / 8 - from / 8) == 2 ? (from + to) / 2 : -1, value = captured < 0 ? 0 : fields.get(captured / 8).getInt(captured % 8);
        boolean crowned = chip < 3 && to / 8 == (index == 1 ? 7 : 0);
        fields.get(from / 8).get(from % 8).set(0, null);
        fields.get(to / 8).get(to % 8).set(crowned ? chip + 2 : chip, null);
        if (captured >= 0) fields.get(captured / 8).get(captured % 8).set(0, null);
        return GameServer.obj("move", List.of(from, to, captured, value, crowned ? 1 : 0), "jumped", captured < 0 ? List.of() : List.of(captured),
                "ended", ended);
    }
}
