package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.Collections;

// Dots and Boxes ("dbxs") for the stand-in game server: the 60 lines around 5x5 boxes (0 or the drawing player's
// index, row y: 5 top lines at y*11+x, then 6 side lines) and the 25 boxes; the stand-in closes no boxes.
public class DotsBoxes implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        return GameServer.obj("fields", Collections.nCopies(60, 0), "boxes", Collections.nCopies(25, 0));
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        state.get("fields").get(move.getInt("pos")).set(index, null);
        return GameServer.obj("ended", ended);
    }
}
