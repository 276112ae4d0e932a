/*
 * Platform bridge that the shared code calls for native services: notifications, tokens and
 * badges, sharing, banner, interstitial and rewarded ads with consent and COPPA and
 * personalization switches, tracking authorization, analytics events and screens, and review
 * prompts. Most results arrive asynchronously through Util callback types rather than return
 * values.
 */
package com.talvemex.gamefunnel;

public interface IFirebase {

    void onData(Util.DataCallback dataCallback);

    String getSystemLanguage();

    void share(final String code, final Util.Callback callback, final int colorPrimary, final int colorPrimaryDark, int bgColor, final int textColor);

    void setBadge(final int number);
    void clearNotifications();
    void onPermission(final Util.DataCallback dataCallback);
    void getToken(final Util.TokenCallback tokenCallback);
    void onTokenRefresh(final Util.TokenCallback tokenCallback);

    void launchMediationTest();
    void checkAdConsent(Util.AdConsentCallback callback);

    void showBanner(Util.AdCallback callback, final boolean bottom);
    void hideBanner(final boolean hide);
    void prepareBanner();
    void cancelBanner();

    void showInterstitial(Util.AdCallback callback);
    void prepareInterstitial(final boolean auto);
    void cancelInterstitial();

    void showRewarded(Util.RewardedAdCallback callback);
    void prepareRewarded(final boolean auto);
    void cancelRewarded();

    /**
     * Each enable setter is paired with a getter that reports the current setting.
     */
    void enableCoppaAds(final boolean enabled);
    boolean getCoppaAdsEnabled();

    void enablePersonalAds(final boolean enabled);
    boolean getPersonalizedAdsEnabled();
    boolean useTrackingAuthorization();
    void requestTrackingAuthorization(Util.TrackingAuthorizationCallback callback);
    void getTrackingAuthorized(Util.TrackingAuthorizationCallback callback);
    void trackEvent(final String code);
    void trackScreen(final String code);

    void enableAnalytics(final boolean enabled);

    void requestReview(final Util.Callback callback);
    void openSystemNotificationSettings();
}
