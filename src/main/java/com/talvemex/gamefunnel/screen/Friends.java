/*
 * Shows the player's friend list as a scrolling column of rows, with a bar of sort buttons on top
 * and a footer for adding or blocking a username. prepare fetches the "friends" API result,
 * rebuilds the friends and blockeds lists, then calls updateContent. updateContent sorts with the
 * chosen comparator, skips rows that don't belong in that view, and rebuilds the column from
 * createFriend or createBlocked rows. Row and footer buttons post to friends/add, friends/block,
 * friends/unblock or friends/remove, and each success calls prepare again to reload the whole
 * list. updateContent only raises a flag; the next draw call scrolls the column back to the top.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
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
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.RichMessage;
import com.talvemex.gamefunnel.widget.Filter;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Friends extends Screen
{
	/**
	 * One entry of the server's friends array, as filled in by prepare. type decides which views
	 * show it and which buttons it gets: 1 is a received request, 2 a sent one. accepted stays
	 * null when the entry carries no accepted time.
	 */
	public class Friend
	{
		public String username;
		public Date created;
		public Date accepted;
		public int type;
		public int win = 0;
		public int lose = 0;
		/**
		 * The server doesn't send this value: prepare derives it as played minus win minus lose.
		 */
		public int draw = 0;
		public boolean king = false;
		public int rank = 0;
		public String id;
	}

	/**
	 * Each comparator also serves as a view key. updateContent checks the comparator it receives
	 * by identity against these fields to choose the list, the row filter and the empty-state
	 * message.
	 */
	private Comparator<Friend> usernameComp;
	private Comparator<String> blockedComp;
	private Comparator<Friend> sentComp;
	private Comparator<Friend> receivedComp;
	private Comparator<Friend> friendComp;
	private Comparator<Friend> gameComp;
	private Comparator<Friend> wonComp;
	private Comparator<Friend> lostComp;
	private Comparator<Friend> drawComp;
	/**
	 * Holds the last comparator passed to updateContent, so a reload through prepare keeps the
	 * same view. It starts as usernameComp.
	 */
	private Comparator<Friend> currentComp;

	private VerticalGroup content;
	private Table footer;

	private ScrollPane contentScroller;

	/**
	 * updateContent sets this and draw clears it, resetting the scroll position once per rebuild.
	 */
	private boolean updateScroll = false;

	/**
	 * prepare replaces both lists on each successful reply. They stay null until the first reply,
	 * and updateContent reads them directly.
	 */
	private ArrayList<Friend> friends;
	private ArrayList<String> blockeds;

	private Filter filter;
	/**
	 * Kept as a field so prepare can mark this button as selected when it switches to the received
	 * view.
	 */
	private TextButton received;

	/**
	 * A single drawable used as the background of every row that createFriend and createBlocked
	 * build.
	 */
	private RoundedRectangle bg;

	/**
	 * Stops overlapping prepare calls. A call made while a request is in flight returns at once,
	 * and its callback is never run.
	 */
	private boolean isPreparing = false;

	public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweenManager, JsonValue config)
	{
		super.init(main, ui, stage, data, tweenManager, config);

		// Back navigation leads to the home screen. Both titles are string keys of the same form
		// passed to data.getString elsewhere.
		this.id = UI.SCREEN.FRIENDS;
		this.prevId = UI.SCREEN.HOME;
		this.title = "friends.title";
		this.rightTitle = "friends.title";
		this.rightPanel = new RichMessage(ui, data, data.getString("friends.instructions"), 0, 0);

		usernameComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				// Case-insensitive and ascending, so "bob" and "Bob" sort next to each other.
				return a.username.compareToIgnoreCase(b.username);
			}
		};

		blockedComp = new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				return a.compareToIgnoreCase(b);
			}
		};

		sentComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				// Orders oldest request first by creation time; created is always set by prepare.
				return a.created.compareTo(b.created);
			}
		};

		receivedComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				// Entries without an accepted time sort before accepted ones, and two such entries
				// compare equal. Only two accepted entries reach the created comparison.
				// Collections.sort is stable, so equal entries keep their previous relative order.
				if (a.accepted == null && b.accepted == null) { return 0; }
				else if (a.accepted == null) { return -1; }
				else if (b.accepted == null) { return 1; }

				return a.created.compareTo(b.created);
			}
		};

		friendComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				if (a.accepted == null) { return -1; }
				else if (b.accepted == null) { return 1; }

				return a.accepted.compareTo(b.accepted);
			}
		};

		friendComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				// Entries without an accepted time come first, but updateContent drops them in
				// this view. The rows shown are therefore ordered oldest friendship first.
				if (a.accepted == null && b.accepted == null) { return 0; }
				if (a.accepted == null) { return -1; }
				else if (b.accepted == null) { return 1; }

				return a.accepted.compareTo(b.accepted);
			}
		};

		gameComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				// Sorts by total games, descending. For a with 3+1+0=4 and b with 2+2+2=6,
				// bP.compareTo(aP) is positive, so b is placed first.
				Integer aP = a.win + a.lose + a.draw;
				Integer bP = b.win + b.lose + b.draw;

				return bP.compareTo(aP);
			}
		};

		wonComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				Integer aW = a.win;
				Integer bW = b.win;

				// Swapping the arguments puts the most wins first; lostComp and drawComp use the
				// same reversed pattern.
				return bW.compareTo(aW);
			}
		};

		lostComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				Integer aL = a.lose;
				Integer bL = b.lose;

				return bL.compareTo(aL);
			}
		};

		drawComp = new Comparator<Friend>()
		{
			@Override
			public int compare(Friend a, Friend b)
			{
				Integer aD = a.draw;
				Integer bD = b.draw;

				return bD.compareTo(aD);
			}
		};

		currentComp = usernameComp;

		bg = new RoundedRectangle(data.atlas);
		// Uses the same alpha as the header's closed state, so the rows match the header.
		bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);

		// Each filter button only re-sorts and rebuilds the column. The comparator it passes is
		// also the key that tells updateContent which rows to show.
		TextButton nameBtn = ui.createTextButton(data.getString("username"), UI.STYLE.BLACK, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(usernameComp);
			}
		});

		TextButton blockBtn = ui.createTextButton(data.getString("friends.blocked"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(blockedComp);
			}
		});

		TextButton sentBtn = ui.createTextButton(data.getString("friends.sent"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(sentComp);
			}
		});

		received = ui.createTextButton(data.getString("friends.received"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(receivedComp);
			}
		});

		TextButton friendBtn = ui.createTextButton(data.getString("friends.since"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(friendComp);
			}
		});

		TextButton gameBtn = ui.createTextButton(data.getString("friends.games"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(gameComp);
			}
		});

		TextButton wonBtn = ui.createTextButton(data.getString("friends.won"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(wonComp);
			}
		});

		TextButton lostBtn = ui.createTextButton(data.getString("friends.lost"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(lostComp);
			}
		});

		TextButton drawBtn = ui.createTextButton(data.getString("friends.draw"), UI.STYLE.BLACK_15, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				updateContent(drawComp);
			}
		});

		// Filter receives the buttons in display order. received is kept separately so prepare can
		// select it from code.
		filter = new Filter(stage, ui, data, true, true, new Button[] { nameBtn, received, sentBtn, blockBtn, friendBtn, gameBtn, wonBtn, lostBtn, drawBtn });

		content = new VerticalGroup();
		content.center().expand().fill().space(UI.MARGIN);

		contentScroller = ui.createScrollpane(content);
		// Only vertical scrolling is enabled, so rows take the scroller's width.
		contentScroller.setScrollingDisabled(true, false);
		stage.addActor(contentScroller);

		footer = new Table();

		BitmapFont rf15 = data.assets.get("regular15.ttf", BitmapFont.class);

		// Builds the input style from a dark translucent rounded box, a light selection sprite and
		// a black cursor, all cut from the shared "solid" atlas region.
		TextFieldStyle tfs = new TextFieldStyle();
		RoundedRectangle d = new RoundedRectangle(data.atlas);
		d.setColor(0, 0, 0, 0.3f);
		d.setPadding(UI.MARGIN * 0.5f);
		tfs.background = d;
		tfs.font = rf15;
		tfs.fontColor = Color.BLACK;
		tfs.messageFontColor = Color.BLACK;

		Sprite s = data.atlas.createSprite("solid");
		s.setColor(new Color(1, 1, 1, 0.25f));
		tfs.selection = new SpriteDrawable(s);
		s = data.atlas.createSprite("solid");
		s.setColor(Color.BLACK);
		tfs.cursor = new SpriteDrawable(s);

		final TextField usernameField = new TextField("", tfs);
		usernameField.setMessageText(data.getString("username"));
		// Input is limited to 12 characters.
		usernameField.setMaxLength(12);
		usernameField.setAlignment(Align.left);
		footer.add(usernameField).expand().fill().space(UI.MARGIN);

		TextButton addBtn = ui.createTextButton(data.getString("friends.add.button"), UI.STYLE.BLACK, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				final String username = usernameField.getText();

				// Rejects empty input, and also input equal to the hint text, before any request
				// is sent.
				if (username.isEmpty() || username.equals(data.getString("username")))
				{
					ui.showError(data.getString("friends.add.error"));
					return;
				}

				JsonValue payload = new JsonValue(JsonValue.ValueType.object);
				payload.addChild("username", new JsonValue(username));

				// The text field is cleared whatever code the reply carries. On success the list
				// reloads through prepare, and every other code maps to its own error string.
				data.api("friends/add", payload, false, new Data.ApiResponseListener() {
					public void onResponse(int responseCode, JsonValue result)
					{
						usernameField.setText("");

						if (responseCode == 1) // Success
						{
							ui.showMessage(data.getString("friends.invite.success.title"), data.getString("friends.invite.success.content"));
							prepare(null);

							return;
						}

						if (responseCode == 14) // Blocked
						{
							ui.showError(data.getString("friends.add.blocked").replace("%1", username));
						}
						else if (responseCode == 2) // Invalid username
						{
							ui.showError(data.getString("friends.error.invalid"));
						}
						else if (responseCode == 10) // Self
						{
							ui.showError(data.getString("friends.error.self"));
						}
						else if (responseCode == 11) // Exists
						{
							ui.showError(data.getString("friends.error.exists"));
						}
						else if (responseCode == 15) // Max Friends
						{
							ui.showError(data.getString("friends.error.max"));
						}
						else // Unknown
						{
							ui.showError(data.getString("friends.error.unknown"));
						}
					}
				});
			}
		});

		footer.add(addBtn).fill().space(UI.MARGIN);

		// Unlike the add button, blocking first asks for confirmation. The request is sent only
		// from the confirm listener, using the username read when the button was pressed.
		TextButton blockBtn2 = ui.createTextButton(data.getString("friends.block.button"), UI.STYLE.BLACK, new ClickListener()
		{
			public void clicked(InputEvent event, float x, float y)
			{
				final String username = usernameField.getText();

				if (username.isEmpty() || username.equals(data.getString("username")))
				{
					ui.showError(data.getString("friends.add.error"));
					return;
				}

				String message = data.getString("friends.block.confirm").replace("%1", username);

				ui.showConfirm(data.getString("block"), message, new ClickListener() {
					public void clicked(InputEvent event, float x, float y)
					{
						JsonValue payload = new JsonValue(JsonValue.ValueType.object);
						payload.addChild("username", new JsonValue(username));

						data.api("friends/block", payload, false, new Data.ApiResponseListener() {
							public void onResponse(int responseCode, JsonValue result)
							{
								usernameField.setText("");

								if (responseCode == 1) // Success
								{
									ui.showMessage(data.getString("friends.block.success.title"), data.getString("friends.block.success.content").replace("%1", username));
									prepare(null);

									return;
								}

								if (responseCode == 13) // Exists
								{
									ui.showError(data.getString("friends.error.block_exists").replace("%1", username));
								}
								else if (responseCode == 2) // Invalid username
								{
									ui.showError(data.getString("friends.error.invalid"));
								}
								else if (responseCode == 10) // Self
								{
									ui.showError(data.getString("friends.error.block_self"));
								}
								else // Unknown
								{
									ui.showError(data.getString("friends.block.fail").replace("%1", username));
								}
							}
						});
					}
				}, null);
			}
		});

		footer.add(blockBtn2).fill().space(UI.MARGIN);

		RoundedRectangle bg2 = new RoundedRectangle(data.atlas);
		bg2.setColor(1, 1, 1, Header.CLOSED_ALPHA);
		footer.setBackground(bg2);
		footer.pad(UI.MARGIN);

		stage.addActor(footer);
	}

	private Table createBlocked(UI ui, Data data, final String username)
	{
		// The icon box size comes from header metrics: the closed header height minus an icon
		// margin on each side. The icon is drawn at 1.75 times that size.
		final float bSize = Header.CLOSED_HEIGHT - (Header.ICON_MARGIN * 2);

		Table table = new Table();
		table.pad(UI.MARGIN);
		table.setBackground(bg);

		Image icon = new Image(data.atlas.findRegion("user_block"));
		icon.setScaling(Scaling.fit);
		table.add(icon).size(bSize * 1.75f).align(Align.top);

		Label uName = ui.createLabel(username, UI.STYLE.BLACK_20_BOLD, true);
		table.add(uName).expandX().fill().align(Align.left).padLeft(UI.MARGIN);

		// Unblocking asks for confirmation, then reloads through prepare on code 1. Any other code
		// gives a single failure message.
		TextButton removeBtn = ui.createTextButton(data.getString("friends.unblock.button"), UI.STYLE.BLACK, new ClickListener() {
			public void clicked(InputEvent event, float x, float y)
			{
				String message = data.getString("friends.unblock.confirm").replace("%1", username);

				ui.showConfirm(data.getString("remove"), message, new ClickListener() {
					public void clicked(InputEvent event, float x, float y)
					{
						JsonValue payload = new JsonValue(JsonValue.ValueType.object);
						payload.addChild("username", new JsonValue(username));

						data.api("friends/unblock", payload, false, new Data.ApiResponseListener() {
							public void onResponse(int responseCode, JsonValue result)
							{
								if (responseCode == 1) // Success
								{
									ui.showMessage(data.getString("friends.unblock.success.title"), data.getString("friends.unblock.success.content").replace("%1", username));
									prepare(null);
								}
								else // Failed
								{
									ui.showError(data.getString("friends.unblock.fail").replace("%1", username));
								}
							}
						});
					}
				}, null);
			}
		});

		table.add(removeBtn);

		return table;
	}

	private Table createFriend(UI ui, Data data, final Friend friend)
	{
		final float bSize = Header.CLOSED_HEIGHT - (Header.ICON_MARGIN * 2);
		final float iSize = bSize * 0.6f;

		Table table = new Table();
		table.pad(UI.MARGIN);
		table.setBackground(bg);

		// Pending entries (type 1 or 2) get the add icon; every other type gets the check icon.
		Image icon = new Image(data.atlas.findRegion(friend.type == 1 || friend.type == 2 ? "user_add" : "user_check"));
		icon.setScaling(Scaling.fit);
		table.add(icon).size(bSize * 1.75f).align(Align.top);

		Table mid = new Table();
		mid.align(Align.topLeft).padLeft(UI.MARGIN).padRight(UI.MARGIN);

		// Appends a marker character after the name. king takes priority over rank, and only ranks
		// 2 and 3 have a marker.
		String rankMark = friend.king ? " \u2020" : (friend.rank == 2 ? " \u00b6" : (friend.rank == 3 ? " \u00c5" : ""));
		String displayName = friend.username + rankMark;

		Label uName = ui.createLabel(displayName, UI.STYLE.BLACK_20_BOLD, true);
		mid.add(uName).expandX().fill().align(Align.left);

		int won = friend.win;
		int lost = friend.lose;
		int draw = friend.draw;

		int total = won + lost + draw;

		// Pending entries show "sent since" or "received since" plus the time since created. Other
		// entries show the duration since accepted, a newline, then the game count. Worked case:
		// with total 0 the line reads the stats.none string plus the plural word; with total 1 it
		// reads "1" plus the singular word.
		Label aLbl = ui.createLabel((friend.type == 2 ? data.getString("friends.sent_since") :
		(friend.type == 1 ? data.getString("friends.received_since") : data.getString("friends.friends_since"))) + " " +
		(friend.type == 1 || friend.type == 2 ? data.getPrettyTimeSince(friend.created) : (data.getPrettyTimeDuration(friend.accepted) + "\n" + (total == 0 ? data.getString("stats.none") : total) + " " + data.getString(total == 1 ? "friends.total_singular" : "friends.total_plural"))), UI.STYLE.BLACK_15, true);

		mid.row();
		mid.add(aLbl).expandX().fill().align(Align.left);

		// Only types 3 and 4 get the win/loss/draw strip under the name.
		if (friend.type == 3 || friend.type == 4)
		{
			Table stats = new Table();
			stats.align(Align.left);

			TextureRegion tU = data.atlas.findRegion("thumbs_up");
			Image img = new Image(tU);
			img.setScaling(Scaling.fit);
			TextureRegion tD = data.atlas.findRegion("thumbs_down");
			Image img2 = new Image(tD);
			img2.setScaling(Scaling.fit);
			TextureRegion cD = data.atlas.findRegion("handshake");
			Image img3 = new Image(cD);
			img3.setScaling(Scaling.fit);

			Label wLbl = ui.createLabel(Integer.toString(friend.win), UI.STYLE.BLACK_15);
			Label lLbl = ui.createLabel(Integer.toString(friend.lose), UI.STYLE.BLACK_15);
			Label dLbl = ui.createLabel(Integer.toString(friend.draw), UI.STYLE.BLACK_15);

			// Each icon keeps its aspect ratio at height iSize. A 64x32 region gets width
			// (iSize/32)*64, which is twice iSize.
			stats.add(img).width((iSize / tU.getRegionHeight()) * tU.getRegionWidth()).height(iSize).spaceRight(UI.MARGIN * 0.5f);
			stats.add(wLbl).spaceRight(UI.MARGIN).align(Align.left);
			stats.add(img2).width((iSize / tD.getRegionHeight()) * tD.getRegionWidth()).height(iSize).spaceRight(UI.MARGIN * 0.5f);
			stats.add(lLbl).spaceRight(UI.MARGIN).align(Align.left);
			stats.add(img3).width((iSize / cD.getRegionHeight()) * cD.getRegionWidth()).height(iSize).spaceRight(UI.MARGIN * 0.5f);
			stats.add(dLbl).align(Align.left);

			mid.row();
			mid.add(stats).padTop(UI.MARGIN * 0.5f).align(Align.left).expandY();
		}

		table.add(mid).expandX().fill().align(Align.left);

		VerticalGroup actions = new VerticalGroup();
		actions.space(UI.MARGIN * 0.5f).grow();

		// Button sets by type: type 1 gets accept and reject, type 2 gets cancel, and any other
		// type gets remove. The two if/else chains below together produce exactly these sets.
		if (friend.type == 1) // Then accept
		{
			TextButton addBtn = ui.createTextButton(data.getString("accept"), UI.STYLE.BLACK, new ClickListener()
			{
				public void clicked(InputEvent event, float x, float y)
				{
					JsonValue payload = new JsonValue(JsonValue.ValueType.object);
					payload.addChild("username", new JsonValue(friend.username));

					// Accepting sends to the same friends/add endpoint the footer uses for new
					// invites, with the row's username.
					data.api("friends/add", payload, false, new Data.ApiResponseListener() {
						public void onResponse(int responseCode, JsonValue result)
						{
							if (responseCode == 1) // Success
							{
								ui.showMessage(data.getString("friends.add.success.title"), data.getString("friends.add.success.content").replace("%1", friend.username));
								prepare(null);

								return;
							}

							if (responseCode == 14) // Blocked
							{
								ui.showError(data.getString("friends.add.blocked").replace("%1", friend.username));
							}
							else if (responseCode == 15) // Max Friends (other person)
							{
								ui.showError(data.getString("friends.error.max_opp").replace("%1", friend.username));
							}
							else // Unknown
							{
								ui.showError(data.getString("friends.add.fail"));
							}
						}
					});
				}
			});

			actions.addActor(addBtn);
		}
		else if (friend.type != 2)
		{
			TextButton removeBtn = ui.createTextButton(data.getString("remove"), UI.STYLE.BLACK, new ClickListener()
			{
				public void clicked(InputEvent event, float x, float y)
				{
					ui.showConfirm(data.getString("remove"), data.getString("friends.remove.confirm").replace("%1", friend.username), new ClickListener() {
						public void clicked(InputEvent event, float x, float y)
						{
							JsonValue payload = new JsonValue(JsonValue.ValueType.object);
							payload.addChild("username", new JsonValue(friend.username));

							data.api("friends/remove", payload, false, new Data.ApiResponseListener() {
								public void onResponse(int responseCode, JsonValue result)
								{
									if (responseCode == 1) // Success
									{
										ui.showMessage(data.getString("friends.remove.success.title"), data.getString("friends.remove.success.content").replace("%1", friend.username));
										prepare(null);
									}
									else if (responseCode == 16) // In Funnel
									{
										ui.showError(data.getString("friends.remove.funnel").replace("%1", friend.username));
									}
									else // Failed
									{
										ui.showError(data.getString("friends.remove.fail").replace("%1", friend.username));
									}
								}
							});
						}
					}, null);
				}
			});

			actions.addActor(removeBtn);
		}

		if (friend.type == 2)
		{
			TextButton cancelBtn = ui.createTextButton(data.getString("cancel"), UI.STYLE.BLACK, new ClickListener()
			{
				public void clicked(InputEvent event, float x, float y)
				{
					ui.showConfirm(data.getString("cancel"), data.getString("friends.remove.cancel").replace("%1", friend.username), new ClickListener() {
						public void clicked(InputEvent event, float x, float y)
						{
							JsonValue payload = new JsonValue(JsonValue.ValueType.object);
							payload.addChild("username", new JsonValue(friend.username));

							// Cancel and reject both send to friends/remove, the same endpoint the
							// remove button uses for an accepted friend.
							data.api("friends/remove", payload, false, new Data.ApiResponseListener() {
								public void onResponse(int responseCode, JsonValue result)
								{
									if (responseCode == 1) // Success
									{
										ui.showMessage(data.getString("friends.remove.success.title"), data.getString("friends.remove.success.content").replace("%1", friend.username));
										prepare(null);
									}
									else // Failed
									{
										ui.showError(data.getString("friends.remove.fail"));
									}
								}
							});
						}
					}, null);
				}
			});

			actions.addActor(cancelBtn);
		}
		else if (friend.type == 1)
		{
			TextButton rejectBtn = ui.createTextButton(data.getString("reject"), UI.STYLE.BLACK, new ClickListener()
			{
				public void clicked(InputEvent event, float x, float y)
				{
					ui.showConfirm(data.getString("reject"), data.getString("friends.remove.reject").replace("%1", friend.username), new ClickListener() {
						public void clicked(InputEvent event, float x, float y)
						{
							JsonValue payload = new JsonValue(JsonValue.ValueType.object);
							payload.addChild("username", new JsonValue(friend.username));

							data.api("friends/remove", payload, false, new Data.ApiResponseListener() {
								public void onResponse(int responseCode, JsonValue result)
								{
									if (responseCode == 1) // Success
									{
										ui.showMessage(data.getString("friends.remove.success.title"), data.getString("friends.remove.success.content").replace("%1", friend.username));
										prepare(null);
									}
									else // Failed
									{
										ui.showError(data.getString("friends.remove.fail"));
									}
								}
							});
						}
					}, null);
				}
			});

			actions.addActor(rejectBtn);
		}

		table.add(actions);

		return table;
	}

	/**
	 * Takes a raw Comparator because one key, blockedComp, compares Strings and the rest compare
	 * Friends. The identity check below keeps each comparator paired with its own list.
	 */
	private void updateContent(Comparator comp)
	{
		currentComp = comp;
		// Clears all rows before rebuilding, so each call redraws the full view from the lists.
		content.clearChildren();

		if (comp == blockedComp)
		{
			Collections.sort(blockeds, comp);

			int size = blockeds.size();

			// no stays true only when blockeds is empty, and then the placeholder message is
			// added.
			boolean no = true;

			for (int i = 0; i < size; i++)
			{
				String blocked = blockeds.get(i);

				Table row = createBlocked(ui, data, blocked);
				content.addActor(row);

				no = false;
			}

			if (no)
			{
				Table msg = new Table();

				// The placeholder icon is 40% of the app width minus both margins. For example,
				// width 1000 and margin 20 give (1000-40)*0.4 = 384.
				float ss = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;

				Image ic = new Image(data.atlas2.findRegion("users_large"));
				Container<Image> ca = new Container<Image>();
				ca.prefSize(ss, ss);
				ic.setScaling(Scaling.fit);
				ic.getColor().a = 0.4f;
				ca.setActor(ic);

				Label txt = ui.createLabel(data.getString("friends.no_blocked"), UI.STYLE.BLACK_15, true);
				txt.getColor().a = 0.5f;
				txt.setAlignment(Align.center);

				msg.add(ca).grow();
				msg.row();
				msg.add(txt).grow().padTop(UI.MARGIN);

				content.addActor(msg);
				// Lets the placeholder fill the column and sit centered in it.
				content.grow().center();
			}
		}
		else
		{
			Collections.sort(friends, comp);

			int size = friends.size();

			boolean nor = true;
			boolean nos = true;

			for (int i = 0; i < size; i++)
			{
				Friend friend = friends.get(i);

				// The received and sent views keep only type 1 or type 2 entries. nor and nos
				// record whether any such entry was found.
				if (comp == receivedComp)
				{
					if (friend.type != 1) { continue; }
					nor = false;
				}
				else if (comp == sentComp)
				{
					if (friend.type != 2) { continue; }
					nos = false;
				}
				else if (comp == friendComp || comp == wonComp || comp == lostComp || comp == drawComp || comp == gameComp)
				{
					// The friendship and game-stat views list only entries that have an accepted
					// time.
					if (friend.accepted == null) { continue; }
				}

				Table row = createFriend(ui, data, friend);
				content.addActor(row);
			}

			// An empty received or sent view shows the pending placeholder. The "none" message
			// appears only when the whole friends list is empty, not when the filter left no rows.
			if (comp == receivedComp && nor || comp == sentComp && nos)
			{
				Table msg = new Table();

				float ss = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;

				Image ic = new Image(data.atlas2.findRegion("users_large"));
				Container<Image> ca = new Container<Image>();
				ca.prefSize(ss, ss);
				ic.setScaling(Scaling.fit);
				ic.getColor().a = 0.4f;
				ca.setActor(ic);

				Label txt = ui.createLabel(data.getString("friends.no_pending"), UI.STYLE.BLACK_15, true);
				txt.getColor().a = 0.5f;
				txt.setAlignment(Align.center);

				msg.add(ca).grow();
				msg.row();
				msg.add(txt).grow().padTop(UI.MARGIN);

				content.addActor(msg);
				content.grow().center();
			}
			else if (friends.size() == 0)
			{
				Table msg = new Table();

				float ss = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;

				Image ic = new Image(data.atlas2.findRegion("users_large"));
				Container<Image> ca = new Container<Image>();
				ca.prefSize(ss, ss);
				ic.setScaling(Scaling.fit);
				ic.getColor().a = 0.4f;
				ca.setActor(ic);

				Label txt = ui.createLabel(data.getString("friends.none"), UI.STYLE.BLACK_15, true);
				txt.getColor().a = 0.5f;
				txt.setAlignment(Align.center);

				msg.add(ca).grow();
				msg.row();
				msg.add(txt).grow().padTop(UI.MARGIN);

				content.addActor(msg);
				content.grow().center();
			}
		}

		// The scroll reset is left to the next draw call rather than done here.
		updateScroll = true;
	}

	/*
	* Basic draw function
	*
	* @param batch A reference to the SpriteBatch
	*/
	public void draw(SpriteBatch batch)
	{
		if (updateScroll)
		{
			updateScroll = false;

			// Stopping the vertical fling first keeps leftover momentum from moving the view again
			// after the jump. Scrolling to a y of content height brings the top of the column into
			// view.
			contentScroller.setVelocityY(0);
			contentScroller.scrollTo(0, content.getHeight(), contentScroller.getWidth(), contentScroller.getHeight());
		}
	}

	/*
	* Prepare the layout and data of the screen
	*/
	public void prepare(final Util.Callback callback)
	{
		// The flag is cleared on both the failure and the success path of the reply.
		if (isPreparing) { return; }
		isPreparing = true;

		data.api("friends", null, false, new Data.ApiResponseListener() {
			public void onResponse(int response, JsonValue result)
			{
				// On failure the screen switches to home, and the error is shown from the switch
				// callback. The caller's callback is not run.
				if (response != 1) // Failed
				{
					ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
						public void callback()
						{
							ui.showError(data.getString("error.data_fail"));
						}
					});

					isPreparing = false;

					return;
				}

				JsonValue fs = result.get("friends");
				JsonValue bl = result.get("blocked");

				friends = new ArrayList<Friend>();
				blockeds = new ArrayList<String>();

				boolean onlyReceived = false;

				if (fs.size > 0)
				{
					for (int i = 0, size = fs.size; i < size; i++)
					{
						JsonValue f = fs.get(i);
						Friend friend = new Friend();
						friend.id = f.getString("id");
						friend.username = f.getString("username");
						friend.king = f.getBoolean("king", false);
						friend.rank = f.getInt("rank", 0);
						// created and type are read without defaults, so every entry must carry
						// them. The other fields fall back to zero, false or null.
						friend.created = new Date(f.getLong("created"));
						friend.type = f.getInt("type");

						// onlyReceived becomes true as soon as any entry is a received request
						// (type 1).
						if (friend.type == 1) { onlyReceived = true; }
						if (f.has("won")) { friend.win = f.getInt("won"); }
						if (f.has("lost")) { friend.lose = f.getInt("lost"); }
						// draw is derived by subtraction. For example, played 10, won 4 and lost 3
						// give 3 draws; win and lose are read first so the subtraction uses them.
						if (f.has("played")) { friend.draw = f.getInt("played") - friend.win - friend.lose; }
						if (f.has("accepted")) { friend.accepted = new Date(f.getLong("accepted")); }

						friends.add(friend);
					}
				}

				if (bl.size > 0)
				{
					for (int i = 0, size = bl.size; i < size; i++)
					{
						blockeds.add(bl.getString(i));
					}
				}

				// Any received request makes the reload open on the received view and select its
				// button. Otherwise the view stays on the last comparator.
				if (onlyReceived)
				{
					updateContent(receivedComp);
					filter.setSelected(received);
				}
				else
				{
					updateContent(currentComp);
				}

				// Callback
				if (callback != null) { callback.callback(); }

				isPreparing = false;
			}
		});
	}

	/*
	* Sets the screen position
	*
	* @param x The x position of the screen
	* @param y The y position of the screen
	*/
	public void setPosition(float x, float y)
	{
		// Scroller
		contentScroller.setPosition(x, y + footer.getHeight() + UI.MARGIN);
		// The filter is placed from the top of the app, below the closed header, the top inset and
		// two margins, regardless of y.
		filter.setPosition(x, UI.getAppHeight() - filter.getHeight() - UI.MARGIN * 2 - Header.CLOSED_HEIGHT - UI.INSET_TOP);
		// The footer sits at the screen origin, and the scroller starts one footer height plus a
		// margin above it.
		footer.setPosition(x, y);
	}

	/*
	 * Sets the X position of the screen without doing dirty things
	 *
	 * @param x The X position of the screen
	 */
	public void setX(float x) { filter.setX(x); contentScroller.setX(x); footer.setX(x); }


	/*
	 * Gets the X position of the screen
	 *
	 * @return The X position of the screen
	 */
	public float getX() { return contentScroller.getX(); }

	/*
	* Basic resize function which sets the width and height of the screen
	*
	* @param width The width of the screen
	* @param height The height of the screen
	* @param force Whether to force a resize operation
	*/
	public void resize(float width, float height, boolean force)
	{
		// Containers
		footer.setSize(width, footer.getPrefHeight());
		filter.setSize(width, filter.getHeight());
		// pack runs before the filter's height is read on the next line, so the scroller's height
		// uses the packed value.
		filter.pack();
		// The scroller gets what remains after the filter, two margins and the footer. For
		// example, 800 - 60 - 40 - 100 leaves 600.
		contentScroller.setSize(width, height - filter.getHeight() - UI.MARGIN * 2 - footer.getHeight());
	}

	/*
	* Dispose all the things
	*/
	public void dispose() { footer.remove(); filter.dispose(); contentScroller.remove(); }
}
