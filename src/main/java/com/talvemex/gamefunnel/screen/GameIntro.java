/*
 * Builds the pre-game intro screen: an animated game icon, the game's name, its chosen variables,
 * a line saying who starts, and one stats card per player, all stacked in one full-size table with
 * spacers between them. The content comes from the game's "intro" JSON block, which is dropped
 * once the cards are built. When the screen is shown, the icon pulses without end and a banner ad
 * is requested. A shown ad, a failed ad or a delayed timeout each lead to onNext, which sets the
 * header's right arrow to move on to game setup. Hiding and disposing kill the pending timeout.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class GameIntro extends Screen {

	private Table table;
	private Image iconImage;
	/**
	 * Endless pulse animation on the icon, started in onShown and killed in dispose.
	 */
	private Timeline iconTimeline;
	/**
	 * Pending timeout that cancels the banner and advances the screen, or null when none is
	 * scheduled; each path that ends the wait kills it first so it cannot fire later.
	 */
	private Tween bannerCancel;

	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tween, JsonValue res) {
		super.init(main, ui, stage, data, tween, res);

		id = UI.SCREEN.INTROGAME;
		prevId = UI.SCREEN.HOME;
		title = "intro.title";

		table = new Table();
		stage.addActor(table);

		final com.talvemex.gamefunnel.Game game = main.getGame();
		final GameLogic logic = game.getLogic();
		final JsonValue gameData = game.getGameData();
		// Both stat blocks are read here, before the "intro" node is removed at the end of init.
		final JsonValue playerData = gameData.get("intro").get("player");
		final JsonValue oppData = gameData.get("intro").get("opp");

		RoundedRectangle bg = new RoundedRectangle(data.atlas);
		bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);

		Container iconContainer = new Container();
		iconContainer.prefSize(UI.getAppWidth() * 0.3f);
		iconImage = new Image(ui.getGameIconRegion(game.getType()));
		iconImage.setColor(Color.BLACK);
		iconImage.setScaling(Scaling.fit);
		iconContainer.setActor(iconImage);

		String gameType = game.getType();
		Table gameTable = new Table();
		gameTable.add(iconContainer).expandX().fillX();
		gameTable.row();
		gameTable.add(ui.createLabel(data.getGameName(gameType), UI.STYLE.BLACK_40))
			.colspan(2).expandX().padTop(UI.MARGIN);

		// Each game variable is shown by its localized label, falling back to its option text when
		// the label key gives an empty string, and a text of "-" hides it; for example two vars
		// giving "Hard" and "Fast" become the centred line "hard, fast".
		JsonValue gameVars = gameData.get("vars");
		Array<String> varsText = new Array<String>();
		for (int i = 0; i < gameVars.size; i++) {
			JsonValue var = gameVars.get(i);
			String name = var.name;
			String value = var.asString();

			String text = data.getString("game." + gameType + ".vars." + name + ".labels." + value);

			if (text.isEmpty()) {
				text = data.getString("game." + gameType + ".vars." + name + ".opts." + value);
			}

			if (!text.equals("-")) {
				varsText.add(text);
			}
		}

		if (!varsText.isEmpty()) {
			gameTable.row();
			Label varsLabel = ui.createLabel(varsText.toString(", ").toLowerCase(), UI.STYLE.BLACK_15_BOLD, true);
			varsLabel.setAlignment(Align.center);
			gameTable.add(varsLabel).colspan(2).expandX().fillX().padLeft(UI.MARGIN).padRight(UI.MARGIN);
		}

		// Empty containers that expand vertically act as spacers, sharing the leftover height
		// between the blocks.
		table.add(new Container()).expandY();
		table.row();
		table.add(gameTable).colspan(2).expandX().fillX();
		table.row();
		table.add(new Container()).expandY();
		table.row();
		// The starting line depends on game.index: 1 means the local player starts, otherwise the
		// opponent's name replaces %1.
		table.add(ui.createLabel(game.index == 1 ? data.getString("intro.player_start") :
				data.getString("intro.opponent_start").replace("%1", game.name2), UI.STYLE.BLACK_20))
			.colspan(2).padTop(UI.MARGIN).padBottom(UI.MARGIN);
		table.row();
		table.add(new Container()).expandY();
		table.row();
		// The local player's card uses icon1 and color1 when game.index is 1 and icon2 and color2
		// otherwise, and the opponent's card takes the other pair; name suffixes come from
		// data.king and data.rank here and from game.king2 and game.rank2 below.
		table.add(
			createPlayer(ui, data, 1, game.name1 + (
				data.king ? " †" : data.rank == 2 ? " ¶" : data.rank == 3 ? " Å" : ""),
				game.getType(), playerData.getInt("won"), playerData.getInt("lost"),
				playerData.getInt("draw"), bg, game.index == 1 ? logic.icon1 : logic.icon2,
				game.index == 1 ? logic.color1 : logic.color2, game, logic)
			).expandX().fillX();
		table.row();
		table.add(
			createPlayer(ui, data, 2, game.name2 + (
				game.king2 ? " †" : game.rank2 == 2 ? " ¶" : game.rank2 == 3 ? " Å" : ""),
				game.getType(), oppData.getInt("won"), oppData.getInt("lost"),
				oppData.getInt("draw"), bg, game.index == 1 ? logic.icon2 : logic.icon1,
				game.index == 1 ? logic.color2 : logic.color1, game, logic)
			).expandX().fillX().padTop(UI.MARGIN);
		table.row();
		table.add(new Container()).expandY();
		table.row();
		// Fixed-height bottom spacer, taller on tablets, reduced by one margin to allow for its
		// top padding.
		table.add(new Container()).height((main.isTablet ? 90 : 50) * UI.DENSITY - UI.MARGIN)
			.expandX().fillX().padTop(UI.MARGIN);

		/* Remove unused data */
		gameData.remove("intro");
	}

	/**
	 * Builds one player's card: icon and name with a games-played summary on top, won, lost and
	 * drawn counts with icons below, and a percentage column on the right. The percentage is wins
	 * minus losses over all games, rounded; for example 6 won, 2 lost and 2 drawn gives
	 * (6-2)/10*100 = 40.
	 */
	private Table createPlayer(UI ui, Data data, int index, String name, String type, int won, int lost, int drawn, RoundedRectangle bg, String icon, Color iconColor, com.talvemex.gamefunnel.Game game, GameLogic logic) {
		int total = won + lost + drawn;
		float perc = Math.round((won - lost) / (float) total * 100);

		float iconSize = Header.CLOSED_HEIGHT - (Header.ICON_MARGIN * 2);
		float thumbIconSize = iconSize * 0.6f;

		final JsonValue gameData = game.getGameData();
		// When an "outro" block is present, that side's "add" value is subtracted from the shown
		// percentage, so with add 5 the 40 above shows as 35.
		if (gameData.has("outro")) {
			int pAdd = gameData.get("outro").get("player").getInt("add");
			int oAdd = gameData.get("outro").get("opp").getInt("add");

			if (index == 1) {
				perc -= pAdd;
			} else {
				perc -= oAdd;
			}
		}

		Table content = new Table();
		content.pad(UI.MARGIN);
		content.setBackground(bg);

		Table left = new Table();

		Container percRight = new Container();

		Table userTable = new Table();
		userTable.add(ui.createLabel(name, UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).grow();
		// With zero games the never-played text is used; otherwise %1 is the count, %2 the game
		// name and %3 the word for game, singular only when the total is 1.
		Label statsLabel = ui.createLabel(total == 0 ?
				data.getString("intro.never_played").replace("%1", data.getGameName(type))
				: data.getString("intro.played").replace("%1", Integer.toString(total))
					.replace("%2", data.getGameName(type))
					.replace("%3", data.getString(total == 1 ? "game.singular" : "game.plural")),
				UI.STYLE.BLACK_15, true);
		userTable.row();
		userTable.add(statsLabel).align(Align.left).grow();

		Table userContentTable = new Table();

		// The card for index 1 gets 1 when game.index is 1, else 2; the card for index 2 gets the
		// opposite, and colorSwap then flips the result, so index 2 with game.index 1 gives 2, or
		// 1 when colorSwap is set.
		int iconIndex = index == 1 ? (game.index == 1 ? 1 : 2) : index;
		if (index == 2) iconIndex = (game.index == 1 ? 2 : 1);
		if (game.colorSwap) iconIndex = iconIndex == 1 ? 2 : 1;

		// The game logic may supply its own icon actor; when it returns null, a tinted user image
		// from the given icon set is used at the same size.
		Actor actor = logic.getPlayerIcon(iconIndex, iconSize * 1.5f, data, game);
		if (actor != null) {
			userContentTable.add(actor).size(iconSize * 1.5f);
		} else {
			Image userIcon = new Image(ui.getRegion(icon, "user"));
			userIcon.setColor(iconColor);
			userIcon.setScaling(Scaling.fit);
			userContentTable.add(userIcon).size(iconSize * 1.5f);
		}

		userContentTable.add(userTable).spaceLeft(UI.MARGIN).grow();

		// The name row spans all seven cells of the stats row below it.
		left.add(userContentTable).spaceBottom(UI.MARGIN * 0.5f).colspan(7).expandX().fill().padBottom(UI.MARGIN * 0.5f);

		left.row();

		TextureRegion winIconRegion = data.atlas.findRegion("thumbs_up");
		Image winIcon = new Image(winIconRegion);
		winIcon.setScaling(Scaling.fit);
		TextureRegion lossIconRegion = data.atlas.findRegion("thumbs_down");
		Image lossIcon = new Image(lossIconRegion);
		lossIcon.setScaling(Scaling.fit);
		TextureRegion drawIconRegion = data.atlas.findRegion("handshake");
		Image drawIcon = new Image(drawIconRegion);
		drawIcon.setScaling(Scaling.fit);

		Label wonLabel = ui.createLabel(Integer.toString(won), UI.STYLE.BLACK_15);
		Label lostLabel = ui.createLabel(Integer.toString(lost), UI.STYLE.BLACK_15);
		Label drawnLabel = ui.createLabel(Integer.toString(drawn), UI.STYLE.BLACK_15);
		// Each stat icon is thumbIconSize tall with its width scaled by the region's aspect ratio,
		// so a 40x32 region at height 24 gets width 30; the left pad equals the big icon plus its
		// spacing, which lines the counts up under the name.
		left.add(winIcon).width(thumbIconSize / (float) (winIconRegion.getRegionHeight()) * winIconRegion.getRegionWidth()).height(thumbIconSize)
			.spaceRight(UI.MARGIN * 0.5f).padLeft(iconSize * 1.5f + UI.MARGIN);
		left.add(wonLabel).spaceRight(UI.MARGIN);
		left.add(lossIcon).width(thumbIconSize / (float) (lossIconRegion.getRegionHeight()) * lossIconRegion.getRegionWidth()).height(thumbIconSize)
			.spaceRight(UI.MARGIN * 0.5f);
		left.add(lostLabel).spaceRight(UI.MARGIN);
		left.add(drawIcon).width(thumbIconSize / (float) (drawIconRegion.getRegionHeight()) * drawIconRegion.getRegionWidth()).height(thumbIconSize)
			.spaceRight(UI.MARGIN * 0.5f);
		left.add(drawnLabel).align(Align.left);
		// Trailing expanding cell keeps the counts packed to the left.
		left.add(new Container()).expandX().fill();

		/* Percentage */
		float perceWidth = ui.textWidth("-100%", UI.STYLE.BLACK_40);
		Label percLabel = ui.createLabel((int) perc + "%", UI.STYLE.BLACK_40);
		percLabel.setAlignment(Align.topRight);
		percRight.fill().align(Align.topRight);
		percRight.setActor(percLabel);

		content.add(left).expandX().fill();
		content.add(percRight).width(perceWidth).align(Align.right).padLeft(UI.MARGIN).align(Align.top);

		return content;
	}

	public void onShow() {
		// Shows the cog on the header's left while the intro is visible.
		ui.getHeader().setLeftIcon(Header.ICON.COG, false);
	}

	/**
	 * Ends the wait for the banner: kills the pending timeout so it cannot run again, clears the
	 * left header icon and sets the right arrow to open the game setup screen.
	 */
	private void onNext() {
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}

		final Header header = ui.getHeader();
		header.setLeftIcon(Header.ICON.NONE, false);
		header.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
		header.setRightAction(new Util.Callback() {
			public void callback() {
				ui.setScreen(UI.SCREEN.INITGAME, null);
			}
		});
	}

	public void onShown() {
		// Two half-second sine tweens on the icon, 0.05 up and then 0.05 back, repeated with no
		// end; the start callback centres the origin before the first change.
		iconTimeline = Timeline.createSequence();
		iconTimeline.push(
			Tween.to(iconImage, 2, 0.5f)
				.setCallback(new TweenCallback() {
					public void onEvent(int type, BaseTween<?> tween) {
						iconImage.setOrigin(Align.center);
					}
				}).setCallbackTriggers(TweenCallback.START)
				.ease(Sine.INOUT).targetRelative(0.05f)
		);
		iconTimeline.push(
			Tween.to(iconImage, 2, 0.5f)
				.ease(Sine.INOUT).targetRelative(-0.05f)
		);
		iconTimeline.repeat(-1, 0).start(tweens);

		// The banner request is posted to the render thread; a shown or a failed ad advances the
		// screen, a closed one does nothing.
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				main.getFirebase().showBanner(new Util.AdCallback() {
					public void onAdClosed() {}

					public void onAdShown() {
						onNext();
					}

					public void onAdFailed() {
						onNext();
					}
				}, true);
			}
		});

		// If no ad callback arrives, after a delay of 30 in the tween manager's time units the
		// banner is cancelled and the screen advances, again through the render thread.
		if (bannerCancel != null) bannerCancel.kill();
		bannerCancel = Tween.call(new TweenCallback() {
			public void onEvent(int i, BaseTween<?> baseTween) {
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						bannerCancel = null;
						main.getFirebase().cancelBanner();
						onNext();
					}
				});
			}
		}).delay(30).start(tweens);
	}

	/**
	 * Drops the pending timeout before hiding the banner, so it cannot advance a screen that is no
	 * longer shown.
	 */
	public void onHide() {
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}

		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				main.getFirebase().hideBanner(true);
			}
		});
	}

	/**
	 * Only the root table is sized and moved; all content is laid out inside it.
	 */
	public void resize(float width, float height, boolean animate) {
		table.setSize(width, height);
	}

	public void setX(float x) {
		table.setX(x);
	}

	public float getX() {
		return table.getX();
	}

	public void setPosition(float x, float y) {
		table.setPosition(x, y);
	}

	/**
	 * Stops both tweens before detaching the table from the stage.
	 */
	public void dispose() {
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}

		if (iconTimeline != null) iconTimeline.kill();

		table.remove();
	}

}
