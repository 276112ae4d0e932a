package gameserver;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.games.Oxo;

import java.util.Map;
import java.util.TreeMap;

// One mini game of the stand-in server. start gives the `data` of a new game from its chosen vars ({var: value});
// move applies player `index`'s (1 or 2) move to the stored state and gives the reply `data` (`ended`: this turn ends
// the game); endsTurn tells whether an update is a whole turn; view is what player `index` sees of the state.
public interface GameType {
    // Every type the server plays, by type id.
    Map<String, GameType> TYPES = new TreeMap<>(Map.ofEntries(
            Map.entry("oxo", new Oxo())));

    JsonValue start(JsonValue vars);

    JsonValue move(JsonValue state, JsonValue move, int index, boolean ended);

    default boolean endsTurn(JsonValue state, JsonValue move) {
        return true;
    }

    default JsonValue view(JsonValue state, int index) {
        return state;
    }
}
