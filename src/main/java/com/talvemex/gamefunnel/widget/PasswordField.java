/*
 * Builds a password input row: a centred TextField with masking, flanked by an eye icon that
 * toggles whether the text is shown. The row is a Table with three cells. An empty spacer on the
 * left roughly mirrors the icon's width and margin on the right, so the centred text stays centred
 * in the row. The field style is built here from a font and atlas sprites in the given colour. The
 * passwordVisible flag drives both the icon region and the field's masking.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class PasswordField extends Table {
    public TextField textField;

    /**
     * Starts false, matching the initial eye_invisible icon and the password mode set in the
     * constructor.
     */
    private boolean passwordVisible = false;

    public PasswordField(final Data data, final UI ui, RoundedRectangle background, String hint, Color fontColor) {
        BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
        TextField.TextFieldStyle style = new TextField.TextFieldStyle();
        style.font = font;
        style.fontColor = fontColor;
        style.messageFontColor = fontColor;
        // Two separate sprites are created, so that the translucent white selection and the cursor
        // in the font colour do not share a colour.
        Sprite solid = data.atlas.createSprite("solid");
        solid.setColor(new Color(1.0f, 1.0f, 1.0f, 0.25f));
        style.selection = new SpriteDrawable(solid);
        solid = data.atlas.createSprite("solid");
        solid.setColor(fontColor);
        style.cursor = new SpriteDrawable(solid);

        background(background);
        textField = new TextField("", style);
        textField.setAlignment(Align.center);
        textField.setMessageText(hint);
        textField.setPasswordCharacter('\u2022');
        textField.setPasswordMode(true);
        // Input is capped at 32 characters.
        textField.setMaxLength(32);

        // This is one line of text height plus two corner radii. It is used both as the spacer's
        // minimum width and as the icon's maximum size, to keep the row balanced.
        float passwordFieldSize = ui.textHeight("X", UI.STYLE.BLACK) + UI.CORNER_RADIUS * 2.0f;

        add(new Container()).minWidth(passwordFieldSize).padRight(UI.MARGIN);
        add(textField).grow();

        final Image passwordBtn = new Image(data.atlas.findRegion("eye_invisible"));
        passwordBtn.setColor(Color.BLACK);
        passwordBtn.setScaling(Scaling.fit);
        passwordBtn.setAlign(Align.right);
        add(passwordBtn).maxWidth(passwordFieldSize).maxHeight(passwordFieldSize).right().padLeft(UI.MARGIN);

        passwordBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                passwordVisible = !passwordVisible;
                ((TextureRegionDrawable)passwordBtn.getDrawable()).setRegion(data.atlas.findRegion(passwordVisible ? "eye_visible" : "eye_invisible"));
                textField.setPasswordMode(!passwordVisible);
                ui.animateButton(passwordBtn);
            }
        });
    }

    /**
     * Returns the real entered text, whether it is currently masked or shown.
     */
    public String getText() {
        return textField.getText();
    }

    public void setMessageText(String message) {
        textField.setMessageText(message);
    }
}
