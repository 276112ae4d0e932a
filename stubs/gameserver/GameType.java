package gameserver;

import com.badlogic.gdx.utils.JsonValue;
import gameserver.games.Checkers;
import gameserver.games.Chess;
import gameserver.games.DotsBoxes;
import gameserver.games.FourInARow;
import gameserver.games.Halma;
import gameserver.games.Mancala;
import gameserver.games.Memory;
import gameserver.games.MineSweeper;
import gameserver.games.Nim;
import gameserver.games.Oxo;
import gameserver.games.Backgammon;
import gameserver.games.Blackjack;
import gameserver.games.Chase;
import gameserver.games.CrazyEights;
import gameserver.games.Darts;
import gameserver.games.Dice;
import gameserver.games.Goose;
import gameserver.games.Ludo;
import gameserver.games.RockPaperScissors;
import gameserver.games.Sequence;
import gameserver.games.SnakeLadders;
import gameserver.games.Ur;
import gameserver.games.CodeCrack;
import gameserver.games.Fifteen;
import gameserver.games.Hangman;
import gameserver.games.Lingo;
import gameserver.games.Minigolf;
import gameserver.games.Ships;
import gameserver.games.Shuffle;
import gameserver.games.WordCrack;
import gameserver.games.WordFill;
import gameserver.games.WordFinder;
import gameserver.games.Oxoxo;
import gameserver.games.Reversi;

import java.util.Map;
import java.util.TreeMap;

// One mini game of the stand-in server. start gives the `data` of a new game from its chosen vars ({var: value});
// move applies player `index`'s (1 or 2) move to the stored state and gives the reply `data` (`ended`: this turn ends
// the game); endsTurn tells whether an update is a whole turn; view is what player `index` sees of the state.
public interface GameType {
    // Every type the server plays, by type id.
    Map<String, GameType> TYPES = new TreeMap<>(Map.ofEntries(
            Map.entry("bgmo", new Backgammon()),
            Map.entry("jack", new Blackjack()),
            Map.entry("chase", new Chase()),
            Map.entry("crazy", new CrazyEights()),
            Map.entry("darts", new Darts()),
            Map.entry("dice", new Dice()),
            Map.entry("goose", new Goose()),
            Map.entry("ludo", new Ludo()),
            Map.entry("rps", new RockPaperScissors()),
            Map.entry("seq", new Sequence()),
            Map.entry("snake", new SnakeLadders()),
            Map.entry("ur", new Ur()),
            Map.entry("code", new CodeCrack()),
            Map.entry("ftn", new Fifteen()),
            Map.entry("hng", new Hangman()),
            Map.entry("lingo", new Lingo()),
            Map.entry("golf", new Minigolf()),
            Map.entry("ships", new Ships()),
            Map.entry("shuff", new Shuffle()),
            Map.entry("wcrack", new WordCrack()),
            Map.entry("wfill", new WordFill()),
            Map.entry("wfind", new WordFinder()),
            Map.entry("check", new Checkers()),
            Map.entry("chess", new Chess()),
            Map.entry("dbxs", new DotsBoxes()),
            Map.entry("fiar", new FourInARow()),
            Map.entry("halma", new Halma()),
            Map.entry("manca", new Mancala()),
            Map.entry("mem", new Memory()),
            Map.entry("mine", new MineSweeper()),
            Map.entry("nim", new Nim()),
            Map.entry("oxoxo", new Oxoxo()),
            Map.entry("rev", new Reversi()),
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
