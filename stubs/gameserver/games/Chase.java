package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Chase ("chase") for the stand-in game server: pawns holds the field (1-48) of each pawn, 0-3 green (player 1),
// 4-7 blue. A play moves the pawns as sent; a pawn standing where one lands is swapped with a jack, else sent to a
// free start field of its colour (33-36, 41-44). The card goes to the stack and a new one is drawn.
public class Chase implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.parse("{\"cards1\":[],\"cards2\":[],\"deck\":52,\"stack\":[],\"pawns\":[33,34,35,36,41,42,43,44]}");
        Cards.draw(state, state.get("cards1"), 4, Cards.ALL);
        Cards.draw(state, state.get("cards2"), 4, Cards.ALL);
        return state;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue hand = state.get("cards" + index), pawns = state.get("pawns");
        if (move.has("pass")) {
            while (hand.size > 0) state.get("stack").addChild(GameServer.copy(hand.remove(0)));
            Cards.draw(state, hand, 4, Cards.ALL);
            return GameServer.obj("ended", ended);
        }
        JsonValue card = hand.remove(move.getInt("card"));
        for (JsonValue m : move.get("moves")) {
            int pawn = m.getInt(0), to = m.getInt(1), from = pawns.getInt(pawn);
            for (int i = 0; i < 8; i++) {
                if (i != pawn && pawns.getInt(i) == to) pawns.get(i).set(card.getInt(1) == 11 ? from : free(pawns, i < 4 ? 33 : 41), null);
            }
            pawns.get(pawn).set(to, null);
        }
        state.get("stack").addChild(GameServer.copy(card));
        Cards.draw(state, hand, 1, Cards.ALL);
        return GameServer.obj("ended", ended);
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Cards.view(state, index);
    }

    // The first of the four start fields from this one that no pawn stands on.
    static int free(JsonValue pawns, int first) {
        for (int f = first; ; f++) {
            boolean taken = false;
            for (JsonValue p : pawns) taken |= p.asInt() == f;
            if (!taken) return f;
        }
    }
}
