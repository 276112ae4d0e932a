/*
 * Sets up the screen that starts an hourly game: it records home as the screen to return to, and
 * on prepare asks the current game object to load with getGame(true).
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class HourlyGameInit extends Screen {
    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);

        id = UI.SCREEN.INITHOURLYGAME;
        // prevId marks home as the screen to return to.
        prevId = UI.SCREEN.HOME;
    }

    @Override
    public void prepare(Util.Callback callback) {
        com.talvemex.gamefunnel.Game game = main.getGame();
        game.getGame(true);
    }
}
