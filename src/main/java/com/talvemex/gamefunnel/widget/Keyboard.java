/*
 * On-screen QWERTY letter keyboard built from three fixed rows of image keys, with an optional
 * backspace key at the end of the last row. Each key passes taps to the one KeyboardListener,
 * calling onKey with its letter or onBackspace, unless that key is disabled. Key size is worked
 * out from the keyboard's width on the first layout, and the height it reports to parents is
 * derived from that size. The widget therefore needs a width before it can size itself.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class Keyboard extends Table {

    /**
     * Rows hold 10, 9 and 7 keys; the ten-key top row sets the key width in update.
     */
    public static final char[][] CHARS = {
            {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'},
            {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'},
            {'z', 'x', 'c', 'v', 'b', 'n', 'm'}
    };
    private Array<Button> buttons;
    private KeyboardListener listener;
    private float buttonSize = 0;
    /**
     * Cleared after the first update, so key sizes are computed only once.
     */
    private boolean invalidate = true;

    public Keyboard(final Data data, final UI ui, KeyboardListener listener, Drawable background, Color color, boolean hasBackspace) {
        this.listener = listener;

        RoundedRectangle buttonBackground = new RoundedRectangle(data.atlas);
        buttonBackground.setColor(Color.BLACK);

        buttons = new Array<Button>();
        for (int k = 0; k < CHARS.length; k++) {
            char chars[] = CHARS[k];
            Table rows = new Table();
            for (int i = 0; i < chars.length; i++) {
                // A null background or color falls back to the black rounded rectangle and white
                // icons.
                Button button = new Button(data, ui, chars[i], background != null ? background : buttonBackground, color != null ? color : Color.WHITE);
                rows.add(button).space(UI.DENSITY * 5);
                buttons.add(button);
            }

            if (hasBackspace && k == CHARS.length - 1) {
                // Character code 8747 marks the backspace key throughout. For it, Button picks the
                // backspace image, a wider cell and the onBackspace callback.
                Button button = new Button(data, ui, (char) 8747, background != null ? background : buttonBackground, color != null ? color : Color.WHITE);
                rows.add(button).space(UI.DENSITY * 5);
                buttons.add(button);
            }

            row();
            Cell cell = add(rows).expand().fill();
            // Only the gaps between rows are padded, giving two gaps in all, which getHeight
            // counts.
            if (k < CHARS.length - 1)
                cell.padBottom(UI.DENSITY * 5);
        }
    }

    public void hide(TweenManager manager) {
        // The tween runs on the given manager, so nothing changes until that manager is updated.
        Tween.to(this, 10, 0.5f).target(0).start(manager);
    }

    @Override
    public void layout() {
        update();
        super.layout();
    }

    public void update() {
        if (!invalidate)
            return;

        // Ten keys and nine gaps of 5 × DENSITY fill the width. For example, width 500 with
        // DENSITY 1 gives (500 - 45) / 10 = 45.5 per key.
        buttonSize = (getWidth() - UI.DENSITY * 9 * 5) / 10f;

        for (Button button : buttons) {
            button.update(buttonSize);
        }

        setHeight(buttonSize * 3 + UI.DENSITY * 10);

        if (invalidate) {
            invalidateHierarchy();
            invalidate = false;
        }
    }

    @Override
    public float getMinHeight() {
        return getHeight();
    }

    @Override
    public float getMaxHeight() {
        return getHeight();
    }

    @Override
    public float getPrefHeight() {
        return getHeight();
    }

    @Override
    public float getHeight() {
        return buttonSize * 3 + UI.DENSITY * 10;
    }

    public Button getButton(Character character) {
        // Compares with equals on the boxed character and returns null when no key matches.
        for (Button button : buttons) {
            if (button.character.equals(character))
                return button;
        }
        return null;
    }

    public Array<Button> getButtons() {
        return buttons;
    }


    public class Button extends Container<Image> {
        private Character character;
        private Image image;

        public boolean enabled = true;

        private float size = 0;

        public Button(Data data, final UI ui, Character character, Drawable background, Color color) {

            this.character = character;

            background(background);

            // Letter keys use regions named char_ plus the upper-case letter, so 'q' loads
            // "char_Q".
            image = new Image(data.atlas.findRegion(character == (char) 8747 ? "backspace" : "char_" + character.toString().toUpperCase()));
            image.setColor(color);
            image.setScaling(Scaling.fit);

            setActor(image);

            setTouchable(Touchable.enabled);

            // Transform lets any scale or rotation set on the key also apply to its image.
            setTransform(true);

            if (character == (char) 8747) {
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (!enabled)
                            return;

                        ui.animateButton(Button.this);

                        if (listener != null) {
                            listener.onBackspace();
                        }
                    }
                });
            } else {
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (!enabled)
                            return;

                        ui.animateButton(Button.this);

                        if (listener != null) {
                            listener.onKey(Button.this.character);
                        }
                    }
                });
            }

        }

        public void update(float size) {
            this.size = size;
            // Backspace is 1.5 times as wide as a letter key, and padding is a quarter of the key
            // size. The key must already sit in a Table cell, because that parent cell is resized
            // too.
            prefSize(character == (char) 8747 ? size * 1.5f : size, size);
            pad(size * 0.25f);
            ((Table) getParent()).getCell(this).size(character == (char) 8747 ? size * 1.5f : size, size);
        }

        public void setTextColor(Color color) {
            image.setColor(color);
        }

        @Override
        public void setBackground(Drawable background) {
            // The base setter can reset padding from the drawable, so the quarter-size padding is
            // applied again; before the first update the size is 0.
            super.setBackground(background);
            pad(size * 0.25f);
        }
    }

    public static interface KeyboardListener {
        void onKey(Character character);

        void onBackspace();
    }
}
