/*
 * Builds the panel for editing the player's first chat. The top row holds a preview of the chosen
 * emotion icon beside a 150-character text area. Below it sit a wrapped row of emotion buttons
 * plus a "none" button, then Save and Remove. Picking an emotion stores it in icon and tweens the
 * preview cell's width and scale through the panel's own TweenManager. Save copies icon and the
 * text into the Game object and updates the footer; Remove clears them. reset() reloads the panel
 * from the Game before it is shown.
 */
package com.talvemex.gamefunnel.panel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class ChatEnter extends Panel {

	private float emoCellWidth;
	private Cell emoCell;
	private Container<Image> emo;

	/**
	 * Encoding used throughout: -1 means nothing chosen, 0 means the "none" button, and 1 to n
	 * means CHAT_ICONS[icon-1].
	 */
	private int icon = -1;
	private Data data;
	private TweenManager tweens;
	private Footer footer;
	private Game game;
	private TextArea area;
	private TextButton saveBtn;
	private TextButton removeBtn;

	/**
	 * This callback is shared by every animated swap. The icon index travels in the tween's user
	 * data, so one instance can serve any icon.
	 */
	private TweenCallback updateEmo;

	public ChatEnter(final Footer footer, final Main main, final com.talvemex.gamefunnel.UI ui, final Data data, final TweenManager tweens) {
		super(ui, data, null, null);
		this.data = data;
		this.tweens = tweens;
		this.footer = footer;
		this.game = main.getGame();

		updateEmo = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				int icon = (int)source.getUserData();
				updateEmo(icon);
			}
		};

		BitmapFont regular = data.assets.get("regular15.ttf", BitmapFont.class);
		emo = new Container<Image>();
		// The preview is four lines of the regular font tall and wide, the same height as the text
		// area beside it.
		emo.prefSize(regular.getLineHeight()*4, regular.getLineHeight()*4);
		emoCell = add(emo);
		emoCell.fill().padRight(UI.MARGIN);
		setEmoWidth(regular.getLineHeight()*4);

		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		RoundedRectangle rect = new RoundedRectangle(data.atlas);
		rect.setColor(0f, 0f, 0f, 0.1f);
		rect.setPadding(UI.MARGIN*0.5f, UI.MARGIN*0.5f, 0f, UI.MARGIN*0.5f);
		style.background = rect;
		style.font = regular;
		style.fontColor = Color.BLACK;
		style.messageFontColor = Color.BLACK;

		Sprite solid = data.atlas.createSprite("solid");
		solid.setColor(new Color(0f, 0f, 0f, 0.25f));
		style.selection = new SpriteDrawable(solid);

		Sprite cursor = data.atlas.createSprite("solid");
		cursor.setColor(Color.BLACK);
		style.cursor = new SpriteDrawable(cursor);

		area = new TextArea("", style);
		area.setMessageText(data.getString("chat.message"));
		area.setMaxLength(150);

		add(area).expandX().fill().height(regular.getLineHeight()*4);
		row();

		HorizontalGroup emotions = new HorizontalGroup();
		emotions.wrap(true).wrapSpace(UI.MARGIN).space(UI.MARGIN).expand().fill().center();
		// Emotion buttons are sized to the closed header height minus its icon margins on both
		// sides.
		float size = com.talvemex.gamefunnel.Header.CLOSED_HEIGHT-(com.talvemex.gamefunnel.Header.ICON_MARGIN*2);
		int i = 0, len = UI.CHAT_ICONS.length;
		while (i<len) {
			final Container<Image> btn = new Container<Image>();
			Image img = new Image(data.atlas.findRegion(UI.CHAT_ICONS[i]));
			img.setColor(Color.BLACK);
			img.setScaling(Scaling.fit);
			btn.setActor(img);
			btn.prefSize(size, size);
			emotions.addActor(btn);
			btn.setTouchable(Touchable.enabled);
			btn.setTransform(true);
			final int id = i;
			btn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Adds one because icon reserves 0 for "none"; the first button therefore
					// stores 1.
					setEmo(id+1, true);
					ui.animateButton(btn);
				}
			});
			i++;
		}

		final Container<Image> btnNone = new Container<Image>();
		Image img = new Image(data.atlas.findRegion("chat_none"));
		img.setColor(Color.BLACK);
		img.setScaling(Scaling.fit);
		btnNone.setActor(img);
		btnNone.prefSize(size, size);
		emotions.addActor(btnNone);
		btnNone.setTouchable(Touchable.enabled);
		btnNone.setTransform(true);
		btnNone.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				setEmo(0, true);
				ui.animateButton(btnNone);
			}
		});

		add(emotions).colspan(2).expand().fill().padTop(UI.MARGIN).padBottom(UI.MARGIN*2).center();
		row();

		Table buttons = new Table();
		saveBtn = ui.createTextButton(
			data.getString("chat.save"),
			UI.STYLE.BLACK,
			new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Save chat 1
					game.chat1Icon = icon;
					// The icon stored here can be the random icon picked by reset(), not only one
					// the player tapped.
					game.chat1Message = area.getText();

					// Update footer
					footer.setChat1(true, !game.chat1Message.isEmpty());

					// Collapse
					ui.getHeader().collapse();
				}
			}
		);
		buttons.add(saveBtn).grow().space(UI.MARGIN);

		removeBtn = ui.createTextButton(
			data.getString("chat.remove"),
			UI.STYLE.BLACK,
			new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Clear chat 1
					game.chat1Icon = -1;
					game.chat1Message = "";

					// Update footer
					footer.setChat1(true, false);

					// Collapse
					ui.getHeader().collapse();
				}
			}
		);
		buttons.add(removeBtn).grow().space(UI.MARGIN);

		add(buttons).colspan(2).expand().fill();
	}

	@Override
	public void setLanguage(Data.LANGUAGE language, Data data) {
		saveBtn.setText(data.getString("chat.save"));
		removeBtn.setText(data.getString("chat.remove"));
		area.setMessageText(data.getString("chat.message"));
	}

	@Override
	public void reset() {
		// Saved state is restored only when a message exists. An icon saved with an empty message
		// is discarded.
		if (!game.chat1Message.isEmpty()) {
			icon = game.chat1Icon;
			area.setText(game.chat1Message);
		}
		else {
			icon = -1;
			area.setText("");
		}
		// With nothing chosen, a random icon is previewed without animation, and setEmo overwrites
		// the -1 in icon with that pick.
		setEmo(icon==-1 ? com.talvemex.gamefunnel.Util.randomInt(1, UI.CHAT_ICONS.length) : icon, false);
	}

	/**
	 * Takes a CHAT_ICONS index, not the 1-based icon value. It replaces the preview image and
	 * re-centres the origin so scale tweens grow from the middle.
	 */
	public void updateEmo(int icon) {
		Image img = new Image(data.atlas.findRegion(UI.CHAT_ICONS[icon]));
		img.setColor(Color.BLACK);
		img.setScaling(Scaling.fit);

		emo.clearChildren();
		emo.setActor(img);
		emo.setTransform(true);
		emo.setOrigin(Align.center);
	}

	public float getEmoWidth () {
		return emoCellWidth;
	}

	/**
	 * Besides direct calls, width tweens on this panel land here. Re-packing lets the text area
	 * take back or give up the space.
	 */
	public void setEmoWidth (float width) {
		emoCellWidth = width;
		emoCell.width(width);
		pack();
	}

	public void setEmo(int val, boolean animate) {
		icon = val;

		// Choosing "none" collapses the preview cell to zero width and drops its right padding, so
		// the text area spans the row.
		if (icon == 0) {
			emoCell.padRight(0);
			// Stops any width tween still running on this panel so it cannot fight the new target.
			tweens.killTarget(this);
			if (animate) {
				// Tween type 1: emo cell width
				Tween.to(this, 1, 0.2f)
					.target(0f)
					.start(tweens);
			}
			else {
				setEmoWidth(0f);
			}
		}
		else {
			BitmapFont regular = data.assets.get("regular15.ttf", BitmapFont.class);
			tweens.killTarget(this);
			if (animate) {
				Tween.to(this, 1, 0.2f)
					.target(regular.getLineHeight() * 4)
					.start(tweens);
			}
			else {
				setEmoWidth(regular.getLineHeight() * 4);
			}

			emoCell.padRight(UI.MARGIN);

			// Without animation the image is swapped at once and the scale tweens are skipped.
			if (!animate) {
				updateEmo(icon-1);
				return;
			}

			Timeline timeline = Timeline.createSequence();

			// If an image is already shown, it shrinks to 0.75, the callback swaps in the new icon
			// at that point, and then it springs back to 1. If the preview is empty, the new icon
			// starts at 0.75 and only the grow step plays.
			if (emo.getActor() != null) {
				emo.setOrigin(Align.center);
				// Tween type 2: scale
				timeline.push(
					Tween.to(emo, 2, 0.1f)
						.target(0.75f)
						.setCallback(updateEmo)
						.setUserData(icon-1)
				);
			}
			else {
				updateEmo(icon-1);
				emo.setScale(0.75f);
				emo.setOrigin(Align.center);
			}

			timeline
				.push(
					Tween.to(emo, 2, 0.2f)
						.ease(Back.OUT)
						.target(1f)
				).start(tweens);
		}
	}
}
