package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Rock Paper Scissors ("rps") for the stand-in game server: round counts the hands played. As the stand-in plays no
// opponent, a hand is answered without the other one ("show"), which hands the turn over.
public class RockPaperScissors implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("round", 1);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        state.get("round").set(state.getInt("round") + 1, null);
        return GameServer.obj("ended", ended);
    }
}
