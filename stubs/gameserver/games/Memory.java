package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// Memory ("mem") for the stand-in game server: 4x4 hidden cards (8 pairs of icon ids, shuffled), the ids of the
// found ones (fields), who found them (founds) and the card turned first this turn (card). A turn goes on while
// the second card matches the first.
public class Memory implements GameType {
    static final int SIZE = 4;
    final Random random = new Random();

    @Override
    public JsonValue start(JsonValue vars) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= SIZE * SIZE; i++) ids.add((i + 1) / 2);
        Collections.shuffle(ids, random);
        List<List<Integer>> cards = new ArrayList<>();
        for (int y = 0; y < SIZE; y++) cards.add(ids.subList(y * SIZE, y * SIZE + SIZE));
        return GameServer.obj("fields", Collections.nCopies(SIZE, Collections.nCopies(SIZE, 0)),
                "founds", Collections.nCopies(SIZE, Collections.nCopies(SIZE, 0)), "cards", cards);
    }

    @Override
    public boolean endsTurn(JsonValue state, JsonValue move) {
        return state.has("card") && id(state, move) != state.get("card").getInt("id");
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        int id = id(state, move);
        JsonValue card = state.get("card");
        if (card == null) {
            GameServer.put(state, "card", GameServer.obj("x", move.getInt("x"), "y", move.getInt("y"), "id", id));
            return GameServer.obj("card", GameServer.obj("id", id), "ended", ended, "turn", 1, "scored", 0);
        }
        state.remove("card");
        boolean pair = card.getInt("id") == id;
        if (pair) {
            for (JsonValue c : new JsonValue[] {card, move}) {
                state.get("fields").get(c.getInt("y")).get(c.getInt("x")).set(id, null);
                state.get("founds").get(c.getInt("y")).get(c.getInt("x")).set(index, null);
            }
        }
        return GameServer.obj("card", GameServer.obj("id", id), "ended", ended, "turn", 2, "scored", pair ? 1 : 0);
    }

    static int id(JsonValue state, JsonValue move) {
        return state.get("cards").get(move.getInt("y")).getInt(move.getInt("x"));
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        JsonValue view = GameServer.copy(state);
        view.remove("cards");
        return view;
    }
}
