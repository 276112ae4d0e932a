/*
 * Drives AndroidLauncher under Robolectric. Each test sets up a fresh activity, calls one platform
 * hook (ads, consent, privacy switches, sharing, push tokens, notifications, badges), lets the
 * main looper run, then checks Android's shadowed state or the words that the Events callbacks
 * appended to log. Push data goes through MessagingService.onMessageReceived rather than the
 * launcher, so the tests also cover how the service hands it to a resumed or a paused activity.
 * Expected log strings fix the order of the callbacks, so one extra or missing callback changes
 * the whole string.
 */
package com.talvemex.gamefunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher's GL checks pass here through the EGLImpl double in the test sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /**
     * Kept so tests can pause, resume and deliver a new intent to the same activity.
     */
    private ActivityController<AndroidLauncher> controller;
    private AndroidLauncher launcher;
    /**
     * The launcher's root view: tests expect the game view at child 0 and the AdView banner at
     * child 1.
     */
    private ViewGroup layout;
    /**
     * Shadow of the system NotificationManager, used to read posted notifications and to switch
     * notifications on or off.
     */
    private ShadowNotificationManager notifications;
    // What the callbacks handed to the launcher were told, in order.
    private final StringBuilder log = new StringBuilder();
    /**
     * One instance serves as every callback type, and all of them write to log.
     */
    private final Events events = new Events();

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so each test begins with a
        // resumed launcher.
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        notifications = shadowOf(launcher.getSystemService(NotificationManager.class));
    }

    /**
     * Runs main-looper tasks that are due within one second of fake time; async launcher requests
     * report only after this.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Arguments alternate key, value; the data goes to a newly set-up service, and the idle that
     * follows lets posted work reach the launcher.
     */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
        idle();
    }

    @Test
    public void launchShowsGameViewWithHiddenBannerAndCreatesChannel() {
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(layout.getChildAt(1) instanceof AdView);
        // The banner starts hidden until showBanner asks for it.
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, launcher.getSystemService(NotificationManager.class).getNotificationChannel("gamefunnel").getImportance());
    }

    @Test
    public void bannerSlidesInAndOut() {
        View banner = layout.getChildAt(1);
        launcher.showBanner(events, true);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        launcher.hideBanner(true);
        idle();
        // hideBanner logs nothing, so the log still holds a single shown.
        assertEquals(View.GONE, banner.getVisibility());
        // a cancelled show stays hidden when its load completes
        launcher.showBanner(events, true);
        // Cancelling before the looper runs means the later load completion neither shows the
        // banner nor logs shown.
        launcher.cancelBanner();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("shown ", log.toString());
    }

    @Test
    public void interstitialAndRewardedRunFromLoadToClose() {
        launcher.showInterstitial(events);
        idle();
        launcher.showRewarded(events);
        idle();
        // Within one idle each ad runs to its end: interstitial logs shown closed, rewarded logs
        // shown reward closed.
        assertEquals("shown closed shown reward closed ", log.toString());
        launcher.showInterstitial(events);
        launcher.cancelInterstitial();
        launcher.showRewarded(events);
        launcher.cancelRewarded();
        idle();
        // Both shows are cancelled before idling, so nothing is added to the log.
        assertEquals("shown closed shown reward closed ", log.toString());
    }

    @Test
    public void adsGiveUpAfterThreeFailedLoads() {
        launcher.prepareInterstitial(true);
        launcher.showInterstitial(events);
        launcher.showRewarded(events);
        for (int i = 0; i < 3; i++) {
            launcher.prepareInterstitial(true);
            launcher.prepareRewarded(true);
        }
        idle();
        // One failed per waiting show and no more, however many prepare calls follow.
        assertEquals("failed failed ", log.toString());
    }

    @Test
    public void adConsentGivesStatusEeaAndSortedProviders() {
        ConsentInformation consent = ConsentInformation.getInstance(launcher);
        // Added unsorted, so the expected Alpha-before-Zeta order proves the launcher sorts the
        // providers by name.
        consent.getAdProviders().addAll(Arrays.asList(new AdProvider("Zeta", "https://z.example"), new AdProvider("Alpha", "https://a.example")));
        consent.status = ConsentStatus.UNKNOWN;
        launcher.checkAdConsent(events);
        idle();
        consent.status = ConsentStatus.PERSONALIZED;
        launcher.checkAdConsent(events);
        idle();
        // The pairs arrive flattened as name, url, name, url; with PERSONALIZED status no pairs
        // are passed, which logs as null.
        assertEquals("UNKNOWN true [Alpha, https://a.example, Zeta, https://z.example] PERSONALIZED true null ", log.toString());
    }

    @Test
    public void privacyAndAnalyticsSwitchesReachTheServices() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(launcher);
        launcher.enablePersonalAds(true);
        launcher.enableAnalytics(false);
        launcher.enableCoppaAds(false);
        assertTrue(launcher.getPersonalizedAdsEnabled());
        assertEquals("true", analytics.userProperties.get("allow_personalized_ads"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent);
        // enableAnalytics(false) must turn off both analytics and crash collection.
        assertFalse(analytics.collectionEnabled || FirebaseCrashlytics.getInstance().collectionEnabled);
        assertFalse(AppLovinPrivacySettings.ageRestrictedUser);
        launcher.enableCoppaAds(true);
        // enableCoppaAds(true) tags requests as child-directed (1), caps content at rating G and
        // marks the user as age-restricted.
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment);
        assertEquals("G", MobileAds.getRequestConfiguration().maxAdContentRating);
        assertTrue(AppLovinPrivacySettings.ageRestrictedUser);
        launcher.trackScreen("HOME");
        launcher.trackEvent("share");
        assertEquals("HOME", analytics.screen);
        // The tracking prompt is not used on Android, yet requestTrackingAuthorization still
        // answers authorized, so callers need no special case.
        assertFalse(launcher.useTrackingAuthorization());
        launcher.requestTrackingAuthorization(events);
        launcher.requestReview(events);
        assertEquals("authorized review ", log.toString());
    }

    @Test
    @Config(qualifiers = "nl-rNL")
    public void shareSettingsAndLanguageGoToTheSystem() {
        // The nl-rNL qualifier comes back as language_country in lower case.
        assertEquals("nl_nl", launcher.getSystemLanguage());
        launcher.share("code 123", events, 0, 0, 0, 0);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is inside the chooser's wrapped intent, not on the chooser itself.
        assertEquals("code 123", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        launcher.openSystemNotificationSettings();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent names the same channel that the launch created.
        assertEquals("gamefunnel", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void tokensReachTheirCallbacks() {
        launcher.getToken(events);
        idle();
        // Any token without whitespace is accepted, as its value is not fixed here.
        assertTrue(log.toString().matches("token \\S+ "));
        launcher.onTokenRefresh(events);
        // Cleared after registering, so only what onNewToken sets off is compared.
        log.setLength(0);
        Robolectric.setupService(MessagingService.class).onNewToken("fresh");
        idle();
        assertEquals("token fresh ", log.toString());
    }

    @Test
    public void backgroundPushShowsNotificationThatOpensTheAction() {
        launcher.onData(events);
        // Pausing first makes the push become a notification instead of going straight to the data
        // callback.
        controller.pause();
        push("title", "Your turn", "body", "Bob moved", "action", "gameTurn");
        Notification notification = notifications.getNotification(2);
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob moved", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("gamefunnel", notification.getChannelId());
        // Delivers the notification's saved intent as a tap would; on resume the data reaches the
        // callback and the notification is cleared.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.resume();
        assertEquals(0, notifications.size());
        assertEquals("1{action:gameTurn} ", log.toString());
    }

    @Test
    public void foregroundPushReachesDataCallback() {
        launcher.onData(events);
        push("body", "Game over", "action", "gameEnd");
        // A resumed launcher posts no notification and passes the data straight on.
        assertEquals(0, notifications.size());
        assertEquals("1{action:gameEnd} ", log.toString());
    }

    @Test
    public void badgeNumbersReachTheHomeLauncher() {
        // a home launcher that takes the default badge broadcast
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "home";
        // The same package answers both the HOME query and the badge broadcast, so the launcher
        // finds a receiver.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
        launcher.setBadge(5);
        push("badge", "3");
        // A badge value that is not a number sends no broadcast, so only 5 and 3 are expected.
        push("badge", "three");
        StringBuilder counts = new StringBuilder();
        for (Intent intent : shadowOf(launcher.getApplication()).getBroadcastIntents())
            if (intent.hasExtra("badge_count")) counts.append(intent.getIntExtra("badge_count", -1) + " ");
        assertEquals("5 3 ", counts.toString());
    }

    @Test
    public void permissionReportsNotificationSetting() {
        notifications.setNotificationsEnabled(false);
        launcher.onPermission(events);
        notifications.setNotificationsEnabled(true);
        // The callback runs again on resume after the setting changed, giving 0 and then 1.
        controller.pause().resume();
        assertEquals("0 1 ", log.toString());
    }

    /**
     * Each method appends a word and a space, so log reads as a space-separated sequence; the
     * callback overloads differ only by their parameters.
     */
    private class Events implements Util.AdCallback, Util.RewardedAdCallback, Util.AdConsentCallback, Util.DataCallback,
            Util.TokenCallback, Util.TrackingAuthorizationCallback, Util.Callback {
        public void onAdShown() { log.append("shown "); }
        public void onAdFailed() { log.append("failed "); }
        public void onAdClosed() { log.append("closed "); }
        public void onAdReward() { log.append("reward "); }
        public void callback(STATUS status, boolean inEEA, String[] pairs) { log.append(status + " " + inEEA + " " + Arrays.toString(pairs) + " "); }
        /**
         * The code and the minimal JSON are joined with no space, e.g. 1{action:gameTurn}.
         */
        public void callback(int code, JsonValue data) { log.append(code + (data == null ? "" : data.toJson(JsonWriter.OutputType.minimal)) + " "); }
        public void onToken(String token) { log.append("token " + token + " "); }
        public void callback(boolean authorized) { log.append(authorized ? "authorized " : "denied "); }
        public void callback() { log.append("review "); }
    }
}
