/*
 * Password reset screen: a dimmed fingerprint image, an email field, an info label and a submit
 * button, all in one Table added to the stage. The field starts with the email key from params
 * when params are given. Submitting posts the typed address to the forgot endpoint through
 * data.api and turns the return code into feedback. Code 1 switches to login and shows a
 * confirmation that names the address, while codes 2, 19 and any other code each show their own
 * error on this screen.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Forgot extends Screen {

    /**
     * Root table for every widget; position, size and removal are applied to it.
     */
    private Table content;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.FORGOT;
        prevId = UI.SCREEN.LOGIN;
        title = "forgot.title";

        content = new Table();
        stage.addActor(content);

        // Side of the image box: 40% of the app width minus both margins, so 400 with margin 20
        // gives (400 - 40) * 0.4 = 144.
        float field = (UI.getAppWidth() - UI.MARGIN*2) * 0.4f;

        Image loginPic = new Image(data.atlas3.findRegion("fingerprint_large"));
        Container<Image> picContainer = new Container<Image>();
        picContainer.prefSize(field, field);
        loginPic.setScaling(Scaling.fit);
        loginPic.getColor().a = 0.4f;
        picContainer.setActor(loginPic);
        content.add(picContainer);
        content.row();

        Table loginTable = new Table();

        // Styles
        BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
        RoundedRectangle roundedRect = new RoundedRectangle(data.atlas);
        roundedRect.setColor(Color.BLACK);
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.font = font;
        buttonStyle.fontColor = Color.WHITE;
        buttonStyle.over = roundedRect;
        buttonStyle.checked = roundedRect;
        buttonStyle.down = roundedRect;
        buttonStyle.up = roundedRect;

        // Fields
        TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
        // A separate instance, so the translucent colour and padding apply only to the field
        // background.
        roundedRect = new RoundedRectangle(data.atlas);
        roundedRect.setColor(0, 0, 0, 0.3f);
        roundedRect.setPadding(UI.MARGIN * 0.5f);
        fieldStyle.background = roundedRect;
        fieldStyle.font = font;
        fieldStyle.fontColor = Color.WHITE;
        fieldStyle.messageFontColor = Color.WHITE;
        Sprite selectionRect = data.atlas.createSprite("solid");
        // Selected text gets a white highlight at 25% alpha.
        selectionRect.setColor(new Color(1, 1, 1, 0.25f));
        fieldStyle.selection = new SpriteDrawable(selectionRect);
        Sprite cursor = data.atlas.createSprite("solid");
        // The cursor is the solid sprite with no tint.
        fieldStyle.cursor = new SpriteDrawable(cursor);

        // Without params, or without an email key in them, the field starts empty.
        final TextField email = new TextField(params != null ? params.getString("email", "") : "", fieldStyle);
        email.setMessageText(data.getString("email"));
        email.setAlignment(Align.center);
        // Input is capped at 100 characters.
        email.setMaxLength(100);

        // The field is at least 75% of the app width wide.
        loginTable.add(email).fill().minWidth(UI.getAppWidth() * 0.75f).space(UI.MARGIN).spaceBottom(UI.MARGIN * 0.5f).spaceTop(0);
        loginTable.row();

        // Instructions
        Label errorLabel = ui.createLabel(data.getString("forgot.email_info"), UI.STYLE.BLACK_10, true);
        errorLabel.getColor().a = 0.75f;
        errorLabel.setAlignment(Align.center);
        loginTable.add(errorLabel).expandX().fill().align(Align.center);
        loginTable.row();

        final TextButton submit = ui.createTextButton(data.getString("forgot.submit"), UI.STYLE.BLACK, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // Final so that the response callback can put the same address into the success
                // message.
                final String emailText = email.getText();
                // Only emptiness is checked locally, and nothing is sent for an empty field.
                if (emailText.isEmpty()) {
                    ui.showError(data.getString("error.email_empty"));
                    return;
                }

                // Data to send
                JsonValue content = new JsonValue(JsonValue.ValueType.object);
                content.addChild("email", new JsonValue(emailText));

                data.api("forgot", content, true, new Data.ApiResponseListener() {
                    @Override
                    public void onResponse(int returnValue, JsonValue response) {
                        if (returnValue == 1) {
                            ui.setScreen(UI.SCREEN.LOGIN, new Util.Callback() {
                                @Override public void callback() {
                                    // %1 in the text becomes the submitted address, and the
                                    // message appears once the login screen is set.
                                    ui.showMessage(data.getString("forgot.success.title"), data.getString("forgot.success.content").replace("%1", emailText) );
                                }
                            });
                        } else if (returnValue == 2) { // Unknown email
                            ui.showError(data.getString("error.email_unknown"));
                        } else if (returnValue == 19) { // Rate limit
                            ui.showError(data.getString("error.forgot_rate"));
                        } else { // Unknown error
                            ui.showError(data.getString("error.forgot_fail"));
                        }
                    }
                });
            }
        });

        loginTable.row();
        loginTable.add(submit).fill().space(UI.MARGIN).spaceTop(UI.MARGIN * 2);

        // Padding above and below is half of a quarter of the app width, so width 400 gives 50 on
        // each side.
        content.add(loginTable).padTop((UI.getAppWidth()*0.25f) * 0.5f).padBottom((UI.getAppWidth()*0.25f) * 0.5f);
    }

    @Override
    public void setPosition(float x, float y) {
        content.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        content.setX(x);
    }

    @Override
    public float getX() {
        return content.getX();
    }

    @Override
    public void resize(float width, float height, boolean onlyPosition) {
        // Only the size is set; onlyPosition is not used.
        content.setSize(width, height);
    }

    @Override
    public void dispose() {
        content.remove();
    }
}
