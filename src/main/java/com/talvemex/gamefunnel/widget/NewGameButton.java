/*
 * Implements the home screen's "new game" text button, which can show a small round badge in its
 * top-right corner. setBadge swaps the badge in or out, and updateBadgePosition pins it relative
 * to the button's current width and height. The inner Badge centres a bold label on a circle image
 * and shrinks the label when it is too wide. The button gets a press animation listener from the
 * UI helper, plus any caller-supplied click listener.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class NewGameButton extends TextButton {

    private UI ui;
    private Data data;

    public NewGameButton(UI ui, Data data, ClickListener listener) {
        super(data.getString("home.new"), ui.getButtonStyle(UI.STYLE.BLACK));
        this.ui = ui;
        this.data = data;

        // The label is made untouchable so that taps on the text reach the button and its
        // listeners.
        getLabel().setTouchable(Touchable.disabled);
        getLabelCell().pad(UI.BUTTON_MARGIN);

        setTouchable(Touchable.enabled);
        addListener(ui.pressButtonAnimation);
        setTransform(false);
        if (listener != null) {
            addListener(listener);
        }
    }

    private Badge badge;

    /**
     * Any existing badge is removed first, so repeated calls never stack badges. Empty text just
     * clears it.
     */
    public void setBadge(String text) {
        if (badge != null) removeActor(badge);
        if (text.isEmpty()) {
            badge = null;
            return;
        }
        float size = 20.0f * UI.DENSITY;
        badge = new Badge(size, text);
        addActor(badge);
        updateBadgePosition();
        // Fix the position on the next frame.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateBadgePosition();
            }
        });
    }

    public void updateBadgePosition() {
        if (badge == null) return;
        // Update position of the badge.
        float size = 20.0f * UI.DENSITY;
        // The top-right anchor keeps a half-margin inset. For example, a 100x40 button with a size
        // of 20 and a margin of 8 gives (76, 16).
        badge.setPosition(getWidth() - size - UI.MARGIN * 0.5f, getHeight() - size - UI.MARGIN * 0.5f);
    }

    /**
     * The group's origin is the bottom-left of the circle. The label sits in a child group placed
     * at the circle's centre.
     */
    private class Badge extends Group {

        private Label label;
        private Image bg;
        private Group labelGroup;

        public Badge(float size, String text) {
            setTransform(false);
            float textWidth = ui.textWidth(text, UI.STYLE.BLACK_15_BOLD);

            label = ui.createLabel(text, UI.STYLE.BLACK_15_BOLD);
            // The label is offset by half its width and height, so that it is centred on the child
            // group's origin.
            label.setPosition(-textWidth * 0.5f, -label.getHeight() * 0.5f);
            if (text.equals("1")) {
                label.setX(label.getX() - 0.1f * textWidth);
            }

            labelGroup = new Group();
            labelGroup.setTransform(false);
            labelGroup.addActor(label);
            bg = new Image(data.atlas.findRegion("circle"));
            bg.setSize(size, size);
            addActor(bg);
            addActor(labelGroup);

            float maxSize = size * 0.7f;
            // With a size of 20, the limit is 14, so a text 28 wide is scaled by 0.5. Transform is
            // turned on only here, because a group with transform off does not apply its scale
            // when drawing.
            if (textWidth > maxSize) {
                labelGroup.setScale(maxSize / textWidth);
                labelGroup.setTransform(true);
            }

            labelGroup.setPosition(size * 0.5f, size * 0.5f);
        }
    }
}
