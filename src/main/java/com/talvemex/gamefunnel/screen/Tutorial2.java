/*
 * Shows the screen reached after the games tutorial is submitted: a faded thumbnail, three
 * centered messages and a continue button that opens HOME. Everything is built once in init into a
 * root table added to the stage, and the position and size methods act on that table. onShow hides
 * both header icons and applies the won colour pair, and dispose removes the table and calls
 * data.updateBackgroundColor, setting the background colour again.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;

public class Tutorial2 extends Screen {
	private Table content;

	@Override
	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue tmp) {
		super.init(main, ui, stage, data, tweens, tmp);

		this.id = UI.SCREEN.TUTORIAL2;
		// Back leads to HOME, not to the tutorial screen before this one.
		this.prevId = UI.SCREEN.HOME;
		this.title = "tutorial2.title";

		this.content = new Table();
		content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
		stage.addActor(content);

		float width = UI.getAppWidth() - UI.MARGIN * 2;
		// The image box is 40% of the content width, e.g. app width 480 with margin 20 gives 440
		// and a 176 square.
		float size = width * 0.4f;
		Image image = new Image(data.atlas3.findRegion("thumb_large"));
		Container<Image> container = new Container<Image>();
		container.prefSize(size, size);
		image.setScaling(Scaling.fit);
		// The thumbnail is drawn at 40% opacity.
		image.getColor().a = 0.4f;
		container.setActor(image);

		Table inner = new Table();
		// The inner block grows to take the spare height, pushing the last two texts and the
		// button to the bottom.
		content.add(inner).grow().padBottom(UI.MARGIN);
		inner.add(container).padBottom(UI.MARGIN);
		inner.row();
		Label label = ui.createLabel(data.getString("tutorial2.content"), UI.STYLE.BLACK_20_BOLD, true);
		label.setAlignment(Align.center);
		inner.add(label).growX();
		inner.row();

		content.row();
		Label label2 = ui.createLabel(data.getString("tutorial2.content2"), UI.STYLE.BLACK_15_BOLD, true);
		label2.setAlignment(Align.center);
		content.add(label2).growX();
		content.row();
		Label label3 = ui.createLabel(data.getString("tutorial2.content3"), UI.STYLE.BLACK, true);
		label3.setAlignment(Align.center);
		content.add(label3).growX().padTop(UI.MARGIN * 0.5f);

		content.row();
		content.add(ui.createTextButton(data.getString("tutorial2.btn_continue"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Continue leaves the tutorial for the home screen.
				ui.setScreen(UI.SCREEN.HOME, null);
			}
		})).space(UI.MARGIN).spaceTop(UI.MARGIN).growX().padBottom(UI.MARGIN);
	}

	@Override
	public void setPosition(float x, float y) {
		content.setPosition(x, y);
	}

	@Override
	public void setX(float x) {
		content.setX(x);
	}

	@Override
	public float getX() {
		return content.getX();
	}

	@Override
	public void resize(float width, float height, boolean reposition) {
		// The root table fills the given area; reposition is not used.
		content.setSize(width, height);
	}

	@Override
	public void onShow() {
		Header header = ui.getHeader();
		header.setLeftIcon(Header.ICON.NONE, false);
		header.setRightIcon(Header.ICON.NONE, false);
		// This colour pair stays only while the screen is shown; dispose calls
		// data.updateBackgroundColor.
		ui.setColor(UI.COLOR_WON_TOP, UI.COLOR_WON_BOTTOM);
	}

	@Override
	public void dispose() {
		content.remove();
		// Runs after the table is removed, once the screen is done.
		data.updateBackgroundColor();
	}

}
