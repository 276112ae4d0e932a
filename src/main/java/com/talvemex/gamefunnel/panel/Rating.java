/*
 * Builds the panel asking the user to rate the app, naming the platform's store in its text. Its
 * button collapses the header and then calls requestReview, passing a callback that opens a store
 * page.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.Util.Callback;

public class Rating extends Panel {

	public Rating(final UI ui, final Data data) {
		super(ui, data, null, null);
		
		// Opens the Android store page on Android and the other store page on every other
		// application type. It is handed to requestReview rather than run here.
		final Callback rateCallback = new Callback() {
			@Override
			public void callback() {
				if (Gdx.app.getType() == ApplicationType.Android) Gdx.net.openURI("https://play.google.com/store/apps/details?id=com.talvemex.gamefunnel");
				else Gdx.net.openURI("https://apps.apple.com/app/id0000000000");
			}
		};

		add(ui.createLabel(data.getString("rating.content"), STYLE.BLACK_15_BOLD, true)).grow();
		row();
		// The same platform test picks rating.playstore or rating.appstore to fill the %1 slot.
		add(ui.createLabel(data.getString("rating.content2").replace("%1", data.getString("rating." + (Gdx.app.getType() == ApplicationType.Android ? "playstore" : "appstore"))), STYLE.BLACK_15, true)).grow();
		row();
		add(ui.createTextButton(data.getString("rating.btn"), STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				ui.getHeader().collapse(new Util.Callback() {
					@Override
					public void callback() {
						ui.getMain().getFirebase().requestReview(rateCallback);
					}
				});
			}
		})).grow().space(MARGIN);
		row();
		
		Label label = ui.createLabel(data.getString("rating.content3"), STYLE.BLACK_10, true);
		// Half alpha and centred, like the faint hint labels of the other panels.
		label.getColor().a = 0.5f;
		label.setAlignment(Align.center);
		add(label).grow();
	}
	
}
