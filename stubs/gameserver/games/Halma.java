package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.List;

// Halma ("halma") for the stand-in game server: fields[y][x] on 7x7 holding 0 or a chip's colour, with the chips in
// the corners drawn in their colour: with one corner each, 1 top right and 2 bottom left (10 chips); with two
// corners each (corners 2), 1 top right, 2 bottom left, 3 top left and 4 bottom right (6 chips); player 1 moves 1
// and 3. A jump (two fields) keeps the chip locked for another move until the player ends the turn ({from:-1}).
public class Halma implements GameType {
    static final int SIZE = 7;

    @Override
    public JsonValue start(JsonValue vars) {
        int corners = vars.getInt("corners", 1), reach = corners == 1 ? 4 : 3;
        JsonValue state = GameServer.parse("{\"lock\":-1,\"opp\":[],\"fields\":[]}");
        for (int y = 0; y < SIZE; y++) {
            JsonValue row = new JsonValue(JsonValue.ValueType.array);
            for (int x = 0; x < SIZE; x++) {
                int top = y, bottom = SIZE - 1 - y, left = x, right = SIZE - 1 - x;
                int chip = top + right < reach ? 1 : bottom + left < reach ? 2 : corners == 2 && top + left < reach ? 3 : corners == 2 && bottom + right < reach ? 4 : 0;
                row.addChild(new JsonValue(chip));
            }
            state.get("fields").addChild(row);
        }
        return state;
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("from") < 0 || !jump(move);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        int from = move.getInt("from"), to = move.getInt("to");
        if (from < 0) {
            GameServer.put(state, "lock", -1);
            return GameServer.obj("ended", ended);
        }
        JsonValue fields = state.get("fields");
        fields.get(to / SIZE).get(to % SIZE).set(fields.get(from / SIZE).getInt(from % SIZE), null);
        fields.get(from / SIZE).get(from % SIZE).set(0, null);
        GameServer.put(state, "lock", jump(move) ? to : -1);
        return jump(move) ? GameServer.obj("move", List.of(from, to), "lock", to) : GameServer.obj("move", List.of(from, to), "ended", ended);
    }

    static boolean jump(JsonValue move) {
        int from = move.getInt("from"), to = move.getInt("to");
        return Math.abs(to / SIZE - from / SIZE) == 2 || Math.abs(to % SIZE - from % SIZE) == 2;
    }
}
