/*
 * Draws a filled rounded rectangle as a scene2d Drawable from four corner regions and a solid
 * region stretched into five pieces, all taken from a texture atlas. The fill color is the stored
 * color multiplied by the batch's current color, and the batch color is put back afterward. The
 * layout sizes it reports are built only from the corner radius plus padding for each side,
 * because the Drawable size setters do nothing.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class RoundedRectangle implements Drawable {
	/**
	 * Scratch color shared by every instance, holding the tint product only for the length of one
	 * draw call.
	 */
	private static final Color tmp = new Color();
	
	private float radius = 10;
	private Color color = new Color(1, 1, 1, 1);
	private float paddingTop = 0, paddingBottom = 0, paddingLeft = 0, paddingRight = 0;

    private TextureRegion cornerTL, cornerTR, cornerBL, cornerBR;
	private TextureRegion solid;
	
	public RoundedRectangle(TextureAtlas atlas) {
		cornerTL = atlas.findRegion("rounded_corner_tl");
		cornerTR = atlas.findRegion("rounded_corner_tr");
		cornerBL = atlas.findRegion("rounded_corner_bl");
		cornerBR = atlas.findRegion("rounded_corner_br");
		solid = atlas.findRegion("solid");
        // The radius from UI replaces the field default of 10.
        radius = UI.CORNER_RADIUS;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void draw(Batch batch, float x, float y, float width, float height) {
		// If the caller has not begun the batch, draw begins and ends it itself; if the batch is
		// already drawing, the caller's begin/end pair is left alone.
		boolean began = !batch.isDrawing();
		if (began) batch.begin();
		// Copies the caller's batch color into a shared scratch color so it can be restored once
		// the pieces are drawn.
		Color c = Util.tmpColor.set(batch.getColor());
		// Tint is the product of the two colors, e.g. color (1,0,0,1) on a batch color of
		// (1,1,1,0.5) draws (1,0,0,0.5).
		tmp.set(color).mul(batch.getColor());
		batch.setColor(tmp.r, tmp.g, tmp.b, tmp.a);
		
		// Each corner is a radius-by-radius square; y grows upward, so the top corners start at
		// y+height-radius.
		batch.draw(cornerTL, x, y+height-radius, radius, radius);
		batch.draw(cornerTR, x+width-radius, y+height-radius, radius, radius);
		batch.draw(cornerBL, x, y, radius, radius);
		batch.draw(cornerBR, x+width-radius, y, radius, radius);
		
		// The center and four edge strips fill the cross between the corners, e.g. 100x40 with
		// radius 10 gives an 80x20 center, 80x10 top and bottom strips and 10x20 side strips;
		// width or height below 2*radius gives negative sizes.
		batch.draw(solid, x+radius, y+radius, width-radius*2, height-radius*2);
		batch.draw(solid, x+radius, y+height-radius, width-radius*2, radius);
		batch.draw(solid, x+radius, y, width-radius*2, radius);
		batch.draw(solid, x, y+radius, radius, height-radius*2);
		batch.draw(solid, x+width-radius, y+radius, radius, height-radius*2);
		
		batch.setColor(c);
		if (began) batch.end();
	}

	@Override
	public float getLeftWidth() {
		// Inset is radius plus padding, so content stays clear of the corners.
		return radius+paddingLeft;
	}

	@Override
	public float getRightWidth() {
		return radius+paddingRight;
	}

	@Override
	public float getTopHeight() {
		return radius+paddingTop;
	}

	@Override
	public float getBottomHeight() {
		return radius+paddingBottom;
	}

	@Override
	public float getMinWidth() {
		// For example radius 10 with left and right padding of 5 gives 30.
		return radius*2 + paddingLeft + paddingRight;
	}

	@Override
	public float getMinHeight() {
		return radius * 2 + paddingTop + paddingBottom;
	}

	/**
	 * The size setters here and below ignore their argument; reported sizes follow only radius and
	 * padding.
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
	 * Returns the live instance, so changing it changes later draws.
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
	 * Copies the values, so later changes to the argument are not seen.
	 */
	public void setColor(Color color) {
		this.color.set(color);
	}
	
	public float getRadius() {
		return radius;
	}
}
