/*
 * Defines one course layout as shapes given in fractions of the playing area: an outline made of
 * two offset rectangles that touch along x = 0.5, with a triangular bumper jutting from that wall,
 * one below the shared stretch and one above it. createWorld scales its own copy of these
 * coordinates by the physics world size into static chains, and draw scales the stored arrays by
 * the size it is given into translucent fills and opaque outlines. The physics points and the
 * drawing arrays are separate copies, so a shape changed in one must be changed in the other or
 * the drawing and the collisions drift apart.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole6 extends Hole {

    /**
     * Each row is one segment {x1, y1, x2, y2}; the first eight trace the course outline and the
     * last six trace the two bumpers.
     */
    private final float[][] lines;
    private final float[][] triangles;
    private final float[][] triangles2;
    /**
     * Each row lists four corners as bottom-left, bottom-right, top-right, top-left; draw reads
     * only corners 0, 1 and 2, so every rectangle must be axis-aligned and listed in that order.
     */
    private final float[][] rectangles;

    public Hole6() {
        // Start and finish are not fractions like the shape arrays, since finishX and finishY
        // exceed 1; finishY is written as 4 minus the same 0.3 used for startY.
        startX = 0.5f;
        startY = 0.3f;
        finishX = 1.5f;
        finishY = 4f - 0.3f;
        lines = new float[][]{
                {0f, 0f, 0.5f, 0f},
                {0.5f, 0f, 0.5f, 0.375f},
                {0.5f, 0.375f, 1f, 0.375f},
                {1f, 0.375f, 1f, 1f},
                {1f, 1f, 0.5f, 1f},
                {0.5f, 1f, 0.5f, 0.625f},
                {0.5f, 0.625f, 0f, 0.625f},
                {0f, 0.625f, 0f, 0f},
                {0.5f, 0.125f, 0.5f, 0.375f},
                {0.5f, 0.375f, 0.25f, 0.25f},
                {0.25f, 0.25f, 0.5f, 0.125f},
                {0.5f, 0.625f, 0.75f, 0.75f},
                {0.75f, 0.75f, 0.5f, 0.875f},
                {0.5f, 0.875f, 0.5f, 0.625f},
        };
        triangles = new float[][]{
        };
        triangles2 = new float[][]{
                {0.5f, 0.125f, 0.5f, 0.375f, 0.25f, 0.25f},
                {0.5f, 0.625f, 0.75f, 0.75f, 0.5f, 0.875f},
        };
        rectangles = new float[][]{
                {0, 0, 0.5f, 0, 0.5f, 0.625f, 0, 0.625f},
                {0.5f, 0.375f, 1, 0.375f, 1, 1, 0.5f, 1},
        };
    }

    @Override
    public void createWorld(Physics physics) {
        float width = physics.getWorldWidth();
        float height = physics.getWorldHeight();
        // Three paths, each repeating its first point at the end so it returns to its start: the
        // outline and the two bumper triangles.
        float[][] chains = new float[][]{
                new float[]{
                        0 * width, 0 * height,
                        0.5f * width, 0 * height,
                        0.5f * width, 0.375f * height,
                        1f * width, 0.375f * height,
                        1f * width, 1f * height,
                        0.5f * width, 1f * height,
                        0.5f * width, 0.625f * height,
                        0 * width, 0.625f * height,
                        0 * width, 0 * height,
                },
                new float[]{
                        0.5f * width, 0.125f * height,
                        0.5f * width, 0.375f * height,
                        0.25f * width, 0.25f * height,
                        0.5f * width, 0.125f * height,
                },
                new float[]{
                        0.5f * width, 0.625f * height,
                        0.75f * width, 0.75f * height,
                        0.5f * width, 0.875f * height,
                        0.5f * width, 0.625f * height,
                },
        };
        for (float[] chain : chains) {
            physics.createChain(0, 0, chain, BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer drawer, float x, float y, float worldWidth, float worldHeight) {
        drawer.setColor(0f, 0, 0f, 0.2f);
        Gdx.gl.glEnable(GL30.GL_BLEND);
        for (float[] rectangle : rectangles) {
            // For {0.5, 0.375, 1, 0.375, 1, 1, 0.5, 1}, w = 1 - 0.5 = 0.5 and h = 1 - 0.375 =
            // 0.625 of the area.
            float w = rectangle[2] - rectangle[0];
            float h = rectangle[5] - rectangle[3];
            drawer.filledRectangle(x + rectangle[0] * worldWidth, y + rectangle[1] * worldHeight, w * worldWidth, h * worldHeight);
        }
        drawer.setColor(0f, 0, 0f, 0.2f);
        for (float[] triangle : triangles) {
            drawer.filledTriangle(
                    x + triangle[0] * worldWidth, y + triangle[1] * worldHeight,
                    x + triangle[2] * worldWidth, y + triangle[3] * worldHeight,
                    x + triangle[4] * worldWidth, y + triangle[5] * worldHeight);
        }
        // Bumpers are drawn after the floor at alpha 0.4, so they blend over the 0.2 floor and
        // show darker; the empty triangles pass above draws nothing.
        drawer.setColor(0f, 0, 0f, 0.4f);
        for (float[] triangle : triangles2) {
            drawer.filledTriangle(
                    x + triangle[0] * worldWidth, y + triangle[1] * worldHeight,
                    x + triangle[2] * worldWidth, y + triangle[3] * worldHeight,
                    x + triangle[4] * worldWidth, y + triangle[5] * worldHeight);
        }
        drawer.setColor(0f, 0, 0f, 1f);
        // Thickness rounds up to a whole number, e.g. a density of 1.25 gives ceil(2.5) = 3.
        int lineWidth = (int) Math.ceil(UI.DENSITY * 2f);
        for (float[] line : lines) {
            drawer.line(x + line[0] * worldWidth, y + line[1] * worldHeight, x + line[2] * worldWidth, y + line[3] * worldHeight, lineWidth);
        }
        // Blending is switched on only around this method's own draw calls.
        Gdx.gl.glDisable(GL30.GL_BLEND);
    }
}
