/*
 * Screen with the NEXTGAME id that returns to HOME; it builds no widgets, and preparing it asks
 * the current game to check for its next game.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class GameNext extends Screen {

	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tween, JsonValue res) {
		super.init(main, ui, stage, data, tween, res);

		id = UI.SCREEN.NEXTGAME;
		prevId = UI.SCREEN.HOME;
	}

	public void prepare(Util.Callback callback) {
		main.getGame().checkNextGame();
	}

}
