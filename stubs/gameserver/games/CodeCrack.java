package gameserver.games;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.GameServer;
import gameserver.GameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Code Crack ("code") for the stand-in game server: a secret code of `size` digits, each an index into six icons;
// every guess gets a digit per slot: 2 right icon in the right place, 1 icon elsewhere in the code, 0 not in it.
public class CodeCrack implements GameType {
    @Override
    public JsonValue start(JsonValue vars) {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < 32; i++) icons.add(i);
        Collections.shuffle(icons, Words.RANDOM);
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < vars.getInt("size"); i++) secret.append(Words.RANDOM.nextInt(6));
        return GameServer.obj("icons", icons.subList(0, 6), "guesses", List.of(), "secret", secret.toString());
    }

    @Override
    public JsonValue move(JsonValue state, JsonValue move, int index, boolean ended) {
        String code = move.getString("code"), secret = state.getString("secret");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < code.length(); i++) result.append(code.charAt(i) == secret.charAt(i) ? 2 : secret.indexOf(code.charAt(i)) >= 0 ? 1 : 0);
        state.get("guesses").addChild(GameServer.obj("code", code, "result", result.toString()));
        JsonValue reply = GameServer.obj("result", result.toString(), "ended", ended);
        return ended ? GameServer.put(reply, "reveal", secret) : reply;
    }

    @Override
    public JsonValue view(JsonValue state, int index) {
        return Words.hide(state, "secret");
    }
}
