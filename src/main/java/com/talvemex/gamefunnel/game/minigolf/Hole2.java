/*
 * Defines a narrow vertical course between x = 0.25 and x = 0.75 of the available area, with
 * triangular bumps on alternate walls. The shape data is held twice: as fractional drawing tables
 * built in the constructor, and as chain outlines that createWorld scales to the physics world
 * size and registers as static bodies. draw maps the drawing tables into a screen rectangle,
 * shading the lane, then the bumps, then stroking black walls on top. An edit to the layout must
 * therefore update both the lines table and the matching chain array.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole2 extends Hole {

    /**
     * Segments as {x1, y1, x2, y2}; each group of three or four consecutive rows closes one loop,
     * matching entireHole[0] through [6] in order.
     */
    private final float[][] lines;
    private final float[][] triangles;
    private final float[][] triangles2;
    private final float[][] rectangles;

    public Hole2(){
        startX = 1.1f;
        startY = 0.2f;
        finishX = 1.3f;
        finishY = 3.8f;
        lines = new float[][]{
                {0.25f, 0f, 0.75f, 0f},
                {0.75f, 0f, 0.75f, 1f},
                {0.75f, 1f, 0.25f, 1f},
                {0.25f, 1f, 0.25f, 0f},
                {0.25f, 0f, 0.5f, 0.125f},
                {0.5f, 0.125f, 0.25f, 0.275f},
                {0.25f, 0.275f, 0.25f, 0f},
                {0.75f, 0.125f, 0.5f, 0.375f},
                {0.5f, 0.375f, 0.75f, 0.5f},
                {0.75f, 0.5f, 0.75f, 0.125f},
                {0.25f, 0.375f, 0.5f, 0.625f},
                {0.5f, 0.625f, 0.25f, 0.75f},
                {0.25f, 0.75f, 0.25f, 0.375f},
                {0.75f, 0.625f, 0.75f, 0.925f},
                {0.75f, 0.925f, 0.5f, 0.875f},
                {0.5f, 0.875f, 0.75f, 0.625f},
                {0.25f, 0.85f, 0.4f, 1f},
                {0.4f, 1f, 0.25f, 1f},
                {0.25f, 1f, 0.25f, 0.85f},
                {0.75f, 0.125f, 0.65f, 0f},
                {0.65f, 0f, 0.75f, 0f},
                {0.75f, 0f, 0.75f, 0.125f}
        };
        // Left empty, so the 20% triangle pass in draw paints nothing for this hole.
        triangles = new float[][]{

        };
        // One 40% triangle per bump, each with the same three points as one of entireHole[1] to
        // [6].
        triangles2 = new float[][]{
                {0.25f, 0f, 0.5f, 0.125f, 0.25f, 0.275f,},
                {0.75f, 0.125f, 0.75f, 0.5f, 0.5f, 0.375f},
                {0.25f, 0.375f, 0.5f, 0.625f, 0.25f, 0.75f},
                {0.75f, 0.625f, 0.75f, 0.925f, 0.5f, 0.875f},
                {0.75f, 0.125f, 0.65f, 0f, 0.75f, 0f},
                {0.25f, 0.85f, 0.4f, 1f, 0.25f, 1f},
        };
        // A single lane rectangle: lower-left corner (0.25, 0), size 0.5 by 1 under the r[2]-r[0]
        // and r[5]-r[3] rule in draw.
        rectangles = new float[][]{
                {0.25f, 0f, 0.75f, 0f, 0.75f, 1f, 0.25f, 1f},
        };
    }

    @Override
    public void createWorld(Physics worldWidget) {
        float width = worldWidget.getWorldWidth();
        float height = worldWidget.getWorldHeight();

        // Closed outlines, as fractions of the world size, turned into static chain bodies
        float[][] entireHole = new float[7][];

        // Lane walls, closed by repeating (0.25, 0). For a world 2 wide and 4 high the corners are
        // (0.5, 0), (1.5, 0), (1.5, 4) and (0.5, 4).
        entireHole[0] = new float[]{
                width*0.25f, height*0f,
                width*0.75f, height*0f, // bottom right corner
                width*0.75f, height*1f,
                width*0.25f, height*1f,
                width*0.25f, height*0f
        };

        // Bump on the left wall at the bottom; its first and last points coincide so the chain
        // forms a closed loop.
        entireHole[1] = new float[]{
                width*0.25f, height*0f,

                width*0.5f, height*0.125f,
                width*0.25f, height*0.275f,
                width*0.25f, height*0f,
        };

        entireHole[2] = new float[]{
                width*0.75f, height*0.125f,

                width*0.5f, height*0.375f,
                width*0.75f, height*0.5f,

                width*0.75f, height*0.125f,
        };

        entireHole[3] = new float[]{
                width*0.25f, height*0.375f,
                width*0.5f, height*0.625f,
                width*0.25f, height*0.75f,
                width*0.25f, height*0.375f,
        };

        entireHole[4] = new float[]{
                width*0.75f, height*0.625f,
                width*0.75f, height*0.925f,
                width*0.5f, height*0.875f,
                width*0.75f, height*0.625f,
        };

        entireHole[5] = new float[]{
                width*0.25f, height*0.85f,
                width*0.4f, height*1f,
                width*0.25f, height*1f,
                width*0.25f, height*0.85f,
        };

        // Small wedge in the bottom-right corner, inside the lane's own corner.
        entireHole[6] = new float[]{
                width*0.75f, height*0.125f,
                width*0.65f, height*0f,
                width*0.75f, height*0f,
                width*0.75f, height*0.125f,
        };

        // Each of the seven slots must hold an array; any slot left unset would be passed to
        // createChain as null.
        for (float[] chainBox : entireHole){
            worldWidget.createChain(0, 0, chainBox, BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float X, float Y, float width, float height) {
        float rectangleW, rectangleH;
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        // Blending is needed for the partial alpha to shade rather than cover what is already
        // drawn; it is turned off after the outline pass.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        for (float[] r: rectangles){
            rectangleW = r[2] - r[0];
            // Lane example: 0.75-0.25 = 0.5 wide and 1-0 = 1 high, so a 300 by 600 area gets a 150
            // by 600 box starting at X+75.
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
        shapeDrawer.setColor(0, 0, 0, 0.4f);
        for (float[] t: triangles2){
            shapeDrawer.filledTriangle(X + t[0]*width, Y + t[1]*height,
                    X + t[2]*width, Y + t[3]*height,
                    X + t[4]*width, Y + t[5]*height
            );
        }
        shapeDrawer.setColor(0, 0, 0, 1);
        // Thickness rounds up, e.g. DENSITY 2.25 gives ceil(4.5) = 5.
        int lineWidth = (int)Math.ceil(UI.DENSITY * 2);
        // Walls are stroked last so they sit above every fill.
        for (float[] l: lines){
            shapeDrawer.line(X + l[0]*width, Y + l[1]*height,
                    X + l[2]*width, Y + l[3]*height,
                    lineWidth
            );
        }
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

}
