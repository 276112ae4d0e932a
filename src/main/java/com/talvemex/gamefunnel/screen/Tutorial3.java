/*
 * Tutorial entry screen that lets the user join a challenge by typing a code, or move on to the
 * games-selection tutorial. init builds the layout once; empty growing containers above and below
 * a centered block keep it vertically centered, with alternative text and a continue button at the
 * bottom. The join button sends the code to the challenge API; on success it clears the tutorial
 * flag, saves the setting and opens TUTORIAL4 with the challenger and game taken from the
 * response.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.widget.InputField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Tutorial3 extends Screen {
	private Table content;

	@Override
	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue tmp) {
		super.init(main, ui, stage, data, tweens, tmp);

		this.id = UI.SCREEN.TUTORIAL3;
		// Back leads to HOME.
		this.prevId = UI.SCREEN.HOME;
		this.title = "tutorial3.title";

		this.content = new Table();
		content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
		stage.addActor(content);

		// Top filler; together with the one below inner1 it splits the spare height so the join
		// block stays centered.
		content.add(new Container<>()).grow();
		content.row();

		Table inner1 = new Table();
		Image image = new Image(data.atlas3.findRegion("envelope"));
		image.setScaling(Scaling.fit);
		image.getColor().a = 0.4f;
		// The envelope image grows but never wider than half the content width, e.g. (480 - 2 *
		// 20) * 0.5 = 220.
		inner1.add(image).pad(UI.MARGIN).grow().maxWidth((UI.getAppWidth() - UI.MARGIN * 2) * 0.5f).padBottom(UI.MARGIN * 2);
		inner1.row();

		// Content
		Label label = ui.createLabel(data.getString("tutorial3.content"), UI.STYLE.BLACK_20_BOLD, true);
		label.setAlignment(Align.center);
		inner1.add(label).growX().spaceBottom(UI.MARGIN);
		inner1.row();
		Label label2 = ui.createLabel(data.getString("tutorial3.content2"), UI.STYLE.BLACK_15, true);
		label2.setAlignment(Align.center);
		inner1.add(label2).growX().spaceBottom(UI.MARGIN);
		inner1.row();

		// Text field style
		BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		// The code field's background: a 30% black rounded rectangle padded by half a margin.
		RoundedRectangle rect = new RoundedRectangle(data.atlas);
		rect.setColor(0, 0, 0, 0.3f);
		rect.setPadding(UI.MARGIN * 0.5f);
		style.background = rect;
		style.font = font;
		style.fontColor = Color.WHITE;
		style.messageFontColor = Color.WHITE;
		Sprite selCurSprite = data.atlas.createSprite("solid");
		selCurSprite.setColor(new Color(1, 1, 1, 0.25f));
		style.selection = new SpriteDrawable(selCurSprite);
		style.cursor = new SpriteDrawable(data.atlas.createSprite("solid"));

		// Input code
		final InputField codeField = new InputField(data, ui, rect, data.getString("tutorial3.code"), Color.WHITE, false, true, 7);
		// The field is at least half the app width wide.
		inner1.add(codeField).fill().minWidth(UI.getAppWidth() * 0.5f).space(UI.MARGIN);
		inner1.row();

		// Join button
		inner1.add(ui.createTextButton(data.getString("tutorial3.btn_code"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				final String code = codeField.getText();

				// An empty code shows an error and no request is made.
				if(code.isEmpty()) {
					ui.showError(data.getString("tutorial3.empty_code"));
				} else {
					JsonValue json = new JsonValue(JsonValue.ValueType.object);
					// Request body is {"code": "<entered text>"}.
					json.addChild("code", new JsonValue(code));

					data.api("challenge", json, true, new Data.ApiResponseListener() {
						@Override
						public void onResponse(int code, JsonValue json) {
							// Result 1 means the code was accepted; the tutorial flag is cleared
							// locally and saved, and the response's challenger and game strings
							// are passed as params to TUTORIAL4.
							if(code == 1) {
								data.showTutorial = false;
								data.updateSetting("tutorial", false, false);

								JsonValue params = new JsonValue(JsonValue.ValueType.object);
								params.addChild("challenger", new JsonValue(json.getString("challenger")));
								params.addChild("game", new JsonValue(json.getString("game")));

								ui.setScreen(UI.SCREEN.TUTORIAL4, null, false, null, params);
							} else if(code == 21) {
								ui.showError(data.getString("tutorial3.invalid_code"));
							}
						}
					});
				}
			}
		})).space(UI.MARGIN).spaceTop(UI.MARGIN).growX().padBottom(UI.MARGIN * 2);

		// inner1 is not grown, so it keeps its preferred size between the two fillers.
		content.add(inner1);
		content.row();
		content.add(new Container<>()).grow(); // Filler
		content.row();

		Label label3 = ui.createLabel(data.getString("tutorial3.content3"), UI.STYLE.BLACK_20_BOLD, true);
		label3.setAlignment(Align.center);
		content.add(label3).growX().spaceBottom(UI.MARGIN * 0.5f);
		content.row();
		Label label4 = ui.createLabel(data.getString("tutorial3.content4"), UI.STYLE.BLACK_15, true);
		label4.setAlignment(Align.center);
		content.add(label4).growX().spaceBottom(UI.MARGIN);

		content.row();
		content.add(ui.createTextButton(data.getString("tutorial3.btn_continue"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// Continue goes to the games tutorial without clearing the tutorial flag; that
				// screen's submit clears it.
				ui.setScreen(UI.SCREEN.TUTORIAL1, null);
			}
		})).space(UI.MARGIN).growX().padBottom(UI.MARGIN);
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
		// Both header icons are hidden on this screen.
		Header header = ui.getHeader();
		header.setLeftIcon(Header.ICON.NONE, false);
		header.setRightIcon(Header.ICON.NONE, false);
	}

	@Override
	public void dispose() {
		// Removes the root table from the stage.
		content.remove();
	}
}
