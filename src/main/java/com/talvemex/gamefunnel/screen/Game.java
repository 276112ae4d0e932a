/*
 * Hosts the current game: it takes the Game object from main, builds the rules panel and the title
 * from its type, and passes input, drawing, layout and lifecycle calls straight to that game's
 * GameLogic. init must run first, since every delegate uses the logic it fetches. After the logic
 * reports that it has been shown, the screen checks the game data for outro or quit keys. If
 * either is present, it locks the game and turns the header's right arrow into the way out, and it
 * may also open chat.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.panel.GameInstructions;

public class Game extends Screen {

    private GameLogic logic;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.GAME;
        prevId = UI.SCREEN.HOME;

        final com.talvemex.gamefunnel.Game game = main.getGame();

        // Hourly games go back to the hourly move screen instead of home.
        if (game.hourly) prevId = UI.SCREEN.HOURLYMOVE;

        // Game instructions
        rightTitle = "rules.title";
        // The instructions text is looked up by game type and passed on with the vars object from
        // the game data.
        rightPanel = new GameInstructions(ui, data, data.getString("game." + game.getType() + ".instructions"), game.getGameData().get("vars"), game.getType());

        String type = main.getGame().getType();
        // The title is set only when the type is known.
        if (type != null) title = "game." + type + ".title";

        logic = game.getLogic();
        // The logic gets the game, data, UI and shared tween manager before any delegate below
        // uses it.
        logic.init(game, data, ui, tweens);

        // Reset footer
        ui.getFooter().clearButtons();
        ui.updateFooterY();
    }

    @Override
    public boolean touchDown(int x, int y) {
        // Touch handling is delegated in full, and the returned handled flag is the logic's own.
        return logic.touchDown(x, y);
    }

    @Override
    public boolean touchUp(int x, int y) {
        return logic.touchUp(x, y);
    }

    @Override
    public boolean touchDragged(int x, int y) {
        return logic.touchDragged(x, y);
    }

    @Override
    public void draw(SpriteBatch batch) {
        logic.draw(batch);
    }

    @Override
    public void setPosition(float x, float y) {
        logic.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        logic.setX(x);
    }

    @Override
    public float getX() {
        return logic.getX();
    }

    @Override
    public void resize(float width, float height, boolean onlyPosition) {
        logic.resize(width, height, onlyPosition);
    }

    @Override
    public void onShow() {
        logic.onShow();
    }

    @Override
    public void onShown() {
        final com.talvemex.gamefunnel.Game game = main.getGame();
        // This runs only when the logic calls back from its own onShown.
        logic.onShown(new Util.Callback() {
            @Override public void callback() {
                boolean isOutro = game.getGameData().has("outro");
                boolean isQuit = game.getGameData().has("quit");

                // For a finished or quit game, the screen stage stops taking input, footer buttons
                // go, the view is extended and the turn is ended.
                if (isOutro || isQuit) {
                    game.disabled = true;
                    ui.enableScreenStage(false);

                    ui.getFooter().removeButtons();
                    game.extendView();
                    logic.onEndTurn(false);

                    Header header = ui.getHeader();
                    header.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
                    header.setLeftIcon(Header.ICON.NONE, false);
                    header.setRightAction(new Util.Callback() {
                        @Override public void callback() {
                            // isOutro is checked first, so a game with both keys goes to the outro
                            // screen; the home branch cannot be reached here.
                            ui.setScreen(isOutro ? UI.SCREEN.OUTROGAME : (isQuit ? UI.SCREEN.QUITGAME : UI.SCREEN.HOME), null);
                        }
                    });
                }

                // Chat opens only when chat2Message is not empty, the game data has no nochat key,
                // and the chat settings' enabled and autoshow are both true or absent.
                if (!game.chat2Message.isEmpty() && !game.getGameData().has("nochat") && data.settings.get("chat").getBoolean("enabled", true) && data.settings.get("chat").getBoolean("autoshow", true)) {
                    ui.getFooter().showChat();
                }

                // An outro always hides chat, even if it was opened just above.
                if (game.getGameData().has("outro")) ui.getFooter().hideChat();
            }
        });
    }

    @Override
    public void onHide() {
        logic.onHide();
        // Footer buttons are removed when leaving, matching the clear done in init.
        ui.getFooter().removeButtons();
    }

    @Override
    public void dispose() {
        logic.dispose();
        // The reuse key is dropped from the shared game data when this screen goes away.
        main.getGame().getGameData().remove("reuse");
    }
}
