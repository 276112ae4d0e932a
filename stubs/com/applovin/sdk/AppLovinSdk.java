// Stand-in for the AppLovin SDK: one instance holding the settings it was made with; initializing does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        if (instance == null) instance = new AppLovinSdk(settings);
        return instance;
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance(null, new AppLovinSdkSettings(), context);
    }

    public void initializeSdk() {
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
