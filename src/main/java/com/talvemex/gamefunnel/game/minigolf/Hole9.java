/*
 * Describes a minigolf hole whose course is a corridor that winds back and forth up the area, with
 * small wedge obstacles set in its corners. All shapes are given as fractions of the area. The
 * constructor sets the start and finish values. createWorld scales the winding outline and seven
 * wedges by the physics world's width and height and registers each one as a static chain. draw
 * scales the same fractions into screen space, painting translucent floor rectangles, then darker
 * wedge triangles, then opaque wall lines. The line, triangle and chain data describe the same
 * walls separately, so any change to the course must be repeated in all three places.
 */
package com.talvemex.gamefunnel.game.minigolf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Hole9 extends Hole {

    /**
     * Wall segments as x1, y1, x2, y2 fractions. The first eighteen trace one closed outline whose
     * inner walls reach in from alternating sides: from x 0 to 0.75 at y 0.25 to 0.375 and y 0.75
     * to 0.85, and from x 0.25 to 1 at y 0.5 to 0.625. Each later group of three segments outlines
     * one corner wedge.
     */
    private final float [][] lines = {
            {0.0f, 0.0f,  0.3f, 0.0f},
            {0.3f, 0.0f,  0.3f, 0.125f},
            {0.3f, 0.125f, 1.0f, 0.125f},
            {1.0f, 0.125f, 1.0f, 0.5f},
            {1.0f, 0.5f, 0.25f, 0.5f},
            {0.25f, 0.5f, 0.25f, 0.625f},
            {0.25f, 0.625f, 1.0f, 0.625f},
            {1.0f, 0.625f, 1.0f, 1.0f},
            {1.0f, 1.0f, 0.0f, 1.0f},
            {0.0f, 1.0f, 0.0f, 0.85f},
            {0.0f, 0.85f, 0.75f, 0.85f},
            {0.75f, 0.85f, 0.75f, 0.75f},
            {0.75f, 0.75f, 0.0f, 0.75f},
            {0.0f, 0.75f, 0.0f, 0.375f},
            {0.0f, 0.375f, 0.75f, 0.375f},
            {0.75f, 0.375f, 0.75f, 0.25f},
            {0.75f, 0.25f, 0.0f, 0.25f},
            {0.0f, 0.25f, 0.0f, 0.0f},

            {0.0f, 0.175f, 0.15f, 0.25f},
            {0.15f, 0.25f, 0.0f, 0.25f},
            {0.0f, 0.25f, 0.0f, 0.175f},

            {0.85f, 0.125f, 1.0f, 0.125f},
            {1.0f, 0.125f, 1.0f, 0.2f},
            {1.0f, 0.2f, 0.85f, 0.125f},

            {1.0f, 0.425f, 1.0f, 0.5f},
            {1.0f, 0.5f, 0.85f, 0.5f},
            {0.85f, 0.5f, 1.0f, 0.425f},

            {0.15f, 0.375f, 0.0f, 0.45f},
            {0.0f, 0.45f, 0.0f, 0.375f},
            {0.0f, 0.375f, 0.15f, 0.375f},

            {0.0f, 0.675f, 0.15f, 0.75f},
            {0.15f, 0.75f, 0.0f, 0.75f},
            {0.0f, 0.75f, 0.0f, 0.675f},

            {0.85f, 0.625f, 1.0f, 0.625f},
            {1.0f, 0.625f, 1.0f, 0.7f},
            {1.0f, 0.7f, 0.85f, 0.625f},

            {1.0f, 0.925f, 1.0f, 1.0f},
            {1.0f, 1.0f, 0.85f, 1.0f},
            {0.85f, 1.0f, 1.0f, 0.925f},
    };

    private final float [][] triangles = {};

    /**
     * Filled corner wedges, each a right triangle with legs 0.15 across and 0.075 up; the first
     * spans x 0 to 0.15 and y 0.175 to 0.25. The vertex order can differ from the matching line
     * group because a filled triangle does not depend on winding.
     */
    private final float [][] triangles2 = {
            {0.0f, 0.175f, 0.15f, 0.25f, 0.0f, 0.25f},
            {0.85f, 0.125f, 1.0f, 0.125f, 1.0f, 0.2f},
            {1.0f, 0.425f, 1.0f, 0.5f, 0.85f, 0.5f},

            {0.0f, 0.375f, 0.15f, 0.375f, 0.0f, 0.45f},
            {0.0f, 0.675f, 0.15f, 0.75f, 0.0f, 0.75f},
            {0.85f, 0.625f, 1.0f, 0.625f, 1.0f, 0.7f},
            {1.0f, 0.925f, 1.0f, 1.0f, 0.85f, 1.0f},
    };

    /**
     * Eight floor rectangles with corners counter-clockwise from the bottom-left, laid along the
     * corridor. draw reads only the first and third corners; the second rectangle gives width 1.0
     * - 0.3 = 0.7 and height 0.25 - 0.125 = 0.125.
     */
    private final float [][] rectangles = {
            {0.0f, 0.0f, 0.3f, 0.0f, 0.3f, 0.25f, 0.0f, 0.25f},
            {0.3f, 0.125f, 1.0f, 0.125f, 1.0f, 0.25f, 0.3f, 0.25f},
            {0.75f, 0.25f, 1.0f, 0.25f, 1.0f, 0.5f, 0.75f, 0.5f},
            {0.25f, 0.375f, 0.75f, 0.375f, 0.75f, 0.5f, 0.25f, 0.5f},
            {0.0f, 0.375f, 0.25f, 0.375f, 0.25f, 0.75f, 0.0f, 0.75f},
            {0.25f, 0.625f, 0.75f, 0.625f, 0.75f, 0.75f, 0.25f, 0.75f},
            {0.75f, 0.625f, 1.0f, 0.625f, 1.0f, 1.0f, 0.75f, 1.0f},
            {0.0f, 0.85f, 0.75f, 0.85f, 0.75f, 1.0f, 0.0f, 1.0f}
    };


    public Hole9() {
        startX = 0.3f;
        startY = 0.2f;
        finishX = 0.2f;
        finishY = 3.7f;
    }

    @Override
    public void createWorld(Physics physics) {
        float w = physics.getWorldWidth();
        float h = physics.getWorldHeight();

        // The first chain is the whole outline, closed by repeating (0, 0) at the end. Each of the
        // seven following chains closes one wedge by repeating its first vertex, so three distinct
        // points become four coordinate pairs.
        float [] [] chains = {
            {
                w*0.0f, h*0.0f,
                w*0.3f, h*0.0f,
                w*0.3f, h*0.125f,
                w*1.0f, h*0.125f,
                w*1.0f, h*0.5f,
                w*0.25f, h*0.5f,
                w*0.25f, h*0.625f,
                w*1.0f, h*0.625f,
                w*1.0f, h*1.0f,
                w*0.0f, h*1.0f,
                w*0.0f, h*0.85f,
                w*0.75f, h*0.85f,
                w*0.75f, h*0.75f,
                w*0.0f, h*0.75f,
                w*0.0f, h*0.375f,
                w*0.75f, h*0.375f,
                w*0.75f, h*0.25f,
                w*0.0f, h*0.25f,
                w*0.0f, h*0.0f
            },
            {
                w*0.0f, h*0.175f,
                w*0.15f, h*0.25f,
                w*0.0f, h*0.25f,
                w*0.0f, h*0.175f
            },
                {
                        w*0.85f, h*0.125f,
                        w*1.0f, h*0.125f,
                        w*1.0f, h*0.2f,
                        w*0.85f, h*0.125f
                },
                {
                        w*1.0f, h*0.425f,
                        w*1.0f, h*0.5f,
                        w*0.85f, h*0.5f,
                        w*1.0f, h*0.425f
                },
                {
                        w*0.15f, h*0.375f,
                        w*0.0f, h*0.45f,
                        w*0.0f, h*0.375f,
                        w*0.15f, h*0.375f
                },
                {
                        w*0.0f, h*0.675f,
                        w*0.15f, h*0.75f,
                        w*0.0f, h*0.75f,
                        w*0.0f, h*0.675f
                },
                {

                        w*0.85f, h*0.625f,
                        w*1.0f, h*0.625f,
                        w*1.0f, h*0.7f,
                        w*0.85f, h*0.625f
                },
                {
                        w*1.0f, h*0.925f,
                        w*1.0f, h*1.0f,
                        w*0.85f, h*1.0f,
                        w*1.0f, h*0.925f
                }
        };

        // Each chain, whether outline or wedge, is passed with offset 0, 0 and a static body type,
        // so only the scaled vertices set where it lies.
        for (float[] chain : chains) {
            physics.createChain(0.0f, 0.0f, chain, BodyDef.BodyType.StaticBody);
        }
    }

    @Override
    public void draw(ShapeDrawer shapeDrawer, float left, float bottom, float xRatio, float yRatio) {
        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.2f);

        // Blending must be on for the 0.2 and 0.4 alpha fills to come out translucent over the
        // background.
        Gdx.gl.glEnable(GL20.GL_BLEND);

        // Rectangles are painted first so that the wedges and walls drawn afterwards cover them.
        for (float [] r : rectangles) {
            // Width comes from the first two x values and height from the first and third y
            // values; these are fractions, so they are multiplied by xRatio and yRatio like the
            // corner position.
            float width = r[2] - r[0];
            float height = r[5] - r[3];
            shapeDrawer.filledRectangle(left+r[0]*xRatio, bottom+r[1]*yRatio, width*xRatio, height*yRatio);
        }

        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.2f);

        for (float [] t : triangles) {
            shapeDrawer.filledTriangle(left+t[0]*xRatio, bottom+t[1]*yRatio,left+t[2]*xRatio, bottom+t[3]*yRatio,left+t[4]*xRatio, bottom+t[5]*yRatio);
        }

        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 0.4f);

        // Wedges are drawn at alpha 0.4 over the 0.2 floor, so where a wedge overlaps the floor
        // the blended result comes out darker than the floor.
        for (float [] t : triangles2) {
            shapeDrawer.filledTriangle(left+t[0]*xRatio, bottom+t[1]*yRatio,left+t[2]*xRatio, bottom+t[3]*yRatio,left+t[4]*xRatio, bottom+t[5]*yRatio);
        }

        shapeDrawer.setColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Line thickness in pixels rounds up, so a density of 1.5 gives ceil(3.0) = 3 and a
        // density of 2.25 gives ceil(4.5) = 5.
        int width = (int) Math.ceil(2* UI.DENSITY);

        // Walls are drawn last at full alpha so the edges stay solid above both fill layers.
        for (float [] line : lines) {
            shapeDrawer.line(left+line[0]*xRatio, bottom+line[1]*yRatio, left+line[2]*xRatio, bottom+line[3]*yRatio, width);
        }

        // Blending is switched off again, so drawing that follows this method starts with it
        // disabled.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

}
