/*
 * Shows the player's matchmaking funnels as a scrolling list of expandable panels, one per funnel,
 * and lets the player edit and save them. prepare() calls the "funnels" API, builds the shared
 * opponent list that every FunnelPanel constructor reads, then creates a panel for each new funnel
 * id or refreshes the header of an existing one. Opening a panel resets its controls from its
 * FunnelData, and its save button posts the edited settings to "funnels/update" and then calls
 * prepare() again to reload. openedPanel tracks the single expanded panel, and isChanged() drives
 * the unsaved-changes prompts shown when switching panels, closing a panel or leaving the screen.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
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
import com.talvemex.gamefunnel.panel.FunnelInstructions;
import com.talvemex.gamefunnel.panel.FunnelWarning;
import com.talvemex.gamefunnel.panel.GameRules;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.FocusScrollPane;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;
import com.talvemex.gamefunnel.widget.StatusButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

	/**
	 * Mode codes are shared by FriendData and FunnelData: 0 inactive, 1 random player, 2 random
	 * friend, 3 chosen friends, 4 computer; getMode() also yields -1 for an activated funnel with
	 * no opponent picked.
	 */
	public class Funnels extends Screen {

		/**
		 * Vertical stack holding one FunnelPanel per funnel; it sits inside contentScroller.
		 */
		private VerticalGroup content;
		/**
		 * Root table added to the stage; the position and size overrides below move and resize
		 * this table, not the screen object itself.
		 */
		private Table content2;
		private FocusScrollPane contentScroller;
		/**
		 * Every panel created by prepare(), searched by getPanel() and walked by dispose(); panels
		 * are only ever added to it, never removed.
		 */
		private Array<FunnelPanel> panels;

		/**
		 * One drawable shared as the background of every sub-table in every panel, so changing its
		 * colour tints all of them at once.
		 */
		private RoundedRectangle bgSub;

		/**
		 * Raw number of friends in the last response; it picks two or three reserved slots and
		 * decides whether the no-friends note is shown.
		 */
		private int friendCount = 0;

		/**
		 * Game types the computer opponent can play, taken from the response's "ai" array; it is
		 * left unchanged when the response has no such key.
		 */
		private Array<String> aiGames;
		/**
		 * Built by prepare() before any panel is constructed, because each FunnelPanel makes one
		 * opponent row per entry, in list order.
		 */
		private ArrayList<FriendData> friends;
		private Comparator<FriendData> usernameComp;

		/**
		 * Guards prepare() against overlapping requests; it is cleared only on a successful
		 * response.
		 */
		private boolean isPreparing = false;
		/**
		 * Cleared as soon as any loaded funnel has a non-zero mode and never set back, so the
		 * warning panel appears only while every funnel seen so far is inactive.
		 */
		private boolean showWarning = true;

		/**
		 * openedPanel is the expanded panel, if any; closePanel is set by save so the refresh
		 * after a successful update can close that panel.
		 */
		private FunnelPanel openedPanel, closePanel;

		private Table extra;

		/**
		 * Shared by every game-option button; each click flips that button's active state, and
		 * isChanged() and the save handler read that state later.
		 */
		private ClickListener optListener;

		@Override
		public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue param) {
			super.init(main, ui, stage, data, tweens, param);

			id = UI.SCREEN.FUNNELS;
			prevId = UI.SCREEN.HOME;
			title = "funnels.title";

			willConfirmHide = true;

			// A "newgame" flag in the parameters makes the back target the new-game screen instead
			// of home.
			if (param != null) {
				if (param.getBoolean("newgame", false)) {
					prevId = UI.SCREEN.NEWGAME;
				}
			}

			rightPanel = new FunnelInstructions(ui, data);
			rightTitle = "funnels.info.title";

			panels = new Array<>();

			bgSub = new RoundedRectangle(data.atlas);
			bgSub.setColor(0, 0, 0, 0.05f);

			content = new VerticalGroup();
			content.center().grow().space(UI.MARGIN);

			contentScroller = ui.createFocusScrollpane(content);
			// Horizontal scrolling is turned off so panels only scroll vertically inside the
			// screen width.
			contentScroller.setScrollingDisabled(true, false);

			content2 = new Table();
			content2.add(contentScroller).grow();

			stage.addActor(content2);

			optListener = new ClickListener() {
				@Override
				public void clicked (InputEvent e, float x, float y) {
					StatusButton btn = (StatusButton)e.getTarget();

					btn.toggleActive();
				}
			};

			// Orders friends by name without regard to case; whenever either side is null it
			// reports them as equal.
			usernameComp = new Comparator<FriendData>() {
				@Override
				public int compare (FriendData first, FriendData second) {
					if (first != null && second != null) {
						return first.name.compareToIgnoreCase(second.name);
					}

					return 0;
				}
			};
		}

		@Override
		public void confirmHide(final Util.Callback callback) {
			// Only an open panel with unsaved edits triggers the prompt, and the callback then
			// runs only if the player confirms; otherwise the callback runs at once.
			if (openedPanel != null && openedPanel.isChanged()) {
				ui.showConfirm(data.getString("funnels.error.save.title"), data.getString("funnels.error.save.content"), new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						ui.getHeader().collapse();

						if (callback != null) {
							callback.callback();
						}
					}
				}, null);
			} else {
				if (callback != null) {
					callback.callback();
				}
			}
		}

		@Override
		public void prepare(final Util.Callback callback) {
			// A second call while a request is pending is dropped, and its callback is never run.
			if (isPreparing) return;

			isPreparing = true;

			data.api("funnels", null, false, new Data.ApiResponseListener() {
				@Override
				public void onResponse(int status, JsonValue response) {
					// Status 1 is the success case; any other status sends the player home and
					// shows the data error there.
					if (status == 1) {
						if (response.has("ai")) {
							aiGames = new Array<>(response.get("ai").asStringArray());
						}

						JsonValue arr = response.get("friends");


						friendCount = arr.size;

						// Leading slots are reserved for the computer, random player and (with 2+ friends) random friend
						int offset = friendCount > 1 ? 3 : 2;

						// The list is pre-filled with nulls so set() can put each friend at index
						// i + offset; after sorting, the leading slots are overwritten with the
						// special entries.
						friends = new ArrayList<>(arr.size + offset);

						for (int i = 0; i < (arr.size + offset); i++) {
							friends.add(null);
						}

						int len = arr.size;
						for (int i = 0; i < len; i++) {
							JsonValue item = arr.get(i);

							FriendData friend = new FriendData();
							friend.id = item.getString("id");
							friend.name = item.getString("username", null);
							friend.king = item.getBoolean("king", false);
							// Every real friend gets mode 3, the chosen-friends mode, which the
							// panel uses to tell friend rows from the special rows.
							friend.mode = 3;

							friends.set((i + offset), friend);
						}

						// Sorting runs before the special entries are written into slots 0 to 2,
						// so those entries keep fixed positions at the top.
						Collections.sort(friends, usernameComp);

						FriendData computer = new FriendData();
						computer.id = "4";
						computer.mode = 4;
						computer.name = data.getString("computer");

						friends.set(0, computer);

						FriendData randomPlayer = new FriendData();
						randomPlayer.id = "1";
						randomPlayer.mode = 1;
						randomPlayer.name = data.getString("funnels.randomplayer");

						friends.set(1, randomPlayer);

						// The random-friend entry exists only with two or more friends, matching
						// the three-slot offset; with zero or one friend, slot 2 holds a friend.
						if (friendCount > 1) {
							FriendData randomFriend = new FriendData();
							randomFriend.id = "2";
							randomFriend.mode = 2;
							randomFriend.name = data.getString("funnels.randomfriend");

							friends.set(2, randomFriend);
						}

						JsonValue funnels = response.get("funnels");

						for (int i = 0, leni = funnels.size; i < leni; i++) {
							JsonValue item = funnels.get(i);

							// FunnelData copies the user ids and flattens the per-game option
							// choices into "game.var.option" strings.
							FunnelData funnel = new FunnelData(item.get("users").asStringArray(), item.get("games"));
							funnel.id = item.getString("_id");
							funnel.mode = item.getInt("mode");

							if (funnel.mode != 0) {
								showWarning = false;
							}

							if (item.has("game")) {
								funnel.game = item.getString("game");
							}
							if (item.has("turns")) {
								funnel.turns = item.getInt("turns");
							}
							if (item.has("turn")) {
								funnel.turn = item.getInt("turn");
							}
							if (item.has("opp")) {
								// The opponent name gets a trailing marker character: one for the
								// "king" flag, otherwise one for rank 2 or one for rank 3; any
								// other rank adds nothing.
								funnel.opp = item.getString("opp") + (item.getBoolean("king") ? " \u2020" : (item.getInt("rank", 0) == 2 ? " \u00b6" : (item.getInt("rank", 0) == 3 ? " \u00c5" : "")));
							}

							if (item.has("created")) {
								// Timestamps are read as longs and passed to the Date constructor,
								// so they are treated as milliseconds since the epoch.
								funnel.created = new Date(item.getLong("created"));
							}
							if (item.has("expires")) {
								funnel.expires = new Date(item.getLong("expires"));
							}

							if (item.has("unique")) {
								funnel.unique = item.getBoolean("unique");
							}
							if (item.has("cooldown")) {
								funnel.cooldown = item.getBoolean("cooldown");
							}

							// Panels are matched by funnel id: an unknown id gets a new panel
							// appended to the list, and a known id gets its data replaced and only
							// its header rebuilt through reset(true).
							FunnelPanel panel = getPanel(funnel.id);

							if (panel == null) {
								FunnelPanel panel2 = new FunnelPanel(funnel);

								content.addActor(panel2);
								panels.add(panel2);
							} else {
								panel.funnelData = funnel;
								panel.reset(true);
							}
						}

						// After a save, the refresh closes the saved panel and clears the open
						// state, so the next open re-reads the fresh data.
						if (closePanel != null) {
							closePanel.close();
							closePanel = null;
							openedPanel = null;

							contentScroller.setFocus(null);
						}

						isPreparing = false;

						if (callback != null) {
							// The callback is deferred by 0.1 seconds through a tween call on the
							// shared manager instead of running inside the response handler.
							Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									callback.callback();
								}
							}).delay(0.1f).start(tweens);
						}
					} else {
						ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
							@Override
							public void callback() {
								ui.showError(data.getString("error.data_fail"));
							}
						});
					}
				}
			});
		}

		/**
		 * Linear search over panels by funnel id; returns null when no panel matches or when a
		 * panel has no data.
		 */
		public FunnelPanel getPanel(String id) {
			for (FunnelPanel panel : panels) {
				if (panel.funnelData != null && panel.funnelData.id.equals(id)) {
					return panel;
				}
			}

			return null;
		}

		@Override
		public void onShown() {
			// showWarning is still true only when no loaded funnel had a non-zero mode, including
			// when there are no funnels at all.
			if (showWarning) {
				ui.showPanel(data.getString("error.title"), new FunnelWarning(ui, data));
			}
		}

		@Override
		public void setPosition(float x, float y) {
			content2.setPosition(x, y);
		}

		@Override
		public void setX(float x) {
			content2.setX(x);
		}

		@Override
		public float getX() {
			return content2.getX();
		}

		@Override
		public void resize(float width, float height, boolean isPortrait) {
			// Only portrait layouts resize the content; in landscape the previous sizes are kept.
			if (isPortrait) {
				content.setWidth(width);
				content2.setSize(width, height);
			}
		}

		@Override
		public void dispose() {
			for (FunnelPanel panel : panels) {
				// Each panel's header icon may be running an endless spin tween, so its tweens are
				// killed before the table leaves the stage.
				tweens.killTarget(panel.iconImage);
			}

			content2.remove();
		}

		/**
		 * Stored as the user object of each game slide button; panel and section are set only for
		 * games that have options, so both stay null for plain games.
		 */
		private class SliderButtonData {
			public String game;
			public Expandable2 panel;
			public Expandable2.Section section;

			public SliderButtonData(String game) {
				this.game = game;
			}
		}

		/**
		 * One opponent row; special rows use ids "4", "1" and "2" with modes 4, 1 and 2, while
		 * real friends use their server id and mode 3.
		 */
		public class FriendData {
			public String id, name;
			public boolean king;
			public int mode;
		}

		/**
		 * Snapshot of one saved funnel; turn defaults to -1, meaning no turn information, and mode
		 * 0 means inactive.
		 */
		public class FunnelData {
			public String id, game;
			public JsonValue games;
			public Array<String> users;
			public Array<String> vars;
			public Date created, expires;
			public int mode, turn = -1, turns;
			public String opp;
			public boolean unique, cooldown;

			public FunnelData(String[] users, JsonValue games) {
				this.games = games;

				this.users = new Array<>(users.length);

				for (String user : users) {
					this.users.add(user);
				}

				vars = new Array<>();
				JsonValue gameData;
				boolean hasGame, hasVars;

				// Entries missing either "game" or "vars" add nothing. For example, a game "g"
				// with var "size" whose option list is ["8","10"] adds "g.size.8" and "g.size.10",
				// the same key format used for varButtons.
				for (int i = 0; i < games.size; i++) {
					gameData = games.get(i);
					hasGame = gameData.has("game");
					hasVars = gameData.has("vars");

					if (hasGame && hasVars) {
						String gameName = gameData.getString("game");
						JsonValue vars2 = gameData.get("vars");

						for (int i2 = 0; i2 < vars2.size; i2++) {
							JsonValue var = vars2.get(i2);

							for (int i3 = 0; i3 < var.size; i3++) {
								this.vars.add(gameName + "." + var.name + "." + var.get(i3).asString());
							}
						}
					}
				}
			}
		}

		/**
		 * Expandable panel for one funnel. Sections are added in a fixed order: header at index 0,
		 * then activate, opponents, games, unique, cooldown and save. The saved state is applied
		 * to the controls by reset(), and the current selection is read back by getMode(),
		 * updateGames() and updateUsers().
		 */
		public class FunnelPanel extends Expandable2 {

			public FunnelData funnelData;
			private Table header, games;
			private StatusButton setupBtn;
			private RoundedRectangle bg;
			private Image iconImage;
			private Array<SlideButton> gameButtons;
			private Array<SlideButton> opponentButtons;
			/**
			 * Keyed "gameType.varName.option", the same format as FunnelData.vars, so saved
			 * options can be matched to buttons by string.
			 */
			private HashMap<String, StatusButton> varButtons;

			/**
			 * Caches rebuilt by updateGames() and updateUsers(); getMode(), isChanged() and save
			 * read these lists instead of querying the buttons.
			 */
			private Array<String> selectedGames, selectedUsers;

			/**
			 * Special opponent buttons are kept apart from opponentButtons, which holds only
			 * real-friend buttons; randomFriendBtn stays null when there is no random-friend row.
			 */
			private SlideButton randomUserBtn, randomFriendBtn, computerBtn;

			private Section gamesSection, opponentsSection, uniqueSection, cooldownSection, saveSection;

			private SlideButton btnActivate, btnUnique, btnCooldown;

			private Section activateSection;

			private Table activate;

			public FunnelPanel(FunnelData funnel) {
				super(Funnels.this.tweens);

				funnelData = funnel;

				varButtons = new HashMap<>();
				selectedGames = new Array<>();
				selectedUsers = new Array<>();

				final float iconSize = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;

				bg = new RoundedRectangle(data.atlas);
				bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);
				setBackground(bg);

				header = new Table();
				addSection(header, false, 0);

				activate = new Table();
				activate.pad(UI.MARGIN);
				activate.background(bgSub);
				// activateSection must exist before updateTop() runs, because updateTop() reads
				// its expanded flag to label the setup button.
				activateSection = addSection(activate, true, UI.MARGIN);

				updateTop(funnel);

				activate.add(ui.createLabel(data.getString("funnels.activate"), UI.STYLE.BLACK_15_BOLD, true)).expand().fill().align(Align.left);

				// The switch starts on for any non-zero mode, so an active funnel shows its
				// settings when the panel opens.
				btnActivate = new SlideButton(data, tweens, funnel.mode != 0, false);
				btnActivate.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						// Turning the funnel on expands every settings section except unique,
						// which updateGames() shows only when more than one game is selected;
						// turning it off collapses all four.
						if (btnActivate.getEnabled()) {
							expandSection(gamesSection);
							expandSection(opponentsSection);
							expandSection(cooldownSection);

							updateGames();
						} else {
							collapseSection(gamesSection);
							collapseSection(opponentsSection);
							collapseSection(uniqueSection);
							collapseSection(cooldownSection);
						}

						contentScroller.setFocus(FunnelPanel.this);
					}
				});

				activate.add(btnActivate).align(Align.right).padLeft(UI.MARGIN);

				Table opps = new Table();
				opps.pad(UI.MARGIN);
				opps.padRight(UI.MARGIN * 0.5f);
				opps.background(bgSub);
				opps.add(ui.createLabel(data.getString("funnels.opponents"), UI.STYLE.BLACK_15_BOLD, true)).grow().padBottom(UI.MARGIN * 0.5f);

				// Only real-friend buttons go into this array; the three special rows are stored
				// in dedicated fields instead (see the branch after the row is built).
				opponentButtons = new Array<>(friendCount);
				Label opp;
				SlideButton oppBtn;
				Table opp2;
				Image img;

				for (FriendData friend : friends) {
					opp2 = new Table();
					opp2.background(bgSub);
					opp = ui.createLabel(friend.king ? friend.name + " \u2020" : friend.name, UI.STYLE.BLACK, true);
					oppBtn = new SlideButton(data, tweens, false, false);

					// Row setup per opponent kind. Computer, random player and random friend each
					// clear every other opponent choice when clicked, while a friend clears only
					// the three special choices, so several friends can be selected together.
					// Every click ends by recomputing users, the game restriction for the
					// computer, and the game list.
					if (friend.mode == 4) {
						img = new Image(data.atlas.findRegion("robot"));

						if (funnel.mode == 4) {
							oppBtn.setEnabled(true, true);
						}

						oppBtn.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent e, float x, float y) {
								if (randomUserBtn != null) {
									randomUserBtn.setEnabled(false, false);
								}
								if (randomFriendBtn != null) {
									randomFriendBtn.setEnabled(false, false);
								}

								for (SlideButton b : opponentButtons) {
									b.setEnabled(false, false);
								}

								updateUsers();
								// Passing true limits the games to those the computer can play,
								// but setAIGames() turns that off again if the computer switch
								// ended up off after this click.
								setAIGames(true);
								updateGames();
							}
						});
					} else if (friend.mode == 1) {
						img = new Image(data.atlas.findRegion("users"));

						if (funnel.mode == 1) {
							oppBtn.setEnabled(true, true);
						}

						oppBtn.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent e, float x, float y) {
								if (computerBtn != null) {
									computerBtn.setEnabled(false, false);
								}
								if (randomFriendBtn != null) {
									randomFriendBtn.setEnabled(false, false);
								}

								for (SlideButton b : opponentButtons) {
									b.setEnabled(false, false);
								}

								updateUsers();
								setAIGames(false);
								updateGames();
							}
						});
					} else if (friend.mode == 2) {
						img = new Image(data.atlas.findRegion("friends"));

						if (funnel.mode == 2) {
							oppBtn.setEnabled(true, true);
						}

						oppBtn.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent e, float x, float y) {
								if (computerBtn != null) {
									computerBtn.setEnabled(false, false);
								}
								if (randomUserBtn != null) {
									randomUserBtn.setEnabled(false, false);
								}

								for (SlideButton b : opponentButtons) {
									b.setEnabled(false, false);
								}

								updateUsers();
								setAIGames(false);
								updateGames();
							}
						});
					} else {
						img = new Image(data.atlas.findRegion("user"));
						// The friend id is stored on the button so updateUsers() and
						// getUserButton() can map the button back to a user.
						oppBtn.setUserObject(friend.id);

						// A friend starts on only when the funnel is in chosen-friends mode and
						// lists that id.
						if (funnel.users.contains(friend.id, false) && funnel.mode == 3) {
							oppBtn.setEnabled(true, true);
						}

						oppBtn.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent e, float x, float y) {
								if (computerBtn != null) {
									computerBtn.setEnabled(false, false);
								}

								if (randomUserBtn != null) {
									randomUserBtn.setEnabled(false, false);
								}

								if (randomFriendBtn != null) {
									randomFriendBtn.setEnabled(false, false);
								}

								updateUsers();
								setAIGames(false);
								updateGames();
							}
						});
					}

					img.setColor(Color.BLACK);
					img.setScaling(Scaling.fit);

					opp2.add(img).size(iconSize).spaceRight(UI.MARGIN);
					opp2.add(opp).expand().fill().align(Align.left);
					opp2.add(oppBtn).align(Align.right);

					opps.row();
					opps.add(opp2).grow().colspan(2).padTop(UI.MARGIN * 0.5f);

					// Special rows are remembered by mode so the click handlers above, which run
					// later, can reach them through the fields.
					if (friend.mode == 1) {
						randomUserBtn = oppBtn;
					} else if (friend.mode == 4) {
						computerBtn = oppBtn;
					} else if (friend.mode == 2) {
						randomFriendBtn = oppBtn;
					} else {
						opponentButtons.add(oppBtn);
					}
				}

				// With zero or one friend there is no random-friend row, and a hint is shown
				// instead.
				if (friendCount < 2) {
					opps.row();

					Label opp3 = ui.createLabel(data.getString("funnels.no_friends"), UI.STYLE.BLACK_10, true);
					opp3.getColor().a = 0.5f;

					opps.add(opp3).grow().colspan(2).padTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN * 0.5f);
				}

				opponentsSection = addSection(opps, true, UI.MARGIN);

				games = new Table();
				games.pad(UI.MARGIN);
				games.padRight(UI.MARGIN * 0.5f);
				games.background(bgSub);

				Table team = new Table();
				team.padBottom(UI.MARGIN * 0.5f);
				team.add(ui.createLabel(data.getString("funnels.games"), UI.STYLE.BLACK_15_BOLD, true)).grow();

				Label gameNote = ui.createLabel(data.getString("tutorial1.content4"), UI.STYLE.BLACK_10);
				gameNote.getColor().a = 0.5f;
				team.add(gameNote);

				games.add(team).grow();

				Array<Data.Game> gameData = data.getGames();
				Label gameName;
				gameButtons = new Array<>(gameData.size);
				boolean hasVars;

				for (Data.Game game3 : gameData) {
					hasVars = game3.vars.size > 0;

					Table game2;
					// Games with options get their own Expandable2: the first section is the icon,
					// name and switch row, and a collapsible second section holds the option
					// buttons.
					if (hasVars) {
						game2 = new Expandable2(tweens);
					} else {
						game2 = new Table();
					}

					game2.background(bgSub);

					img = new Image(ui.getGameIconRegion(game3.type));
					img.setColor(Color.BLACK);
					img.setScaling(Scaling.fit);

					gameName = ui.createLabel(data.getGameName(game3.type), UI.STYLE.BLACK, true);
					// Tapping a game's name opens its rules panel rather than toggling the game.
					gameName.addListener(new ClickListener() {
						@Override
						public void clicked (InputEvent event, float x, float y) {
							ui.showPanel(data.getGameName(game3.type), new GameRules(ui, data, data.getString("game." + game3.type + ".instructions"), game3));
						}
					});

					SlideButton game = new SlideButton(data, tweens, false, false);
					game.setUserObject(new SliderButtonData(game3.type));

					gameButtons.add(game);

					if (hasVars) {
						Table container = new Table();
						container.add(img).size(iconSize).spaceRight(UI.MARGIN);
						container.add(gameName).expand().fill().align(Align.left);
						container.add(game).align(Align.right);

						((Expandable2)game2).addSection(container, false, 0);
						game2.pad(UI.MARGIN * 0.5f);

						((SliderButtonData)game.getUserObject()).panel = (Expandable2)game2;
					} else {
						game2.add(img).size(iconSize).spaceRight(UI.MARGIN);
						game2.add(gameName).expand().fill().align(Align.left);
						game2.add(game).align(Align.right);
					}

					games.row();
					games.add(game2).grow().padTop(UI.MARGIN * 0.5f);

					// Each option row has one toggle button per allowed value; each button is
					// registered in varButtons under "type.var.option" so that reset(),
					// isChanged() and save can look it up.
					if (game3.vars.size > 0) {
						JsonValue vars = game3.vars;
						int vl = vars.size;
						Label varName;
						String opt;
						StatusButton optBtn;
						Table var2, vars2 = new Table();

						for (int i = 0; i < vl; i++) {
							var2 = new Table();
							JsonValue varsData = vars.get(i);
							varName = ui.createLabel(data.getString("game." + game3.type + ".vars." + varsData.name + ".title"), UI.STYLE.BLACK_10, true);

							var2.add(varName).expand().fill().align(Align.left).padRight(UI.MARGIN);

							varName.addListener(new ClickListener() {
								@Override
								public void clicked (InputEvent event, float x, float y) {
									ui.showMessage(data.getString("game." + game3.type + ".vars." + varsData.name + ".title"), data.getString("game." + game3.type + ".vars." + varsData.name + ".info"));
								}
							});

							for (int i2 = 0, i2l = varsData.size; i2 < i2l; i2++) {
								opt = varsData.get(i2).asString();
								optBtn = ui.createStatusButton(data.getString("game." + game3.type + ".vars." + varsData.name + ".opts." + opt), UI.STYLE.BLACK_10, null);

								optBtn.setActive(false);
								optBtn.addListener(optListener);

								var2.add(optBtn).align(Align.right).padLeft(UI.MARGIN * 0.5f);

								varButtons.put(game3.type + "." + varsData.name + "." + opt, optBtn);
							}

							Cell cell = vars2.add(var2).grow();
							// Rows after the first get top padding, so the option block has no gap
							// above its first row.
							if (i > 0) {
								cell.padTop(UI.MARGIN * 0.5f);
							}

							vars2.row();
						}

						Section varsSection = ((Expandable2)game2).addSection(vars2, true, UI.MARGIN);
						// Indents the options past the icon so they line up under the game name.
						varsSection.cell.padLeft(UI.MARGIN + iconSize);

						((SliderButtonData)game.getUserObject()).section = varsSection;

						// Enabling a game with options opens its option block, and disabling it
						// folds the block away; either way the selected-games list is rebuilt.
						game.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent event, float x, float y) {
								if (game.getEnabled()) {
									((Expandable2)game2).expandSection(varsSection);
								} else {
									((Expandable2)game2).collapseSection(varsSection);
								}

								updateGames();
							}
						});
					} else {
						game.addListener(new ClickListener() {
							@Override
							public void clicked (InputEvent event, float x, float y) {
								updateGames();
							}
						});
					}

					// With the computer chosen, enabling a game outside aiGames is rejected with
					// an error and false is returned; otherwise the result is true.
					game.toggleCallback = new SlideButton.ToggleCallback() {
						@Override
						public boolean callback() {
							if (computerBtn.getEnabled() && !aiGames.contains(game3.type, false)) {
								ui.showError(data.getString("funnels.error.ai"));
								return false;
							}

							return true;
						}
					};
				}

				gamesSection = addSection(games, true, UI.MARGIN);

				Table unique = new Table();
				unique.pad(UI.MARGIN);
				unique.background(bgSub);
				unique.add(ui.createLabel(data.getString("funnels.unique.title"), UI.STYLE.BLACK_15_BOLD, true)).expand().fill().align(Align.left);

				btnUnique = new SlideButton(data, tweens, funnel.unique, false);
				unique.add(btnUnique).padLeft(UI.MARGIN).align(Align.right);
				unique.row();
				unique.add(ui.createLabel(data.getString("funnels.unique.desc"), UI.STYLE.BLACK_15, true)).expand().fill().align(Align.left);

				uniqueSection = addSection(unique, true, UI.MARGIN);

				Table cooldown = new Table();
				cooldown.pad(UI.MARGIN);
				cooldown.background(bgSub);
				cooldown.add(ui.createLabel(data.getString("funnels.cooldown.title"), UI.STYLE.BLACK_15_BOLD, true)).expand().fill().align(Align.left);

				btnCooldown = new SlideButton(data, tweens, funnel.cooldown, false);
				cooldown.add(btnCooldown).padLeft(UI.MARGIN).align(Align.right);
				cooldown.row();
				cooldown.add(ui.createLabel(data.getString("funnels.cooldown.desc"), UI.STYLE.BLACK_15, true)).expand().fill().align(Align.left);

				cooldownSection = addSection(cooldown, true, UI.MARGIN);

				// Save handler. It checks the selection, builds the update payload and posts it.
				// Validation: an active funnel needs at least one game, and it needs an opponent,
				// which mode -1 lacks. The payload has the shape {data:{_id, mode, unique,
				// cooldown, games:[{game, vars:{name:[values]}}], users:[ids]}}, and an inactive
				// funnel sends empty games and users.
				saveSection = addSection(ui.createTextButton(data.getString("save"), UI.STYLE.BLACK, new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {

						boolean hasError;

						int mode = getMode();

						if (mode != 0) {
							if (selectedGames.isEmpty()) {
								ui.showError(data.getString("funnels.error.games"));
								return;
							} else if (mode == -1 || (mode == 3 && selectedUsers.isEmpty())) {
								ui.showError(data.getString("funnels.error.opponents"));
								return;
							}
						}

						JsonValue obj = new JsonValue(JsonValue.ValueType.object);

						JsonValue fobj = new JsonValue(JsonValue.ValueType.object);
						fobj.addChild("_id", new JsonValue(funnelData == null ? "" : funnelData.id));
						fobj.addChild("mode", new JsonValue(mode));

						fobj.addChild("unique", new JsonValue(btnUnique.getEnabled()));
						fobj.addChild("cooldown", new JsonValue(btnCooldown.getEnabled()));

						// games
						JsonValue games = new JsonValue(JsonValue.ValueType.array);
						JsonValue gameObj, gameArr, vars, v;

						if (mode != 0) {
							for (String gmname : selectedGames) {
								vars = data.getGame(gmname).vars;

								gameArr = new JsonValue(JsonValue.ValueType.object);

								// Every option group of a selected game needs at least one active
								// button. For example, if no "size" option is active for game "g",
								// the error replaces %1 with the lower-cased option title and %2
								// with the game name, and nothing is sent.
								for (int i = 0; i < vars.size; i++) {
									hasError = true;
									gameObj = vars.get(i);
									v = new JsonValue(JsonValue.ValueType.array);

									for (int i2 = 0; i2 < gameObj.size; i2++) {
										String varName = gmname + "." + vars.get(i).name + "." + gameObj.get(i2).asString();

										if (varButtons.containsKey(varName) && varButtons.get(varName).isActive()) {
											JsonValue var = gameObj.get(i2);

											// Values keep the JSON type of the game definition's
											// option, and numbers are sent through asInt().
											if (var.isString()) {
												v.addChild(new JsonValue(var.asString()));
											} else if (var.isNumber()) {
												v.addChild(new JsonValue(var.asInt()));
											} else if (var.isBoolean()) {
												v.addChild(new JsonValue(var.asBoolean()));
											}

											hasError = false;
										}
									}

									if (hasError) {
										ui.showError(data.getString("funnels.error.no_var").replace("%1", data.getString("game." + gmname + ".vars." + vars.get(i).name + ".title").toLowerCase()).replace("%2", data.getGameName(gmname)));
										return;
									}

									gameArr.addChild(vars.get(i).name, v);
								}

								gameObj = new JsonValue(JsonValue.ValueType.object);
								gameObj.addChild("game", new JsonValue(gmname));
								gameObj.addChild("vars", gameArr);
								games.addChild(gameObj);
							}
						}

						fobj.addChild("games", games);

						// users
						JsonValue users = new JsonValue(JsonValue.ValueType.array);

						if (mode != 0) {
							for (String userId : selectedUsers) {
								users.addChild(new JsonValue(userId));
							}
						}

						fobj.addChild("users", users);
						obj.addChild("data", fobj);

						// Remembered before the request, so the prepare() run after a successful
						// update closes this panel.
						closePanel = openedPanel;

						data.api("funnels/update", obj, false, new Data.ApiResponseListener() {
							@Override
							public void onResponse(int status, JsonValue response) {
								if (status == 1) {
									prepare(null);
								} else {
									ui.showError(data.getString("funnels.error.update"));
								}
							}
						});
					}
				}), true, UI.MARGIN);
			}

			/**
			 * Rebuilds the header section from scratch. An in-progress game shows the match, its
			 * age, turn count and whose turn it is; an active funnel shows what it is searching
			 * for with a spinning icon; an inactive funnel shows a prompt. The previous icon's
			 * tweens are killed first, because the old image is discarded.
			 */
			public void updateTop(FunnelData funnel) {
				final float iconSize = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;

				// header
				if (iconImage != null) {
					tweens.killTarget(iconImage);
				}

				Table header = getSection(0).content;
				header.clearChildren();

				iconImage = new Image(funnel.game != null ? ui.getGameIconRegion(funnel.game) : data.atlas.findRegion(funnel.mode == 0 ? "funnel" : "cog"));
				iconImage.setColor(Color.BLACK);
				iconImage.setScaling(Scaling.fit);
				iconImage.setOrigin(Align.center);

				header.add(iconImage).size(iconSize * 1.5f).spaceRight(UI.MARGIN);

				if (funnel.game != null) {
					Table team3 = new Table();
					team3.add(ui.createLabel(data.getGameName(funnel.game) + " " + data.getString("vs") + " " + funnel.opp, UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).expandX().fill();

					String info = data.getPrettyTimeDuration(funnel.created);

					// The age text is dropped when empty, and the turn word is singular only when
					// turns is exactly 1: for example, turns 1 gives "1" plus the "funnels.turn"
					// string, and turns 5 gives "5" plus "funnels.turns".
					info =  (!info.isEmpty() ? info + ", " : "") + funnel.turns + " " + data.getString(funnel.turns == 1 ? "funnels.turn" : "funnels.turns");

					// A turn of 1 reads as the player's own turn; any other value from 0 upward
					// reads as the opponent's, and -1 adds nothing.
					if (funnel.turn > -1) {
						info += ", " + data.getString(funnel.turn == 1 ? "funnels.current_me" : "funnels.current_opp");
					}

					Label info2 = ui.createLabel(Util.upperCaseFirst(info), UI.STYLE.BLACK_15, true);

					team3.row();
					team3.add(info2).align(Align.left).expandX().fill();

					if (funnel.expires != null) {
						Label expires = ui.createLabel(data.getString("funnels.expires") + " " + data.getPrettyTimeDuration(funnel.expires, true), UI.STYLE.BLACK_10, true);
						expires.getColor().a = 0.5f;

						team3.row();
						team3.add(expires).align(Align.left).expandX().fill().padTop(UI.MARGIN * 0.25f);
					}

					header.add(team3).expandX().fill();
				} else if (funnel.mode != 0) {
					Table team3 = new Table();
					team3.add(ui.createLabel(data.getString("funnels.searching"), UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).expandX().fill();

					// The summary names the single game or counts the games, then names the
					// opponent kind by mode; in mode 3 it names the single friend through
					// getUsername() or counts the friends.
					String info = data.getString("funnels.filtering") + " " + (funnel.games.size == 1 ? data.getGameName(funnel.games.get(0).getString("game")) : funnel.games.size + " " + data.getString(funnel.games.size == 1 ? "game.singular" : "game.plural")) + " " + data.getString("vs") + " " + (funnel.mode == 1 ? data.getString("funnels.a_randomplayer") : (funnel.mode == 2 ? data.getString("funnels.a_randomfriend") : (funnel.mode == 4 ? Util.lowerCaseFirst(data.getString("the_computer")) : (funnel.users.size == 1 ? getUsername(funnel.users.get(0)) : funnel.users.size + " " + data.getString(funnel.users.size == 1 ? "player" : "players")))));
					Label info2 = ui.createLabel(info, UI.STYLE.BLACK_15, true);

					team3.row();
					team3.add(info2).align(Align.left).expandX().fill();

					header.add(team3).expandX().fill();

					// Spin the icon while the funnel is searching
					Gdx.app.postRunnable(new Runnable() {
						// The spin starts on the next frame through postRunnable, and the origin
						// is set again before the tween loops without end (-1 repeats), turning
						// 360 degrees linearly every 2 seconds.
						@Override
						public void run() {
							iconImage.setOrigin(Align.center);
							Tween.to(iconImage, 3, 2).target(360).repeat(-1, 0).ease(Linear.INOUT).start(tweens);
						}
					});
				} else {
					Table team3 = new Table();
					team3.add(ui.createLabel(data.getString("inactive"), UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).expandX().fill();

					Label info2 = ui.createLabel(data.getString("funnels.more"), UI.STYLE.BLACK_15, true);

					team3.row();
					team3.add(info2).align(Align.left).expandX().fill();

					header.add(team3).expandX().fill();
				}

				// The label follows activateSection.expanded, so a header rebuilt while the panel
				// is open still offers "close".
				setupBtn = ui.createStatusButton(data.getString(activateSection.expanded ? "funnels.close" : "funnels.open"), UI.STYLE.BLACK, null);
				setupBtn.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent e, float x, float y) {
						// Opening another panel goes through openPanel(), which handles that
						// panel's own prompt; clicking the open panel's button closes it, asking
						// first if there are unsaved edits.
						if (openedPanel != FunnelPanel.this) {
							openPanel(FunnelPanel.this);

							ui.animateButton(setupBtn, true);
						} else {
							if (isChanged()) {
								ui.showConfirm(data.getString("funnels.error.save.title"), data.getString("funnels.error.save.content"), new ClickListener() {
									@Override
									public void clicked (InputEvent event, float x, float y) {
										ui.getHeader().collapse();

										close();
										openedPanel = null;

										contentScroller.setFocus(FunnelPanel.this);
									}
								}, null);
							} else {
								close();
								openedPanel = null;

								contentScroller.setFocus(FunnelPanel.this);
							}
						}
					}
				});

				// The button's active look marks funnels whose mode is non-zero.
				setupBtn.setActive(funnel.mode != 0);
				header.add(setupBtn).spaceLeft(UI.MARGIN * 2);
			}

			/**
			 * Looks up a display name in the shared friends list, special rows included; ids not
			 * found fall back to the "1 player" text.
			 */
			public String getUsername(String id) {
				for (FriendData friend : friends) {
					if (friend.id.equals(id)) {
						return friend.name;
					}
				}

				return "1 " + data.getString("player");
			}

			public void open() {
				setupBtn.setText(data.getString("funnels.close"));

				// Fades the background alpha up to fully opaque over 0.075 seconds, and close()
				// fades it back to the closed alpha.
				Tween.to(bg, 1, 0.075f).target(1).start(tweens);

				expandSection(activateSection);
				expandSection(saveSection);

				// The settings sections open only when the funnel switch is on; updateGames() then
				// decides whether the unique section appears.
				if (btnActivate.getEnabled()) {
					expandSection(gamesSection);
					expandSection(opponentsSection);
					expandSection(cooldownSection);

					updateGames();
				}
			}

			public void close() {
				setupBtn.setText(data.getString("funnels.open"));

				Tween.to(bg, 1, 0.075f).target(Header.CLOSED_ALPHA).start(tweens);

				collapseSection(activateSection);

				collapseSection(gamesSection);
				collapseSection(opponentsSection);
				collapseSection(uniqueSection);
				collapseSection(cooldownSection);

				collapseSection(saveSection);
			}

			/**
			 * With updateOnly true, only the header is refreshed and any edits in the controls are
			 * kept. A full reset clears every control and then applies funnelData.
			 */
			public void reset(boolean updateOnly) {
				updateTop(funnelData);

				if (updateOnly) return;

				btnActivate.setEnabled(funnelData.mode != 0, true);

				btnUnique.setEnabled(funnelData.unique, true);
				btnCooldown.setEnabled(funnelData.cooldown, true);

				SlideButton button;

				// Enabled games are turned off through simulated clicks rather than setEnabled, so
				// their click listeners also collapse option blocks and refresh the list.
				for (int i = 0; i < gameButtons.size; i++) {
					button = gameButtons.get(i);

					if (button.getEnabled()) {
						Util.click(button);
					}
				}

				for (SlideButton btn : opponentButtons) {
					btn.setEnabled(false, true);
				}

				if (computerBtn != null) {
					computerBtn.setEnabled(false, true);
				}
				if (randomUserBtn != null) {
					randomUserBtn.setEnabled(false, true);
				}
				if (randomFriendBtn != null) {
					randomFriendBtn.setEnabled(false, true);
				}

				for (StatusButton btn : varButtons.values()) {
					btn.setActive(false);
				}

				// Opponents are restored before the games are clicked back on, so any check of
				// computerBtn made during those clicks sees the saved choice.
				if (funnelData.mode == 4 && computerBtn != null) {
					computerBtn.setEnabled(true, true);
				} else if (funnelData.mode == 1 && randomUserBtn != null) {
					randomUserBtn.setEnabled(true, true);
				} else if (funnelData.mode == 2 && randomFriendBtn != null) {
					randomFriendBtn.setEnabled(true, true);
				} else if (funnelData.mode == 3) {
					for (String id : funnelData.users) {
						SlideButton btn = getUserButton(id);

						if (btn != null) {
							btn.setEnabled(true, true);
						}
					}
				}

				String game;

				for (int i = 0; i < funnelData.games.size; i++) {
					// Game entries without a "game" key map to "" and are skipped, because no
					// button has an empty type.
					game = funnelData.games.get(i).has("game") ? funnelData.games.get(i).getString("game") : "";

					button = getGameButton(game);

					if (button != null) {
						Util.click(button);
					}
				}

				// Var buttons
				for (Map.Entry<String, StatusButton> entry : varButtons.entrySet()) {
					String name = entry.getKey();
					StatusButton button2 = entry.getValue();

					if (funnelData.vars.contains(name, false)) {
						button2.setActive(true);
					}
				}

				// Runs after all buttons are restored, so the game restriction and both selection
				// caches match the saved state.
				setAIGames(computerBtn != null && computerBtn.getEnabled());
				updateUsers();
				updateGames();
			}

			/**
			 * Re-enables every game button first, then, only when the computer is actually
			 * selected, disables and folds away games the computer cannot play. For example, with
			 * aiGames ["a"] and game buttons a and b, only b is disabled.
			 */
			private void setAIGames(boolean only) {
				for (SlideButton game : gameButtons) {
					game.setDisabled(false, false);
				}

				if (computerBtn != null && !computerBtn.getEnabled()) {
					only = false;
				}

				if (only) {
					SlideButton game;
					SliderButtonData data;

					for (int i = 0; i < gameButtons.size; i++) {
						game = gameButtons.get(i);
						data = (SliderButtonData)game.getUserObject();

						if (!aiGames.contains(data.game, false)) {
							game.setDisabled(true, false);

							if (data.panel != null) {
								data.panel.collapseSection(data.section);
							}
						}
					}
				}

				updateGames();
			}

			/**
			 * Rebuilds selectedGames from the enabled buttons and skips duplicate types. The
			 * unique section is shown only when the funnel is active and at least two games are
			 * selected; for example, two games selected shows it, and one hides it.
			 */
			private void updateGames() {
				selectedGames.clear();

				SliderButtonData info;
				for (SlideButton game : gameButtons) {
					info = (SliderButtonData)game.getUserObject();

					if (game.getEnabled() && !selectedGames.contains(info.game, false)) {
						selectedGames.add(info.game);
					}
				}

				if (btnActivate.getEnabled() && selectedGames.size > 1) {
					uniqueSection.expand();
				} else {
					uniqueSection.collapse();
				}
			}

			/**
			 * Any special opponent leaves the list empty; otherwise it collects the ids of every
			 * enabled friend button.
			 */
			private void updateUsers() {
				selectedUsers.clear();

				if (computerBtn != null && computerBtn.getEnabled()) {
					return;
				}

				if (randomUserBtn != null && randomUserBtn.getEnabled()) {
					return;
				}

				if (randomFriendBtn != null && randomFriendBtn.getEnabled()) {
					return;
				}

				String id;
				for (SlideButton user : opponentButtons) {
					id = (String)user.getUserObject();

					if (user.getEnabled() && !selectedUsers.contains(id, false)) {
						selectedUsers.add(id);
					}
				}
			}

			/**
			 * Priority when several switches are on: computer, then random player, then random
			 * friend, then chosen friends. Mode 3 depends on selectedUsers, so updateUsers() must
			 * run before this is called.
			 */
			public int getMode() {
				int mode = btnActivate.getEnabled() ? -1 : 0;

				if (mode != 0) {
					if (computerBtn != null && computerBtn.getEnabled()) {
						mode = 4;
					} else if (randomUserBtn != null && randomUserBtn.getEnabled()) {
						mode = 1;
					} else if (randomFriendBtn != null && randomFriendBtn.getEnabled()) {
						mode = 2;
					} else if (selectedUsers.size > 0) {
						mode = 3;
					}
				}

				return mode;
			}

			/**
			 * Compares the current selection with funnelData. For modes 0 and -1 only the mode is
			 * compared. Otherwise flags, counts, membership and every option button are checked;
			 * for example, saved games [a,b] against selected [a,c] have equal counts, but c is
			 * not found, so the result is true.
			 */
			public boolean isChanged() {
				int mode = getMode();

				if (mode != funnelData.mode) {
					return true;
				}

				if (mode > 0) {
					if (btnUnique.getEnabled() != funnelData.unique) {
						return true;
					}

					if (btnCooldown.getEnabled() != funnelData.cooldown) {
						return true;
					}

					if (selectedGames.size != funnelData.games.size) {
						return true;
					}

					if (selectedUsers.size != funnelData.users.size) {
						return true;
					}

					for (String uid : selectedUsers) {
						if (!funnelData.users.contains(uid, false)) {
							return true;
						}
					}

					boolean valid;

					for (String type : selectedGames) {
						valid = false;

						for (int i = 0; i < funnelData.games.size; i++) {
							if (funnelData.games.get(i).has("game") && funnelData.games.get(i).getString("game").equals(type)) {
								valid = true;
								break;
							}
						}

						if (!valid) {
							return true;
						}
					}

					for (Map.Entry<String, StatusButton> entry : varButtons.entrySet()) {
						String name = entry.getKey();
						StatusButton button = entry.getValue();

						if (button.isActive() && !funnelData.vars.contains(name, false)) {
							return true;
						}

						if (!button.isActive() && funnelData.vars.contains(name, false)) {
							return true;
						}
					}
				}

				return false;
			}

			/**
			 * Linear lookups by stored user id and by game type; each returns null when nothing
			 * matches.
			 */
			private SlideButton getUserButton(String id) {
				for (SlideButton btn : opponentButtons) {
					if (((String)btn.getUserObject()).equals(id)) {
						return btn;
					}
				}

				return null;
			}

			private SlideButton getGameButton(String game) {
				for (SlideButton btn : gameButtons) {
					if (((SliderButtonData)btn.getUserObject()).game.equals(game)) {
						return btn;
					}
				}

				return null;
			}
		}

		/**
		 * Switching panels closes the current one, resets the new one from its saved data, opens
		 * it and scrolls to it. If the current panel has unsaved edits, the switch waits for
		 * confirmation and does not happen if the player declines.
		 */
		public void openPanel(final FunnelPanel panel) {
			if (openedPanel != null) {
				if (openedPanel.isChanged()) {
					ui.showConfirm(data.getString("funnels.error.save.title"), data.getString("funnels.error.save.content"), new ClickListener() {
						@Override
						public void clicked (InputEvent event, float x, float y) {
							ui.getHeader().collapse();

							openedPanel.close();

							panel.reset(false);
							panel.open();

							openedPanel = panel;
							contentScroller.setFocus(openedPanel);
						}
					}, null);
				} else {
					openedPanel.close();

					panel.reset(false);
					panel.open();

					openedPanel = panel;
					contentScroller.setFocus(openedPanel);
				}
			} else {
				panel.reset(false);
				panel.open();

				openedPanel = panel;
				contentScroller.setFocus(openedPanel);
			}
		}
	}
