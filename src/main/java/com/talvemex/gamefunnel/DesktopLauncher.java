/*
 * Runs the game through LWJGL3 and answers every platform service with a fixed result. Callbacks
 * that expect a result are called at once on the caller's thread: permission granted, no token,
 * unknown ad consent and tracking allowed. The two ad flags are only stored so their getters can
 * return them.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.Locale;

/**
 * Starts the game in a desktop window and is its IFirebase, as AndroidLauncher is on Android:
 * no ads (each ad call fails at once), no push, no badge; share puts the text on the clipboard.
 */
public class DesktopLauncher implements IFirebase {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GameFunnel");
        // A fixed portrait window of 1080 by 1920.
        config.setWindowedMode(1080, 1920);
        config.setResizable(false);
        config.disableAudio(true);
        new Lwjgl3Application(new Main(new DesktopLauncher(), false, Main.VERSION, false), config);
    }

    private boolean personalizedAdsEnabled, coppaAdsEnabled;

    /**
     * No push data ever arrives, so Data's refresh on push never runs here.
     */
    public void onData(Util.DataCallback dataCallback) {}

    public String getSystemLanguage() {
        // The lowercased locale, such as "nl_nl", which Data's startsWith("nl") test reads as
        // Dutch.
        return Locale.getDefault().toString().toLowerCase();
    }

    public void share(String code, Util.Callback callback, int colorPrimary, int colorPrimaryDark, int bgColor, int textColor) {
        // The callback is not called.
        Gdx.app.getClipboard().setContents(code);
    }

    public void setBadge(int number) {}
    public void clearNotifications() {}

    public void onPermission(Util.DataCallback dataCallback) {
        // Code 1, so Data.permission stays true.
        dataCallback.callback(1, null);
    }

    public void getToken(Util.TokenCallback tokenCallback) {
        // A null token, so Data sends none to the server.
        tokenCallback.onToken(null);
    }

    public void onTokenRefresh(Util.TokenCallback tokenCallback) {}
    public void launchMediationTest() {}

    public void checkAdConsent(Util.AdConsentCallback callback) {
        // Unknown status, outside the EEA, with no providers.
        callback.callback(Util.AdConsentCallback.STATUS.UNKNOWN, false, new String[0]);
    }

    public void showBanner(Util.AdCallback callback, boolean bottom) {
        // Reports failure at once, so no banner is ever shown.
        callback.onAdFailed();
    }

    public void hideBanner(boolean hide) {}
    public void prepareBanner() {}
    public void cancelBanner() {}

    public void showInterstitial(Util.AdCallback callback) {
        callback.onAdFailed();
    }

    public void prepareInterstitial(boolean auto) {}
    public void cancelInterstitial() {}

    public void showRewarded(Util.RewardedAdCallback callback) {
        callback.onAdFailed();
    }

    public void prepareRewarded(boolean auto) {}
    public void cancelRewarded() {}

    public void enableCoppaAds(boolean enabled) {
        coppaAdsEnabled = enabled;
    }

    public boolean getCoppaAdsEnabled() {
        return coppaAdsEnabled;
    }

    public void enablePersonalAds(boolean enabled) {
        personalizedAdsEnabled = enabled;
    }

    public boolean getPersonalizedAdsEnabled() {
        return personalizedAdsEnabled;
    }

    public boolean useTrackingAuthorization() {
        return false;
    }

    public void requestTrackingAuthorization(Util.TrackingAuthorizationCallback callback) {
        // Always granted.
        callback.callback(true);
    }

    public void getTrackingAuthorized(Util.TrackingAuthorizationCallback callback) {
        callback.callback(true);
    }

    public void trackEvent(String code) {}
    public void trackScreen(String code) {}
    public void enableAnalytics(boolean enabled) {}

    public void requestReview(Util.Callback callback) {
        // Runs the callback at once when one is given.
        if (callback != null) callback.callback();
    }

    public void openSystemNotificationSettings() {}
}
