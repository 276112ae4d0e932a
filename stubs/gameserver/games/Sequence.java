package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Sequence ("seq") for the stand-in game server: fields is a 6x6 board, each of the numbers 1-9 on four fields;
// caps1/caps2 list the fields (y * 6 + x) each player holds. A card placed takes the field sent (a queen frees it)
// and a new card is drawn; a pass discards the hand for a new one. The deck has no tens and jacks.
public class Sequence implements GameType {
    static final int[] TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13};

    @Override
    public JsonValue start(JsonValue vars) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < 36; i++) numbers.add(i % 9 + 1);
        Collections.shuffle(numbers);
        List<List<Integer>> fields = new ArrayList<>();
        for (int y = 0; y < 6; y++) fields.add(numbers.subList(y * 6, y * 6 + 6));
        JsonValue state = GameServer.parse("{\"cards1\":[],\"cards2\":[],\"deck\":44,\"stack\":[],\"caps1\":[],\"caps2\":[]}");
        GameServer.put(state, "fields", fields);
        Cards.draw(state, state.get("cards1"), 5, TYPES);
        Cards.draw(state, state.get("cards2"), 5, TYPES);
        return state;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue hand = state.get("cards" + index);
        int field = move.getInt("field");
        if (field < 0) {
            while (hand.size > 0) state.get("stack").addChild(GameServer.copy(hand.remove(0)));
            Cards.draw(state, hand, 5, TYPES);
            return GameServer.obj("ended", ended);
        }
        JsonValue card = hand.remove(move.getInt("card")), caps = state.get("caps" + (3 - index));
        if (card.getInt(1) != 12) state.get("caps" + index).addChild(new JsonValue(field));
        else for (int i = caps.size - 1; i >= 0; i--) if (caps.getInt(i) == field) caps.remove(i);
        state.get("stack").addChild(GameServer.copy(card));
        Cards.draw(state, hand, 1, TYPES);
        return GameServer.obj("ended", ended);
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        JsonValue d = Cards.view(state, index);
        d.remove("caps1");
        d.remove("caps2");
        return GameServer.put(GameServer.put(d, "caps", state.get("caps" + index)), "oppCaps", state.get("caps" + (3 - index)));
    }
}
