/*
 * Draws the outline of a rounded rectangle as a widget, using four corner sprites of strokeSize
 * squared and four solid side sprites strokeSize thick. updateSize sets the sprite sizes when the
 * stroke changes or on layout, and updatePosition places the sprites from the actor's current
 * position. Color goes straight into the sprites, so drawing ignores the actor's own color and
 * parentAlpha.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

public class StrokeRoundedRectangle extends Widget {
	private Sprite cornerTL, cornerTR;
	private Sprite cornerBL, cornerBR;
	
	private Sprite sideTop;
	private Sprite sideLeft;
	private Sprite sideRight;
	private Sprite sideBottom;
	
	/**
	 * Both the corner size and the thickness of each side.
	 */
	private float strokeSize;
	
	public StrokeRoundedRectangle(TextureAtlas atlas, float width, float height, Color color, float strokeSize) {
		cornerTL = atlas.createSprite("rounded_corner_tl");
		cornerTR = atlas.createSprite("rounded_corner_tr");
		cornerBL = atlas.createSprite("rounded_corner_bl");
		cornerBR = atlas.createSprite("rounded_corner_br");
		
		sideTop = atlas.createSprite("solid");
		sideLeft = atlas.createSprite("solid");
		sideRight = atlas.createSprite("solid");
		sideBottom = atlas.createSprite("solid");
		
		setSize(width, height);
		// Runs the override below, which recolors the sprites instead of the actor.
		setColor(color);
		// Called after setSize so the side lengths come from the final size.
		setStrokeSize(strokeSize);
	}
	
	@Override
	public void setColor(Color color) {
		cornerTL.setColor(color);
		cornerTR.setColor(color);
		cornerBL.setColor(color);
		cornerBR.setColor(color);
		
		sideTop.setColor(color);
		sideLeft.setColor(color);
		sideRight.setColor(color);
		sideBottom.setColor(color);
	}
	
	public void setStrokeSize(float size) {
		this.strokeSize = size;
		
		updateSize();
		updateSize();
	}
	
	public void updatePosition() {
		// Inner span between strokes, e.g. 100x60 with stroke 4 gives 92 by 52.
		float sw = getWidth() - strokeSize*2;
		float sh = getHeight() - strokeSize*2;

		// Positions come from getX/getY, so the sprites are placed in the parent's coordinates.
		float x = getX(), y = getY();
		
		//Corner BL
		cornerBL.setPosition(x, y);
		
		//Side left
		sideLeft.setPosition(x, y+strokeSize);
		
		//Corner TL
		cornerTL.setPosition(x, y+strokeSize+sh);
		
		//Side top
		sideTop.setPosition(x+strokeSize, y+strokeSize+sh);
		
		//Corner TR
		cornerTR.setPosition(x+strokeSize+sw, y+strokeSize+sh);
		
		//Side right
		sideRight.setPosition(x+strokeSize+sw, y+strokeSize);
		
		//Corner BR
		cornerBR.setPosition(x+strokeSize+sw, y);
		
		//Side bottom
		sideBottom.setPosition(x+strokeSize, y);
		
		
	}
	
	@Override
	public void layout() {
		updateSize();
		updatePosition();
	}
	
	private void updateSize() {
		// Width or height below twice the stroke gives negative side lengths.
		float sw = getWidth() - strokeSize*2;
		float sh = getHeight() - strokeSize*2;
		cornerTL.setSize(strokeSize, strokeSize);
		
		cornerTR.setSize(strokeSize, strokeSize);
		
		cornerBR.setSize(strokeSize, strokeSize);
		
		cornerBL.setSize(strokeSize, strokeSize);
		
		sideTop.setSize(sw, strokeSize);
		
		sideBottom.setSize(sw, strokeSize);
		
		sideLeft.setSize(strokeSize, sh);
		
		sideRight.setSize(strokeSize, sh);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Positions are refreshed each frame so moves show at once, but sizes change only through
		// setStrokeSize or layout.
		updatePosition();
		
		// Sprites draw with their own color; parentAlpha is not applied.
		cornerTL.draw(batch);
		cornerTR.draw(batch);
		cornerBR.draw(batch);
		cornerBL.draw(batch);
		
		sideTop.draw(batch);
		sideRight.draw(batch);
		sideBottom.draw(batch);
		sideLeft.draw(batch);
	}

	@Override
	public float getPrefWidth() {
		return getWidth();
	}

	@Override
	public float getPrefHeight() {
		return getHeight();
	}
	
	@Override
	public float getMaxWidth() {
		return getWidth();
	}
	
	@Override
	public float getMaxHeight() {
		return getHeight();
	}
}
