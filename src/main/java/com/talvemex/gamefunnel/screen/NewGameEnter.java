/*
 * Shows a form where the player types a challenge code and submits it to the server. The field's
 * text is kept in upper case on each change, and the button sends the upper-cased code to
 * challenges/entercode. The response then decides between moving on to a game, through the privacy
 * or init-game screen, or showing one of two errors.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.InputField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class NewGameEnter extends Screen {

    private Table content;

    @Override
    public void init(final Main main, final UI ui, Stage stage, final Data data, TweenManager tweens, JsonValue parameters) {
        super.init(main, ui, stage, data, tweens, parameters);

        this.id = UI.SCREEN.NEWGAMEENTER;
        this.title = "newgameenter.title";
        // Back navigation always returns to the new-game screen.
        this.prevId = UI.SCREEN.NEWGAME;

        // add content to screen
        this.content = new Table();
        stage.addActor(this.content);

        // create faded background for field
        final RoundedRectangle bg = new RoundedRectangle(data.atlas);
        // Translucent black rounded background for the input field, padded by half a margin.
        bg.setColor(0, 0, 0, 0.3f);
        bg.setPadding(UI.MARGIN * 0.5f);

        // create form table
        Table form = new Table();
        final Image img = new Image(data.atlas3.findRegion("envelope"));
        img.setScaling(Scaling.fit);
        img.getColor().a = 0.4f;
        // The image is capped at half the width left after both side margins and gets a double
        // bottom pad to set it apart from the text below.
        form.add(img).pad(UI.MARGIN).grow().maxWidth((UI.getAppWidth() - (UI.MARGIN * 2)) * 0.5f).padBottom(UI.MARGIN * 2);
        form.row();

        // desc
        form.add(ui.createLabel(data.getString("newgameenter.content"), UI.STYLE.BLACK));
        form.row();

        // code
        final InputField code = new InputField(data, ui, bg, data.getString("newgameenter.code"), Color.WHITE, false, true, 7);
        // The field is at least half the app width wide.
        form.add(code).fill().minWidth(UI.getAppWidth() * 0.5f).space(UI.MARGIN);
        form.row();

        // make uppercase
        code.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // make uppercase while still keeping the caret position
                final int cursorPosition = code.textfield.getCursorPosition();
                // Each change replaces the whole text with its upper-case form, so what the field
                // shows matches what the button sends.
                code.textfield.setText(code.getText().toUpperCase());
                code.textfield.setCursorPosition(cursorPosition);
            }
        });

        // code btn
        TextButton codeBtn = ui.createTextButton(data.getString("newgameenter.btn_code"), UI.STYLE.BLACK, new ClickListener() {
            // The code is upper-cased again on submit, so the request is in upper case whatever
            // the field holds.
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // get code
                String cod = code.getText().toUpperCase();

                // check code
                if (cod.isEmpty()) {
                    // Only an empty field is rejected locally; every other check is left to the
                    // server's status.
                    ui.showError(data.getString("newgameenter.empty_code"));
                } else {
                    // create json
                    JsonValue json = new JsonValue(JsonValue.ValueType.object);
                    // Request body is a JSON object with a single code member.
                    json.addChild("code", new JsonValue(cod));

                    // api call
                    data.api("challenges/entercode", json, true, new Data.ApiResponseListener() {
                        // Status 1 with a next member means accepted, and the returned value
                        // becomes the game id before any screen change. Status 21 shows the
                        // invalid-code message and 23 the self message; other statuses, and status
                        // 1 without next, show nothing.
                        @Override
                        public void onResponse(int status, JsonValue response) {
                            // check response
                            if (status == 1 && response.has("next")) {
                                // set next screen
                                main.getGame().id = response.getString("next");

                                // ask ad consent
                                data.checkAdConsent();

                                // Read after checkAdConsent: when set, the privacy screen opens
                                // with initGame set to true, otherwise the init-game screen opens
                                // directly.
                                if (data.getAdConsent) {
                                    // create json
                                    JsonValue json = new JsonValue(JsonValue.ValueType.object);
                                    json.addChild("initGame", new JsonValue(true));

                                    // show privacy screen
                                    ui.setScreen(UI.SCREEN.PRIVACY, null, false, null, json);
                                } else {
                                    ui.setScreen(UI.SCREEN.INITGAME, null);
                                }
                            } else if (status == 21) {
                                ui.showError(data.getString("newgameenter.invalid_code"));
                            } else if(status == 23) { // Self
                                ui.showError(data.getString("newgameenter.self"));
                            }
                        }
                    });
                }
            }
        });
        // The submit button spans the form's width below the field.
        form.add(codeBtn).space(UI.MARGIN).spaceTop(UI.MARGIN).growX();

        // add form to content
        this.content.add(form);
    }

    @Override
    public void setPosition(float x, float y) {
        this.content.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        this.content.setX(x);
    }

    @Override
    public float getX() {
        return this.content.getX();
    }

    /**
     * Only the content table is resized; animate is not used.
     */
    @Override
    public void resize(float width, float height, boolean animate) {
        this.content.setSize(width, height);
    }

    @Override
    public void dispose() {
        // Detaches the form's table from the stage.
        this.content.remove();
    }
}
