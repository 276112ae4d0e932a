/*
 * Shows the hourly-move screen: a countdown of minutes until the next hourly game, a button that
 * asks the server for the next game and opens it, and a button that opens the hourly reward
 * screen. prepare loads the remaining time and the played flag from the "hourly" endpoint, seeds
 * minutesLeft and starts a tween that ticks the countdown and reschedules itself. Each button's
 * alpha doubles as its enabled state: prepare and the tick write it, and the click handlers read
 * it. dispose kills the pending tick.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class HourlyMove extends Screen {

	private Table content;

	private Label leftLabel;
	private TextButton adBtn;
	private TextButton playBtn;
	private Label adLabel1, adLabel2;
	/**
	 * Holds the most recently scheduled tick, because each tick replaces it when it re-arms;
	 * dispose kills it to end the chain.
	 */
	private Tween timer;
	private TweenCallback updateLeft;
	/**
	 * Whole minutes shown in the countdown; prepare and the tick keep it between 1 and 60.
	 */
	private int minutesLeft;

	@Override
	public void init(final Main main, final UI ui, final Stage stage, final Data data, final TweenManager tweens, final JsonValue settings) {
		super.init(main, ui, stage, data, tweens, settings);
		
		id = UI.SCREEN.HOURLYMOVE;
		prevId = UI.SCREEN.HOME;
		
		title = "hourlymove.title";
		
		content = new Table();
		content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
		
		Table pawnTable = new Table();
		
		Image pawn = new Image(data.atlas2.findRegion("pawnclock"));
		pawn.setScaling(Scaling.fit);
		pawn.getColor().a = 0.4f;
		pawnTable.add(pawn).pad(UI.MARGIN).grow().maxWidth((UI.getAppWidth() - UI.MARGIN*2) * 0.6f);
		pawnTable.row();
		
		Table left = new Table();
		left.pad(UI.MARGIN);
		// Placeholder text until prepare writes the real countdown.
		leftLabel = ui.createLabel("?", UI.STYLE.BLACK_40, false);
		leftLabel.setAlignment(Align.center);
		left.add(leftLabel);
		left.row();
		
		Label label = ui.createLabel(data.getString("hourlymove.content8"), UI.STYLE.BLACK_15_BOLD, false);
		label.setAlignment(Align.center);
		left.add(label);
		
		pawnTable.add(left).growX().padTop(UI.MARGIN);
		
		content.add(pawnTable).pad(UI.MARGIN).grow().padBottom(UI.MARGIN*5);
		content.row();
		
		label = ui.createLabel(data.getString("hourlymove.content"), UI.STYLE.BLACK_20_BOLD, true);
		label.setAlignment(Align.center);
		content.add(label).expandX().fill().padTop(UI.MARGIN);
		content.row();
		label = ui.createLabel(data.getString("hourlymove.content2"), UI.STYLE.BLACK, true);
		label.setAlignment(Align.center);
		content.add(label).expandX().fill().padTop(UI.MARGIN * 0.5f);
		content.row();
		playBtn = ui.createTextButton(data.getString("hourlymove.btn_next"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// An alpha other than 1 means the button was dimmed, which prepare does when this
				// hour's game is already played, so the click only shows an error.
				if (playBtn.getColor().a != 1) {
					ui.showError(data.getString("hourlymove.error_play"));
					return;
				}
				ui.animateButton(playBtn, true);
				
				// On failure the user is sent home and the error appears once that screen is set.
				// On success the server's "next" id, or null when it is absent, is stored on the
				// shared game before the init screen opens.
				data.api("hourly/next", null, false, new Data.ApiResponseListener() {
					@Override
					public void onResponse(int status, JsonValue root) {
						if (status != 1) {
							ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
								@Override
								public void callback() {
									ui.showError(data.getString("error.data_fail"));
								}
							});
							return;
						}
						
						com.talvemex.gamefunnel.Game game = main.getGame();
						if (root.has("next")) {
							game.id = root.getString("next");
						} else {
							game.id = null;
						}
						
						ui.setScreen(UI.SCREEN.INITHOURLYGAME, null);
					}
				});
			}
		}, false);
		content.add(playBtn).padTop(UI.MARGIN).growX();
		content.row();
		
		adLabel1 = ui.createLabel(data.getString("hourlymove.content3"), UI.STYLE.BLACK_20_BOLD, true);
		adLabel1.setAlignment(Align.center);
		content.add(adLabel1).expandX().fill().padTop(UI.MARGIN * 2);
		content.row();
		adLabel2 = ui.createLabel(data.getString("hourlymove.content4"), UI.STYLE.BLACK, true);
		adLabel2.setAlignment(Align.center);
		content.add(adLabel2).expandX().fill().padTop(UI.MARGIN * 0.5f);
		content.row();
		adBtn = ui.createTextButton(data.getString("hourlymove.btn_ad"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The ad button is dimmed in the last five minutes of the countdown, so the reward
				// screen cannot be opened then.
				if (adBtn.getColor().a != 1) {
					ui.showError(data.getString("hourlymove.error_ad"));
					return;
				}
				ui.animateButton(adBtn, true);
				
				ui.setScreen(UI.SCREEN.HOURLYREWARD, null);
			}
		}, false);
		content.add(adBtn).padTop(UI.MARGIN).growX();
		content.row();
		
		label = ui.createLabel(data.getString("hourlymove.content7"), UI.STYLE.BLACK_10, true);
		label.getColor().a = 0.5f;
		label.setAlignment(Align.center);
		content.add(label).expandX().fill().padTop(UI.MARGIN * 0.5f);
		content.row();
		
		stage.addActor(content);
		
		// timer
		updateLeft = new TweenCallback() {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				// Reaching zero starts a new hour: the count wraps to 60 and the play button is
				// re-enabled. For example, 1 becomes 0, then 60, and the label reads "60 minutes".
				minutesLeft--;
				if (minutesLeft <= 0) {
					minutesLeft = 60;
					playBtn.getColor().a = 1;
				}
				leftLabel.setText(minutesLeft + " " + data.getString(minutesLeft == 1 ? "minute" : "minutes"));
				// The ad button is dimmed whenever five or fewer minutes remain.
				adBtn.getColor().a = minutesLeft <= 5 ? 0.25f : 1;
				// Re-arms itself 60 units later and stores the new tween in timer so dispose can
				// stop it.
				timer = Tween.call(updateLeft).delay(60).start(tweens);
			}
		};
	}

	@Override
	public void prepare(final Util.Callback callback) {
		// The callback runs only on success; on failure the screen switches home instead and the
		// callback is never called.
		data.api("hourly", null, false, new Data.ApiResponseListener() {
			@Override
			public void onResponse(int status, JsonValue root) {
				if (status != 1) {
					ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
						@Override
						public void callback() {
							ui.showError(data.getString("error.data_fail"));
						}
					});
					return;
				}
				
				int left = root.getInt("left");
				// left is in milliseconds, and the partial minute rounds up. For example, left =
				// 125000 gives 2.08, truncated to 2, plus 1 = 3 minutes. left = 3600000 gives 61,
				// which is capped to 60.
				minutesLeft = (int) (left / 1000f / 60f) + 1;
				if (minutesLeft > 60) minutesLeft = 60;
				leftLabel.setText(minutesLeft + " " + data.getString(minutesLeft == 1 ? "minute" : "minutes"));
				adBtn.getColor().a = minutesLeft <= 5 ? 0.25f : 1;
				// The first tick waits only for the rest of the current minute, so later 60-unit
				// ticks line up with minute boundaries. For left = 125000 that is 125000 % 60000 =
				// 5000 ms, or 5 seconds, after which 2 whole minutes remain.
				timer = Tween.call(updateLeft).delay((int) (left % 60000 / 1000f)).start(tweens);
				
				// Once this hour's game is played, the ad texts switch to their played variants
				// and the play button is dimmed.
				boolean played = root.getInt("played") == 1;
				adLabel1.setText(data.getString(played ? "hourlymove.content5" : "hourlymove.content3"));
				adLabel2.setText(data.getString(played ? "hourlymove.content6" : "hourlymove.content4"));
				playBtn.getColor().a = played ? 0.25f : 1;
				
				if (callback != null) callback.callback();
			}
		});
		
	}

	/**
	 * Position and size all go to content, the single actor this screen adds to the stage.
	 */
	@Override
	public void setPosition(float x, float y) {
		content.setPosition(x, y);
	}

	@Override
	public void setX(float x) {
		content.setX(x);
	}

	@Override
	public float getX() {
		return content.getX();
	}

	@Override
	public void resize(float width, float height, boolean resize) {
		content.setSize(width, height);
	}

	@Override
	public void dispose() {
		if (timer != null) timer.kill();
		content.remove();
	}

}
