package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Util;

/*
 * Die Widget
 * 
 * Is able to be animated and set to a value
 */
public class Die extends Image {
    public static enum TYPE { SIXSIDED, FOURSIDED };
    
    private Tween animation;
    private int val;
    private TYPE type;
    private boolean enabled = true;
    private TextureAtlas atlas;
    private SpriteDrawable drawable;
    private TweenManager tweens;
    private TweenCallback animateCallback;
    private TweenCallback setValueCallback;

    public Die(TYPE type, int val, TextureAtlas atlas, TweenManager tweens){
        this.type          = type;
        this.val           = val;
        this.tweens        = tweens;
        this.atlas         = atlas;
        
        // Region name is "die_" + val or "die4_" + val, for example die_3 or die4_2. The atlas
        // must contain one for each value shown.
        this.drawable      = new SpriteDrawable(atlas.createSprite((type == TYPE.SIXSIDED ? "die_" : "die4_") + val));
        setDrawable(drawable);
        updateImage();
        
        // Animation function randomly switches image & scale
        this.animateCallback = new TweenCallback(){
            @Override
            public void onEvent(int type, BaseTween<?> source){
                // Drawn from 1 to the number of sides and redrawn while equal to the current value,
                // so every tick visibly changes the face.
                int max = (Die.this.type == TYPE.SIXSIDED ? 6 : 4);
                int v = Util.randomInt(1, max);
                
                // While picking same num roll again
                while(v == Die.this.val)
                    v = Util.randomInt(1, max);
                Die.this.val = v;
                updateImage();
                
                // Scale between 1 and 0.75
                setScale(Util.random.nextFloat() * 0.25f + 0.75f);
            }
        };
        
        // Set new value, reset scale
        this.setValueCallback = new TweenCallback(){
            @Override
            public void onEvent(int type, BaseTween<?> source){
                // Stop animation
                animate(false);
                
                // Grab user passed value
                SetValueData data = (SetValueData) source.getUserData();
                
                // Set new die value and reset scale
                Die.this.val = data.val;
                updateImage();
                setScale(1);
                
                // Extra enabled check
                if(data.enable && !enabled)
                    setEnabled(true);
            }
        };
    }
    
    /*
     * Updates die drawable for new value
     */
    private void updateImage(){
        // One sprite is reused and only its region swapped. The origin is recentred for the new
        // region.
        drawable.getSprite().setRegion(atlas.findRegion((type == TYPE.SIXSIDED ? "die_" : "die4_") + val));
        setOrigin(Align.center);
    }
    
    /*
     * Sets if the die is enabled
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        drawable.getSprite().setAlpha(enabled ? 1f : 0.25f);
    }
    
    /*
     * Animates/stops die cycling through values
     */
    public void animate(boolean animate){
        if(animate){
            if(animation == null){
                // Created once and repeated forever, one tick every 0.05. Later calls resume this
                // tween instead of starting another.
                animation = Tween.call(animateCallback).repeat(-1, 0.05f).start(tweens);
            } else {
                animation.resume();
            }
        } else {
            if(animation != null)
                animation.pause();
        }
    }
    
    /*
     * Sets new die value
     * 
     * @param   val     new die value
     * @param   delay   amount of time until value is set
     * @param   enable  true or false to enable after set
     */
    public void setVal(int val, float delay, boolean enable){
        // When it fires, setValueCallback also stops any cycling animation.
        Tween.call(setValueCallback).delay(delay).setUserData(new SetValueData(val, enable)).start(tweens);
    }
    
    /*
     * Directly changes value die is displaying
     */
    public void updateVal(int val){
        // Immediate change with no pause or scale reset; a running animation replaces it on its
        // next tick.
        this.val = val;
        updateImage();
    }
    
    /*
     * Returns if die is enabled
     */
    public boolean getEnabled(){
        return enabled;
    }
    
    /*
     * Returns value die displays
     */
    public int getVal(){
        return val;
    }
    
    /*
     * Used to set die to new value after animation finishes
     */
    private static class SetValueData {
        public int val;
        public boolean enable;
        
        public SetValueData(int val, boolean enable){
            this.val = val;
            this.enable = enable;
        }
    }
}
