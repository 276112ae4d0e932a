/*
 * Base class for screens, giving every hook a default that does nothing or returns at once. init
 * stores the shared main, ui, stage, data and tweens references for subclasses, which call
 * super.init before building their actors. prepare and confirmHide run their callback immediately
 * when it is not null.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.Panel;

public class Screen {

    /**
     * Subclasses set id and prevId in init; otherwise both stay null.
     */
    public UI.SCREEN id = null;
    public UI.SCREEN prevId = null;
    /**
     * Default title; subclasses replace it in init.
     */
    public String title = "gf";
    public String leftTitle = "";
    public String rightTitle = "";
    public Panel leftPanel = null;
    public Panel rightPanel = null;
    public boolean shown = false;
    public boolean willConfirmHide = false;

    protected Main main;
    protected UI ui;
    protected Stage stage;
    protected Data data;
    protected TweenManager tweens;

    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue options) {
        this.main = main;
        this.ui = ui;
        this.stage = stage;
        this.data = data;
        this.tweens = tweens;
    }

    /**
     * A null callback is allowed and is simply skipped.
     */
    public void prepare(Util.Callback callback) {
        if (callback != null) {
            callback.callback();
        }
    }

    public void resize(float w, float h, boolean reposition) {}
    public void setPosition(float x, float y) {}
    public void setX(float x) {}
    /**
     * Subclasses that forward positioning to a root actor override this; the default reports 0.
     */
    public float getX() { return 0; }

    public void onShow() {

    }

    public void onShown() {

    }

    public void confirmHide(final Util.Callback callback) {

        if (callback != null) {
            callback.callback();
        }
    }

    public void onHide() {
        
    }

    public void dispose() {}

    public void draw(SpriteBatch batch) {}

    /**
     * The touch hooks return false unless a subclass overrides them.
     */
    public boolean touchDown(int screenX, int screenY) {
        return false;
    }

    public boolean touchUp(int screenX, int screenY) {
        return false;
    }

    public boolean touchDragged(int screenX, int screenY) { return false; }


    public void setLanguage(Data.LANGUAGE lan, Data data) {

    }
}
