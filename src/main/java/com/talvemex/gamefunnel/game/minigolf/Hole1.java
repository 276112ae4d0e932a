/*
 * Describes one minigolf course as walls, two diamond obstacles, two bars and six corner wedges,
 * all in unit coordinates from 0 to 1, and uses that shape twice: scaled by the physics world size
 * to build static chain bodies, and scaled by caller-given ratios to draw it. The constructor sets
 * the start and finish values and fills the drawing tables once. createWorld builds its own scaled
 * vertex lists on each call, so a change to the course shape has to be made both in those lists
 * and in the drawing tables. Drawing goes from lightest fill to solid outline with GL blending
 * switched on around the passes.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole1 extends Hole {
    /**
     * One wall segment per row as {x1, y1, x2, y2} in unit coordinates, drawn as a solid line; it
     * covers the outer outline, the diamonds, the bars and the corner wedges that createWorld also
     * turns into chains.
     */
    private final float[][] lines;
    /**
     * Four corners per row as eight floats, starting at the bottom-left and going
     * counter-clockwise; draw only reads indices 0, 1, 2, 3 and 5, so the origin must come first
     * and the third corner must be the top one.
     */
    private final float[][] rectangles;
    /**
     * Three corners per row as six floats, filled at alpha .2 in draw.
     */
    private final float[][] triangles;
    /**
     * Three corners per row as six floats, filled darker at alpha .4; each diamond and each bar is
     * split into two triangles along a shared edge.
     */
    private final float[][] triangles2;

    /**
     * Sets the start and finish values kept by Hole and builds the three drawing tables; nothing
     * here depends on screen or world size, which draw and createWorld apply later.
     */
    public Hole1() {
        startX = .5f;
        startY = .25f;
        finishX = 1.5f;
        // Works out to .625 × 6 = 3.75.
        finishY = .625f * 6;

        // The outer outline runs (0,0), (.5,0), (.5,.375), (1,.375), (1,1), (.5,1), (.5,.625),
        // (0,.625) and back to (0,0), matching the first vertex list in createWorld.
        lines = new float[][]{
                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},
                {.1f, .625f, 0f, .625f}, {0f, .625f, 0f, .575f}, {0f, .575f, .1f, .625f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},
                {.1f, .625f, 0f, .625f}, {0f, .625f, 0f, .575f}, {0f, .575f, .1f, .625f},
                {.5f, .05f, .4f, 0}, {.4f, 0, .5f, 0}, {.5f, 0, .5f, .05f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},
                {.1f, .625f, 0f, .625f}, {0f, .625f, 0f, .575f}, {0f, .575f, .1f, .625f},
                {.5f, .05f, .4f, 0}, {.4f, 0, .5f, 0}, {.5f, 0, .5f, .05f},
                {.1f, 0, 0f, .05f}, {0f, .05f, 0f, 0}, {0f, 0, .1f, 0},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},
                {.1f, .625f, 0f, .625f}, {0f, .625f, 0f, .575f}, {0f, .575f, .1f, .625f},
                {.5f, .05f, .4f, 0}, {.4f, 0, .5f, 0}, {.5f, 0, .5f, .05f},
                {.1f, 0, 0f, .05f}, {0f, .05f, 0f, 0}, {0f, 0, .1f, 0},
                {1, .95f, 1, 1}, {1, 1, .9f, 1}, {.9f, 1, 1, .95f},

                {0, 0, 0.5f, 0}, {0.5f, 0, 0.5f, .375f}, {0.5f, .375f, 1f, .375f}, {1f, .375f, 1f, 1f}, {1f, 1f, 0.5f, 1f}, {0.5f, 1f, 0.5f, .625f}, {0.5f, .625f, 0f, .625f}, {0f, .625f, 0f, 0},
                {.25f, .2f, .4f, .25f}, {.4f, .25f, .25f, .3f}, {.25f, .3f, .1f, .25f}, {.1f, .25f, .25f, .2f},
                {.75f, .7f, .9f, .75f}, {.9f, .75f, .75f, .8f}, {.75f, .8f, .6f, .75f}, {.6f, .75f, .75f, .7f},
                {.4f, .425f, .6f, .425f}, {.6f, .425f, .6f, .475f}, {.6f, .475f, .4f, .475f}, {.4f, .475f, .4f, .425f},
                {.4f, .525f, .6f, .525f}, {.6f, .525f, .6f, .575f}, {.6f, .575f, .4f, .575f}, {.4f, .575f, .4f, .525f},
                {.9f, .375f, 1, .375f}, {1, .375f, 1, .425f}, {1, .425f, .9f, .375f},
                {.1f, .625f, 0f, .625f}, {0f, .625f, 0f, .575f}, {0f, .575f, .1f, .625f},
                {.5f, .05f, .4f, 0}, {.4f, 0, .5f, 0}, {.5f, 0, .5f, .05f},
                {.1f, 0, 0f, .05f}, {0f, .05f, 0f, 0}, {0f, 0, .1f, 0},
                {1, .95f, 1, 1}, {1, 1, .9f, 1}, {.9f, 1, 1, .95f},
                {.6f, 1, .5f, 1}, {.5f, 1, .5f, .95f}, {.5f, .95f, .6f, 1},
        };
        // The two rectangles are [0,.5] × [0,.625] and [.5,1] × [.375,1]; they meet along x = .5
        // without overlapping, so together they fill exactly the inside of the outline at one
        // shade.
        rectangles = new float[][]{
                {0, 0, 0.5f, 0, 0.5f, .625f, 0, .625f},
                {0.5f, .375f, 1f, .375f, 1f, 1f, 0.5f, 1f},
        };
        // Empty, so the alpha .2 triangle pass in draw fills nothing.
        triangles = new float[][]{};
        // The diamond around (.25,.25) splits along its vertical diagonal from (.25,.2) to
        // (.25,.3); each bar splits along the diagonal from its lower-left to its upper-right
        // corner, for example (.4,.425) to (.6,.475).
        triangles2 = new float[][]{
                {.25f, .2f, .4f, .25f, .25f, .3f},
                {.25f, .3f, .1f, .25f, .25f, .2f},

                {.9f, .75f, .75f, .8f, .75f, .7f},
                {.75f, .8f, .6f, .75f, .75f, .7f},

                {1, .95f, 1, 1, .9f, 1},
                {.5f, .95f, .6f, 1, .5f, 1},

                {.1f, .625f, 0f, .625f, 0f, .575f},
                {1, .425f, .9f, .375f, 1, .375f},

                {.5f, .05f, .4f, 0, .5f, 0},
                {.1f, 0, 0f, .05f, 0f, 0},

                {.6f, .425f, .6f, .475f, .4f, .425f},
                {.4f, .425f, .6f, .475f, .4f, .475f},
                {.6f, .525f, .6f, .575f, .4f, .525f},
                {.4f, .525f, .6f, .575f, .4f, .575f},

        };
    }

    /**
     * Turns the unit-coordinate course into static chains sized to the physics world, one chain
     * per closed shape.
     */
    @Override
    public void createWorld(Physics physics) {

        // Read once so every vertex below scales by the same world size; with worldWidth 10, the
        // unit x value .4 becomes 4.
        float worldWidth = physics.getWorldWidth();
        float worldHeight = physics.getWorldHeight();

        // Each row is a flat x, y list whose last point repeats the first, closing the loop: the
        // outline has 8 corners and 9 points, each diamond and bar 5 points, each corner wedge 4
        // points.
        float[][] vertices = new float[][]{
                {worldWidth * 0, worldHeight * 0, worldWidth * 0.5f, worldHeight * 0, worldWidth * 0.5f, worldHeight * 0.375f, worldWidth * 1f, worldHeight * 0.375f, worldWidth * 1f, worldHeight * 1f, worldWidth * 0.5f, worldHeight * 1f,
                        worldWidth * 0.5f, worldHeight * 0.625f, worldWidth * 0f, worldHeight * 0.625f, worldWidth * 0f, worldHeight * 0f},

                {worldWidth * 0.25f, worldHeight * 0.2f, worldWidth * 0.4f, worldHeight * 0.25f, worldWidth * 0.25f, worldHeight * 0.3f, worldWidth * 0.1f, worldHeight * 0.25f, worldWidth * 0.25f, worldHeight * 0.2f},
                {worldWidth * .75f, worldHeight * .7f, worldWidth * .9f, worldHeight * .75f, worldWidth * .75f, worldHeight * .8f, worldWidth * .6f, worldHeight * .75f, worldWidth * .75f, worldHeight * .7f},
                {worldWidth * .4f, worldHeight * .425f, worldWidth * .6f, worldHeight * .425f, worldWidth * .6f, worldHeight * .475f, worldWidth * .4f, worldHeight * .475f, worldWidth * .4f, worldHeight * .425f},
                {worldWidth * .4f, worldHeight * .525f, worldWidth * .6f, worldHeight * .525f, worldWidth * .6f, worldHeight * .575f, worldWidth * .4f, worldHeight * .575f, worldWidth * .4f, worldHeight * .525f},

                {worldWidth * 0.9f, worldHeight * 0.375f, worldWidth * 1f, worldHeight * 0.375f, worldWidth * 1f, worldHeight * 0.425f, worldWidth * 0.9f, worldHeight * 0.375f},
                {worldWidth * 0.1f, worldHeight * 0.625f, worldWidth * 0f, worldHeight * 0.625f, worldWidth * 0f, worldHeight * 0.575f, worldWidth * 0.1f, worldHeight * 0.625f},
                {worldWidth * .5f, worldHeight * 0.05f, worldWidth * .4f, worldHeight * 0, worldWidth * .5f, worldHeight * 0, worldWidth * .5f, worldHeight * 0.05f},

                {worldWidth * 0.1f, worldHeight * 0, worldWidth * 0f, worldHeight * 0.05f, worldWidth * 0f, worldHeight * 0, worldWidth * 0.1f, worldHeight * 0},
                {worldWidth * 1f, worldHeight * 0.95f, worldWidth * 1f, worldHeight * 1f, worldWidth * 0.9f, worldHeight * 1f, worldWidth * 1f, worldHeight * 0.95f},
                {worldWidth * 0.6f, worldHeight * 1f, worldWidth * 0.5f, worldHeight * 1f, worldWidth * 0.5f, worldHeight * 0.95f, worldWidth * 0.6f, worldHeight * 1f},
        };

        // Eleven rows give eleven chains: the outline, two diamonds, two bars and six wedges.
        for (float[] vertex : vertices) {
            // Each chain is placed at offset 0, 0, so its vertices are used as given and are
            // already in world units.
            physics.createChain(0f, 0f, vertex, BodyDef.BodyType.StaticBody);
        }
    }

    /**
     * Draws the floor, then the obstacle shading, then the outlines, in that order so the opaque
     * lines stay on top of the translucent fills. A point (px, py) lands at x + px * ratioX.
     * With x 100 and ratioX 400, px = .5 goes to 300.
     */
    @Override
    public void draw(ShapeDrawer sd, float x, float y, float ratioX, float ratioY) {
        // Alpha .2 only shows as translucency because blending is switched on in the next step,
        // before any fill is queued.
        sd.setColor(0f, 0f, 0f, .2f);
        // Blending is needed for the .2 and .4 alpha fills to shade the background instead of
        // covering it.
        Gdx.gl.glEnable(GL30.GL_BLEND);
        for (float[] vertices : rectangles) {
            // Width comes from corner 0 to corner 1 and height from corner 1 to corner 2; for the
            // second rectangle w = 1 − .5 = .5 and h = 1 − .375 = .625, so with ratioY 800 it is
            // drawn 500 high.
            float w = vertices[2] - vertices[0], h = vertices[5] - vertices[3];
            sd.filledRectangle(x + vertices[0] * ratioX, y + vertices[1] * ratioY, w * ratioX, h * ratioY);
        }
        // Same shade as the rectangles, so a triangle in this table would blend in with the floor.
        sd.setColor(0f, 0f, 0f, .2f);
        // Each corner is mapped on its own, so triangles of any shape work without extra data.
        for (float[] vertices : triangles) {
            sd.filledTriangle(x + vertices[0] * ratioX, y + vertices[1] * ratioY, x + vertices[2] * ratioX, y + vertices[3] * ratioY,
                    x + vertices[4] * ratioX, y + vertices[5] * ratioY);
        }
        // Darker shade marks the diamonds, bars and wedges against the .2 floor.
        sd.setColor(0f, 0f, 0f, .4f);
        // These are drawn after the rectangles, so they stack on top of the floor shade and look
        // darker still where they overlap it.
        for (float[] vertices : triangles2) {
            sd.filledTriangle(x + vertices[0] * ratioX, y + vertices[1] * ratioY, x + vertices[2] * ratioX, y + vertices[3] * ratioY,
                    x + vertices[4] * ratioX, y + vertices[5] * ratioY);
        }
        // Full opacity keeps the outlines solid over every fill drawn before.
        sd.setColor(0f, 0f, 0f, 1f);
        // Rounding up keeps the line at least two pixels at density 1 and whole-pixel at other
        // densities: density 1.5 gives ceil(3) = 3, density 1.3 gives ceil(2.6) = 3.
        int lineWidth = (int) Math.ceil(2f * UI.DENSITY);
        // Both ends of each segment are scaled the same way as the fills, so outlines match the
        // shaded areas at any ratio.
        for (float[] vertices : lines) {
            sd.line(x + vertices[0] * ratioX, y + vertices[1] * ratioY, x + vertices[2] * ratioX, y + vertices[3] * ratioY, lineWidth);
        }
        // Blending is switched off once every pass has been issued.
        Gdx.gl.glDisable(GL30.GL_BLEND);
    }
}
