/*
 * Runs the app's presentation layer: it builds the shared fonts, label and button styles, creates
 * three stages for header, screen content and footer, and slides Screen objects in and out with
 * tweens. setScreen drives navigation: it blocks input, tweens the current screen off, disposes it
 * when that tween completes, then constructs, lays out and prepares the next screen before
 * tweening it in; screenOutCallback and screenInCallback carry that sequence and update header
 * icons, title, version label and footer along the way. draw paints a gradient, a scrolling
 * wallpaper and a spinning loader, then the stages, the visible screens, a dimmer and the header,
 * in that order. onDataLoaded must run before draw or resize, because it creates the stages,
 * sprites and styles they use. The rest are widget factories, text measurement, atlas lookups and
 * static helpers for batch transforms and depth masks.
 */
package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talvemex.gamefunnel.panel.About;
import com.talvemex.gamefunnel.panel.Confirm;
import com.talvemex.gamefunnel.panel.Message;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.panel.RichMessage;
import com.talvemex.gamefunnel.panel.Settings;
import com.talvemex.gamefunnel.screen.Ad;
import com.talvemex.gamefunnel.screen.AdReward;
import com.talvemex.gamefunnel.screen.Connection;
import com.talvemex.gamefunnel.screen.Forgot;
import com.talvemex.gamefunnel.screen.Friends;
import com.talvemex.gamefunnel.screen.Funnels;
import com.talvemex.gamefunnel.screen.GameInit;
import com.talvemex.gamefunnel.screen.GameIntro;
import com.talvemex.gamefunnel.screen.GameNext;
import com.talvemex.gamefunnel.screen.GameOutro;
import com.talvemex.gamefunnel.screen.GameQuit;
import com.talvemex.gamefunnel.screen.Home;
import com.talvemex.gamefunnel.screen.HourlyGameInit;
import com.talvemex.gamefunnel.screen.HourlyMove;
import com.talvemex.gamefunnel.screen.HourlyOutro;
import com.talvemex.gamefunnel.screen.HourlyReward;
import com.talvemex.gamefunnel.screen.Login;
import com.talvemex.gamefunnel.screen.NewGame;
import com.talvemex.gamefunnel.screen.NewGameEnter;
import com.talvemex.gamefunnel.screen.NewGamePlayer;
import com.talvemex.gamefunnel.screen.NewGameSelect;
import com.talvemex.gamefunnel.screen.NewGameShare;
import com.talvemex.gamefunnel.screen.Privacy;
import com.talvemex.gamefunnel.screen.Ranking;
import com.talvemex.gamefunnel.screen.Register;
import com.talvemex.gamefunnel.screen.Register2;
import com.talvemex.gamefunnel.screen.Rules;
import com.talvemex.gamefunnel.screen.Screen;
import com.talvemex.gamefunnel.screen.Share;
import com.talvemex.gamefunnel.screen.Stats;
import com.talvemex.gamefunnel.screen.Tutorial1;
import com.talvemex.gamefunnel.screen.Tutorial2;
import com.talvemex.gamefunnel.screen.Tutorial3;
import com.talvemex.gamefunnel.screen.Tutorial4;
import com.talvemex.gamefunnel.widget.FocusScrollPane;
import com.talvemex.gamefunnel.widget.LanLabel;
import com.talvemex.gamefunnel.widget.MoreButton;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.StatusButton;

import java.util.Iterator;

public class UI {
	/**
	 * Declaration order matters: setScreen compares ordinals to choose the slide direction, so a
	 * move to a later entry slides left by default. Reordering entries changes transition
	 * directions, apart from the pairs that setScreen overrides.
	 */
	public enum SCREEN { CONNECTION, LOGIN, TUTORIAL3, TUTORIAL1, TUTORIAL2, TUTORIAL4, HOME, NEWGAME, NEWGAMESELECT,
		NEWGAMESHARE, NEWGAMEENTER, NEWGAMEPLAYER, HOURLYMOVE, PRIVACY, INITHOURLYGAME, INITGAME, INTROGAME, GAME, OUTROGAME,
		OUTROHOURLY, QUITGAME, AD, ADREWARD, HOURLYREWARD, NEXTGAME, FRIENDS, FUNNELS, STATS, RANKING, RULES, REGISTER, REGISTER2, FORGOT,
		SHARE  }; 
	/**
	 * Not every entry has its own style. getButtonStyle and getLabelStyle map unlisted entries to
	 * a 15-point default, so a STYLE with no case silently falls back rather than failing.
	 */
	public enum STYLE { WHITE, BLACK, TRANSPARENT, TRANSPARENT_10, GRAY_10, BLACK_10, BLACK_15, BLACK_15_BOLD, BLACK_17_BOLD, BLACK_20, BLACK_20_BOLD, BLACK_40, WHITE_10, WHITE_15, WHITE_20, WHITE_40, GREEN_10, GREEN_20, RED_10, RED_20 };
	/**
	 * These three flags are flipped by the End, Page Up and Page Down keys, but only when Main.DEV
	 * is set; draw copies them onto the stages' debug outlines every frame.
	 */
	public static boolean DEBUG_STAGE = false;
	public static boolean DEBUG_FOOTER = false;
	public static boolean DEBUG_HEADER = false;

	/**
	 * Scales the wallpaper tiling in draw: a higher density makes each texture repeat span more
	 * pixels.
	 */
	public static float DENSITY = 1f;
	public static final float PRELOADER_DURATION = 0.5f;
	public static final float DIM_ALPHA = 0.75f;
	public static final float BUTTON_DURATION = 0.1f;
	public static final float VERSION_DURATION = 0.25f;
	public static final float COLOR_DURATION = 0.25f;
	public static final float FOOTER_DURATION = 0.35f;
	public static final float SCREEN_DURATION = 0.5f;
	public static final float GAME_FIELD_ALPHA = 0.2f;
	/**
	 * MARGIN is public and mutable, but BUTTON_MARGIN is computed once when the class loads (10 *
	 * 0.5 = 5), so changing MARGIN later does not change BUTTON_MARGIN.
	 */
	public static float MARGIN = 10f;
	public static float BUTTON_MARGIN = MARGIN * 0.5f;
	public static float CORNER_RADIUS = 5f;
	
	/**
	 * Subtracted from the height given to each screen and added to its y position, which keeps
	 * content clear of system bars.
	 */
	public static int INSET_TOP = 0;
	public static int INSET_BOTTOM = 0;

	public static final Color DEFAULT_COLOR_ENABLED = Color.valueOf("#4CAF50");
	public static final Color DEFAULT_COLOR_DISABLED = Color.valueOf("#F44336");
	public static final Color DEFAULT_COLOR_NEUTRAL = Color.valueOf("#ea9010");
	public static final Color DEFAULT_COLOR_PLAYER1 = Color.valueOf("#000000");
	public static final Color DEFAULT_COLOR_PLAYER2 = Color.valueOf("#ffffff");
	public static Color DEFAULT_COLORS[] = { Color.valueOf("#99b599"), Color.valueOf("#ff9189"), Color.valueOf("#ffd97d"), Color.valueOf("#74a9ff"), Color.valueOf("#8f73aa"), Color.valueOf("#700000") };
	/**
	 * The live colors are copies of the DEFAULT_ values, so code that changes a live color in
	 * place still leaves the matching default intact for a reset.
	 */
	public static final Color COLOR_ENABLED = new Color(DEFAULT_COLOR_ENABLED);
	public static final Color COLOR_DISABLED = new Color(DEFAULT_COLOR_DISABLED);
	public static final Color COLOR_NEUTRAL = new Color(DEFAULT_COLOR_NEUTRAL);
	public static final Color COLOR_PLAYER1 = new Color(DEFAULT_COLOR_PLAYER1);
	public static final Color COLOR_PLAYER2 = new Color(DEFAULT_COLOR_PLAYER2);
	
	public static final Color COLOR_WON_TOP = Color.valueOf("#79c37c");
	public static final Color COLOR_WON_BOTTOM = Color.valueOf("#39833c");
	public static final Color COLOR_LOST_TOP = Color.valueOf("#f77268");
	public static final Color COLOR_LOST_BOTTOM = Color.valueOf("#b73228");
	public static final Color COLOR_DRAW_TOP = Color.valueOf("#cb9d5b");
	public static final Color COLOR_DRAW_BOTTOM = Color.valueOf("#bc803e");
			
	/**
	 * Each entry is a copy of the matching DEFAULT_COLORS entry; the COLOR_GREEN through
	 * COLOR_DARK_RED aliases below point at these same objects, so an in-place change to COLORS[i]
	 * shows through the alias, but assigning a new Color into the array does not.
	 */
	public static Color COLORS[] = { new Color(DEFAULT_COLORS[0]), new Color(DEFAULT_COLORS[1]), new Color(DEFAULT_COLORS[2]), new Color(DEFAULT_COLORS[3]), new Color(DEFAULT_COLORS[4]), new Color(DEFAULT_COLORS[5]) };

	public static final Color COLOR_GREEN = COLORS[0];
	public static final Color COLOR_RED = COLORS[1];
	public static final Color COLOR_YELLOW = COLORS[2];
	public static final Color COLOR_BLUE = COLORS[3];
	public static final Color COLOR_PURPLE = COLORS[4];
	public static final Color COLOR_DARK_RED = COLORS[5];

	public static final String[] CHAT_ICONS = {
			"chat_smile", "chat_angry", "chat_cry", "chat_dizzy",
			"chat_flushed", "chat_frown", "chat_grimace", "chat_hearts",
			"chat_kiss", "chat_laugh", "chat_meh", "chat_meh2",
			"chat_rolling", "chat_smile2", "chat_squint", "chat_stars",
			"chat_surprise", "chat_sweat", "chat_tear", "chat_tears",
			"chat_tired", "chat_tongue", "chat_tongue_wink", "chat_wink",
			"chat_thumbsup", "chat_thumbsdown", "chat_handshake", "chat_peace",
			"chat_bulb", "chat_trophy", "chat_crown"
	};

	// Shared matrices for beginTransform / endTransform
	private static Affine2 worldTransform = new Affine2();
	private static Matrix4 computedTransform = new Matrix4();
	/**
	 * beginTransform saves the batch matrix here and endTransform restores it; because a single
	 * static matrix holds that state, calls must be paired and not nested, or the outer matrix is
	 * lost.
	 */
	private static Matrix4 oldTransform = new Matrix4();
	
	public static int getAppWidth() { return Gdx.graphics.getWidth(); }
	public static int getAppHeight() { return Gdx.graphics.getHeight(); }
	
	// Sprites
    public Sprite dimmer;
    /**
     * Spinning icon shown between screens; showLoader animates it, and draw skips it while its
     * scale or alpha is zero.
     */
    private Sprite loader;
    private Texture wallpaper;
    
    // Fonts
    private Label.LabelStyle labelStyleBlack10;
    private Label.LabelStyle labelStyleBlack15;
    private Label.LabelStyle labelStyleWhite10;
    private Label.LabelStyle labelStyleWhite15;
    private Label.LabelStyle labelStyleBlack20;
    private Label.LabelStyle labelStyleWhite20;
    private Label.LabelStyle labelStyleGreen20;
    private Label.LabelStyle labelStyleRed10;
    private Label.LabelStyle labelStyleRed20;
    private Label.LabelStyle labelStyleBlack40;
    private Label.LabelStyle labelStyleWhite40;
    private Label.LabelStyle labelStyleBlack20Bold;
    private Label.LabelStyle labelStyleBlack15Bold;
    private Label.LabelStyle labelStyleBlack17Bold;
    private TextButton.TextButtonStyle textButtonStyleWhite10;
    private TextButton.TextButtonStyle textButtonStyleWhite15;
    private TextButton.TextButtonStyle textButtonStyleTransparent10;
    private TextButton.TextButtonStyle textButtonStyleBlack10;
    private TextButton.TextButtonStyle textButtonStyleRed10;
    private TextButton.TextButtonStyle textButtonStyleGreen10;
    private TextButton.TextButtonStyle textButtonStyleBlack15;
    private TextButton.TextButtonStyle textButtonStyleBlack20;
    private TextButton.TextButtonStyle textButtonStyleGray10;
    private TextButton.TextButtonStyle textButtonStyleTransparent15;
    
    public int width;
    public int height;
	/**
	 * True from the start of setScreen until the incoming screen's tween completes; the Back key
	 * and the disabled-game touch path read it to ignore input mid-transition.
	 */
	public boolean animating;
    public boolean showWallpaper;
	public Screen screen;
    /**
     * One listener instance is shared by every button created here. It animates event.getTarget(),
     * which is why the factories make button labels and images untouchable, so the target is the
     * button itself.
     */
    public ClickListener pressButtonAnimation;

	private Main main;
	private Data data;
	private TweenManager tweens;
	private Game game;
	private Stage screenStage;
	private Stage headerStage;
	private Stage footerStage;
	private Footer footer;
	private Header header;
	/**
	 * Endpoints of the background gradient drawn in draw; setColor tweens them in place, so they
	 * must stay distinct objects from the scheme colors they start as.
	 */
	private Color topColor;
	private Color bottomColor;
	private TweenCallback loaderOutCallback;
	private TweenCallback screenInCallback;
	private TweenCallback screenOutCallback;

	private Tween wallpaperTween;
    private Label version;
    private Array<Screen> visibleScreens; // Screens currently drawn, including the one sliding out
    private float wallpaperOffset;
    private boolean versionShown;
    private boolean footerShown;
    /**
     * Decides both which side the old screen leaves by and which side the new one enters from; set
     * per transition in setScreen.
     */
    private boolean dirLeft;
	
	/**
	 * Only builds callbacks, listeners and the wallpaper tween here; stages, sprites and styles do
	 * not exist until onDataLoaded runs.
	 */
	public UI(Main main, Data data, TweenManager tweens) {
		this.showWallpaper = true;
		this.wallpaperOffset = 0;
		this.versionShown = true;
		this.footerShown = false;
		this.dirLeft = true; // Screens slide to the left
		this.animating = false;
		this.main = main;
		this.data = data;
		this.tweens = tweens;
		this.topColor = new Color(Settings.COLOR_SCHEMES[0].top);
		this.bottomColor = new Color(Settings.COLOR_SCHEMES[0].bottom);
		
	    // Fired when the loader's hide tween starts: it kills the loader's type 1 tweens, which
	    // stops the endlessly repeating type 1 tween that showLoader starts.
	    this.loaderOutCallback = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) {
	    	tweens.killTarget(loader, 1);
	    }};
	    
	    // Attached to the incoming screen's slide tween. At START it sets up the header, version
	    // label and footer for the new screen and calls onShow; at COMPLETE it re-enables input,
	    // runs the caller's callback and calls onShown, so onShown always follows the end of the
	    // slide.
	    this.screenInCallback = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) {
	    	if (type == TweenCallback.START) {

	    		// The version label belongs only under the home and login screens, which also get
	    		// extra bottom space in the layout methods.
	    		showVersion(screen.id == SCREEN.HOME || screen.id == SCREEN.LOGIN);
	    			
	    		// Home and login get the menu icon; other screens get a back arrow only when they
	    		// have a prevId. The Back key handler checks for that arrow before navigating.
	    		if (screen.id == SCREEN.HOME || screen.id == SCREEN.LOGIN)
	    			header.setLeftIcon(Header.ICON.MENU, false);
	    		else if (screen.prevId != null)
	    			header.setLeftIcon(Header.ICON.ARROW_LEFT, false);
	    		
	    		if (screen.rightPanel != null)
	    			header.setRightIcon(Header.ICON.QUESTION, false);

	    		if (screen.id == SCREEN.GAME)
	    			showFooter(true);

	    		// For a signed-in user the home title is the username, prefixed with one of three
	    		// marker characters when data.king is set or data.rank is 2 or 3 (king is checked
	    		// first); with no username the localized title key is used instead.
	    		if (screen.id == SCREEN.HOME) {
	    			String title;
	    			if (data.username.isEmpty())
	    				title = data.getString(screen.title);
	    			else {
	    				if (data.king)
	    					title = "\u2020 " + data.username;
	    				else if (data.rank == 2)
	    					title = "\u00B6 " + data.username;
	    				else if (data.rank == 3)
	    					title = "\u00C5 " + data.username;
	    				else
	    					title = data.username;
	    			}
	    			header.setTitle(title, Header.MODE.COLLAPSE);
	    		} else
	    			header.setTitle(data.getString(screen.title), Header.MODE.COLLAPSE);
	    		
	    		screen.onShow();
	    	} else if (type == TweenCallback.COMPLETE) {
	    		// This COMPLETE branch ends a transition. The screen and footer stages are
	    		// re-enabled here; the header stage, disabled in setScreen, is not touched by this
	    		// callback.
	    		animating = false;
	    		enableScreenStage(true);
	    		// The user data is the onShownCallback that setScreen passed through showScreen;
	    		// it may be null.
	    		if (source.getUserData() != null)
	    			((Util.Callback)source.getUserData()).callback();
	    		screen.onShown();
	    	}
	    }};
	    
	    // Attached to the outgoing screen's slide tween through ScreenOutCallbackData. START hides
	    // chrome the next screen does not use and calls onHide; COMPLETE disposes the old screen
	    // and then runs the callback that builds the next one.
	    this.screenOutCallback = new TweenCallback() { public void onEvent(int type, BaseTween<?> source) { 
	    	// This local name hides the UI's data field inside the callback; from here on, data
	    	// means the transition record, not the app data.
	    	ScreenOutCallbackData data = (ScreenOutCallbackData) source.getUserData();
	    	Screen prevScreen = data.prevScreen;
	    	SCREEN newScreenType = data.newScreenType;
	    	
	    	if (type == TweenCallback.START) {
	    		// Staying on home or login keeps the version label, and moving to GAME keeps the
	    		// footer, so neither flickers out and back in during those transitions.
	    		if (newScreenType != SCREEN.LOGIN && newScreenType != SCREEN.HOME)
	    			showVersion(false);
	    		
	    		if (newScreenType != SCREEN.GAME)
	    			showFooter(false);
	    		header.setLeftIcon(Header.ICON.NONE, false);
	    		header.setRightIcon(Header.ICON.NONE, false);
	    		
	    		prevScreen.onHide();
	        } else if (type == TweenCallback.COMPLETE) {
	        	// Tweens on the old screen are killed before it is disposed, so none of them
	        	// updates a disposed object on a later frame.
	        	tweens.killTarget(prevScreen);
	        	
	        	prevScreen.dispose();
	        	visibleScreens.removeValue(prevScreen, true);
	        	// This callback is the next-screen builder from setScreen, so the new screen is
	        	// created only after the old one has left visibleScreens.
	        	if (data.callback != null)
	        		data.callback.callback();
	        	
	        	Util.log("ScreenStage: " + screenStage.getActors().size + 
	        			 ", HeaderStage: " + headerStage.getActors().size +
	        			 ", FooterStage: " + footerStage.getActors().size);
	        }
	    	
	}};
     
	 // Clicks animate with transform on, so a Group's children scale with it instead of staying
	 // put.
	 this.pressButtonAnimation = new ClickListener() {
	 	public void clicked (InputEvent event, float x, float y) {
	 		Actor actor = event.getTarget();
	 		animateButton(actor, true);
	 	}
	 };
	 
	 // Runs forever over 15-second cycles toward 1.0 with linear easing; animateWallpaper pauses
	 // or resumes it instead of recreating it.
	 wallpaperTween = Tween.to(this, 1, 15).target(1.0f)
	     .repeat(-1, 0.0f)
	     .ease(Linear.INOUT)
	     .start(tweens);
	 
	 animateWallpaper(true);
	 
	 visibleScreens = new Array<Screen>();
	}

	/**
	 * Pausing keeps the tween and its progress, so resuming continues from the same point.
	 */
	public void animateWallpaper(boolean animate) {
		if (animate)
			wallpaperTween.resume();
		else
			wallpaperTween.pause();
	}
	
	/**
	 * Must run once app data and assets are loaded: it reads the atlas, fonts and wallpaper from
	 * data, builds every style the factories return, wires input, creates header and footer, and
	 * finally opens the first screen.
	 */
	public void onDataLoaded() {
		game = main.getGame();
		
		ScreenViewport headerViewport = new ScreenViewport();
		ScreenViewport screenViewport = new ScreenViewport();
		ScreenViewport footerViewport = new ScreenViewport();

		// All three stages draw through the app's shared SpriteBatch, so nothing can be left open
		// on it between their draw calls.
		headerStage = new Stage(headerViewport, main.getSpriteBatch());
		screenStage = new Stage(screenViewport, main.getSpriteBatch());
		footerStage = new Stage(footerViewport, main.getSpriteBatch());
		
	    // Full-screen black sprite starting fully transparent; dim() fades it in over the screens,
	    // and draw skips it while alpha is 0.
	    dimmer = data.atlas.createSprite("solid");
	    dimmer.setColor(Color.BLACK);
	    dimmer.setAlpha(0);
	    
	    loader = data.atlas.createSprite("icon");
		// The loader is two closed-header heights wide and keeps the icon's aspect ratio;
		// centering the origin makes rotation and scaling pivot on its middle. It starts at scale
		// 0 and alpha 0, so it is hidden until showLoader.
		loader.setSize(Header.CLOSED_HEIGHT * 2f, Header.CLOSED_HEIGHT * 2f * (loader.getHeight() / loader.getWidth()));
		loader.setOrigin(loader.getWidth() * 0.5f, loader.getHeight() * 0.5f);
	    loader.setColor(Color.BLACK);
	    loader.setAlpha(0);
	    loader.setScale(0);
		
	    wallpaper = data.assets.get("wallpaper.png", Texture.class);
	    
		BitmapFont regular40 = data.assets.get("regular40.ttf", BitmapFont.class);
		BitmapFont regular20 = data.assets.get("regular20.ttf", BitmapFont.class);
		BitmapFont regular15 = data.assets.get("regular15.ttf", BitmapFont.class);
		BitmapFont regular10 = data.assets.get("regular10.ttf", BitmapFont.class);
		BitmapFont bold20 = data.assets.get("bold20.ttf", BitmapFont.class);
		BitmapFont bold17 = data.assets.get("bold17.ttf", BitmapFont.class);
		BitmapFont bold15 = data.assets.get("bold15.ttf", BitmapFont.class);

	    // Every state of a style shares one drawable, so pressing a button does not change its
	    // background; the visible feedback is the scale animation added by the factories.
	    RoundedRectangle buttonCheckedOverTransparent = new RoundedRectangle(data.atlas);
	    buttonCheckedOverTransparent.setColor(0, 0, 0, 0);
	    
		textButtonStyleTransparent15 = new TextButton.TextButtonStyle();
		textButtonStyleTransparent15.font = regular15;
		textButtonStyleTransparent15.fontColor = Color.BLACK;
		textButtonStyleTransparent15.over = buttonCheckedOverTransparent;
		textButtonStyleTransparent15.checked = buttonCheckedOverTransparent;
		textButtonStyleTransparent15.down = buttonCheckedOverTransparent;
		textButtonStyleTransparent15.up = buttonCheckedOverTransparent;

		// Unlike the other button styles, this one sets no background drawables at all, only font
		// and color.
		textButtonStyleTransparent10 = new TextButton.TextButtonStyle();
		textButtonStyleTransparent10.font = regular10;
		textButtonStyleTransparent10.fontColor = Color.BLACK;

	    RoundedRectangle buttonCheckedOverGray = new RoundedRectangle(data.atlas);
	    buttonCheckedOverGray.setColor(0, 0, 0, 0.25f);

		textButtonStyleGray10 = new TextButton.TextButtonStyle();
		textButtonStyleGray10.font = regular10;
		textButtonStyleGray10.fontColor = Color.BLACK;
		textButtonStyleGray10.over = buttonCheckedOverGray;
		textButtonStyleGray10.checked = buttonCheckedOverGray;
		textButtonStyleGray10.down = buttonCheckedOverGray;
		textButtonStyleGray10.up = buttonCheckedOverGray;
	    
	    RoundedRectangle buttonCheckedOverGreen = new RoundedRectangle(data.atlas);
	    buttonCheckedOverGreen.setColor(COLOR_ENABLED);

		textButtonStyleGreen10 = new TextButton.TextButtonStyle();
		textButtonStyleGreen10.font = regular10;
		textButtonStyleGreen10.fontColor = Color.WHITE;
		textButtonStyleGreen10.over = buttonCheckedOverGreen;
		textButtonStyleGreen10.checked = buttonCheckedOverGreen;
		textButtonStyleGreen10.down = buttonCheckedOverGreen;
		textButtonStyleGreen10.up = buttonCheckedOverGreen;

	    RoundedRectangle buttonCheckedOverRed = new RoundedRectangle(data.atlas);
	    buttonCheckedOverRed.setColor(COLOR_DISABLED);
	    // The red background keeps COLOR_DISABLED's hue but at 0.15 alpha, giving a faint tint
	    // behind black text.
	    buttonCheckedOverRed.getColor().a = 0.15f;

		textButtonStyleRed10 = new TextButton.TextButtonStyle();
		textButtonStyleRed10.font = regular10;
		textButtonStyleRed10.fontColor = Color.BLACK;
		textButtonStyleRed10.over = buttonCheckedOverRed;
		textButtonStyleRed10.checked = buttonCheckedOverRed;
		textButtonStyleRed10.down = buttonCheckedOverRed;
		textButtonStyleRed10.up = buttonCheckedOverRed;
		
	    RoundedRectangle buttonCheckedOverBlack = new RoundedRectangle(data.atlas);
	    buttonCheckedOverBlack.setColor(Color.BLACK);

		textButtonStyleBlack10 = new TextButton.TextButtonStyle();
		textButtonStyleBlack10.font = regular10;
		textButtonStyleBlack10.fontColor = Color.WHITE;
		textButtonStyleBlack10.over = buttonCheckedOverBlack;
		textButtonStyleBlack10.checked = buttonCheckedOverBlack;
		textButtonStyleBlack10.down = buttonCheckedOverBlack;
		textButtonStyleBlack10.up = buttonCheckedOverBlack;
		
		textButtonStyleBlack15 = new TextButton.TextButtonStyle();
		textButtonStyleBlack15.font = regular15;
		textButtonStyleBlack15.fontColor = Color.WHITE;
		textButtonStyleBlack15.over = buttonCheckedOverBlack;
		textButtonStyleBlack15.checked = buttonCheckedOverBlack;
		textButtonStyleBlack15.down = buttonCheckedOverBlack;
		textButtonStyleBlack15.up = buttonCheckedOverBlack;
	    
		textButtonStyleBlack20 = new TextButton.TextButtonStyle();
		textButtonStyleBlack20.font = regular20;
		textButtonStyleBlack20.fontColor = Color.WHITE;
		textButtonStyleBlack20.over = buttonCheckedOverBlack;
		textButtonStyleBlack20.checked = buttonCheckedOverBlack;
		textButtonStyleBlack20.down = buttonCheckedOverBlack;
		textButtonStyleBlack20.up = buttonCheckedOverBlack;
	    
	    // Left at RoundedRectangle's default color, unlike the other backgrounds, which set a
	    // color explicitly.
	    RoundedRectangle buttonCheckedOverWhite = new RoundedRectangle(data.atlas);

		textButtonStyleWhite15 = new TextButton.TextButtonStyle();
		textButtonStyleWhite15.font = regular15;
		textButtonStyleWhite15.fontColor = Color.BLACK;
		textButtonStyleWhite15.over = buttonCheckedOverWhite;
		textButtonStyleWhite15.checked = buttonCheckedOverWhite;
		textButtonStyleWhite15.down = buttonCheckedOverWhite;
		textButtonStyleWhite15.up = buttonCheckedOverWhite;
	    
		textButtonStyleWhite10 = new TextButton.TextButtonStyle();
		textButtonStyleWhite10.font = regular10;
		textButtonStyleWhite10.fontColor = Color.BLACK;
		textButtonStyleWhite10.over = buttonCheckedOverWhite;
		textButtonStyleWhite10.checked = buttonCheckedOverWhite;
		textButtonStyleWhite10.down = buttonCheckedOverWhite;
		textButtonStyleWhite10.up = buttonCheckedOverWhite;
		
		labelStyleBlack10 = new Label.LabelStyle();
		labelStyleBlack10.fontColor = Color.BLACK;
		labelStyleBlack10.font = regular10;

		labelStyleBlack15 = new Label.LabelStyle();
		labelStyleBlack15.fontColor = Color.BLACK;
		labelStyleBlack15.font = regular15;
		
		labelStyleWhite10 = new Label.LabelStyle();
		labelStyleWhite10.fontColor = Color.WHITE;
		labelStyleWhite10.font = regular10;

		labelStyleWhite15 = new Label.LabelStyle();
		labelStyleWhite15.fontColor = Color.WHITE;
		labelStyleWhite15.font = regular15;

		labelStyleBlack20 = new Label.LabelStyle();
		labelStyleBlack20.fontColor = Color.BLACK;
		labelStyleBlack20.font = regular20;

		labelStyleWhite20 = new Label.LabelStyle();
		labelStyleWhite20.fontColor = Color.WHITE;
		labelStyleWhite20.font = regular20;

	    labelStyleGreen20 = new Label.LabelStyle();
	    labelStyleGreen20.fontColor = COLOR_WON_BOTTOM;
	    labelStyleGreen20.font = regular20;

	    labelStyleRed10 = new Label.LabelStyle();
	    labelStyleRed10.fontColor = COLOR_LOST_BOTTOM;
	    labelStyleRed10.font = regular10;
	    
	    labelStyleRed20 = new Label.LabelStyle();
	    labelStyleRed20.fontColor = COLOR_LOST_BOTTOM;
	    labelStyleRed20.font = regular20;
	    
		labelStyleBlack40 = new Label.LabelStyle();
		labelStyleBlack40.fontColor = Color.BLACK;
		labelStyleBlack40.font = regular40;
		
		labelStyleWhite40 = new Label.LabelStyle();
		labelStyleWhite40.fontColor = Color.WHITE;
		labelStyleWhite40.font = regular40;
		
		labelStyleBlack20Bold = new Label.LabelStyle();
		labelStyleBlack20Bold.fontColor = Color.BLACK;
		labelStyleBlack20Bold.font = bold20;
		
		labelStyleBlack15Bold = new Label.LabelStyle();
		labelStyleBlack15Bold.fontColor = Color.BLACK;
		labelStyleBlack15Bold.font = bold15;
		
		labelStyleBlack17Bold = new Label.LabelStyle();
		labelStyleBlack17Bold.fontColor = Color.BLACK;
		labelStyleBlack17Bold.font = bold17;
		
		// Catching BACK on Android stops the system from closing the app, so keyDown below can
		// decide what Back does.
		if (Gdx.app.getType() == Application.ApplicationType.Android)
			Gdx.input.setCatchKey(Input.Keys.BACK, true);
		
		// Added first to the multiplexer, so it sees every event before the stages; returning
		// false passes the event on to the header, footer and screen stages.
		InputProcessor inputProcessor = new InputProcessor() {
			public boolean keyDown(int keycode) {
				
				if (Main.DEV) {
	                if (keycode == Input.Keys.END) DEBUG_HEADER = !DEBUG_HEADER;
	                if (keycode == Input.Keys.PAGE_UP) DEBUG_STAGE = !DEBUG_STAGE;
	                if (keycode == Input.Keys.PAGE_DOWN) DEBUG_FOOTER = !DEBUG_FOOTER;
				}
                
				// Handle Android Back button
				if (keycode == Input.Keys.BACK) {

					// Back is ignored while a screen transition or header animation or loading is
					// in progress.
					if (animating || header.loading || header.animating)
						return false;
					else if (header.mode != Header.MODE.COLLAPSE) {
		                // An expanded header is collapsed by Back when the left side is open, or
		                // when the right side is open and shows an icon; a right panel opened
		                // without a close icon cannot be dismissed with Back. Either way the key
		                // is not consumed.
		                if (header.mode == Header.MODE.EXPAND_LEFT || (header.mode == Header.MODE.EXPAND_RIGHT && header.rightIcon != Header.ICON.NONE))
		                	header.collapse();
		                return false;
					} else {
						if (screen.id == SCREEN.HOME) {
							showConfirm(data.getString("home.close.title"), data.getString("home.close.message"),
									new ClickListener() {
										public void clicked (InputEvent event, float x, float y) {
											// Exit is posted to run on a later frame instead of
											// directly inside the click handler.
											Gdx.app.postRunnable(new Runnable() {
												public void run() {
													Gdx.app.exit();												
												}
											});
										}
									}, null);
							return true;
		                } else if (screen.prevId != null && header.leftIcon == Header.ICON.ARROW_LEFT) {
		                	// Back navigates to prevId only when the header shows the arrow,
		                	// matching what screenInCallback set up.
		                	setScreen(screen.prevId, null);
							return true;
		                }
		                return false;
					}
				}

				return false;
			}
			
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				if (screen != null)
					return screen.touchDragged(screenX, screenY);
				return false;
			}
			
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				// libGDX touch coordinates start at the top-left, so y is flipped to bottom-up
				// (height - screenY) for the header; at height 800 a touch at screenY 10 reaches
				// the header as y 790.
				if (header.touchDown(screenX, height - screenY))
					return true;

				// While the game is disabled, touches outside the header show the disabled notice
				// and are consumed, unless a transition or header animation is running, in which
				// case they fall through to the stages.
				if (game.disabled) {
					if (animating || header.loading || header.animating || header.mode != Header.MODE.COLLAPSE) {
		                return false;
					}

		            game.showDisabled();
					return true;
	            }
				
				if (screen != null)
					return screen.touchDown(screenX, screenY);
				return false;
			}

			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				if (header.touchUp(screenX, height - screenY))
					return true;
				if (screen != null)
					return screen.touchUp(screenX, screenY);
				return false;
			}
			public boolean keyTyped(char character) { return false; }
			public boolean keyUp(int keycode) { return false; }
			public boolean mouseMoved(int screenX, int screenY) { return false; }
			public boolean scrolled(float amountX, float amountY) { return false; }
	    };
	    
	    // Order sets priority: the custom processor, then header, footer and screen stages, so
	    // header widgets win over screen widgets where they overlap.
	    InputMultiplexer multiplexer = new InputMultiplexer();
	    multiplexer.addProcessor(inputProcessor); 
	    multiplexer.addProcessor(headerStage);
	    multiplexer.addProcessor(footerStage);
	    multiplexer.addProcessor(screenStage);
	    Gdx.input.setInputProcessor(multiplexer);

	    // Header and footer need the stages to exist, and the stages then get references back to
	    // UI and header.
	    header = new Header(this, main, data, tweens, headerStage);
	    footer = new Footer(this, main, data, tweens, footerStage);
	    headerStage.setUI(this);
	    screenStage.setUI(this);
	    footerStage.setUI(this);
	    headerStage.setHeader(header);
	    screenStage.setHeader(header);
	    footerStage.setHeader(header);
	    
	    // Half-transparent label under home and login screens; tapping it opens the About panel in
	    // the header.
	    this.version = new Label(data.getVersion(), labelStyleBlack10);
	    version.getColor().a = 0.5f;
	    version.setAlignment(Align.center);
	    version.addListener(new ClickListener() {
		 	@Override
		 	public void clicked (InputEvent event, float x, float y) {
				header.expandRight(data.getString("credits.title"), new About(UI.this, data));
		 	}
	     }); 
	    screenStage.addActor(version);

	    // Without a login or token the app opens at LOGIN; otherwise a pending ad consent goes
	    // first, then the tutorial, then home.
	    SCREEN screen;
	    if (data.getAdConsent)
	    	screen = SCREEN.PRIVACY;
	    else if (data.showTutorial)
	    	screen = SCREEN.TUTORIAL3;
	    else
	    	screen = SCREEN.HOME;
	    
		// Set login, tutorial or home screen
	    setScreen(!data.logged || data.token.isEmpty() ? SCREEN.LOGIN : screen, new Util.Callback() {
	    	public void callback() {
	    		if (data.logged)
	    			data.updateFCMToken();
	    	}
	    });
	    
	    // With no previous screen, setScreen runs the builder synchronously, so this.screen is
	    // already set here; a zero duration hides the label at once for other start screens.
	    if (!(this.screen.id == SCREEN.HOME || this.screen.id == SCREEN.LOGIN))
	    	showVersion(false, 0f);
	    
	}
	
	/**
	 * Painted back to front: gradient, wallpaper and loader first, then the screen and footer
	 * stages, then the visible screens, the dimmer and finally the header on top of everything.
	 */
	public void draw(float deltaTime, OrthographicCamera camera, SpriteBatch batch, ShapeRenderer shaper) {
			shaper.setProjectionMatrix(camera.combined);
			shaper.begin(ShapeRenderer.ShapeType.Filled);
			// Bottom vertices take bottomColor and top vertices topColor, giving a vertical
			// gradient over the whole window.
			shaper.rect(0, 0, width, height, bottomColor, bottomColor, topColor, topColor);
			shaper.end();

			if (showWallpaper) {
				if (!batch.isDrawing())
					batch.begin();
				batch.setColor(Color.WHITE);
				// The same wallpaperOffset shifts u and v, so changing it moves the pattern
				// diagonally. Each axis shows the screen size over the texture size times DENSITY,
				// times 1.5: a 1080-wide screen, a 512-wide texture and DENSITY 2 give
				// 1080/1024*1.5, about 1.58 texture widths.
				batch.draw(wallpaper, 0, 0, width, height, wallpaperOffset, wallpaperOffset, wallpaperOffset + (width / (wallpaper.getWidth() * DENSITY)) * 1.5f, wallpaperOffset + (height / (wallpaper.getHeight() * DENSITY)) * 1.5f);
			}
	    // The batch is opened only when wallpaper or loader actually draws, and then closed before
	    // the stages, which manage the batch themselves.
	    if (loader.getScaleX() > 0 && loader.getColor().a > 0) {
				if (!batch.isDrawing())
					batch.begin();
	    	loader.draw(batch);
	    }
			if (batch.isDrawing())
				batch.end();

			// The header stage is only acted while the header is expanded; it is never drawn here,
			// since header.draw renders it below.
			if (header.mode != Header.MODE.COLLAPSE)
		    headerStage.act(deltaTime);

			screenStage.act(deltaTime);
			screenStage.draw();

			footerStage.act(deltaTime);
			footerStage.draw();
		    
	batch.setColor(Color.WHITE);
	
	if (batch.isDrawing())
		batch.end();

	// The batch must be closed before this begin, which is why the previous lines end it if still
	// open.
	batch.begin();

	Iterator<Screen> it = visibleScreens.iterator();
	while (it.hasNext())
		it.next().draw(batch);

	// The dimmer covers the screens but sits under the header, so an expanded header panel stays
	// undimmed.
	if (dimmer.getColor().a > 0f)
		dimmer.draw(batch);

	// Header draws last inside the batch and receives the camera too.
	header.draw(batch, camera);

	batch.end();

	// Debug outlines update only in DEV builds; otherwise the stages keep whatever debug state
	// they had.
	if (Main.DEV) {
		headerStage.setDebugAll(DEBUG_HEADER);
		screenStage.setDebugAll(DEBUG_STAGE);
		footerStage.setDebugAll(DEBUG_FOOTER);
	}
    }

    /**
     * The batch is ended so the shape renderer can draw the green outline, then reopened, so
     * callers can call this in the middle of their own batch drawing and carry on.
     */
    public void drawDebug(SpriteBatch batch, Rectangle rectangle) {
    	if (batch != null)
			batch.end();
        ShapeRenderer shaper = main.getShapeRenderer();
        shaper.begin(ShapeRenderer.ShapeType.Line);
        shaper.setColor(Color.GREEN);
        shaper.rect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        shaper.end();
    	if (batch != null) {
    		if (batch.isDrawing())
    	        batch.end();
            batch.begin();
    	}
    }

    /**
     * Same batch hand-off as the rectangle variant, but draws the table's own layout debug lines.
     */
    public void drawDebug(SpriteBatch batch, Table table) {
    	if (batch != null)
			batch.end();
        ShapeRenderer shaper = main.getShapeRenderer();
        shaper.begin(ShapeRenderer.ShapeType.Line);
        table.drawDebug(shaper);
        shaper.end();
    	if (batch != null) {
    		if (batch.isDrawing())
    	        batch.end();
            batch.begin();
    	}
    }
    
	/**
	 * Stores the new size, which draw and the layout methods read, then resizes every part:
	 * viewports, dimmer, header, footer, version label, loader and the current screen.
	 */
	public void resize(int width, int height) {
		Util.log("UI.resize " + width + ", " + height + ", " + DENSITY);
		this.width = width;
		this.height = height;
		
    	// The viewports use the window's size directly, and true recenters each camera so the
    	// origin stays bottom-left.
    	screenStage.getViewport().update(getAppWidth(), getAppHeight(), true);
    	headerStage.getViewport().update(getAppWidth(), getAppHeight(), true);
    	footerStage.getViewport().update(getAppWidth(), getAppHeight(), true);
    	
	    dimmer.setSize(width, height);
	    header.resize(width, height);
		footer.resize(width, height);
	    // A hidden label is parked at y = height, above the window; a shown one sits one margin
	    // above the bottom.
	    version.setPosition((width - version.getWidth()) * 0.5f, versionShown ? MARGIN : height);
	    // The loader is centered horizontally and in the area between the bottom margin and the
	    // collapsed header.
	    loader.setOriginBasedPosition(width * 0.5f, (height - Header.CLOSED_HEIGHT - MARGIN * 3) * 0.5f  + MARGIN);

        updateFooterY();
    	resizeScreen(width, height, false);
	}

	/**
	 * Recomputes the layout for the current screen; the same height and y rules appear in
	 * setScreen and getScreenHeight/getScreenY and must change together.
	 */
	public void resizeScreen(int width, int height, boolean animated) {
		if (screen != null) {
			boolean homeOrLoginScreen = screen.id == SCREEN.HOME || screen.id == SCREEN.LOGIN; 

			// Example with height 800, a closed header of 60 and a version label 15 high: a home
			// screen gets 800 - 60 - (15 + 50) = 675 and sits at y 10 + 15 + 10 = 35; another
			// screen gets 800 - 60 - 30 = 710 at y 10.
			float mainHeight = height - Header.CLOSED_HEIGHT - (homeOrLoginScreen ? version.getHeight() + MARGIN * 5 : MARGIN * 3);
			float screenPositionY = homeOrLoginScreen ? MARGIN + version.getHeight() + MARGIN : MARGIN;
	    	if (screen.id == SCREEN.GAME) {
	    		mainHeight = height - Header.CLOSED_HEIGHT - footer.getHeight() - MARGIN * 3;
	    		screenPositionY = MARGIN + footer.getHeight();
	    	}
	    	
	    	// A screen that is hiding is placed one window width to the right, so a resize
	    	// mid-transition does not pull it back into view.
	    	screen.setPosition(screen.shown ? MARGIN : MARGIN + this.width, screenPositionY + INSET_BOTTOM);
	        screen.resize(width - MARGIN * 2, mainHeight - INSET_TOP - INSET_BOTTOM, animated);
		}
	}
	
	/**
	 * Same y rule as resizeScreen: the footer height plus a margin for GAME, room for the version
	 * label on home and login, otherwise one margin, always plus INSET_BOTTOM.
	 */
	public float getScreenY() {
		boolean homeOrLoginScreen = screen.id == SCREEN.HOME || screen.id == SCREEN.LOGIN; 
		return (screen.id == SCREEN.GAME ? footer.getHeight() + MARGIN : (homeOrLoginScreen ? MARGIN + version.getHeight() + MARGIN : MARGIN)) + INSET_BOTTOM;
	}

	public float getScreenWidth() {
		return width - MARGIN * 2;
	}

	/**
	 * Reads screen.id without a null check, so it needs a current screen; returns the same height
	 * resizeScreen passes to Screen.resize.
	 */
	public float getScreenHeight() {
		boolean homeOrLoginScreen = screen.id == SCREEN.HOME || screen.id == SCREEN.LOGIN; 
		float mainHeight = height - Header.CLOSED_HEIGHT - (homeOrLoginScreen ? version.getHeight() + MARGIN * 5 : MARGIN * 3);
    	if (screen.id == SCREEN.GAME) {
    		mainHeight = height - Header.CLOSED_HEIGHT - footer.getHeight() - MARGIN * 3;
    	}
		return mainHeight  - INSET_TOP - INSET_BOTTOM;
	}
	
	/**
	 * Places the footer directly, without animation; used after resizes so its position follows
	 * footerShown.
	 */
	public void updateFooterY() {
	    footer.setY(footerShown ? MARGIN : -footer.getHeight());
	}

	/**
	 * Killing earlier tweens first means a new request replaces a fade already running; the fade
	 * reuses the header's open duration.
	 */
	public void dim(boolean dim) {
		tweens.killTarget(dimmer);
		Tween.to(dimmer, 3, Header.OPEN_DURATION).target(dim ? DIM_ALPHA : 0f).start(tweens);
	}


		public float getWallpaperOffset() { return wallpaperOffset; }
		public void setWallpaperOffset(float wallpaperOffset) { this.wallpaperOffset = wallpaperOffset; }
		
		public void showVersion(boolean show) {
			showVersion(show, VERSION_DURATION);
		}

		/**
		 * Back easing overshoots slightly on the way in and out. Nothing is killed first, so rapid
		 * toggles start overlapping tweens on the label.
		 */
		public void showVersion(boolean show, float duration) {
			Tween.to(version, 1, duration).target(show ? MARGIN : -version.getHeight())
				.ease(show ? Back.OUT : Back.IN).start(tweens);
			versionShown = show;
		}
		
		public void showFooter(boolean show) {
			showFooter(show, FOOTER_DURATION);
		}

		/**
		 * The early return keeps repeated calls with the same value from restarting the slide.
		 */
		public void showFooter(boolean show, float duration) {
			if (show == footerShown)
				return;
			Tween.to(footer, 1, duration).target(show ? MARGIN + INSET_BOTTOM : -footer.getHeight())
				.ease(show ? Back.OUT : Back.IN).start(tweens);
			footerShown = show;
		}

	public void showConfirm(String title, String message, ClickListener yesListener, ClickListener noListener) {
		showConfirm(title, message, yesListener, noListener, true, "yes", "no");
	}
	/**
	 * All dialogs are shown as right-side header panels; closeIcon false leaves no close icon,
	 * which also blocks dismissal by Back.
	 */
	public void showConfirm(String title, String message, ClickListener yesListener, ClickListener noListener, boolean closeIcon, String yesText, String noText) {
		header.expandRight(Util.upperCaseFirst(title), new Confirm(this, data, message, yesListener, noListener, yesText, noText), closeIcon);
	}
	
    public void showError(String message) {
		showError(message, true);
    }
    public void showError(String message, boolean closeIcon) {
		showMessage(data.getString("error.title"), message, closeIcon);
    }
    public void showError(String message, boolean closeIcon, Util.Callback callback) {
		showMessage(data.getString("error.title"), message, closeIcon, callback);
    }
    
	public void showMessage(String title, String message) {
		showMessage(title, message, true);
	}
    /**
     * The title's first letter is uppercased here, whereas showPanel passes the title unchanged.
     */
    public void showMessage(String title, String message, boolean closeIcon) {
		header.expandRight(Util.upperCaseFirst(title), new Message(this, data, message), closeIcon);
    }
    public void showMessage(String title, String message, boolean closeIcon, Util.Callback callback) {
		header.expandRight(Util.upperCaseFirst(title), new Message(this, data, message), closeIcon, callback);
    }

	public void showRichMessage(String title, String message) {
		showRichMessage(title, message, true, 0, 0);
	}
    public void showRichMessage(String title, String message, boolean closeIcon, float padLeft, float padRight) {
		header.expandRight(Util.upperCaseFirst(title), new RichMessage(this, data, message, padLeft, padRight), closeIcon);
    }

	public void showPanel(String title, Panel panel) {
		showPanel(title, panel, true);
	}
    /**
     * The optional callback is handed to header.expandRight along with the panel.
     */
    public void showPanel(String title, Panel panel, boolean closeIcon) {
    	header.expandRight(title, panel, closeIcon);
    }
    public void showPanel(String title, Panel panel, boolean closeIcon, Util.Callback callback) {
    	header.expandRight(title, panel, closeIcon, callback);
    }

	/**
	 * Only red, green and blue are tweened, so the gradient colors keep their current alpha.
	 */
	public void setColor(Color top, Color bottom) {
		Tween.to(topColor, 1, COLOR_DURATION).target(top.r, top.g, top.b).start(tweens);
		Tween.to(bottomColor, 1, COLOR_DURATION).target(bottom.r, bottom.g, bottom.b).start(tweens);
	}

	/**
	 * Clearing shown first makes resizeScreen park this screen off to the side during its exit
	 * slide.
	 */
	private void hideScreen(Screen screen, SCREEN id, Util.Callback callback) {
		screen.shown = false;
		Tween.to(screen, 1, SCREEN_DURATION).setCallback(screenOutCallback).setUserData(new ScreenOutCallbackData(screen, id, callback))
		 .setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE).target(dirLeft ? -width - MARGIN : MARGIN + width).ease(com.talvemex.gamefunnel.tween.Back.IN).start(tweens);
		// The delay of SCREEN_DURATION makes the loader appear only once the old screen is fully
		// off screen.
		showLoader(true, SCREEN_DURATION);
	}
	
	/**
	 * Slides the current screen back in with no showCallback, for example after it was moved off.
	 */
	public void showCurrentScreen(Util.Callback callback) {
		showScreen(screen, callback, null);
	}
	
	/**
	 * X is reset to the entry side here, overriding the x that setScreen set, so dirLeft decides
	 * where the screen enters from.
	 */
	private void showScreen(Screen screen, Util.Callback callback, final Util.Callback showCallback) {
		screen.shown = true;
		screen.setX(dirLeft ? MARGIN + width : -width - MARGIN);
		// The slide waits 0.5 s when the loader has grown past a quarter scale or the preloader is
		// up, so the loader can shrink first; otherwise it starts after 0.05 s.
		float delay;
		// Wait for the loader only if it is visible or the preloader is shown
		if (!(loader.getScaleX() > 0.25f) && !main.preloading)
			delay = 0.05f;
		else
			delay = 0.5f;
		((Tween) Tween.to(screen, 1, SCREEN_DURATION).target(MARGIN).ease(com.talvemex.gamefunnel.tween.Back.OUT)
			 .setCallback(screenInCallback).setUserData(callback).setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE).delay(delay)).start(tweens);
		// showCallback fires at the same delay as the slide starts, independent of the slide's
		// completion.
		if (showCallback != null)
			((Tween) Tween.call(new TweenCallback() { public void onEvent(int arg0, BaseTween<?> arg1) {
				showCallback.callback();
			}}).delay(delay)).start(tweens);
		// The loader always starts hiding here, while the new screen is still waiting on its
		// delay.
		showLoader(false);
	}
	
	/**
	 * Shortcut with preparation and no showCallback or screen data.
	 */
	public void setScreen(SCREEN screen, Util.Callback callback) {
		setScreen(screen, callback, false, null);
	}
	public void setScreen(SCREEN screen, Util.Callback callback, boolean skipPrepare, Util.Callback showCallback) {
		setScreen(screen, callback, skipPrepare, showCallback, null);
	}
	
	/**
	 * Blocks input, picks a direction, then either hides the old screen and builds the new one
	 * when that tween completes, or builds it at once when there is none. The JsonValue parameter
	 * hides the app data field, hence this.data and UI.this.data below.
	 */
	public void setScreen(final SCREEN screenId, final Util.Callback onShownCallback, final boolean skipPrepare, final Util.Callback showCallback, final JsonValue data) {
		Util.log("Set screen: " + screenId.name());
		this.data.trackScreen(screenId.name());
		// Each navigation clears game.disabled, so the disabled-touch behavior never carries over
		// into the next screen.
		game.disabled = false;
		animating = true;
		enableScreenStage(false);
		enableHeaderStage(false);
		
        // Closing the on-screen keyboard keeps it from staying up over the next screen.
        Gdx.input.setOnscreenKeyboardVisible(false);
        
        final Screen prevScreen = screen;
        if (prevScreen != null) {
        	
        	// By default a move to a later enum entry slides left, as in HOME to NEWGAME (6 to 7);
        	// the listed pairs force left even when the target is earlier, so flows such as
        	// NEXTGAME back to HOME read as moving forward.
        	dirLeft = prevScreen.id.ordinal() < screenId.ordinal();
		   	if (prevScreen.id == SCREEN.NEXTGAME && screenId == SCREEN.HOME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.INTROGAME && screenId == SCREEN.INITGAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.NEXTGAME && screenId == SCREEN.INTROGAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.NEXTGAME && screenId == SCREEN.GAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.AD && screenId == SCREEN.INTROGAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.AD && screenId == SCREEN.GAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.PRIVACY && screenId == SCREEN.INITGAME)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.PRIVACY && screenId == SCREEN.HOURLYMOVE)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.OUTROHOURLY && screenId == SCREEN.HOURLYMOVE)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.GAME && game.hourly && game.moved && screenId == SCREEN.HOURLYMOVE)
		    	dirLeft = true;
		   	else if (prevScreen.id == SCREEN.REGISTER && screenId == SCREEN.HOME)
		    	dirLeft = true;
        }

		   	// Runs either right away or from the old screen's COMPLETE callback; only here is the
		   	// screen field reassigned, so until then it still points at the outgoing screen.
		   	Util.Callback callback = new Util.Callback() { public void callback() {
	
		   		switch (screenId) {

		   		case LOGIN: screen = new Login(); break;
		   		case NEWGAME: screen = new NewGame(); break;
		   		case NEWGAMESELECT: screen = new NewGameSelect(); break;
		   		case NEWGAMESHARE: screen = new NewGameShare(); break;
		   		case NEWGAMEENTER: screen = new NewGameEnter(); break;
		   		case NEWGAMEPLAYER: screen = new NewGamePlayer(); break;
		   		case FUNNELS: screen = new Funnels(); break;
		   		case STATS: screen = new Stats(); break;
				case RANKING: screen = new Ranking(); break;
				case RULES: screen = new Rules(); break;
				case FRIENDS: screen = new Friends(); break;
				case HOME: screen = new Home(); break;
				case HOURLYMOVE: screen = new HourlyMove(); break;
		   		case FORGOT: screen = new Forgot(); break;
		   		case REGISTER: screen = new Register(); break;
		   		case REGISTER2: screen = new Register2(); break;
		   		case INITGAME: screen = new GameInit(); break;
		   		case INITHOURLYGAME: screen = new HourlyGameInit(); break;
		   		case INTROGAME: screen = new GameIntro(); break;
		   		case GAME: screen = new com.talvemex.gamefunnel.screen.Game(); break;
		   		case OUTROGAME: screen = new GameOutro(); break;
		   		case OUTROHOURLY: screen = new HourlyOutro(); break;
		   		case QUITGAME: screen = new GameQuit(); break;
		   		case NEXTGAME: screen = new GameNext(); break;
		   		case CONNECTION: screen = new Connection(); break;
		   		case AD: screen = new Ad(); break;
		   		case ADREWARD: screen = new AdReward(); break;
		   		case HOURLYREWARD: screen = new HourlyReward(); break;
		   		case PRIVACY: screen = new Privacy(); break;
		   		case SHARE: screen = new Share(); break;
		   		case TUTORIAL1: screen = new Tutorial1(); break;
		   		case TUTORIAL2: screen = new Tutorial2(); break;
		   		case TUTORIAL3: screen = new Tutorial3(); break;
		   		case TUTORIAL4: screen = new Tutorial4(); break;

				// Every enum value has a case, so the default branch is reached only for a value
				// added later without one; it returns before any screen is added or shown.
				default: return;
		   		}

				// Added before init and prepare, so draw includes the new screen while it waits
				// off to the side.
				UI.this.visibleScreens.add(screen);
				boolean homeOrLoginScreen = screenId == SCREEN.HOME || screenId == SCREEN.LOGIN; 

				float mainHeight = height - Header.CLOSED_HEIGHT - (homeOrLoginScreen ? version.getHeight() + MARGIN * 5 : MARGIN * 3);
				float screenPositionY = homeOrLoginScreen ? MARGIN + version.getHeight() + MARGIN : MARGIN;
		    	// init has to run before resize and setPosition, since it hands the screen the
		    	// stage, data and tweens it uses to build itself.
		    	screen.init(main, UI.this, screenStage, UI.this.data, tweens, data);
		    	if (screenId == SCREEN.GAME) {
		    		mainHeight = height - Header.CLOSED_HEIGHT - footer.getHeight() - MARGIN * 3;
		    		screenPositionY = MARGIN + (footer.getHeight());
		    	}

		    	// Passing true for animated is the only difference from the call in resizeScreen.
		    	screen.resize(width - MARGIN * 2, mainHeight - INSET_TOP - INSET_BOTTOM, true);
		    	// Start off screen on the right
		    	screen.setPosition(MARGIN + width, screenPositionY + INSET_BOTTOM);

		    	// Next step after prepare succeeds
		    	final Screen screenToShow = screen;
		        // Captured in a final local because the screen field may change again before an
		        // asynchronous prepare calls back.
		        Util.Callback prepareCallback = new Util.Callback() {
		    		public void callback() {
		    			showScreen(screenToShow, onShownCallback, showCallback);
		    			
		    			// The first screen also removes the app preloader once it is ready to
		    			// show.
		    			if (main.preloading)
							main.hidePreloader(null);
			    	}
		    	};
	
			   	// skipPrepare bypasses the screen's own prepare step, for cases where its data is
			   	// already available.
			   	if (skipPrepare)
		    		prepareCallback.callback();
		    	else
		    		screen.prepare(prepareCallback);
		   	}};

	    // The old screen's hide tween triggers the builder on COMPLETE via ScreenOutCallbackData.
	    if (prevScreen != null) {
    		hideScreen(prevScreen, screenId, callback);
	    } else
	    		callback.callback();
	}

	public void animateButton(Actor button) {
		animateButton(button, false);
	}

	public void animateButton(Actor button, boolean transform) {
		animateButton(button, transform, null);
	}

	/**
	 * A two-step sequence scales to 0.75 and back to 1 over 0.1 s each, pivoting on the center.
	 * Group children follow the scaling only when transform is true.
	 */
	public void animateButton(final Actor button, boolean transform, final Util.Callback animatedCallback) {
		button.setOrigin(Align.center);
		if (transform && button instanceof Group)
			((Group) button).setTransform(true);
		Timeline timeline = Timeline.createSequence();
		timeline.push(Tween.to(button, 2, BUTTON_DURATION).target(0.75f).ease(Linear.INOUT));
		timeline.push(Tween.to(button, 2, BUTTON_DURATION).target(1f).ease(Linear.INOUT));
		// The reset and animatedCallback run only when transform is true and the actor is a Group;
		// in every other case animatedCallback is never called.
		if (transform && button instanceof Group)
			timeline.setCallback(new TweenCallback() { public void onEvent(int type, BaseTween<?> source) {
				((Group) button).setTransform(false);
				if (animatedCallback != null)
					animatedCallback.callback();
			}});
		timeline.start(tweens);
	}

	public TextButton createTextButton(String text, STYLE style, ClickListener listener) {
		return createTextButton(text, style, listener, true);
	}

	/**
	 * Label touch is disabled so clicks report the button as target, which pressButtonAnimation
	 * scales; animated false leaves that listener off. The caller's listener is added after the
	 * animation one.
	 */
	public TextButton createTextButton(String text, STYLE style, ClickListener listener, boolean animated) {
		TextButton.TextButtonStyle buttonStyle = getButtonStyle(style);
		TextButton button = new TextButton(text, buttonStyle);
		button.getLabel().setTouchable(Touchable.disabled);
		button.getLabelCell().pad(BUTTON_MARGIN);
		button.setTouchable(Touchable.enabled);
		if (animated)
			button.addListener(pressButtonAnimation);
		button.setTransform(false);
		if (listener != null)
			button.addListener(listener);
		return button;
	}

	/**
	 * More buttons always get the press animation, and the caller's listener runs after it.
	 */
	public MoreButton createMoreButton(MoreButton.COLOR color, ClickListener listener) {
		MoreButton button = new MoreButton(data, color);
		button.setTouchable(Touchable.enabled);
		button.addListener(pressButtonAnimation);
		if (listener != null)
			button.addListener(listener);
		return button;
	}

	/**
	 * Built the same way as createTextButton, but always animated.
	 */
	public StatusButton createStatusButton(String text, STYLE style, ClickListener listener) {
		TextButton.TextButtonStyle buttonStyle = getButtonStyle(style);
		StatusButton button = new StatusButton(text, buttonStyle, data);
		button.getLabel().setTouchable(Touchable.disabled);
		button.getLabelCell().pad(BUTTON_MARGIN);
		button.setTouchable(Touchable.enabled);
		button.addListener(pressButtonAnimation);
		button.setTransform(false);
		if (listener != null)
			button.addListener(listener);
		return button;
	}

	/**
	 * One drawable serves every image state, so the image does not change on press or check; the
	 * checked background is set only when one is given, and size 0 or less leaves the image cell
	 * at its natural size.
	 */
	public ImageButton createImageButton(Drawable image, String text, float size, RoundedRectangle checked) {
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		if (checked != null)
			style.checked = checked;
		style.imageOver = image;
		style.imageCheckedOver = image;
		style.imageChecked = image;
		style.imageDown = image;
		style.imageUp = image;
		ImageButton button = new ImageButton(style);
		if (size > 0)
			button.getImageCell().size(size);
		button.setTouchable(Touchable.enabled);
		button.setTransform(false);
		button.getImage().setTouchable(Touchable.disabled);
		button.addListener(pressButtonAnimation);
		// An optional caption goes in a new row under the image, half a margin below it, and is
		// untouchable so clicks still target the button.
		if (text != null) {
			Label label = createLabel(text, STYLE.BLACK_15);
			label.setTouchable(Touchable.disabled);
			button.row();
			button.add(label).spaceTop(MARGIN * 0.5f);
		}
		return button;
	}

	/**
	 * TRANSPARENT and every style without a case here get the transparent 15-point style.
	 */
	public TextButton.TextButtonStyle getButtonStyle(STYLE style) {
		TextButton.TextButtonStyle buttonStyle = textButtonStyleTransparent15;
		switch (style) {
		case WHITE: buttonStyle = textButtonStyleWhite15; break;
		case BLACK: buttonStyle = textButtonStyleBlack15; break;
		case BLACK_10: buttonStyle = textButtonStyleBlack10; break;
		case GRAY_10: buttonStyle = textButtonStyleGray10; break;
		case WHITE_10: buttonStyle = textButtonStyleWhite10; break;
		case BLACK_20: buttonStyle = textButtonStyleBlack20; break;
		case RED_10: buttonStyle = textButtonStyleRed10; break;
		case GREEN_10: buttonStyle = textButtonStyleGreen10; break;
		case TRANSPARENT_10: buttonStyle = textButtonStyleTransparent10; break;
		default: break;
		}
		return buttonStyle;
	}

	/**
	 * BLACK, BLACK_15 and every style without a case here get the black 15-point style; WHITE
	 * shares the white 15-point one.
	 */
	public Label.LabelStyle getLabelStyle(STYLE style) {
		Label.LabelStyle labelStyle = labelStyleBlack15;
		switch (style) {
		case WHITE:
		case WHITE_15: labelStyle = labelStyleWhite15; break;
		case BLACK_10: labelStyle = labelStyleBlack10; break;
		case WHITE_10: labelStyle = labelStyleWhite10; break;
		case BLACK_20: labelStyle = labelStyleBlack20; break;
		case RED_10: labelStyle = labelStyleRed10; break;
		case WHITE_20: labelStyle = labelStyleWhite20; break;
		case GREEN_20: labelStyle = labelStyleGreen20; break;
		case RED_20: labelStyle = labelStyleRed20; break;
		case BLACK_40: labelStyle = labelStyleBlack40; break;
		case WHITE_40: labelStyle = labelStyleWhite40; break;
		case BLACK_20_BOLD: labelStyle = labelStyleBlack20Bold; break;
		case BLACK_15_BOLD: labelStyle = labelStyleBlack15Bold; break;
		case BLACK_17_BOLD: labelStyle = labelStyleBlack17Bold; break;
		default: break;
		}
		return labelStyle;
	}

	// Returns the font scale that fits the label text into the given size
	public float fillLabel(Label label, STYLE style, float width, float height, boolean measureOnly) {
		Label.LabelStyle labelStyle = getLabelStyle(style);
		// Util.layout is a single shared GlyphLayout, so its size must be read before another
		// measurement reuses it.
		GlyphLayout layout = Util.layout;
		layout.setText(labelStyle.font, label.getText());
		// Taking the smaller ratio keeps both dimensions inside the box: text laid out 200 by 20
		// in a 100 by 30 box gives min(0.5, 1.5) = 0.5.
		float scale = Math.min(width / layout.width, height / layout.height);
		if (!measureOnly)
			label.setFontScale(scale);
		return scale;
	}

	/**
	 * Measures at the style's unscaled font size, ignoring any font scale set on a label.
	 */
	public float textWidth(String text, STYLE style) {
		Label.LabelStyle labelStyle = getLabelStyle(style);
		GlyphLayout layout = Util.layout;
		layout.setText(labelStyle.font, text);
		return layout.width;
	}

	public float textHeight(String text, STYLE style) {
		Label.LabelStyle labelStyle = getLabelStyle(style);
		GlyphLayout layout = Util.layout;
		layout.setText(labelStyle.font, text);
		return layout.height;
	}

	/**
	 * The knob is a quarter-black rounded rectangle; the track has no background.
	 */
	public ScrollPane createScrollpane(Actor actor) {
		RoundedRectangle knob = new RoundedRectangle(data.atlas);
		knob.setColor(0, 0, 0, 0.25f);
		ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
		style.vScrollKnob = knob;
		style.hScrollKnob = knob;
		// Both knob fields hold the same drawable, so these two calls set the minimum width of one
		// object: max(20, 10) = 20 with the default margin.
		style.hScrollKnob.setMinWidth(Math.max(20f, MARGIN));
		style.vScrollKnob.setMinWidth(Math.max(20f, MARGIN));
		ScrollPane pane = new ScrollPane(actor, style);
		// Scrollbars fade out over 0.5 s with no delay and are drawn over the content rather than
		// beside it.
		pane.setupFadeScrollBars(0.5f, 0f);
		pane.setScrollbarsOnTop(true);
		return pane;
	}

	/**
	 * Same knob and fade setup as createScrollpane, but produces a FocusScrollPane.
	 */
	public FocusScrollPane createFocusScrollpane(Actor actor) {
		RoundedRectangle knob = new RoundedRectangle(data.atlas);
		knob.setColor(0, 0, 0, 0.25f);
		ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
		style.vScrollKnob = knob;
		style.hScrollKnob = knob;
		style.hScrollKnob.setMinWidth(Math.max(20f, MARGIN));
		style.vScrollKnob.setMinWidth(Math.max(20f, MARGIN));
		FocusScrollPane pane = new FocusScrollPane(actor, style);
		pane.setupFadeScrollBars(0.5f, 0f);
		pane.setScrollbarsOnTop(true);
		return pane;
	}

	public Label createLabel(String text, STYLE style) {
		return createLabel(text, style, false);
	}

	public Label createLabel(String text, STYLE style, boolean wrap) {
		Label label = new Label(text, getLabelStyle(style));
		if (wrap)
			label.setWrap(true);
		return label;
	}

	public LanLabel createLanLabel(String txtId, boolean allCaps, STYLE style) {
		return createLanLabel(txtId, allCaps, style, false);
	}

	public LanLabel createLanLabel(String txtId, boolean allCaps, STYLE style, boolean wrap) {
		LanLabel label = new LanLabel(txtId, allCaps, getLabelStyle(style), data);
		if (wrap)
			label.setWrap(true);
		return label;
	}

	public TextureAtlas.AtlasRegion getRegion(String name) {
		return getRegion(name, "solid");
	}

	// Searches all atlases, falls back to the given region of the main atlas
	public TextureAtlas.AtlasRegion getRegion(String name, String fallback) {
		// An empty name looks up the fallback in the main atlas; the other atlases are searched
		// with the given name, and atlas4 and atlas5 are skipped when not loaded.
		TextureAtlas.AtlasRegion region = data.atlas.findRegion(name.isEmpty() ? fallback : name);
		if (region == null)
			region = data.atlas2.findRegion(name);
		if (region == null)
			region = data.atlas3.findRegion(name);
		if (region == null && data.atlas4 != null)
			region = data.atlas4.findRegion(name);
		if (region == null && data.atlas5 != null)
			region = data.atlas5.findRegion(name);
		// If nothing matched, the fallback comes from the main atlas; the result can still be null
		// when the fallback region is missing too.
		return region == null ? data.atlas.findRegion(fallback) : region;
	}

	/**
	 * Maps game ids to icon region names with exact, case-sensitive matches; unknown ids get the
	 * dice icon, and several ids share an icon, such as lingo and wcrack. A null id throws on the
	 * first comparison.
	 */
	public String getGameIconId(String gameId) {
		String iconId = "game_dice";
		if (gameId.equals("oxo")) iconId = "game_oxo";
		else if (gameId.equals("oxoxo")) iconId = "game_oxoxo";
		else if (gameId.equals("hng")) iconId = "game_hng";
		else if (gameId.equals("mem")) iconId = "game_memory";
		else if (gameId.equals("dbxs")) iconId = "game_dbxs";
		else if (gameId.equals("mine")) iconId = "game_minesweeper";
		else if (gameId.equals("check")) iconId = "game_checkers";
		else if (gameId.equals("manca")) iconId = "game_mancala";
		else if (gameId.equals("wtile")) iconId = "game_wtile";
		else if (gameId.equals("ships")) iconId = "game_ships";
		else if (gameId.equals("fiar")) iconId = "game_fiar";
		else if (gameId.equals("halma")) iconId = "game_halma";
		else if (gameId.equals("lingo")) iconId = "game_wcrack";
		else if (gameId.equals("wfind")) iconId = "game_wfind";
		else if (gameId.equals("wfill")) iconId = "game_wfill";
		else if (gameId.equals("chess")) iconId = "game_chess";
		else if (gameId.equals("seq")) iconId = "game_seq";
		else if (gameId.equals("darts")) iconId = "game_darts";
		else if (gameId.equals("snake")) iconId = "game_snake";
		else if (gameId.equals("rev") || gameId.equals("ass")) iconId = "game_reversi";
		else if (gameId.equals("crazy") || gameId.equals("jack")) iconId = "game_cards";
		else if (gameId.equals("mills")) iconId = "game_mills";
		else if (gameId.equals("wcrack")) iconId = "game_wcrack";
		else if (gameId.equals("bgmo")) iconId = "game_backgammon";
		else if (gameId.equals("ftn")) iconId = "game_fifteen";
		else if (gameId.equals("code")) iconId = "game_codecrack";
		else if (gameId.equals("ur")) iconId = "game_ur";
		else if (gameId.equals("ludo")) iconId = "game_ludo";
		else if (gameId.equals("shuff")) iconId = "game_shuffle";
		else if (gameId.equals("goose")) iconId = "game_goose";
		else if (gameId.equals("rps")) iconId = "game_rps";
		else if (gameId.equals("nim")) iconId = "game_nim";
		else if (gameId.equals("golf")) iconId = "game_minigolf";
		return iconId;
	}

	/**
	 * Looks only in atlas2, without the fallback that getRegion applies, so a missing icon yields
	 * null.
	 */
	public TextureRegion getGameIconRegion(String gameId) {
		return data.atlas2.findRegion(getGameIconId(gameId));
	}

	/**
	 * Builds translate(x + originX, y + originY) times rotation times scale, then shifts back by
	 * the origin, so rotation and scaling pivot on (originX, originY) inside the drawn item. Must
	 * be followed by endTransform before another call.
	 */
	public static void beginTransform(SpriteBatch batch, float x, float y, float rotation, float scaleX, float scaleY, float originX, float originY) {
		oldTransform.set(batch.getTransformMatrix());
		worldTransform.setToTrnRotScl(x + originX, y + originY, rotation, scaleX, scaleY);
		if (originX != 0 || originY != 0)
			worldTransform.translate(-originX, -originY);
		computedTransform.set(worldTransform);
		// SpriteBatch flushes pending sprites when its transform changes mid-draw, so sprites
		// drawn earlier keep the old matrix.
		batch.setTransformMatrix(computedTransform);
	}

	/**
	 * Restores the matrix saved by the matching beginTransform.
	 */
	public static void endTransform(SpriteBatch batch) {
		batch.setTransformMatrix(oldTransform);
	}

	// Depth buffer mask: first pass writes the mask shape, second pass draws only where it was written
	public static void beginMask(boolean writeMask) {
		// The write pass clears depth to 1, turns color writes off and lets drawn shapes record
		// depth; the next call with false switches to EQUAL testing with color on, so only pixels
		// where a shape was written pass.
		if (writeMask) {
			Gdx.gl.glClearDepthf(1f);
			Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glColorMask(false, false, false, false);
		} else {
			// Depth writes stay off in this pass, so drawing the content does not change the mask.
			Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(false);
			Gdx.gl.glColorMask(true, true, true, true);
		}
	}

	/**
	 * Returns to the usual 2D state: no depth test or depth writes, full color writes.
	 */
	public static void endMask() {
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glColorMask(true, true, true, true);
	}

	/**
	 * The footer stage is toggled together with the screen stage; the header has its own switch.
	 */
	public void enableScreenStage(boolean enabled) {
		Util.log("Enable screen: " + enabled);
		screenStage.enabled = enabled;
		footerStage.enabled = enabled;
	}

	public void enableHeaderStage(boolean enabled) {
		Util.log("Enable header: " + enabled);
		headerStage.enabled = enabled;
	}

	public void showLoader(boolean show) {
		showLoader(show, 0f);
	}

	/**
	 * Starts three tweens after the delay: a repeating two-second spin toward rotation + 360, one
	 * toward 1 over 0.5 s, and one toward 1 with a 0.25 s further delay. Hiding starts two tweens
	 * toward 0, the first firing loaderOutCallback when it starts.
	 */
	public void showLoader(boolean show, float delay) {
		if (show) {
			// Removing one turn keeps the angle bounded across many show calls, since each spin
			// tween targets the current angle plus 360.
			float rotation = loader.getRotation();
			if (rotation > 360f)
				rotation -= 360f;
			loader.setRotation(rotation);
			// A loader at scale 0 has its alpha reset, so the fade-in always starts from
			// invisible.
			if (loader.getScaleX() == 0f)
				loader.setAlpha(0f);
			((Tween) Tween.to(loader, 1, 2f).target(rotation + 360f).repeat(-1, 0f).ease(Linear.INOUT).delay(delay)).start(tweens);
			((Tween) Tween.to(loader, 3, 0.5f).target(1f).delay(delay)).start(tweens);
			((Tween) Tween.to(loader, 2, 0.25f).target(1f).ease(Back.OUT).delay(delay + 0.25f)).start(tweens);
		} else {
			((Tween) Tween.to(loader, 2, 0.5f).target(0f).ease(Back.IN).delay(delay).setCallback(loaderOutCallback)
				.setCallbackTriggers(TweenCallback.START)).start(tweens);
			((Tween) Tween.to(loader, 3, 0.25f).target(0f).ease(Linear.INOUT).delay(delay + 0.25f)).start(tweens);
		}
	}

	/**
	 * Null checks let this run before onDataLoaded has created the header, footer, screen and
	 * version label.
	 */
	public void setLanguage(Data.LANGUAGE language) {
		if (header != null)
			header.setLanguage(language);
		if (footer != null)
			footer.setLanguage(language);
		if (screen != null)
			screen.setLanguage(language, data);
		if (version != null)
			version.setText(data.getVersion());
	}

	/**
	 * The current screen is disposed before the stages it added actors to.
	 */
	public void dispose() {
		if (screen != null)
			screen.dispose();
		if (header != null)
			header.dispose();
		if (headerStage != null)
			headerStage.dispose();
		if (footerStage != null)
			footerStage.dispose();
		if (screenStage != null)
			screenStage.dispose();
	}

	public Main getMain() { return main; }
	public Screen getScreen() { return screen; }
	public Stage getScreenStage() { return screenStage; }
	public Stage getHeaderStage() { return headerStage; }
	public Header getHeader() { return header; }
	public Footer getFooter() { return footer; }
	public boolean headerStageEnabled() { return headerStage.enabled; }
	public boolean screenStageEnabled() { return screenStage.enabled; }
	public ShapeRenderer getShapeRenderer() { return main.getShapeRenderer(); }

	/**
	 * Transition record attached as user data to the outgoing screen's hide tween;
	 * screenOutCallback reads the screen to dispose, the destination type and the builder to run
	 * on COMPLETE.
	 */
	private class ScreenOutCallbackData {
		public Screen prevScreen;
		public SCREEN newScreenType;
		public Util.Callback callback;

		public ScreenOutCallbackData(Screen prevScreen, SCREEN newScreenType, Util.Callback callback) {
			this.prevScreen = prevScreen;
			this.newScreenType = newScreenType;
			this.callback = callback;
		}
	}
	
}
