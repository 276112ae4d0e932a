/*
 * Draws a cols by rows grid as solid-colour sprites, with cols + 1 vertical lines and rows + 1
 * horizontal lines, all from the atlas region "solid" tinted one colour. setPosition spaces the
 * lines using the size last passed to setSize, so setSize has to come first or the spacing is
 * computed from a zero size. The four edge flags decide which outer lines draw skips.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class Grid {
    private float width;
    private float height;
    private float x;
    private float y;
    private float lineSize;
    private int rows;
    private int cols;
    private boolean top;
    private boolean right;
    private boolean bottom;
    private boolean left;

    private Array<Sprite> rowLines;
    private Array<Sprite> colLines;

    public Grid(TextureAtlas atlas, int cols, int rows, float lineSize,
                Color color, boolean top, boolean right, boolean bottom, boolean left) {
        this.lineSize = lineSize;
        this.rows = rows;
        this.cols = cols;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;

        Sprite s;
        
        colLines = new Array<Sprite>(cols + 1);
        for (int i = 0, len = cols + 1; i < len; i++) {
            s = atlas.createSprite("solid");
            s.setColor(color);
            colLines.add(s);
        }

        rowLines = new Array<Sprite>(rows + 1);
        for (int i = 0, len = rows + 1; i < len; i++) {
            s = atlas.createSprite("solid");
            s.setColor(color);
            rowLines.add(s);
        }
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;

        Sprite s;
        float w = width;
        float h = height;
        float my = lineSize;

        // Cell size without the lines
        w -= lineSize * (cols + 1);
        w /= cols;

        h -= my * (rows + 1);
        h /= rows;

        for (int i = 0, len = cols + 1; i < len; i++) {
            s = colLines.get(i);
            s.setPosition(x + i * w + i * lineSize, y);
        }

        // Row lines count up from the bottom, index 0 sitting at y.
        for (int i = 0, len = rows + 1; i < len; i++) {
            s = rowLines.get(i);
            s.setPosition(x, y + i * h + i * my);
        }
    }

    /**
     * Only resizes the sprites; positions stay stale until setPosition runs again.
     */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;

        Sprite s;

        for (int i = 0, len = cols + 1; i < len; i++) {
            s = colLines.get(i);
            s.setSize(lineSize, height);
        }

        for (int i = 0, len = rows + 1; i < len; i++) {
            s = rowLines.get(i);
            s.setSize(width, lineSize);
        }
    }

    public void draw(SpriteBatch batch) {
        for (int i = 0, len = cols + 1; i < len; i++) {
            // Column index 0 is the left edge and cols the right one; for rows, index 0 is the
            // bottom and rows the top.
            if (!left && i == 0) continue;
            if (!right && i == cols) continue;
            colLines.get(i).draw(batch);
        }

        for (int i = 0, len = rows + 1; i < len; i++) {
            if (!top && i == rows) continue;
            if (!bottom && i == 0) continue;
            rowLines.get(i).draw(batch);
        }
    }
}
