/*
 * Shows a horizontal strip of buttons in a scroll pane, with an optional rounded background and a
 * more-button at the right edge. The widget itself draws nothing. show adds the container and the
 * more-button straight to the stage, and layout and positionChanged copy this widget's bounds onto
 * them. On every act the scroll pane checks whether the buttons overflow, sets the mask,
 * overscroll and more-button visibility to match, and tweens the more-button as the scroll
 * position reaches or leaves the left edge. With select on, clicking a button restyles all buttons
 * and scrolls to the clicked one.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;

public class Filter extends Widget
{
	/**
	 * When false, buttons get no select listener and setSelected returns at once.
	 */
	private boolean select;
	/**
	 * Scroll position from the previous act; only a crossing of zero starts a tween.
	 */
	private float prevScrollX = 0;
	private boolean moreEnabled = false;

	/**
	 * Running tween on moreBtn, kept so a new tween or a non-overflow check can cancel it first.
	 */
	private Tween moreTween;
	private Stage stage;
	private UI ui;
	private Array<Button> buttons;
	private TweenManager tweens;
	private ClickListener selectListener;
	private MoreButton moreBtn;
	private MaskScrollPane scroller;
	private Container<ScrollPane> container;
	private Table content;

	public Filter(Stage stage, final UI ui, final Data data, boolean rounded, final boolean select, Button[] buttonList)
	{
		this.stage = stage;
		this.ui = ui;

		this.select = select;

		buttons = new Array<Button>();
		tweens = ui.getMain().getTweenManager();

		container = new Container<ScrollPane>();

		if (rounded)
		{
			RoundedRectangle bg = new RoundedRectangle(data.atlas);
			bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);
			container.background(bg);
		}

		content = new Table();
		content.align(Align.center);

		selectListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				Actor target = event.getTarget();
				setSelected((Button) target);
			}
		};

		if (buttonList != null)
			for (Button button: buttonList)
				addButton(button);

		moreBtn = ui.createMoreButton(MoreButton.COLOR.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// Clicks are ignored when nothing overflows or while the button's colour alpha is
				// below 1.
				if (!moreEnabled || moreBtn.getColor().a < 1)
					return;

				ui.showMessage(data.getString("slider_more.title"), data.getString("slider_more.content"));
			}
		});

		scroller = new MaskScrollPane(content, ui.getMain())
		{
			@Override
			public void act(float delta)
			{
				super.act(delta);

				checkMore();

				if (!moreEnabled)
					return;

				float scrollX = scroller.getScrollX();

				// For example, scrolling from 0 to 5 calls hideMore once, and returning from 5 to
				// 0 calls showMore; a steady position starts nothing.
				if (scrollX <= 0 && prevScrollX > 0)
					showMore(); // Show more
				else if (scrollX > 0 && prevScrollX <= 0)
					hideMore(); // Hide more

				prevScrollX = scrollX;
			}
		};

		scroller.setScrollingDisabled(false, true);

		container.setActor(scroller);
		container.fill();

		// Shows itself only when built with buttons; an empty filter needs an explicit show call.
		if (buttons.size > 0)
			show();
	}

	private void checkMore()
	{
		// Allow one pixel of tolerance before the content counts as overflowing.
		if (content.getWidth() <= scroller.getWidth() + 1)
		{
			if (moreTween != null)
			{
				tweens.killTarget(moreBtn, 10);
				moreTween = null;
			}

			moreEnabled = false;

			scroller.setMask(0, 0, 0);
			scroller.setOverscroll(false, false);
		}
		else
		{
			moreEnabled = true;

			// Overflowing content gets the pane's mask and horizontal overscroll; content that
			// fits has both turned off.
			scroller.setMask(UI.CORNER_RADIUS, 0, 0);
			scroller.setOverscroll(true, false);
		}

		moreBtn.setVisible(moreEnabled);
	}

	private void showMore()
	{
		if (!moreEnabled)
			return;

		if (moreTween != null)
		{
			tweens.killTarget(moreBtn, 10);
			moreTween = null;
		}

		moreTween = Tween.to(moreBtn, 10, 0.1f)
				.target(1)
				.start(tweens);
	}

	private void hideMore()
	{
		if (moreTween != null)
		{
			tweens.killTarget(moreBtn, 10);
			moreTween = null;
		}

		moreTween = Tween.to(moreBtn, 10, 0.1f)
			.target(0)
			.start(tweens);
	}

	public void show()
	{
		stage.addActor(container);

		// Add as highest z-order.
		stage.addActor(moreBtn);
	}

	public void hide()
	{
		container.remove();
		moreBtn.remove();
	}

	public void addButton(Button button)
	{
		buttons.add(button);
		updateButtons();
	}

	public void removeButton(Button button)
	{
		buttons.removeValue(button, true);
		updateButtons();
	}

	public void clearButtons()
	{
		buttons.clear();
		updateButtons();
	}

	private void updateButtons()
	{
		// Rebuilds the whole row on each change, so the order of buttons is the order on screen.
		content.clear();

		for (Button button: buttons)
		{
			content.add(button).grow().space(UI.MARGIN);

			if (select)
				button.addListener(selectListener);

			button.setTouchable(Touchable.enabled);
		}
	}

	public int getButtonCount()
	{
		return buttons.size;
	}

	public void setSelected(Button newButton)
	{
		if (!select)
			return;

		for (Button button: buttons)
		{
			// Only the new button gets BLACK and all others get BLACK_15; a button not in the list
			// leaves every button at BLACK_15.
			button.setStyle(ui.getButtonStyle(button == newButton
					? UI.STYLE.BLACK
					: UI.STYLE.BLACK_15));
		}

		// Stops any fling first, so remaining momentum does not carry the pane away from the
		// scrollTo target.
		scroller.setVelocityX(0);
		scroller.scrollTo(newButton.getX(),
				newButton.getY(),
				newButton.getWidth(),
				newButton.getHeight(),
				true,
				true);
	}

	@Override
	public void layout()
	{
		container.setPosition(getX(), getY());
		container.setSize(getWidth(), getHeight());
		pack();

		scroller.setSize(getWidth(), getHeight());

		moreBtn.setHeight(getHeight());
		// The more-button is a quarter as wide as the strip is tall: a 40-tall strip gives a
		// 10-wide button flush with the right edge.
		moreBtn.setWidth(getHeight() * 0.25f);
		moreBtn.setPosition(getX() + getWidth() - moreBtn.getWidth(), getY());
	}

	@Override
	protected void positionChanged()
	{
		super.positionChanged();

		container.setPosition(getX(), getY());
		moreBtn.setPosition(getX() + getWidth() - moreBtn.getWidth(), getY());
	}

	@Override
	public float getHeight()
	{
		// Height comes from the container's preferred height rather than the size set on the
		// widget, so the pref and max height getters report it too.
		return container.getPrefHeight();
	}

	@Override
	public float getPrefWidth()
	{
		// Preferred and max width echo the current width, leaving the width choice to the parent
		// layout.
		return this.getWidth();
	}

	@Override
	public float getPrefHeight()
	{
		return this.getHeight();
	}

	@Override
	public float getMaxWidth()
	{
		return this.getWidth();
	}

	@Override
	public float getMaxHeight()
	{
		return this.getHeight();
	}

	/**
	 * Detaches the stage actors just as hide does, so a later show call can add them again.
	 */
	public void dispose()
	{
		container.remove();
		moreBtn.remove();
	}
}
