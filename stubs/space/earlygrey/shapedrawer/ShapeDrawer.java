// Replacement for the ShapeDrawer library: draws filled shapes and lines as solid quads through a Batch.
package space.earlygrey.shapedrawer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ShapeDrawer {
    private final Batch batch;
    private final Texture texture;
    // Every vertex samples the centre of the region, so a solid region gives a solid colour.
    private final float u, v;
    private final float[] vertices = new float[20];
    private float color = Color.WHITE.toFloatBits();

    public ShapeDrawer(Batch batch, TextureRegion region) {
        this.batch = batch;
        texture = region.getTexture();
        u = (region.getU() + region.getU2()) / 2;
        v = (region.getV() + region.getV2()) / 2;
    }

    // Nothing is cached between frames, so there is nothing to refresh.
    public void update() {
    }

    public float setColor(Color c) {
        return color = c.toFloatBits();
    }

    public float setColor(float r, float g, float b, float a) {
        return color = Color.toFloatBits(r, g, b, a);
    }

    public void filledRectangle(float x, float y, float width, float height) {
        quad(color, x, y, x + width, y, x + width, y + height, x, y + height);
    }

    // A quad whose last corner repeats the third.
    public void filledTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        quad(color, x1, y1, x2, y2, x3, y3, x3, y3);
    }

    public void line(float x1, float y1, float x2, float y2, float width) {
        segment(x1, y1, x2, y2, color, width);
    }

    public void line(float x1, float y1, float x2, float y2, Color c, float width) {
        segment(x1, y1, x2, y2, c.toFloatBits(), width);
    }

    // A quad of the given width centred on the segment.
    private void segment(float x1, float y1, float x2, float y2, float packed, float width) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length == 0) return;
        float nx = (y1 - y2) / length * width / 2;
        float ny = (x2 - x1) / length * width / 2;
        quad(packed, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny);
    }

    // Four corners in order, as x, y pairs; each vertex is x, y, colour, u, v.
    private void quad(float packed, float... corners) {
        for (int i = 0; i < 4; i++) {
            vertices[i * 5] = corners[i * 2];
            vertices[i * 5 + 1] = corners[i * 2 + 1];
            vertices[i * 5 + 2] = packed;
            vertices[i * 5 + 3] = u;
            vertices[i * 5 + 4] = v;
        }
        batch.draw(texture, vertices, 0, 20);
    }
}
