/*
 * A tappable tile showing an icon above a language-aware label on a translucent rounded
 * background, with an optional text badge in the top-right corner. The table fills the group, and
 * both minimum and maximum sizes report the table's preferred size, so layouts size the tile
 * exactly to its content. Clicks pass the tile to ui.animateButton only while enabled, and
 * setEnabled also dims it to 25% alpha. setBadge replaces any existing badge, or just removes it
 * when given an empty string.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;

public class HomeButton extends WidgetGroup {
    private UI ui;
    private Data data;

    private Table table;
    private Image image;
    private LanLabel labelTxt;
    private boolean enabled = true;
    private Badge badge;

    public HomeButton(String txt, String icon, final UI ui, final Data data) {
        this.data = data;
        this.ui = ui;

        table = new Table();
        RoundedRectangle rect = new RoundedRectangle(data.atlas);
        rect.setColor(1f, 1f, 1f, Header.CLOSED_ALPHA);
        table.background(rect);

        image = new Image(data.atlas.findRegion(icon));
        image.setOrigin(Align.center);
        image.setScaling(Scaling.fit);
        image.setColor(Color.BLACK);
        // The icon fills its cell, scaled to fit without distortion, tinted black and padded by
        // one and a half margins.
        table.add(image).grow().pad(UI.MARGIN * 1.5f);

        labelTxt = ui.createLanLabel(txt, true, UI.STYLE.BLACK_15);
        table.row();
        table.add(labelTxt).expandX().padBottom(UI.MARGIN).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (enabled) ui.animateButton(HomeButton.this, true);
            }
        });

        addActor(table);
        table.setFillParent(true);
    }

    /**
     * txt must not be null, since isEmpty is called on it.
     */
    public void setBadge(String txt) {
        if (badge != null) removeActor(badge);

        if (txt.isEmpty()) {
            badge = null;
        } else {
            float size = UI.DENSITY * 20f;

            badge = new Badge(size, txt);
            addActor(badge);
            updateBadgePosition();

            // Position again on the next frame
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    updateBadgePosition();
                }
            });
        }
    }

    public void updateBadgePosition() {
        if (badge == null) return;
        float size = UI.DENSITY * 20f;
        // Places the size-square badge half a margin in from the top-right corner; with DENSITY 2
        // the badge is 40 square.
        badge.setPosition(getWidth() - size - UI.MARGIN * 0.5f, getHeight() - size - UI.MARGIN * 0.5f);
    }

    /**
     * Only this group's alpha changes; the enabled flag is what gates the click.
     */
    public void setEnabled(boolean b) {
        enabled = b;
        getColor().a = b ? 1.0f : 0.25f;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void updateLan(Data data) {
        labelTxt.updateLan(data);
    }

    public Image getImage() {
        return image;
    }

    @Override
    public float getMinWidth() {
        return table.getPrefWidth();
    }

    @Override
    public float getMinHeight() {
        return table.getPrefHeight();
    }

    @Override
    public float getMaxWidth() {
        return table.getPrefWidth();
    }

    @Override
    public float getMaxHeight() {
        return table.getPrefHeight();
    }

    private class Badge extends Group {
        private Image bg;
        private Label label;
        private Group labelGroup;

        /**
         * The label is centred on its group's origin, and the group is then moved to the circle's
         * centre. Text wider than 70% of the circle is scaled down, e.g. size 40 allows 28, so a
         * text width of 35 gets scale 0.8; transform is switched on only then, because a
         * non-transform group ignores its scale when drawing.
         */
        public Badge(float size, String txt) {
            setTransform(false);

            float tw = ui.textWidth(txt, UI.STYLE.BLACK_15_BOLD);

            label = ui.createLabel(txt, UI.STYLE.BLACK_15_BOLD);
            label.setPosition(-tw * 0.5f, -label.getHeight() * 0.5f);

            // Shift a single "1" slightly to the left
            if (txt.equals("1")) {
                label.setX(label.getX() - tw * 0.1f);
            }

            labelGroup = new Group();
            labelGroup.setTransform(false);
            labelGroup.addActor(label);

            bg = new Image(data.atlas.findRegion("circle"));
            bg.setSize(size, size);

            addActor(bg);
            addActor(labelGroup);

            float maxWidth = size * 0.7f;

            if (tw > maxWidth) {
                labelGroup.setScale(maxWidth / tw);
                labelGroup.setTransform(true);
            }

            float half = size * 0.5f;
            labelGroup.setPosition(half, half);
        }
    }
}
