/*
 * Base panel for the header's content: a scene2d Table that fills its parent, with side and bottom
 * margins. It holds two optional callbacks, one run by onClose and one by onClosed. Subclasses lay
 * out their widgets in the constructor and may override the empty hooks.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Data.LANGUAGE;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util.Callback;

public class Panel extends Table {

	/**
	 * Both may be null, in which case onClose and onClosed do nothing; the setters can replace
	 * either after construction.
	 */
	private Callback onCloseCallback, onClosedCallback;

	public Panel(final UI ui, final Data data, Callback onClose, Callback onClosed) {
		onCloseCallback = onClose;
		onClosedCallback = onClosed;

		setFillParent(true);
		padLeft(UI.MARGIN).padRight(UI.MARGIN).padBottom(UI.MARGIN);
	}

	public void setLanguage(LANGUAGE language, Data data) {
	}

	public boolean touch(float x, float y) {
		return false;
	}

	public void customDraw(SpriteBatch batch) {
	}

	/**
	 * Returns true only when a close callback is set and has been run, so the caller can tell
	 * whether the close was handled.
	 */
	public boolean onClose() {
		if (onCloseCallback != null) {
			onCloseCallback.callback();
			return true;
		}
		return false;
	}
	public void onClosed() {
		if (onClosedCallback != null) {
			onClosedCallback.callback();
		}
	}

	public void setOnClose(Callback callback) {
		onCloseCallback = callback;
	}
	public void setOnClosed(Callback callback) {
		onClosedCallback = callback;
	}

	public void dispose() {
	}
	public void reset() {
	}
}
