/*
 * Hosts the libGDX game view in an Android activity, with an anchored adaptive banner at the
 * bottom, and serves the game's platform requests for ads, analytics, consent, push tokens,
 * notifications and sharing. onCreate builds the layout and the notification channel and sets
 * AppLovin privacy defaults, then initFirebase wires the ad listeners and broadcast receivers;
 * once MobileAds finishes initializing, an interstitial and a banner are preloaded. The game hands
 * in callbacks, which are kept in fields and fired later from SDK listeners or broadcasts; most
 * work on the ad views is posted through runOnUiThread. Interstitial and rewarded loads retry
 * after failures and stop after three in a row, reporting onAdFailed.
 */
package com.talvemex.gamefunnel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.utils.JsonValue;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AndroidLauncher extends PatchedAndroidApplication implements IFirebase {
	public static final String VERSION = "2.45";
	public static final String GAMEFUNNEL_DATA_INTENT = "com.talvemex.gamefunnel.DATA";
	public static final String GAMEFUNNEL_FCM_INTENT = "com.talvemex.gamefunnel.FCM";
	/**
	 * Set true in onPause and false in onResume. It starts true, so the app counts as in the
	 * background until the first resume. It is static so it can be read without a reference to the
	 * activity.
	 */
	public static boolean inBackground = true;
	public static final String TAG = "GameFunnel";

	public static final String APPLOVIN_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";
	public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	public static final String ADMOB_APP_DEV_ID = "YOUR_ADMOB_APP_DEV_ID";
	public static final String ADMOB_PUB_ID = "YOUR_ADMOB_PUB_ID";
	/**
	 * The test unit ids replace the production ids whenever Main.DEV is true: the banner unit in
	 * onCreate, and the interstitial and rewarded units in their prepare methods.
	 */
	public static final String ADMOB_BANNER_TEST_ID = "ca-app-pub-3940256099942544/6300978111";
	public static final String ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID";
	public static final String ADMOB_INTERSTITIAL_TEST_ID = "ca-app-pub-3940256099942544/1033173712";
	public static final String ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
	public static final String ADMOB_REWARDED_TEST_ID = "ca-app-pub-3940256099942544/5224354917";
	public static final String ADMOB_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID";

	/**
	 * All three flags start false, so every ad request adds the npa=1 extra until
	 * enablePersonalAds(true) is called.
	 */
	private boolean personalizedAdsEnabled = false;
	private boolean coppaAdsEnabled = false;
	private boolean analyticsEnabled = false;
	private AdView bannerAdView;
	/**
	 * Measured in showBanner's pre-draw listener and reused by hideBanner as the slide distance.
	 * It stays 0 until a banner has been laid out once.
	 */
	private float bannerHeight;

	private InterstitialAd interstitialAd;
	/**
	 * Counts consecutive interstitial load or show failures. A prepareInterstitial(false) call
	 * resets it to 0, and the third failure ends retrying.
	 */
	private int interstitialRetries = 0;
	private FullScreenContentCallback interstitialAdFullscreenContentCallback;
	private RewardedAd rewardedAd;
	private int rewardedRetries = 0;
	private FullScreenContentCallback rewardedAdFullscreenContentCallback;
	private BroadcastReceiver fcmRefreshReceiver;
	private BroadcastReceiver notificationReceiver;
	private IntentFilter notificationReceiverFilter;

	/**
	 * A non-null callback means the game is waiting on that ad. The listeners clear it after
	 * delivering a close or failure event, and the loaded handlers use it to decide whether to
	 * show right away.
	 */
	private Util.AdCallback bannerAdCallback;
	private Util.AdCallback interstitialAdCallback;
	private Util.RewardedAdCallback rewardedAdCallback;

	private Util.DataCallback dataCallback;
	private Util.TokenCallback tokenRefreshCallback;
	private Util.DataCallback permissionCallback;

	@Override
	protected void attachBaseContext(Context ctx){
		super.attachBaseContext(ctx);
		// Runs after super.attachBaseContext so the base context exists before the secondary dex
		// files are installed.
		MultiDex.install(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useImmersiveMode = true;
		config.useCompass = false;
		config.useAccelerometer = false;
		// 8 bits for each of red, green, blue and alpha gives an RGBA8888 surface.
		config.r = 8;
		config.g = 8;
		config.b = 8;
		config.a = 8;

		try {
			// This must run before setContentView. Any exception is swallowed so startup goes on
			// with a normal window.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ignored){}
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		bannerAdView = new AdView(this);
		// Adaptive height comes from the current screen width in dp; see getFullWidthAdaptiveSize.
		bannerAdView.setAdSize(getFullWidthAdaptiveSize());
		bannerAdView.setAdUnitId(Main.DEV ? ADMOB_BANNER_TEST_ID : ADMOB_BANNER_ID);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The game view is added before the banner so the banner is drawn on top of it. Main
		// receives this activity as its platform interface, together with the tablet flag, the
		// version and whether notification channels exist.
		View gameview = initializeForView(new Main(this, isTablet(), VERSION, useSystemNotificationSettings()), config);
		RelativeLayout adContainer = new RelativeLayout(this);
		adContainer.addView(gameview);
		adContainer.addView(bannerAdView, params);
		// Starts the banner as GONE and clears any banner callback, so nothing is visible until
		// showBanner is called.
		hideBanner(false);
		setContentView(adContainer);

		// Notification channels exist only on API 26 and up. The id "gamefunnel" must match the
		// one openSystemNotificationSettings opens.
		if (useSystemNotificationSettings()) {
			String channelId = "gamefunnel";
			String channelName = "Game Funnel";
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(true);
			channel.setShowBadge(true);
			channel.enableLights(true);
			channel.setLightColor(Color.parseColor("#FFFF00FF"));
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		// AppLovin starts with no consent and as age-restricted. enablePersonalAds and
		// enableCoppaAds later overwrite these values.
		AppLovinPrivacySettings.setHasUserConsent(false, this);
		AppLovinPrivacySettings.setIsAgeRestrictedUser(true, this);
		AppLovinSdkSettings applovinSettings = new AppLovinSdkSettings();
		applovinSettings.setAdInfoButtonEnabled(false);
		AppLovinSdk.getInstance(APPLOVIN_SDK_KEY, applovinSettings, this).initializeSdk();

		// Must run after bannerAdView is created, because it attaches the banner listener and
		// builds the receivers that onResume registers.
		initFirebase();
	}

	@Override
	protected void onPause() {
		inBackground = true;
		// Pairs with the registration in onResume, so game actions broadcast while paused are not
		// delivered.
		if (notificationReceiver != null) unregisterReceiver(notificationReceiver);
		if (bannerAdView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bannerAdView.pause();
				}
			});
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
		// RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
		if (notificationReceiver != null) ContextCompat.registerReceiver(this, notificationReceiver, notificationReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		if (bannerAdView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bannerAdView.resume();
				}
			});
		}
		// Clears this app's notifications on every return to the foreground. It then re-reports
		// the permission so that a change made in system settings while away reaches the game.
		clearNotifications();
		if (permissionCallback != null) permissionCallback.callback(hasPermission() ? 1 : 0, null);
	}

	@Override
	protected void onDestroy() {
		if (bannerAdView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bannerAdView.destroy();
				}
			});
		}
		// The token receiver is registered once in initFirebase for the whole activity lifetime,
		// so it is unregistered only here.
		if (fcmRefreshReceiver != null) unregisterReceiver(fcmRefreshReceiver);
		// Dropping the callbacks releases the game objects they reference and stops late SDK
		// events from reaching them.
		dataCallback = null;
		tokenRefreshCallback = null;
		permissionCallback = null;
		interstitialAdCallback = null;
		bannerAdCallback = null;
		bannerAdView = null;
		interstitialAd = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent){
		// Sends {"action": value} to the game. When the extra is absent, an empty object is still
		// delivered with code 1.
		JsonValue data = new JsonValue(JsonValue.ValueType.object);
		String action = intent.getStringExtra("action");
		if (action != null) data.addChild("action", new JsonValue(action));
		if (dataCallback != null) dataCallback.callback(1, data);
	}

	private AdSize getFullWidthAdaptiveSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// Converts pixels to dp for the adaptive size: for example, 1080 px at density 2.75 gives
		// 392.7, truncated to 392.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	private boolean hasPermission() {
		// Defaults to true, so a failing check reports notifications as allowed.
		boolean result = true;
		try {
			result = NotificationManagerCompat.from(this).areNotificationsEnabled();
		} catch(Exception ignored) {}
		return result;
	}

	private boolean isTablet() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Computes the physical diagonal in inches: for example, 1080x1920 px at 420 dpi gives
		// 2.57 and 4.57 inches, a diagonal of about 5.24, which is below 7 and so not a tablet.
		float screenWidth = dm.widthPixels / dm.xdpi;
		float screenHeight = dm.heightPixels / dm.ydpi;
		double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		if(size >= 7){
			return true;
		} else return false;
	}

	private boolean useSystemNotificationSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private void initFirebase() {
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// Disables AppLovin's ad info button again once mediation has initialized.
				AppLovinSdk.getInstance(AndroidLauncher.this).getSettings().setAdInfoButtonEnabled(false);
				// Preloading waits for MobileAds initialization. The false argument resets the
				// interstitial retry count.
				prepareInterstitial(false);
				prepareBanner();
			}
		});

		bannerAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// A banner is shown on load only if the game is waiting for one. Passing false
				// avoids starting another load from inside the load callback.
				if (bannerAdCallback != null) showBanner(bannerAdCallback, false);
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError adError) {
				// Reports the failure once, then clears the callback so a later close or failure
				// event is not delivered to it.
				if (bannerAdCallback != null) {
					bannerAdCallback.onAdFailed();
					bannerAdCallback = null;
				}
			}

			@Override
			public void onAdOpened() {
				if (bannerAdCallback != null) bannerAdCallback.onAdShown();
			}

			@Override
			public void onAdClosed() {
				if (bannerAdCallback != null) {
					bannerAdCallback.onAdClosed();
					bannerAdCallback = null;
				}
			}
		});

		// One callback instance is attached to every loaded interstitial. A show failure counts
		// toward the retry limit and reloads, while a dismissal reports the close and then starts
		// a fresh preload.
		interstitialAdFullscreenContentCallback =  new FullScreenContentCallback(){
			@Override
			public void onAdShowedFullScreenContent() {
				if (interstitialAdCallback != null) interstitialAdCallback.onAdShown();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
				prepareInterstitial(true);
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				if (interstitialAdCallback != null) interstitialAdCallback.onAdClosed();
				// Cleared before reloading so that onAdLoaded does not show the next interstitial
				// on its own.
				interstitialAdCallback = null;
				prepareInterstitial(false);
			}
		};

		notificationReceiverFilter = new IntentFilter();
		notificationReceiverFilter.addAction(GAMEFUNNEL_DATA_INTENT);
		// Registered only between onResume and onPause. Unlike onNewIntent, it ignores broadcasts
		// with a missing or empty action.
		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");
				if (dataCallback != null && action != null && !action.isEmpty()) {
					JsonValue data = new JsonValue(JsonValue.ValueType.object);
					data.addChild("action", new JsonValue(action));
					dataCallback.callback(1, data);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(GAMEFUNNEL_FCM_INTENT);
		fcmRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String token = intent.getStringExtra("token");
				// Only non-empty tokens are forwarded, and only once the game has set a callback
				// with onTokenRefresh.
				if (tokenRefreshCallback != null && token != null && !token.isEmpty()) tokenRefreshCallback.onToken(token);
			}
		};
		ContextCompat.registerReceiver(this, fcmRefreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// A dismissal drops the used ad without preloading; the next showRewarded starts a load on
		// demand.
		rewardedAdFullscreenContentCallback =  new FullScreenContentCallback(){
			@Override
			public void onAdShowedFullScreenContent() {
				if (rewardedAdCallback != null) rewardedAdCallback.onAdShown();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
				prepareRewarded(true);
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				if (rewardedAdCallback != null) rewardedAdCallback.onAdClosed();
				rewardedAdCallback = null;
				rewardedAd = null;
			}
		};
	}

	@Override
	public boolean useTrackingAuthorization() {
		return false;
	}

	@Override
	public void share(final String content, final Util.Callback errorCallback, int textSize, int strokeSize, int ypadding, int ypaddingBottom) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, content);
					intent.setType("text/plain");
					Intent shareIntent = Intent.createChooser(intent, null);
					startActivity(shareIntent);
				} catch (Exception e) {
					// Runs if building the chooser or starting the activity throws, for example
					// when no activity can handle the share.
					errorCallback.callback();
				}
			}
		});
	}

	@Override
	public boolean getPersonalizedAdsEnabled() {
		return personalizedAdsEnabled;
	}

	@Override
	public boolean getCoppaAdsEnabled() {
		return coppaAdsEnabled;
	}

	@Override
	public void enableCoppaAds(boolean enabled) {
		coppaAdsEnabled = enabled;
		// 1 is the SDK's child-directed value and -1 means unspecified. The empty rating string
		// likewise leaves the maximum content rating unspecified.
		MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(enabled ? 1 : -1).setMaxAdContentRating(enabled ? "G" : "").build());
		AppLovinPrivacySettings.setIsAgeRestrictedUser(enabled, this);
	}

	@Override
	public void enablePersonalAds(boolean enabled) {
		personalizedAdsEnabled = enabled;
		updatePrivacySettings();
	}

	@Override
	public void enableAnalytics(boolean enabled) {
		analyticsEnabled = enabled;
		updatePrivacySettings();
	}

	/**
	 * Both flags are pushed on every call, so either setter reapplies the full analytics,
	 * Crashlytics and AppLovin consent state.
	 */
	private void updatePrivacySettings() {
		FirebaseAnalytics.getInstance(getApplicationContext()).setUserProperty("allow_personalized_ads", personalizedAdsEnabled ? "true" : "false");
		FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(analyticsEnabled);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(analyticsEnabled);
		AppLovinPrivacySettings.setHasUserConsent(personalizedAdsEnabled, this);
	}

	@Override
	public void trackScreen(final String name) {
		// Captured because inside the Runnable, this refers to the Runnable and not the activity.
		final AndroidLauncher activity = this;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FirebaseAnalytics.getInstance(getApplicationContext()).setCurrentScreen(activity, name, null);
			}
		});
	}

	@Override
	public void trackEvent(final String name) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(name, null);
			}
		});
	}

	@Override
	public void openSystemNotificationSettings() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (useSystemNotificationSettings()) {
					// Opens the settings page for this app's "gamefunnel" channel. Below API 26
					// nothing happens.
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
							.putExtra(Settings.EXTRA_CHANNEL_ID, "gamefunnel");
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void prepareBanner() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdRequest.Builder builder = new AdRequest.Builder();
				// The npa=1 extra is added at request time, so a later enablePersonalAds call
				// affects only the loads that follow it.
				if (!personalizedAdsEnabled) {
					// request non-personalized ads
					Bundle bundle = new Bundle();
					bundle.putString("npa", "1");
					builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
				}
				if (bannerAdView != null) bannerAdView.loadAd(builder.build());
			}
		});
	}

	@Override
	public void showBanner(final Util.AdCallback adCallback, final boolean prepareAgain) {
		// The callback is stored before the UI post. If the banner is still loading, nothing is
		// shown now, and the listener's onAdLoaded calls showBanner again with this same callback.
		bannerAdCallback = adCallback;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prepareAgain) prepareBanner();
				if (bannerAdView == null) return;
				if (!bannerAdView.isLoading()) {
					bannerAdView.setVisibility(View.VISIBLE);
					// Waits for the next pre-draw so the banner's height is known after layout.
					// The listener removes itself so it runs only once, then slides the banner up
					// from its own height to 0 over 250 ms and reports onAdShown when the
					// animation ends.
					bannerAdView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
						public boolean onPreDraw(){
							bannerAdView.getViewTreeObserver().removeOnPreDrawListener(this);
							bannerHeight = bannerAdView.getHeight();
							TranslateAnimation animate = new TranslateAnimation(0, 0, bannerHeight, 0);
							animate.setDuration(250);
							animate.setInterpolator(new DecelerateInterpolator());
							animate.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									if (bannerAdCallback != null) bannerAdCallback.onAdShown();
								}

								public void onAnimationRepeat(Animation animation) {

								}

								public void onAnimationStart(Animation animation) {

								}
							});
							bannerAdView.startAnimation(animate);
							return true;
						}
					});
				}
			}
		});
	}

	@Override
	public void hideBanner(final boolean slide) {
		// Cleared first so that a banner load finishing later does not show the banner again
		// through onAdLoaded.
		bannerAdCallback = null;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bannerAdView != null) {
					if (slide) {
						// Slides down by the last measured height, then sets GONE once the
						// animation ends.
						TranslateAnimation animate = new TranslateAnimation(0, 0, 0, bannerHeight);
						animate.setDuration(250);
						animate.setInterpolator(new AccelerateInterpolator());
						animate.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation){
								runOnUiThread(new Runnable() {
									public void run() {
										bannerAdView.setVisibility(View.GONE);
									}
								});
							}
	
							public void onAnimationRepeat(Animation animation){
							}
	
							public void onAnimationStart(Animation animation){
							}
						});
						bannerAdView.startAnimation(animate);
					} else {
						bannerAdView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void cancelBanner() {
		bannerAdCallback = null;
		hideBanner(true);
	}

	@Override
	public void prepareInterstitial(boolean failure) {
		// Discards any loaded ad before reloading. Retry trace: the first and second consecutive
		// failures bring the count to 1 and 2 and reload, while the third stops, reports
		// onAdFailed and clears the callback.
		interstitialAd = null;
		if (failure) {
			interstitialRetries++;
			if (interstitialRetries >= 3) {
				if (interstitialAdCallback != null) {
					interstitialAdCallback.onAdFailed();
					interstitialAdCallback = null;
				}
				return;
			}
		} else {
			interstitialRetries = 0;
		}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AdRequest.Builder builder = new AdRequest.Builder();
				if (!personalizedAdsEnabled) {
					Bundle bundle = new Bundle();
					bundle.putString("npa", "1");
					builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
				}
				InterstitialAd.load(AndroidLauncher.this, Main.DEV ? ADMOB_INTERSTITIAL_TEST_ID : ADMOB_INTERSTITIAL_ID, builder.build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						prepareInterstitial(true);
					}

					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						interstitialAd = ad;
						interstitialAd.setFullScreenContentCallback(interstitialAdFullscreenContentCallback);
						// If the game asked to show the ad while it was loading, it is shown now.
						if (interstitialAdCallback != null) showInterstitial(interstitialAdCallback);
					}
				});
			}
		});
	}

	@Override
	public void showInterstitial(final Util.AdCallback adCallback) {
		interstitialAdCallback = adCallback;
		// When no ad is ready, this starts a fresh load with the retry count reset. Because the
		// callback is already stored, the ad is shown as soon as it arrives.
		if (interstitialAd == null) {
			prepareInterstitial(false);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					interstitialAd.show(AndroidLauncher.this);
				}
			});
		}
	}

	@Override
	public void cancelInterstitial() {
		// Detaches only the callback: a loaded interstitial is kept and a pending load continues,
		// but it will not be shown automatically.
		interstitialAdCallback = null;
	}
	@Override
	public void prepareRewarded(boolean failure) {
		// Same retry rules as prepareInterstitial, kept in a separate counter.
		rewardedAd = null;
		if (failure) {
			rewardedRetries++;
			if (rewardedRetries >= 3) {
				if (rewardedAdCallback != null) {
					rewardedAdCallback.onAdFailed();
					rewardedAdCallback = null;
				}
				return;
			}
		} else {
			rewardedRetries = 0;
		}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AdRequest.Builder builder = new AdRequest.Builder();
				if (!personalizedAdsEnabled) {
					Bundle bundle = new Bundle();
					bundle.putString("npa", "1");
					builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
				}
				RewardedAd.load(AndroidLauncher.this, Main.DEV ? ADMOB_REWARDED_TEST_ID : ADMOB_REWARDED_ID, builder.build(), new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						prepareRewarded(true);
					}

					@Override
					public void onAdLoaded(@NonNull RewardedAd ad) {
						rewardedAd = ad;
						rewardedAd.setFullScreenContentCallback(rewardedAdFullscreenContentCallback);
						if (rewardedAdCallback != null) showRewarded(rewardedAdCallback);
					}
				});
			}
		});
	}

	@Override
	public void showRewarded(final Util.RewardedAdCallback adCallback) {
		rewardedAdCallback = adCallback;
		if (rewardedAd == null) {
			prepareRewarded(false);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rewardedAd.show(AndroidLauncher.this, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
							// Once the reward is earned, the ad is dropped so it cannot be shown
							// again.
							rewardedAd = null;
							if (rewardedAdCallback != null) rewardedAdCallback.onAdReward();
						}
					});
				}
			});
		}
	}

	@Override
	public void cancelRewarded() {
		// Unlike cancelInterstitial, this also discards the loaded ad, so the next showRewarded
		// has to load a new one.
		rewardedAd = null;
		rewardedAdCallback = null;
	}

	@Override
	public void onTokenRefresh(Util.TokenCallback callback) {
		tokenRefreshCallback = callback;
	}

	@Override
	public void onData(Util.DataCallback dataCallback) {
		this.dataCallback = dataCallback;
	}

	@Override
	public void onPermission(Util.DataCallback callback) {
		permissionCallback = callback;
		// Reports the current state immediately; onResume reports it again each time the activity
		// comes back.
		callback.callback(hasPermission() ? 1 : 0, null);
	}

	@Override
	public void getToken(final Util.TokenCallback callback) {
		// Reports null when the task fails or when reading its result throws.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					callback.onToken(null);
				} else {
					try {
						String token = task.getResult().getToken();
						callback.onToken(token);
					} catch (Exception e) {
						callback.onToken(null);
					}
				}
			}
		});
	}
	@Override
	public void setBadge(int i) {
		ShortcutBadger.applyCount(getApplicationContext(), i);
	}

	@Override
	public void clearNotifications() {
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Exceptions are ignored, so a missing notification service is not reported to the
			// caller.
			notificationManager.cancelAll();
		} catch (Exception ignored) {}
	}

	@Override
	public void launchMediationTest() {
	}

	@Override
	public String getSystemLanguage() {
		String language = "";
		try {
			// Locale.toString is lowercased, so for example en_US becomes "en_us". If this throws,
			// the empty string is returned.
			language = Locale.getDefault().toString().toLowerCase();
		} catch (Exception ignored) {}
		return language;
	}

	@Override
	public void requestReview(final Util.Callback callback) {
		// Invokes the callback immediately without showing a review prompt.
		if (callback != null) callback.callback();
	}

	@Override
	public void requestTrackingAuthorization(final Util.TrackingAuthorizationCallback callback) {
		// always reports authorized
		if (callback != null) callback.callback(true);
	}

	@Override
	public void getTrackingAuthorized(final Util.TrackingAuthorizationCallback callback) {
		// always reports authorized
		if (callback != null) callback.callback(true);
	}

	@Override
	public void checkAdConsent(final Util.AdConsentCallback callback) {
		// Maps the consent SDK status to the game's enum. isRequestLocationInEeaOrUnknown treats
		// an unknown location as inside the EEA.
		final ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
		String[] publisherIds = {ADMOB_PUB_ID};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				boolean inEEA = consentInformation.isRequestLocationInEeaOrUnknown();
				System.out.println("consentStatus: " + consentStatus);
				System.out.println("inEEA: " + inEEA);
				Util.AdConsentCallback.STATUS status = Util.AdConsentCallback.STATUS.UNKNOWN;
				String[] data = null;
				if (consentStatus == ConsentStatus.PERSONALIZED) status = Util.AdConsentCallback.STATUS.PERSONALIZED;
				else if (consentStatus == ConsentStatus.NON_PERSONALIZED) status = Util.AdConsentCallback.STATUS.NON_PERSONALIZED;
				else {
					// For any other status, the ad providers are sorted by name and flattened into
					// name and policy URL pairs; for example, three providers fill six entries.
					List<AdProvider> adProviders = consentInformation.getAdProviders();
					Collections.sort(adProviders, new Comparator<AdProvider>() {
						@Override
						public int compare(AdProvider provider1, AdProvider provider2) {
							return provider1.getName().compareTo(provider2.getName());
						}
					});
					// pairs of provider name and privacy policy URL
					data = new String[adProviders.size() * 2];
					int i = 0;
					for (AdProvider adProvider : adProviders) {
						data[i++] = adProvider.getName();
						data[i++] = adProvider.getPrivacyPolicyUrlString();
					}
				}
				// data stays null when the status is PERSONALIZED or NON_PERSONALIZED.
				callback.callback(status, inEEA, data);
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// On failure, it reports UNKNOWN and assumes the user is in the EEA, with no
				// provider list.
				callback.callback(Util.AdConsentCallback.STATUS.UNKNOWN, true, null);
			}
		});
	}
}
