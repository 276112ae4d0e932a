/*
 * Shows a palette image beside a button and recolors that button from the palette's pixels. show
 * places the picker next to button according to align, clamps it into the header band, adds it to
 * the header stage and starts its show tweens. hide removes it and tweens it back out. updateColor
 * maps a touch given in button-local coordinates onto the palette pixmap, and isChanged compares
 * the button's color with the one recorded by the last show. Nothing happens in show or
 * updateColor until button is set.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;

/*
 * Color Picker Widget
 * 
 * Allows the user to select a color from a pre-defined palette
 */
public class ColorPicker extends Image {
    /**
     * Set true as soon as show starts and cleared only when the hide tween finishes, so show is
     * ignored while hide is still animating.
     */
    public boolean shown = false;
    public int align = Align.left;
    public Actor button;
    private UI ui;
    private TweenManager tweens;
    private TweenCallback hideCallback;
    private Pixmap pixmap;
    private int pixmapWidth, pixmapHeight;
    private String lastPick;

    public ColorPicker(UI ui, Data data, TweenManager tweens){
        super(data.atlas.findRegion("colorpicker"));
        this.ui = ui;
        this.tweens = tweens;
        pixmap = data.assets.get("colorpicker.png", Pixmap.class);
        pixmapWidth = pixmap.getWidth();
        pixmapHeight = pixmap.getHeight();
        
        hideCallback = new TweenCallback(){
            @Override
            public void onEvent(int type, BaseTween<?> source){
                shown = false;
            }
        };
        
        // Init hidden
        setScale(0);
    }
    
    /*
     * Shows color picker
     */
    public void show(){
        if(shown || button == null)
            return;
        
        // Recorded before the picker opens so isChanged reports whether the button's color differs
        // from its color at opening.
        lastPick = getColorString();
        
        // Cancels any running hide tweens, including the one that would otherwise clear shown
        // after this call sets it.
        tweens.killTarget(this);
        shown = true;
        
        // Set position next to button
        float b_X = button.localToStageCoordinates(Util.tmpVec2.set(0, 0)).x;
        float b_Y = button.localToStageCoordinates(Util.tmpVec2.set(0, 0)).y;
        float x = b_X, y = b_Y;
        float w = getWidth();
        float h = getHeight();
        float b_W = button.getWidth();
        float b_H = button.getHeight();
        
        // Set x per align
        if(align == Align.left){
            // Places the picker left of the button, vertically centred on it, with the origin on
            // the edge that faces the button.
            x = b_X - w - UI.MARGIN;
            y = b_Y - (h - b_H) * 0.5f;
            setOrigin(w, h * 0.5f);
        } else if(align == Align.top){
            x = b_X - (w - b_W) * 0.5f;
            y = b_Y + b_H + UI.MARGIN;
            setOrigin(w * 0.5f, 0);
        } else {
            setOrigin(0, 0);
        }
        
        // Bounds check to keep take-over visible and valid in-game space
        float xMin   = UI.MARGIN;
        float xMax   = UI.getAppWidth()  - UI.MARGIN;
        float yMax   = UI.getAppHeight() - UI.MARGIN;
        float yMin   = yMax - ui.getHeader().height;
        if(x < xMin)
            x = xMin;
        else if(x + w > xMax)
            x = xMax - w;
        if(y + h > yMax)
            y = yMax - h;
        else if(y < yMin)
            y = yMin;
        
        setPosition(x, y);
        
        // Add to stage and show
        ui.getHeaderStage().addActor(this);
        Tween.to(this, 2, 0.15f).target(1).ease(Back.OUT).start(tweens);
        
        // Show color
        Tween.to(this, 10, 0.05f).target(1).start(tweens);
    }
    
    /*
     * Hides color picker
     */
    public void hide(){
        // Taken off the stage at once, while shown stays true until hideCallback fires at the end
        // of the out tween.
        remove();
        
        tweens.killTarget(this);
        
        // Hide color
        Tween.to(this, 10, 0.05f).delay(0.1f).target(0).start(tweens);
        
        Tween.to(this, 2, 0.15f).target(0).ease(Back.IN).setCallback(hideCallback).start(tweens);
    }
    
    /*
     * Updates color for local position as clicked
     */
    public void updateColor(float x, float y){
        if(button == null)
            return;
        
        // Get local color pixel
        Vector2 location = button.localToStageCoordinates(Util.tmpVec2.set(x, y));
        int localX = (int) (location.x - getX());
        int localY = (int) (location.y - getY());
        // Accepts localY from 1 to pixmapHeight because stage y grows upward while pixmap rows
        // grow downward; the flip below turns localY 1 into the bottom row, pixmapHeight-1.
        if(localX < 0 || localY < 1 || localX > pixmapWidth - 1 || localY > pixmapHeight)
            return;
        int pixel = pixmap.getPixel(localX, pixmapHeight - localY);

        // getPixel returns RGBA8888, so the low byte is alpha; only fully opaque pixels recolor
        // the button, and transparent areas leave its color unchanged.
        float alpha = (float)(pixel & 0xFF) / 255f;
        if(alpha == 1)
            button.getColor().set(pixel);
    }
    
    /*
     * If the pick has changed
     */
    public boolean isChanged(){
        return lastPick.equals(getColorString()) == false;
    }
    
    /*
     * Returns current pick color
     */
    public String getColorString(){
        if(button == null)
            return "";
        return button.getColor().toString();
    }
}
