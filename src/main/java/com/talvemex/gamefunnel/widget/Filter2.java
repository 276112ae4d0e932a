/*
 * Lays out a horizontally scrolling strip of buttons that is added straight to the stage as a
 * Container around a MaskScrollPane, plus a separate fading hint button pinned to the right edge.
 * addButton appends a button, rebuilds the whole row through updateButtons and tweens it in from
 * below. removeButton tweens it out and only then drops it from the list and rebuilds, taking the
 * container and hint off the stage once the list is empty. Each frame the pane checks whether the
 * row overflows, fading the hint in at the left edge and out once scrolled away.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;

import java.util.Iterator;

public class Filter2 extends Widget {
    private Stage stage;
    private TweenManager tweens;
    /**
     * When true, every laid-out button gets selectListener and setSelected restyles the row; when
     * false setSelected does nothing.
     */
    private boolean select;

    private Array<Button> buttons;
    private Buttons content;
    private Container<ScrollPane> container;
    private MoreButton moreBtn;
    private MaskScrollPane scroller;
    private ClickListener selectListener;

    private TweenCallback addCallback;
    private TweenCallback removeCallback;

    private UI ui;
    private float marginTop;
    private float marginBottom;
    /**
     * When true, buttons are centred vertically in the widget height instead of resting on
     * marginBottom; clearButtons sets it back to false.
     */
    public boolean centerY = false;

    /**
     * The hint's running fade, if any; it is killed before each new fade so two tweens don't drive
     * the same value at once.
     */
    private Tween moreTween;
    /**
     * True until the hint has been shown once since the row was last empty; it makes the next
     * showMore start from alpha 0 after a 0.375 s delay.
     */
    private boolean resetMore = true;
    private boolean moreEnabled = false;
    /**
     * Scroll position from the previous frame, used to detect crossing the left edge in either
     * direction.
     */
    private float prevScrollX = 0;

    public Filter2(final Stage stage, final UI ui, final Data data, TweenManager tweens, boolean hasBack, boolean select,
                   float marginTop, float marginBottom) {
        this.tweens = tweens;
        this.stage = stage;
        this.ui = ui;
        this.select = select;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;

        buttons = new Array<Button>();

        container = new Container<ScrollPane>();
        // The translucent rounded background is only added when hasBack is set.
        if (hasBack) {
            RoundedRectangle rect = new RoundedRectangle(data.atlas);
            rect.setColor(1f, 1f, 1f, Header.CLOSED_ALPHA);
            container.background(rect);
        }

        selectListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Actor target = event.getTarget();
                setSelected((Button) target);
            }
        };

        // Runs after an entry tween completes; the tween's user data carries the button and the
        // caller's optional callback.
        addCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ButtonCallback userData = (ButtonCallback) baseTween.getUserData();
                if (userData.callback != null) userData.callback.callback();
            }
        };
        // Runs after an exit tween completes. The button leaves the list before updateButtons so
        // the rebuilt row no longer includes it, and the caller's callback comes last, after the
        // container and hint may already be off the stage.
        removeCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ButtonCallback userData = (ButtonCallback) baseTween.getUserData();
                buttons.removeValue(userData.btn, true);
                updateButtons();
                if (buttons.size == 0) {
                    container.remove();
                    moreBtn.remove();
                }
                if (userData.callback != null) userData.callback.callback();
            }
        };

        content = new Buttons();
        content.setTransform(false);
        // checkMore runs first so moreEnabled reflects the current widths. The hint fades in when
        // the scroll reaches 0 from a positive value, or on the first frame after a reset, and
        // fades out when it leaves 0; for example scrolling from 12 to 0 shows it and from 0 to 5
        // hides it.
        scroller = new MaskScrollPane(content, ui.getMain()) {
            @Override
            public void act(float delta) {
                super.act(delta);

                checkMore();

                if (!moreEnabled) return;

                float scrollX = scroller.getScrollX();

                if (scrollX <= 0 && (prevScrollX > 0 || resetMore)) {
                    showMore();
                } else if (scrollX > 0 && prevScrollX <= 0) {
                    hideMore();
                }

                prevScrollX = scrollX;
            }
        };
        // Only horizontal scrolling is allowed.
        scroller.setScrollingDisabled(false, true);

        container.setActor(scroller);
        container.fill();

        moreBtn = ui.createMoreButton(MoreButton.COLOR.WHITE, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The message only opens while the hint is active and fully faded in, so taps on a
                // half-visible or hidden hint do nothing.
                if (moreEnabled && !(moreBtn.getColor().a < 1)) {
                    ui.showMessage(data.getString("slider_more.title"), data
                            .getString("slider_more.content"));
                }
            }
        });
        // The hint starts transparent; showMore fades it in.
        moreBtn.getColor().a = 0;
    }

    private void checkMore() {
        // The 1 unit tolerance counts a row up to one unit wider than the pane as fitting. A
        // fitting row drops the mask, overscroll and hint; an overflowing one masks the edges with
        // the corner radius and margins and allows horizontal overscroll.
        if (content.getWidth() <= scroller.getWidth() + 1) {
            if (moreTween != null) {
                tweens.killTarget(moreBtn, 10);
                moreTween = null;
            }
            moreEnabled = false;
            scroller.setMask(0, 0, 0);
            scroller.setOverscroll((false), false);
        } else {
            moreEnabled = true;
            scroller.setMask(UI.CORNER_RADIUS, marginTop, marginBottom);
            scroller.setOverscroll((true), false);
        }
        moreBtn.setVisible(moreEnabled);
    }

    /**
     * Fades the hint to full alpha over 0.1 s; after a reset it first snaps to 0 and waits 0.375
     * s, while later calls fade immediately from the current alpha.
     */
    private void showMore() {
        if (!moreEnabled) return;
        if (moreTween != null) {
            tweens.killTarget(moreBtn, 10);
            moreTween = null;
        }
        if (resetMore) moreBtn.getColor().a = 0;
        moreTween = Tween.to(moreBtn, 10, 0.1f).delay(resetMore ? 0.375f : 0)
                .target(1).start(tweens);
        resetMore = false;
    }

    /**
     * Fades the hint out over 0.1 s from its current alpha, without checking moreEnabled.
     */
    private void hideMore() {
        if (moreTween != null) {
            tweens.killTarget(moreBtn, 10);
            moreTween = null;
        }
        moreTween = Tween.to(moreBtn, 10, 0.1f).target(0).start(tweens);
    }

    public void addButton(Button btn, Util.Callback callback, float delay, boolean animate) {
        // Adding the container and hint on every call does no harm: scene2d removes an actor from
        // its old parent first, so both move to the top of the stage's drawing order.
        stage.addActor(container);
        stage.addActor(moreBtn);

        buttons.add(btn);

        updateButtons();

        // The button starts at its preferred height, placed one full height below the row's
        // origin.
        btn.setHeight(btn.getPrefHeight());
        btn.setY(-btn.getHeight());

        if (animate) {
            // The tween target rests on marginBottom, plus half the free height when centerY is
            // set; for example height 76, button 60 and marginBottom 8 give 8 + 8 = 16.
            float h = getHeight();

            Tween.to(btn, 1, 0.3f)
                    .target(marginBottom + (centerY ? (h - btn.getHeight()) * 0.5f : 0)).ease(Back.OUT).delay(delay)
                    .setUserData(new ButtonCallback(btn, callback))
                    .setCallback(addCallback).start(tweens);
        }

        // A non-animated button stays below and untouchable until showButton or showAllButtons
        // brings it in.
        btn.setTouchable(animate ? Touchable.enabled : Touchable.disabled);
    }

    public void removeButton(Button btn, Util.Callback callback) {
        removeButton(btn, callback, 0);
    }

    public void removeButton(Button btn, Util.Callback callback, float delay) {
        // Touch is cut immediately so the button can't be clicked while leaving; it stays in the
        // list, keeping its slot, until removeCallback runs.
        btn.setTouchable(Touchable.disabled);

        Tween.to(btn, 1, 0.2f).target(-btn.getHeight()).delay(delay).ease(Back.IN)
                .setUserData(new ButtonCallback(btn, callback))
                .setCallback(removeCallback).start(tweens);
    }

    public void removeAllButtons() {
        hideMore();
        // Looping over the live list works because each button is only removed later, from its
        // tween's callback.
        for (Button btn : buttons) removeButton(btn, null, 0);
    }

    public void showAllButtons() {
        for (int i = 0; i < buttons.size; i++) showButton(buttons.get(i), null);
    }

    public void showButton(Button btn, Util.Callback callback) {
        float h = getHeight();
        btn.setTouchable(Touchable.enabled);
        // The target is the centred position when centerY is set, otherwise marginBottom, and the
        // tween starts without delay.
        Tween.to(btn, 1, 0.3f).target(centerY ? (h - btn.getHeight()) * 0.5f : marginBottom)
                .ease(Back.OUT)
                .setUserData(new ButtonCallback(btn, callback))
                .setCallback(addCallback).start(tweens);
    }

    public void clearButtons() {
        // Empties the list without exit tweens and leaves the container and hint on the stage;
        // updateButtons then sets resetMore because the count is zero.
        buttons.clear();
        centerY = false;
        updateButtons();
    }

    private void updateButtons() {
        content.clear();

        // First pass finds the widest minimum width among TextButtons; other buttons keep their
        // own minimum width.
        float maxi = 0;
        float w = 0;
        Button btn;

        for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
            btn = i.next();

            if (btn instanceof TextButton) {
                float mw = btn.getMinWidth();
                if (mw > maxi) maxi = mw;
            }
        }

        // Every TextButton gets the shared width, and w sums only TextButton widths plus gaps; for
        // example minimums 80, 100 and 120 with a margin of 10 give three 120-wide buttons and w =
        // 390.
        for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
            btn = i.next();

            if (btn instanceof TextButton) {
                btn.setWidth(maxi);
                w += maxi + UI.MARGIN;
            } else {
                btn.setWidth(btn.getMinWidth());
            }
        }

        // Text buttons too wide for the screen: fall back to their own minimum widths
        if ((w - UI.MARGIN) > UI.getAppWidth()) {
            // In that example, when the app is narrower than 380, the buttons go back to 80, 100
            // and 120.
            for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
                btn = i.next();

                if (btn instanceof TextButton) {
                    btn.setWidth(btn.getMinWidth());
                }
            }
        }

        w = 0;

        // Lays the row out left to right with UI.MARGIN between buttons. Re-adding selectListener
        // on every rebuild creates no duplicates, since scene2d's addListener skips a listener
        // already present.
        for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
            btn = i.next();
            content.addActor(btn);
            btn.setX(w);
            w += btn.getWidth() + UI.MARGIN;

            if (select) {
                btn.addListener(selectListener);
            }
        }

        // Drops the gap after the last button, leaving the row's total width.
        w -= UI.MARGIN;

        float appW = UI.getAppWidth() - UI.MARGIN * 2;
        // Free width per button; for example 400 available, a 340-wide row and three buttons give
        // 20 extra each. With no buttons the float division yields a non-finite value, but there
        // is nothing to widen.
        float spare = (appW - w) / (float) buttons.size;

        // Spread leftover width evenly over the buttons
        if (spare > 0) {
            // Widening shifts every later button, so x positions are rebuilt from 0.
            w = 0;
            for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
                btn = i.next();
                btn.setX(w);
                btn.setWidth(btn.getWidth() + spare);
                w += btn.getWidth() + UI.MARGIN;
            }
        }

        if (centerY) {
            // getHeight is the tallest button plus both margins, so with a 60-high tallest button
            // and margins of 8 a 60-high button sits at y 8.
            float cy = getHeight();
            for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
                btn = i.next();
                btn.setY((cy - btn.getHeight()) * 0.5f);
            }
        }

        // Resets the scroll to the start and invalidates so the pane measures the new content
        // width.
        scroller.setScrollX(0);
        scroller.invalidate();

        // An empty row re-arms the delayed first fade of the hint.
        if (getButtonCount() == 0) resetMore = true;

        Util.log("Button count: " + getButtonCount());
    }

    public int getButtonCount() {
        return buttons.size;
    }

    public void setSelected(Button btn) {
        if (!select) return;

        for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
            Button b = i.next();
            // The given button gets the BLACK style and all others BLACK_15.
            b.setStyle(ui.getButtonStyle(b == btn ? UI.STYLE.BLACK : UI.STYLE.BLACK_15));
        }

        // Velocity is zeroed so an ongoing fling doesn't pull the view off the chosen button,
        // which scrollTo centres horizontally and vertically.
        scroller.setVelocityX(0);
        scroller.scrollTo(btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(), true, true);
    }

    @Override
    public void layout() {
        // The container mirrors the widget's bounds because it lives on the stage, not inside this
        // widget.
        container.setPosition(getX(), getY());
        container.setSize(getWidth(), getHeight());
        // pack sets the size to the preferred size; since those return the current width and the
        // content height, only the height changes.
        pack();

        scroller.setSize(getWidth(), getHeight());

        // The hint spans the height between the margins and is a quarter of the height wide, flush
        // right; height 76 with margins of 8 gives 60 by 19.
        moreBtn.setHeight(getHeight() - marginTop - marginBottom);
        moreBtn.setWidth(getHeight() * 0.25f);
        moreBtn.setPosition(getX() + getWidth() - moreBtn.getWidth(), getY() + marginBottom);
    }

    /**
     * Moving the widget moves the stage-level container and hint with it.
     */
    @Override
    protected void positionChanged() {
        super.positionChanged();
        container.setPosition(getX(), getY());
        moreBtn.setPosition(getX() + getWidth() - moreBtn.getWidth(), getY() + marginBottom);
    }

    @Override
    public float getPrefWidth() {
        return getWidth();
    }

    @Override
    public float getPrefHeight() {
        return getHeight();
    }

    /**
     * Height always comes from the content group, whatever size was set, so the preferred and
     * maximum heights follow the tallest button too.
     */
    @Override
    public float getHeight() {
        return content.getHeight();
    }

    @Override
    public float getMaxWidth() {
        return getWidth();
    }

    @Override
    public float getMaxHeight() {
        return getHeight();
    }

    /**
     * Takes the stage-level actors off the stage; the button list is left as is.
     */
    public void dispose() {
        container.remove();
        moreBtn.remove();
    }

    /**
     * Tween user data pairing a button with the callback to run when its tween ends.
     */
    private class ButtonCallback {
        public Button btn;
        public Util.Callback callback;

        public ButtonCallback(Button btn, Util.Callback callback) {
            this.btn = btn;
            this.callback = callback;
        }
    }

    /**
     * Sizes are computed from the buttons list rather than from the group's own bounds; checkMore
     * and the widget's height both rely on them.
     */
    private class Buttons extends Group {
        @Override
        public float getWidth() {
            float w = 0;
            Button btn;

            for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
                btn = i.next();
                w += btn.getWidth() + UI.MARGIN;
            }

            // An empty row has width 0 instead of minus one margin.
            if (w > 0) w -= UI.MARGIN;

            return w;
        }

        @Override
        public float getHeight() {
            float h = 0;
            float hh;
            Button btn;

            for (Iterator<Button> i = buttons.iterator(); i.hasNext(); ) {
                btn = i.next();
                hh = btn.getHeight();
                if (hh > h) h = hh;
            }

            // An empty row still reports marginTop + marginBottom.
            h += marginBottom + marginTop;

            return h;
        }
    }
}
