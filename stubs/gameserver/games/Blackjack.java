package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Blackjack ("jack") for the stand-in game server: deck is the shuffled shoe, hands the cards of player 1, player 2
// and the dealer. A round ends when the player to move stands or reaches 21: the dealer draws to 17, the hands are
// kept as the showdown the next view replays, and a new round is dealt. Only a stand ends the turn.
public class Blackjack implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        JsonValue state = GameServer.obj();
        deal(state);
        return state;
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return move.getInt("a") == 2;
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        JsonValue hands = state.get("hands"), hand = hands.get(index - 1), deck = state.get("deck"), r = GameServer.obj("ended", ended);
        state.remove("showdown");
        state.remove("scores");
        if (move.getInt("a") == 1) {
            hand.addChild(deck.remove(deck.size - 1));
            GameServer.put(r, "card", hand.get(hand.size - 1));
            GameServer.put(r, "score", value(hand));
            GameServer.put(r, "done", value(hand) >= 21 ? 1 : 0);
            if (value(hand) < 21) return r;
        }
        while (value(hands.get(2)) < 17) hands.get(2).addChild(deck.remove(deck.size - 1));
        GameServer.put(state, "showdown", hands);
        GameServer.put(state, "scores", List.of(value(hands.get(0)), value(hands.get(1)), value(hands.get(2))));
        GameServer.put(r, "showdown", hands);
        GameServer.put(r, "scores", state.get("scores"));
        deal(state);
        return r;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        JsonValue hands = state.get("hands"), my = hands.get(index - 1), dealer = hands.get(2);
        JsonValue d = GameServer.obj("my", my, "score", value(my), "opp", hands.get(2 - index).size, "dealer", dealer.get(0),
                "deal", dealer.size, "draw", state.get("deck").size);
        if (state.has("showdown")) {
            GameServer.put(d, "showdown", state.get("showdown"));
            GameServer.put(d, "scores", state.get("scores"));
        }
        return d;
    }

    // Two cards each from the shoe, a new one when less than half of it is left.
    static void deal(JsonValue state) {
        if (!state.has("deck") || state.get("deck").size < 26) {
            List<List<Integer>> cards = new ArrayList<>();
            for (int c = 0; c < 4; c++) for (int t = 1; t <= 13; t++) cards.add(List.of(c, t));
            Collections.shuffle(cards);
            GameServer.put(state, "deck", cards);
        }
        GameServer.put(state, "hands", GameServer.parse("[[],[],[]]"));
        JsonValue deck = state.get("deck");
        for (int i = 0; i < 6; i++) state.get("hands").get(i % 3).addChild(deck.remove(deck.size - 1));
    }

    // Picture cards count 10, an ace 11 unless that goes over 21.
    static int value(JsonValue hand) {
        int sum = 0;
        boolean ace = false;
        for (JsonValue card : hand) {
            sum += Math.min(card.getInt(1), 10);
            ace |= card.getInt(1) == 1;
        }
        return ace && sum <= 11 ? sum + 10 : sum;
    }
}
