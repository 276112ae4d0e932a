/*
 * Builds a fixed error screen for a failed connection: a dimmed icon, two message labels, a retry
 * button, an info label and a button that opens a status page in the browser. All widgets sit in
 * one Table that is added to the stage in init, and positioning, resizing and disposal all act on
 * that table. Retry sends the user to the screen they would normally reach next, chosen from the
 * login, ad consent and tutorial flags in Data.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;

public class Connection extends Screen {

    /**
     * Root table for every widget; it is removed from the stage in dispose.
     */
    private Table content;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);
        id = UI.SCREEN.CONNECTION;
        title = "error.title";

        content = new Table();
        content.padLeft(UI.MARGIN).padRight(UI.MARGIN);

        Image connectionPic = new Image(data.atlas3.findRegion("wifi_large"));
        connectionPic.setScaling(Scaling.fit);
        // An alpha of 0.4 dims the icon behind the text.
        connectionPic.getColor().a = 0.4f;

        // Width is capped at 60% of the app width minus both margins; with width 400 and margin 20
        // that gives (400 - 40) * 0.6 = 216.
        content.add(connectionPic).pad(UI.MARGIN).grow().maxWidth((UI.getAppWidth() - UI.MARGIN*2) * 0.6f);
        content.row();

        Label errorLabel = ui.createLabel(data.getString("error.connection_fail"), UI.STYLE.BLACK_20_BOLD, true);
        errorLabel.setAlignment(Align.center);
        content.add(errorLabel).expandX().fill().padTop(UI.MARGIN);
        content.row();

        errorLabel = ui.createLabel(data.getString("error.connection_fail2"), UI.STYLE.BLACK_15, true);
        errorLabel.setAlignment(Align.center);
        content.add(errorLabel).expandX().fill().padTop(UI.MARGIN * 2).padLeft(UI.MARGIN).padRight(UI.MARGIN);
        content.row();

        content.add(ui.createTextButton(data.getString("connection.btn_retry"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Consent comes before the tutorial, which comes before home; a user who is not
                // logged in goes to login whatever these flags say.
                UI.SCREEN target = data.getAdConsent ? UI.SCREEN.PRIVACY : (data.showTutorial ? UI.SCREEN.TUTORIAL3 : UI.SCREEN.HOME);
                ui.setScreen(data.logged ? target : UI.SCREEN.LOGIN, null);
            }
        })).padTop(UI.MARGIN).growX();
        content.row();

        // Status
        errorLabel = ui.createLabel(data.getString("connection.info"), UI.STYLE.BLACK_15, true);
        errorLabel.setAlignment(Align.center);
        content.add(errorLabel).expandX().fill().padTop(UI.MARGIN * 2).padLeft(UI.MARGIN).padRight(UI.MARGIN); content.row();
        content.add(ui.createTextButton(data.getString("connection.btn_status"), UI.STYLE.BLACK, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // Dutch opens the localized status page, and every other language opens the
                // default one.
                if (data.getLanguage() == Data.LANGUAGE.NL) {
                    Gdx.net.openURI("https://www.app-site.example/nl/status");
                } else {
                    Gdx.net.openURI("https://www.app-site.example/status");
                }
            }
        })).padTop(UI.MARGIN).growX().padBottom(UI.MARGIN);

        stage.addActor(content);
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
        // Only the size is set, and onlyPosition is not used; the table lays its children out
        // again within the new size.
        content.setSize(width, height);
    }

    @Override
    public void dispose() {
        content.remove();
    }
}
