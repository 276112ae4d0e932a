/*
 * Builds a release-notes panel: a title, an updates heading, one bullet row per line of a bundled
 * text file picked by the current language, and a faded, centered footer. A line starting with
 * "--" inserts a fixes heading instead of a bullet, so the file lists updates first and fixes
 * after that marker.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;

public class Release extends Panel {

	public Release(final UI ui, Data data) {
		super(ui, data, null, null);

		this.add(ui.createLabel(data.getString("release.title"), STYLE.BLACK_20_BOLD, true)).expand().fill().align(Align.left).padBottom(MARGIN * 1.5f);
		this.row();
		this.add(ui.createLabel(data.getString("release.updates"), STYLE.BLACK_17_BOLD, true)).expand().fill().align(Align.left).padBottom(MARGIN * 0.25f);
		this.row();

		// The file name uses the lowercased language name, so a language whose name is EN reads
		// release_en.txt from internal assets.
		FileHandle fh = Gdx.files.internal("release_" + data.getLanguage().toString().toLowerCase() + ".txt");
		String[] updates = fh.readString().split("\n");
		for(int i = 0; i < updates.length; i++) {
			// The marker line's own text is never shown, and each such line adds another fixes
			// heading.
			if(updates[i].startsWith("--")) {
				this.add(ui.createLabel(data.getString("release.fixes"), STYLE.BLACK_17_BOLD, true)).expand().fill().align(Align.left).padBottom(MARGIN * 0.25f).padTop(MARGIN);
				this.row();
			} else {
				this.add(ui.createLabel("• " + updates[i], STYLE.BLACK, true)).expand().fill().align(Align.left).space(MARGIN * 0.5f).padLeft(MARGIN).padRight(MARGIN);
				this.row();
			}
		}

		Label footerLabel = ui.createLabel(data.getString("release.footer"), STYLE.BLACK_10, true);
		// Half alpha makes the footer fainter than the notes above it.
		footerLabel.getColor().a = 0.5f;
		footerLabel.setAlignment(Align.center);
		this.add(footerLabel).expand().fill().padTop(2f * MARGIN);
	}

}
