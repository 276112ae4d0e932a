/*
 * Defines one course layout as fractions, from 0 to 1, of the available width and height, and
 * keeps it in two parallel forms. The constructor fills drawing tables of segments, triangles and
 * rectangles. createWorld rebuilds the same outlines scaled to the physics world's size and
 * registers each one as a static chain. draw scales the drawing tables into a screen rectangle,
 * painting translucent fills first and black outline segments last so the walls sit on top.
 * Because each outline exists twice, any change to the shape must be made in both the lines table
 * and the matching chain array.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole10 extends Hole {

    /**
     * Wall segments as {x1, y1, x2, y2} fractions; consecutive rows trace the same closed loops
     * that createWorld builds, e.g. the first ten rows follow entireHole[0] and the next ten
     * follow entireHole[1].
     */
    private final float [][] lines;
    /**
     * Fills drawn at 20% black, three vertex pairs per row.
     */
    private final float [][] triangles;
    /**
     * Darker fills at 40% black; each row has the same corners as one of the small closed
     * obstacles entireHole[2] to [6].
     */
    private final float [][] triangles2;
    /**
     * Four corners per row, but draw reads only the first corner and takes r[2]-r[0] and r[5]-r[3]
     * as the size, so each row must start at its lower-left corner, with the second corner beside
     * it and the third above that; r[6] and r[7] are not read.
     */
    private final float [][] rectangles;

    public Hole10(){
        // Start and finish values exceed 1 and are not scaled anywhere in this class, unlike the
        // fractional shape tables.
        startX = 1f;
        startY = 1.7f;
        finishX = 1.8f;
        finishY = 3.8f;
        lines = new float[][]{
                {0.6f, 0.5f, 0.6f, 0.25f},
                {0.6f, 0.25f, 0.75f, 0.125f},
                {0.75f, 0.125f, 0.75f, 0.875f},
                {0.75f, 0.875f, 0.25f, 0.875f},
                {0.25f, 0.875f, 0.5f, 0.625f},
                {0.5f, 0.625f, 0.25f, 0.5f},
                {0.25f, 0.5f, 0.25f, 0.125f},
                {0.25f, 0.125f, 0.4f, 0.25f},
                {0.4f, 0.25f, 0.4f, 0.5f},
                {0.4f, 0.5f, 0.6f, 0.5f},
                {0.5f, 0.125f, 0.75f, 0f},
                {0.75f, 0f, 1f, 0f},
                {1f, 0f, 1f, 1f},
                {1f, 1f, 0f, 1f},
                {0f, 1f, 0f, 0.875f},
                {0f, 0.875f, 0.2f, 0.65f},
                {0.2f, 0.65f, 0f, 0.5f},
                {0f, 0.5f, 0f, 0f},
                {0f, 0f, 0.25f, 0f},
                {0.25f, 0f, 0.5f, 0.125f},
                {0f, 0.125f, 0.1f, 0.25f},
                {0.1f, 0.25f, 0f, 0.375f},
                {0f, 0.375f, 0f, 0.125f},
                {1f, 0.125f, 1f, 0.375f},
                {1f, 0.375f, 0.8f, 0.15f},
                {0.8f, 0.15f, 1f, 0.125f},
                {0.75f, 0.375f, 0.95f, 0.5f},
                {0.95f, 0.5f, 0.75f, 0.625f},
                {0.75f, 0.625f, 0.75f, 0.375f},
                {1f, 0.625f, 1f, 0.875f},
                {1f, 0.875f, 0.8f, 0.85f},
                {0.8f, 0.85f, 1f, 0.625f},
                {0f, 0.925f, 0.15f, 1f},
                {0.15f, 1f, 0f, 1f},
                {0f, 1f, 0f, 0.925f},
        };
        triangles = new float[][]{
                {0.25f, 0f, 0.5f, 0.125f, 0.25f, 0.125f},
                {0.25f, 0.125f, 0.5f, 0.125f, 0.4f, 0.25f},
                {0.5f, 0.125f, 0.6f, 0.25f, 0.4f, 0.25f},
                {0.5f, 0.125f, 0.75f, 0.125f, 0.6f, 0.25f},
                {0.5f, 0.125f, 0.75f, 0f, 0.75f, 0.125f},
                {0f, 0.5f, 0.25f, 0.5f, 0.2f, 0.65f},
                {0.2f, 0.65f, 0.25f, 0.5f, 0.5f, 0.625f},
                {0.2f, 0.65f, 0.5f, 0.625f, 0.25f, 0.875f},
                {0f, 0.875f, 0.2f, 0.65f, 0.25f, 0.875f},
                {0f, 0.875f, 0.25f, 0.875f, 0f, 1f},
                {0.25f, 1f, 0f, 1f, 0.25f, 0.875f},
        };
        triangles2 = new float[][]{
                {0f, 0.125f, 0.1f, 0.25f, 0f, 0.375f},
                {0.8f, 0.15f, 1f, 0.125f, 1f, 0.375f},
                {0.75f, 0.375f, 0.95f, 0.5f, 0.75f, 0.625f},
                {1f, 0.625f, 1f, 0.875f, 0.8f, 0.85f},
                {0f, 0.925f, 0.15f, 1f, 0f, 1f},
        };
        rectangles = new float[][]{
                {0.4f, 0.25f, 0.6f, 0.25f, 0.6f, 0.5f, 0.4f, 0.5f},
                {0.25f, 0.875f, 1f, 0.875f, 1f, 1f, 0.25f, 1f},
                {0.75f, 0f, 1f, 0f, 1f, 0.875f, 0.75f, 0.875f},
                {0f, 0f, 0.25f, 0f, 0.25f, 0.5f, 0f, 0.5f},
        };
    }

    @Override
    public void createWorld(Physics worldWidget) {
        float width = worldWidget.getWorldWidth();
        float height = worldWidget.getWorldHeight();

        // Closed outlines, as fractions of the world size, turned into static chain bodies
        float[][] entireHole = new float[7][];

        // Inner island; the last vertex repeats the first to close the loop. With a world 4 wide
        // and 8 high, the first point (0.6, 0.5) becomes (2.4, 4).
        entireHole[0] = new float[]{
                width*0.6f, height*0.5f,
                width*0.6f, height*0.25f,
                width*0.75f, height*0.125f,
                width*0.75f, height*0.875f,
                width*0.25f, height*0.875f,
                width*0.5f, height*0.625f,
                width*0.25f, height*0.5f,
                width*0.25f, height*0.125f,
                width*0.4f, height*0.25f,
                width*0.4f, height*0.5f,
                width*0.6f, height*0.5f
        };

        // Outer boundary with notched bottom and left edges, closed by repeating its starting
        // point (0.5, 0.125).
        entireHole[1] = new float[]{
                width*0.5f, height*0.125f,
                width*0.75f, height*0f,
                width*1f, height*0f,
                width*1f, height*1f,
                width*0f, height*1f,
                width*0f, height*0.875f,
                width*0.2f, height*0.65f,
                width*0f, height*0.5f,
                width*0f, height*0f,
                width*0.25f, height*0f,
                width*0.5f, height*0.125f,
        };

        // Small triangular bumps, each a three-point loop closed by a fourth vertex equal to the
        // first.
        entireHole[2] = new float[]{
                width*0f, height*0.125f,
                width*0.1f, height*0.25f,
                width*0f, height*0.375f,
                width*0f, height*0.125f,
        };

        entireHole[3] = new float[]{
                width*1f, height*0.125f,
                width*1f, height*0.375f,
                width*0.8f, height*0.15f,
                width*1f, height*0.125f,
        };

        entireHole[4] = new float[]{
                width*0.75f, height*0.375f,
                width*0.95f, height*0.5f,
                width*0.75f, height*0.625f,
                width*0.75f, height*0.375f,
        };

        entireHole[5] = new float[]{
                width*1f, height*0.625f,
                width*1f, height*0.875f,
                width*0.8f, height*0.85f,
                width*1f, height*0.625f,
        };

        entireHole[6] = new float[]{
                width*0f, height*0.925f,
                width*0.15f, height*1f,
                width*0f, height*1f,
                width*0f, height*0.925f,
        };

        // All seven slots must be filled above; an unfilled slot would reach createChain as null.
        for (float[] chainBox : entireHole){
            worldWidget.createChain(0, 0, chainBox, BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float X, float Y, float width, float height) {
        float rectangleW, rectangleH;
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        // Blending must be on for the partial alpha in these colours to shade the area rather than
        // cover it; it is switched off again after the outline pass.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        for (float[] r: rectangles){
            // Example: row {0.4, 0.25, 0.6, 0.25, 0.6, 0.5, ...} gives a size of 0.2 by 0.25, so a
            // 400 by 800 area gets an 80 by 200 box at (X+160, Y+200).
            rectangleW = r[2] - r[0];
            rectangleH = r[5] - r[3];
            shapeDrawer.filledRectangle(X + r[0]*width, Y + r[1]*height,
                    rectangleW*width, rectangleH*height);
        }
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        for (float[] t: triangles){
            shapeDrawer.filledTriangle(X + t[0]*width, Y + t[1]*height,
                    X + t[2]*width, Y + t[3]*height,
                    X + t[4]*width, Y + t[5]*height
                    );
        }
        // The darker shade marks the small obstacles listed in triangles2.
        shapeDrawer.setColor(0, 0, 0, 0.4f);
        for (float[] t: triangles2){
            shapeDrawer.filledTriangle(X + t[0]*width, Y + t[1]*height,
                    X + t[2]*width, Y + t[3]*height,
                    X + t[4]*width, Y + t[5]*height
            );
        }
        shapeDrawer.setColor(0, 0, 0, 1);
        // Outline thickness scales with screen density and is rounded up, e.g. DENSITY 1.3 gives
        // ceil(2.6) = 3.
        int lineWidth = (int)Math.ceil(UI.DENSITY * 2);
        // Outlines come last so they are painted over every fill.
        for (float[] l: lines){
            shapeDrawer.line(X + l[0]*width, Y + l[1]*height,
                    X + l[2]*width, Y + l[3]*height,
                    lineWidth
            );
        }
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
