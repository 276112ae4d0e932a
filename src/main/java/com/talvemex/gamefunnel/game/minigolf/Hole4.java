/*
 * Builds and draws a golf hole whose wall is a stepped outline with thirteen small triangular
 * bumpers, all described as fractions of the playing area. The constructor fills fixed coordinate
 * tables in the 0-to-1 range. createWorld rebuilds the same outlines scaled by the physics world
 * size and turns each into a static chain. draw scales the tables by the size it is given and
 * paints them in layers: light floor, darker bumpers, then opaque wall lines. The shapes in the
 * tables and in createWorld must stay in step, or what is drawn will not match what the ball hits.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole4 extends Hole {

    /**
     * Wall segments as {x1, y1, x2, y2}, each value a fraction of the drawing width or height.
     */
    private final float[][] lines;
    /**
     * Triangles as {x1, y1, x2, y2, x3, y3}, drawn at the light floor shade.
     */
    private final float[][] triangles;
    /**
     * Triangles in the same layout as triangles, drawn at the darker bumper shade.
     */
    private final float[][] triangles2;
    /**
     * Four corners per rectangle as x,y pairs, but draw reads only the first corner, the x of the
     * second and the y of the third.
     */
    private final float[][] rectangles;

    /**
     * Sets the start and finish fields inherited from Hole, then fills the fraction tables that
     * draw scales.
     */
    public Hole4() {
        startX = 0.5f;
        startY = 0.2f;
        finishX = 1.5f;
        finishY = 3.8f;

        // The first 22 segments trace the outer wall in the same order as vertices[0] in
        // createWorld. Each following group of three closes one bumper triangle, matching
        // vertices[1] to vertices[13].
        lines = new float[][]{
                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, 0.125f}, {0.5f, 0.125f, 0.75f, 0.125f}, {0.75f, 0.125f, 0.75f, 0.25f}, {0.75f, 0.25f, 1, 0.25f}, {1, 0.25f, 1, 0.5f}, {1, 0.5f, 0.5f, 0.5f}, {0.5f, 0.5f, 0.5f, 0.625f}, {0.5f, 0.625f, 0.75f, 0.625f}, {0.75f, 0.625f, 0.75f, 0.75f}, {0.75f, 0.75f, 1, 0.75f}, {1, 0.75f, 1, 1}, {1, 1, 0.5f, 1}, {0.5f, 1, 0.5f, 0.75f}, {0.5f, 0.75f, 0, 0.75f}, {0, 0.75f, 0, 0.5f}, {0, 0.5f, 0.25f, 0.5f}, {0.25f, 0.5f, 0.25f, 0.375f}, {0.25f, 0.375f, 0.5f, 0.375f}, {0.5f, 0.375f, 0.5f, 0.25f}, {0.5f, 0.25f, 0, 0.25f}, {0, 0.25f, 0, 0},
                {0, 0, 0.15f, 0}, {0.15f, 0, 0, 0.075f}, {0, 0.075f, 0, 0},
                {0, 0.175f, 0.15f, 0.25f}, {0.15f, 0.25f, 0, 0.25f}, {0, 0.25f, 0, 0.175f},
                {0.6f, 0.125f, 0.75f, 0.125f}, {0.75f, 0.125f, 0.75f, 0.2f}, {0.75f, 0.2f, 0.6f, 0.125f},
                {0.85f, 0.25f, 1, 0.25f}, {1, 0.25f, 1, 0.325f}, {1, 0.325f, 0.85f, 0.25f},
                {1, 0.425f, 1, 0.5f}, {1, 0.5f, 0.85f, 0.5f}, {0.85f, 0.5f, 1, 0.425f},
                {0.4f, 0.375f, 0.25f, 0.45f}, {0.25f, 0.45f, 0.25f, 0.375f}, {0.25f, 0.375f, 0.4f, 0.375f},
                {0.15f, 0.5f, 0, 0.575f}, {0, 0.575f, 0, 0.5f}, {0, 0.5f, 0.15f, 0.5f},
                {0, 0.675f, 0.15f, 0.75f}, {0.15f, 0.75f, 0, 0.75f}, {0, 0.75f, 0, 0.675f},
                {0.6f, 0.625f, 0.75f, 0.625f}, {0.75f, 0.625f, 0.75f, 0.7f}, {0.75f, 0.7f, 0.6f, 0.625f},
                {0.85f, 0.75f, 1, 0.75f}, {1, 0.75f, 1, 0.825f}, {1, 0.825f, 0.85f, 0.75f},
                {0.5f, 0.925f, 0.65f, 1}, {0.65f, 1, 0.5f, 1}, {0.5f, 1, 0.5f, 0.925f},
                {1, 0.925f, 1, 1}, {1, 1, 0.85f, 1}, {0.85f, 1, 1, 0.925f},
                {0.35f, 0, 0.5f, 0}, {0.5f, 0, 0.5f, 0.075f}, {0.5f, 0.075f, 0.35f, 0}
        };

        triangles = new float[][] {
        };

        // One filled triangle per bumper, with the same corners as the bumper outlines in lines
        // and in createWorld.
        triangles2 = new float[][]{
                {0.35f, 0, 0.5f, 0, 0.5f, 0.075f},
                {0, 0.075f, 0, 0, 0.15f, 0},
                {0, 0.175f, 0.15f, 0.25f, 0, 0.25f},
                {0.6f, 0.125f, 0.75f, 0.125f, 0.75f, 0.2f},
                {0.85f, 0.25f, 1, 0.25f, 1, 0.325f},
                {1, 0.425f, 1, 0.5f, 0.85f, 0.5f},
                {0.4f, 0.375f, 0.25f, 0.45f, 0.25f, 0.375f},
                {0.15f, 0.5f, 0, 0.575f, 0, 0.5f},
                {0, 0.675f, 0.15f, 0.75f, 0, 0.75f},
                {0.6f, 0.625f, 0.75f, 0.625f, 0.75f, 0.7f},
                {0.85f, 0.75f, 1, 0.75f, 1, 0.825f},
                {1, 0.925f, 1, 1, 0.85f, 1},
                {0.5f, 0.925f, 0.65f, 1, 0.5f, 1},
        };

        // Seven axis-aligned rectangles that together cover the floor inside the outer wall. Each
        // must list its bottom-left corner first, then bottom-right, then top-right, because draw
        // derives the size from those corners.
        rectangles = new float[][]{
                {0, 0, 0.5f, 0, 0.5f, 0.25f, 0, 0.25f},
                {0.5f, 0.125f, 0.75f, 0.125f, 0.75f, 0.25f, 0.5f, 0.25f},
                {0.5f, 0.25f, 1, 0.25f, 1, 0.5f, 0.5f, 0.5f},
                {0.25f, 0.375f, 0.5f, 0.375f, 0.5f, 0.5f, 0.25f, 0.5f},
                {0, 0.5f, 0.5f, 0.5f, 0.5f, 0.75f, 0, 0.75f},
                {0.5f, 0.625f, 0.75f, 0.625f, 0.75f, 0.75f, 0.5f, 0.75f},
                {0.5f, 0.75f, 1, 0.75f, 1, 1, 0.5f, 1},
        };
    }

    @Override
    public void createWorld(Physics physics) {
        float w = physics.getWorldWidth();
        float h = physics.getWorldHeight();

        // Closed chains for the outer wall and the triangular bumpers, scaled to the world size
        float[][] vertices = new float[14][];
        // Each x is multiplied by w and each y by h. With a 4 by 8 world, the point (0.75, 0.125)
        // becomes (3, 1). The last point repeats the first, so the outline returns to its start.
        vertices[0] = new float[] {w * 0.0f,0.0f*h,  w * 0.5f,0.0f*h,  w * 0.5f,0.125f*h,  w * 0.75f,0.125f*h,  w * 0.75f,0.25f*h,  w * 1.0f,0.25f*h,  w * 1.0f,0.5f*h,  w * 0.5f,0.5f*h,  w * 0.5f,0.625f*h,  w * 0.75f,0.625f*h,  w * 0.75f,0.75f*h,  w * 1.0f,0.75f*h,  w * 1.0f,1.0f*h,  w * 0.5f,1.0f*h,  w * 0.5f,0.75f*h,  w * 0.0f,0.75f*h,  w * 0.0f,0.5f*h,  w * 0.25f,0.5f*h,  w * 0.25f,0.375f*h,  w * 0.5f,0.375f*h,  w * 0.5f,0.25f*h,  w * 0.0f,0.25f*h,  w * 0.0f,0.0f*h};
        vertices[1] = new float[] {w * 0.0f,0.0f*h,  w * 0.15f,0.0f*h,  w * 0.0f,0.075f*h,  w * 0.0f,0.0f*h};
        vertices[2] = new float[] {w * 0.0f,0.175f*h,  w * 0.15f,0.25f*h,  w * 0.0f,0.25f*h,  w * 0.0f,0.175f*h};
        vertices[3] = new float[] {w * 0.6f,0.125f*h,  w * 0.75f,0.125f*h,  w * 0.75f,0.2f*h,  w * 0.6f,0.125f*h};
        vertices[4] = new float[] {w * 0.85f,0.25f*h,  w * 1,0.25f*h,  w * 1,0.325f*h,  w * 0.85f,0.25f*h};
        vertices[5] = new float[] {w * 1,0.425f*h,  w * 1,0.5f*h,  w * 0.85f,0.5f*h,  w * 1,0.425f*h};
        vertices[6] = new float[] {w * 0.4f,0.375f*h,  w * 0.25f,0.45f*h,  w * 0.25f,0.375f*h,  w * 0.4f,0.375f*h};
        vertices[7] = new float[] {w * 0.15f,0.5f*h,  w * 0.0f,0.575f*h,  w * 0.0f,0.5f*h,  w * 0.15f,0.5f*h};
        vertices[8] = new float[] {w * 0.0f,0.675f*h,  w * 0.15f,0.75f*h,  w * 0.0f,0.75f*h,  w * 0.0f,0.675f*h};
        vertices[9] = new float[] {w * 0.6f,0.625f*h,  w * 0.75f,0.625f*h,  w * 0.75f,0.7f*h,  w * 0.6f,0.625f*h};
        vertices[10] = new float[] {w * 0.85f,0.75f*h,  w * 1,0.75f*h,  w * 1,0.825f*h,  w * 0.85f,0.75f*h};
        vertices[11] = new float[] {w * 0.5f,0.925f*h,  w * 0.65f,1.0f*h,  w * 0.5f,1*h,  w * 0.5f,0.925f*h};
        vertices[12] = new float[] {w * 1,0.925f*h,  w * 1,1*h,  w * 0.85f,1*h,  w * 1,0.925f*h};
        vertices[13] = new float[] {w * 0.35f,0.0f*h,  w * 0.5f,0.0f*h,  w * 0.5f,0.075f*h,  w * 0.35f,0.0f*h};
        // Each outline becomes its own static chain, so all 14 walls stay fixed while the ball
        // moves.
        for (int i = 0; i < vertices.length; i++) {
            physics.createChain(0, 0, vertices[i], BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float cx, float cy, float w, float h) {
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        // Blending has to be on before filling, or the 0.2 and 0.4 alpha shades would not blend
        // over what is already drawn.
        Gdx.gl.glEnable(GL20.GL_BLEND);

        for (float[] rectangle : rectangles) {
            // The size comes from corner differences. For {0.5, 0.125, 0.75, 0.125, 0.75, 0.25,
            // ...}, width is 0.75 - 0.5 = 0.25 and height is 0.25 - 0.125 = 0.125, before scaling
            // by w and h.
            float width = rectangle[2] - rectangle[0];
            float height = rectangle[5] - rectangle[3];
            shapeDrawer.filledRectangle(
                    cx + rectangle[0] * w,
                    cy + rectangle[1] * h,
                    width * w,
                    height * h
            );
        }

        // The triangles table is empty for this hole, so this loop draws nothing.
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        for (float[] triangle : triangles) {
            shapeDrawer.filledTriangle(
                    cx + triangle[0] * w,
                    cy + triangle[1] * h,
                    cx + triangle[2] * w,
                    cy + triangle[3] * h,
                    cx + triangle[4] * w,
                    cy + triangle[5] * h
            );
        }

        // Bumpers use twice the floor alpha, so they show darker where they overlap the floor
        // rectangles.
        shapeDrawer.setColor(0, 0, 0, 0.4f);
        for (float[] triangle : triangles2) {
            shapeDrawer.filledTriangle(
                    cx + triangle[0] * w,
                    cy + triangle[1] * h,
                    cx + triangle[2] * w,
                    cy + triangle[3] * h,
                    cx + triangle[4] * w,
                    cy + triangle[5] * h
            );
        }

        shapeDrawer.setColor(0, 0, 0, 1);
        // The line width follows screen density and is rounded up. A density of 1.5 gives
        // ceil(3.0) = 3, and 1.3 gives ceil(2.6) = 3.
        int thickness = (int) Math.ceil(UI.DENSITY * 2);
        for (float[] line : lines) {
            shapeDrawer.line(
                    cx + line[0] * w,
                    cy + line[1] * h,
                    cx + line[2] * w,
                    cy + line[3] * h,
                    thickness
            );
        }

        // Turns blending back off once every layer is drawn.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
