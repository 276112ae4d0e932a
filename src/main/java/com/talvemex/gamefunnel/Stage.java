/*
 * Passes touch-downs to the scene2d stage only while enabled is set, neither the UI nor the header
 * is animating and the header is not loading; a blocked touch returns false as unhandled. Each
 * accepted touch first clears all focus and hides the on-screen keyboard.
 */
package com.talvemex.gamefunnel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.viewport.Viewport;

public class Stage extends com.badlogic.gdx.scenes.scene2d.Stage {

    private UI ui;
    private Header header;
    public boolean enabled = true;

    public Stage(Viewport viewport, Batch batch) {
        super(viewport, batch);
    }

    /**
     * Until set, ui and header are null and their checks are skipped.
     */
    public void setUI(UI ui) {
        this.ui = ui;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // check if enabled
        if (!enabled) return false;

        // ignore touches while the ui is animating
        if (ui != null && ui.animating) return false;

        // check header
        if (header != null && (header.animating || header.loading)) return false;

        // unfocus all
        unfocusAll();

        // close the keyboard
        Gdx.input.setOnscreenKeyboardVisible(false);

        // pass through
        return super.touchDown(screenX, screenY, pointer, button);
    }

}
