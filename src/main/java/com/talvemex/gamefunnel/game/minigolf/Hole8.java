/*
 * Describes one minigolf hole as shapes given in fractions of the playing area, where 0 is the
 * left or bottom edge and 1 is the right or top edge. The constructor sets the start and finish
 * values. createWorld multiplies the outline and two obstacles by the physics world's width and
 * height and registers each one as a static chain. draw maps the same fractions into screen space
 * in three layers: translucent floor rectangles, then darker obstacle triangles, then opaque wall
 * lines, so the walls end up on top.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole8 extends Hole {

    /**
     * Wall segments as x1, y1, x2, y2 fractions. The first eight trace the outer boundary, the
     * next four the inner island and the last four the thin bar. These match the three chains
     * built in createWorld, so a change here needs the same change there.
     */
    private final float [][] lines = {
        {0.0f, 0.0f,  0.5f, 0.0f},
        {0.5f, 0.0f,  0.5f, 0.75f},
        {0.5f, 0.75f, 0.8f, 0.75f},
        {0.8f, 0.75f, 0.8f, 0.375f},
        {0.8f, 0.375f, 1.0f, 0.375f},
        {1.0f, 0.375f, 1.0f, 1.0f},
        {1.0f, 1.0f, 0.0f, 1.0f},
        {0.0f, 1.0f, 0.0f, 0.0f},
        {0.15f, 0.25f, 0.35f, 0.25f},
        {0.35f, 0.25f, 0.35f, 0.925f},
        {0.35f, 0.925f, 0.15f, 0.925f},
        {0.15f, 0.925f, 0.15f, 0.25f},
        {0.5f, 0.825f, 0.8f, 0.825f},
        {0.8f, 0.825f, 0.8f, 0.875f},
        {0.8f, 0.875f, 0.5f, 0.875f},
        {0.5f, 0.875f, 0.5f, 0.825f}
    };

    private final float [][] triangles = {};

    /**
     * Each pair of triangles splits one obstacle rectangle along a diagonal; the first two cover x
     * 0.15 to 0.35 and y 0.25 to 0.925, the island that the lines wall in.
     */
    private final float [][] triangles2 = {
            {0.15f, 0.25f, 0.35f, 0.25f, 0.35f, 0.925f},
            {0.35f, 0.925f, 0.15f, 0.925f, 0.15f, 0.25f},
            {0.5f, 0.825f, 0.8f, 0.825f, 0.8f, 0.875f},
            {0.8f, 0.875f, 0.5f, 0.875f, 0.5f, 0.825f}
    };

    /**
     * Floor areas as four corners listed counter-clockwise from the bottom-left. draw reads only
     * the first and third corners, so each rectangle must stay axis-aligned with its corners in
     * this order.
     */
    private final float [][] rectangles = {
        {0.0f, 0.0f, 0.5f, 0.0f, 0.5f, 1.0f, 0.0f, 1.0f},
        {0.8f, 0.375f, 1.0f, 0.375f, 1.0f, 0.75f, 0.8f, 0.75f},
        {0.5f, 0.75f, 1.0f, 0.75f, 1.0f, 1.0f, 0.5f, 1.0f}
    };


    public Hole8() {
        startX = 0.5f;
        startY = 0.5f;
        finishX = 1.8f;
        finishY = 1.7f;
    }

    @Override
    public void createWorld(Physics physics) {
        float w = physics.getWorldWidth();
        float h = physics.getWorldHeight();

        // Each chain repeats its first point at the end so the outline closes; with w = 10 the
        // outer chain's second point becomes 5.0, 0.0.
        float [] [] chains = {
            {
                w*0.0f, h*0.0f,
                w*0.5f, h*0.0f,
                w*0.5f, h*0.75f,
                w*0.8f, h*0.75f,
                w*0.8f, h*0.375f,
                w*1.0f, h*0.375f,
                w*1.0f, h*1.0f,
                w*0.0f, h*1.0f,
                w*0.0f, h*0.0f,
            },
                {
                        w*0.15f, h*0.25f,
                        w*0.35f, h*0.25f,
                        w*0.35f, h*0.925f,
                        w*0.15f, h*0.925f,
                        w*0.15f, h*0.25f
                },
                {
                        w*0.5f, h*0.825f,
                        w*0.8f, h*0.825f,
                        w*0.8f, h*0.875f,
                        w*0.5f, h*0.875f,
                        w*0.5f, h*0.825f
                }
        };

        for (float[] chain : chains) {
            physics.createChain(0.0f, 0.0f, chain, BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float left, float bottom, float xRatio, float yRatio) {
        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.2f);

        // Blending must be on for the 0.2 and 0.4 alpha fills to come out translucent; it is
        // switched off again after the lines.
        Gdx.gl.glEnable(GL20.GL_BLEND);

        for (float [] r : rectangles) {
            // Width comes from the first two x values and height from the first and third y
            // values, so the first rectangle gives 0.5 by 1.0 before scaling.
            float width = r[2] - r[0];
            float height = r[5] - r[3];
            shapeDrawer.filledRectangle(left+r[0]*xRatio, bottom+r[1]*yRatio, width*xRatio, height*yRatio);
        }

        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.2f);

        for (float [] t : triangles) {
            shapeDrawer.filledTriangle(left+t[0]*xRatio, bottom+t[1]*yRatio,left+t[2]*xRatio, bottom+t[3]*yRatio,left+t[4]*xRatio, bottom+t[5]*yRatio);
        }

        // The obstacle triangles use a higher alpha than the floor so they stand out darker.
        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.4f);

        for (float [] t : triangles2) {
            shapeDrawer.filledTriangle(left+t[0]*xRatio, bottom+t[1]*yRatio,left+t[2]*xRatio, bottom+t[3]*yRatio,left+t[4]*xRatio, bottom+t[5]*yRatio);
        }

        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Line thickness in pixels rounds up, so a density of 1.5 gives ceil(3.0) = 3 and a
        // density of 2.25 gives ceil(4.5) = 5.
        int width = (int) Math.ceil(2* UI.DENSITY);

        for (float [] line : lines) {
            shapeDrawer.line(left+line[0]*xRatio, bottom+line[1]*yRatio, left+line[2]*xRatio, bottom+line[3]*yRatio, width);
        }

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

}
