/*
 * Builds a screen with a faded icon for the game named in params, a message with the challenger's
 * name filled in, two more lines of text, and a continue button that goes to the home screen. init
 * must run first: it creates the content table and adds it to the stage, and every other method
 * works on that table. resize sizes it, setPosition and setX move it, onShow clears the header
 * icons and sets the won colours, and dispose removes it and calls updateBackgroundColor on data.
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

public class Tutorial4 extends Screen {
    private Table content;
    
    @Override
    public void init(Main main, final UI ui, final Stage stage, Data data, TweenManager tween, JsonValue params) {
        super.init(main,ui,stage,data,tween,params);
        id = UI.SCREEN.TUTORIAL4;
        prevId = UI.SCREEN.HOME;
        // title holds a lookup key, not display text: for game "x" it becomes "game.x.title".
        title = "game." + params.getString("game")+".title";
        
        
        
        content = new Table();
        content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
        
        stage.addActor(content);
        
        // The icon side is 40% of the app width less both margins; with width 500 and margin 20
        // that is (500-40)*0.4 = 184.
        float s = (UI.getAppWidth()-UI.MARGIN*2)*0.4f;
        Image icon = new Image(ui.getGameIconRegion(params.getString("game")));
        Container cont = new Container<Image>();
        cont.prefSize(s,s);
        icon.setScaling(Scaling.fit);
        icon.getColor().a = 0.4f;
        cont.setActor(icon);

        Table row1 = new Table();
        // Only row1 grows on both axes, so it takes the spare height and the later rows keep their
        // preferred heights.
        content.add(row1).grow().padBottom(UI.MARGIN);

        row1.add(cont).padBottom(UI.MARGIN);
        row1.row();

        // Every "%1" in the text is replaced with the challenger param.
        Label label = ui.createLabel(data.getString("tutorial4.content").replace("%1",params.getString("challenger")),UI.STYLE.BLACK_20_BOLD,true);
        label.setAlignment(Align.center);
        row1.add(label).growX();
        row1.row();
        // Closes the row holding row1, so the next labels stack below it.
        content.row();

        Label label2 = ui.createLabel(data.getString("tutorial4.content2"),UI.STYLE.BLACK_15_BOLD,true);
        label2.setAlignment(Align.center);
        content.add(label2).growX();
        content.row();
        
        Label label3 = ui.createLabel(data.getString("tutorial4.content3"),UI.STYLE.BLACK,true);
        label3.setAlignment(Align.center);
        content.add(label3).growX().padTop(UI.MARGIN*0.5f);
        content.row();

        // The button always switches to HOME with null params.
        content.add(ui.createTextButton(data.getString("tutorial4.btn_continue"),UI.STYLE.BLACK,new ClickListener(){
            public void clicked(InputEvent event, float x, float y) {
                ui.setScreen(UI.SCREEN.HOME,null);
            }
        })).space(UI.MARGIN).spaceTop(UI.MARGIN).growX().padBottom(UI.MARGIN);
    }

    public void setPosition(float x, float y) {
        content.setPosition(x,y);
    }

    public void setX(float x) {
        content.setX(x);
    }

    public float getX() {
        return content.getX();
    }
    
    @Override
    public void resize(float width, float height, boolean reposition) {
        content.setSize(width, height);
    }
    
    @Override
    public void onShow() {
        Header header = ui.getHeader();
        header.setLeftIcon(Header.ICON.NONE,false);
        header.setRightIcon(Header.ICON.NONE,false);
        ui.setColor(UI.COLOR_WON_TOP,UI.COLOR_WON_BOTTOM);
    }

    public void dispose() {
        content.remove();
        data.updateBackgroundColor();
    }
}
