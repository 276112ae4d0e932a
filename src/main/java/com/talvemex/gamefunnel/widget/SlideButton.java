/*
 * A switch widget that draws a rounded track with a circular knob whose horizontal place is set by
 * buttonX, from 0 at the left to 1 at the right. A click first asks the optional ToggleCallback;
 * if the callback allows it, toggle flips the state through an animated setEnabled. Instant state
 * changes write the track color and buttonX directly. Animated changes start 0.15-second tweens on
 * the shared TweenManager with tween types 1, 2 and 3, which act through whatever TweenAccessor is
 * registered for this class. The widget keeps the fixed size set in its constructor and does no
 * layout.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;

public class SlideButton extends Widget {
	/**
	 * Animated state changes move only as this manager is updated.
	 */
	private TweenManager tweens;
	
	public RoundedRectangle track;
	private Sprite circle;
	/**
	 * 0 puts the knob at the left end and 1 at the right end.
	 */
	public float buttonX;
	
	/**
	 * disabled is written only by setDisabled and read by nothing else shown here.
	 */
	private boolean enabled, disabled;
	public boolean resetAlpha = true;
	
	public ToggleCallback toggleCallback;
	
	public static interface ToggleCallback {
		/** @return <code>true</code> if the toggling should be performed */
		public boolean callback();
	}

    public SlideButton(Data data, final TweenManager tweens, boolean enabled) {
        this(data, tweens, enabled, true);
    }

	public SlideButton(Data data, final TweenManager tweens, boolean enabled, boolean resetAlpha) {
		this.tweens = tweens;
        this.resetAlpha = resetAlpha;

		// Temporary value; setEnabled at the end of the constructor sets the real one.
		buttonX = 1;
		
		// Height comes from the header icon slot and width is 1.25 times that, e.g. a size of 40
		// gives a 50x40 widget.
		float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN*2;
		setSize(size*1.25f, size);

		track = new RoundedRectangle(data.atlas);
		track.setRadius(UI.CORNER_RADIUS*0.75f);
		track.setColor(UI.COLOR_ENABLED);
		
		circle = data.atlas.createSprite("circle");
		circle.setSize(size*0.75f, size*0.75f);
		circle.setColor(Color.BLACK);
		
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				//No toggling if the callback returns false
				if(toggleCallback != null) if(!toggleCallback.callback()) return;
				toggle();
			}
		});
		
		// Instant, so no tween runs when the widget is created.
		setEnabled(enabled, true);
	}
	
	/**
	 * Snaps only the track color to the current state and leaves the knob where it is.
	 */
	public void updateColor () {
		track.setColor(enabled ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		
		// Sets the Color object returned by the batch to white, and to full alpha when resetAlpha
		// is set, before the track and knob are drawn.
		Color c = batch.getColor();
		c.r = c.g = c.b = 1;
        if (resetAlpha) c.a = 1;

		// Track is inset 10% at each side and 25% top and bottom, e.g. a 50x40 widget gets a 40x20
		// track at (x+5, y+10).
		track.draw(batch, getX() + getWidth()*.1f, getY() + getHeight()*.25f, getWidth()*.8f, getHeight()*.5f);
		// Knob center runs from half the knob width to the widget width minus half the knob width,
		// e.g. widget 50 and knob 30 give x+15 at 0 and x+35 at 1.
		circle.setCenter(getX() + circle.getWidth()*.5f + buttonX*(getWidth()-circle.getWidth()),
				getY() + getHeight()*.5f);
		circle.draw(batch, parentAlpha);
	}
	
	public void setEnabled (boolean enabled, boolean instant) {
		this.enabled = enabled;
		if (instant) {
			track.setColor(enabled ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
			buttonX = enabled ? 1 : 0;
		} else {
			Color c = enabled ? UI.COLOR_ENABLED : UI.COLOR_DISABLED;
			// Type 1 gets the RGB of the new state color and type 2 gets the same 0 or 1 that the
			// instant branch writes to buttonX.
			Tween.to(this, 1, 0.15f).target(c.r, c.g, c.b).start(tweens);
			Tween.to(this, 2, 0.15f).target(enabled ? 1 : 0).start(tweens);
		}
	}

	public void setDisabled (boolean disabled, boolean instant) {
		this.disabled = disabled;
		// Disabling also clears enabled, and re-enabling does not restore it.
		if (disabled) enabled = false;
		if (instant) {
			track.setColor(disabled ? Color.GRAY : (enabled ? UI.COLOR_ENABLED : UI.COLOR_DISABLED));
			buttonX = enabled ? 1 : 0;
		} else {
			Color c = disabled ? Color.GRAY : (enabled ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
			Tween.to(this, 1, 0.15f).target(c.r, c.g, c.b).start(tweens);
			Tween.to(this, 2, 0.15f).target(!disabled && enabled ? 1 : 0).start(tweens);
			// Type 3 gets 0.25 when disabled and 1 otherwise.
			Tween.to(this, 3, 0.15f).target(disabled ? 0.25f : 1).start(tweens);
		}
	}

	public boolean getEnabled () {
		return this.enabled;
	}

	public void toggle () {
		// Clicks always animate.
		setEnabled(!enabled, false);
	}

	@Override
	public float getPrefWidth () {
		return getWidth();
	}

	@Override
	public float getPrefHeight () {
		return getHeight();
	}

	@Override
	public float getMaxWidth () {
		return getWidth();
	}

	@Override
	public float getMaxHeight () {
		return getHeight();
	}

	@Override
	public void layout () {
		// Nothing
	}
}
