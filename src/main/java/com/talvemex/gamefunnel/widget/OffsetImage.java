package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

// An Image drawn shifted by offsetX/offsetY, while its layout position stays where it is
public class OffsetImage extends Image {
    public float offsetX, offsetY;

    public OffsetImage(TextureRegion region) {
        super(region);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX(), y = getY();
        setPosition(x + offsetX, y + offsetY);
        super.draw(batch, parentAlpha);
        setPosition(x, y);
    }
}
