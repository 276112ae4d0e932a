/*
 * Builds a three-tab screen chosen by the type field: ways to start a game (1), open challenges
 * (2) and running games (3). init creates the shared card background, the root content table and
 * the tab filter. Each tab click stores its type and calls prepare, which fetches that tab's data
 * from the API and rebuilds content from the reply. The card builders createSection,
 * createChallenge and createGame each return a Table drawn on the same bg drawable, and their
 * buttons call the API, switch screens or re-run prepare to refresh the list. createChallenge
 * appends to btns, so it must only run after prepare has made a fresh btns array for the
 * challenges tab.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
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
import com.talvemex.gamefunnel.panel.QuitGame;
import com.talvemex.gamefunnel.widget.Filter;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.Date;

/**
 * Screen subclass whose layout is two actors on the stage: the filter bar on top and the content
 * table below it, which prepare empties and refills.
 */
public class NewGame extends Screen {
    /**
     * Root table added to the stage in init; prepare clears its children and adds either a scroll
     * pane or an empty-state table on each successful rebuild.
     */
    private Table content;
    private Filter filter;
    /**
     * Scroll pane from the latest rebuild that had entries; it stays null until such a rebuild,
     * and it keeps the older pane when a later rebuild shows an empty state.
     */
    private ScrollPane contentScroller;
    /**
     * List inside the scroll pane; a new group is made on every rebuild rather than reused.
     */
    private VerticalGroup content2;
    /**
     * Selected tab: 1 new game options, 2 challenges, 3 current games; it is read from the "type"
     * param in init, changed by the tab and challenge-card clicks, and prepare branches on it.
     */
    private int type = 1;

    private TextButton newGame, challenges, currentGames;
    /**
     * One drawable shared as the background of every card this screen builds, tinted white at
     * Header.CLOSED_ALPHA in init.
     */
    private RoundedRectangle bg;
    /**
     * Button column of each challenge card, collected so the posted runnable in prepare can give
     * them all the widest width; it is replaced on each non-empty challenges rebuild.
     */
    private Array<VerticalGroup> btns;

    @Override
    public void init(final Main main, final UI ui, Stage stage, final Data data, TweenManager tweenManager, JsonValue params) {
        super.init(main, ui, stage, data, tweenManager, params);

        this.id = UI.SCREEN.NEWGAME;
        this.title = "newgame.title";
        this.prevId = UI.SCREEN.HOME;

        bg = new RoundedRectangle(data.atlas);
        bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);

        content = new Table();
        stage.addActor(content);

        // Without a "type" param the screen opens on tab 1.
        if (params != null && params.has("type")) {
            type = params.getInt("type");
        }

        // Each tab button's style is picked once here from the starting type, BLACK for the
        // selected tab and BLACK_15 otherwise; the click handlers below change type and reload but
        // do not restyle.
        newGame = ui.createTextButton(data.getString("newgame.new"), type == 1 ? UI.STYLE.BLACK : UI.STYLE.BLACK_15, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                type = 1;
                prepare(null);
            }
        });
        challenges = ui.createTextButton(data.getString("newgame.challenges"), type == 2 ? UI.STYLE.BLACK : UI.STYLE.BLACK_15, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                type = 2;
                prepare(null);
            }
        });
        currentGames = ui.createTextButton(data.getString("newgame.current"), type == 3 ? UI.STYLE.BLACK : UI.STYLE.BLACK_15, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                type = 3;
                prepare(null);
            }
        });

        // The three buttons are passed in tab order, matching type values 1 to 3.
        filter = new Filter(stage, ui, data, true, true, new Button[] {newGame, challenges, currentGames});
    }

    @Override
    public void prepare(final Util.Callback callback) {
        final JsonValue params = new JsonValue(JsonValue.ValueType.object);
        // Tab 1 fetches "challenges/pending" (used only for the allow flag and the pending
        // challenge count), tab 2 fetches "challenges/active", and tab 3 is switched to
        // "games/active" by the ternary on the next call.
        final String endpoint = type == 2 ? "challenges/active" : "challenges/pending";
        // requestType freezes the tab at request time for the staleness check in the reply
        // handler.
        final int requestType = type;
        data.api(type == 3 ? "games/active" : endpoint, params, false, new Data.ApiResponseListener() {
            @Override
            public void onResponse(int status, JsonValue json) {
                // A reply for a tab that is no longer selected is ignored; the newer request
                // rebuilds the content.
                if (requestType != type) {
                    return;
                }
                // Any status other than 1 leaves the screen; the error is shown through the
                // setScreen callback, so it appears once the home screen is in place.
                if (status != 1) {
                    ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                        @Override
                        public void callback() {
                            ui.showError(data.getString("error.data_fail"));
                        }
                    });
                    return;
                }
                // Old cards are dropped only after a successful, current reply, so a failed
                // request leaves the previous content until the screen changes.
                content.clearChildren();
                if (type == 1) {
                    // A missing "allow" key counts as allowed; only an explicit false blocks the
                    // four options that create games (username, computer, generate code, enter
                    // code).
                    boolean allow = !json.has("allow") || json.getBoolean("allow");
                    int challengesCount = json.getInt("challenges");

                    // The funnel card is the one new-game option without the allow check; it opens
                    // the funnels screen with newgame=true.
                    final Table funnel = createSection("funnel", data.getString("newgame.funnel.title"), data.getString("newgame.funnel.content"), data.getString("newgame.funnel.content2"), bg);
                    funnel.setTouchable(Touchable.enabled);
                    funnel.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            ui.animateButton(funnel, true);

                            JsonValue json = new JsonValue(JsonValue.ValueType.object);
                            json.addChild("newgame", new JsonValue(true));
                            ui.setScreen(UI.SCREEN.FUNNELS, null, false, null, json);
                        }
                    });
                    final Table username = createSection("user", data.getString("newgame.username.title"), data.getString("newgame.username.content"), data.getString("newgame.username.content2"), bg);
                    username.setTouchable(Touchable.enabled);
                    // Final copy of allow so the click listeners below can read it.
                    final boolean allowNew = allow;
                    username.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            ui.animateButton(username, true);

                            if (!allowNew) {
                                ui.showError(data.getString("newgame.max_games"));
                                return;
                            }

                            JsonValue json = new JsonValue(JsonValue.ValueType.object);
                            // NEWGAMESELECT receives a "type" telling it which option launched it:
                            // 1 here, 2 for the code generator and 4 for the computer option.
                            json.addChild("type", new JsonValue(1));
                            ui.setScreen(UI.SCREEN.NEWGAMESELECT, null, false, null, json);
                        }
                    });
                    final Table generateCode = createSection("memory_22", data.getString("newgame.generate_code.title"), data.getString("newgame.generate_code.content"), data.getString("newgame.generate_code.content2"), bg);
                    generateCode.setTouchable(Touchable.enabled);
                    generateCode.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            ui.animateButton(generateCode, true);

                            if (!allowNew) {
                                ui.showError(data.getString("newgame.max_games"));
                                return;
                            }

                            JsonValue json = new JsonValue(JsonValue.ValueType.object);
                            json.addChild("type", new JsonValue(2));
                            ui.setScreen(UI.SCREEN.NEWGAMESELECT, null, false, null, json);
                        }
                    });
                    final Table enterCode = createSection("envelope", data.getString("newgame.enter_code.title"), data.getString("newgame.enter_code.content"), data.getString("newgame.enter_code.content2"), bg);
                    enterCode.setTouchable(Touchable.enabled);
                    enterCode.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            ui.animateButton(enterCode, true);

                            if (!allowNew) {
                                ui.showError(data.getString("newgame.max_games"));
                                return;
                            }
                            // Entering a code goes to its own screen with no params.
                            ui.setScreen(UI.SCREEN.NEWGAMEENTER, null);
                        }
                    });
                    final Table computer = createSection("robot", data.getString("newgame.computer.title"), data.getString("newgame.computer.content"), data.getString("newgame.computer.content2"), bg);
                    computer.setTouchable(Touchable.enabled);
                    computer.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            ui.animateButton(computer, true);

                            if (!allowNew) {
                                ui.showError(data.getString("newgame.max_games"));
                                return;
                            }

                            JsonValue json = new JsonValue(JsonValue.ValueType.object);
                            json.addChild("type", new JsonValue(4));
                            ui.setScreen(UI.SCREEN.NEWGAMESELECT, null, false, null, json);
                        }
                    });
                    // The content string's %1 gets the count, or the "none" string when it is 0,
                    // and %2 gets the singular key only for exactly 1: a count of 0 gives none
                    // plus "challenges", 1 gives "1" plus "challenge", and 3 gives "3" plus
                    // "challenges".
                    final Table challenge = createSection("chat_handshake", data.getString("newgame.challenge.title"),
                            data.getString("newgame.challenge.content").replace("%1", challengesCount == 0 ? data.getString("none") : Integer.toString(challengesCount)).replace("%2", data.getString(challengesCount == 1 ? "challenge" : "challenges")),
                            data.getString("newgame.challenge.content2"), bg);
                    challenge.setTouchable(Touchable.enabled);
                    challenge.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // In animateButton's callback the card switches to the challenges tab:
                            // the filter selection moves, type becomes 2, and prepare reloads.
                            ui.animateButton(challenge, true, new Util.Callback() {
                                @Override
                                public void callback() {
                                    filter.setSelected(challenges);
                                    type = 2;
                                    prepare(null);
                                }
                            });
                        }
                    });

                    // Cards are shown in this order, not the order they were built: challenges
                    // first, then funnel, username, computer, generate code, enter code.
                    content2 = new VerticalGroup();
                    content2.center().expand().fill().space(UI.MARGIN);
                    content2.addActor(challenge);
                    content2.addActor(funnel);
                    content2.addActor(username);
                    content2.addActor(computer);
                    content2.addActor(generateCode);
                    content2.addActor(enterCode);

                    contentScroller = ui.createScrollpane(content2);
                    // Only vertical scrolling is allowed.
                    contentScroller.setScrollingDisabled(true, false);
                    content.add(contentScroller).grow();
                } else if (type == 2) {
                    content2 = new VerticalGroup();
                    content2.center().expand().fill().space(UI.MARGIN);
                    JsonValue games = json.get("challenges");
                    if (games.size > 0) {
                        // btns must exist before the loop, because createChallenge appends each
                        // card's button column to it.
                        btns = new Array<VerticalGroup>();
                        for (int i = 0; i < games.size; i++) {
                            JsonValue game = games.get(i);
                            // Each element must carry every key read here; "created" is taken as
                            // epoch milliseconds by the Date constructor.
                            content2.addActor(createChallenge(game.getString("id"), game.getString("game"), game.getString("username"), game.getString("code"), game.getBoolean("king"), game.getInt("rank"), game.getInt("type"), new Date(game.getLong("created")), game.get("vars")));
                        }

                        contentScroller = ui.createScrollpane(content2);
                        contentScroller.setScrollingDisabled(true, false);
                        content.add(contentScroller).grow();

                        // Make all buttons the same width
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The widths are read in a posted runnable, which runs later on
                                // the render thread after the groups have been through layout.
                                // maxWidth starts at -1, so the first width always wins, and each
                                // card's cell is then fixed to the maximum.
                                float maxWidth = -1;
                                for (VerticalGroup btn : btns) {
                                    if (btn.getWidth() > maxWidth) {
                                        maxWidth = btn.getWidth();
                                    }
                                }
                                for (VerticalGroup btn : btns) {
                                    ((Table)btn.getParent()).getCell(btn).width(maxWidth);
                                    // Invalidating makes the tables re-run layout with the new
                                    // cell width.
                                    btn.invalidateHierarchy();
                                }
                            }
                        });
                    } else {
                        Table container = new Table();

                        // The empty-state icon is 40% of the width left after the two side
                        // margins, e.g. (1000 - 2 * 20) * 0.4 = 384 for a 1000-wide app with a
                        // margin of 20.
                        float size = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;
                        Image envelope = new Image(ui.getRegion("envelope"));
                        Container _envelope = new Container();
                        _envelope.prefSize(size, size);
                        envelope.setScaling(Scaling.fit);
                        // The icon at 40% opacity and the message at 50% make the empty state read
                        // as faded.
                        envelope.getColor().a = 0.4f;
                        _envelope.setActor(envelope);
                        Label noChallenges = ui.createLabel(data.getString("newgame.no_challenges"), UI.STYLE.BLACK_15, true);
                        noChallenges.getColor().a = 0.5f;
                        noChallenges.setAlignment(Align.center);

                        container.add(_envelope).grow();
                        container.row();
                        container.add(noChallenges).grow().padTop(UI.MARGIN);

                        // The empty-state table is not wrapped in a scroll pane, so
                        // contentScroller keeps whatever it held before.
                        content.add(container);
                    }
                } else if (type == 3) {
                    content2 = new VerticalGroup();
                    content2.center().expand().fill().space(UI.MARGIN);
                    // Same pattern as tab 2 but with "games" entries and createGame cards; no
                    // button widths are equalized here.
                    JsonValue games = json.get("games");
                    if (games.size > 0) {
                        for (int i = 0; i < games.size; i++) {
                            JsonValue game = games.get(i);
                            content2.addActor(createGame(game.getString("id"), game.getString("game"), game.getString("opp"), game.getBoolean("king"), game.getInt("rank"), game.getInt("turns"), game.getInt("turn"), new Date(game.getLong("created")), new Date(game.getLong("expires")), game.get("vars")));
                        }

                        contentScroller = ui.createScrollpane(content2);
                        contentScroller.setScrollingDisabled(true, false);
                        content.add(contentScroller).grow();
                    } else {
                        Table container = new Table();

                        float size = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;
                        // Same empty-state layout as tab 2 with a different icon and message key.
                        Image envelope = new Image(ui.getRegion("game_cards"));
                        Container _envelope = new Container();
                        _envelope.prefSize(size, size);
                        envelope.setScaling(Scaling.fit);
                        envelope.getColor().a = 0.4f;
                        _envelope.setActor(envelope);
                        Label noChallenges = ui.createLabel(data.getString("newgame.no_games"), UI.STYLE.BLACK_15, true);
                        noChallenges.getColor().a = 0.5f;
                        noChallenges.setAlignment(Align.center);

                        container.add(_envelope).grow();
                        container.row();
                        container.add(noChallenges).grow().padTop(UI.MARGIN);

                        content.add(container);
                    }
                }

                // The callback runs only after a successful, current reply has rebuilt content;
                // stale and failed replies never call it.
                if (callback != null) {
                    callback.callback();
                }
            }
        });
    }

    /**
     * Builds one running-game card: the game icon, then a text column with the title, option
     * summary, age and turn line and expiry line, then a quit button.
     */
    private Table createGame(final String gameId, final String gameType, final String username, final boolean king, final int rank, final int turns, final int turn, final Date created, final Date expires, final JsonValue vars) {
        // The icon edge is 1.75 times the closed header height less two icon margins.
        final float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2.0f;

        Table game = new Table();
        game.pad(UI.MARGIN);
        game.setBackground(bg);

        Image icon = new Image(ui.getGameIconRegion(gameType));
        icon.setScaling(Scaling.fit);
        game.add(icon).size(size * 1.75f).align(Align.top);

        Table text = new Table();
        text.align(Align.topLeft).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        // The title is the game name, "vs" and the opponent, followed by a marker suffix chosen by
        // king first, then rank 2, then rank 3, else none.
        String topText = data.getGameName(gameType) + " " + data.getString("vs") + " " + username + (king ? " †" : rank == 2 ? " ¶" : rank == 3 ? " Å" : "");
        Label score = ui.createLabel(topText, UI.STYLE.BLACK_20_BOLD, true);
        text.add(score).expandX().fill().align(Align.left);

        if (vars != null) {
            Array<String> varsList = new Array<String>();

            // Each option value is reduced to one display string. Arrays use their first element,
            // and the ".labels." key is tried before falling back to ".opts." when it yields an
            // empty string; a result of "-" hides the option. For game "g", option "size" with
            // value "small" looks up game.g.vars.size.labels.small, then
            // game.g.vars.size.opts.small.
            for (int i = 0; i < vars.size; i++) {
                JsonValue var = vars.get(i);
                String opt;
                if (var.isArray()) {
                    opt = var.get(0).asString();
                } else {
                    opt = var.asString();
                }
                String optStr = data.getString("game." + gameType + ".vars." + var.name + ".labels." + opt);
                if (optStr.isEmpty()) {
                    optStr = data.getString("game." + gameType + ".vars." + var.name + ".opts." + opt);
                }
                if (!optStr.equals("-")) {
                    varsList.add(optStr);
                }
            }

            if (!varsList.isEmpty()) {
                text.row();
                // The remaining strings are joined with ", " and lower-cased, so "Small" and
                // "Fast" become "small, fast".
                String t = varsList.toString(", ").toLowerCase();
                Label vs = ui.createLabel(t, UI.STYLE.BLACK_10, true);
                vs.setAlignment(Align.left);
                text.add(vs).growX();
            }
        }

        String since = data.getPrettyTimeDuration(created);
        // The status line starts with the age, if any, then the turn count: age text "2 days"
        // after 5 turns gives "2 days, 5 " plus the plural turns string, and exactly 1 turn uses
        // the singular key.
        String createdAgo = (since.isEmpty() ? "" : since + ", ") + turns + " " + data.getString(turns == 1 ? "funnels.turn" : "funnels.turns");

        // A turn of -1 or less omits whose turn it is; 1 shows the current_me string, and any
        // other value shows the current_opp string.
        if (turn > -1) {
            createdAgo += ", " + data.getString(turn == 1 ? "funnels.current_me" : "funnels.current_opp");
        }

        // Capitalized after assembly because the line can start with either the age text or the
        // number.
        Label created1 = ui.createLabel(Util.upperCaseFirst(createdAgo), UI.STYLE.BLACK_15, true);

        text.row();
        text.add(created1).align(Align.left).expandX().fill().padTop(UI.MARGIN * 0.25f);

        if (expires != null) {
            String expiresAgo = data.getString("funnels.expires") + " " + data.getPrettyTimeDuration(expires, true);
            Label expires1 = ui.createLabel(expiresAgo, UI.STYLE.BLACK_10, true);
            expires1.getColor().a = 0.5f;

            text.row();
            text.add(expires1).align(Align.left).expandX().fill().padTop(UI.MARGIN * 0.25f);
        }

        game.add(text).expandX().fill().align(Align.left);

        // Quitting first asks the server via "games/canquit", with the opponent name under
        // "block", and the reply's flags choose the outcome.
        TextButton quit = ui.createTextButton(data.getString("quit_game"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                JsonValue params = new JsonValue(JsonValue.ValueType.object);
                params.addChild("block", new JsonValue(username));
                data.api("games/canquit", params, false, new Data.ApiResponseListener() {
                    @Override
                    public void onResponse(int status, JsonValue json2) {
                        if (status != 1) {
                            ui.showError(data.getString("error.data_fail"));
                            return;
                        }
                        // "disabled" equal to 1 takes precedence over "quit". A quit of 1 opens
                        // the QuitGame panel with its block and report flags turned from 1 into
                        // true, and anything else shows the limit error.
                        if (json2.has("disabled") && json2.getInt("disabled") == 1) {
                            ui.showError(data.getString("stop_game.disabled"));
                        } else if (json2.getInt("quit") == 1) {
                            ui.showPanel(data.getString("stop_game.title"), new QuitGame(ui, data, username, gameType, gameId, json2.getInt("block") == 1, json2.getInt("report") == 1));
                        } else {
                            ui.showError(data.getString("stop_game.error_limit"));
                        }
                    }
                });
            }
        });
        game.add(quit);

        return game;
    }

    /**
     * Builds one challenge card. challengeType 1 gives accept and reject buttons, 2 gives share
     * (only with a code) and withdraw, and any other type gets an empty button column.
     */
    private Table createChallenge(final String challengeId, final String gameType, final String username, final String challengeCode, final boolean king, final int rank, final int challengeType, final Date created, final JsonValue vars) {
        final float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2.0f;

        Table game = new Table();
        game.pad(UI.MARGIN);
        game.setBackground(bg);

        Image icon = new Image(ui.getGameIconRegion(gameType));
        icon.setScaling(Scaling.fit);
        game.add(icon).size(size * 1.75f).align(Align.top);

        Table text = new Table();
        text.align(Align.topLeft).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        // A challenge with a code shows only the game name; otherwise the title matches the
        // running-game card, marker suffix included.
        String topText = !challengeCode.isEmpty() ? data.getGameName(gameType) : data.getGameName(gameType) + " " + data.getString("vs") + " " + username + (king ? " †" : rank == 2 ? " ¶" : rank == 3 ? " Å" : "");
        Label score = ui.createLabel(topText, UI.STYLE.BLACK_20_BOLD, true);
        text.add(score).expandX().fill().align(Align.left);

        String createdAgo = data.getPrettyTimeSince(created);
        // Without a code, the line reads sent (challengeType 2) or received (any other type),
        // followed by the age; with a code, the generated_since string gets the code at %1 and the
        // age appended.
        Label created1 = ui.createLabel(challengeCode.isEmpty() ? data.getString(challengeType == 2 ? "newgame.sent_since" : "newgame.received_since") + " " + createdAgo : data.getString("newgame.generated_since").replace("%1", challengeCode) + " " + createdAgo, UI.STYLE.BLACK_15, true);

        if (vars != null) {
            Array<String> varsList = new Array<String>();

            // Same option summary rules as createGame: first array element, labels before opts,
            // "-" hidden.
            for (int i = 0; i < vars.size; i++) {
                JsonValue var = vars.get(i);
                String opt;
                if (var.isArray()) {
                    opt = var.get(0).asString();
                } else {
                    opt = var.asString();
                }
                String optStr = data.getString("game." + gameType + ".vars." + var.name + ".labels." + opt);
                if (optStr.isEmpty()) {
                    optStr = data.getString("game." + gameType + ".vars." + var.name + ".opts." + opt);
                }
                if (!optStr.equals("-")) {
                    varsList.add(optStr);
                }
            }

            if (!varsList.isEmpty()) {
                text.row();
                String t = varsList.toString(", ").toLowerCase();
                Label vs = ui.createLabel(t, UI.STYLE.BLACK_10, true);
                vs.setAlignment(Align.left);
                text.add(vs).growX();
            }
        }

        text.row();
        text.add(created1).expandX().fill().align(Align.left).padTop(UI.MARGIN * 0.25f);

        game.add(text).expandX().fill().align(Align.left);

        VerticalGroup btns1 = new VerticalGroup();
        btns1.space(UI.MARGIN * 0.5f).grow();
        // Registered in btns for the width pass in prepare, so btns must not be null when this
        // runs.
        btns.add(btns1);

        if (challengeType == 1) {
            TextButton accept = ui.createTextButton(data.getString("accept"), UI.STYLE.BLACK, new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    JsonValue params = new JsonValue(JsonValue.ValueType.object);
                    params.addChild("id", new JsonValue(challengeId));
                    // On success the reply's "next" value becomes the game id. Ad consent then
                    // decides whether the privacy screen, flagged to go on to game init, or the
                    // game init screen comes next. A status of 1 without "next" is treated as
                    // failure.
                    data.api("challenges/accept", params, true, new Data.ApiResponseListener() {
                        @Override
                        public void onResponse(int status, JsonValue json2) {
                            if (status == 1 && json2.has("next")) {
                                main.getGame().id = json2.getString("next");
                                data.checkAdConsent();
                                if (data.getAdConsent) {
                                    JsonValue json3 = new JsonValue(JsonValue.ValueType.object);
                                    json3.addChild("initGame", new JsonValue(true));
                                    ui.setScreen(UI.SCREEN.PRIVACY, null, false, null, json3);
                                } else {
                                    ui.setScreen(UI.SCREEN.INITGAME, null);
                                }
                            } else {
                                ui.showError(data.getString("newgame.accept_fail"));
                            }
                        }
                    });
                }
            });
            btns1.addActor(accept);

            TextButton reject = ui.createTextButton(data.getString("reject"), UI.STYLE.BLACK, new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Rejection goes through a confirmation dialog, and only its confirm listener
                    // sends the request.
                    ui.showConfirm(data.getString("reject"), data.getString("newgame.reject.confirm"), new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            JsonValue params = new JsonValue(JsonValue.ValueType.object);
                            params.addChild("id", new JsonValue(challengeId));
                            data.api("challenges/reject", params, false, new Data.ApiResponseListener() {
                                @Override
                                public void onResponse(int status, JsonValue json2) {
                                    if (status == 1) {
                                        ui.showMessage(data.getString("newgame.reject.success.title"), data.getString("newgame.reject.success.content"));
                                        // After a successful reject the list is reloaded; type is
                                        // still 2, so prepare fetches the challenges again.
                                        prepare(null);
                                    } else {
                                        ui.showError(data.getString("newgame.reject.fail"));
                                    }
                                }
                            });
                        }
                    }, null);
                }
            });
            btns1.addActor(reject);
        } else if (challengeType == 2) {
            if (!challengeCode.isEmpty()) {
                TextButton share = ui.createTextButton(data.getString("newgame.share"), UI.STYLE.BLACK, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        JsonValue json = new JsonValue(JsonValue.ValueType.object);
                        json.addChild("code", new JsonValue(challengeCode));
                        json.addChild("game", new JsonValue(gameType));
                        // The share screen receives the code, the game type and the same vars
                        // value given to this card.
                        json.addChild("vars", vars);
                        ui.setScreen(UI.SCREEN.NEWGAMESHARE, null, false, null, json);
                    }
                });
                btns1.addActor(share);
            }

            TextButton withdraw = ui.createTextButton(data.getString("withdraw"), UI.STYLE.BLACK, new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ui.showConfirm(data.getString("withdraw"), data.getString("newgame.withdraw.confirm"), new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            JsonValue params = new JsonValue(JsonValue.ValueType.object);
                            params.addChild("id", new JsonValue(challengeId));
                            data.api("challenges/withdraw", params, false, new Data.ApiResponseListener() {
                                @Override
                                public void onResponse(int status, JsonValue json2) {
                                    if (status == 1) {
                                        ui.showMessage(data.getString("newgame.withdraw.success.title"), data.getString("newgame.withdraw.success.content"));
                                        // Same reload as after a reject.
                                        prepare(null);
                                    } else {
                                        ui.showError(data.getString("newgame.withdraw.fail"));
                                    }
                                }
                            });
                        }
                    }, null);
                }
            });
            btns1.addActor(withdraw);
        }

        game.add(btns1);

        return game;
    }

    /**
     * Builds a menu card: black icon, bold title over the first description, and a faint arrow on
     * the right; callers add touchability and the click listener.
     */
    private Table createSection(String iconId, String title, String description1, String description2, RoundedRectangle bg) {
        Table section = new Table();
        section.pad(UI.MARGIN);
        section.setBackground(bg);

        Image icon = new Image(ui.getRegion(iconId));
        icon.setOrigin(Align.center);
        icon.setScaling(Scaling.fit);
        icon.setColor(Color.BLACK);
        // Icon size follows the font: four times the height of "X" in BLACK_17_BOLD.
        section.add(icon).padRight(UI.MARGIN * 1.5f).size(ui.textHeight("X", UI.STYLE.BLACK_17_BOLD) * 4);

        Table text = new Table();
        Label label = ui.createLabel(title, UI.STYLE.BLACK_20_BOLD, true);
        text.add(label).growX().align(Align.left).spaceBottom(UI.MARGIN * 0.25f);
        String content = description1;
        Label label2 = ui.createLabel(content, UI.STYLE.BLACK, true);
        text.row();
        text.add(label2).growX().align(Align.left);
        section.add(text).grow().padRight(UI.MARGIN * 1.5f);

        Container arrow = new Container();
        Image arrowImg = new Image(data.atlas.findRegion("arrow_right_circle"));
        arrowImg.setScaling(Scaling.fit);
        // The arrow is drawn black at 10% opacity.
        arrowImg.setColor(0, 0, 0, 0.1f);
        arrow.setActor(arrowImg);
        section.add(arrow);

        return section;
    }

    @Override
    public void setPosition(float x, float y) {
        // The filter ignores y and is pinned below the header: its top sits two margins, the
        // closed header height and the top inset below the app's top edge. Only content uses y.
        filter.setPosition(x, UI.getAppHeight() - filter.getHeight() - UI.MARGIN * 2 - Header.CLOSED_HEIGHT - UI.INSET_TOP);
        content.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        // Horizontal moves shift both actors together, and getX reports content's x.
        filter.setX(x);
        content.setX(x);
    }

    @Override
    public float getX() {
        return content.getX();
    }

    @Override
    public void setLanguage(Data.LANGUAGE language, Data data) {

    }

    @Override
    public void resize(float width, float height, boolean reposition) {
        // The filter takes the full width and packs to its height, and content gets the rest minus
        // one margin: a height of 800 with a 60-high filter and a margin of 20 leaves 720.
        filter.setSize(width, filter.getHeight());
        filter.pack();
        content.setSize(width, height - filter.getHeight() - UI.MARGIN);
    }

    @Override
    public void dispose() {
        // The filter is disposed, and the scroll pane and content table are removed from the
        // stage.
        filter.dispose();
        // No scroller exists when only an empty list was shown
        if (contentScroller != null) {
            contentScroller.remove();
        }
        content.remove();
    }
}
