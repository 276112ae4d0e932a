// Stand-in for the AppLovin SDK settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setAdInfoButtonEnabled(boolean enabled) {
    }
}
