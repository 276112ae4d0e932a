/*
 * Displays a chat message read-only. set() clears the panel and rebuilds it with an optional icon
 * to the left of a wrapping label.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class ChatShow extends Panel {

	public ChatShow(final UI ui, final Data data) {
		super(ui, data, null, null);
	}

	/**
	 * An icon above zero shows CHAT_ICONS[icon-1], two font lines square. Zero or -1 shows the
	 * label alone, which then takes the full width.
	 */
	public void set(final UI ui, final Data data, int icon, String message) {
		clearChildren();
		BitmapFont regular = data.assets.get("regular15.ttf", BitmapFont.class);
		Label label = ui.createLabel(
			message,
			UI.STYLE.BLACK_15,
			true
		);
		if (icon > 0) {
			Image image = new Image(
				data.atlas.findRegion(UI.CHAT_ICONS[icon-1])
			);
			image.setScaling(Scaling.fit);
			Container<Image> cont = new Container<Image>();
			float height = regular.getLineHeight()*2;
			cont.prefSize(height, height);
			cont.setActor(image);
			add(cont).width(height).fill().padRight(UI.MARGIN);

		}
		add(label).expand().fill();
	}
}
