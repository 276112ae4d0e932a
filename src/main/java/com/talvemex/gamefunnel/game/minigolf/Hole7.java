/*
 * Defines a rectangular course filling the whole playing area, studded with diamond bumpers in
 * alternating rows, half-diamonds against the side walls and a cut-off triangle in each corner,
 * all given in fractions of the area. createWorld builds the same shapes from its own copy of the
 * coordinates, scaled by the physics world size, as static chains for the ball to bounce off. draw
 * scales the stored arrays by the size it is given: one translucent floor, darker triangles for
 * every bumper and corner, then opaque outlines. The physics list and the drawing arrays must be
 * edited together or the drawing and the collisions drift apart.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

/**
 * Rows of two diamonds centred at x = 0.25 and 0.75 (y = 0.125, 0.375, 0.625, 0.875) alternate
 * with rows of one centre diamond at x = 0.5 between two wall half-diamonds (y = 0.25, 0.5, 0.75).
 */
public class Hole7 extends Hole {

    /**
     * Each row is one segment {x1, y1, x2, y2}; the first four are the outer border, the rest
     * trace each corner triangle, the four edges of each diamond and the three edges of each wall
     * half-diamond, so the side drawn along a wall repeats part of the border.
     */
    private final float[][] lines;
    /**
     * Empty for this hole, so draw's first triangle pass draws nothing; rows added here would be
     * filled at alpha 0.2, lighter than triangles2.
     */
    private final float[][] triangles;
    /**
     * Every diamond appears as two triangles split along its vertical diagonal, e.g. the one
     * centred at (0.75, 0.125) becomes (0.75, 0.075)-(0.85, 0.125)-(0.75, 0.175) and (0.75,
     * 0.175)-(0.65, 0.125)-(0.75, 0.075); wall half-diamonds and corners are single triangles, 32
     * rows in all.
     */
    private final float[][] triangles2;
    /**
     * Holds one row covering the whole area, corners listed bottom-left, bottom-right, top-right,
     * top-left; draw uses only the first three corners to get width and height.
     */
    private final float[][] rectangles;

    public Hole7() {
        // Start and finish share x = 1 and sit 0.3 from opposite ends, with finishY written as 4
        // minus 0.3; unlike the shape arrays these are not fractions of the area, as finishY
        // exceeds 1.
        startX = 1f;
        startY = 0.3f;
        finishX = 1f;
        finishY = 4f - 0.3f;
        // Diamond edges are listed in closed order, so each diamond's last segment ends where its
        // first began, e.g. (0.25, 0.075) to (0.35, 0.125) to (0.25, 0.175) to (0.15, 0.125) and
        // back.
        lines = new float[][]{
                {0, 0, 1, 0},
                {1, 0, 1, 1},
                {1, 1, 0, 1},
                {0, 1, 0, 0},
                {0, 0, 0.1f, 0},
                {0.1f, 0, 0, 0.05f},
                {0, 0.05f, 0, 0},
                {0.9f, 0, 1, 0},
                {1, 0, 1, 0.05f},
                {1, 0.05f, 0.9f, 0},

                {0.25f, 0.075f, 0.35f, 0.125f},
                {0.35f, 0.125f, 0.25f, 0.175f},
                {0.25f, 0.175f, 0.15f, 0.125f},
                {0.15f, 0.125f, 0.25f, 0.075f},
                {0.65f, 0.125f, 0.75f, 0.075f},
                {0.75f, 0.075f, 0.85f, 0.125f},
                {0.85f, 0.125f, 0.75f, 0.175f},
                {0.75f, 0.175f, 0.65f, 0.125f},
                {0.4f, 0.25f, 0.5f, 0.2f},
                {0.5f, 0.2f, 0.6f, 0.25f},
                {0.6f, 0.25f, 0.5f, 0.3f},
                {0.5f, 0.3f, 0.4f, 0.25f},
                {0f, 0.2f, 0.1f, 0.25f},
                {0.1f, 0.25f, 0f, 0.3f},
                {0, 0.3f, 0, 0.2f},
                {1f, 0.3f, 0.9f, 0.25f},
                {0.9f, 0.25f, 1f, 0.2f},
                {1, 0.2f, 1, 0.3f},
                {0.75f, 0.325f, 0.85f, 0.375f},
                {0.85f, 0.375f, 0.75f, 0.425f},
                {0.75f, 0.425f, 0.65f, 0.375f},
                {0.65f, 0.375f, 0.75f, 0.325f},
                {0.25f, 0.325f, 0.35f, 0.375f},
                {0.35f, 0.375f, 0.25f, 0.425f},
                {0.25f, 0.425f, 0.15f, 0.375f},
                {0.15f, 0.375f, 0.25f, 0.325f},
                {0.5f, 0.45f, 0.6f, 0.5f},
                {0.6f, 0.5f, 0.5f, 0.55f},
                {0.5f, 0.55f, 0.4f, 0.5f},
                {0.4f, 0.5f, 0.5f, 0.45f},
                {1, 0.45f, 1, 0.55f},
                {1, 0.55f, 0.9f, 0.5f},
                {0.9f, 0.5f, 1f, 0.45f},
                {0, 0.45f, 0.1f, 0.5f},
                {0.1f, 0.5f, 0, 0.55f},
                {0, 0.55f, 0, 0.45f},
                {0.25f, 0.575f, 0.35f, 0.625f},
                {0.35f, 0.625f, 0.25f, 0.675f},
                {0.25f, 0.675f, 0.15f, 0.625f},
                {0.15f, 0.625f, 0.25f, 0.575f},
                {0.75f, 0.575f, 0.85f, 0.625f},
                {0.85f, 0.625f, 0.75f, 0.675f},
                {0.75f, 0.675f, 0.65f, 0.625f},
                {0.65f, 0.625f, 0.75f, 0.575f},
                {0.5f, 0.7f, 0.6f, 0.75f},
                {0.6f, 0.75f, 0.5f, 0.8f},
                {0.5f, 0.8f, 0.4f, 0.75f},
                {0.4f, 0.75f, 0.5f, 0.7f},
                {0, 0.7f, 0.1f, 0.75f},
                {0.1f, 0.75f, 0, 0.8f},
                {0, 0.8f, 0, 0.7f},
                {1, 0.7f, 1, 0.8f},
                {1, 0.8f, 0.9f, 0.75f},
                {0.9f, 0.75f, 1f, 0.7f},
                {0.75f, 0.825f, 0.85f, 0.875f},
                {0.85f, 0.875f, 0.75f, 0.925f},
                {0.75f, 0.925f, 0.65f, 0.875f},
                {0.65f, 0.875f, 0.75f, 0.825f},
                {0.25f, 0.825f, 0.35f, 0.875f},
                {0.35f, 0.875f, 0.25f, 0.925f},
                {0.25f, 0.925f, 0.15f, 0.875f},
                {0.15f, 0.875f, 0.25f, 0.825f},
                {1, 0.95f, 1, 1},
                {1, 1, 0.9f, 1},
                {0.9f, 1, 1, 0.95f},
                {0, 0.95f, 0.1f, 1},
                {0.1f, 1, 0, 1},
                {0, 1, 0, 0.95f},
        };
        triangles = new float[][]{
        };
        triangles2 = new float[][]{
                {0.9f, 0, 1, 0, 1, 0.05f},
                {0.0f, 0, 0.1f, 0, 0, 0.05f},
                {0.75f, 0.075f, 0.85f, 0.125f, 0.75f, 0.175f},
                {0.75f, 0.175f, 0.65f, 0.125f, 0.75f, 0.075f},
                {0.25f, 0.075f, 0.35f, 0.125f, 0.25f, 0.175f},
                {0.25f, 0.175f, 0.15f, 0.125f, 0.25f, 0.075f},
                {0, 0.2f, 0.1f, 0.25f, 0, 0.3f},
                {0, 0.45f, 0.1f, 0.5f, 0, 0.55f},
                {0, 0.7f, 0.1f, 0.75f, 0, 0.8f},
                {0, 0.95f, 0.1f, 1, 0, 1},
                {0.9f, 1, 1, 0.95f, 1, 1},
                {1, 0.8f, 0.9f, 0.75f, 1f, 0.7f},
                {1, 0.55f, 0.9f, 0.5f, 1f, 0.45f},
                {1, 0.3f, 0.9f, 0.25f, 1f, 0.2f},
                {0.5f, 0.2f, 0.6f, 0.25f, 0.5f, 0.3f},
                {0.5f, 0.3f, 0.4f, 0.25f, 0.5f, 0.2f},
                {0.75f, 0.325f, 0.85f, 0.375f, 0.75f, 0.425f},
                {0.75f, 0.425f, 0.65f, 0.375f, 0.75f, 0.325f},
                {0.25f, 0.325f, 0.35f, 0.375f, 0.25f, 0.425f},
                {0.25f, 0.425f, 0.15f, 0.375f, 0.25f, 0.325f},
                {0.5f, 0.45f, 0.6f, 0.5f, 0.5f, 0.55f},
                {0.5f, 0.55f, 0.4f, 0.5f, 0.5f, 0.45f},
                {0.75f, 0.575f, 0.85f, 0.625f, 0.75f, 0.675f},
                {0.75f, 0.675f, 0.65f, 0.625f, 0.75f, 0.575f},
                {0.25f, 0.575f, 0.35f, 0.625f, 0.25f, 0.675f},
                {0.25f, 0.675f, 0.15f, 0.625f, 0.25f, 0.575f},
                {0.5f, 0.7f, 0.6f, 0.75f, 0.5f, 0.8f},
                {0.5f, 0.8f, 0.4f, 0.75f, 0.5f, 0.7f},
                {0.75f, 0.825f, 0.85f, 0.875f, 0.75f, 0.925f},
                {0.75f, 0.925f, 0.65f, 0.875f, 0.75f, 0.825f},
                {0.25f, 0.825f, 0.35f, 0.875f, 0.25f, 0.925f},
                {0.25f, 0.925f, 0.15f, 0.875f, 0.25f, 0.825f},
        };
        rectangles = new float[][]{
                {0, 0, 1, 0, 1, 1, 0, 1},
        };
    }

    /**
     * Builds every collision shape in world units by multiplying x fractions by the physics world
     * width and y fractions by its height, so a diamond 0.2 wide and 0.1 tall keeps those
     * proportions of the area at any size; e.g. with a width of 2, the point 0.85 * width lands at
     * 1.7.
     */
    @Override
    public void createWorld(Physics physics) {
        float width = physics.getWorldWidth();
        float height = physics.getWorldHeight();
        // 22 chains: the outer border, four corner triangles, six wall half-diamonds and eleven
        // diamonds; each repeats its first point at the end so the path returns to where it
        // started.
        float[][] chains = new float[][]{
                new float[]{
                        0 * width, 0 * height,
                        1f * width, 0 * height,
                        1f * width, 1f * height,
                        0 * width, 1f * height,
                        0 * width, 0 * height,
                },
                new float[]{
                        0 * width, 0 * height,
                        0.1f * width, 0 * height,
                        0 * width, 0.05f * height,
                        0 * width, 0 * height,
                },
                new float[]{
                        0.9f * width, 0 * height,
                        1f * width, 0 * height,
                        1f * width, 0.05f * height,
                        0.9f * width, 0 * height,
                },
                new float[]{
                        0.25f * width, 0.075f * height,
                        0.35f * width, 0.125f * height,
                        0.25f * width, 0.175f * height,
                        0.15f * width, 0.125f * height,
                        0.25f * width, 0.075f * height,
                },
                new float[]{
                        0.65f * width, 0.125f * height,
                        0.75f * width, 0.075f * height,
                        0.85f * width, 0.125f * height,
                        0.75f * width, 0.175f * height,
                        0.65f * width, 0.125f * height,
                },
                new float[]{
                        0.4f * width, 0.25f * height,
                        0.5f * width, 0.2f * height,
                        0.6f * width, 0.25f * height,
                        0.5f * width, 0.3f * height,
                        0.4f * width, 0.25f * height,
                },
                new float[]{
                        0f * width, 0.2f * height,
                        0.1f * width, 0.25f * height,
                        0f * width, 0.3f * height,
                        0f * width, 0.2f * height,
                },
                new float[]{
                        1f * width, 0.3f * height,
                        0.9f * width, 0.25f * height,
                        1f * width, 0.2f * height,
                        1f * width, 0.3f * height,
                },
                new float[]{
                        0.75f * width, 0.325f * height,
                        0.85f * width, 0.375f * height,
                        0.75f * width, 0.425f * height,
                        0.65f * width, 0.375f * height,
                        0.75f * width, 0.325f * height,
                },
                new float[]{
                        0.25f * width, 0.325f * height,
                        0.35f * width, 0.375f * height,
                        0.25f * width, 0.425f * height,
                        0.15f * width, 0.375f * height,
                        0.25f * width, 0.325f * height,
                },
                new float[]{
                        0.5f * width, 0.45f * height,
                        0.6f * width, 0.5f * height,
                        0.5f * width, 0.55f * height,
                        0.4f * width, 0.5f * height,
                        0.5f * width, 0.45f * height,
                },
                new float[]{
                        1f * width, 0.45f * height,
                        1f * width, 0.55f * height,
                        0.9f * width, 0.5f * height,
                        1f * width, 0.45f * height,
                },
                new float[]{
                        0f * width, 0.45f * height,
                        0.1f * width, 0.5f * height,
                        0f * width, 0.55f * height,
                        0f * width, 0.45f * height,
                },
                new float[]{
                        0.25f * width, 0.575f * height,
                        0.35f * width, 0.625f * height,
                        0.25f * width, 0.675f * height,
                        0.15f * width, 0.625f * height,
                        0.25f * width, 0.575f * height,
                },
                new float[]{
                        0.75f * width, 0.575f * height,
                        0.85f * width, 0.625f * height,
                        0.75f * width, 0.675f * height,
                        0.65f * width, 0.625f * height,
                        0.75f * width, 0.575f * height,
                },
                new float[]{
                        0.5f * width, 0.7f * height,
                        0.6f * width, 0.75f * height,
                        0.5f * width, 0.8f * height,
                        0.4f * width, 0.75f * height,
                        0.5f * width, 0.7f * height,
                },
                new float[]{
                        0f * width, 0.7f * height,
                        0.1f * width, 0.75f * height,
                        0f * width, 0.8f * height,
                        0f * width, 0.7f * height,
                },
                new float[]{
                        1f * width, 0.7f * height,
                        1f * width, 0.8f * height,
                        0.9f * width, 0.75f * height,
                        1f * width, 0.7f * height,
                },
                new float[]{
                        0.75f * width, 0.825f * height,
                        0.85f * width, 0.875f * height,
                        0.75f * width, 0.925f * height,
                        0.65f * width, 0.875f * height,
                        0.75f * width, 0.825f * height,
                },
                new float[]{
                        0.25f * width, 0.825f * height,
                        0.35f * width, 0.875f * height,
                        0.25f * width, 0.925f * height,
                        0.15f * width, 0.875f * height,
                        0.25f * width, 0.825f * height,
                },
                new float[]{
                        1f * width, 0.95f * height,
                        1f * width, 1f * height,
                        0.9f * width, 1f * height,
                        1f * width, 0.95f * height,
                },
                new float[]{
                        0f * width, 0.95f * height,
                        0.1f * width, 1f * height,
                        0f * width, 1f * height,
                        0f * width, 0.95f * height,
                },
        };
        // Each chain is passed with offset (0, 0) as a static body, so the vertices above are
        // already final positions and the shapes stay fixed when the ball hits them.
        for (float[] chain : chains) {
            physics.createChain(0, 0, chain, BodyDef.BodyType.StaticBody);
        }
    }

    /**
     * The area's lower-left corner sits at (x, y) and every fraction is scaled by worldWidth or
     * worldHeight, so the drawing is placed and sized apart from the physics world size.
     */
    @Override
    public void draw(ShapeDrawer drawer, float x, float y, float worldWidth, float worldHeight) {
        drawer.setColor(0f, 0, 0f, 0.2f);
        // Blending is enabled before any fill so the 0.2 and 0.4 alphas mix with what lies beneath
        // instead of painting opaque black.
        Gdx.gl.glEnable(GL30.GL_BLEND);
        for (float[] rectangle : rectangles) {
            // Width is corner 1 minus corner 0 and height is corner 2 minus corner 1: for {0, 0,
            // 1, 0, 1, 1, 0, 1} both are 1, so the floor spans the full worldWidth by worldHeight.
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
        // Bumper and corner triangles are drawn after the floor at alpha 0.4; where they lie over
        // the 0.2 floor the two layers blend, so bumpers read darker than open ground.
        drawer.setColor(0f, 0, 0f, 0.4f);
        for (float[] triangle : triangles2) {
            drawer.filledTriangle(
                    x + triangle[0] * worldWidth, y + triangle[1] * worldHeight,
                    x + triangle[2] * worldWidth, y + triangle[3] * worldHeight,
                    x + triangle[4] * worldWidth, y + triangle[5] * worldHeight);
        }
        // Outlines go last at full alpha so their edges sit on top of every fill.
        drawer.setColor(0f, 0, 0f, 1f);
        // This local width is line thickness, not course width: UI.DENSITY times 2, rounded up to
        // a whole number, e.g. a density of 1.5 gives 3 and 1.25 gives ceil(2.5) = 3.
        int width = (int) Math.ceil(UI.DENSITY * 2f);
        for (float[] line : lines) {
            drawer.line(x + line[0] * worldWidth, y + line[1] * worldHeight, x + line[2] * worldWidth, y + line[3] * worldHeight, width);
        }
        // Blending is switched off once all shapes are issued, so it is active only for this
        // method's drawing.
        Gdx.gl.glDisable(GL30.GL_BLEND);
    }
}
