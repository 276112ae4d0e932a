/*
 * Shows the result screen after an hourly game: the game's icon, name and chosen variables, a won,
 * lost or draw line, and one panel per side. Each panel holds that side's player count, score,
 * sample usernames and move count, all read from the shared game and its "hourlyoutro" stats. When
 * shown, the screen requests a banner ad. The ad being shown or failing, or a 30-unit timeout
 * tween, calls onNext, which arms the header's right arrow to return to the hourly-move screen.
 * bannerCancel holds that timeout and is killed in onNext, onHide and dispose so it cannot fire
 * later.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class HourlyOutro extends Screen {

	private Table table;
	private Table buttons;
	/**
	 * Pending timeout that cancels the banner if no ad event arrives; null when none is pending.
	 */
	private Tween bannerCancel;
	
	@Override
	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue settings) {
		super.init(main, ui, stage, data, tweens, settings);
		
		id = UI.SCREEN.OUTROHOURLY;
		prevId = UI.SCREEN.HOME;
		
		title = "hourlymove.outro.title";
		
		table = new Table();
		stage.addActor(table);
		
		final com.talvemex.gamefunnel.Game game = main.getGame();
		final GameLogic logic = game.getLogic();
		
		final JsonValue gameData = game.getGameData();
		
		// One drawable is shared as the background of both player panels.
		final RoundedRectangle bg = new RoundedRectangle(data.atlas);
		bg.setColor(1,1,1, Header.CLOSED_ALPHA);
		
		// game icon
		final String type = game.getType();
		Container container = new Container();
		container.prefSize(UI.getAppWidth() * 0.3f);
		
		Image icon = new Image(ui.getGameIconRegion(game.getType()));
		icon.setColor(Color.BLACK);
		icon.setScaling(Scaling.fit);
		container.setActor(icon);
		
		Table details = new Table();
		
		details.add(container).expandX().fillX();
		details.row();

		// game name
		details.add(ui.createLabel(data.getGameName(type), UI.STYLE.BLACK_40)).colspan(2).expandX().padTop(UI.MARGIN);
		
		// game variables
		JsonValue vars = gameData.get("vars");
		Array<String> list = new Array<String>();
		for (int i = 0; i < vars.size; i++) {
			JsonValue var = vars.get(i);
			
			// Each var's display text is its label string, falling back to its option string when
			// the label is empty. A "-" result leaves the var out, and the kept texts are joined
			// with commas in lowercase.
			String s = data.getString("game." + type + ".vars." + var.name + ".labels." + var.asString());
			if (s.isEmpty()) {
				s = data.getString("game." + type + ".vars." + var.name + ".opts." + var.asString());
			}
			
			if (!s.equals("-")) list.add(s);
		}
		
		if (!list.isEmpty()) {
			
			details.row();
			Label label = ui.createLabel(list.toString(", ").toLowerCase().toLowerCase(), UI.STYLE.BLACK_15_BOLD, true);
			label.setAlignment(Align.center);
			details.add(label).colspan(2).expandX().fillX().padLeft(UI.MARGIN).padRight(UI.MARGIN);
			
		}

		
		// hourly stats
		JsonValue stats = gameData.get("hourlyoutro");
		// users1 and users2 are the player counts per side. user1 and user2 are the move counts
		// shown in each panel, and the username arrays feed the sample names.
		int users1 = stats.getInt("users1");
		int users2 = stats.getInt("users2");
		int color1 = stats.getInt("user1");
		int color2 = stats.getInt("user2");
		String[] list1 = stats.get("usernames1").asStringArray();
		String[] list2 = stats.get("usernames2").asStringArray();
		
		table.add(new Container()).expandY();
		table.row();
		table.add(details).colspan(2).expandX().fillX();
		
		table.row();
		table.add(new Container()).expandY();
		table.row();
		// Equal scores count as a draw before won is checked; onShow picks the background colors
		// in the same order.
		table.add(ui.createLabel(data.getString(game.score1 == game.score2 ? "hourlymove.outro.draw" : (game.won ? "hourlymove.outro.won" : "hourlymove.outro.lost")), UI.STYLE.BLACK_20)).colspan(2).padTop(UI.MARGIN).padBottom(UI.MARGIN);
		table.row();
		table.add(new Container()).expandY();
		table.row();
		table.add(createPlayer(1, users1, ui, data, game.score1, bg, game, logic.icon1, logic.color1, color1, list1)).growX();

		
		table.row();
		table.add(createPlayer(2, users2, ui, data, game.score2, bg, game, logic.icon2, logic.color2, color2, list2)).growX().padTop(UI.MARGIN);
		
		// buttons
		table.row();
		buttons = new Table();
		// The buttons row is added only when game.moved is false.
		if (!game.moved) {
			table.add(buttons).expand().padTop(UI.MARGIN);
			table.row();
		}
		table.add(new Container()).expandY();

		table.row();
		table.add(new Container()).height((main.isTablet ? 90 : 50) * UI.DENSITY - UI.MARGIN).expandX().fillX().padTop(UI.MARGIN);
	}

	/**
	 * Builds one side's panel: an icon, then a name column with the player count, the score when
	 * the game logic shows scores, and up to three usernames, then a right column with the move
	 * count.
	 */
	private Table createPlayer(int player, int users, UI ui, Data data, int score, RoundedRectangle bg, com.talvemex.gamefunnel.Game game, String icon, Color color, int status, String[] usernames) {
		float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
		
		Table table = new Table();
		table.pad(UI.MARGIN);
		table.setBackground(bg);
		
		Table nameTable = new Table();
		String s = users + " " + data.getString(users == 1 ? "player" : "players");
		if (game.getLogic().showScore) {
			s += " - " + score;
		}
		nameTable.add(ui.createLabel(s, UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).grow();
		
		// Names are joined only for lengths 1, 2 or 3; any other length leaves an empty line. With
		// three names and more than three users the list starts with the "including" string, so
		// users = 7 and [a, b, c] gives "including a, b and c", using the "and" string from data.
		s = "";
		if (usernames.length == 1) {
			s += usernames[0];
		}
		if (usernames.length == 2) {
			s += usernames[0] + " " + data.getString("and") + " " + usernames[1];
		} else if (usernames.length == 3) {
			s += (users > 3 ?  data.getString("including") + " " : "") + usernames[0] + ", " + usernames[1] + " " + data.getString("and") + " " + usernames[2];
		}
		
		Label label = ui.createLabel(s, UI.STYLE.BLACK_10, true);
		nameTable.row();
		nameTable.add(label).align(Align.left).grow();
		
		GameLogic logic = game.getLogic();
		// The game logic may supply its own icon actor; when it returns null, a user region tinted
		// with the side's color is used instead.
		Actor iconTable = logic.getPlayerIcon(player, size * 1.5f, data, game);
		if (iconTable != null) {
			table.add(iconTable).size(size * 1.5f);
		} else {
			Image iconImg = new Image(ui.getRegion(icon, "user"));
			iconImg.setColor(color);
			iconImg.setScaling(Scaling.fit);
			table.add(iconImg).size(size * 1.5f);
		}
		table.add(nameTable).spaceLeft(UI.MARGIN).grow();
		
		Table movesTable = new Table();
		movesTable.add(ui.createLabel(status + " " + data.getString(status == 1 ? "move" : "moves"), UI.STYLE.BLACK_15));
		movesTable.row();
		movesTable.add(ui.createLabel(data.getString("made"), UI.STYLE.BLACK_10)).right();
		table.add(movesTable).right();
		
		return table;
	}

	/**
	 * Kills any pending timeout so it cannot call this again, then clears the left icon and makes
	 * the right arrow open the hourly-move screen.
	 */
	private void onNext() {
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}
		
		Header header = ui.getHeader();
		header.setLeftIcon(Header.ICON.NONE, false);
		header.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
		header.setRightAction(new Util.Callback() {
			@Override
			public void callback() {
				ui.setScreen(UI.SCREEN.HOURLYMOVE, null);
			}
		});
	}
	
	@Override
	public void onShown() {
		// show ad
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				main.getFirebase().showBanner(new Util.AdCallback() {
					@Override
					public void onAdShown() {
						onNext();
					}
					
					@Override
					public void onAdFailed() {
						onNext();
					}
					
					@Override
					public void onAdClosed() {
					}
				}, true);	
			}
		});
		
		// Starts a 30-unit timeout. If it fires first, the banner is cancelled and onNext runs,
		// both posted back to the app thread.
		if (bannerCancel != null) bannerCancel.kill();
		bannerCancel = Tween.call(new TweenCallback() {
			@Override
			public void onEvent(int arg0, BaseTween<?> arg1) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						bannerCancel = null;
						main.getFirebase().cancelBanner();
						onNext();
					}
				});
			};
		}).delay(30).start(tweens);
	}
	
	@Override
	public void onShow() {
		Header header = ui.getHeader();
		header.setLeftIcon(Header.ICON.COG, false);
		
		com.talvemex.gamefunnel.Game game = main.getGame();
		if (game.score1 == game.score2) {
			ui.setColor(UI.COLOR_DRAW_TOP, UI.COLOR_DRAW_BOTTOM);
		} else if (game.won) {
			ui.setColor(UI.COLOR_WON_TOP, UI.COLOR_WON_BOTTOM);
		} else {
			ui.setColor(UI.COLOR_LOST_TOP, UI.COLOR_LOST_BOTTOM);
		}
		
		// Deferred so the buttons have laid out their widths. With two or more buttons, every cell
		// is set to the widest one and the table is laid out again, so widths of 120 and 180 both
		// become 180.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				SnapshotArray<Actor> actors = buttons.getChildren();
				if (actors.size <= 1) return;
				
				float width = 0;
				for (Actor actor : actors) {
					if (actor.getWidth() > width) width = actor.getWidth();
				}
				for (Actor actor : actors) {
					buttons.getCell(actor).width(width);
				}
				buttons.layout();
			}
		});
	}

	@Override
	public void onHide() {
		// Stops the timeout so it cannot cancel a banner or change the header after the screen
		// leaves, then hides the banner on the app thread.
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				main.getFirebase().hideBanner(true);
			}
		});
	}
	
	@Override
	public void resize(float width, float height, boolean animate) {
		table.setSize(width, height);
	}

	@Override
	public void setX(float x) {
		table.setX(x);
	}

	@Override
	public float getX() {
		return table.getX();
	}

	@Override
	public void setPosition(float x, float y) {
		table.setPosition(x, y);
	}

	@Override
	public void dispose() {
		// Kills the timeout, removes the layout from the stage, and updates the background color
		// after onShow set the outcome colors.
		if (bannerCancel != null) {
			bannerCancel.kill();
			bannerCancel = null;
		}
		
		table.remove();
		
		data.updateBackgroundColor();
	}

}
