/*
 * Label whose text is looked up in Data by a string id and upper-cased when built with allCaps;
 * updateLan repeats the same lookup so the label follows a language change.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.talvemex.gamefunnel.Data;

public class LanLabel extends Label {

    private boolean caps;
    private String txtId;

    public LanLabel(String txtId, boolean allCaps, LabelStyle style, Data data) {
        super(allCaps ? data.getString(txtId).toUpperCase() : data.getString(txtId), style);
        this.txtId = txtId;
        this.caps = allCaps;
    }

    public void updateLan(Data data) {
        setText(caps ? data.getString(txtId).toUpperCase() : data.getString(txtId));
    }
}
