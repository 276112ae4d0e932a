package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

// Hangman ("hng") for the stand-in game server: the secret word, its mask `word` (* for a letter not found yet), the
// letters each player guessed, the last guess `lastGuess` (a letter or a word) and the gallows parts `hang`, one more
// for every guess that finds nothing.
public class Hangman implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        String secret = Words.pick(0);
        return GameServer.obj("word", "*".repeat(secret.length()), "guess1", "", "guess2", "", "hang", 0, "secret", secret);
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        String letter = move.getString("letter"), secret = state.getString("secret");
        char[] word = state.getString("word").toCharArray();
        int scored = 0;
        if (letter.length() == 1) GameServer.put(state, "guess" + index, state.getString("guess" + index) + letter);
        GameServer.put(state, "lastGuess", letter);
        for (int i = 0; i < word.length; i++) {
            if (word[i] == '*' && (letter.length() == 1 ? secret.charAt(i) == letter.charAt(0) : letter.equals(secret))) {
                word[i] = secret.charAt(i);
                scored++;
            }
        }
        GameServer.put(state, "word", new String(word));
        if (scored == 0) GameServer.put(state, "hang", Math.min(state.getInt("hang") + 1, 10));
        JsonValue reply = GameServer.obj("scored", scored, "word", new String(word), "hang", state.getInt("hang"), "ended", ended);
        return ended ? GameServer.put(reply, "reveal", secret) : reply;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "secret");
    }
}
