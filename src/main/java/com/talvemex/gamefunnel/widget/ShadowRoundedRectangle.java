/*
 * Draws a rounded rectangle with a shadow as a scene2d Drawable, using shadow versions of the four
 * corners and four stretched edge regions around a solid center, all from a texture atlas. The
 * fill is the stored color multiplied by the batch color, and the caller's batch color is restored
 * afterward. Unlike the plain rounded rectangle it never begins or ends the batch, so the caller
 * must already have begun it. Reported insets and minimum sizes come from the radius plus padding,
 * and the Drawable size setters do nothing.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class ShadowRoundedRectangle implements Drawable {
	/**
	 * Scratch color shared by every instance, used only while one draw call runs.
	 */
	private static final Color tmp = new Color();
	
	private float radius = 10;
	private Color color = new Color(1, 1, 1, 1);
	private float paddingTop = 0, paddingBottom = 0, paddingLeft = 0, paddingRight = 0;

    private TextureRegion cornerTL, cornerTR, cornerBL, cornerBR;
	private TextureRegion top, bottom, left, right;
	private TextureRegion solid;
	
	public ShadowRoundedRectangle(TextureAtlas atlas) {
		cornerTL = atlas.findRegion("rounded_corner_tl_shadow");
		cornerTR = atlas.findRegion("rounded_corner_tr_shadow");
		cornerBL = atlas.findRegion("rounded_corner_bl_shadow");
		cornerBR = atlas.findRegion("rounded_corner_br_shadow");
		
		top = atlas.findRegion("rounded_corner_top_shadow");
		bottom = atlas.findRegion("rounded_corner_bottom_shadow");
		left = atlas.findRegion("rounded_corner_left_shadow");
		right = atlas.findRegion("rounded_corner_right_shadow");
		
		solid = atlas.findRegion("solid");
        // The radius from UI replaces the field default of 10.
        radius = UI.CORNER_RADIUS;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void draw(Batch batch, float x, float y, float width, float height) {
		// Saves the caller's batch color in a shared scratch color so it can be restored at the
		// end.
		Color c = Util.tmpColor.set(batch.getColor());
		// Tint is the stored color times the batch color, e.g. (1,1,1,1) on a batch color of
		// (1,1,1,0.5) gives half alpha.
		tmp.set(color).mul(batch.getColor());
		batch.setColor(tmp.r, tmp.g, tmp.b, tmp.a);
		
		// Corners are radius-by-radius squares at the four extremes; the top corners start at
		// y+height-radius.
		batch.draw(cornerTL, x, y+height-radius, radius, radius);
		batch.draw(cornerTR, x+width-radius, y+height-radius, radius, radius);
		batch.draw(cornerBL, x, y, radius, radius);
		batch.draw(cornerBR, x+width-radius, y, radius, radius);
		
		// The solid region fills only the center, while each edge uses its own shadow region
		// stretched along its length, e.g. 100x40 with radius 10 makes the top and bottom 80x10
		// and the sides 10x20.
		batch.draw(solid, x+radius, y+radius, width-radius*2, height-radius*2);
		batch.draw(top, x+radius, y+height-radius, width-radius*2, radius);
		batch.draw(bottom, x+radius, y, width-radius*2, radius);
		batch.draw(left, x, y+radius, radius, height-radius*2);
		batch.draw(right, x+width-radius, y+radius, radius, height-radius*2);
		
		batch.setColor(c);
	}

	@Override
	public float getLeftWidth() {
		return radius+paddingLeft;
	}

	@Override
	public float getRightWidth() {
		return radius+paddingRight;
	}

	@Override
	public float getTopHeight() {
		return radius + paddingTop;
	}

	@Override
	public float getBottomHeight() {
		return radius + paddingBottom;
	}

	@Override
	public float getMinWidth() {
		// Smallest size that still fits both corners, e.g. radius 10 and padding 0 gives 20.
		return radius*2 + paddingLeft + paddingRight;
	}

	@Override
	public float getMinHeight() {
		return radius * 2 + paddingTop + paddingBottom;
	}

	/**
	 * The size setters here and below do nothing, so layout sees only radius and padding.
	 */
	@Override
	public void setLeftWidth(float leftWidth) {
	}

	@Override
	public void setRightWidth(float rightWidth) {
	}

	@Override
	public void setTopHeight(float topHeight) {
	}

	@Override
	public void setBottomHeight(float bottomHeight) {
	}

	@Override
	public void setMinWidth(float minWidth) {
	}

	@Override
	public void setMinHeight(float minHeight) {
	}
	
	/**
	 * Returns the live instance; changing it alters later draws.
	 */
	public Color getColor() {
		return color;
	}
	
	public void setPadding(float padding) {
		setPadding(padding, padding, padding, padding);
	}
	
	/**
	 * Arguments come in the order top, right, bottom, left.
	 */
	public void setPadding (float top, float right, float bottom, float left) {
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
		this.paddingLeft = left;
	}
	
	public void setColor(float r, float g, float b, float a) {
		this.color.set(r, g, b, a);
	}
	
	/**
	 * Copies the values into this drawable's own color.
	 */
	public void setColor(Color color) {
		this.color.set(color);
	}
}
