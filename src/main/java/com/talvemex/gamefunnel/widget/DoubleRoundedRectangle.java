/*
 * Draws a rounded rectangle as a scene2d Drawable, with its upper half in one tint and its lower
 * half in another. The constructor takes four corner regions and a solid region from the atlas,
 * and takes the radius from the shared UI constant. draw tints the batch for each half, stamps the
 * corners and solid bars, then restores the batch tint. The inset and minimum-size getters report
 * the radius plus padding, so layouts keep content clear of the corners.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class DoubleRoundedRectangle implements Drawable
{
	private static final Color tmp = new Color();

	/**
	 * Side length of each corner square, and also the thickness of the top and bottom bars and of
	 * the edge strips.
	 */
	private float radius = 10;
	/**
	 * The setters copy values into these instances, so later changes to the caller's Color do not
	 * affect drawing.
	 */
	private Color topColor = new Color(1, 1, 1, 1);
	private Color bottomColor = new Color(1, 1, 1, 1);

	private float paddingTop = 0;
	private float paddingBottom = 0;
	private float paddingLeft = 0;
	private float paddingRight = 0;

	private TextureRegion cornerTL, cornerTR, cornerBL, cornerBR, solid;

	public DoubleRoundedRectangle(TextureAtlas atlas)
	{
		cornerTL = atlas.findRegion("rounded_corner_tl");
		cornerTR = atlas.findRegion("rounded_corner_tr");
		cornerBL = atlas.findRegion("rounded_corner_bl");
		cornerBR = atlas.findRegion("rounded_corner_br");
		solid = atlas.findRegion("solid");
		radius = UI.CORNER_RADIUS;
	}

	public void setTopColor(Color color)
	{
		topColor.set(color);
	}

	public void setBottomColor(Color color)
	{
		bottomColor.set(color);
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
	}

	public void draw(Batch batch, float x, float y, float width, float height)
	{
		// Saves the batch tint so it can be restored at the end; without that, later draws on the
		// batch would keep the bottom colour.
		Color c = Util.tmpColor.set(batch.getColor());

		float top = y + height;
		float right = x + width;

		// Upper half covers the top corners, the top bar and the upper half of the area between
		// the bars. With height 100 and radius 10 the middle area is 80 tall, so each middle strip
		// is 40 tall and the upper one starts at y + 50.
		batch.setColor(topColor);

		// Top-left Corner
		batch.draw(cornerTL, x, top - radius, radius, radius);

		// Top-right Corner
		batch.draw(cornerTR, right - radius, top - radius, radius, radius);

		// Top Bar
		batch.draw(solid, x + radius, top - radius, width - radius * 2, radius);

		// Upper Middle Bar
		batch.draw(solid, x + radius, y + radius + (height - radius * 2) * 0.5f, width - radius * 2, (height - radius * 2) * 0.5f);

		// Upper Left Bar
		batch.draw(solid, x, y + radius + (height - radius * 2) * 0.5f, radius, (height - radius * 2) * 0.5f);

		// Upper Right Bar
		batch.draw(solid, right - radius, y + radius + (height - radius * 2) * 0.5f, radius, (height - radius * 2) * 0.5f);

		// The lower half mirrors the upper one: bottom corners, bottom bar, and middle strips from
		// y + radius up to the midpoint.
		batch.setColor(bottomColor);

		// Bottom Bar
		batch.draw(solid, x + radius, y, width - radius * 2, radius);

		// Bottom-left Corner
		batch.draw(cornerBL, x, y, radius, radius);

		// Bottom-right Corner
		batch.draw(cornerBR, right - radius, y, radius, radius);

		// Lower Middle Bar
		batch.draw(solid, x + radius, y + radius, width - radius * 2, (height - radius * 2) * 0.5f);

		// Lower Left Bar
		batch.draw(solid, x, y + radius, radius, (height - radius * 2) * 0.5f);

		// Lower Right Bar
		batch.draw(solid, right - radius, y + radius, radius, (height - radius * 2) * 0.5f);

		batch.setColor(c);
	}

	public float getLeftWidth()
	{
		return radius + paddingLeft;
	}

	public void setLeftWidth(float leftWidth)
	{
	}

	public float getRightWidth()
	{
		return radius + paddingRight;
	}

	public void setRightWidth(float rightWidth)
	{
	}

	public float getTopHeight()
	{
		return radius + paddingTop;
	}

	public void setTopHeight(float topHeight)
	{

	}

	public float getBottomHeight()
	{
		return radius + paddingBottom;
	}

	public void setBottomHeight(float bottomHeight)
	{
	}

	/**
	 * Below 2 * radius the bar widths computed in draw would go negative; padding only adds to
	 * this reported size.
	 */
	public float getMinWidth()
	{
		return radius * 2 + paddingLeft + paddingRight;
	}

	public void setMinWidth(float minWidth)
	{
	}

	public float getMinHeight()
	{
		return radius * 2 + paddingTop + paddingBottom;
	}

	public void setMinHeight(float minHeight)
	{
	}

	public Color getTopColor()
	{
		return topColor;
	}

	public Color getBottomColor()
	{
		return bottomColor;
	}

	public void setPadding(float padding)
	{
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * Padding widens only the reported insets and minimum sizes, and draw ignores it; the
	 * arguments are in top, right, bottom, left order.
	 */
	public void setPadding(float top, float right, float bottom, float left)
	{
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		paddingLeft = left;
	}
}
