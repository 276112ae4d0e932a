package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

/**
 * Base for all games. Every hook has a do-nothing default, so subclasses override only what they
 * use.
 */
public class GameLogic {
	/** Icon for player 1 as represented in atlas */
	public String icon1 = "user";
	/** Icon for player 2 as represented in atlas */
	public String icon2 = "user";
	/** Color for player 1's icon */
	public Color color1 = new Color(UI.COLOR_PLAYER1);
	/** Color for player 2's icon */
	public Color color2 = new Color(UI.COLOR_PLAYER2);
	/** If the score should be shown */
	public boolean showScore = true;
	public boolean forceExtend = false;

	//Game members
	protected Game game;
	protected JsonValue gameData;
	protected Data data;
	protected UI ui;
	protected TweenManager tweens;
	protected Stage stage;
	/** The amount of extended space */
	protected float extend;

	/**
	 * Must run before any method that reads game, gameData, ui or stage.
	 */
	public void init(Game game, Data data, UI ui, TweenManager tweens) {
		this.game = game;
		// Only the "data" child of the game data is kept; subclasses read their board state from
		// it.
		this.gameData = game.getGameData().get("data");
		this.data = data;
		this.ui = ui;
		this.tweens = tweens;
		// Games add their actors to the screen stage.
		this.stage = ui.getScreenStage();
	}

	public void resetExtend() {
		this.extend = 0;
	}

	/** @param extend The amount of extended space */
	public void setExtend(float extend) {
		this.extend = extend;
	}

	/** @return The amount of extended space */
	public float getExtend() {
		return this.extend;
	}

	/** @return Additional extend amount */
	public float getExtraExtend() {
		// The default adds no extra extend.
		return 0;
	}

	/**
	 * @param score The player's score
	 * @param gameData The game's data
	 * @param playerIndex The player's index
	 * @param footer The footer in which the score will be set
	 * @param game The current game
	 * @return What to set the score label to */
	public String getScore1(int score, JsonValue gameData, int playerIndex, Footer footer, Game game) {
		return Integer.toString(score);
	}

	/**
	 * @param score The player's score
	 * @param gameData The game's data
	 * @param playerIndex The player's index
	 * @param footer The footer in which the score will be set
	 * @param game The current game
	 * @return What to set the score label to */
	public String getScore2(int score, JsonValue gameData, int playerIndex, Footer footer, Game game) {
		return Integer.toString(score);
	}

	/**
	 * @param playerIndex The player's index
	 * @param iconMargin The icon's margin relative to the player card size
	 * @param data The data POJO
	 * @param game The current game
	 * @return A custom icon for the given player, or null for the default icon */
	public Actor getPlayerIcon(int playerIndex, float iconMargin, Data data, Game game) {
		return null;
	}

	/**
	 * @param game The game object. Use to query for information
	 * @param data Atlas and localisation object
	 * @param ui The UI object */
	public void construct(Game game, Data data, UI ui) {}

	public void dispose() {}

	/** @param batch The batch to draw to */
	public void draw(SpriteBatch batch) {}

	/**
	 * By default no touch is handled, and each touch method returns false.
	 */
	public boolean touchDown(int screenX, int screenY) {
		return false;
	}

	public boolean touchDragged(int screenX, int screenY) {
		return false;
	}

	public boolean touchUp(int screenX, int screenY) {
		return false;
	}

	public void onShow() {}

	public void onShown(Util.Callback callback) {}

	public void onHide() {}

	/** @param ended If the game ended with this turn */
	public void onEndTurn(boolean ended) {}

	/** @param extend The amount of extend */
	public void onExtend(float extend) {}

	/**
	 * @param gameWidth The available width for this game
	 * @param gameHeight The available height for this game
	 * @param boardResize If true content inside this game stage should also be rebuilt */
	public void resize(float gameWidth, float gameHeight, boolean boardResize) {}

	/** @param x The new X */
	public void setX(float x) {}

	/** @return The current X */
	public float getX() {
		// The default reports 0 because it keeps no position.
		return 0;
	}

	/**
	 * @param x The new X
	 * @param y The new Y */
	public void setPosition(float x, float y) {}
}
