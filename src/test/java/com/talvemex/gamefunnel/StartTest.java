package com.talvemex.gamefunnel;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    // The app loads its assets behind the preloader and shows LOGIN to a new user.
    @Test
    public void startsThroughThePreloaderToLogin() {
        assertEquals(UI.SCREEN.LOGIN, App.firstScreen);
        assertNotNull(App.data.atlas5);
        assertTrue(App.get(() -> !App.main.preloading && App.data.assets.isLoaded("bold20.ttf")));
    }
}
