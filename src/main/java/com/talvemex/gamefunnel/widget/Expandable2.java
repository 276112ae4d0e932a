/*
 * Stacks content tables as rows of a Table, each wrapped in a Section that collapses and expands
 * with an animated height. Expanding or collapsing kills that section's running tweens and starts
 * new ones on the section and on its content in the shared TweenManager. It also marks the section
 * as animating and clips the content. The shared end callback then restores touch or hides the
 * content, and removes the clip. layout writes each section's expand factor into its cell's height
 * and top padding, and keeps invalidating while sections animate and for a few passes afterwards.
 */
package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.talvemex.gamefunnel.UI;

public class Expandable2 extends Table
{
	public class Section
	{
		/**
		 * Cell returned by add in addSection; updateHeight rewrites its height and top padding on
		 * every layout.
		 */
		public Cell<Table> cell;
		public boolean expanded = true;
		/**
		 * Factor from 0 (collapsed) to 1 (expanded) that updateHeight applies; the section tween
		 * moves it toward its target.
		 */
		public float expand = 1;
		public float padding = 0;
		public Table content;

		private Expandable2 expandable;

		public Section(Table content, Expandable2 expandable)
		{
			this.content = content;
			this.expandable = expandable;
		}

		/**
		 * Touch is not re-enabled here; it stays disabled until onAnimateEnd fires, so clicks
		 * during the grow are ignored.
		 */
		public void expand()
		{
			expanded = true;

			content.setClip(true);

			// Killing both targets first lets a toggle in mid-animation reverse from the current
			// values instead of two tweens competing.
			tweens.killTarget(this);
			tweens.killTarget(content);

			content.setVisible(true);
			expandable.setAnimating(this);

			// The section is carried as user data so the shared callback knows which section
			// finished.
			Tween.to(this, 1, 0.5f)
				.ease(Quint.OUT)
				.target(1)
				.setUserData(this)
				.setCallback(onAnimateEnd)
				.start(tweens);

			Tween.to(content, 10, 0.25f)
				.target(1)
				.ease(Quint.OUT)
				.start(tweens);

			content.invalidateHierarchy();
		}

		public void collapse()
		{
			expanded = false;

			tweens.killTarget(this);
			tweens.killTarget(content);

			content.setClip(true);
			// Input is cut as soon as a collapse starts, unlike expand, which waits for the tween
			// to end.
			content.setTouchable(Touchable.disabled);

			expandable.setAnimating(this);

			Tween.to(this, 1, 0.5f)
				.ease(Quint.OUT)
				.setUserData(this)
				.setCallback(onAnimateEnd)
				.target(0)
				.start(tweens);

			Tween.to(content, 10, 0.25f)
				.target(0)
				.ease(Quint.OUT)
				.start(tweens);

			content.invalidateHierarchy();
		}

		public void updateHeight()
		{
			// Shrink section based on expansion.
			cell.height(content.getPrefHeight() * expand);
			cell.padTop(padding * expand);
		}
	}

	private float animate = 0;
	private TweenManager tweens;
	private Array<Section> sections;
	private Array<Section> animating;
	private TweenCallback onAnimateEnd;

	public Expandable2(TweenManager tweens)
	{
		this.tweens = tweens;

		sections = new Array<Section>();
		animating = new Array<Section>();

		onAnimateEnd = new TweenCallback() {
			public void onEvent(int type, BaseTween<?> source)
			{
				Section section = (Section) source.getUserData();

				unsetAnimating(section);

				if (section.expanded)
				{
					// Renable touch.
					section.content.setTouchable(Touchable.enabled);
				}
				else
				{
					// Hide content after animation is complete.
					section.content.setVisible(false);
				}

				section.content.setClip(false);

				// Forces ten further layout passes, so the final sizes settle after the tween
				// stops.
				animate = 10;
			}
		};

		pad(UI.MARGIN);
	}

	@Override
	public void layout()
	{
		// Cell values set below take effect on a later pass, which the invalidations that follow
		// trigger.
		super.layout();

		// Update all section heights.
		for (Section section: sections)
			section.updateHeight();

		// Invalidate any animating sections.
		for (Section section: animating)
			section.content.invalidateHierarchy();

		// Keep relayouting for a few more passes after an animation ends.
		if (animate > 0)
		{
			--animate;
			invalidateHierarchy();
		}
	}

	public Section getSection(int index)
	{
		// Array.get throws for an index outside the list, so the null checks in the Section
		// overloads only catch a null passed in directly.
		return sections.get(index);
	}

	public Section addSection(Table content, boolean collapsed, float padding)
	{
		Section section = new Section(content, this);

		sections.add(section);

		section.cell = add(content).grow();

		if (padding > 0)
		{
			section.cell.padTop(padding);
			section.padding = padding;
		}

		row();

		// The collapsed start state matches the end of a collapse tween, set directly without
		// animating.
		if (collapsed)
		{
			section.expand = 0;
			section.expanded = false;
			section.cell.padTop(0);
			section.content.getColor().a = 0;
			section.content.setTouchable(Touchable.disabled);
			section.content.setVisible(false);
		}
		else
		{
			section.content.setTouchable(Touchable.enabled);
		}

		return section;
	}

	public void toggleSection(int index)
	{
		toggleSection(getSection(index));
	}

	public void toggleSection(Section section)
	{
		if (section != null)
		{
			if (section.expanded)
				section.collapse();
			else
				section.expand();

			section.content.invalidateHierarchy();
		}
	}

	public void expandSection(int index)
	{
		expandSection(getSection(index));
	}

	public void expandSection(Section section)
	{
		if (section != null)
			section.expand();
	}

	public void collapseSection(int index)
	{
		collapseSection(getSection(index));
	}

	public void collapseSection(Section section)
	{
		if (section != null)
			section.collapse();
	}

	/**
	 * The identity check keeps each section listed once even when it is toggled repeatedly
	 * mid-animation.
	 */
	private void setAnimating(Section section)
	{
		if (!animating.contains(section, true))
			animating.add(section);
	}

	private void unsetAnimating(Section section)
	{
		animating.removeValue(section, true);
	}
}
