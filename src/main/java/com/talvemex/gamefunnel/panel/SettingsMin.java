/*
 * Shows a language row with two flag buttons, EN and NL, inside a faint rounded box. The active
 * flag is drawn at full alpha and the other at 0.25. Clicking a flag applies and stores the
 * language, records it as the clicked one, resizes the header and fades both flags. setLanguage
 * sets the same alphas instantly when the language changes elsewhere.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Data.LANGUAGE;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.widget.LanLabel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class SettingsMin extends Panel {

	private LanLabel title;
	private Container<Image> en, nl;

	public SettingsMin(final UI ui, final Data data, final TweenManager tweens) {
		super(ui, data, null, null);

		// Flags match the closed header's icon size, which is its height minus the icon margin on
		// both sides.
		float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2f;

		RoundedRectangle rect = new RoundedRectangle(data.atlas);
		rect.setColor(0f, 0f, 0f, 0.05f);

		Table table = new Table();
		table.pad(UI.MARGIN);
		table.setBackground(rect);

		title = ui.createLanLabel("setting.language", false, STYLE.BLACK_20_BOLD);
		table.add(title).align(Align.topLeft);

		en = new Container<Image>();
		en.setActor(new Image(data.atlas.findRegion("en")));
		en.prefSize(size, size);
		// With transform enabled, scale or rotation applied to the container takes effect when it
		// is drawn.
		en.setTransform(true);
		nl = new Container<Image>();
		nl.setActor(new Image(data.atlas.findRegion("nl")));
		nl.prefSize(size, size);
		nl.setTransform(true);

		// Any language other than NL leaves EN shown as the active flag.
		if(data.lan == LANGUAGE.NL) {
			en.getColor().a = 0.25f;
		} else {
			nl.getColor().a = 0.25f;
		}

		en.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent evt, float lx, float ly) {
				data.setLanguage(LANGUAGE.EN);
				data.updateSetting("language", LANGUAGE.EN.toString(), false);

				data.clickedLan = LANGUAGE.EN;
				ui.getHeader().updateHeight();

				// tween type 10 animates the alpha
				tweens.killTarget(nl);
				Tween.to(nl, 10, 0.1f).target(0.25f).start(tweens);
				tweens.killTarget(en);
				Tween.to(en, 10, 0.1f).target(1.0f).start(tweens);

				ui.animateButton(en);
			}

		});

		nl.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent evt, float lx, float ly) {
				data.setLanguage(LANGUAGE.NL);
				data.updateSetting("language", LANGUAGE.NL.toString(), false);

				data.clickedLan = LANGUAGE.NL;
				ui.getHeader().updateHeight();

				tweens.killTarget(nl);
				Tween.to(nl, 10, 0.1f).target(1.0f).start(tweens);
				tweens.killTarget(en);
				Tween.to(en, 10, 0.1f).target(0.25f).start(tweens);

				ui.animateButton(nl);
			}

		});

		HorizontalGroup lanGroup = new HorizontalGroup();
		// Flags are pushed to the right end of the row, opposite the title.
		lanGroup.space(MARGIN).expand().fill().rowRight().right();
		lanGroup.addActor(en);
		lanGroup.addActor(nl);
		table.add(lanGroup).expand().fill().align(Align.right).padLeft(MARGIN);

		this.add(table).expandX().fill().space(UI.MARGIN);
	}

	@Override
	public void setLanguage(LANGUAGE newLan, Data data) {
		title.updateLan(data);
		en.getColor().a = newLan == LANGUAGE.EN ? 1.0f : 0.25f;
		nl.getColor().a = newLan == LANGUAGE.NL ? 1.0f : 0.25f;
	}

}
