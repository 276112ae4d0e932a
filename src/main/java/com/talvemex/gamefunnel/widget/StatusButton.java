/*
 * A text button with a StatusBar child that is recolored to show an active or inactive state. Each
 * draw first stretches the bar to the button's height and pins it to the right edge, then lets
 * TextButton draw the label and children. Extra right padding keeps the text clear of the bar.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class StatusButton extends TextButton
{
	private boolean active;
	private StatusBar patch;

	public StatusButton(String text, TextButtonStyle style, Data data)
	{
		super(text, style);
		// Reserves room on the right for the status bar.
		padRight(UI.MARGIN * 1.35f);
		
		patch = new StatusBar(data);
		addActor(patch);
	}
	
	@Override
	public void draw (Batch batch, float parentAlpha)
	{
		// Only the height follows the button; the width stays whatever the bar already has.
		patch.setSize(patch.getWidth(), getHeight());
		// Right-aligned in the button's local coordinates.
		patch.setPosition(getWidth() - patch.getWidth(), 0);
		
		super.draw(batch, parentAlpha);
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
		patch.setActive(active);
	}
	
	public void toggleActive()
	{
		// Flips the flag and pushes the matching color to the bar.
		active = !active;
		patch.setActive(active);
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Inner class that draws a strip of rounded corners on the right, a solid middle and a solid
	 * strip to its left, all in one state color.
	 */
	public class StatusBar extends Actor
	{
		private Sprite top;
		private Sprite center;
		private Sprite bottom;
		private Sprite left;
		
		public StatusBar(Data data)
		{
			top = data.atlas.createSprite("rounded_corner_tr");
			center = data.atlas.createSprite("solid");
			bottom = data.atlas.createSprite("rounded_corner_br");
			left = data.atlas.createSprite("solid");
		}

		@Override
		public void draw (Batch batch, float parentAlpha)
		{
			// Fixed corner size of 10; the left strip covers the rest of UI.MARGIN and is 0 wide
			// when the margin is 10 or less.
			float r = 10;
			float edge = Math.max(UI.MARGIN-r, 0);
			top.setSize(r, r);
			// Middle piece spans the height between the two corners.
			center.setSize(r, getHeight()-r*2);
			bottom.setSize(r, r);
			left.setSize(edge, getHeight());
			
			// All pieces hang from the bar's right edge, e.g. margin 16 puts a 6-wide strip just
			// left of the 10-wide corner column.
			top.setPosition(getX()+getWidth()-r, getY()+getHeight()-r);
			center.setPosition(getX()+getWidth()-r, getY()+r);
			bottom.setPosition(getX()+getWidth()-r, getY());
			left.setPosition(getX()+getWidth()-r-edge, getY());
			
			top.draw(batch, parentAlpha);
			center.draw(batch, parentAlpha);
			bottom.draw(batch, parentAlpha);
			left.draw(batch, parentAlpha);
		}
		
		/**
		 * Until this is first called, the sprites keep the color createSprite gave them.
		 */
		public void setActive(boolean active)
		{
			top.setColor(active ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
			center.setColor(active ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
			bottom.setColor(active ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
			left.setColor(active ? UI.COLOR_ENABLED : UI.COLOR_DISABLED);
		}
	}
}
