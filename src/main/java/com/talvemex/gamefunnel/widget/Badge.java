/*
 * Draws a black circle of a given size with a label centred on it, and shrinks the label when it
 * is too wide. The constructor builds the circle and a group holding the label, then calls
 * setLabel, which later text changes also use. setPlayerColor recolours the circle from the card
 * count and player, and turns the label black.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class Badge extends Group {
    private UI ui;
    private float size;
    private Label label;
    private Group labelGroup;
    private Image bg;
    
    public Badge(Data data, UI ui, float size, String text) {
        this.ui = ui;
        setTransform(false);
        this.size = size;
        label = ui.createLabel(text, UI.STYLE.WHITE_20);
        labelGroup = new Group();
        labelGroup.setTransform(false);
        labelGroup.addActor(label);

        bg = new Image(data.atlas.findRegion("circle"));
        bg.setColor(Color.BLACK);
        bg.setSize(size,size);

        addActor(bg);
        addActor(labelGroup);
        setLabel(text);
    }
    
    public void setLabel(String txt) {
        float w = ui.textWidth(txt, UI.STYLE.WHITE_20);

        // Scale and transform are reset first, so a shrink left by a long text does not carry over
        // to a shorter one.
        labelGroup.setScale(1f);
        labelGroup.setTransform(false);

        label.setText(txt);
        // The label is centred on the group's origin, so the group's position marks the circle
        // centre and scaling shrinks around it.
        label.setPosition(-w*0.5f, -label.getHeight()*0.5f);

        if (txt.equals("1")) {
            label.setX(label.getX()-w*0.1f); //shift a lone "1" slightly left
        }

        // Text wider than 80% of the circle is scaled to exactly that width; with size 40 and
        // width 50 the scale is 32/50 = 0.64. Transform is turned on only here, because a group
        // without transform does not apply its scale.
        if (w > size*0.8f) {
            labelGroup.setScale(size*0.8f / w);
            labelGroup.setTransform(true);
        }

        labelGroup.setPosition(size*0.5f, size*0.5f);
    }
    
    /**
     * @param cards card count; zero or less shows the disabled colour
     * @param player 1 uses the enabled colour, any other value the neutral one
     */
    public void setPlayerColor(int cards, int player) {
        if (cards > 0) {
            bg.setColor(player == 1 ? UI.COLOR_ENABLED : UI.COLOR_NEUTRAL);
        } else {
            bg.setColor(UI.COLOR_DISABLED);
        }
        label.setColor(Color.BLACK);
    }

}
