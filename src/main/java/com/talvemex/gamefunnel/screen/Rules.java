/*
 * Lists every game returned by data.getGames() in a column that scrolls vertically, one rounded
 * row per game. Each row shows the game's icon tinted black, its name and a read button that opens
 * a GameRules panel with that game's instruction text. All rows are built once in init. The other
 * methods forward position and size to the scroll pane, which dispose removes.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.panel.GameRules;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Rules extends Screen {

    /**
     * Scroll pane wrapping the column of game rows. It is the actor that is added to and removed
     * from the stage.
     */
    private ScrollPane contentScroller;

    @Override
    public void init(final Main main, final UI ui, final Stage stage, final Data data,
                     TweenManager tweens, JsonValue options) {
        super.init(main, ui, stage, data, tweens, options);

        this.id = UI.SCREEN.RULES;
        this.prevId = UI.SCREEN.HOME;
        this.title = "rules.title";

        VerticalGroup content = new VerticalGroup();
        // Rows are centred and stretched to the column's width, one margin apart.
        content.center().expand().fill().space(UI.MARGIN);
        contentScroller = ui.createScrollpane(content);
        // Horizontal scrolling is off, and vertical scrolling stays on.
        contentScroller.setScrollingDisabled(true, false);
        stage.addActor(contentScroller);

        // Games
        final RoundedRectangle whiteLight = new RoundedRectangle(data.atlas);
        // One background drawable, tinted white at the header's closed alpha, is shared by every
        // row.
        whiteLight.setColor(1, 1, 1, Header.CLOSED_ALPHA);
        // Icons match the closed header's icon area: its height minus an icon margin on each side.
        final float iconSize = Header.CLOSED_HEIGHT - (Header.ICON_MARGIN * 2.0f);
        // If the list of games is empty, the column stays empty and no rows are built.
        for (final Data.Game g: data.getGames()) {
            final Table middleRow = new Table();
            middleRow.pad(UI.MARGIN).background(whiteLight);
            content.addActor(middleRow);

            final Image icon = new Image(ui.getGameIconRegion(g.type));
            icon.setColor(Color.BLACK);
            icon.setScaling(Scaling.fit);
            middleRow.add(icon).size(iconSize).spaceRight(UI.MARGIN);

            final Label name = ui.createLabel(data.getGameName(g.type), UI.STYLE.BLACK_20_BOLD, true);
            final TextButton readBtn = ui.createTextButton(data.getString("rules.read"), UI.STYLE.BLACK,
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The instructions key is built from the game type as
                            // game.<type>.instructions, and the game itself is passed to the panel
                            // as well.
                            ui.showPanel(
                                    data.getGameName(g.type),
                                    new GameRules(ui, data, data.getString("game." + g.type + ".instructions"), g));
                        }
                    });

            // The name takes the free width, so the read button stays at the right edge.
            middleRow.add(name).expand().fill().align(Align.left);
            middleRow.add(readBtn).align(Align.right);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        contentScroller.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        contentScroller.setX(x);
    }

    @Override
    public float getX() {
        return contentScroller.getX();
    }

    @Override
    public void resize(float w, float h, boolean reposition) {
        // Only the scroll pane is sized; the rows inside it get their width from the column's fill
        // setting.
        contentScroller.setSize(w, h);
    }

    @Override
    public void dispose() {
        contentScroller.remove();
    }
}
