package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// Crazy Eights ("crazy") for the stand-in game server: the hands are kept sorted by suit and value as the client
// sorts a drawn card in. Playing a card (a jack with the chosen suit) ends the turn; the first draw of a turn gives
// a card (drawn), the second ends the turn.
public class CrazyEights implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.parse("{\"penalty\":0,\"cards1\":[],\"cards2\":[],\"deck\":52,\"stack\":[],\"drawn\":false}");
        Cards.draw(state, state.get("cards1"), 7, Cards.ALL);
        Cards.draw(state, state.get("cards2"), 7, Cards.ALL);
        Cards.draw(state, state.get("stack"), 1, Cards.ALL);
        sort(state, 1);
        sort(state, 2);
        return state;
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("card") >= 0 || state.getBoolean("drawn");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue hand = state.get("cards" + index), r = GameServer.obj("ended", ended);
        boolean drawn = move.getInt("card") < 0 && !state.getBoolean("drawn");
        GameServer.put(state, "drawn", drawn);
        if (move.getInt("card") >= 0) {
            JsonValue card = hand.remove(move.getInt("card"));
            if (move.has("color")) card.addChild(new JsonValue(move.getInt("color")));
            state.get("stack").addChild(GameServer.copy(card));
        } else if (drawn) {
            Cards.draw(state, hand, 1, Cards.ALL);
            GameServer.put(r, "drawn", List.of(hand.get(hand.size - 1)));
            sort(state, index);
            return r;
        }
        return GameServer.put(r, "done", true);
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Cards.view(state, index);
    }

    static void sort(JsonValue state, int index) {
        List<List<Integer>> cards = new ArrayList<>();
        for (JsonValue c : state.get("cards" + index)) cards.add(List.of(c.getInt(0), c.getInt(1)));
        cards.sort(Comparator.comparing((List<Integer> c) -> c.get(0)).thenComparing(c -> c.get(1)));
        GameServer.put(state, "cards" + index, cards);
    }
}
