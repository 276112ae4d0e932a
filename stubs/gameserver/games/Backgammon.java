package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

// Backgammon ("bgmo") for the stand-in game server: fields lists the colour (player index) of each stone on points
// 0-23, bar1/bar2 and home1/home2 the stones off the points; die1/die2 are there once the player has thrown.
// Placing moves the stones as sent, a lone stone of the other colour where one lands going to its bar.
public class Backgammon implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.parse("{\"bar1\":[],\"bar2\":[],\"home1\":[],\"home2\":[]}");
        String[] fields = new String[24];
        Arrays.fill(fields, "[]");
        fields[0] = "[1,1]";
        fields[11] = "[1,1,1,1,1]";
        fields[16] = "[1,1,1]";
        fields[18] = "[1,1,1,1,1]";
        fields[23] = "[2,2]";
        fields[12] = "[2,2,2,2,2]";
        fields[7] = "[2,2,2]";
        fields[5] = "[2,2,2,2,2]";
        state.addChild("fields", GameServer.parse("[" + String.join(",", fields) + "]"));
        return state;
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("a") == 2;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        if (move.getInt("a") == 1) {
            GameServer.put(state, "die1", ThreadLocalRandom.current().nextInt(1, 7));
            GameServer.put(state, "die2", ThreadLocalRandom.current().nextInt(1, 7));
            return GameServer.obj("die1", state.get("die1"), "die2", state.get("die2"));
        }
        for (JsonValue m : move.get("moves")) {
            JsonValue from = place(state, m.getInt(0)), to = place(state, m.getInt(1));
            from.remove(from.size - 1);
            if (m.getInt(1) >= 0 && to.size == 1 && to.getInt(0) != index) place(state, index == 1 ? -4 : -3).addChild(to.remove(0));
            to.addChild(new JsonValue(index));
        }
        state.remove("die1");
        state.remove("die2");
        return GameServer.obj("ended", ended);
    }

    // A point 0-23, or home1 (-1), home2 (-2), bar1 (-3), bar2 (-4).
    static JsonValue place(JsonValue state, int id) {
        return id >= 0 ? state.get("fields").get(id) : state.get(new String[] {"home1", "home2", "bar1", "bar2"}[-id - 1]);
    }
}
