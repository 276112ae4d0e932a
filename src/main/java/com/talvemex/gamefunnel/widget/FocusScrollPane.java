/*
 * A ScrollPane that, after setFocus, eases its vertical scroll each frame by a quarter of the
 * remaining distance toward the scroll that puts the focus actor's top at the top of the view.
 * Following only happens while the content is taller than the pane, and it stops once scroll and
 * focus height each change by under 1 unit between frames after the first 10 frames.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

public class FocusScrollPane extends ScrollPane {
    private Actor focus;
    private Actor content;
    private float prevScrollY;
    private float prevFocusHeight;
    private int count;

    public FocusScrollPane(Actor widget, ScrollPaneStyle style) {
        super(widget, style);
        content = widget;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        if (focus != null && content.getHeight() > getHeight()) {
            float scrollY = getScrollY();

            float focusH = focus.getHeight();

            // For example content 1000 high with focus at y 300 and height 100 gives a target of
            // 600; from a scroll of 400 this frame moves 50, to 450.
            float y = content.getHeight() - focus.getY() - focusH - scrollY;

            scrollY += y * 0.25f;
            setScrollY(scrollY);

            float newScrollY = getScrollY();
            float diff = newScrollY - prevScrollY;

            // Stop following once scrolling and focus height have settled
            if (Math.abs(diff) < 1 && Math.abs(focusH - prevFocusHeight) < 1 && count == 0) {
                focus = null;
            }

            prevScrollY = newScrollY;
            prevFocusHeight = focusH;

            count--;
            if (count < 0) count = 0;
        }
    }

    public void setFocus(Actor actor) {
        focus = actor;
        if (actor != null) {
            prevScrollY = getScrollY();
            prevFocusHeight = focus.getHeight();
            // Grace period in frames before the settle check may clear the focus.
            count = 10;
        }
    }
}
