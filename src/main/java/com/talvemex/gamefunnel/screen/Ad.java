/*
 * Shows an interstitial ad behind a loader, then moves on to the pending game or back home. onShow
 * clears the header icons and turns the loader on. onShown requests the ad and, at the same time,
 * arms a tween that cancels the ad and moves on anyway after a delay of 30 on the shared
 * TweenManager. Whichever finishes first wins: each ad callback kills the timeout, and the timeout
 * acts only if it is still the tween held in interstitialCancel.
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

public class Ad extends Screen {

    /**
     * Pending timeout tween, or null when none is armed; the ad callbacks, the timeout itself,
     * onHide and dispose all clear it so a stale tween cannot act later.
     */
    private Tween interstitialCancel;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.AD;
        prevId = UI.SCREEN.HOME;
        title = "ad";
    }

    /**
     * Posted to the render thread so the screen change happens outside the ad or tween callback; a
     * game with an id is loaded through getGame, otherwise the user goes home.
     */
    private void onNext() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (main.getGame().id != null) {
                    main.getGame().getGame();
                } else {
                    ui.setScreen(UI.SCREEN.HOME, null);
                }
            }
        });
    }

    @Override
    public void onShown() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The ad request is posted so it starts on the render thread.
                main.getFirebase().showInterstitial(new Util.AdCallback() {
                    @Override
                    public void onAdShown() {
                        // Once the ad is visible the timeout must not cancel it; the loader stays
                        // on until the ad closes.
                        stopInterstitialCancel();
                    }

                    @Override
                    public void onAdClosed() {
                        stopInterstitialCancel();
                        ui.showLoader(false);
                        onNext();
                    }

                    @Override
                    public void onAdFailed() {
                        // A failed ad takes the same path as a closed one, so the user still
                        // leaves this screen.
                        stopInterstitialCancel();
                        ui.showLoader(false);
                        onNext();
                    }
                });
            }
        });

        // A timeout left from an earlier showing is killed before a new one replaces it.
        if (interstitialCancel != null) interstitialCancel.kill();

        interstitialCancel = Tween.call(new TweenCallback() {
            @Override public void onEvent(int type, final BaseTween<?> source) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a run queued by a tween that has since been killed or replaced,
                        // which can happen between the event and the posted runnable.
                        if (interstitialCancel != source) return;
                        interstitialCancel = null;
                        // The ad request is cancelled so an ad that loads late does not appear
                        // after the user has moved on.
                        main.getFirebase().cancelInterstitial();
                        ui.showLoader(false);

                        // Continue
                        onNext();
                    }
                });
            }
        }).delay(30).start(tweens);
    }

    @Override
    public void onShow() {
        Header header = ui.getHeader();
        header.setLeftIcon(Header.ICON.NONE, false);
        header.setRightIcon(Header.ICON.NONE, false);
        ui.showLoader(true);
    }

    private void stopInterstitialCancel() {
        if (interstitialCancel != null) {
            interstitialCancel.kill();
            interstitialCancel = null;
        }
    }

    @Override
    public void onHide() {
        // Leaving the screen disarms the timeout so it cannot call onNext from another screen.
        if (interstitialCancel != null) {
            interstitialCancel.kill();
            interstitialCancel = null;
        }
    }

    @Override
    public void dispose() {
        if (interstitialCancel != null) {
            interstitialCancel.kill();
            interstitialCancel = null;
        }
    }
}
