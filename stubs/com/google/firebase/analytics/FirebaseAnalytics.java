// Stand-in for Firebase Analytics: keeps the collection switch, the user properties and the current screen; sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public boolean collectionEnabled = true;
    public final Map<String, String> userProperties = new HashMap<>();
    public String screen;

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(Activity activity, String name, String className) {
        screen = name;
    }

    /**
     * Drops the event, which Firebase would record; unlike the properties and the screen, nothing
     * of it is kept.
     */
    public void logEvent(String name, Bundle params) {
    }
}
