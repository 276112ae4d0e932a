package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.concurrent.ThreadLocalRandom;

// Dice ("dice") for the stand-in game server: mode counts the throws of the turn (3: none left), dice holds 0-based
// faces, user1/user2 the score cards (-1: empty row). A throw rolls the dice not kept; saving fills a row and ends the turn.
public class Dice implements GameType {
    static final String EMPTY = "[-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1]";

    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.parse("{\"mode\":0,\"dice\":[0,0,0,0,0],\"user1\":" + EMPTY + ",\"user2\":" + EMPTY + "}");
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.has("save");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue dice = state.get("dice");
        if (move.has("keep")) {
            for (int i = 0; i < 5; i++) if (move.get("keep").getInt(i) == 0) dice.get(i).set(ThreadLocalRandom.current().nextInt(6), null);
            state.get("mode").set(state.getInt("mode") + 1, null);
            return GameServer.obj("mode", state.get("mode"), "dice", dice);
        }
        int row = move.getInt("save"), score = score(dice.asIntArray(), row);
        state.get("user" + index).get(row).set(score, null);
        state.get("mode").set(0, null);
        return GameServer.obj("saved", GameServer.obj("score", score, "pos", row), "ended", ended);
    }

    // The rows as the client names them: ones to sixes, three and four of a kind, full house, small and large
    // straight, five of a kind, chance.
    static int score(int[] dice, int row) {
        int[] count = new int[7];
        int sum = 0, most = 0, run = 0, straight = 0;
        boolean pair = false, three = false;
        for (int d : dice) {
            count[d + 1]++;
            sum += d + 1;
        }
        for (int f = 1; f <= 6; f++) {
            most = Math.max(most, count[f]);
            run = count[f] > 0 ? run + 1 : 0;
            straight = Math.max(straight, run);
            pair |= count[f] == 2;
            three |= count[f] == 3;
        }
        switch (row) {
            case 6: return most >= 3 ? sum : 0;
            case 7: return most >= 4 ? sum : 0;
            case 8: return pair && three ? 25 : 0;
            case 9: return straight >= 4 ? 30 : 0;
            case 10: return straight == 5 ? 40 : 0;
            case 11: return most == 5 ? 50 : 0;
            case 12: return sum;
            default: return count[row + 1] * (row + 1);
        }
    }
}
