/*
 * Builds and drives a two-player footer: a rounded table with each side's name, chat button,
 * optional icon and score, plus a strip of action buttons placed directly above it. update()
 * rebuilds the table from whichever containers currently hold children, and shrinks both names by
 * one shared font scale so each fits beside its extras. The icon setters, setChat2 and getHeight
 * all call update, so the layout follows state changes. Scores are set directly or tweened on this
 * object, and the chat buttons open panels only while the header is collapsed.
 */
package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.panel.ChatEnter;
import com.talvemex.gamefunnel.panel.ChatShow;
import com.talvemex.gamefunnel.widget.Filter2;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Footer {

	/**
	 * Seconds an animated score change takes.
	 */
	public static final float SCORE_DURATION = 0.5f;

	/**
	 * score1/score2 are the values last written to the labels, while currScore1/currScore2 are the
	 * targets last passed to setScore, so the two differ while a score tween runs.
	 */
	public int score1 = 0;
	public int score2 = 0;
	public int currScore1 = 0;
	public int currScore2 = 0;

	/**
	 * Usable width, the app width minus a margin on each side, set only by resize; it is 0 before
	 * the first resize.
	 */
	private float width;

	/**
	 * When false, setScore1 and setScore2 return without changing anything.
	 */
	private boolean scoreEnabled = true;

	private UI ui;
	private Data data;
	private TweenManager tweens;
	private Game game;

	private Filter2 buttons;
	private Table content;
	private Label name1;
	private Label name2;
	private Label score1Label;
	private Label score2Label;
	private Container<Actor> icon1;
	private Container<Actor> icon2;
	private Container<Image> chat1;
	private Container<Image> chat2;

	private ChatEnter chatEnter;
	private ChatShow chatShow;

	public Footer (final UI ui, Main main, final Data data, final TweenManager tweens, Stage stage) {
		this.ui = ui;
		this.data = data;
		this.tweens = tweens;
		this.game = main.getGame();

		buttons = new Filter2(ui.getScreenStage(), ui, data, tweens, false, false, UI.MARGIN, UI.MARGIN);
		buttons.setX(UI.MARGIN);

		RoundedRectangle background = new RoundedRectangle(data.atlas);
		// Uses the header's closed alpha so the footer background matches the header.
		background.setColor(1, 1, 1, Header.CLOSED_ALPHA);

		content = new Table();
		content.pad(UI.MARGIN);
		content.background(background);

		// Names, scores, icons and chat buttons
		name1 = ui.createLabel("name1", UI.STYLE.BLACK_20_BOLD);
		name2 = ui.createLabel("name2", UI.STYLE.BLACK_20_BOLD);
		score1Label = ui.createLabel("score1", UI.STYLE.BLACK_20);
		score2Label = ui.createLabel("score2", UI.STYLE.BLACK_20);
		icon1 = new Container<Actor>();
		icon2 = new Container<Actor>();
		chat1 = new Container<Image>();
		chat2 = new Container<Image>();

		// Chat panels, then lay out content
		chatEnter = new ChatEnter(this, main, ui, data, tweens);
		chatShow = new ChatShow(ui, data);
		// The first layout gives content a height, which getHeight() on the next line needs to
		// place it fully off-screen.
		update();

		// Position content below screen
		content.setPosition(UI.MARGIN, -getHeight());

		stage.addActor(content);

		chat1.setTouchable(Touchable.enabled);
		chat1.pad(UI.MARGIN * 0.5f);
		chat1.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Reacts only when chat1 shows an icon and the header is collapsed; the entry
				// panel is reset so no earlier input carries over.
				if (chat1.hasChildren() && ui.getHeader().mode == Header.MODE.COLLAPSE) {
					ui.animateButton(chat1, true);
					chatEnter.reset();
					ui.showPanel(data.getString("chat.title"), chatEnter);
				}
			}
		});

		chat2.setTouchable(Touchable.enabled);
		chat2.pad(UI.MARGIN * 0.5f);
		chat2.addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				if (chat2.hasChildren() && ui.getHeader().mode == Header.MODE.COLLAPSE) {
					// With an empty opponent message only the button animation plays and no panel
					// opens.
					if (!game.chat2Message.isEmpty()) showChat();
					ui.animateButton(chat2, true);
				}
			}
		});
		// Starts with the inactive chat icon; setChat1 needs no update because chat1 is always in
		// the left group.
		setChat1(true, false);
	}

	/**
	 * Fills the chat panel with the opponent's icon and message, then stops the endless pulse from
	 * setChat2 and eases chat2's scale back to 1 over 0.25 s if it was mid-pulse.
	 */
	public void showChat () {
		chatShow.set(ui, data, game.chat2Icon, game.chat2Message);
		ui.showPanel(game.name2 + " " + data.getString("chat.says"), chatShow);
		tweens.killTarget(chat2);
		if (chat2.getScaleX() != 1) Tween.to(chat2, 2, 0.25f).target(1).start(tweens);
	}

	public void setLanguage (Data.LANGUAGE language) {
		if (chatEnter != null) chatEnter.setLanguage(language, data);
	}

	private void update () {
		// Rebuilds from scratch on every call, so rows follow the current has-children state of
		// each container.
		content.clearChildren();

		boolean hasIcon1 = icon1.hasChildren();
		boolean hasIcon2 = icon2.hasChildren();
		boolean hasChat2 = chat2.hasChildren();

		chat1.prefSize(15 * UI.DENSITY, 15 * UI.DENSITY);
		chat2.prefSize(15 * UI.DENSITY, 15 * UI.DENSITY);
		icon1.prefSize(19 * UI.DENSITY, 19 * UI.DENSITY);
		icon2.prefSize(19 * UI.DENSITY, 19 * UI.DENSITY);

		// Check if names are too long
		name1.setFontScale(1);
		name2.setFontScale(1);
		float name1Width = ui.textWidth(name1.getText().toString(), UI.STYLE.BLACK_20_BOLD);
		float name2Width = ui.textWidth(name2.getText().toString(), UI.STYLE.BLACK_20_BOLD);
		// Each name may use 48% of the width, minus the widgets on its side; chat1 is always
		// subtracted because chat1 is always laid out. Example with DENSITY 1, width 400 and an
		// icon: 192 - 15 - 19 = 158, so a 200-wide name gives scale 0.79, and the smaller of both
		// sides' scales is applied to both names.
		float maxSpace1 = width * 0.48f - chat1.getPrefWidth();
		if (hasIcon1) maxSpace1 -= icon1.getPrefWidth();
		float maxSpace2 = width * 0.48f;
		if (hasChat2) maxSpace2 -= chat2.getPrefWidth();
		if (hasIcon2) maxSpace2 -= icon2.getPrefWidth();
		float scale = Math.min(1, maxSpace1 / name1Width);
		scale = Math.min(scale, Math.min(1, maxSpace2 / name2Width));
		// A zero or negative scale is replaced by 1 so the names never shrink to nothing or flip.
		if (scale <= 0) scale = 1;
		name1.setFontScale(scale);
		name2.setFontScale(scale);

		// Add name to left side
		HorizontalGroup left = new HorizontalGroup();
		left.addActor(name1);
		left.addActor(chat1);

		// Add name to right side
		HorizontalGroup right = new HorizontalGroup();
		// The right side mirrors the left, so the chat icon sits before the name.
		if (hasChat2) right.addActor(chat2);
		right.addActor(name2);

		// Add scores to left footer
		HorizontalGroup leftFooter = new HorizontalGroup();
		leftFooter.space(UI.MARGIN);
		if (hasIcon1) leftFooter.addActor(icon1);
		leftFooter.addActor(score1Label);

		// Add scores to right footer
		HorizontalGroup rightFooter = new HorizontalGroup();
		rightFooter.space(UI.MARGIN);
		rightFooter.addActor(score2Label);
		if (hasIcon2) rightFooter.addActor(icon2);

		// Add to content
		content.add(left).expand().left();
		content.add(right).expand().right();
		content.row();
		content.add(leftFooter).expand().left();
		content.add(rightFooter).expand().right();

		// pack() computes the height from the rows, then the width is forced to the footer width.
		content.pack();
		content.setSize(width, content.getHeight());

		buttons.setSize(width, buttons.getHeight());
		buttons.pack();
	}

	public void setY (float y) {
		content.setY(y);
		// The button strip sits directly on top of the content table.
		buttons.setY(y + content.getHeight());
	}

	public float getY () {
		return content.getY();
	}

	public void resize (int appWidth, int appHeight) {
		// Does not call update, so name scaling follows the new width only on the next update.
		width = appWidth - UI.MARGIN * 2;
		content.setSize(width, content.getHeight());
		buttons.setSize(width, buttons.getHeight());
		buttons.pack();
	}

	public int getButtonCount () {
		return buttons.getButtonCount();
	}

	public float getHeight () {
		return getHeight(true);
	}

	public float getHeight (boolean includeButtons) {
		// Even this getter re-runs the layout. Without buttons, one margin is counted in place of
		// the strip's height.
		update();
		if (includeButtons)
			return content.getHeight() + (buttons.getButtonCount() > 0 ? buttons.getHeight() : UI.MARGIN);
		else
			return content.getHeight();
	}

	public void setName1 (String name1, boolean marked, int count) {
		this.name1.setFontScale(1);
		// marked takes priority over count; count 2 or 3 picks a different marker, and any other
		// count leaves the name plain. The scale resets to 1 until the next update refits it.
		this.name1.setText(marked ? name1 + " \u2020" : count == 2 ? name1 + " \u00B6" : count == 3 ? name1 + " \u00C5" : name1);
	}

	public void setName2 (String name2, boolean marked, int count) {
		this.name2.setFontScale(1);
		// Mirrors setName1 with the marker placed in front of the name.
		this.name2.setText(marked ? "\u2020 " + name2 : count == 2 ? "\u00B6 " + name2 : count == 3 ? "\u00C5 " + name2 : name2);
	}

	public void hideChat () {
		// Earlier tweens are killed first so the 0.1 s fade-out to 0 is not fought by the pulse.
		tweens.killTarget(chat1);
		tweens.killTarget(chat2);
		Tween.to(chat1, 10, 0.10f).target(0).start(tweens);
		Tween.to(chat2, 10, 0.10f).target(0).start(tweens);
	}

	public void setChat1 (boolean show, boolean active) {
		// Kills tweens and restores alpha and scale, undoing hideChat; active chooses between the
		// two icon regions.
		tweens.killTarget(chat1);
		chat1.getColor().a = 1;
		chat1.setScale(1);
		chat1.clearChildren();

		if (show) {
			Image chatIcon = new Image(data.atlas.findRegion(active ? "chat_active" : "chat_inactive"));
			chatIcon.setScaling(Scaling.fit);
			chat1.setActor(chatIcon);
		}
	}

	public void setChat2 (boolean show) {
		tweens.killTarget(chat2);
		chat2.getColor().a = 1;
		chat2.setScale(1);
		chat2.clearChildren();

		if (show) {
			Image chatIcon = new Image(data.atlas.findRegion("chat_active_opp"));
			chatIcon.setOrigin(Align.center);
			chatIcon.setScaling(Scaling.fit);

			chat2.setActor(chatIcon);
			chat2.pack();
			// With the origin at the container's bottom-right corner, the pulse grows away from
			// the name beside it.
			chat2.setOrigin(chat2.getWidth(), 0);

			// Pulses to 1.2 and back over 0.75 s each way, repeating forever with no delay.
			Tween.to(chat2, 2, 0.75f).ease(Sine.INOUT).target(1.2f).repeatYoyo(-1, 0).start(tweens);
		}
		// The right group holds chat2 only when it has a child, so the layout must be rebuilt.
		update();
	}

	public void setIcon1 (Actor actor) {
		icon1.clear();
		icon1.setActor(actor);
		update();
	}

	public void setIcon1 (String iconName, Color color) {
		icon1.clear();

		// An empty name leaves the container empty, so update drops the icon and gives its width
		// back to the name.
		if (!iconName.isEmpty()) {
			Image icon = new Image(ui.getRegion(iconName, "user"));
			icon.setColor(color);
			icon.setScaling(Scaling.fit);
			icon1.setActor(icon);
		}

		update();
	}

	public void setIcon2 (Actor actor) {
		icon2.clear();
		icon2.setActor(actor);
		update();
	}

	public void setIcon2 (String iconName, Color color) {
		icon2.clear();

		if (!iconName.isEmpty()) {
			Image icon = new Image(ui.getRegion(iconName, "user"));
			icon.setColor(color);
			icon.setScaling(Scaling.fit);
			icon2.setActor(icon);
		}

		update();
	}

	public void setScore1 (int value, boolean animate) {
		if (!scoreEnabled) return;
		// The target is stored at once; with animate, the tween carries the shown value there over
		// SCORE_DURATION.
		this.currScore1 = value;
		if (animate)
			Tween.to(Footer.this, 2, SCORE_DURATION).target(value).start(tweens);
		else
			updateScore1(value);
	}

	public void updateScore1 (int value) {
		this.score1 = value;
		// The label shows text built by the game logic from the value, not the raw number.
		score1Label.setText(game.getLogic().getScore1(value, game.getGameData(), game.index, this, game));
	}

	public void setScore2 (int value, boolean animate) {
		if (!scoreEnabled) return;
		this.currScore2 = value;
		if (animate)
			Tween.to(Footer.this, 3, SCORE_DURATION).target(value).start(tweens);
		else
			updateScore2(value);
	}

	public void updateScore2 (int value) {
		this.score2 = value;
		score2Label.setText(game.getLogic().getScore2(value, game.getGameData(), game.index, this, game));
	}

	public void enableScore (boolean enabled) {
		scoreEnabled = enabled;
		// Only hides the labels; updateScore1/updateScore2 still change their text.
		score1Label.setVisible(enabled);
		score2Label.setVisible(enabled);
	}

	public void addButton (Button button, Util.Callback callback, float width) {
		addButton(button, callback, width, true);
	}

	public void addButton (Button button, Util.Callback callback, float width, boolean show) {
		buttons.addButton(button, callback, width, show);
		// The strip is refitted to the footer width, and the whole screen is re-laid out because
		// the footer height may have changed.
		buttons.setSize(this.width, buttons.getHeight());
		buttons.pack();
		ui.resizeScreen(UI.getAppWidth(), UI.getAppHeight(), false);
	}

	public void removeButton (Button button) {
		removeButton(button, null);
	}

	public void removeButton (Button button, Util.Callback callback) {
		buttons.removeButton(button, callback);
		// Like addButton, this re-lays out the screen, but it does not reset the strip's width
		// first.
		buttons.pack();
		ui.resizeScreen(UI.getAppWidth(), UI.getAppHeight(), false);
	}

	public void clearButtons () {
		buttons.clearButtons();
	}

	public void showButton (Button button) {
		buttons.showButton(button, null);
	}

	public void removeButtons () {
		buttons.removeAllButtons();
	}

	public float getButtonsHeight () {
		// Returns the strip's own height even when it has no buttons, unlike getHeight(true).
		return buttons.getHeight();
	}

	public Filter2 getButtons () {
		return buttons;
	}
}
