/*
 * Tells the user that a newer app version exists and offers a button that collapses the header and
 * opens a download page for the running platform. Logged-in users see a different message, and the
 * button text puts newVersion in place of %1.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Update extends Panel {

	public Update(final UI ui, final Data data, String newVersion) {
		super(ui, data, null, null);

		this.add(ui.createLabel(data.getString(data.logged ? "error.app_update_home" : "error.app_update"), STYLE.BLACK_15, true)).colspan(2).grow();
		this.row();
		this.add(ui.createTextButton(data.getString("error.app_update_btn").replace("%1", newVersion), STYLE.BLACK, new ClickListener() {

			@Override
			public void clicked(InputEvent evt, float lx, float ly) {
				ui.getHeader().collapse();

				// iOS and Android each get their own page and any other platform gets the general
				// one. Every request carries the running version and the lowercased language as
				// query parameters.
				if(Gdx.app.getType() == ApplicationType.iOS) {
					Gdx.net.openURI("https://www.app-site.example/ios?a=update&v=" + Main.VERSION + "&l=" + data.lan.toString().toLowerCase());
				} else if(Gdx.app.getType() == ApplicationType.Android) {
					Gdx.net.openURI("https://www.app-site.example/android?a=update&v=" + Main.VERSION + "&l=" + data.lan.toString().toLowerCase());
				} else {
					Gdx.net.openURI("https://www.app-site.example?a=update&v=" + Main.VERSION + "&l=" + data.lan.toString().toLowerCase());
				}
			}

		})).grow().space(UI.MARGIN);
	}

}
