/*
 * Defines one minigolf course layout as fractions of a unit square and turns it into static
 * physics walls and into a shaded drawing. The constructor fills the drawing tables once.
 * createWorld scales the same vertices by the physics world's size and registers each wall loop as
 * a static chain. draw scales them by the given screen rectangle and paints floor bands, then
 * darker obstacle fills, then black outlines on top. The outline segments and the chain vertices
 * are written out separately, so a layout change must be made in both to keep the drawing matched
 * to the collision walls.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

/**
 * The floor is an S-shaped path of three full-width bands joined by two short connectors, one at
 * the right (x 0.75 to 1, y 0.25 to 0.375) and one at the left (x 0 to 0.25, y 0.625 to 0.75).
 */
public class Hole3 extends Hole {
    /**
     * Each row is one segment {x1, y1, x2, y2} in unit fractions, drawn last as a black outline
     * over the fills.
     */
    private final float[][] lines;
    /**
     * Each row holds three x,y pairs, painted at 0.2 alpha. The table is empty here, so that pass
     * in draw does nothing.
     */
    private final float[][] triangles;
    /**
     * Each row holds three x,y pairs painted at 0.4 alpha, darker than the floor, and together
     * they fill the obstacle polygons.
     */
    private final float[][] triangles2;
    /**
     * Each row lists four corners, but draw reads only corner 0 as the origin plus x of corner 1
     * and y of corner 2. So rows must stay axis-aligned, listed counter-clockwise from the
     * lower-left corner.
     */
    private final float[][] rectangles;

    /**
     * startX/startY and finishX/finishY are fields inherited from Hole, and the values set here
     * are read by code outside this class.
     */
    public Hole3() {
        startX = 0.2f;
        startY = 0.5f;
        finishX = 1.8f;
        finishY = 3.5f;

        // The first twelve segments trace the outer wall in the same order as chains[0]. Each
        // later group of three to five segments closes one obstacle and matches one of chains[1]
        // to chains[16], vertex for vertex.
        lines = new float[][]{
                {0, 0, 1, 0},
                {1, 0, 1, 0.625f},
                {1, 0.625f, 0.25f, 0.625f},
                {0.25f, 0.625f, 0.25f, 0.75f},
                {0.25f, 0.75f, 1, 0.75f},
                {1, 0.75f, 1, 1},
                {1, 1, 0, 1},
                {0, 1, 0, 0.375f},
                {0, 0.375f, 0.75f, 0.375f},
                {0.75f, 0.375f, 0.75f, 0.25f},
                {0.75f, 0.25f, 0, 0.25f},
                {0, 0.25f, 0, 0},
                {0.2f, 0, 0.5f, 0},
                {0.5f, 0, 0.35f, 0.05f},
                {0.35f, 0.05f, 0.25f, 0.05f},
                {0.25f, 0.05f, 0.2f, 0},
                {0.25f, 0.10f, 0.35f, 0.1f},
                {0.35f, 0.1f, 0.35f, 0.15f},
                {0.35f, 0.15f, 0.25f, 0.15f},
                {0.25f, 0.15f, 0.25f, 0.1f},
                {0.25f, 0.2f, 0.35f, 0.2f},
                {0.35f, 0.2f, 0.5f, 0.25f},
                {0.5f, 0.25f, 0.2f, 0.25f},
                {0.2f, 0.25f, 0.25f, 0.2f},
                {1, 0.075f, 0.8f, 0},
                {0.8f, 0, 1, 0},
                {1, 0, 1, 0.075f},
                {0.75f, 0.375f, 0.75f, 0.25f},
                {0.75f, 0.25f, 0.8f, 0.275f},
                {0.8f, 0.275f, 0.85f, 0.35f},
                {0.85f, 0.35f, 0.75f, 0.375f},
                {1, 0.375f, 0.9f, 0.35f},
                {0.9f, 0.35f, 0.95f, 0.275f},
                {0.95f, 0.275f, 1, 0.25f},
                {1, 0.25f, 1, 0.375f},
                {1, 0.55f, 1, 0.625f},
                {1, 0.625f, 0.8f, 0.625f},
                {0.8f, 0.625f, 1, 0.55f},
                {0.1f, 0.725f, 0, 0.75f},
                {0, 0.75f, 0, 0.625f},
                {0, 0.625f, 0.05f, 0.65f},
                {0.05f, 0.65f, 0.1f, 0.725f},
                {0.25f, 0.75f, 0.15f, 0.725f},
                {0.15f, 0.725f, 0.2f, 0.65f},
                {0.2f, 0.65f, 0.25f, 0.625f},
                {0.25f, 0.625f, 0.25f, 0.75f},
                {0.55f, 0.375f, 0.5f, 0.425f},
                {0.5f, 0.425f, 0.4f, 0.425f},
                {0.4f, 0.425f, 0.25f, 0.375f},
                {0.25f, 0.375f, 0.55f, 0.375f},
                {0.55f, 0.625f, 0.25f, 0.625f},
                {0.25f, 0.625f, 0.4f, 0.575f},
                {0.4f, 0.575f, 0.5f, 0.575f},
                {0.5f, 0.575f, 0.55f, 0.625f},
                {0.5f, 0.525f, 0.4f, 0.525f},
                {0.4f, 0.525f, 0.4f, 0.475f},
                {0.4f, 0.475f, 0.5f, 0.475f},
                {0.5f, 0.475f, 0.5f, 0.525f},
                {0, 0.925f, 0.2f, 1},
                {0.2f, 1, 0, 1},
                {0, 1, 0, 0.925f},
                {0.5f, 0.75f, 0.8f, 0.75f},
                {0.8f, 0.75f, 0.65f, 0.8f},
                {0.65f, 0.8f, 0.55f, 0.8f},
                {0.55f, 0.8f, 0.5f, 0.75f},
                {0.8f, 1, 0.5f, 1},
                {0.5f, 1, 0.55f, 0.95f},
                {0.55f, 0.95f, 0.65f, 0.95f},
                {0.65f, 0.95f, 0.8f, 1},
                {0.65f, 0.90f, 0.55f, 0.90f},
                {0.55f, 0.90f, 0.55f, 0.85f},
                {0.55f, 0.85f, 0.65f, 0.85f},
                {0.65f, 0.85f, 0.65f, 0.90f},
        };

        triangles = new float[][]{
        };

        // Each quadrilateral obstacle is split into two triangles along one diagonal. For example,
        // the bump at the bottom, (0.2,0)-(0.5,0)-(0.35,0.05)-(0.25,0.05), becomes the two
        // triangles that share the edge from (0.2,0) to (0.35,0.05). The triangular obstacles
        // appear once.
        triangles2 = new float[][]{
                {0.8f, 0, 1, 0, 1, 0.075f},
                {0.25f, 0.10f, 0.35f, 0.15f, 0.25f, 0.15f},
                {0.25f, 0.10f, 0.35f, 0.1f, 0.35f, 0.15f},
                {0.2f, 0.25f, 0.25f, 0.2f, 0.35f, 0.2f},
                {0.2f, 0.25f, 0.35f, 0.2f, 0.5f, 0.25f},
                {0.2f, 0, 0.35f, 0.05f, 0.25f, 0.05f},
                {0.2f, 0, 0.5f, 0, 0.35f, 0.05f},
                {0.75f, 0.25f, 0.8f, 0.275f, 0.75f, 0.375f},
                {0.8f, 0.275f, 0.85f, 0.35f, 0.75f, 0.375f},
                {0.95f, 0.275f, 1, 0.25f, 1, 0.375f},
                {0.9f, 0.35f, 0.95f, 0.275f, 1, 0.375f},
                {1, 0.55f, 1, 0.625f, 0.8f, 0.625f},
                {0.25f, 0.375f, 0.5f, 0.425f, 0.4f, 0.425f},
                {0.25f, 0.375f, 0.55f, 0.375f, 0.5f, 0.425f},
                {0.4f, 0.475f, 0.5f, 0.525f, 0.4f, 0.525f},
                {0.4f, 0.475f, 0.5f, 0.475f, 0.5f, 0.525f},
                {0.25f, 0.625f, 0.4f, 0.575f, 0.55f, 0.625f},
                {0.4f, 0.575f, 0.5f, 0.575f, 0.55f, 0.625f},
                {0, 0.625f, 0.05f, 0.65f, 0, 0.75f},
                {0.05f, 0.65f, 0.1f, 0.725f, 0, 0.75f},
                {0.2f, 0.65f, 0.25f, 0.75f, 0.15f, 0.725f},
                {0.25f, 0.625f, 0.25f, 0.75f, 0.2f, 0.65f},
                {0.5f, 0.75f, 0.65f, 0.8f, 0.55f, 0.8f},
                {0.5f, 0.75f, 0.8f, 0.75f, 0.65f, 0.8f},
                {0, 0.925f, 0.2f, 1, 0, 1},
                {0.55f, 0.85f, 0.65f, 0.90f, 0.55f, 0.90f},
                {0.55f, 0.85f, 0.65f, 0.85f, 0.65f, 0.90f},
                {0.55f, 0.95f, 0.8f, 1.00f, 0.5f, 1.00f},
                {0.55f, 0.95f, 0.65f, 0.95f, 0.8f, 1},
        };

        // These five rectangles are exactly the floor area enclosed by chains[0]: the bottom band,
        // the right connector, the middle band, the left connector and the top band.
        rectangles = new float[][]{
                {0, 0, 1, 0, 1, 0.25f, 0, 0.25f},
                {0.75f, 0.25f, 1, 0.25f, 1, 0.375f, 0.75f, 0.375f},
                {0, 0.375f, 1, 0.375f, 1, 0.625f, 0, 0.625f},
                {0, 0.625f, 0.25f, 0.625f, 0.25f, 0.75f, 0, 0.75f},
                {0, 0.75f, 1, 0.75f, 1, 1, 0, 1}
        };
    }

    /**
     * Builds the collision walls by scaling every unit-square vertex by the physics world's width
     * and height, so the layout stretches to any world aspect ratio. For example, on a 10 by 20
     * world the point (0.25, 0.625) becomes (2.5, 12.5).
     */
    @Override
    public void createWorld(Physics world) {
        float worldWidth = world.getWorldWidth();
        float worldHeight = world.getWorldHeight();

        // The count of 17 must match the number of assignments below. An unassigned slot would
        // stay null and be handed to createChain.
        float[][] chains = new float[17][];
        // The outer boundary runs once around the S-shaped floor and repeats (0,0) at the end, so
        // the chain closes on itself without a gap at the start corner.
        chains[0] = new float[]{
                worldWidth * 0, worldHeight * 0,
                worldWidth * 1, worldHeight * 0,
                worldWidth * 1, worldHeight * 0.625f,
                worldWidth * 0.25f, worldHeight * 0.625f,
                worldWidth * 0.25f, worldHeight * 0.75f,
                worldWidth * 1, worldHeight * 0.75f,
                worldWidth * 1, worldHeight * 1,
                worldWidth * 0, worldHeight * 1,
                worldWidth * 0, worldHeight * 0.375f,
                worldWidth * 0.75f, worldHeight * 0.375f,
                worldWidth * 0.75f, worldHeight * 0.25f,
                worldWidth * 0, worldHeight * 0.25f,
                worldWidth * 0, worldHeight * 0
        };
        // Obstacles from here on are closed the same way, by repeating their first vertex as the
        // last.
        chains[1] = new float[]{
                worldWidth * 0.2f, worldHeight * 0,
                worldWidth * 0.5f, worldHeight * 0,
                worldWidth * 0.35f, worldHeight * 0.05f,
                worldWidth * 0.25f, worldHeight * 0.05f,
                worldWidth * 0.2f, worldHeight * 0,
        };
        chains[2] = new float[]{
                worldWidth * 0.25f, worldHeight * 0.10f,
                worldWidth * 0.35f, worldHeight * 0.1f,
                worldWidth * 0.35f, worldHeight * 0.15f,
                worldWidth * 0.25f, worldHeight * 0.15f,
                worldWidth * 0.25f, worldHeight * 0.1f,
        };
        chains[3] = new float[]{
                worldWidth * 0.25f, worldHeight * 0.2f,
                worldWidth * 0.35f, worldHeight * 0.2f,
                worldWidth * 0.5f, worldHeight * 0.25f,
                worldWidth * 0.2f, worldHeight * 0.25f,
                worldWidth * 0.25f, worldHeight * 0.2f,
        };
        // This corner wedge has only three distinct vertices. It starts at (1, 0.075) and closes
        // back there after passing (0.8, 0) and (1, 0).
        chains[4] = new float[]{
                worldWidth * 1, worldHeight * 0.075f,
                worldWidth * 0.8f, worldHeight * 0,
                worldWidth * 1, worldHeight * 0,
                worldWidth * 1, worldHeight * 0.075f,
        };
        chains[5] = new float[]{
                worldWidth * 0.75f, worldHeight * 0.375f,
                worldWidth * 0.75f, worldHeight * 0.25f,
                worldWidth * 0.8f, worldHeight * 0.275f,
                worldWidth * 0.85f, worldHeight * 0.35f,
                worldWidth * 0.75f, worldHeight * 0.375f,
        };
        chains[6] = new float[]{
                worldWidth * 1, worldHeight * 0.375f,
                worldWidth * 0.9f, worldHeight * 0.35f,
                worldWidth * 0.95f, worldHeight * 0.275f,
                worldWidth * 1, worldHeight * 0.25f,
                worldWidth * 1, worldHeight * 0.375f,
        };
        chains[7] = new float[]{
                worldWidth * 1, worldHeight * 0.55f,
                worldWidth * 1, worldHeight * 0.625f,
                worldWidth * 0.8f, worldHeight * 0.625f,
                worldWidth * 1, worldHeight * 0.55f,
        };
        chains[8] = new float[]{
                worldWidth * 0.1f, worldHeight * 0.725f,
                worldWidth * 0, worldHeight * 0.75f,
                worldWidth * 0, worldHeight * 0.625f,
                worldWidth * 0.05f, worldHeight * 0.65f,
                worldWidth * 0.1f, worldHeight * 0.725f,
        };
        chains[9] = new float[]{
                worldWidth * 0.25f, worldHeight * 0.75f,
                worldWidth * 0.15f, worldHeight * 0.725f,
                worldWidth * 0.2f, worldHeight * 0.65f,
                worldWidth * 0.25f, worldHeight * 0.625f,
                worldWidth * 0.25f, worldHeight * 0.75f,
        };
        chains[10] = new float[]{
                worldWidth * 0.55f, worldHeight * 0.375f,
                worldWidth * 0.5f, worldHeight * 0.425f,
                worldWidth * 0.4f, worldHeight * 0.425f,
                worldWidth * 0.25f, worldHeight * 0.375f,
                worldWidth * 0.55f, worldHeight * 0.375f,
        };
        chains[11] = new float[]{
                worldWidth * 0.55f, worldHeight * 0.625f,
                worldWidth * 0.25f, worldHeight * 0.625f,
                worldWidth * 0.4f, worldHeight * 0.575f,
                worldWidth * 0.5f, worldHeight * 0.575f,
                worldWidth * 0.55f, worldHeight * 0.625f,
        };
        chains[12] = new float[]{
                worldWidth * 0.5f, worldHeight * 0.525f,
                worldWidth * 0.4f, worldHeight * 0.525f,
                worldWidth * 0.4f, worldHeight * 0.475f,
                worldWidth * 0.5f, worldHeight * 0.475f,
                worldWidth * 0.5f, worldHeight * 0.525f,
        };
        chains[13] = new float[]{
                worldWidth * 0, worldHeight * 0.925f,
                worldWidth * 0.2f, worldHeight * 1,
                worldWidth * 0, worldHeight * 1,
                worldWidth * 0, worldHeight * 0.925f,
        };
        chains[14] = new float[]{
                worldWidth * 0.5f, worldHeight * 0.75f,
                worldWidth * 0.8f, worldHeight * 0.75f,
                worldWidth * 0.65f, worldHeight * 0.8f,
                worldWidth * 0.55f, worldHeight * 0.8f,
                worldWidth * 0.5f, worldHeight * 0.75f,
        };
        chains[15] = new float[]{
                worldWidth * 0.8f, worldHeight * 1,
                worldWidth * 0.5f, worldHeight * 1,
                worldWidth * 0.55f, worldHeight * 0.95f,
                worldWidth * 0.65f, worldHeight * 0.95f,
                worldWidth * 0.8f, worldHeight * 1,
        };
        chains[16] = new float[]{
                worldWidth * 0.65f, worldHeight * 0.90f,
                worldWidth * 0.55f, worldHeight * 0.90f,
                worldWidth * 0.55f, worldHeight * 0.85f,
                worldWidth * 0.65f, worldHeight * 0.85f,
                worldWidth * 0.65f, worldHeight * 0.90f,
        };
        // Every chain is placed with body origin (0, 0), so its vertices are already in world
        // coordinates and never move, because the bodies are static.
        for (int i = 0; i < chains.length; i++)
            world.createChain(0, 0, chains[i], BodyDef.BodyType.StaticBody);
    }

    /**
     * Maps each unit coordinate u to x + u * width horizontally and y + v * height vertically. The
     * order of the passes matters: floor first, obstacle fills over it, outlines last so the edges
     * stay visible.
     */
    @Override
    public void draw(ShapeDrawer drawer, float x, float y, float width, float height) {
        // A translucent black over the background gives the floor a light tint. Without blending
        // enabled the alpha would have no effect.
        drawer.setColor(0, 0, 0, 0.2f);
        // Blending stays on for every pass and is switched off only after the outlines, so the 0.2
        // and 0.4 shades compose over what is already drawn.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        for (float[] rect : rectangles) {
            float w = (rect[2] - rect[0]);
            // Height is taken as the y of corner 2 minus the y of corner 1. For the bottom band
            // this is 0.25 - 0 = 0.25, scaled by height.
            float h = (rect[5] - rect[3]);
            drawer.filledRectangle(x + rect[0] * width, y + rect[1] * height, w * width, h * height);
        }
        // The colour is set again before the triangle pass, so the tint does not depend on what
        // the rectangle loop left behind.
        drawer.setColor(0, 0, 0, 0.2f);
        for (float[] tri : triangles) {
            drawer.filledTriangle(
                    x + tri[0] * width, y + tri[1] * height,
                    x + tri[2] * width, y + tri[3] * height,
                    x + tri[4] * width, y + tri[5] * height);
        }
        // Obstacle fills use 0.4 alpha, so where they lie over a 0.2 floor band the two shades
        // compose and the obstacle reads clearly darker.
        drawer.setColor(0, 0, 0, 0.4f);
        for (float[] tri : triangles2) {
            drawer.filledTriangle(
                    x + tri[0] * width, y + tri[1] * height,
                    x + tri[2] * width, y + tri[3] * height,
                    x + tri[4] * width, y + tri[5] * height);
        }
        // Outlines are opaque black, so blending does not change them.
        drawer.setColor(0, 0, 0, 1);
        // Line width grows with screen density and is rounded up to whole pixels. For example, a
        // density of 1.5 gives ceil(3.0) = 3, and 1.3 gives ceil(2.6) = 3.
        int currentPw = (int) Math.ceil(2 * UI.DENSITY);
        for (float[] line : lines) {
            drawer.line(x + line[0] * width, y + line[1] * height, x + line[2] * width, y + line[3] * height, currentPw);
        }
        // Blending is turned off again so later drawing outside this method starts without it.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
