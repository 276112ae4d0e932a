package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;

import java.util.concurrent.ThreadLocalRandom;

// What the stand-in's card games (Chase, Crazy Eights, Sequence) share: cards1/cards2 are the players' hands of
// [colour, type] cards, deck the count of the draw pile, stack the play pile. Cards are drawn at random.
class Cards {
    static final int[] ALL = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    // Draws n cards of these types into the hand; an empty draw pile takes the play pile back first.
    static void draw(JsonValue state, JsonValue hand, int n, int[] types) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
            if (state.getInt("deck") == 0) {
                state.get("deck").set(state.get("stack").size, null);
                GameServer.put(state, "stack", GameServer.parse("[]"));
            }
            state.get("deck").set(state.getInt("deck") - 1, null);
            hand.addChild(GameServer.parse("[" + random.nextInt(4) + "," + types[random.nextInt(types.length)] + "]"));
        }
    }

    // What player index sees: its own hand as cards and the size of the other one as oppCards.
    static JsonValue view(JsonValue state, int index) {
        JsonValue d = GameServer.copy(state);
        d.remove("cards1");
        d.remove("cards2");
        return GameServer.put(GameServer.put(d, "cards", state.get("cards" + index)), "oppCards", state.get("cards" + (3 - index)).size);
    }
}
