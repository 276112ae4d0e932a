/*
 * Shows a rewarded ad as the price of stopping a game, and sends the quit request only when the
 * user counts as rewarded. init keeps its params, which must hold id, reason, block, report,
 * gameType and username, with description and reportReason optional. onShown requests the ad and
 * arms a timeout tween. The reward callback, an ad failure and the timeout all set rewarded, while
 * a plain close leaves it unchanged. onNext then posts games/quit and goes home with a success or
 * error message, or goes home with stop_game.fail.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class AdReward extends Screen {

    /**
     * Params from init, read in onNext for the request and the message; a missing required key
     * makes the getString, getInt or getBoolean call throw.
     */
    private JsonValue initData;
    /**
     * Only read in onNext, to choose between sending the quit request and showing stop_game.fail.
     */
    private boolean rewarded = false;
    /**
     * Pending timeout tween, or null when none is armed.
     */
    private Tween rewardCancel;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.ADREWARD;
        prevId = UI.SCREEN.HOME;
        title = "ad";

        initData = params;
    }

    private void onNext() {
        // Disarmed first so the timeout cannot start a second onNext after the ad has already
        // finished.
        stopCancelRewarded();

        Gdx.app.postRunnable(new Runnable() {
            @Override public void run() {
                if (rewarded) {
                    // The request copies the quit details from initData, adding description and
                    // reportReason only when they are present.
                    JsonValue content = new JsonValue(JsonValue.ValueType.object);
                    content.addChild("id", new JsonValue(initData.getString("id")));
                    content.addChild("reason", new JsonValue(initData.getInt("reason")));
                    if (initData.has("description")) content.addChild("description", new JsonValue(initData.getString("description")));
                    content.addChild("block", new JsonValue(initData.getBoolean("block")));
                    content.addChild("report", new JsonValue(initData.getBoolean("report")));
                    if (initData.has("reportReason")) content.addChild("reportReason", new JsonValue(initData.getString("reportReason")));

                    data.api("games/quit", content, true, new Data.ApiResponseListener() {
                        @Override public void onResponse(int returnValue, JsonValue response) {
                            // Return value 1 is success; any other value shows error.data_fail
                            // once the home screen is set.
                            if (returnValue == 1) {
                                ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                                    @Override public void callback() {
                                        // %1 becomes the game's display name for gameType, and %2
                                        // the username from initData.
                                        ui.showMessage(data.getString("message_success"), data.getString("stop_game.success").replace("%1", data.getGameName(initData.getString("gameType"))).replace("%2", initData.getString("username")));
                                    }
                                });
                            } else {
                                ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                                    @Override public void callback() {
                                        ui.showError(data.getString("error.data_fail"));
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // No reward, so no request is sent.
                    ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                        @Override public void callback() {
                            ui.showError(data.getString("stop_game.fail"));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onShown() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                main.getFirebase().showRewarded(new Util.RewardedAdCallback() {
                    @Override
                    public void onAdShown() {
                        // The ad is visible, so the timeout is disarmed.
                        stopCancelRewarded();
                    }

                    @Override
                    public void onAdClosed() {
                        // A close keeps whatever onAdReward set before it, so closing early leads
                        // to stop_game.fail.
                        ui.showLoader(false);
                        onNext();
                    }

                    @Override
                    public void onAdFailed() {
                        // A failed ad also sets rewarded, so the quit request is still sent.
                        rewarded = true;
                        ui.showLoader(false);
                        onNext();
                    }

                    @Override
                    public void onAdReward() {
                        rewarded = true;
                    }
                });
            }
        });

        // A timeout left from an earlier showing is killed before being replaced.
        if (rewardCancel != null) rewardCancel.kill();

        rewardCancel = Tween.call(new TweenCallback() {
            @Override public void onEvent(int type, BaseTween<?> source) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The timeout counts as rewarded, then cancels the pending ad before
                        // moving on.
                        rewarded = true;
                        rewardCancel = null;
                        main.getFirebase().cancelRewarded();
                        ui.showLoader(false);

                        onNext();
                    }
                });
            }
        }).delay(30).start(tweens);
    }

    /**
     * Kills and clears the timeout; does nothing when none is armed.
     */
    private void stopCancelRewarded() {
        if (rewardCancel != null) {
            rewardCancel.kill();
            rewardCancel = null;
        }
    }

    @Override
    public void onShow() {
        Header header = ui.getHeader();
        header.setLeftIcon(Header.ICON.NONE, false);
        header.setRightIcon(Header.ICON.NONE, false);
        ui.showLoader(true);
    }

    @Override
    public void onHide() {
        // Leaving the screen disarms the timeout so it cannot call onNext later.
        stopCancelRewarded();
    }

    @Override
    public void dispose() {
        stopCancelRewarded();
    }
}
