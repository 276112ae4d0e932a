/*
 * Single-line text input row: a centered TextField using the regular 15 font in the given color,
 * an optional paste icon on the left and, for passwords, an eye toggle on the right. When only one
 * side has an icon, an empty container of the same width sits opposite so the text stays centered.
 * The eye listener flips a visibility flag, swaps its icon and turns masking off or on to match.
 * getText and setMessageText pass straight through to the inner field.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.Gdx;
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

public class InputField extends Table {

    public TextField textfield;
    /**
     * Starts false, so a password field begins masked and shows the closed-eye icon.
     */
    private boolean passwordVisible = false;


    public InputField(final Data data, final UI ui, RoundedRectangle background, String message, Color color, boolean isPassword, boolean showPaste, int maxLength) {
        BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);

        TextField.TextFieldStyle style = new TextField.TextFieldStyle();
        style.font = font;
        style.fontColor = color;
        style.messageFontColor = color;

        Sprite selectionSprite = data.atlas.createSprite("solid");
        // The selection highlight is white at a quarter alpha whatever the text color; the cursor
        // takes the text color.
        selectionSprite.setColor(new Color(1, 1, 1, 0.25f));
        style.selection = new SpriteDrawable(selectionSprite);

        Sprite cursorSprite = data.atlas.createSprite("solid");
        cursorSprite.setColor(color);
        style.cursor = new SpriteDrawable(cursorSprite);

        setBackground(background);

        textfield = new TextField("", style);
        textfield.setAlignment(Align.center);
        textfield.setMessageText(message);
        // maxLength is passed on unchanged; TextField treats 0 or less as no limit.
        textfield.setMaxLength(maxLength);

        if (isPassword) {
            textfield.setPasswordCharacter('\u2022');
            textfield.setPasswordMode(true);
        }

        // The icon box is the height of one line in the black style plus twice the corner radius.
        // Icons are capped to this square, and spacers use it as their width.
        final float iconSize = ui.textHeight("X", UI.STYLE.BLACK) + UI.CORNER_RADIUS * 2;

        if (showPaste) {
            final Image pasteBtn = new Image(data.atlas.findRegion("paste"));
            pasteBtn.setColor(Color.BLACK);
            pasteBtn.setScaling(Scaling.fit);
            pasteBtn.setAlign(Align.left);
            pasteBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ui.animateButton(pasteBtn);
                    try {
                        // Clipboard contents replace the whole field rather than being inserted at
                        // the cursor.
                        textfield.setText(Gdx.app.getClipboard().getContents());
                    } catch (Exception ex) {
                        // Not crucial, proceed...
                    }
                }
            });
            add(pasteBtn).maxWidth(iconSize).maxHeight(iconSize).padRight(UI.MARGIN);
        } else if (isPassword) {
            // This spacer balances the eye button on the right so the field stays centered.
            add(new Container()).minWidth(iconSize).padRight(UI.MARGIN);
        }

        add(textfield).grow();

        if (isPassword) {
            final Image eyeBtn = new Image(data.atlas.findRegion("eye_invisible"));
            eyeBtn.setColor(Color.BLACK);
            eyeBtn.setScaling(Scaling.fit);
            eyeBtn.setAlign(Align.right);
            eyeBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    passwordVisible = !passwordVisible;
                    ((TextureRegionDrawable) eyeBtn.getDrawable()).setRegion(data.atlas.findRegion(passwordVisible ? "eye_visible" : "eye_invisible"));
                    textfield.setPasswordMode(!passwordVisible);
                    ui.animateButton(eyeBtn);
                }
            });
            add(eyeBtn).maxWidth(iconSize).maxHeight(iconSize).right().padLeft(UI.MARGIN);
        } else if (showPaste) {
            // This spacer balances the paste button on the left, centering the field the same way.
            add(new Container()).minWidth(iconSize).padRight(UI.MARGIN);
        }
    }

    public String getText() {
        return textfield.getText();
    }

    public void setMessageText(String message) {
        textfield.setMessageText(message);
    }
}
