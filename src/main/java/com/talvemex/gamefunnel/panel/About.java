/*
 * Builds the credits panel, top to bottom. The panel holds a localized info label, a scrolling
 * table and three link buttons. The scrolling table contains the studio logo, attributions with
 * device metrics, and two switches that force phone or tablet layout. Each switch turns the other
 * off and asks the player to confirm a restart. Only that confirmation writes both switch states
 * to the "GameFunnel" preferences and quits the app. After construction, a posted runnable caps
 * the scroll area's height so the three buttons below it stay on screen.
 */
package com.talvemex.gamefunnel.panel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

public class About extends Panel {
	public About(final UI ui, final Data data) {
		super(ui, data, null, null);

		// The forcePhone and forceTablet keys in these preferences are read here to set the
		// switches, and are written only from the restart confirmations.
		final Preferences prefs = Gdx.app.getPreferences("GameFunnel");
		final Label info = ui.createLanLabel(
			"credits.info",
		    false,
			UI.STYLE.BLACK_17_BOLD,
			true
		);
		info.setAlignment(Align.center);
		add(info).expand().fill().padBottom(UI.MARGIN);
		row();

		Table table = new Table();

		Image logo = new Image(
			data.atlas.findRegion("talvemex")
		);
		logo.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Gdx.net.openURI("https://www.studio-site.example");
			}
		});
		table.add(logo).padBottom(UI.MARGIN).padLeft(UI.MARGIN).padRight(UI.MARGIN);
		table.row();


		// Placeholders are replaced by name, not by position, so %3 (Tablet) may sit last in the
		// template. For example, a 1080x1920 screen at density 2.0 that is not a tablet reads
		// "Resolution: 1080x1920, Density: 2.0, ..., Tablet: no".
		String text = "Resolution: %1, Density: %2, PPI: %4, PPC: %5, Tablet: %3"
			.replace("%1", UI.getAppWidth() + "x" + UI.getAppHeight())
			.replace("%2", Float.toString(UI.DENSITY))
			.replace("%3", ui.getMain().isTablet ? "yes": "no")
			.replace("%4", Gdx.graphics.getPpiX() + "x" + Gdx.graphics.getPpiY())
			.replace("%5", Gdx.graphics.getPpcX() + "x" + Gdx.graphics.getPpcY());
		Label label = ui.createLabel(
			data.getString("credits.attributions") + "\n\n" + text,
			UI.STYLE.BLACK_10,
			true
		);
		label.setAlignment(Align.center);
		table.add(label).grow().padLeft(UI.MARGIN).padRight(UI.MARGIN);

		Table attrTable = new Table();
		RoundedRectangle rect = new RoundedRectangle(data.atlas);
		rect.setColor(0f, 0f, 0f, 0.05f);
		attrTable.background(rect);

		attrTable.add(
			ui.createLabel(
				data.getString("credits.force_phone"),
				UI.STYLE.BLACK_10,
				true
			)
		).expand().fill().align(Align.left);

		// Each switch starts from its saved preference and defaults to off when the key is absent.
		final SlideButton phoneBtn = new SlideButton(data, ui.getMain().getTweenManager(), prefs.getBoolean("forcePhone", false));
		attrTable.add(phoneBtn).padLeft(UI.MARGIN).top();
		attrTable.row();

		attrTable.add(
			ui.createLabel(
				data.getString("credits.force_tablet"),
				UI.STYLE.BLACK_10,
				true
			)
		).expand().fill().align(Align.left);

		final SlideButton tabletBtn = new SlideButton(data, ui.getMain().getTweenManager(), prefs.getBoolean("forceTablet", false));
		attrTable.add(tabletBtn).padLeft(UI.MARGIN).top();

		phoneBtn.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The two overrides exclude each other: if turning phone on leaves both on,
					// tablet is switched off without saving anything yet.
					if(phoneBtn.getEnabled() && tabletBtn.getEnabled()) {
						tabletBtn.setEnabled(false, false);
					}

					// The preferences are only written if the player accepts the restart.
					// Declining leaves the switches changed on screen but not stored, so the next
					// launch shows the saved values again.
					ui.showConfirm(
						data.getString("credits.restart.title"),
						data.getString("credits.restart.content"),
						new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								// Both keys are written from the switches' current states, so the
								// write also records the exclusion applied above.
								prefs.putBoolean("forcePhone", phoneBtn.getEnabled());
								prefs.putBoolean("forceTablet", tabletBtn.getEnabled());
								prefs.flush();
								Gdx.app.exit();
							}
						},
						null,
						false,
						"credits.restart.close",
						"cancel"
					);
				}
		});

		tabletBtn.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Mirror of the phone switch rule: turning tablet on while phone is on switches
				// phone off.
				if(tabletBtn.getEnabled() && phoneBtn.getEnabled()) {
					phoneBtn.setEnabled(false, false);
				}

				ui.showConfirm(
						data.getString("credits.restart.title"),
						data.getString("credits.restart.content"),
						new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								prefs.putBoolean("forcePhone", phoneBtn.getEnabled());
								prefs.putBoolean("forceTablet", tabletBtn.getEnabled());
								prefs.flush();
								Gdx.app.exit();
							}
						},
						null,
						false,
						"credits.restart.close",
						"cancel"
				);
			}
		});

		table.row();
		table.add(attrTable).grow().padLeft(UI.MARGIN).padRight(UI.MARGIN);
		// The cell is kept so the posted runnable below can cap the scroll pane's height once the
		// other widgets have sizes.
		final Cell cell = add(ui.createScrollpane(table)).expand().fill();
		row();

		final TextButton release = ui.createTextButton(
			data.getString("release.title"),
			UI.STYLE.BLACK,
			new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					ui.showPanel(
						data.getVersion(),
						new Release(ui, data)
					);
				}
			}
		);
		add(release).growX().fill().padTop(UI.MARGIN);
		row();

		final TextButton terms = ui.createTextButton(
			data.getString("register.terms_btn"),
			UI.STYLE.BLACK,
			new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					// Dutch gets its own terms page; every other language falls back to the
					// English one.
					if (data.getLanguage() == Data.LANGUAGE.NL) {
						Gdx.net.openURI("https://www.app-site.example/nl/gebruiksvoorwaarden");
					}
					else {
						Gdx.net.openURI("https://www.app-site.example/terms");
					}
				}
			}
		);
		add(terms).growX().fill().padTop(UI.MARGIN);
		row();

		final TextButton privacy = ui.createTextButton(
			data.getString("register.privacy_btn"),
			UI.STYLE.BLACK,
			new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					if (data.getLanguage() == Data.LANGUAGE.NL) {
						Gdx.net.openURI("https://www.studio-site.example/nl/privacy");
					}
					else {
						Gdx.net.openURI("https://www.studio-site.example/privacy");
					}
				}
			}
		);
		add(privacy).growX().fill().padTop(UI.MARGIN);
		row();


		// The runnable is posted so that it runs on a later frame, after construction has
		// finished. The widget heights it reads are taken at that point rather than while the
		// panel is being built.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// The scroll area gets what is left of the app height after the insets, the closed
				// header, the info label and the three buttons. Seven margins are also removed:
				// two for the panel plus five for the gaps between rows.
				float height = UI.getAppHeight() - (UI.MARGIN * 2) - Header.CLOSED_HEIGHT - UI.INSET_TOP - UI.INSET_BOTTOM - info.getHeight() - release.getHeight() - privacy.getHeight() - terms.getHeight() - (UI.MARGIN * 5);
				cell.maxHeight(height);
				About.this.invalidateHierarchy();
			}
		});
	}
}
