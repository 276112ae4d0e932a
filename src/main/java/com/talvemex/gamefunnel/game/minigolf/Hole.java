/*
 * Abstract minigolf course: subclasses set start and finish values, build static physics walls and
 * draw themselves into a given area.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public abstract class Hole {

    public float startX = 0f, startY = 0f, finishX = 0f, finishY = 0f;

    public abstract void createWorld(Physics worldWidget);
    public abstract void draw(ShapeDrawer shapeDrawer, float X, float Y, float width, float height);
}
