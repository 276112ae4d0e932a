/*
 * Holds the app's shared state: the loaded assets, the current language and its strings, the
 * settings tree, the session fields and the server calls. The constructor reads the stored session
 * and settings from Preferences and blocks until the preloader font and atlas are loaded. It only
 * queues the other assets, so onDataLoaded may run only after the asset manager has finished that
 * queue. Settings live in one JsonValue tree addressed by dotted keys: updateSetting writes it,
 * saveSettings persists it with the session, and applySettings pushes it into the UI colours,
 * language, analytics and ads. Every server call goes through api, which posts JSON with the token
 * and hands replies back on the render thread.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.talvemex.gamefunnel.panel.Settings;
import com.talvemex.gamefunnel.screen.Screen;
import com.talvemex.gamefunnel.loader.JsonLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Assets, language, settings, session and the server calls. Built by Main before UI; the first
 * asset batch is polled by Main.render, the second (atlas4, atlas5) after onDataLoaded.
 */
public class Data {

    /**
     * The two supported languages; their lowercase names pick the string file, as in lan_en.json.
     */
    public enum LANGUAGE { EN, NL }

    /**
     * Server reply handler. code 1 is success; data is the whole reply object.
     */
    public static abstract class ApiResponseListener {
        /**
         * Called on the render thread with the reply's code field (0 when it is absent) and the
         * reply object with code removed.
         */
        public abstract void onResponse(int code, JsonValue data);
        /**
         * Called when the request fails or the reply is not a JSON object; by default it does
         * nothing.
         */
        public void onFail() {}
        public void onCancel() {}
    }

    /**
     * One entry of games.json: type id, class name in the game package and option lists per variable.
     */
    public static class Game {
        /**
         * Matched against the type argument of getGame.
         */
        public String type;
        public String clss;
        public JsonValue vars;
    }

    /**
     * Each name is a weight prefix followed by a point size; loadFont derives the font file and
     * the size from it.
     */
    private static final String[] FONTS = { "regular10", "regular15", "regular20", "regular40", "bold15", "bold17", "bold20" };
    // Printed characters outside FreeType's default set: badges, bullets and the stats toggle.
    private static final String EXTRA_CHARS = "\u2020\u2021\u2022\u2248";
    // Units for the pretty times, largest first, in seconds.
    private static final String[] UNITS = { "year", "month", "week", "day", "hour", "minute", "second" };
    /**
     * Same order as UNITS; a month counts as 30 days and a year as 365 days.
     */
    private static final long[] UNIT_SECONDS = { 31536000, 2592000, 604800, 86400, 3600, 60, 1 };

    /**
     * Built with an internal-file resolver, so every asset path is relative to the internal
     * assets.
     */
    public AssetManager assets;
    /**
     * The first three are set in onDataLoaded and the last two in onLazyDataLoaded; each is null
     * until then.
     */
    public TextureAtlas atlas, atlas2, atlas3, atlas4, atlas5;
    public Preferences prefs;
    /**
     * The user's settings tree; it starts as the stored JSON and updateSetting rewrites it in
     * place.
     */
    public JsonValue settings;
    public LANGUAGE lan = LANGUAGE.EN;
    public LANGUAGE clickedLan;

    /**
     * Persisted with token and username by saveSettings and restored in the constructor.
     */
    public boolean logged;
    public String token = "";
    public String username = "";
    public boolean king;
    public int rank;

    /**
     * Flags read by the UI; the check methods below set them from the settings and preferences.
     */
    public boolean getRating, getAdConsent, showTutorial, showTurnTip, showReleaseNotes, showFunnelTip;
    /**
     * Set by the platform's permission callback: true only when it reports code 1.
     */
    public boolean permission = true;

    private Main main;
    private IFirebase firebase;
    /**
     * Filled from games.json in onDataLoaded, in file order.
     */
    private Array<Game> games = new Array<Game>();

    public Data(final Main main) {
        this.main = main;
        this.firebase = main.getFirebase();

        prefs = Gdx.app.getPreferences("GameFunnel");
        logged = prefs.getBoolean("logged", false);
        token = prefs.getString("token", "");
        username = prefs.getString("username", "");
        // An empty object when nothing has been stored yet.
        settings = new JsonReader().parse(prefs.getString("settings", "{}"));

        // The stored language wins, else the system's.
        lan = firebase.getSystemLanguage().startsWith("nl") ? LANGUAGE.NL : LANGUAGE.EN;
        // Overrides the system choice only when the settings hold "EN" or "NL"; any other value
        // keeps it.
        readLanguage();

        FileHandleResolver resolver = new InternalFileHandleResolver();
        assets = new AssetManager(resolver);
        // The FreeType loaders let .ttf entries load as a BitmapFont generated at the requested
        // size.
        assets.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        assets.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));
        // JsonValue assets go through JsonLoader, which covers the language files and games.json.
        assets.setLoader(JsonValue.class, new JsonLoader(resolver));

        // The preloader's font and atlas are read by Main right after this constructor.
        loadFont("regular15");
        assets.load("spritesheet_preloader.txt", TextureAtlas.class);
        // Blocks here so these two are ready before Main reads them; everything below is only
        // queued.
        assets.finishLoading();

        // regular15 is skipped because it was already loaded above.
        for (String font : FONTS) if (!font.equals("regular15")) loadFont(font);
        assets.load("atlas.txt", TextureAtlas.class);
        assets.load("atlas2.txt", TextureAtlas.class);
        assets.load("atlas3.txt", TextureAtlas.class);
        // Repeat wrapping on both axes lets the wallpaper texture tile.
        TextureLoader.TextureParameter repeat = new TextureLoader.TextureParameter();
        repeat.wrapU = Texture.TextureWrap.Repeat;
        repeat.wrapV = Texture.TextureWrap.Repeat;
        assets.load("wallpaper.png", Texture.class, repeat);
        assets.load("colorpicker.png", Pixmap.class);
        assets.load("lan_en.json", JsonValue.class);
        assets.load("lan_nl.json", JsonValue.class);
        assets.load("games.json", JsonValue.class);

        // Push data while running refreshes the screens that a resume refreshes.
        firebase.onData(new Util.DataCallback() {
            public void callback(final int code, JsonValue data) {
                // The callback may come from another thread, so the UI work is posted to the
                // render thread.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        // Ignores failed pushes and any push that arrives before Main is
                        // initialised.
                        if (code == 1 && main.isInited()) main.resume();
                    }
                });
            }
        });
        firebase.onPermission(new Util.DataCallback() {
            public void callback(int code, JsonValue data) {
                // Any code other than 1 counts as no permission.
                permission = code == 1;
            }
        });
        firebase.onTokenRefresh(new Util.TokenCallback() {
            public void onToken(String token) {
                // sendFCMToken drops the token unless the user is logged in.
                sendFCMToken(token);
            }
        });
    }

    private void loadFont(String name) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter p = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        // Example: "bold17" uses DejaVuSans-Bold.ttf, while "regular10" uses DejaVuSans.ttf.
        p.fontFileName = name.startsWith("bold") ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf";
        // Strips every non-digit, so "bold17" gives 17, then scales by UI.DENSITY and rounds; at a
        // density of 2 that makes 34 pixels.
        p.fontParameters.size = Math.round(Integer.parseInt(name.replaceAll("\\D", "")) * UI.DENSITY);
        // EXTRA_CHARS is added so those glyphs exist in the generated font.
        p.fontParameters.characters = FreeTypeFontGenerator.DEFAULT_CHARS + EXTRA_CHARS;
        p.fontParameters.minFilter = Texture.TextureFilter.Linear;
        p.fontParameters.magFilter = Texture.TextureFilter.Linear;
        // The asset key is the name plus .ttf, as in "bold17.ttf", while the font file comes from
        // fontFileName; getting the font back needs that key.
        assets.load(name + ".ttf", BitmapFont.class, p);
    }

    public void onDataLoaded() {
        // assets.get throws for an asset that is not loaded, so this must wait until the queue
        // from the constructor has finished.
        atlas = assets.get("atlas.txt", TextureAtlas.class);
        atlas2 = assets.get("atlas2.txt", TextureAtlas.class);
        atlas3 = assets.get("atlas3.txt", TextureAtlas.class);

        // Each array entry becomes one Game, appended in file order.
        for (JsonValue entry : assets.get("games.json", JsonValue.class)) {
            Game game = new Game();
            game.type = entry.getString("type");
            game.clss = entry.getString("clss");
            game.vars = entry.get("vars");
            games.add(game);
        }

        // The onboarding flags are only set for a stored session; otherwise they stay false.
        if (logged) {
            checkTutorial();
            checkReleaseNotes();
            checkShowTurnTip();
            checkShowFunnelTip();
        }
    }

    /**
     * Only queues the atlases; onLazyDataLoaded may read them once the manager has finished.
     */
    public void loadLazyData() {
        assets.load("atlas4.txt", TextureAtlas.class);
        assets.load("atlas5.txt", TextureAtlas.class);
    }

    public void onLazyDataLoaded() {
        atlas4 = assets.get("atlas4.txt", TextureAtlas.class);
        atlas5 = assets.get("atlas5.txt", TextureAtlas.class);
    }

    /**
     * Applies the settings to the running UI: language, wallpaper, colours, reporting and ads.
     */
    public void applySettings() {
        // Language goes first, so any string read after this uses the stored language.
        readLanguage();

        UI ui = main.getUI();
        ui.showWallpaper = getBoolean("pattern", true);
        // The animation runs only while the wallpaper is shown and animation is not switched off;
        // both default to on.
        ui.animateWallpaper(ui.showWallpaper && getBoolean("animation", true));

        JsonValue colorGame = settings.get("colorGame");
        // The stored list is used only when it has exactly one entry per game colour; otherwise
        // every colour takes its default.
        for (int i = 0; i < UI.COLORS.length; i++)
            UI.COLORS[i].set(colorGame != null && colorGame.size == UI.COLORS.length ? Color.valueOf(colorGame.getString(i)) : UI.DEFAULT_COLORS[i]);
        UI.COLOR_ENABLED.set(getColor("colorPositive", UI.DEFAULT_COLOR_ENABLED));
        UI.COLOR_NEUTRAL.set(getColor("colorNeutral", UI.DEFAULT_COLOR_NEUTRAL));
        UI.COLOR_DISABLED.set(getColor("colorNegative", UI.DEFAULT_COLOR_DISABLED));
        UI.COLOR_PLAYER1.set(getColor("colorPlayer1", UI.DEFAULT_COLOR_PLAYER1));
        UI.COLOR_PLAYER2.set(getColor("colorPlayer2", UI.DEFAULT_COLOR_PLAYER2));
        // Background gradient from colorTop and colorBottom, or from the first colour scheme.
        updateBackgroundColor();

        // Reporting stays off unless optins.report is true.
        firebase.enableAnalytics(getBoolean("optins.report", false));

        // While the ads choice is pending, personal ads are left as they are; once the choice is
        // made, only "personalized" turns them on.
        checkAdConsent();
        if (!getAdConsent) firebase.enablePersonalAds(getSetting("optins.ads").equals("personalized"));
    }

    private void readLanguage() {
        String language = getSetting("language");
        // valueOf is reached only for the two exact names, so it cannot throw here.
        if (language.equals("EN") || language.equals("NL")) lan = LANGUAGE.valueOf(language);
    }

    private boolean getBoolean(String key, boolean def) {
        JsonValue value = Util.getPathJsonValue(key, settings);
        // A missing key and a JSON null both give def; for example, an absent "pattern" gives
        // true.
        return value == null || value.isNull() ? def : value.asBoolean();
    }

    private String getSetting(String key) {
        JsonValue value = Util.getPathJsonValue(key, settings);
        // Missing or null gives "", which callers treat as unset.
        return value == null || value.isNull() ? "" : value.asString();
    }

    private Color getColor(String key, Color def) {
        String value = getSetting(key);
        // A fresh copy of def when the key is unset; otherwise the stored string is parsed by
        // Color.valueOf.
        return value.isEmpty() ? new Color(def) : Color.valueOf(value);
    }

    public void dispose() {
        assets.dispose();
    }

    // --- Language -----------------------------------------------------------------------------

    public LANGUAGE getLanguage() {
        return lan;
    }

    public void setLanguage(LANGUAGE language) {
        lan = language;
        // Changes only the field and the UI; the settings are not written here.
        main.getUI().setLanguage(language);
    }

    public String getString(String key) {
        // Example: NL gives lan_nl.json.
        String file = "lan_" + lan.toString().toLowerCase() + ".json";
        // Returns "" until the language file is loaded, so early callers get empty text instead of
        // an exception.
        return assets.isLoaded(file) ? getString(key, assets.get(file, JsonValue.class)) : "";
    }

    public String getString(String key, JsonValue lanJson) {
        JsonValue value = Util.getPathJsonValue(key, lanJson);
        // Returns "" when the path is missing or ends at an object or array.
        return value == null || !value.isValue() ? "" : value.asString();
    }

    public String getGameName(String type) {
        // Example: type "x" reads game.x.title.
        return getString("game." + type + ".title");
    }

    // Shown before the language files are loaded.
    public String getLoaderTxt() {
        return lan == LANGUAGE.NL ? "Laden..." : "Loading...";
    }

    public String getVersion() {
        // The %1 in the translated version string becomes Main.VERSION.
        return getString("version").replace("%1", Main.VERSION);
    }

    // --- Dates --------------------------------------------------------------------------------

    public String getPrettyTimeSince(Date date) {
        String duration = getPrettyTimeDuration(date);
        // An empty duration means under a second and shows as time.now; otherwise time.ago wraps
        // the duration.
        return duration.isEmpty() ? getString("time.now") : getString("time.ago").replace("%1", duration);
    }

    /**
     * The time since the date in its largest whole unit, e.g. "3 hours"; "" under a second.
     */
    public String getPrettyTimeDuration(Date date) {
        // The difference is absolute, so future dates also give a positive count.
        long seconds = Math.abs(System.currentTimeMillis() - date.getTime()) / 1000;
        for (int i = 0; i < UNITS.length; i++) {
            long n = seconds / UNIT_SECONDS[i];
            // The first unit with a non-zero count wins: 7200 seconds gives 0 years through 0
            // days, then 2 hours, so the result is "2 " plus the string for "hours".
            if (n > 0) return n + " " + getString(n == 1 ? UNITS[i] : UNITS[i] + "s");
        }
        return "";
    }

    // With future the duration reads as a time to come, e.g. "in 3 hours".
    public String getPrettyTimeDuration(Date date, boolean future) {
        String duration = getPrettyTimeDuration(date);
        // Under a second becomes one minute, so this text is never empty.
        if (duration.isEmpty()) duration = "1 " + getString("minute");
        // time.in carries the duration in its %1.
        return future ? getString("time.in").replace("%1", duration) : duration;
    }

    public String getPrettyDateUTC(Date date) {
        // A new formatter is built on each call, with Dutch month names for NL and English ones
        // otherwise.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm", lan == LANGUAGE.NL ? new Locale("nl") : Locale.ENGLISH);
        // The time is always printed in UTC, not device time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // --- Settings and local flags -------------------------------------------------------------

    public void updateSetting(String key, String value, boolean sync) {
        updateSetting(key, value, sync, null);
    }

    public void updateSetting(String key, String value, boolean sync, ApiResponseListener listener) {
        // The string is wrapped as a JSON string value.
        updateSetting(key, new JsonValue(value), sync, listener);
    }

    public void updateSetting(String key, String[] value, boolean sync) {
        JsonValue array = new JsonValue(JsonValue.ValueType.array);
        // Each element becomes a string child, in order.
        for (String v : value) array.addChild(new JsonValue(v));
        updateSetting(key, array, sync, null);
    }

    public void updateSetting(String key, boolean value, boolean sync) {
        updateSetting(key, new JsonValue(value), sync, null);
    }

    /**
     * Writes the value at the dotted key, keeps it locally and, with sync, sends it to the server.
     */
    private void updateSetting(String key, JsonValue value, boolean sync, ApiResponseListener listener) {
        JsonValue parent = settings;
        // The key is split on dots; "optins.ads" gives optins, then ads.
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
            JsonValue child = parent.get(path[i]);
            // A missing or non-object step is replaced by an empty object, so an "optins" holding
            // a string is dropped before "ads" is added under it.
            if (child == null || !child.isObject()) {
                parent.remove(path[i]);
                parent.addChild(path[i], child = new JsonValue(JsonValue.ValueType.object));
            }
            parent = child;
        }
        // addChild appends, so the old entry is removed first to keep one child per name.
        parent.remove(path[path.length - 1]);
        parent.addChild(path[path.length - 1], value);
        // Saved on every call, whether synced or not.
        saveSettings();

        if (sync) {
            // A copy of the value, parsed inside an object as a bare "" parses to null.
            JsonValue params = new JsonReader().parse("{\"value\":" + value.toJson(JsonWriter.OutputType.json) + "}");
            params.addChild("key", new JsonValue(key));
            // The server receives the dotted key and its value; listener may be null.
            api("settings", params, false, listener);
        }
    }

    public void updateSettings(JsonValue settings) {
        // A deep copy by JSON round trip; it is not persisted until saveSettings runs.
        this.settings = new JsonReader().parse(settings.toJson(JsonWriter.OutputType.json));
    }

    // Keeps the settings with the session, which the login and register callers set just before.
    public void saveSettings() {
        // The logged flag, token and username are written each time as well.
        prefs.putString("settings", settings.toJson(JsonWriter.OutputType.json));
        prefs.putBoolean("logged", logged);
        prefs.putString("token", token);
        prefs.putString("username", username);
        prefs.flush();
    }

    public boolean isFixedPlayerColor() {
        // Off unless colorFixed is true.
        return getBoolean("colorFixed", false);
    }

    public Color getTopColor() {
        // Falls back to the first colour scheme's top colour.
        return getColor("colorTop", Settings.COLOR_SCHEMES[0].top);
    }

    public Color getBottomColor() {
        return getColor("colorBottom", Settings.COLOR_SCHEMES[0].bottom);
    }

    public void updateBackgroundColor() {
        // Call this after either colour changes so the UI gradient follows.
        main.getUI().setColor(getTopColor(), getBottomColor());
    }

    public void checkTutorial() {
        // Read from the settings tree, default false.
        showTutorial = getBoolean("tutorial", false);
    }

    public void checkReleaseNotes() {
        // True when no release is stored or the stored one differs from Main.VERSION.
        showReleaseNotes = !prefs.getString("release", "").equals(Main.VERSION);
    }

    public void checkShowTurnTip() {
        // True until the turntipshown preference is stored as true.
        showTurnTip = !prefs.getBoolean("turntipshown", false);
    }

    public void checkShowFunnelTip() {
        // True until the funneltipshown preference is stored as true.
        showFunnelTip = !prefs.getBoolean("funneltipshown", false);
    }

    // The ads choice is still to be made while "optins.ads" holds neither answer.
    public void checkAdConsent() {
        String ads = getSetting("optins.ads");
        // An empty or unknown value also counts as pending.
        getAdConsent = !ads.equals("personalized") && !ads.equals("nonpersonalized");
    }

    public void trackScreen(String name) {
        firebase.trackScreen(name);
    }

    // --- Games list ---------------------------------------------------------------------------

    public Array<Game> getGames() {
        // The live list, not a copy, so callers share it.
        return games;
    }

    public Game getGame(String type) {
        // Linear search in which the first match wins; returns null when no game has the type.
        for (Game game : games) if (game.type.equals(type)) return game;
        return null;
    }

    // --- Session ------------------------------------------------------------------------------

    public void updateFCMToken() {
        // The platform hands back the token, or null when there is none; sendFCMToken skips null.
        firebase.getToken(new Util.TokenCallback() {
            public void onToken(String token) {
                sendFCMToken(token);
            }
        });
    }

    private void sendFCMToken(String fcm) {
        // Nothing is sent for a null or empty token, or while logged out.
        if (fcm == null || fcm.isEmpty() || !logged) return;
        JsonValue params = new JsonValue(JsonValue.ValueType.object);
        params.addChild("fcm", new JsonValue(fcm));
        api("token", params, false, null);
    }

    public void logout(Util.Callback callback) {
        // This form also tells the server.
        logout(true, callback);
    }

    /**
     * Ends the session (telling the server when asked), forgets the user's settings and flags
     * but keeps the language, then goes to LOGIN and runs the callback once it shows.
     */
    public void logout(boolean server, Util.Callback callback) {
        // Sent before the token is cleared below, because api reads the token while building the
        // body.
        if (server) api("logout", null, false, null);
        logged = false;
        token = "";
        username = "";
        king = false;
        rank = 0;
        // Only these three flags are cleared here.
        getRating = getAdConsent = showTutorial = false;
        settings = new JsonValue(JsonValue.ValueType.object);
        // The new settings keep only the current language, so the next login starts in it.
        settings.addChild("language", new JsonValue(lan.toString()));
        // Persists logged as false and the empty token, so a restart does not restore the session.
        saveSettings();
        main.getUI().getHeader().collapse();
        main.getUI().setScreen(UI.SCREEN.LOGIN, callback);
    }

    // --- Server -------------------------------------------------------------------------------

    /**
     * POSTs the params with the session token as JSON to the endpoint and hands the reply to the
     * listener on the render thread. With loader the header shows its loader meanwhile. A reply
     * with "update" names a newer app version that is required: HOME then shows the update gate.
     */
    public void api(String endpoint, JsonValue params, final boolean loader, final ApiResponseListener listener) {
        // With null params, a fresh object carries only the token.
        JsonValue body = params == null ? new JsonValue(JsonValue.ValueType.object) : params;
        body.remove("token");
        // Any token already in the params is replaced, so exactly one is sent.
        body.addChild("token", new JsonValue(token));
        String content = body.toJson(JsonWriter.OutputType.json);
        // Removed again so the caller's params are left as they came.
        body.remove("token");

        // The system property gamefunnel.api overrides Main.API as the base URL.
        String base = System.getProperty("gamefunnel.api", Main.API);
        // Example: endpoint "token" posts to the base plus "/token", with a 15 second timeout.
        Net.HttpRequest request = new HttpRequestBuilder().newRequest().method(Net.HttpMethods.POST)
                .url(base + "/" + endpoint).header("Content-Type", "application/json").content(content).timeout(15000).build();

        // Each later path hides the loader again when it was shown.
        if (loader) main.getUI().getHeader().showLoader(true);
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            public void handleHttpResponse(Net.HttpResponse response) {
                JsonValue reply = null;
                try {
                    // This runs on the network thread; an unreadable body leaves reply null.
                    reply = new JsonReader().parse(response.getResultAsString());
                } catch (Exception ignored) {}
                final JsonValue result = reply;
                // Listeners and UI changes run only on the render thread.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        // A body that is not JSON, or not an object, counts as a failure, just as
                        // a network error does.
                        if (result == null || !result.isObject()) {
                            fail(loader, listener);
                            return;
                        }
                        if (loader) main.getUI().getHeader().showLoader(false);
                        // When update is present, the listener is not called at all.
                        if (result.has("update")) {
                            JsonValue params = new JsonValue(JsonValue.ValueType.object);
                            params.addChild("update", new JsonValue(true));
                            params.addChild("version", new JsonValue(result.getString("update")));
                            main.getUI().setScreen(UI.SCREEN.HOME, null, true, null, params);
                        } else if (listener != null) {
                            // The status is taken off the reply, as a payload field may also be named code.
                            int code = result.getInt("code", 0);
                            // code is 0 when the reply has none.
                            result.remove("code");
                            listener.onResponse(code, result);
                        }
                    }
                });
            }

            public void failed(Throwable t) {
                // Written only when Main.LOG is on.
                Util.log("API failed: " + t);
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        fail(loader, listener);
                    }
                });
            }

            public void cancelled() {
                // Cancelling hides the loader and tells the listener, but does not open
                // CONNECTION.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        if (loader) main.getUI().getHeader().showLoader(false);
                        if (listener != null) listener.onCancel();
                    }
                });
            }
        });
    }

    /**
     * Shared by bad replies and network errors.
     */
    private void fail(boolean loader, ApiResponseListener listener) {
        if (loader) main.getUI().getHeader().showLoader(false);
        if (listener != null) listener.onFail();
        Screen screen = main.getUI().getScreen();
        // Opens CONNECTION only after Main is initialised and only when it is not already showing;
        // a failure during start-up or on that screen only notifies the listener.
        if (main.isInited() && (screen == null || screen.id != UI.SCREEN.CONNECTION))
            main.getUI().setScreen(UI.SCREEN.CONNECTION, null);
    }
}
