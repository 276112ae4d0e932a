package com.talvemex.gamefunnel;

import com.badlogic.gdx.backends.android.AndroidApplication;

// The libGDX Activity that AndroidLauncher extends
public class PatchedAndroidApplication extends AndroidApplication {
}
