/*
 * Shows the leaderboard screen for one period at a time and keeps the current player's own row in
 * sync with it. init builds a filter bar of five period buttons, a pinned row for the current
 * player, a vertically scrolling list and a footer that shows the update time. Each button stores
 * a period code and calls prepare, which sends a "rankings" API request; on success setContent
 * rebuilds the list and rewrites the current player's labels. The runnable posted after a success
 * may rebuild the list in a narrower form, and draw scrolls the list to the top on the next frame.
 * The current player's label fields are filled by the first createRank call in init, so init must
 * run before any response is handled.
 */
package com.talvemex.gamefunnel.screen;

import static com.talvemex.gamefunnel.UI.*;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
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
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.RichMessage;
import com.talvemex.gamefunnel.widget.Badge;
import com.talvemex.gamefunnel.widget.Filter;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

import java.util.Date;
import java.util.Iterator;

public class Ranking extends Screen {
	/**
	 * Period code sent as "type" in the request: 1 day, 2 week, 3 month, 4 year, 5 all, as set by
	 * the five buttons below.
	 */
	private int type = 1;
	/**
	 * One translucent background drawable shared by the footer and by every list row built in
	 * setContent.
	 */
	private RoundedRectangle bg;
    /**
     * Set when a response has rebuilt the list and cleared by draw, so the scroll reset happens
     * once per response.
     */
    private boolean updateScroll = false;
    private Table footer, mainContent;
    private Label footerLabel;
    /**
     * These widgets belong to the pinned current-player row; createRank assigns each of them only
     * while it is still null, and setContent rewrites their text.
     */
    private Badge rankingLabel;
    private Label scoreLabel, rewardedLabel, winLabel, loseLabel, drawLabel;
    private ScrollPane contentScroller;
    private VerticalGroup content;
    private Filter filter;

    @Override
    public void init(final Main main, UI ui, Stage stage, final Data data, TweenManager tween, JsonValue params) {
        super.init(main, ui, stage, data, tween, params);
        id = SCREEN.RANKING;
        prevId = SCREEN.HOME;
        title = "rankings.title";
        rightTitle = "rankings.title";
        // The right panel holds the localized ranking instructions, with zero offsets.
        rightPanel = new RichMessage(ui, data, data.getString("rankings.instructions"), 0, 0);

        bg = new RoundedRectangle(data.atlas);
        bg.setColor(1,1,1, Header.CLOSED_ALPHA);

        // An opaque background for the current player's row, unlike the translucent list rows.
        RoundedRectangle currentBg = new RoundedRectangle(data.atlas);
        currentBg.setColor(1,1,1, 1);

        // Every period button sets type and then reloads through prepare with no callback, so the
        // request always carries the newly chosen period.
        TextButton buttonRankingDay = ui.createTextButton(data.getString("rankings.day"), STYLE.BLACK, new ClickListener () {
            public void clicked (InputEvent event, float x, float y) {
                type = 1;
                prepare(null);
            }
        });
        TextButton buttonRankingWeek = ui.createTextButton(data.getString("rankings.week"), STYLE.BLACK_15, new ClickListener () {
            public void clicked (InputEvent event, float x, float y) {
                type = 2;
                prepare(null);
            }
        });
        TextButton buttonRankingMonth = ui.createTextButton(data.getString("rankings.month"), STYLE.BLACK_15, new ClickListener () {
            public void clicked (InputEvent event, float x, float y) {
                type = 3;
                prepare(null);
            }
        });
        TextButton buttonRankingYear = ui.createTextButton(data.getString("rankings.year"), STYLE.BLACK_15, new ClickListener () {
            public void clicked (InputEvent event, float x, float y) {
                type = 4;
                prepare(null);
            }
        });
        TextButton buttonRankingAll = ui.createTextButton(data.getString("rankings.all"), STYLE.BLACK_15, new ClickListener () {
            public void clicked (InputEvent event, float x, float y) {
                type = 5;
                prepare(null);
            }
        });

        // The filter receives the five period buttons in day-to-all order.
        filter = new Filter(stage, ui, data, true, true, new Button[]{buttonRankingDay, buttonRankingWeek, buttonRankingMonth, buttonRankingYear, buttonRankingAll});

        content = new VerticalGroup();
        content.center().expand().fill().space(MARGIN);
        contentScroller = ui.createScrollpane(content);
        // Horizontal scrolling is disabled, so the list scrolls only vertically.
        contentScroller.setScrollingDisabled(true, false);

        footer = new Table();
        footer.background(bg).pad(MARGIN);

        footerLabel = ui.createLabel("updated", STYLE.BLACK_15, true);
        footerLabel.setAlignment(Align.center);
        footer.add(footerLabel).expand().fill();

        // The footer goes on the stage before mainContent, so mainContent is drawn on top of it.
        stage.addActor(footer);

        mainContent = new Table();
        // This first createRank call creates the pinned row and captures its badge, score and stat
        // labels into the fields. Its counts start at zero and its badge text is replaced later by
        // setContent. The name suffix is a dagger for a king, otherwise a pilcrow for rank 2 and Å
        // for rank 3.
        mainContent.add(createRank(ui, data, data.username + (data.king ? " \u2020" : (data.rank == 2 ? " \u00B6" : (data.rank == 3 ? " \u00C5" : ""))), 0, 0, 0, 0, 0, currentBg, "user", 23, true, false, 0, null, null)).expandX().fill().padBottom(MARGIN * 2).padTop(MARGIN);
        mainContent.row();
        mainContent.add(contentScroller).grow();

        // add to stage
        stage.addActor(mainContent);
    }

    @Override
    public void setPosition(float x, float y) {
        // mainContent sits one MARGIN above the top of the footer.
        mainContent.setPosition(x, MARGIN + y + footer.getHeight());

        // The filter is pinned to the top of the app, below the closed header, the top inset and a
        // double margin.
        filter.setPosition(x, UI.getAppHeight() - filter.getHeight() - MARGIN * 2 - Header.CLOSED_HEIGHT - UI.INSET_TOP);

        footer.setPosition(x, y);
    }

    @Override
    public void setX(float f) {
        // Only the horizontal position of the three parts changes; their vertical layout is kept.
        filter.setX(f);
        mainContent.setX(f);
        footer.setX(f);
    }

    @Override
    public float getX() {
        // mainContent stands for the whole screen's X position.
        return mainContent.getX();
    }

    @Override
    public void resize(float width, float height, boolean animate) {
        // footer
        footer.setSize(width, footer.getPrefHeight());

        // filter
        filter.setSize(width, filter.getHeight());
        // The filter is packed after its width is set so that the filter height read below is
        // current.
        filter.pack();

        // mainContent takes the height left after the filter, two margins and the footer, so the
        // footer and filter have to be sized first.
        mainContent.setSize(width, height - filter.getHeight() - MARGIN * 2 - footer.getHeight());
    }

    @Override
    public void prepare(final Util.Callback callback) {
        // prepare API request
        JsonValue jsonMessage = new JsonValue(JsonValue.ValueType.object);
        // The request body is a single object field, {"type": n}.
        jsonMessage.addChild("type", new JsonValue(this.type));

        this.data.api("rankings", jsonMessage, false, new Data.ApiResponseListener() {
            @Override
            public void onResponse(final int status, final JsonValue json) {
                // Only status 1 counts as success; any other status sends the user back to the
                // home screen.
                if (status == 1) {
                    setContent(status, json, false);
                    // "updated" is read as epoch milliseconds and shown with a UTC suffix.
                    footerLabel.setText(data.getPrettyDateUTC(new Date(json.getLong("updated"))) + " UTC");
                    updateScroll = true;
                    if (callback != null) {
                        callback.callback();
                    }
                    // The check is posted to a later frame so the new rows have been laid out and
                    // have real widths. For example, with an app width of 400 and a MARGIN of 10
                    // the limit is 380: a row 381.4 wide floors to 381, which exceeds 380, so the
                    // list is rebuilt.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // rebuild in minimal form if any entry is wider than the screen
                            boolean large = false;
                            for (Actor actor:content.getChildren()) {
                                if (Math.floor(actor.getWidth()) > Math.ceil(UI.getAppWidth() - MARGIN * 2)) {
                                    large = true;
                                    break;
                                }
                            }
                            if (large) {
                                // The minimal rebuild shortens the score text, and no width check
                                // follows it.
                                setContent(status, json, true);
                            }
                        }
                    });
                } else {
                    // The error is shown from the callback, so it appears after the switch to the
                    // home screen.
                    ui.setScreen(SCREEN.HOME, new Util.Callback() {
                        @Override
                        public void callback() {
                            ui.showError(data.getString("error.data_fail"));
                        }
                    });
                }
            }
        });
    }

    private void setContent(int status, JsonValue json, boolean minimal) {
        // Clearing first means a period change replaces the rows instead of adding to them.
        JsonValue ranking = json.get("ranking");
        content.clear();
        for (int i = 0; i < ranking.size; i++) {
            final JsonValue user = ranking.get(i);
            // An entry with a "username" is one player and shows win, loss and draw stats; an
            // entry without one is a group showing a player count and a shared score. The badge
            // number is the list position i+1, not a rank read from the server.
            if (user.has("username")) {
                // add user
                content.addActor(createRank(ui, data, user.getString("username") + (user.getBoolean("king",false) ? " \u2020" : (user.getInt("rank",0) == 2 ? " \u00B6" : (user.getInt("rank",0) == 3 ? " \u00C5" : ""))), user.getInt("won"), user.getInt("lost"), user.getInt("draw"), user.getInt("score"), 0, bg, "user", i+1, true, minimal, 0, null, null));
            } else {
                // add group
                int users = user.getInt("users");
                // A group row has no stats. Its optional "usernames" and "ranks" arrays become the
                // name line below the count, for example "2 players" over "a and b".
                content.addActor(createRank(
                        ui,
                        data,
                        users + " " + (users == 1 ? data.getString("player") : data.getString("players")),
                        0, 0, 0,
                        user.getInt("score"),
                        0,
                        bg,
                        "user",
                        i+1,
                        false,
                        minimal,
                        users,
                        (user.has("usernames") ? user.get("usernames").asStringArray() : null),
                        (user.has("ranks") ? user.get("ranks").asIntArray() : null)
                ));
            }
        }

        // add empty panel if nothing to add
        if (ranking.size == 0) {
            // Empty placeholder: a faded crown image and a faded "none" message.
            Table none = new Table();
            // The image box is 40% of the width available inside the margins.
            float size = (UI.getAppWidth() - MARGIN * 2) * 0.4f;
            Image noneImage = new Image(data.atlas2.findRegion("crown_large"));
            Container<Image> noneImageContainer = new Container<Image>();
            noneImageContainer.prefSize(size, size);
            noneImage.setScaling(Scaling.fit);
            noneImage.getColor().a = 0.4f;
            noneImageContainer.setActor(noneImage);
            Label noneLabel = ui.createLabel(data.getString("rankings.none"), STYLE.BLACK_15, true);
            noneLabel.getColor().a = 0.5f;
            noneLabel.setAlignment(Align.center);
            none.add(noneImageContainer).grow();
            none.row();
            none.add(noneLabel).grow().padTop(MARGIN).padBottom(MARGIN * 4);
            content.addActor(none);
            content.grow().center();
        }

        // update current player
        JsonValue currentPlayer = json.get("rank");
        // The current player's figures come from the "rank" object: total, rank, won, lost and
        // draw.
        int score = currentPlayer.getInt("total");
        int rank = currentPlayer.getInt("rank");
        // These texts follow the same minimal and full rules as createRank, so the pinned row
        // matches the list rows.
        scoreLabel.setText(minimal ? Integer.toString(score) : (score + " " + (score == 1 ? data.getString("point") : data.getString("points"))));
        rewardedLabel.setText(minimal ? (score == 1 ? data.getString("point") : data.getString("points")) : data.getString("rankings.rewarded"));
        // With a score of 0 the badge is left blank instead of showing a rank.
        rankingLabel.setLabel((score == 0 ? "" : Integer.toString(rank)));
        rankingLabel.setPlayerColor(score, rank);
        winLabel.setText(currentPlayer.getInt("won"));
        loseLabel.setText(currentPlayer.getInt("lost"));
        drawLabel.setText(currentPlayer.getInt("draw"));
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (updateScroll) {
            updateScroll = false;
            // Setting the velocity to zero stops any fling still running; scrolling to y equal to
            // the content height brings the top of the list into view.
            contentScroller.setVelocityY(0);
            contentScroller.scrollTo(0, content.getHeight(), contentScroller.getWidth(), contentScroller.getHeight());
        }
    }

    @Override
    public void dispose() {
        // remove from stage
        filter.dispose();
        // The scroller lives inside mainContent, and removing both detaches everything init added
        // besides the filter, which is disposed separately.
        contentScroller.remove();
        footer.remove();
        mainContent.remove();
    }

    private Table createRank(final UI ui, final Data data, String username, int won, int lost, int draw, int score, int rewarded, RoundedRectangle bg, String type, int ranking, boolean appendStats, boolean minimal, int users, String[] usernames, int[] ranks) {
        // Badge and icon sizes come from the closed header height; icons are 60% of that size.
        float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
        float thumbHeight = size * 0.6f;
        // True for rows with no name list, including every single-player row; those rows get a
        // small gap under the name.
        boolean hiddenName = (usernames == null || usernames.length == 0);

        Table table = new Table();
        table.pad(MARGIN);
        table.setBackground(bg);

        Table userTable = new Table();
        // username
        userTable.add(ui.createLabel(username, STYLE.BLACK_20_BOLD, true)).colspan(7).align(Align.left).grow().spaceBottom(hiddenName ? MARGIN * 0.25f : 0);

        // row
        Table row = new Table();
        // score
        Table scoreTable = new Table();

        // ranking badge
        Badge rankLabel = new Badge(data, ui, size * 1.75f, Integer.toString(ranking));
        row.add(rankLabel).size(size * 1.75f).fill();
        // Only the first call, made from init for the pinned row, sets this field, because it is
        // non-null from then on.
        if (rankingLabel == null) {
            rankingLabel = rankLabel;
        }
        row.add(userTable).spaceLeft(MARGIN).grow();

        // score text
        Label score_text = ui.createLabel(minimal ? Integer.toString(score) : score + " " + (score == 1 ? data.getString("point") : data.getString("points")), STYLE.BLACK_15);
        scoreTable.add(score_text);
        scoreTable.row();
        if (scoreLabel == null) {
            scoreLabel = score_text;
        }
        // The second score line is either the point unit (minimal) or the "rewarded" caption
        // (full).
        Label scoreText = ui.createLabel(minimal ? (score == 1 ? data.getString("point") : data.getString("points")) : data.getString("rankings.rewarded"), STYLE.BLACK_10);
        scoreTable.add(scoreText).right();
        if (rewardedLabel == null) {
            rewardedLabel = scoreText;
        }

        row.add(scoreTable).spaceRight(MARGIN).align(Align.right).padLeft(MARGIN);
        table.add(row).spaceBottom(MARGIN * 0.5f).expandX().fill();

        // The stat labels are captured the same way, and only from rows built with appendStats.
        if (appendStats) {
            TextureRegion thumbsUpRegion = data.atlas.findRegion("thumbs_up");
            Image thumbsUp = new Image(thumbsUpRegion);
            thumbsUp.setScaling(Scaling.fit);
            TextureRegion thumbsDownRegion = data.atlas.findRegion("thumbs_down");
            Image thumbsDown = new Image(thumbsDownRegion);
            thumbsDown.setScaling(Scaling.fit);
            TextureRegion handshakeRegion = data.atlas.findRegion("handshake");
            Image handshake = new Image(handshakeRegion);
            handshake.setScaling(Scaling.fit);

            Label wonText = ui.createLabel(Integer.toString(won), STYLE.BLACK_10);
            if (winLabel == null) {
                winLabel = wonText;
            }
            Label lostText = ui.createLabel(Integer.toString(lost), STYLE.BLACK_10);
            if (loseLabel == null) {
                loseLabel = lostText;
            }
            Label drawText = ui.createLabel(Integer.toString(draw), STYLE.BLACK_10);
            if (drawLabel == null) {
                drawLabel = drawText;
            }
            userTable.row();
            // Each icon's width keeps the region's aspect ratio at thumbHeight. For example,
            // thumbHeight 24 with a 32x40 region gives 24 / 40 * 32 = 19.2.
            userTable.add(thumbsUp).width(thumbHeight / (float) thumbsUpRegion.getRegionHeight() * (float) thumbsUpRegion.getRegionWidth()).height(thumbHeight).spaceRight(MARGIN * 0.5f);
            userTable.add(wonText).spaceRight(MARGIN);
            userTable.add(thumbsDown).width(thumbHeight / (float) thumbsDownRegion.getRegionHeight() * (float) thumbsDownRegion.getRegionWidth()).height(thumbHeight).spaceRight(MARGIN * 0.5f);
            userTable.add(lostText).spaceRight(MARGIN);
            userTable.add(handshake).width(thumbHeight / (float) handshakeRegion.getRegionHeight() * (float) handshakeRegion.getRegionWidth()).height(thumbHeight).spaceRight(MARGIN * 0.5f);
            userTable.add(drawText).align(Align.left);
            // The expanding empty cell takes the spare width, so the icons and counts stay packed
            // to the left.
            userTable.add(new Container<Label>()).expandX();
        } else if (usernames != null) {
            // show usernames
            String usernamesFormatted = "";
            // Only name lists of length 2 or 3 are formatted; any other length leaves the label
            // empty. With three names and more than three users, the line begins with the
            // "including" string.
            if (usernames.length == 2) {
                usernamesFormatted = getUsername(usernames, ranks, 0) + " " + data.getString("and") + " " + getUsername(usernames, ranks, 1);
            } else if (usernames.length == 3) {
                usernamesFormatted = ((users > 3 ? data.getString("including") + " " : "") + getUsername(usernames, ranks, 0) + ", " + getUsername(usernames, ranks, 1) + " " + data.getString("and") + " " + getUsername(usernames, ranks, 2));
            }
            userTable.row();
            userTable.add(ui.createLabel(usernamesFormatted, STYLE.BLACK_10, true)).expandX().fill().left();
        }

        return table;
    }

    /**
     * Builds a display name with a rank marker. A "$" in front means the dagger marker, and every
     * "$" is stripped from the name; otherwise rank 1 adds a dagger, rank 2 a pilcrow and rank 3
     * Å. A null array yields an empty name or rank 0.
     */
    private String getUsername(String[] usernames, int[] ranks, int i) {
        String username = "";
        if (usernames != null) {
            username = usernames[i];
        }
        int rank = 0;
        if (ranks != null) {
            rank = ranks[i];
        }
        if (username.startsWith("$")) {
            return username.replace("$","") + " \u2020";
        } else if (rank == 1) {
            return username + " \u2020";
        } else if (rank == 2) {
            return username + " \u00B6";
        } else if (rank == 3) {
            return username + " \u00C5";
        } else {
            return username;
        }
    }
}
