/*
 * Button-like widget showing a clock icon beside a bold description and a smaller line telling how
 * long the offer lasts, all on a translucent rounded background. The constructor builds the nested
 * tables once. setLeft stores a remaining count and rebuilds the texts through updateLan, which
 * can also be called on its own to refresh the texts after a language change. Clicks only start
 * the button animation and are ignored while disabled. The min and max sizes are pinned to the
 * content's preferred size.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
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

public class HourlyMoveButton extends WidgetGroup {

    private Table container;
    private Image clock;
    private Label descriptionTxt;
    private Label validityTxt;

    private boolean enabled = true;
    private Data data;
    private UI ui;
    /**
     * -1 means no limit; any other value is shown as a number of minutes.
     */
    private int validity = -1;

    public HourlyMoveButton(final UI ui, final Data data) {

        this.data = data;
        this.ui = ui;

        container = new Table();

        RoundedRectangle background = new RoundedRectangle(data.atlas);
        background.setColor(1f, 1f, 1f, Header.CLOSED_ALPHA);
        container.background(background);

        container.pad(UI.MARGIN);

        clock = new Image(data.atlas2.findRegion("pawnclock"));
        clock.setOrigin(Align.center);
        clock.setScaling(Scaling.fit);
        clock.setColor(Color.BLACK);
        // The icon side is three times the height of an "X" in the bold description style, so the
        // icon scales with the text.
        container.add(clock).padRight(UI.MARGIN).size(ui.textHeight("X", UI.STYLE.BLACK_17_BOLD) * 3);

        Table textsContainer = new Table();
        descriptionTxt = ui.createLabel(data.getString("home.hourly.content"), UI.STYLE.BLACK_17_BOLD);
        textsContainer.add(descriptionTxt).left();
        textsContainer.row();
        validityTxt = ui.createLabel(data.getString("home.hourly.content3"), UI.STYLE.BLACK_10);
        textsContainer.add(validityTxt).left();

        container.add(textsContainer).padRight(UI.MARGIN);

        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!enabled)
                    return;

                ui.animateButton(HourlyMoveButton.this, true);
            }
        });

        addActor(container);
        // The table fills this group's bounds because a WidgetGroup does not lay out its children
        // itself.
        container.setFillParent(true);
    }

    public void setLeft(int left) {
        validity = left;
        updateLan(data);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Fading to a quarter alpha is the only visible sign of the disabled state; the click
        // listener checks the flag itself.
        getColor().a = enabled ? 1 : 0.25f;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void updateLan(Data data) {
        descriptionTxt.setText(data.getString("home.hourly.content"));

        if (validity == -1) { // infinite
            validityTxt.setText(data.getString("home.hourly.content3"));

        } else { // limited
            StringBuilder builder = new StringBuilder();
            builder.append(data.getString("home.hourly.content2"));
            builder.append(" ");
            builder.append(validity);
            builder.append(" ");
            // Example: validity 5 gives content2, then " 5 ", then the "minutes" string. Only
            // exactly 1 uses "minute", so 0 also reads as plural.
            builder.append(data.getString(validity == 1 ? "minute" : "minutes"));

            validityTxt.setText(builder.toString());
        }
    }

    public Image getImage() {
        return clock;
    }

    @Override
    public float getMinWidth() {
        return container.getPrefWidth();
    }

    @Override
    public float getMinHeight() {
        return container.getPrefHeight();
    }

    @Override
    public float getMaxWidth() {
        return container.getPrefWidth();
    }

    @Override
    public float getMaxHeight() {
        return container.getPrefHeight();
    }
}
