package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Chess ("chess") for the stand-in game server: fields[row][col], row 0 rank 8, each [] or [type, owner] with type
// 0 K, 1 Q, 2 R, 3 B, 4 N, 5 P and White (player 1) on ranks 1-2. A move puts the piece on its field, taking what
// stands there; a king's two-field move brings its rook along.
public class Chess implements GameType {
    static final String TYPES = "kqrbnp";

    @Override
    public JsonValue start(JsonValue vars) {
        String back = "[[2,o],[4,o],[3,o],[1,o],[0,o],[3,o],[4,o],[2,o]]", pawns = "[[5,o]" + ",[5,o]".repeat(7) + "]", empty = "[[],[],[],[],[],[],[],[]],";
        return GameServer.parse("{\"fields\":[" + back.replace('o', '2') + "," + pawns.replace('o', '2') + "," + empty.repeat(4) + pawns.replace('o', '1') + ","
                + back.replace('o', '1') + "]}");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue fields = state.get("fields");
        String to = move.getString("to");
        JsonValue from = field(fields, move.getString("from")), target = field(fields, to);
        int type = from.getInt(0), dx = to.charAt(0) - move.getString("from").charAt(0);
        JsonValue reply = GameServer.obj("to", to, "san", type == 0 && Math.abs(dx) == 2 ? (dx > 0 ? "O-O" : "O-O-O")
                : (type < 5 ? "KQRBN".charAt(type) + "" : "") + (target.size > 0 ? "x" : "") + to);
        if (target.size > 0) GameServer.put(reply, "captured", TYPES.substring(target.getInt(0), target.getInt(0) + 1));
        if (move.has("promotion")) {
            GameServer.put(reply, "promotion", move.getString("promotion"));
            type = TYPES.indexOf(move.getString("promotion"));
        }
        set(target, type, index);
        set(from);
        if (type == 0 && Math.abs(dx) == 2) {
            JsonValue row = fields.get(8 - (to.charAt(1) - '0'));
            set(row.get(dx > 0 ? 5 : 3), 2, index);
            set(row.get(dx > 0 ? 7 : 0));
        }
        return GameServer.obj("move", reply, "ended", ended);
    }

    static JsonValue field(JsonValue fields, String id) {
        return fields.get(8 - (id.charAt(1) - '0')).get(id.charAt(0) - 'a');
    }

    // Makes the field hold these values (none: empty).
    static void set(JsonValue field, int... values) {
        while (field.size > 0) field.remove(0);
        for (int v : values) field.addChild(new JsonValue(v));
    }
}
