package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;

import java.util.Random;

// Shared by the stand-in's games: the small word list of the word games (letters a-z only) and the view that hides
// the state's secret keys from the players.
public class Words {
    static final String[] LIST = {"apple", "bread", "chair", "dance", "eagle", "flame", "grape", "house", "juice", "knife",
            "lemon", "music", "night", "ocean", "piano", "queen", "river", "snake", "table", "water", "zebra", "garden",
            "planet", "rocket", "window", "yellow", "basket", "candle", "forest", "jungle", "bike", "frog", "kite", "moon"};
    static final Random RANDOM = new Random();

    // A random word of this length, or of any length when length is 0.
    static String pick(int length) {
        String word;
        do word = LIST[RANDOM.nextInt(LIST.length)]; while (length != 0 && word.length() != length);
        return word;
    }

    // Per letter of the guess: 1 right place, 2 elsewhere in the word, 0 not in it.
    static String result(String guess, String word) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < guess.length(); i++) s.append(guess.charAt(i) == word.charAt(i) ? 1 : word.indexOf(guess.charAt(i)) >= 0 ? 2 : 0);
        return s.toString();
    }

    // The state without the keys the players may not see.
    static JsonValue hide(JsonValue state, String... keys) {
        JsonValue view = GameServer.copy(state);
        for (String key : keys) view.remove(key);
        return view;
    }
}
