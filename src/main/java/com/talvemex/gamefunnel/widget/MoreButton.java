/*
 * Actor that draws a translucent tab at its right edge: a thin strip with rounded top and bottom
 * corners, a solid block to its left and a sideways triangle centered over both, in a black or
 * white scheme. Every draw resizes and repositions the sprites from the current bounds and
 * UI.MARGIN. setWidth keeps the width from dropping below the header's icon area.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;

public class MoreButton extends Actor {

    private Sprite top, center, bottom, left, arrow;

    public MoreButton(Data data, COLOR color) {
        top = data.atlas.createSprite("rounded_corner_tr");
        center = data.atlas.createSprite("solid");
        bottom = data.atlas.createSprite("rounded_corner_br");
        left = data.atlas.createSprite("solid");

        arrow = data.atlas.createSprite("triangle");
        // The triangle region is turned a quarter turn clockwise so it points sideways.
        arrow.rotate90(true);

        if (color == COLOR.BLACK) {
            top.setColor(0, 0, 0, 0.75f);
            center.setColor(0, 0, 0, 0.75f);
            bottom.setColor(0, 0, 0, 0.75f);
            left.setColor(0, 0, 0, 0.75f);
            arrow.setColor(1, 1, 1, 1);
        } else {
            top.setColor(1, 1, 1, 0.75f);
            center.setColor(1, 1, 1, 0.75f);
            bottom.setColor(1, 1, 1, 0.75f);
            left.setColor(1, 1, 1, 0.75f);
            arrow.setColor(0, 0, 0, 1);
        }

    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // The block width is the margin minus the 10-unit strip and is never negative. For
        // example, with a margin of 30 the block is 20 wide and the arrow 15 square.
        float trapeW = Math.max(UI.MARGIN - 10, 0);
        final float trapeH = 10;

        top.setSize(trapeH, trapeH);
        // The straight part of the strip fills the height between the two corner pieces.
        center.setSize(trapeH, getHeight() - trapeH * 2);
        bottom.setSize(trapeH, trapeH);
        left.setSize(trapeW, getHeight());
        arrow.setSize((trapeW + trapeH) * 0.5f, (trapeW + trapeH) * 0.5f);

        top.setPosition(getX() + getWidth() - trapeH, getY() + getHeight() - trapeH);
        center.setPosition(getX() + getWidth() - trapeH, getY() + trapeH);
        bottom.setPosition(getX() + getWidth() - trapeH, getY());
        left.setPosition(getX() + getWidth() - trapeH - trapeW, getY());

        arrow.setPosition(getX() + getWidth() - trapeH - trapeW + ((trapeW + trapeH) - arrow.getWidth()) * 0.5f, getY() + (getHeight() - arrow.getHeight()) * 0.5f);

        // The actor's own alpha is folded in, so fading the actor fades every sprite.
        float alpha = parentAlpha * getColor().a;
        top.draw(batch, alpha);
        center.draw(batch, alpha);
        bottom.draw(batch, alpha);
        left.draw(batch, alpha);
        arrow.draw(batch, alpha);

        super.draw(batch, parentAlpha);
    }

    @Override
    public void setWidth(float width) {
        // The minimum width is the closed header height minus one icon margin on each side.
        float min = Header.CLOSED_HEIGHT - 2 * Header.ICON_MARGIN;
        super.setWidth(width < min ? min : width);
    }

    public enum COLOR {BLACK, WHITE}
}
