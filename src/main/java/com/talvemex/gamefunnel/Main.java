/*
 * Runs the libGDX application. create derives a density scale from platform, tablet flag and
 * stored preferences, scales static layout constants, registers tween accessors, builds renderers,
 * Data, UI and Game, then sets up a preloader (black background, spinning icon, caption). Each
 * render advances the shared TweenManager; once the caption's intro tween sets preload, render
 * polls data.assets.update() until done, then sets inited and calls onDataLoaded, which
 * initialises data, UI and game, sizes the UI once, locks resizing and starts lazy loading, also
 * polled by render. hidePreloader fades the preloader out; its end callback drops the preloader
 * objects so render stops drawing them.
 */
package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.talvemex.gamefunnel.game.Darts;
import com.talvemex.gamefunnel.game.DotsBoxes;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.game.Ships;
import com.talvemex.gamefunnel.panel.ChatEnter;
import com.talvemex.gamefunnel.screen.GameOutro;
import com.talvemex.gamefunnel.screen.Screen;
import com.talvemex.gamefunnel.screen.Stats;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.OffsetImage;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

public class Main extends ApplicationAdapter {

    /**
     * Only stored here and handed out through getFirebase.
     */
    private IFirebase firebase;

    private SpriteBatch batch;
    private ShapeRenderer shapeRenderer;
    private OrthographicCamera camera;
    private Data data;
    private UI ui;
    private Game game;
    private TweenManager tweens;

    public static final String API = "https://api.gamefunnel.app";
    /**
     * Stays "desktop" for any application type other than Android and iOS.
     */
    public static String PLATFORM = "desktop";
    public static String VERSION = "2.45";
    /**
     * LOG copies DEV's value when the class initialises, so changing DEV later does not change
     * LOG.
     */
    public static boolean DEV = false, LOG = DEV;
    public static boolean SYSTEM_NOTIFICATION_SETTINGS = false;

    /**
     * True until hidePreloader first runs, which makes later calls to it no-ops.
     */
    public boolean preloading = true;
    /**
     * True from the start of lazy loading in onDataLoaded until render sees it finish.
     */
    public boolean lazypreloading = false;

    public boolean isTablet = false;
    /**
     * Set right after the single resize in onDataLoaded; from then on resize returns at once.
     */
    private boolean disableResize = false;

    /**
     * inited is set by render when loading completes, just before onDataLoaded, and gates UI
     * drawing and ui.resize; preload is set by the caption's intro tween and gates polling of
     * asset loading.
     */
    private boolean inited = false, preload = false;

    public Main(IFirebase firebase, boolean isTablet, String version, boolean systemNotificationSettings) {
        this.firebase = firebase;
        this.isTablet = isTablet;
        // A static overwritten by every construction.
        VERSION = version;
        SYSTEM_NOTIFICATION_SETTINGS = systemNotificationSettings;
    }

    @Override
    public void create() {
        // set density
        UI.DENSITY = Gdx.graphics.getDensity();

        // Desktop replaces the reported density with a fixed 2.625; Android and iOS keep the
        // reported density and only set PLATFORM.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            UI.DENSITY = 2.625f;
        } else if (Gdx.app.getType() == Application.ApplicationType.Android) {
            PLATFORM = "android";
        } else if (Gdx.app.getType() == Application.ApplicationType.iOS) {
            PLATFORM = "ios";
        }

        // force tablet or phone layout
        Preferences preferences = Gdx.app.getPreferences("GameFunnel");
        if (preferences.getBoolean("forceTablet", false)) isTablet = true;
        // Checked after forceTablet, so forcePhone wins when both are stored.
        if (preferences.getBoolean("forcePhone", false)) isTablet = false;

        if (isTablet) {
            // E.g. on desktop with tablet layout: 2.625 * 1.75 = 4.59375.
            UI.DENSITY *= 1.75f;
        }

        // static settings
        UI.MARGIN = 10f;
        UI.CORNER_RADIUS = 5;
        // Derived from the unscaled margin and scaled afterwards, so it stays half of it: at
        // density 2.625, 5 becomes 13.125 against a margin of 26.25.
        UI.BUTTON_MARGIN = UI.MARGIN * 0.5f;
        Header.CLOSED_HEIGHT = 40f;
        Header.ICON_MARGIN = 8f;

        // adjust density
        UI.MARGIN *= UI.DENSITY;
        UI.BUTTON_MARGIN *= UI.DENSITY;
        UI.CORNER_RADIUS *= UI.DENSITY;

        // adjust insets
        UI.INSET_TOP = Gdx.graphics.getSafeInsetTop();
        // Insets are stored as reported, without the density factor applied above.
        UI.INSET_BOTTOM = Gdx.graphics.getSafeInsetBottom();

        // adjust static settings
        Header.CLOSED_HEIGHT *= UI.DENSITY;
        Header.ICON_MARGIN *= UI.DENSITY;

        // register tweeners
        Tween.registerAccessor(Ships.Field.class, new Tweener.ShipsFieldTweener());
        // Accessors must be registered before any tween runs on these types, including the Sprite
        // and BitmapFontCache preloader tweens set up below.
        Tween.registerAccessor(Card.class, new Tweener.CardTweener());
        Tween.registerAccessor(Sprite.class, new Tweener.SpriteTweener());
        Tween.registerAccessor(UI.class, new Tweener.UITweener());
        Tween.registerAccessor(Header.class, new Tweener.HeaderTweener());
        Tween.registerAccessor(BitmapFontCache.class, new Tweener.BitmapFontCacheTweener());
        Tween.registerAccessor(Footer.class, new Tweener.FooterTweener());
        Tween.registerAccessor(Screen.class, new Tweener.ScreenTweener());
        Tween.registerAccessor(Actor.class, new Tweener.ActorTweener());
        Tween.registerAccessor(SlideButton.class, new Tweener.SlideButtonTweener());
        Tween.registerAccessor(Color.class, new Tweener.ColorTweener());
        Tween.registerAccessor(OffsetImage.class, new Tweener.OffsetImageTweener());
        Tween.registerAccessor(DotsBoxes.Box.class, new Tweener.DotsBoxesBoxTweener());
        Tween.registerAccessor(GameOutro.ScoreTweener.class, new Tweener.GameOutroScoreTweener());
        Tween.registerAccessor(ChatEnter.class, new Tweener.ChatEnterTweener());
        Tween.registerAccessor(GameLogic.class, new Tweener.GameLogicTweener());
        Tween.registerAccessor(RoundedRectangle.class, new Tweener.RoundedRectangleTweener());
        Tween.registerAccessor(Expandable2.Section.class, new Tweener.ExpandableSectionTweener());
        Tween.registerAccessor(Stats.Stat.class, new Tweener.StatsStatTweener());
        Tween.registerAccessor(Darts.Dart.class, new Tweener.DartTweener());

        // create renderers
        batch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        camera = new OrthographicCamera();

        // Created before UI, which receives it, so every tween in the app shares this manager and
        // advances in render.
        tweens = new TweenManager();

        // initialize data first
        data = new Data(this);

        // initialize ui after data
        ui = new UI(this, data, tweens);

        // init game
        game = new Game(this, data, ui);

        // preloader texts
        BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
        // The font and preloader atlas are read straight after Data is constructed, before render
        // ever polls loading, so they must already be loaded by then.
        String loaderTxt = data.getLoaderTxt();
        GlyphLayout layout = Util.layout;
        preloaderTxt = new BitmapFontCache(font);
        preloaderTxt.setColor(new Color(1, 1, 1, 1));
        preloaderTxt.setText(loaderTxt, 0, 0);
        preloaderTxt.setAlphas(0);
        layout.setText(font, loaderTxt);
        // Cached because resize positions the caption from this size.
        preloaderTxtSize = new Vector2(layout.width, layout.height);

        // preloader sprites
        TextureAtlas atlas = data.assets.get("spritesheet_preloader.txt", TextureAtlas.class);

        preloaderBg = atlas.createSprite("solid");
        preloaderBg.setColor(Color.BLACK);
        // Covers the whole app area; resize keeps it matched to the window.
        preloaderBg.setSize(UI.getAppWidth(), UI.getAppHeight());

        preloaderIcon = atlas.createSprite("icon");
        // Width is twice the closed header height and height keeps the atlas region's aspect: at
        // density 2.625 the width is 210, so a 200x100 region gives 210x105.
        preloaderIcon.setSize(Header.CLOSED_HEIGHT * 2, Header.CLOSED_HEIGHT * 2 * (preloaderIcon.getHeight() / preloaderIcon.getWidth()));
        // A centred origin makes the rotation turn about the icon's middle and lets origin-based
        // positioning centre it on screen.
        preloaderIcon.setOrigin(preloaderIcon.getWidth() * 0.5f, preloaderIcon.getHeight() * 0.5f);
        preloaderIcon.setOriginBasedPosition(UI.getAppWidth() * 0.5f, UI.getAppHeight() * 0.5f);
        // tween type 1: rotation
        Tween.to(preloaderIcon, 1, 2f).target(360).repeat(-1, 0).ease(Linear.INOUT).start(tweens);

        // With the tween engine's default COMPLETE trigger this fires when the caption intro ends,
        // 0.125 + 0.25 = 0.375 s in; only then does render start polling asset loading.
        preloaderStartCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                preload = true;
            }
        };

        // Attached to the last hide tween. Nulling preloaderIcon makes render and resize skip the
        // preloader; a Util.Callback stored as the finishing tween's user data is then run.
        preloaderEndCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                preloaderBg = null;
                preloaderIcon = null;
                preloaderTxt = null;
                preloaderTxtSize = null;
                preloaderStartCallback = null;
                preloaderEndCallback = null;
                if (source.getUserData() != null) {
                    Util.Callback callback = (Util.Callback) source.getUserData();
                    callback.callback();
                }
            }
        };

        // From-tweens start at 0 and move to the values set above; the caption follows the icon by
        // 0.125 s.
        Tween.from(preloaderIcon, 2, 0.25f).target(0).ease(Back.OUT).start(tweens);
        Tween.from(preloaderTxt, 2, 0.25f).target(0).ease(Linear.INOUT).setCallback(preloaderStartCallback).delay(0.125f).start(tweens);
    }

    /**
     * Called once by render in the frame loading completes, with inited already true, so the
     * resize below reaches ui.resize; disableResize then freezes the layout at that size.
     */
    public void onDataLoaded() {
        // process loaded data
        data.onDataLoaded();

        // apply settings
        data.applySettings();

        // init ui
        ui.onDataLoaded();

        // init game
        game.onDataLoaded();

        // set size
        resize(UI.getAppWidth(), UI.getAppHeight());

        // disable resize
        disableResize = true;

        // lazy load
        data.loadLazyData();
        // Render polls data.assets.update() again each frame while this is set, starting in this
        // same frame.
        lazypreloading = true;
    }

    /**
     * Cleared first so render stops polling once lazy assets report done.
     */
    public void onLazyDataLoaded() {
        lazypreloading = false;
        data.onLazyDataLoaded();
    }

    // preloader
    private Sprite preloaderBg, preloaderIcon;
    private BitmapFontCache preloaderTxt;
    private Vector2 preloaderTxtSize;
    private TweenCallback preloaderStartCallback, preloaderEndCallback;
    public void hidePreloader(Util.Callback callback) {
        // check current state
        if (!preloading) return;

        // change state
        preloading = false;

        // hide preloader
        tweens.killTarget(preloaderIcon);
        // Stops the endless rotation and any unfinished intro tweens so they do not fight the hide
        // tweens on the same objects.
        tweens.killTarget(preloaderTxt);
        Tween.to(preloaderIcon, 2, 0.5f).target(0).ease(Back.IN).start(tweens);
        Tween.to(preloaderIcon, 3, 0.25f).target(0).ease(Linear.INOUT).delay(0.25f).start(tweens);
        Tween.to(preloaderTxt, 2, 0.25f).target(0).ease(Linear.INOUT).delay(0.125f).start(tweens);
        // The background tween ends last, at 0.325 + 0.5 = 0.825 s, after the icon (0.5 s) and
        // caption (0.375 s), so the end callback clears the preloader only once all have finished.
        // The passed callback below runs immediately, not after the fade.
        Tween.to(preloaderBg, 3, 0.5f).target(0).setCallback(preloaderEndCallback).delay(0.325f).start(tweens);

        // callback
        if (callback != null) callback.callback();
    }

    /**
     * Also called directly from onDataLoaded; once disableResize is set, window size changes no
     * longer reach the camera or UI.
     */
    @Override
    public void resize(int width, int height) {
        // check disabled
        if (disableResize) return;

        Util.log("Resize: " + width + " x " + height + ", GDX: " + UI.getAppWidth() + ", " + UI.getAppHeight());

        // prepare camera
        camera.setToOrtho(false, width, height);
        // setToOrtho(false, ...) puts y up with one world unit per pixel, centred on the window.
        camera.position.set(width / 2f, height / 2f, 0);
        camera.update();

        // resize preloader
        if (preloaderIcon != null) {
            // Checking preloaderIcon covers all preloader fields, since the end callback nulls
            // them together.
            preloaderBg.setSize(width, height);
            preloaderIcon.setOriginBasedPosition(width * 0.5f, height * 0.5f);
            // Centres the caption under the icon, one margin below: icon at x 435, 210 wide,
            // caption 300 wide gives x = 435 - (300 - 210) * 0.5 = 390.
            preloaderTxt.setPosition(preloaderIcon.getX() - (preloaderTxtSize.x - preloaderIcon.getWidth()) * 0.5f, preloaderIcon.getY() - preloaderTxtSize.y - UI.MARGIN);
        }

        // resize ui
        if (inited) ui.resize(width, height);
    }

    /**
     * Tweens advance first so callbacks that set preload or clear the preloader take effect in
     * this frame.
     */
    @Override
    public void render() {
        // get delta
        float delta = Gdx.graphics.getDeltaTime();

        // update tweens
        tweens.update(delta);

        // clear screen
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // Clears to transparent black each frame before anything is drawn.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // update ui
        if (inited) {
            ui.draw(delta, camera, batch, shapeRenderer);
        } else if (preload && data.assets.update()) {
            // Set before onDataLoaded so its resize reaches ui.resize, and so this branch runs
            // only once.
            inited = true;
            onDataLoaded();
        }

        // update lazy preloading
        if (lazypreloading && data.assets.update()) {
            // Runs after the init branch, so the frame that starts lazy loading already polls it.
            onLazyDataLoaded();
        }

        // draw preloader
        if (preloaderIcon != null) {
            // start batch
            if (batch.isDrawing()) batch.end();
            // Ends any batch left open before begin, which SpriteBatch rejects while drawing;
            // drawn last, the preloader covers the UI while it fades out.
            batch.begin();

            // draw sprites
            preloaderBg.draw(batch);
            preloaderIcon.draw(batch);
            preloaderTxt.draw(batch);

            // end sprite batch
            batch.end();
        }
    }

    @Override
    public void pause() {

    }


    @Override
    public void resume() {
        // refresh data for these screens
        Screen screen = ui.getScreen();
        // Only the home, funnels and friends screens are re-prepared on resume, and only when one
        // of them is current.
        if (screen != null && (screen.id == UI.SCREEN.HOME || screen.id == UI.SCREEN.FUNNELS || screen.id == UI.SCREEN.FRIENDS)) screen.prepare(null);
    }

    @Override
    public void dispose() {
        // UI and data are released before the batch and shape renderer they were built with.
        ui.dispose();
        data.dispose();
        batch.dispose();
        shapeRenderer.dispose();
    }

    public UI getUI() {
        return ui;
    }

    public SpriteBatch getSpriteBatch() {
        return batch;
    }

    public ShapeRenderer getShapeRenderer() {
        return shapeRenderer;
    }
    public Game getGame() {
        return game;
    }

    public IFirebase getFirebase() {
        return firebase;
    }

    public boolean isInited() {
        return inited;
    }

    public TweenManager getTweenManager() {
        return tweens;
    }
}
