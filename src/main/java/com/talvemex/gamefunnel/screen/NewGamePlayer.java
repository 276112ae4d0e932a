/*
 * Lets the user challenge one player by username, through a scrolling list of friends with slide
 * toggles above an input row that holds a username field and a Next button. init builds the layout
 * and listeners, and prepare fetches the friend usernames and fills the list (or an empty-state
 * picture and label) before calling back. The shared state is sliderButtons plus each button's
 * SliderButtonData (row background and username). Enabling a toggle writes its name into the field
 * and switches other enabled toggles off, while typing enables only the toggles whose stored name
 * matches the text. Next sends the name with the game type and vars from initData to the
 * challenges API and, on result code 1, goes back to the new-game screen.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.InputField;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

public class NewGamePlayer extends Screen
{
	private Table content;
	private VerticalGroup friends;
	private ScrollPane friendsScroller;
	private InputField usernameInput;
	private JsonValue initData;
	private Array<SlideButton> sliderButtons;
		
	/**
	 * Set as each slide button's user object, so listeners can reach the row background to fade
	 * and the username the button stands for.
	 */
	private class SliderButtonData
	{
		public RoundedRectangle bg;
		public String username;
		
		public SliderButtonData(RoundedRectangle bg, String username)
		{
			this.bg = bg;
			this.username = username;
		}
	}

	@Override
	public void init(final Main main, final UI ui, final Stage stage, final Data data, TweenManager manager, JsonValue initData)
	{
		super.init(main, ui, stage, data, manager, initData);
		id = UI.SCREEN.NEWGAMEPLAYER;
		title = "newgameplayer.title";
		prevId = UI.SCREEN.NEWGAME;
		
		// Kept for the Next handler, which reads "game" and "vars" from it when building the
		// request.
		this.initData = initData;
		
		RoundedRectangle bg = new RoundedRectangle(data.atlas);
		bg.setColor(1.0f, 1.0f, 1.0f, Header.CLOSED_ALPHA);
		
		content = new Table();
		stage.addActor(content);
		
		friends = new VerticalGroup();
		friends.center().expand().fill().space(UI.MARGIN);
		friendsScroller = ui.createScrollpane(friends);
		// Disables horizontal scrolling and keeps vertical scrolling, so the list only scrolls up
		// and down.
		friendsScroller.setScrollingDisabled(true, false);
		content.add(friendsScroller).grow();
		
		Table inputRow = new Table();
		inputRow.pad(UI.MARGIN);
		inputRow.background(bg);
		
		RoundedRectangle textfieldBg = new RoundedRectangle(data.atlas);
		textfieldBg.setColor(0.0f, 0.0f, 0.0f, 0.3f);
		textfieldBg.setPadding(UI.MARGIN * 0.5f);
		
		usernameInput = new InputField(data, ui, textfieldBg, data.getString("username"), Color.BLACK, false, false, 12);
		inputRow.add(usernameInput).growX();
		
		// Keep the slide buttons in sync with the typed username
		usernameInput.addListener(new ChangeListener()
		{
			@Override
			public void changed(ChangeEvent event, Actor actor)
			{
				// sliderButtons stays null until prepare gets at least one friend, so typing
				// before then, or with no friends, leaves every toggle alone.
				if (sliderButtons != null)
				{
					for (SlideButton slideButton : sliderButtons)
					{
						SliderButtonData btnData = (SliderButtonData)slideButton.getUserObject();
						
						// The match is exact and case-sensitive, so typing "ann" does not enable a
						// toggle for "Ann". toggle() is only called when the state must change, so
						// repeated change events do not flip a button back and forth.
						if (btnData.username.equals(usernameInput.getText()))
						{
							if (!slideButton.getEnabled())
							{
								slideButton.toggle();
								Tween.to(btnData.bg, 1, 0.075f).target(1.0f).start(ui.getMain().getTweenManager());
							}
						}
						else
						{
							if (slideButton.getEnabled())
							{
								slideButton.toggle();
								Tween.to(btnData.bg, 1, 0.075f).target(Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());
							}
						}
					}
				}
			}
		});
		
		TextButton nextBtn = ui.createTextButton(data.getString("next"), UI.STYLE.BLACK, null);
		inputRow.add(nextBtn).padLeft(UI.MARGIN);
		
		nextBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				String username = usernameInput.getText();
				
				// Only an empty string is rejected here; text made only of spaces is still sent.
				if (username.isEmpty())
				{
					ui.showError(data.getString("newgameplayer.empty_username"));
					return;
				}
				
				JsonValue json = new JsonValue(JsonValue.ValueType.object);
				json.addChild("username", new JsonValue(username));
				json.addChild("type", new JsonValue(initData.getString("game")));
				json.addChild("vars", initData.get("vars"));
				
				data.api("challenges/player", json, false, new Data.ApiResponseListener()
				{
					@Override
					public void onResponse(int resultCode, JsonValue response)
					{
						// Code 1 counts as success, and codes 24 and 2 get their own messages.
						// Every other code shows the generic error.
						if (resultCode == 1)
						{
							JsonValue screenData = new JsonValue(JsonValue.ValueType.object);
							// The new-game screen receives type 2 in its init data, and the
							// success message is shown from the setScreen callback.
							screenData.addChild("type", new JsonValue(2L));
							
							ui.setScreen(UI.SCREEN.NEWGAME, new Util.Callback()
							{
								@Override
								public void callback()
								{
									ui.showMessage(data.getString("message_success"), data.getString("newgameplayer.success"));
								}
							}, false, null, screenData);
						}
						else if (resultCode == 24)
						{
							ui.showError(data.getString("newgameplayer.challenge_disabled"));
						}
						else if (resultCode == 2)
						{
							ui.showError(data.getString("error.login_fail_username.content"));
						}
						else
						{
							ui.showError(data.getString("newgameplayer.error"));
						}
					}
				});
			}
		});
		
		content.row();
		content.add(inputRow).growX().padTop(UI.MARGIN);
	}

	@Override
	public void prepare(final Util.Callback callback)
	{
		data.api("friends/usernames", null, false, new Data.ApiResponseListener()
		{
			@Override
			public void onResponse(int resultCode, JsonValue response)
			{
				if (resultCode == 1)
				{
					// Removes earlier rows, so a second prepare does not stack a duplicate list.
					friends.clearChildren();
					
					String[] friendsArr = response.get("friends").asStringArray();
					
					if (friendsArr.length > 0)
					{
						// Must exist before createPlayer runs, because createPlayer registers its
						// button only when this array is non-null.
						sliderButtons = new Array<SlideButton>(friendsArr.length);
						// The icon fits inside the header's closed height less a margin on each
						// side.
						float iconWidth = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
						
						for (int i = 0; i < friendsArr.length; i++)
						{
							Table item = createPlayer(iconWidth, friendsArr[i]);
							friends.addActor(item);
						}
					}
					else
					{
						Table emptyTable = new Table();
						
						// The image takes 40% of the usable width; for example, an app width of
						// 400 and a margin of 10 give (400 - 20) * 0.4 = 152 per side.
						float imageSize = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;
						Image emptyImage = new Image(data.atlas2.findRegion("users_large"));
						Container imageContainer = new Container();
						imageContainer.prefSize(imageSize, imageSize);
						emptyImage.setScaling(Scaling.fit);
						emptyImage.getColor().a = 0.4f;
						imageContainer.setActor(emptyImage);
						
						Label empty = ui.createLabel(data.getString("newgameplayer.no_friends"), UI.STYLE.BLACK_15, true);
						empty.getColor().a = 0.5f;
						empty.setAlignment(Align.center);
						
						emptyTable.add(imageContainer).grow();
						emptyTable.row();
						emptyTable.add(empty).grow().padTop(UI.MARGIN);
						
						friends.addActor(emptyTable);
						friends.center();
					}
				}
				else
				{
					ui.showError(data.getString("error.data_fail"));
				}
				
				// Runs after both success and failure, so the caller is not left waiting when the
				// request fails.
				if (callback != null)
				{
					callback.callback();
				}
			}
		});
	}

	/**
	 * Builds one friend row: a user icon, the username label that fills the free space, and a
	 * slide button at the right. The row background starts at CLOSED_ALPHA, like the input row,
	 * until its toggle is enabled.
	 */
	private Table createPlayer(float iconWidth, String username)
	{
		final RoundedRectangle bg = new RoundedRectangle(data.atlas);
		bg.setColor(1.0f, 1.0f, 1.0f, Header.CLOSED_ALPHA);
		
		Table player = new Table();
		player.pad(UI.MARGIN).background(bg);
		
		Image icon = new Image(ui.getRegion("user"));
		icon.setColor(Color.BLACK);
		icon.setScaling(Scaling.fit);
		player.add(icon).size(iconWidth).spaceRight(UI.MARGIN);
		
		player.add(ui.createLabel(username, UI.STYLE.BLACK_20_BOLD, true)).expand().fill().align(Align.left);
		
		final SlideButton slideBtn = new SlideButton(data, tweens, false, false);
		slideBtn.setUserObject(new SliderButtonData(bg, username));
		player.add(slideBtn).right();
		
		slideBtn.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				// The fade target follows the button's state when the click is handled. Enabled
				// fades the row to full opacity and selects this friend; disabled restores
				// CLOSED_ALPHA and clears the field.
				Tween.to(bg, 1, 0.075f).target(slideBtn.getEnabled() ? 1.0f : Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());
				
				if (slideBtn.getEnabled())
				{
					setSelectedFriend(slideBtn);
				}
				else
				{
					usernameInput.textfield.setText("");
				}
			}
		});
		
		if (sliderButtons != null)
		{
			sliderButtons.add(slideBtn);
		}
		
		return player;
	}
	
	/**
	 * Writes the chosen username into the field, then turns off and fades every other enabled
	 * toggle.
	 */
	private void setSelectedFriend(SlideButton slideBtn)
	{
		SliderButtonData btnData = (SliderButtonData)slideBtn.getUserObject();
		usernameInput.textfield.setText(btnData.username);
		
		if (sliderButtons != null)
		{
			for (SlideButton slideButton : sliderButtons)
			{
				// Skips the button just chosen, so it stays enabled while the rest are switched
				// off.
				if (!slideButton.equals(slideBtn))
				{
					if (slideButton.getEnabled())
					{
						SliderButtonData otherBtnData = (SliderButtonData)slideButton.getUserObject();
						slideButton.toggle();
						Tween.to(otherBtnData.bg, 1, 0.075f).target(Header.CLOSED_ALPHA).start(ui.getMain().getTweenManager());
					}
				}
			}
		}
	}

	/**
	 * Position, size and removal all act on the content table, the one actor this screen adds to
	 * the stage.
	 */
	@Override
	public void setPosition(float x, float y)
	{
		content.setPosition(x, y);
	}

	@Override
	public void setX(float x)
	{
		content.setX(x);
	}

	@Override
	public float getX()
	{
		return content.getX();
	}

	@Override
	public void resize(float width, float height, boolean allScreens)
	{
		// The table's grow cells let the friend list take the space left above the input row.
		content.setSize(width, height);
	}

	@Override
	public void dispose()
	{
		content.remove();
	}
}
