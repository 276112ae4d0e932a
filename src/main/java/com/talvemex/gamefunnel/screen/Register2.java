/*
 * Shows a fixed screen with a faded group image, a bold message, a second message and a single
 * button that opens the LOGIN screen. init builds every actor once into one table, and the
 * position and size overrides forward to that table. onShow restyles the shared header and
 * colours. dispose removes the table and asks data to restore the background colour, so onShow and
 * dispose work as a pair.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;

public class Register2 extends Screen {

    /**
     * Root table, padded by one margin on each side. Positioning, sizing and dispose all act on
     * it.
     */
    private Table content;

    @Override
    public void init(final Main main, final UI ui, final Stage stage, final Data data,
                     TweenManager tweens, JsonValue options) {
        super.init(main, ui, stage, data, tweens, options);

        this.id = UI.SCREEN.REGISTER2;
        this.prevId = UI.SCREEN.LOGIN;
        this.title = "register2.title";

        content = new Table();
        content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
        stage.addActor(content);

        final float doubleMargin = UI.MARGIN * 2;
        // Same sizing as the register image: 40% of the width inside the margins, for example 144
        // for a width of 400 and a margin of 20.
        final float imageWidth = (UI.getAppWidth() - doubleMargin) * 0.4f;
        Image image = new Image(data.atlas2.findRegion("users_large"));

        Container<Image> imageContainer = new Container<Image>();
        imageContainer.prefSize(imageWidth, imageWidth);

        image.setScaling(Scaling.fit);
        image.getColor().a = 0.4f;
        imageContainer.setActor(image);

        final Table textTable = new Table();
        // grow lets the text block take all the space the button row leaves, with one margin below
        // it.
        content.add(textTable).grow().padBottom(UI.MARGIN);
        textTable.add(imageContainer);
        textTable.row();

        final Label mainContent = ui.createLabel(data.getString("register2.content"), UI.STYLE.BLACK_20_BOLD, true);
        mainContent.setAlignment(Align.center);
        textTable.add(mainContent).growX();
        textTable.row();

        final Label secondContent = ui.createLabel(data.getString("register2.content2"), UI.STYLE.BLACK, true);
        secondContent.setAlignment(Align.center);
        textTable.add(secondContent).growX().padTop(UI.MARGIN);
        content.row();

        content.add(ui.createTextButton(data.getString("register2.login_btn"),  UI.STYLE.BLACK,
                new ClickListener(){
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Switches to LOGIN and passes null options.
                        ui.setScreen(UI.SCREEN.LOGIN, null);
                    }
                })).space(UI.MARGIN).spaceTop(UI.MARGIN).growX();
        content.row();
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
    public void resize(float w, float h, boolean reposition) {
        // The reposition flag plays no part; the root table simply takes the given width and
        // height.
        content.setSize(w, h);
    }

    @Override
    public void onShow() {
        // Hide the header's right icon
        ui.getHeader().setRightIcon(Header.ICON.NONE, false);

        // Use the won colours until the screen is disposed
        ui.setColor(UI.COLOR_WON_TOP, UI.COLOR_WON_BOTTOM);
    }

    @Override
    public void dispose() {
        content.remove();

        // Undoes the colour change from onShow once the content is gone.
        data.updateBackgroundColor();
    }
}
