/*
 * Builds the form for leaving a game: six mutually exclusive reason switches, an optional block
 * switch and an optional report switch, with text areas that unfold for extra detail. The reason
 * switches share one listener pattern that turns off every other switch and opens or closes the
 * bug description under reason index 4. The confirm button validates the form and reopens a fresh
 * copy of this panel after each error. On success it collapses the header and passes a JSON object
 * of the choices to the ad-reward screen. The fields hold the widgets that these listeners and the
 * confirm handler read after construction.
 */
package com.talvemex.gamefunnel.panel;

import static com.talvemex.gamefunnel.UI.MARGIN;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.SCREEN;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

public class QuitGame extends Panel {

	/**
	 * Indexed by reason, 0 to 5. The loop fills all six slots before any listener can run, so a
	 * listener may read every slot.
	 */
	private SlideButton[] reasonButtons;
	/**
	 * reportTextArea stays null when showReport is false; bugTextArea is always built by the loop
	 * at index 4.
	 */
	private TextArea bugTextArea, reportTextArea;
	private Expandable2 bugExpandable, reportExpandable;
	
	public QuitGame(final UI ui, final Data data, final String username, final String gameType, final String gameId, final boolean showBlock, final boolean showReport) {
		super(ui, data, null, null);
		
		TweenManager tweenManager = ui.getMain().getTweenManager();
		
		add(ui.createLabel(data.getString("stop_game.content"), STYLE.BLACK_15, true)).colspan(2).grow().padLeft(UI.MARGIN).padRight(UI.MARGIN);
		row();

		Table reportSuggestionTable = new Table();
		// This one background instance is shared by the suggestion table, the bug expandable, the
		// plain reason rows, the block table and the report expandable.
		RoundedRectangle background = new RoundedRectangle(data.atlas);
		background.setColor(0, 0, 0, 0.05f);
		reportSuggestionTable.pad(MARGIN);
		reportSuggestionTable.background(background);
		
		reportSuggestionTable.add(ui.createLabel(data.getString("stop_game.content2"), STYLE.BLACK_15_BOLD, true)).grow();
		reportSuggestionTable.row();
		
		Label hintLabel = ui.createLabel(data.getString("stop_game.content3"), STYLE.BLACK_10, true);
		hintLabel.getColor().a = 0.5f;
		reportSuggestionTable.add(hintLabel).grow().padBottom(MARGIN).padTop(MARGIN * 0.25f);
		reportSuggestionTable.row();
		
		reasonButtons = new SlideButton[6];
		
		// Index 4 is built inside an Expandable2 whose first section is the reason row and whose
		// second section is the bug description; the other indices are plain rows. Label keys are
		// one-based, so index 2 reads stop_game.reason3.
		for (int i = 0; i < 6; ++i) {
			if (i == 4) {
				bugExpandable = new Expandable2(tweenManager);
				bugExpandable.pad(MARGIN * 0.5f);
				bugExpandable.background(background);
				
				Table reasonTable = new Table();

				SlideButton slideButton = new SlideButton(data, tweenManager, false);
				final SlideButton finalSlideButton = slideButton;
				// Only one reason can be active; the bug reason (index 4) shows a description field
				slideButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Every other switch that is on gets toggled off, so at most one reason
						// stays on. The check at j == 4 runs after that switch may have been
						// turned off in the same pass. So picking index 1 while index 4 was on
						// collapses the bug section, and turning index 4 on clears old text before
						// expanding.
						for (int j = 0; j < 6; j++) {
							SlideButton slideButton2 = reasonButtons[j];
							if (slideButton2 != finalSlideButton && slideButton2.getEnabled()) slideButton2.toggle();
							
							if (j == 4) {
								if (slideButton2.getEnabled()) {
									bugTextArea.setText("");
									bugExpandable.expandSection(1);
								} else {
									bugExpandable.collapseSection(1);
								}
							}
						}
					}
				});
				reasonButtons[i] = slideButton;

				reasonTable.add(ui.createLabel(data.getString("stop_game.reason" + (i + 1)), STYLE.BLACK_15, true)).growX().padRight(MARGIN);
				reasonTable.add(slideButton);
				// This row is section 0; expandSection(1) and collapseSection(1) in the listeners
				// target the description table added below.
				bugExpandable.addSection(reasonTable, false, 0);

				Table bugReasonTable = new Table();
				Label label = ui.createLabel(data.getString("stop_game.bug_info"), STYLE.BLACK_10, true);
				label.getColor().a = 0.5f;
				bugReasonTable.add(label).growX().padBottom(MARGIN * 0.25f);
				bugReasonTable.row();
				
				TextFieldStyle textStyle = new TextFieldStyle();
				RoundedRectangle backgroundRect = new RoundedRectangle(data.atlas);
				backgroundRect.setColor(0, 0, 0, 0.1f);
				backgroundRect.setPadding(MARGIN * 0.5f, MARGIN * 0.5f, 0, MARGIN * 0.5f);
				BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
				textStyle.background = backgroundRect;
				textStyle.font = font;
				textStyle.fontColor = Color.BLACK;
				textStyle.messageFontColor = Color.BLACK;

				Sprite sprite = data.atlas.createSprite("solid");
				sprite.setColor(new Color(0, 0, 0, 0.25f));
				textStyle.selection = new SpriteDrawable(sprite);

				sprite = data.atlas.createSprite("solid");
				sprite.setColor(Color.BLACK);
				textStyle.cursor = new SpriteDrawable(sprite);

				bugTextArea = new TextArea("", textStyle);
				bugTextArea.setMessageText(data.getString("stop_game.bug"));
				// Descriptions are capped at 1000 characters, and the area is four font line
				// heights tall.
				bugTextArea.setMaxLength(1000);

				bugReasonTable.row();
				bugReasonTable.add(bugTextArea).expandX().fill().height(font.getLineHeight() * 4);
				bugExpandable.addSection(bugReasonTable, true, 0);
				
				reportSuggestionTable.add(bugExpandable).growX().padTop(MARGIN * 0.25f);
				reportSuggestionTable.row();
			} else {
				Table reasonTable = new Table();
				reasonTable.background(background);
				
				SlideButton slideButton = new SlideButton(data, tweenManager, false);
				final SlideButton finalSlideButton = slideButton;
				// Same logic as the bug row's listener. bugTextArea and bugExpandable are read at
				// click time, so they are set even though this listener is created for indices 0
				// to 3 before index 4 is built.
				slideButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						for (int j = 0; j < 6; j++) {
							SlideButton slideButton2 = reasonButtons[j];
							if (slideButton2 != finalSlideButton && slideButton2.getEnabled()) slideButton2.toggle();
							if (j == 4) {
								if (slideButton2.getEnabled()) {
									bugTextArea.setText("");
									bugExpandable.expandSection(1);
								} else {
									bugExpandable.collapseSection(1);
								}
							}
						}
					}
				});
				reasonButtons[i] = slideButton;

				reasonTable.add(ui.createLabel(data.getString("stop_game.reason" + (i + 1)), STYLE.BLACK_15, true)).growX().padRight(MARGIN);
				reasonTable.add(slideButton);
				
				reportSuggestionTable.add(reasonTable).growX().padTop(MARGIN * 0.25f);
				reportSuggestionTable.row();
			}
		}
		
		add(reportSuggestionTable).colspan(2).padTop(MARGIN * 2).grow();
		row();
		
		// Created even when showBlock is false so the confirm handler can read it; the block flag
		// that is sent is also gated on showBlock.
		SlideButton blockSlideButton = new SlideButton(data, tweenManager, false);
		if (showBlock) {
			Table blockTable = new Table();

			blockTable.pad(MARGIN);
			blockTable.background(background);
			
			// An empty username is replaced by the stop_game.this_player text in the %1 slot.
			blockTable.add(ui.createLabel(data.getString("stop_game.block").replace("%1", username.isEmpty() ? data.getString("stop_game.this_player") : username), STYLE.BLACK_15_BOLD, true)).grow();
			blockTable.add(blockSlideButton).padLeft(MARGIN).top().padRight(MARGIN * 0.5f);
			blockTable.row();
			Label label = ui.createLabel(data.getString("stop_game.block2"), STYLE.BLACK_10, true);
			label.getColor().a = 0.5f;
			blockTable.add(label).grow().padTop(MARGIN * 0.25f);

			add(blockTable).colspan(2).padTop(MARGIN).grow();
			row();
		}

		SlideButton reportSlideButton = new SlideButton(data, tweenManager, false);
		// Turning the report switch on clears the report text and expands section 1. This switch
		// is placed on screen, inside reportExpandable, only when showReport is true.
		reportSlideButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (reportSlideButton.getEnabled()) {
					reportTextArea.setText("");
					reportExpandable.expandSection(1);
				} else {
					reportExpandable.collapseSection(1);
				}
			}
		});

		if (showReport) {
			reportExpandable = new Expandable2(tweenManager);
			reportExpandable.pad(MARGIN);
			reportExpandable.background(background);

			Table reportTable = new Table();
			reportTable.add(ui.createLabel(data.getString("stop_game.report").replace("%1", username.isEmpty() ? data.getString("stop_game.this_player") : username), STYLE.BLACK_15_BOLD, true)).grow();
			reportTable.add(reportSlideButton).padLeft(MARGIN).top().padRight(MARGIN * 0.5f);
			reportTable.row();
			Label label = ui.createLabel(data.getString("stop_game.report2"), STYLE.BLACK_10, true);
			label.getColor().a = 0.5f;
			reportTable.add(label).grow().padTop(MARGIN * 0.25f);
			reportExpandable.addSection(reportTable, false, 0);

			Table reportTextTable = new Table();

			TextFieldStyle textStyle = new TextFieldStyle();
			RoundedRectangle backgroundRect = new RoundedRectangle(data.atlas);
			backgroundRect.setColor(0, 0, 0, 0.1f);
			backgroundRect.setPadding(MARGIN * 0.5f, MARGIN * 0.5f, 0, MARGIN * 0.5f);
			BitmapFont font = data.assets.get("regular15.ttf", BitmapFont.class);
			textStyle.background = backgroundRect;
			textStyle.font = font;
			textStyle.fontColor = Color.BLACK;
			textStyle.messageFontColor = Color.BLACK;

			Sprite sprite = data.atlas.createSprite("solid");
			sprite.setColor(new Color(0, 0, 0, 0.25f));
			textStyle.selection = new SpriteDrawable(sprite);

			sprite = data.atlas.createSprite("solid");
			sprite.setColor(Color.BLACK);
			textStyle.cursor = new SpriteDrawable(sprite);

			reportTextArea = new TextArea("", textStyle);
			reportTextArea.setMessageText(data.getString("stop_game.report_reason"));
			reportTextArea.setMaxLength(1000);

			reportTextTable.add(reportTextArea).expandX().fill().height(font.getLineHeight() * 4).padTop(MARGIN * 0.5f);
			reportExpandable.addSection(reportTextTable, true, 0);
			
			add(reportExpandable).colspan(2).padTop(MARGIN).grow();
			row();
		}

		TextButton yesButton = ui.createTextButton(data.getString("stop_game.btn"), STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Takes the first enabled reason, or -1 if none; the reason listeners keep at most
				// one on.
				int selectedReasonIndex = -1;
				for (int i = 0; i < 6; ++i) {
					if (reasonButtons[i].getEnabled()) {
						selectedReasonIndex = i;
						break;
					}
				}
				// Checks run in order: no reason, report on with empty text, then bug reason with
				// an empty description. Each error's callback clears the open panel's close
				// callback and shows a new QuitGame with the same arguments, so the form is
				// rebuilt rather than keeping the entered values.
				if (selectedReasonIndex == -1) {
					ui.showError(data.getString("stop_game.error_reason"), true, new Util.Callback() {
						@Override
						public void callback() {
							Panel openedPanel = ui.getHeader().getPanel();
							if (openedPanel != null) openedPanel.setOnClose(null);
							ui.showPanel(data.getString("stop_game.title"), new QuitGame(ui, data, username, gameType, gameId, showBlock, showReport));
						}
					});
				} else if (reportSlideButton.getEnabled() && reportTextArea.getText().isEmpty()) {
					ui.showError(data.getString("stop_game.error_report"), true, new Util.Callback() {
						@Override
						public void callback() {
							Panel openedPanel = ui.getHeader().getPanel();
							if (openedPanel != null) openedPanel.setOnClose(null);
							ui.showPanel(data.getString("stop_game.title"), new QuitGame(ui, data, username, gameType, gameId, showBlock, showReport));
						}
					});
				} else if (selectedReasonIndex == 4 && bugTextArea.getText().isEmpty()) {
					ui.showError(data.getString("stop_game.error_bug"), true, new Util.Callback() {
						@Override
						public void callback() {
							Panel openedPanel = ui.getHeader().getPanel();
							if (openedPanel != null) openedPanel.setOnClose(null);
							ui.showPanel(data.getString("stop_game.title"), new QuitGame(ui, data, username, gameType, gameId, showBlock, showReport));
						}
					});
				} else {
					// Copied into a final local so the nested anonymous classes can capture it.
					final int finalReason = selectedReasonIndex;
					ui.showConfirm(data.getString("stop_game.title"), data.getString("stop_game.info"), new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							ui.getHeader().collapse(new Util.Callback() {
								@Override
								public void callback() {
									// Payload for the ad-reward screen. reason is the zero-based
									// index, and description is added only for index 4. block
									// needs both showBlock and its switch, and reportReason falls
									// back to an empty string when no report area was built.
									JsonValue params = new JsonValue(JsonValue.ValueType.object);
									params.addChild("id", new JsonValue(gameId));
									params.addChild("reason", new JsonValue(finalReason));
									if (finalReason == 4) {
										params.addChild("description", new JsonValue(bugTextArea.getText()));
									}
									params.addChild("block", new JsonValue(showBlock && blockSlideButton.getEnabled()));
									params.addChild("report", new JsonValue(reportSlideButton.getEnabled()));
									params.addChild("reportReason", new JsonValue(reportTextArea != null ? reportTextArea.getText() : ""));
									params.addChild("username", new JsonValue(username));
									params.addChild("gameType", new JsonValue(gameType));
									ui.setScreen(SCREEN.ADREWARD, null, false, null, params);
								}
							});
						}
					}, null, true, "stop_game.btn_watch", "cancel");
				}
			}
		});
		TextButton noButton = ui.createTextButton(data.getString("cancel"), STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Cancel only collapses the header, with no callback.
				ui.getHeader().collapse();
			}
		});

		// The two buttons share the last row side by side; the rows above use colspan(2) to span
		// both columns.
		add(yesButton).grow().space(MARGIN);
		add(noButton).grow().space(MARGIN);

		padBottom(getPadBottom());
	}

}
