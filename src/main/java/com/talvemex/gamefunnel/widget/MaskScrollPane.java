/*
 * Scroll pane that, once setMask gets a nonzero radius, draws its content clipped to a rounded
 * rectangle inset by top and bottom margins. The mask shapes are drawn with the shared
 * ShapeRenderer between UI.beginMask(true) and UI.beginMask(false). The normal scroll pane drawing
 * then runs until UI.endMask. With radius 0 it draws like a plain ScrollPane.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.UI;

public class MaskScrollPane extends ScrollPane {

    private float radius = 0;
    private float marginTop = 0, marginBottom = 0;
    private Main main;

    public MaskScrollPane(Actor actor, ScrollPaneStyle style, Main main) {
        super(actor, style);
        this.main = main;
    }

    public MaskScrollPane(Actor actor, Main main) {
        this(actor, new ScrollPaneStyle(), main);
    }

    public void setMask(float radius, float marginTop, float marginBottom) {
        this.radius = radius;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (radius == 0) {
            super.draw(batch, parentAlpha);
            return;
        }

        // The Batch and the ShapeRenderer are not active together, so the batch is ended here and
        // begun again before the content draws.
        if (batch.isDrawing())
            batch.end();

        UI.beginMask(true);

        ShapeRenderer shapeRenderer = main.getShapeRenderer();
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // Four corner circles plus the rectangles below form the rounded area. For example, at
        // x=0, y=0, size 200×100, radius 10 and both margins 5, the area spans y 5 to 95, and the
        // circle centers are (10,15), (190,15), (190,85) and (10,85).
        shapeRenderer.circle(getX() + radius, getY() + marginBottom + radius, radius);
        shapeRenderer.circle(getX() + getWidth() - radius, getY() + marginBottom + radius, radius);
        shapeRenderer.circle(getX() + getWidth() - radius, getY() + marginBottom + getHeight() - (marginBottom + marginTop) - radius, radius);
        shapeRenderer.circle(getX() + radius, getY() + marginBottom + getHeight() - (marginBottom + marginTop) - radius, radius);

        shapeRenderer.rect(getX() + radius * 0.5f, getY() + marginBottom + radius * 0.5f, getWidth() - radius, getHeight() - (marginBottom + marginTop) - radius);

        shapeRenderer.rect(getX(), getY() + marginBottom + radius, radius, getHeight() - marginBottom - marginTop - radius * 2);
        shapeRenderer.rect(getX() + getWidth() - radius, getY() + marginBottom + radius, radius, getHeight() - marginBottom - marginTop - radius * 2);

        shapeRenderer.rect(getX() + radius, getY() + marginBottom, getWidth() - radius * 2, radius);
        shapeRenderer.rect(getX() + radius, getY() + marginBottom + getHeight() - (marginBottom + marginTop) - radius, getWidth() - radius * 2, radius);

        shapeRenderer.end();

        batch.begin();

        UI.beginMask(false);

        super.draw(batch, parentAlpha);

        batch.end();

        UI.endMask();

        // The batch is left drawing, as the caller's draw loop expects.
        batch.begin();
    }
}
