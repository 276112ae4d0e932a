/*
 * Asks the user to confirm an email address before registering. It shows a prompt, the address
 * itself, and yes and no buttons in a nested table. The yes listener comes from the caller; a null
 * no listener is replaced by one that just collapses the header.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class RegisterEmail extends Panel {

	public RegisterEmail(final UI ui, final Data data, String email, ClickListener yesCallback, ClickListener noCallback) {
		super(ui, data, null, null);

		// Holds the two buttons side by side; the table is added as one cell below the address.
		Table group = new Table();
		
		add(ui.createLabel(data.getString("register.email_check.content"), STYLE.BLACK, true)).colspan(2).grow();
		row();

		Label emailLabel = ui.createLabel(email, STYLE.BLACK_17_BOLD, true);
		emailLabel.setAlignment(Align.center);
		add(emailLabel).colspan(2).grow().padTop(MARGIN).padBottom(MARGIN);
		row();

		group.add(ui.createTextButton(data.getString("yes"), STYLE.BLACK, yesCallback)).grow().space(MARGIN);
		if (noCallback == null) noCallback = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse();
			}
		};
		group.add(ui.createTextButton(data.getString("no"), STYLE.BLACK, noCallback)).grow().space(MARGIN);
		row();

		add(group).padTop(MARGIN).grow();
	}
}
