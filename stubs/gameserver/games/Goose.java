package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

// Game of the Goose ("goose") for the stand-in game server: pawns holds the field (0-63) of each goose, even ones
// player 1's; throws counts the throws of the turn, die1/die2 the last one. A move walks the goose by the sum,
// back from 63 for what is left over; a move or a pass ends the turn.
public class Goose implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"throws\":0,\"pawns\":[0,0,0,0],\"lock\":[0,0,0,0]}");
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("a") != 1;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        if (move.getInt("a") == 1) {
            GameServer.put(state, "die1", ThreadLocalRandom.current().nextInt(1, 7));
            GameServer.put(state, "die2", ThreadLocalRandom.current().nextInt(1, 7));
            state.get("throws").set(state.getInt("throws") + 1, null);
            return GameServer.obj("die1", state.get("die1"), "die2", state.get("die2"), "throws", state.get("throws"));
        }
        JsonValue r = GameServer.obj("ended", ended);
        if (move.getInt("a") == 2) {
            JsonValue pawn = state.get("pawns").get(move.getInt("p"));
            List<Integer> trail = new ArrayList<>(List.of(pawn.asInt()));
            for (int i = 0, step = 1, pos = pawn.asInt(); i < state.getInt("die1") + state.getInt("die2"); i++) {
                if (pos == 63) step = -1;
                trail.add(pos += step);
            }
            pawn.set(trail.get(trail.size() - 1), null);
            GameServer.put(r, "trail", List.of(trail));
            GameServer.put(r, "lock", state.get("lock"));
        }
        state.get("throws").set(0, null);
        state.remove("die1");
        state.remove("die2");
        return r;
    }
}
