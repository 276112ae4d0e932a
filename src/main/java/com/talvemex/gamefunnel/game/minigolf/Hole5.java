/*
 * Builds and draws a golf hole with a zigzag outer wall and three small square blocks, all
 * described as fractions of the playing area. The constructor fills the 0-to-1 tables. createWorld
 * rebuilds the same four outlines scaled by the world size as static chains. draw scales the
 * tables to the size it is given and paints floor triangles, darker block fills and opaque wall
 * lines, in that order.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole5 extends Hole {

    private final float[][] lines;
    /**
     * Eight triangles that together fill the zigzag floor between the left and right walls.
     */
    private final float[][] triangles;
    /**
     * Two triangles per block, split along its diagonal, so three blocks need six rows.
     */
    private final float[][] triangles2;
    /**
     * Empty for this hole, so the floor is drawn only from triangles.
     */
    private final float[][] rectangles;

    /**
     * Sets the start and finish fields inherited from Hole, then fills the fraction tables for
     * draw.
     */
    public Hole5() {
        startX = 0.6f;
        startY = 0.2f;
        finishX = 0.6f;
        finishY = 3.8f;

        // The first ten segments trace the zigzag wall in the same order as vertices[0]. The next
        // three groups of four outline the square blocks matching vertices[1] to vertices[3].
        lines = new float[][]{
                {0, 0, 0.5f, 0}, {0.5f, 0, 1, 0.25f}, {1, 0.25f, 0.5f, 0.5f}, {0.5f, 0.5f, 1, 0.75f}, {1, 0.75f, 0.5f, 1}, {0.5f, 1, 0, 1}, {0, 1, 0.5f, 0.75f}, {0.5f, 0.75f, 0, 0.5f}, {0, 0.5f, 0.5f, 0.25f}, {0.5f, 0.25f, 0, 0},
                {0.7f, 0.225f, 0.8f, 0.225f}, {0.8f, 0.225f, 0.8f, 0.275f}, {0.8f, 0.275f, 0.7f, 0.275f}, {0.7f, 0.275f, 0.7f, 0.225f},
                {0.2f, 0.475f, 0.3f, 0.475f}, {0.3f, 0.475f, 0.3f, 0.525f}, {0.3f, 0.525f, 0.2f, 0.525f}, {0.2f, 0.525f, 0.2f, 0.475f},
                {0.7f, 0.725f, 0.8f, 0.725f}, {0.8f, 0.725f, 0.8f, 0.775f}, {0.8f, 0.775f, 0.7f, 0.775f}, {0.7f, 0.775f, 0.7f, 0.725f}
        };

        triangles = new float[][] {
                {0.0f, 0.0f, 0.5f, 0.0f, 0.5f, 0.25f},
                {0.5f, 0.0f, 1.0f, 0.25f, 0.5f, 0.25f},
                {0.5f, 0.25f, 1.0f, 0.25f, 0.5f, 0.5f},
                {0.5f, 0.25f, 0.5f, 0.5f, 0.0f, 0.5f},
                {0.5f, 0.5f, 1.0f, 0.75f, 0.5f, 0.75f},
                {0.5f, 0.5f, 0.5f, 0.75f, 0.0f, 0.5f},
                {0.5f, 0.75f, 0.5f, 1.0f, 0.0f, 1.0f},
                {1.0f, 0.75f, 0.5f, 1.0f, 0.5f, 0.75f},
        };

        triangles2 = new float[][]{
                {0.7f, 0.225f, 0.8f, 0.275f, 0.7f, 0.275f},
                {0.7f, 0.225f, 0.8f, 0.225f, 0.8f, 0.275f},
                {0.2f, 0.475f, 0.3f, 0.525f, 0.2f, 0.525f},
                {0.2f, 0.475f, 0.3f, 0.475f, 0.3f, 0.525f},
                {0.7f, 0.725f, 0.8f, 0.775f, 0.7f, 0.775f},
                {0.7f, 0.725f, 0.8f, 0.725f, 0.8f, 0.775f},
        };

        rectangles = new float[][]{
        };
    }

    @Override
    public void createWorld(Physics physics) {
        float w = physics.getWorldWidth();
        float h = physics.getWorldHeight();

        // Closed chains for the zigzag outer wall and the three square blocks, scaled to the world size
        float[][] vertices = new float[4][];

        // Eleven points, with the first repeated at the end so the zigzag outline returns to its
        // start.
        vertices[0] = new float[] {w * 0, h * 0, w * 0.5f, h * 0, w * 1, h * 0.25f, w * 0.5f, h * 0.5f, w * 1, h * 0.75f, w * 0.5f, h * 1, w*0, h*1, w*0.5f,h*0.75f,w*0,h*0.5f,w*0.5f  ,h*0.25f,w*0,h*0};
        // Each block is 0.1 of the width by 0.05 of the height. In a 4 by 8 world that is 0.4 by
        // 0.4, a true square.
        vertices[1] = new float[] {w * 0.7f, h * 0.225f, w * 0.8f , h * 0.225f, w * 0.8f, h*0.275f, w*0.7f, h*0.275f, w*0.7f, h*0.225f};
        vertices[2] = new float[] {w * 0.2f, h * 0.475f, w * 0.3f, h * 0.475f, w * 0.3f, h * 0.525f, w * 0.2f, h * 0.525f, w * 0.2f, h * 0.475f};
        vertices[3] = new float[] {w * 0.7f, h * 0.725f, w * 0.8f, h * 0.725f, w * 0.8f, h * 0.775f, w * 0.7f, h * 0.775f, w * 0.7f, h * 0.725f};

        for (int i = 0; i < vertices.length; i++) {
            physics.createChain(0, 0, vertices[i], BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float cx, float cy, float w, float h) {
        // Blending has to be on before filling, so the partial-alpha fills blend over what is
        // already drawn.
        shapeDrawer.setColor(0, 0, 0, 0.2f);
        Gdx.gl.glEnable(GL20.GL_BLEND);

        // The rectangles table is empty here, so this loop does nothing.
        for (float[] rectangle : rectangles) {
            float width = rectangle[2] - rectangle[0];
            float height = rectangle[5] - rectangle[3];
            shapeDrawer.filledRectangle(
                    cx + rectangle[0] * w,
                    cy + rectangle[1] * h,
                    width * w,
                    height * h
            );
        }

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

        // The block fills use twice the floor alpha so the blocks show darker than the floor.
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
        // The line width follows screen density, rounded up. A density of 2 gives 4.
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
