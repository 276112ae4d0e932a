/*
 * Screen with no widgets of its own, used while a game starts: init sets home as its back target,
 * and prepare triggers the load of main's game.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class GameInit extends Screen {

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.INITGAME;
        prevId = UI.SCREEN.HOME;
    }

    // Loads the game; the callback is not used here
    @Override
    public void prepare(Util.Callback callback) {
        main.getGame().getGame();
    }
}
