package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quart;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

/**
 * A top bar that collapses to a CLOSED_HEIGHT strip with an icon on each side and a centred title.
 * It expands downward to show a panel in a scroll pane. Transitions run on the shared
 * TweenManager, and animating blocks touches until an open or close tween ends.
 */
public class Header {

    public enum MODE {COLLAPSE,EXPAND_LEFT,EXPAND_RIGHT};
    public enum ICON {COG,ARROW_LEFT,ARROW_RIGHT,CLOSE,QUESTION,MENU,NONE};

    // General properties
    public MODE mode = MODE.COLLAPSE;
    private Panel panel;
    public float width, height;
    public boolean animating = false,
                   loading = false,
                   enabled = true;
    public ICON leftIcon,rightIcon;
    public boolean rightPulse;
    public float titleCollapseScale = 1;
    public String titleCollapseText = "";

    // Formatting constants
    public static float CLOSED_HEIGHT = 40,
                        CLOSED_ALPHA = 0.75f,
                        OPEN_DURATION = 0.4f,
                        ICON_MARGIN = 8f,
                        ICON_DURATION = 0.2f,
                        TITLE_DURATION = 0.4f,
                        PULSE_DURATION = 0.5f,
                        GF_LOGO_OFFSET = 0.0325f;

    // GUI references
    private Main main;
    private UI ui;
    private Data data;
    private TweenManager tweens;
    public Stage stage;

    // GUI elements
    private BitmapFont font;
    private Container<Table> content;
    private ScrollPane contentScroller;
    private GlyphLayout layout;
    private Rectangle scissors,clip;
    private BitmapFontCache titleCollapse,titleExpand;
    private Vector2 titleCollapseSize,titleExpandSize;
    private RoundedRectangle background;
    private Rectangle leftIconBounds,rightIconBounds;
    private Sprite leftIconImage,rightIconImage;

    // Callbacks
    private Util.Callback leftAction,rightAction;
    private TweenCallback expandCallback,collapseCallback,titleCallback,setLeftIconCallback,setRightIconCallback,updateLeftIconCallback,updateRightIconCallback;

    // Tweens/animation
    private Timeline leftIconTimeline,rightIconTimeline,rightIconPulseTimeline;
    private boolean doTouchLeft = false, doTouchRight = false, beforeExpandRightPulse;
    private ICON beforeExpandLeftIcon, beforeExpandRightIcon;
    private ICON beforeLoadLeftIcon, beforeLoadRightIcon;

    /**
     * The constructor leaves the header stage disabled. expand turns it on.
     */
    public Header(UI ui, Main main, Data data, TweenManager tweens, Stage stage){

        // Store references
        this.ui = ui;
        this.main = main;
        this.data = data;
        this.tweens = tweens;
        this.stage = stage;

        // Create content scroller
        font = data.assets.get("regular20.ttf",BitmapFont.class);
        content = new Container<Table>();
        contentScroller = ui.createScrollpane(content);
        contentScroller.setScrollingDisabled(true,false);
        stage.addActor(contentScroller);

        // Create layout for calculating text sizes etc
        layout = Util.layout;
        // Util.layout is shared, so every read below is preceded by its own setText. Measuring "X"
        // gives both titles a one-character size for centring before any title is set.
        layout.setText(font,"X");

        // Create scissor rectangles for content scroller
        scissors = new Rectangle();
        clip = new Rectangle();

        // Create collapsed title
        titleCollapse = new BitmapFontCache(font);
        titleCollapse.setColor(Color.BLACK);
        titleCollapseSize = new Vector2(layout.width,layout.height);

        // Create expanded title
        titleExpand = new BitmapFontCache(font);
        titleExpand.setColor(Color.BLACK);
        titleExpand.getColor().a = 0;
        titleExpandSize = new Vector2(layout.width,layout.height);

        // Create header background
        background = new RoundedRectangle(data.atlas);
        background.getColor().a = CLOSED_ALPHA;

        // Create icon rectangles
        leftIconBounds = new Rectangle();
        rightIconBounds = new Rectangle();

        // Create icon images
        leftIconImage = data.atlas.createSprite("close");
        rightIconImage = data.atlas.createSprite("close");

        // When expand ends start allowing inputs
        expandCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                animating = false;
            }
        };

        // When collapse ends start allowing inputs and run the follow-up callback
        collapseCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                animating = false;
                // User data is the follow-up callback passed to collapse(Callback). It runs only
                // after the collapse tween completes and animating is false.
                if(source.getUserData() != null) ((Util.Callback)source.getUserData()).callback();
            }
        };

        // Callback to change the title when it is "off screen"
        titleCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                setCollapseTitle((String)baseTween.getUserData(),true);
            }
        };

        // Clear the icon timelines when they finish
        setLeftIconCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                leftIconTimeline = null;
            }
        };
        setRightIconCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                rightIconTimeline = null;
                // User data is always the Boolean pulse set by setRightIcon. The pulse starts only
                // after the swap finishes. It repeats forever, one second per cycle with
                // PULSE_DURATION 0.5, until setRightIcon kills it.
                if((Boolean)baseTween.getUserData()){
                    rightIconPulseTimeline = Timeline.createSequence();
                    rightIconPulseTimeline.push(Tween.to(rightIconImage,2,PULSE_DURATION).target(1.25f));
                    rightIconPulseTimeline.push(Tween.to(rightIconImage,2,PULSE_DURATION).target(1f));
                    rightIconPulseTimeline.repeat(Tween.INFINITY,0).start(tweens);
                }
            }
        };
        updateLeftIconCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ICON icon = (ICON)baseTween.getUserData();
                if(icon == null || leftIconImage == null) return;
                if(icon != ICON.NONE){
                    // The region name is the lowercase enum name, so ARROW_LEFT looks up
                    // "arrow_left". A missing region keeps the previous image.
                    TextureAtlas.AtlasRegion region = data.atlas.findRegion(icon.toString().toLowerCase());
                    if(region != null) leftIconImage.setRegion(region);
                }
                // The type-1 tween started below for COG is killed and the rotation reset, so a
                // spin never carries over to the next icon. COG then turns 360 degrees every 2.5 s
                // without end.
                tweens.killTarget(leftIconImage,1);
                leftIconImage.setRotation(0);
                leftIconImage.setOriginCenter();
                if(icon == ICON.COG){
                    Tween.to(leftIconImage,1,2.5f).target(360).ease(Linear.INOUT).repeat(Tween.INFINITY,0).start(tweens);
                }
            }
        };
        updateRightIconCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ICON icon = (ICON)baseTween.getUserData();
                if(icon == null || rightIconImage == null) return;
                if(icon != ICON.NONE){
                    TextureAtlas.AtlasRegion region = data.atlas.findRegion(icon.toString().toLowerCase());
                    if(region != null) rightIconImage.setRegion(region);
                }
                tweens.killTarget(rightIconImage,1);
                rightIconImage.setRotation(0);
                rightIconImage.setOriginCenter();
                if(icon == ICON.COG){
                    Tween.to(rightIconImage,1,2.5f).target(360).ease(Linear.INOUT).repeat(Tween.INFINITY,0).start(tweens);
                }
            }
        };

        // Set initial icons (will be invisible)
        setLeftIcon(ICON.NONE,true);
        // Both icon fields start null, so these calls pass the same-icon check. They scale both
        // images to 0 and complete at once.
        setRightIcon(ICON.NONE,true);

        // Turn off the header stage
        ui.enableHeaderStage(false);

    }

    public float getAlpha(){
        return background.getColor().a;
    }
    public void setAlpha(float a){
         background.getColor().a = a;
    }

    /**
     * Sets the title of the header with the default title animation duration. See below for more details.
     */
    public void setTitle(String title, MODE target){
        setTitle(title,target,TITLE_DURATION);
    }

    /**
     * Sets the title of the header. If the header stays collapsed then the title will scale out and back in.
     * Otherwise it will slide in/out from the left/right of its position depending on the target mode.
     */
    public void setTitle(String title, MODE target, float time){

        // Uppercase it
        title = title.toUpperCase();

        // Stop any running title tweens
        tweens.killTarget(titleCollapse);
        tweens.killTarget(titleExpand);

        Timeline timeline = null;

        // Check if the title is changed between collapse modes
        if(target == MODE.COLLAPSE && mode == MODE.COLLAPSE){

            // Create the timeline
            timeline = Timeline.createSequence();

            // This title will be scaled out and back in when switching in this condition
            timeline.push(Tween.to(this,3,time*0.6f).ease(Back.IN).target(0f));
            // Callback trigger 2 is START in the tween engine. The text is swapped when the
            // scale-in begins, while the title is at scale 0. The whole change takes 1.2 × time,
            // 0.48 s at the default 0.4.
            timeline.push(Tween.to(this,3,time*0.6f).ease(Back.OUT).setCallbackTriggers(2).setCallback(titleCallback).target(1f).setUserData(title));

        }

        // Otherwise we need to tween between collapse/expand, between expand modes
        else{

            // Create the timeline
            timeline = Timeline.createParallel();

            // Sets the collapse title
            if(target == MODE.COLLAPSE) setCollapseTitle(title,false);

            // Sets the expand title
            else {

                // Calculate metrics
                font.getData().setScale(1);
                layout.setText(font,title);
                titleExpandSize.set(layout.width,layout.height);

                // Check if we need to resize the title to fit
                float w = UI.getAppWidth()-UI.MARGIN*4f-(mode == MODE.EXPAND_LEFT?leftIconImage:rightIconImage).getWidth();
                boolean overflow = layout.width > w;
                if(overflow){
                    font.getData().setScale(w / layout.width);
                    layout.setText(font,title);
                    titleExpandSize.set(layout.width,layout.height);
                }

                // Update the cache while keeping its position
                Vector2 pos = Util.tmpVec2.set(titleExpand.getX(),titleExpand.getY());
                titleExpand.setText(title,0,0);
                // The title is measured again at the scale still set, so the stored size matches
                // the drawn text.
                layout.setText(font,title);
                titleExpandSize.set(layout.width,layout.height);
                titleExpand.setPosition(pos.x,pos.y);

                // The font is shared with setCollapseTitle and setLanguage, so its scale must be
                // back at 1 after measuring.
                font.getData().setScale(1);

            }

            // Tween based on target mode
            switch(target){

                // Tween back into the middle of the collapsed header
                case COLLAPSE:
                    timeline.push(Tween.to(titleCollapse,2,time).target(1f));
                    if(titleCollapseText.equals("\u00d0")) timeline.push(Tween.to(titleCollapse,1,time).target(UI.MARGIN+(width-titleCollapseSize.x)*0.5f-titleCollapseSize.x*GF_LOGO_OFFSET));
                    else timeline.push(Tween.to(titleCollapse,1,time).target(UI.MARGIN+(width-titleCollapseSize.x)*0.5f));
                    timeline.push(Tween.to(titleExpand,2,time).target(0f));
                    // When leaving EXPAND_LEFT, the target is shifted by the width difference so
                    // the expand title's right edge meets the centred collapsed title's right
                    // edge.
                    timeline.push(Tween.to(titleExpand,1,time).target(UI.MARGIN+(width-titleCollapseSize.x)*0.5f-(mode == MODE.EXPAND_LEFT ? titleExpandSize.x - titleCollapseSize.x : 0)));
                    break;

                // Tween out to the collapsed header on the left
                case EXPAND_LEFT:
                    // The expand title starts with its right edge on the collapsed title's right
                    // edge. Both then slide left to just past the left icon while crossfading.
                    titleExpand.setPosition(titleCollapse.getX()-(titleExpandSize.x-titleCollapseSize.x), titleExpand.getY());
                    timeline.push(Tween.to(titleCollapse,2,time).target(0f));
                    timeline.push(Tween.to(titleCollapse,1,time).target(UI.MARGIN + ICON_MARGIN*2 + leftIconImage.getWidth()));
                    timeline.push(Tween.to(titleExpand,2,time).target(1f));
                    timeline.push(Tween.to(titleExpand,1,time).target(UI.MARGIN + ICON_MARGIN*2 + leftIconImage.getWidth()));
                    break;

                // Tween out to the collapsed header on the right
                case EXPAND_RIGHT:
                    // Both titles start left-aligned and slide right until they end ICON_MARGIN*2,
                    // plus the icon width if there is one, inside the header's right end.
                    titleExpand.setPosition(titleCollapse.getX(), titleExpand.getY());
                    timeline.push(Tween.to(titleCollapse,2,time).target(0f));
                    timeline.push(Tween.to(titleCollapse,1,time).target(UI.MARGIN+width-ICON_MARGIN*2-(rightIcon==ICON.NONE?0:rightIconImage.getWidth())-titleCollapseSize.x));
                    timeline.push(Tween.to(titleExpand,2,time).target(1f));
                    timeline.push(Tween.to(titleExpand,1,time).target(UI.MARGIN+width-ICON_MARGIN*2-(rightIcon!=ICON.NONE?rightIconImage.getWidth():0)-titleExpandSize.x));
                    break;
            }



        }

        // Start the timeline if need be
        if(timeline != null) timeline.start(tweens);

    }

    /**
     * Update the collapsed header title text. Always collapses to the center.
     */
    public void setCollapseTitle(String title, boolean immediately){

        // Cache the title
        titleCollapseText = title;

        // Calculate metrics
        font.getData().setScale(1);
        layout.setText(font,title);
        titleCollapseSize.set(layout.width,layout.height);

        // Check if we need to resize the title to fit
        float w = UI.getAppWidth()-UI.MARGIN*6f-leftIconImage.getWidth()-rightIconImage.getWidth();
        boolean overflow = layout.width > w;
        if(overflow){
            font.getData().setScale(w / layout.width);
            layout.setText(font,title);
            titleCollapseSize.set(layout.width,layout.height);
        }

        // Update the cache while keeping its position
        Vector2 pos = Util.tmpVec2.set(titleCollapse.getX(),titleCollapse.getY());
        titleCollapse.setText(title,0,0);
        layout.setText(font,title);
        titleCollapse.setPosition(pos.x,pos.y);

        font.getData().setScale(1);

        // This centres the text vertically in the closed bar below the top inset. With
        // CLOSED_HEIGHT 40 and a title 20 high, the top of the text sits 10 below the bar's top.
        if(immediately) titleCollapse.setPosition(UI.MARGIN+(width-titleCollapseSize.x)*0.5f,UI.getAppHeight()-UI.MARGIN-(CLOSED_HEIGHT-titleCollapseSize.y)*0.5f-UI.INSET_TOP);

        // Re center the game funnel logo
        if(titleCollapseText.equals("\u00d0")) titleCollapse.setPosition(titleCollapse.getX()-layout.width*GF_LOGO_OFFSET,titleCollapse.getY());
    }

    /**
     * Expands the header to the left. Preserves current mode if collapsed for doing collapse tweens.
     */
    public void expandLeft(final String title, final Panel panel){

        // Check if we are expanded, if so then need to roundtrip through the collapsed position first
        if(mode != MODE.COLLAPSE){
            // When expanded, collapse first and re-enter from the collapse tween's completion. By
            // then mode is already COLLAPSE, so the second call goes through.
            collapse(new Util.Callback() {
                @Override
                public void callback() {
                    expandLeft(title,panel);
                }
            });
            return;
        }

        // Cache icons for collapse
        beforeExpandLeftIcon = leftIcon;
        // The icons are cached only on the collapsed path, so the roundtrip through collapse never
        // stores the expanded icons. collapse restores these.
        beforeExpandRightIcon = rightIcon;
        beforeExpandRightPulse = rightPulse;

        // Set title, icons and panel. Tween into position.
        setLeftIcon(ICON.CLOSE,false);
        setRightIcon(ICON.NONE,false);
        // mode is still COLLAPSE here and setTitle reads it. It becomes EXPAND_LEFT only after
        // setTitle and expand.
        setTitle(title,MODE.EXPAND_LEFT);
        setPanel(panel);
        expand();

        // Set expand left mode
        mode = MODE.EXPAND_LEFT;

    }

    /**
     * Expands header to the right. Preserves current mode if collapsed for doing collapse tweens.
     */
    public void expandRight(String title, Panel panel){ expandRight(title,panel,true); }
    public void expandRight(String title, Panel panel, boolean closeIcon){ expandRight(title,panel,closeIcon,null); }
    public void expandRight(final String title, final Panel panel, final boolean closeIcon, final Util.Callback onClose){

        // Check if we are expanded, if so then need to roundtrip through the collapsed position first
        if(mode != MODE.COLLAPSE){
            collapse(new Util.Callback() {
                @Override
                public void callback() {
                    expandRight(title,panel,closeIcon,onClose);
                }
            });
            return;
        }

        // Cache icons for collapse
        beforeExpandLeftIcon = leftIcon;
        beforeExpandRightIcon = rightIcon;
        beforeExpandRightPulse = rightPulse;

        // Set title, icons and panel. Tween into position.
        setLeftIcon(ICON.NONE,false);
        setRightIcon(closeIcon ? ICON.CLOSE : ICON.NONE,false);
        setTitle(title,MODE.EXPAND_RIGHT);
        setPanel(panel);
        if(onClose!=null) panel.setOnClose(onClose);
        expand();

        // Set expand right mode
        mode = MODE.EXPAND_RIGHT;

    }

    /**
     * Expands the header vertically. Dims the screen stage and turns on the header stage.
     */
    public void expand(){

        // Hide the keyboard
        Gdx.input.setOnscreenKeyboardVisible(false);

        // Now animating
        animating = true;

        // Reset the scroll position
        contentScroller.setScrollY(0);
        contentScroller.updateVisualScroll();

        // Get target expand height of selected panel so we can size the content
        float target = Math.min(content.getPrefHeight()+CLOSED_HEIGHT,UI.getAppHeight()-UI.MARGIN*2f-UI.INSET_TOP-UI.INSET_BOTTOM);

        // Tween to it
        Tween.to(this,1,OPEN_DURATION).target(target).ease(Quart.INOUT).setCallback(expandCallback).start(tweens);
        Tween.to(this,2,OPEN_DURATION).target(1f).ease(Linear.INOUT).start(tweens);

        // Dim screen
        ui.dim(true);
        ui.enableScreenStage(false);
        ui.enableHeaderStage(true);

    }

    /**
     * Collapses the header vertically. Undims the screen stage and turns off the header stage.
     */
    public void collapse(){
        collapse(null);
    }
    public void collapse(final Util.Callback callback){

        // Don't need to do anything if already collapsed
        if(mode == MODE.COLLAPSE) return;

        // Don't allow collapse if panel prevents it
        if(panel.onClose()) return;

        // Hide the keyboard
        Gdx.input.setOnscreenKeyboardVisible(false);

        // Tween collapse header
        animating = true;
        Tween.to(this,1,OPEN_DURATION).target(CLOSED_HEIGHT).ease(Quart.INOUT).setCallback(collapseCallback).setUserData(callback).start(tweens);
        Tween.to(this,2,OPEN_DURATION).target(CLOSED_ALPHA).ease(Linear.INOUT).start(tweens);

        // Set back to cached icons
        setLeftIcon(beforeExpandLeftIcon,false);
        setRightIcon(beforeExpandRightIcon,false,beforeExpandRightPulse);
        // setTitle runs while mode still holds the expanded mode, so it takes the sliding branch
        // rather than the collapsed-to-collapsed scale branch. The mode must change only after
        // this call.
        setTitle(titleCollapseText,MODE.COLLAPSE);

        // Undim screen
        ui.dim(false);
        ui.enableScreenStage(true);
        ui.enableHeaderStage(false);

        // Set collapsed mode
        mode = MODE.COLLAPSE;

        if(this.panel != null) panel.onClosed();

    }

    public void showLoader(boolean show){
        if(leftIcon == null || rightIcon == null) return;
        loading = show;
        if(show){
            // The icons shown before loading are cached and restored on hide. touchDown ignores
            // input while loading is set.
            beforeLoadLeftIcon = leftIcon;
            beforeLoadRightIcon = rightIcon;
            setLeftIcon(ICON.COG,false);
            setRightIcon(ICON.NONE,false);
        }
        else{
            setLeftIcon(beforeLoadLeftIcon,false);
            setRightIcon(beforeLoadRightIcon,false);
        }
    }

    /**
     * Sets the left icon. Animates icons switches in and out.
     */
    public void setLeftIcon(ICON icon, boolean immediately){
        if(leftIcon == icon || icon == null) return;
        ICON previous = leftIcon;
        leftIcon = icon;
        if(leftIconTimeline != null) leftIconTimeline.kill();
        leftIconTimeline = Timeline.createSequence();
        // A swap from NONE has no scale-out, but its scale-in waits ICON_DURATION, so most swaps
        // last 0.4 s. COG always gets a scale-out, so NONE to COG takes 0.6 s.
        if(previous != ICON.NONE || icon == ICON.COG) leftIconTimeline.push(Tween.to(leftIconImage,2,ICON_DURATION).target(0).ease(Back.IN));
        if(icon != ICON.NONE){
            leftIconTimeline.push(Tween.call(updateLeftIconCallback).setUserData(icon));
            leftIconTimeline.push(Tween.to(leftIconImage,2,ICON_DURATION).target(1).delay(previous == ICON.NONE ? ICON_DURATION : 0).ease(Back.OUT));
        }
        leftIconTimeline.setCallback(setLeftIconCallback).start(tweens);
        // Advancing past the full duration runs the timeline to its end now. The icon callbacks
        // fire and the new icon is in place before this method returns.
        if(immediately) leftIconTimeline.update(leftIconTimeline.getFullDuration()+1);
    }

    /**
     * Sets the right icon. Animates icons switches in and out. Setting a pulse will make it scale up and down repeatedly.
     */
    public void setRightIcon(ICON icon, boolean immediately){ setRightIcon(icon,immediately,false); }
    public void setRightIcon(ICON icon, boolean immediately, boolean pulse){
        if(rightIcon == icon || icon == null) return;
        ICON previous = rightIcon;
        rightIcon = icon;
        rightPulse = pulse;
        // Any pulse stops on an icon change. The completion callback restarts it only when pulse
        // is true.
        if(rightIconPulseTimeline != null) {
            rightIconPulseTimeline.kill();
            rightIconPulseTimeline = null;
        }
        if(rightIconTimeline != null) rightIconTimeline.kill();
        rightIconTimeline = Timeline.createSequence();
        if(previous != ICON.NONE) rightIconTimeline.push(Tween.to(rightIconImage,2,ICON_DURATION).target(0).ease(Back.IN));
        if(icon != ICON.NONE){
            rightIconTimeline.push(Tween.call(updateRightIconCallback).setUserData(icon));
            rightIconTimeline.push(Tween.to(rightIconImage,2,ICON_DURATION).target(1).delay(previous == ICON.NONE ? ICON_DURATION : 0).ease(Back.OUT));
        }
        rightIconTimeline.setCallback(setRightIconCallback).setUserData(pulse).start(tweens);
        if(immediately) rightIconTimeline.update(rightIconTimeline.getFullDuration()+1);
    }

    /**
     * Updates the height of the content of this container.
     */
    public void updateHeight(){

        // Update content container
        content.setSize(width,content.getPrefHeight());
        // The scroller cap leaves out the closed bar, while the header height includes it, so the
        // content fits below the bar.
        contentScroller.setSize(width,Math.min(content.getPrefHeight(),UI.getAppHeight()-UI.MARGIN*2f-CLOSED_HEIGHT-UI.INSET_TOP-UI.INSET_BOTTOM));

        // Update height
        height = Math.min(content.getPrefHeight()+CLOSED_HEIGHT,UI.getAppHeight()-UI.MARGIN*2f-UI.INSET_TOP-UI.INSET_BOTTOM);
        // Placing the scroller at the header's bottom edge puts its top just below the closed bar.
        contentScroller.setPosition(UI.MARGIN,UI.getAppHeight()-height-UI.MARGIN-UI.INSET_TOP);

    }

    /**
     * Called on resize of the application. Keeps the layout the same between resizes.
     */
    public void resize(int width, int height){

        // Kill tweens
        tweens.killTarget(this,1);
        tweens.killTarget(titleCollapse,1);
        tweens.killTarget(titleExpand,1);

        // Resize
        float h = content.getPrefHeight()+CLOSED_HEIGHT;
        // In this method the parameter height is the window height and shadows the field. The
        // header's own height is written through this.height, and the icon and title positions
        // below use the window height.
        this.width  = width-UI.MARGIN*2;
        this.height = mode == MODE.COLLAPSE ? CLOSED_HEIGHT : h;

        // Resize icons
        float size = CLOSED_HEIGHT-ICON_MARGIN*2f;
        // The scale is set to 1 while sizing, so getBoundingRectangle returns unscaled bounds for
        // the hit area. It is then restored so a running scale tween is not disturbed. With
        // CLOSED_HEIGHT 40 and ICON_MARGIN 8 the icon is 24 by 24.
        float scale = leftIconImage.getScaleX();
        leftIconImage.setScale(1);
        leftIconImage.setSize(size,size);
        leftIconImage.setPosition(UI.MARGIN + ICON_MARGIN,height - UI.MARGIN - CLOSED_HEIGHT + ICON_MARGIN - UI.INSET_TOP);
        leftIconBounds = leftIconImage.getBoundingRectangle();
        // The touch area grows past the icon by its margin, and by UI.MARGIN on the outer side, so
        // a tap near the screen edge still hits it.
        leftIconBounds.x-=ICON_MARGIN+UI.MARGIN;
        leftIconBounds.y-=ICON_MARGIN;
        leftIconBounds.width+=ICON_MARGIN*2+UI.MARGIN;
        leftIconBounds.height+=ICON_MARGIN*2+UI.MARGIN;
        leftIconImage.setScale(scale);
        scale = rightIconImage.getScaleX();
        rightIconImage.setSize(size,size);
        rightIconImage.setScale(1);
        rightIconImage.setPosition(UI.MARGIN + this.width - rightIconImage.getWidth() - ICON_MARGIN,height - UI.MARGIN - CLOSED_HEIGHT + ICON_MARGIN - UI.INSET_TOP);
        rightIconBounds = rightIconImage.getBoundingRectangle();
        rightIconBounds.x-=ICON_MARGIN;
        rightIconBounds.y-=ICON_MARGIN;
        rightIconBounds.width+=ICON_MARGIN*2+UI.MARGIN*2;
        rightIconBounds.height+=ICON_MARGIN*2+UI.MARGIN;
        rightIconImage.setScale(scale);

        // Reposition the titles
        if(mode == MODE.COLLAPSE){
            titleCollapse.setPosition(UI.MARGIN+(this.width-titleCollapseSize.x)*0.5f,height - UI.MARGIN - (CLOSED_HEIGHT-titleCollapseSize.y)*0.5f - UI.INSET_TOP);
            if(titleCollapseText.equals("\u00d0")) titleCollapse.setPosition(titleCollapse.getX()-titleCollapseSize.x*GF_LOGO_OFFSET,titleCollapse.getY());
            titleExpand.setPosition(UI.MARGIN+(this.width-titleExpandSize.x)*0.5f,height - UI.MARGIN - (CLOSED_HEIGHT-titleExpandSize.y)*0.5f - UI.INSET_TOP);
        }
        else if(mode == MODE.EXPAND_LEFT){
            titleCollapse.setPosition(UI.MARGIN + ICON_MARGIN * 2 + leftIconImage.getWidth(), height - UI.MARGIN - (CLOSED_HEIGHT-titleCollapseSize.y)*0.5f - UI.INSET_TOP);
            titleExpand.setPosition(UI.MARGIN + ICON_MARGIN * 2 + leftIconImage.getWidth(), height - UI.MARGIN - (CLOSED_HEIGHT-titleExpandSize.y)*0.5f - UI.INSET_TOP);
        }
        else{
            titleCollapse.setPosition(UI.MARGIN+this.width-ICON_MARGIN*2-(rightIcon==ICON.NONE?0:rightIconImage.getWidth())-titleCollapseSize.x,height - UI.MARGIN - (CLOSED_HEIGHT-titleCollapseSize.y)*0.5f - UI.INSET_TOP);
            titleExpand.setPosition(UI.MARGIN+this.width-ICON_MARGIN*2-(rightIcon!=ICON.NONE?rightIconImage.getWidth():0)-titleExpandSize.x,height - UI.MARGIN - (CLOSED_HEIGHT-titleExpandSize.y)*0.5f - UI.INSET_TOP);
        }

        // Resize the container
        if(mode != MODE.COLLAPSE && panel != null){
            content.setSize(this.width,content.getPrefHeight());
            contentScroller.setSize(this.width,Math.min(content.getPrefHeight(),UI.getAppHeight()-UI.MARGIN*2f-UI.INSET_TOP-UI.INSET_BOTTOM));
            contentScroller.setPosition(UI.MARGIN,height - this.height - UI.MARGIN - UI.INSET_TOP);
            updateHeight();
        }


    }

    /**
     * Draws the header. Expects the camera from the screen stage.
     */
    public void draw(SpriteBatch batch, OrthographicCamera camera){

        // Draw the background
        background.draw(batch,UI.MARGIN,UI.getAppHeight()-UI.MARGIN-height-UI.INSET_TOP,width,height);

        // Draw icons
        leftIconImage.draw(batch);
        rightIconImage.draw(batch);

        // Draw collapse title using transform to support scaling
        UI.beginTransform(batch,0,0,0,titleCollapseScale,titleCollapseScale,titleCollapse.getX()+titleCollapseSize.x*0.5f,titleCollapse.getY()-titleCollapseSize.y*0.5f);
        titleCollapse.draw(batch);
        UI.endTransform(batch);

        // Draw the expand title
        titleExpand.draw(batch);

        // Draw the header stage, apply a scissor so we can trim the scroll pane where needed
        if(animating){
            // While animating, the scroll pane is clipped to the header's current height. The
            // flush before the push keeps earlier sprites out of the clip. The flush before the
            // pop draws the scroller while the clip still holds.
            batch.flush();
            clip.set(UI.MARGIN, UI.getAppHeight() - UI.MARGIN - height - UI.INSET_TOP,width,height);
            ScissorStack.calculateScissors(camera,batch.getTransformMatrix(),clip,scissors);
            if(ScissorStack.pushScissors(scissors)){
                contentScroller.draw(batch,1);
                batch.flush();
                ScissorStack.popScissors();
            }
        }
        else if(height > CLOSED_HEIGHT) contentScroller.draw(batch,1);

        // Draw panel
        if(panel != null) panel.customDraw(batch);

        // Draw debug
        if(Main.DEV && UI.DEBUG_HEADER){
            // The stage draws with its own batch, so this batch is ended first and begun again
            // afterwards.
            batch.end();
            content.debugAll();
            stage.draw();
            if(batch.isDrawing()) batch.end();
            batch.begin();
        }

    }

    /**
     * Sets the panel for use in the header. If the header is currently expanded then its content will be replaced.
     * Panel is automatically added to its container.
     */
    public void setPanel(Panel panel){

        // Remove current panel if switching
        if(this.panel != null && this.panel != panel) {
            this.panel.remove();
            this.panel.dispose();
        }

        // Final maintenance if panel is null
        if(panel == null) return;

        // Store a reference to the panel
        this.panel = panel;

        // Set language of panel
        panel.setLanguage(data.lan,data);

        // Add to container
        content.setActor(panel);
        content.align(Align.left);
        content.setSize(width,content.getPrefHeight());
        content.layout();

        // Resize the scroll pane
        contentScroller.setSize(width,Math.min(content.getPrefHeight(),UI.getAppHeight()-UI.MARGIN*2f-CLOSED_HEIGHT-UI.INSET_TOP-UI.INSET_BOTTOM));
        // The scroller's top sits directly under the closed bar.
        contentScroller.setPosition(UI.MARGIN,UI.getAppHeight()-CLOSED_HEIGHT-UI.MARGIN-contentScroller.getHeight()-UI.INSET_TOP);


    }
    public Panel getPanel(){ return panel; }

    /**
     * Works as normal touchUp, but you must provide coords in the space of the application camera.
     */
    public boolean touchUp(int x, int y){

        // Check that they are still over the left or right elements
        if(doTouchLeft && (leftIcon == ICON.NONE || leftIcon == ICON.COG || !leftIconBounds.contains(x,y))) doTouchLeft = false;
        if(doTouchRight && (rightIcon == ICON.NONE || !rightIconBounds.contains(x,y))) doTouchRight = false;

        // Check left and right actions
        if (doTouchLeft){
            // While expanded, either icon only collapses the header.
            if(mode != MODE.COLLAPSE) collapse();
            else if(leftAction != null) {
                leftAction.callback();
                // Actions are one-shot and are cleared after running.
                leftAction = null;
            }
            else if(leftIcon == ICON.ARROW_LEFT){
                if(ui.screen != null){
                    if(ui.screen.willConfirmHide) ui.screen.confirmHide(new Util.Callback() {
                        @Override
                        public void callback() {
                            ui.setScreen(ui.screen.prevId,null);
                        }
                    });
                    else ui.setScreen(ui.screen.prevId,null);
                }
            }
            else expandLeft(data.getString(ui.screen.leftTitle),ui.screen.leftPanel);
        }
        else if (doTouchRight){
            if (mode != MODE.COLLAPSE) collapse();
            else if(rightAction != null){
                rightAction.callback();
                rightAction = null;
            }
            else expandRight(data.getString(ui.screen.rightTitle),ui.screen.rightPanel);
        }

        boolean touched = doTouchLeft || doTouchRight;

        // Turn off touch flags
        doTouchRight = doTouchLeft = false;

        // This tells the caller whether the header consumed the release.
        return touched;

    }

    /**
     * Works similar to normal touchDown but you must provide coords in the space of the application camera.
     */
    public boolean touchDown(int x, int y){

        // Do nothing if animating
        if(animating || loading || ui.animating || !enabled) return false;

        // If over left icon then signal down left touch
        if(leftIcon != ICON.NONE && leftIcon != ICON.COG && leftIconBounds.contains(x,y)){
            // A left COG is excluded, so the loader icon cannot be tapped.
            doTouchLeft = true;
            return true;
        }
        if(rightIcon != ICON.NONE && rightIconBounds.contains(x,y)){
            doTouchRight = true;
            return true;
        }

        // Touch stage if expanded
        return mode == MODE.COLLAPSE ? false : panel.touch(x,y);

    }

    /**
     * Sets an action that can be taken when the left button of the header is pressed. If a panel is already active
     * on the left then the left button will still expand it when the action is cleared.
     */
    public void setLeftAction(Util.Callback action){ leftAction = action; }
    public void setRightAction(Util.Callback action){ rightAction = action; }

    public void setLanguage(Data.LANGUAGE lan){
        if(panel != null) panel.setLanguage(lan,data);
        String settings = data.getString("settings").toUpperCase();
        Vector2 pos = Util.tmpVec2.set(titleExpand.getX(),titleExpand.getY());
        // The expand title text is reset to the settings string, keeping its position.
        titleExpand.setText(settings, 0, 0);
        layout.setText(font,settings);
        titleExpandSize.set(layout.width,layout.height);
        titleExpand.setPosition(pos.x,pos.y);
    }

    public void scrollToTop(){
        contentScroller.setScrollY(0);
    }

    public void dispose(){
        stage.dispose();
    }

}
