/*
 * Shows the player's per-game results as a list that can be sorted and filtered, loaded from the
 * "stats" API call. prepare builds one Stat per known game type and sets the footer summary. It
 * then calls updateContent, which sorts by the chosen comparator, drops rows that don't fit the
 * view and builds each row with createStat. Played games with variables get an expandable panel of
 * option buttons; toggling an option re-queries the "stat" API, and Stat.update rewrites that
 * row's labels and tweens its percentage. openedStat tracks the open panel so that opening another
 * closes it first, and draw scrolls back to the top once after each rebuild.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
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
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.Filter;
import com.talvemex.gamefunnel.widget.FocusScrollPane;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.StatusButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Stats extends Screen {

  private FocusScrollPane contentScroller;
  private VerticalGroup content;
  private RoundedRectangle bgSub;
  private Table footer;
  private Label footerLabel;
  /**
   * Menu holding the eight sort buttons built in init.
   */
  private Filter filter;
  /**
   * Filled only by a successful prepare response, so a sort through updateContent depends on
   * prepare having succeeded first.
   */
  private List<Stat> stats;
  /**
   * updateContent sets this before building rows. Both its own filter and createStat's choice of
   * an expandable row compare it by reference with notplayedComp.
   */
  private Comparator<Stat> currComp;
  private Comparator<Stat> scoreComp;
  private Comparator<Stat> wonComp;
  private Comparator<Stat> lostComp;
  private Comparator<Stat> drawComp;
  private Comparator<Stat> totalComp;
  /**
   * Sorts exactly like gameComp. It has to be a separate instance because the not-played view is
   * recognised by reference, not by sort order.
   */
  private Comparator<Stat> notplayedComp;
  private Comparator<Stat> gameComp;
  private Comparator<Stat> lastComp;
  /**
   * The row whose option panel is open, or null. prepare clears it because every row is rebuilt.
   */
  private Stat openedStat;
  private ClickListener statListener;
  /**
   * Set by updateContent after a non-empty rebuild and consumed once by draw.
   */
  private boolean updateScroll = false;

  @Override
  public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue config) {
    super.init(main, ui, stage, data, tweens, config);

    id = UI.SCREEN.STATS;
    prevId = UI.SCREEN.HOME;

    title = "stats.title";

    rightTitle = "stats.title";
    rightPanel = new RichMessage(ui, data, data.getString("stats.instructions"), 0, 0);

    bgSub = new RoundedRectangle(data.atlas);
    // One drawable, black at 5% alpha, shared as the background of every option panel that
    // createStat builds.
    bgSub.setColor(0, 0, 0, 0.05f);

    // Highest score first, with equal scores putting more wins first. Passing stat2 before stat to
    // each compare call is what makes the order descending.
    scoreComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int compare;
        compare = Float.compare(stat2.getScore(), stat.getScore());
        if (compare == 0) {
          compare = Integer.compare(stat2.won, stat.won);
        }
        return compare;
      }
    };

    // Most wins first, with ties going to the higher score.
    wonComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int compare;
        compare = Integer.compare(stat2.won, stat.won);
        if (compare == 0) {
          compare = Float.compare(stat2.getScore(), stat.getScore());
        }
        return compare;
      }
    };

    // Most losses first.
    lostComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int compare;
        compare = Integer.compare(stat2.lost, stat.lost);
        if (compare == 0) {
          // ties are ordered by ascending score
          compare = Float.compare(stat.getScore(), stat2.getScore());
        }
        return compare;
      }
    };

    // Most draws first, with ties going to the higher score.
    drawComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int compare;
        compare = Integer.compare(stat2.draw, stat.draw);
        if (compare == 0) {
          compare = Float.compare(stat2.getScore(), stat.getScore());
        }
        return compare;
      }
    };

    // Most games played first, with ties going to the higher score.
    totalComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int compare;
        compare = Integer.compare(stat2.getTotal(), stat.getTotal());
        if (compare == 0) {
          compare = Float.compare(stat2.getScore(), stat.getScore());
        }
        return compare;
      }
    };

    gameComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        return stat.name.compareTo(stat2.name);
      }
    };

    notplayedComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        return stat.name.compareTo(stat2.name);
      }
    };

    // Games being played now come first, then games with a last-played date from newest to oldest,
    // then games with no date. For example, A playing now, B last played yesterday, C a week ago
    // and D never played sort as A, B, C, D. Two now-games, or two undated games, compare equal.
    lastComp = new Comparator<Stat>() {
      @Override
      public int compare(Stat stat, Stat stat2) {
        int res = 0;
        if (stat.now && stat2.now) {
          return res;
        } else
        if (stat.now) {
          return -1;
        } else
        if (stat2.now) {
          return 1;
        }
        if (stat.last == null && stat2.last == null) {
          return res;
        } else
        if (stat.last == null) {
          return 1;
        } else
        if (stat2.last == null) {
          return -1;
        }
        res = stat2.last.compareTo(stat.last);
        return res;
      }
    };

    // Shared by every option button, each of which carries its Stat as user object. It flips the
    // clicked button, then asks the server for that game's results limited to the options still
    // active.
    statListener = new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        final StatusButton btn = (StatusButton) event.getTarget();
        btn.toggleActive();
        final Stat stat = (Stat) btn.getUserObject();
        // Walks the game's variable definitions rather than stat.vars. Each button is looked up
        // under the same type.var.option key that createStat stored it under, so any option
        // without a button is skipped.
        JsonValue vars = data.getGame(stat.type).vars;
        JsonValue json2 = new JsonValue(JsonValue.ValueType.object);
        for (int i = 0; i < vars.size; i++) {
          JsonValue opt = vars.get(i);
          JsonValue json4 = new JsonValue(JsonValue.ValueType.array);
          for (int j = 0; j < opt.size; j++) {
            String key = stat.type+"."+vars.get(i).name+"."+opt.get(j).asString();
            if (stat.varButtons.containsKey(key) && stat.varButtons.get(key).isActive()) {
              JsonValue jv = opt.get(j);
              // Each active option is copied with its JSON type kept: a string, a number read as
              // int, or a boolean; other types are dropped. For example, a variable size with
              // options 3 and 4 and only 4 active gives vars {size:[4]}.
              if (jv.isString()) {
                json4.addChild(new JsonValue(jv.asString()));
              } else
              if (jv.isNumber()) {
                json4.addChild(new JsonValue(jv.asInt()));
              } else
              if (jv.isBoolean()) {
                json4.addChild(new JsonValue(jv.asBoolean()));
              }
            }
          }
          // Every variable gets an entry, even an empty array when none of its options are active.
          json2.addChild(vars.get(i).name , json4);
        }
        JsonValue json = new JsonValue(JsonValue.ValueType.object);
        json.addChild("type", new JsonValue(stat.type));
        json.addChild("vars", json2);
        data.api("stat", json, false, new Data.ApiResponseListener() {
          @Override
          public void onResponse(int errorCode, JsonValue json) {
            // The reply's game object carries the counts for the chosen options, and now is true
            // only if that key is present. update changes the labels and the animated percentage
            // but not the stored counts.
            json = json.get("game");
            stat.update(json.getInt("won"), json.getInt("lost"), json.getInt("draw"), new Date(json.getLong("last")), json.has("now"));
          }
        });
      }
    };

    // Each sort button reruns updateContent with its comparator, which re-sorts, re-filters and
    // rebuilds every row.
    TextButton scoreBtn = ui.createTextButton(data.getString("score"), UI.STYLE.BLACK, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(scoreComp);
      }
    });

    TextButton wonBtn = ui.createTextButton(data.getString("stats.won"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(wonComp);
      }
    });

    TextButton lostBtn = ui.createTextButton(data.getString("stats.lost"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(lostComp);
      }
    });

    TextButton drawBtn = ui.createTextButton(data.getString("stats.draw"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(drawComp);
      }
    });

    TextButton gameBtn = ui.createTextButton(data.getString("stats.game"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(gameComp);
      }
    });

    TextButton totalBtn = ui.createTextButton(data.getString("stats.total_game"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(totalComp);
      }
    });

    TextButton lastBtn = ui.createTextButton(data.getString("stats.last_game"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(lastComp);
      }
    });

    TextButton notplayedBtn = ui.createTextButton(data.getString("stats.not_played"), UI.STYLE.BLACK_15, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        updateContent(notplayedComp);
      }
    });

    /* menu */

    filter = new Filter(stage, ui, data, true, true, new Button[] {scoreBtn, gameBtn, wonBtn, lostBtn, drawBtn, totalBtn, lastBtn, notplayedBtn});

    /* footer */

    RoundedRectangle footerBg = new RoundedRectangle(data.atlas);
    // Same translucent white as a closed header, matching the row backgrounds.
    footerBg.setColor(1, 1, 1, Header.CLOSED_ALPHA);

    footer = new Table();
    footer.background(footerBg).pad(UI.MARGIN);

    // Placeholder text; prepare replaces it with the registration age and the game total.
    footerLabel = ui.createLabel("total", UI.STYLE.BLACK_15, true);
    footerLabel.setAlignment(Align.center);

    footer.add(footerLabel).expand().fill();

    stage.addActor(footer);

    /* content */

    content = new VerticalGroup();
    content.center().expand().fill().space(UI.MARGIN);

    contentScroller = ui.createFocusScrollpane(content);
    // Horizontal scrolling is off and vertical scrolling is on.
    contentScroller.setScrollingDisabled(true, false);

    stage.addActor(contentScroller);
  }

  /**
   * Sorts stats in place, then rebuilds the rows. Every view except not-played keeps only played
   * games; not-played keeps only games with a zero total. For example, a game with 2 wins shows
   * under score but not under not played. If nothing is kept, a faded image and a message are
   * shown instead.
   */
  private void updateContent(Comparator<Stat> comp) {
    boolean empty = true;
    content.clearChildren();
    currComp = comp;
    Collections.sort(stats, currComp);
    int total = stats.size();
    for (int i=0; i < total; i++) {
      Stat stat = stats.get(i);
      int played = stat.getTotal();
      if (played > 0 && currComp != notplayedComp || played == 0 && currComp == notplayedComp) { // filter not played
        Table table = createStat(ui, data, stat);
        content.addActor(table);
        empty = false;
      }
    }
    if (empty) {
      Table empty_content = new Table();
      // The placeholder image takes 40% of the width inside the margins. For example, a 500-wide
      // app with a 10 margin gives 480 * 0.4 = 192.
      float size = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;
      Image empty_img = new Image(data.atlas2.findRegion("stats_large"));
      Container image_container = new Container();
      image_container.prefSize(size, size);
      empty_img.setScaling(Scaling.fit);
      empty_img.getColor().a = 0.4f;
      image_container.setActor(empty_img);
      // An empty not-played view means every game has been played; any other empty view means none
      // has.
      Label empty_label = ui.createLabel(data.getString((currComp == notplayedComp) ? "stats.all_played" : "stats.none_played"), UI.STYLE.BLACK_15, true);
      empty_label.getColor().a = 0.5f;
      empty_label.setAlignment(Align.center);
      empty_content.add(image_container).grow();
      empty_content.row();
      empty_content.add(empty_label).grow().padTop(UI.MARGIN);
      content.addActor(empty_content);
      content.grow().center();
    } else {
      // Only a non-empty list asks draw to scroll back to the top.
      this.updateScroll = true;
    }
  }

  @Override
  public void draw(SpriteBatch batch) {
    // updates scroller once after update content
    if (updateScroll) {
      // The flag is cleared first so the scroll runs once per rebuild. Zeroing the velocity stops
      // any fling still in progress. y equal to the content height is the top of the list in
      // scene2d's y-up coordinates.
      updateScroll = false;
      contentScroller.setVelocityY(0);
      contentScroller.scrollTo(0, content.getHeight(), contentScroller.getWidth(), contentScroller.getHeight());
    }
  }

  @Override
  public void prepare(final Util.Callback callback) {
    // errorCode 1 is success. Any other code switches to the home screen and shows the error once
    // that switch's callback runs; the caller's callback is not called.
    data.api("stats", null, false, new Data.ApiResponseListener() {
      @Override
      public void onResponse(int errorCode, JsonValue json) {
        if (errorCode != 1) {
          ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
            @Override
            public void callback() {
              ui.showError(data.getString("error.data_fail"));
            }
          });
          return;
        }
        // The rows are about to be rebuilt, so the open panel and scroll focus from the previous
        // visit are dropped.
        openedStat = null;
        contentScroller.setFocus(null);
        JsonValue json2= json.get("games");
        stats = new ArrayList<Stat>();
        int count = 0;
        int played;
        int max = json2.size;
        for (int i=0; i < max; i++) {
          JsonValue game = json2.get(i);
          if (data.getGame(game.getString("type")) == null) {
            continue; // game has been removed
          }
          Stat stat = new Stat(game.getString("type"), game.getInt("won"), game.getInt("lost"), game.getInt("draw"), game.getLong("last"), game.has("now"), game.get("vars"));
          stats.add(stat);
          played = stat.getTotal();
          // The footer total counts won, lost and drawn games across all kept game types.
          count += played;
        }
        Date created = new Date(json.getLong("created"));
        String length = data.getPrettyTimeDuration(created);
        // The registration part is left out when the duration string is empty. A count of 1 takes
        // the singular word and any other count, 0 included, takes the plural.
        footerLabel.setText(((length.isEmpty()) ? "" : data.getString("stats.registered")+ " " + length + ", ") + count + " " + data.getString(count == 1 ? "stats.total_singular" : "stats.total_plural"));
        // Every visit opens in score order.
        updateContent(scoreComp);
        if (callback != null) {
          callback.callback();
        }
      }
    });
  }

  /**
   * Builds one row and records its table and labels on the Stat so that update can change them
   * later. The row becomes an expandable with an option panel only if the game has variables, has
   * a last date and the view isn't not-played. Otherwise it is a padded table with its own
   * background.
   */
  private Table createStat(UI ui, Data data, final Stat stat) {

    final boolean contracted = stat.vars.size > 0 && stat.last != null && currComp != notplayedComp;

    RoundedRectangle bgRoundTopGray = new RoundedRectangle(data.atlas);
    bgRoundTopGray.setColor(1, 1, 1, Header.CLOSED_ALPHA);

    // Top table

    int played = stat.getTotal();
    // Icons are sized from the closed header height minus its icon margins, and the small count
    // icons are 60% of that.
    float size = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
    float thumbnailSize = 0.6f * size;
    Table table = new Table();
    table.setTouchable(Touchable.enabled);
    if (contracted) {
      table.pad(0);
    } else {
      table.pad(UI.MARGIN).setBackground(bgRoundTopGray);

    }

    /* labels */

    Table labelTable = new Table();
    labelTable.add(ui.createLabel(data.getGameName(stat.type), UI.STYLE.BLACK_20_BOLD, true)).align(Align.left).grow();

    // A zero total shows the localized none word instead of 0, and only a total of 1 takes the
    // singular.
    final Label playedLabel = stat.playedLabel = ui.createLabel(((played == 0) ? data.getString("stats.none") : played)+" "+data.getString((played == 1) ? "stats.total_singular" : "stats.total_plural"), UI.STYLE.BLACK_15, true);
    labelTable.row();
    labelTable.add(playedLabel).align(Align.left).grow();

    /* first row */

    Table top = new Table();

    /* icon */

    Image mainIcon = new Image(ui.getGameIconRegion(stat.type));
    mainIcon.setColor(Color.BLACK);
    mainIcon.setScaling(Scaling.fit);
    top.add(mainIcon).size(size * 1.5f);

    top.add(labelTable).spaceLeft(UI.MARGIN).grow();

    /* per */

    final Label perLabel = stat.perLabel = ui.createLabel(((int)stat.getScore())+"%", UI.STYLE.BLACK_40);
    top.add(perLabel).spaceRight(UI.MARGIN).align(Align.right).padLeft(UI.MARGIN);

    /* add row */

    table.add(top).spaceBottom(UI.MARGIN * 0.5f).colspan(contracted ? 8 : 7).expandX().fill();

    // The counts and last-played text appear only for games with a date.
    if (stat.last != null) {

      // Next row

      table.row();

      // Gfx col

      TextureRegion thumbsUpReg = data.atlas.findRegion("thumbs_up");
      Image thumbsUp = new Image(thumbsUpReg);
      thumbsUp.setScaling(Scaling.fit);

      TextureRegion thumbsDownReg = data.atlas.findRegion("thumbs_down");
      Image thumbsDown = new Image(thumbsDownReg);
      thumbsDown.setScaling(Scaling.fit);

      TextureRegion handReg = data.atlas.findRegion("handshake");
      Image hand = new Image(handReg);
      hand.setScaling(Scaling.fit);

      final Label won = stat.winLabel = ui.createLabel(Integer.toString(stat.won), UI.STYLE.BLACK_15);
      final Label lost = stat.loseLabel = ui.createLabel(Integer.toString(stat.lost), UI.STYLE.BLACK_15);
      final Label draw = stat.drawLabel = ui.createLabel(Integer.toString(stat.draw), UI.STYLE.BLACK_15);

      // Each icon is thumbnailSize tall, with its width scaled by the region's aspect ratio; for
      // example, a 40 by 32 region at height 24 gets width 30. The left pad of icon width plus
      // margin lines the counts up under the game name.
      table.add(thumbsUp).width(thumbnailSize / thumbsUpReg.getRegionHeight() * thumbsUpReg.getRegionWidth()).height(thumbnailSize).spaceRight(UI.MARGIN * 0.5f).padLeft(UI.MARGIN + size * 1.5f);
      table.add(won).spaceRight(UI.MARGIN);
      table.add(thumbsDown).width(thumbnailSize / thumbsDownReg.getRegionHeight() * thumbsDownReg.getRegionWidth()).height(thumbnailSize).spaceRight(UI.MARGIN * 0.5f);
      table.add(lost).spaceRight(UI.MARGIN);
      table.add(hand).width(thumbnailSize / handReg.getRegionHeight() * handReg.getRegionWidth()).height(thumbnailSize).spaceRight(UI.MARGIN * 0.5f);
      table.add(draw).align(Align.left);

      // Text col

      Label lastLabel = ui.createLabel((stat.now) ? data.getString("stats.current") : (stat.last == null) ? "" : data.getString("stats.last_game")+"\n"+data.getPrettyTimeSince(stat.last), UI.STYLE.BLACK_10, true);
      stat.lastLabel = lastLabel;
      lastLabel.setAlignment(Align.right);
      table.add(lastLabel).expandX().fill().padLeft(UI.MARGIN);

    }

    /* expandable */

    if (contracted) {
      // The row is section 0 and the options are section 1, which is why the toggle reads
      // getSection(1).
      final Expandable2 expandable = new Expandable2(tweens);
      expandable.background(bgRoundTopGray);
      expandable.addSection(table, false, 0); // content
      Table varTable = new Table();
      varTable.background(bgSub);
      varTable.pad(UI.MARGIN);
      for (int i=0; i < stat.vars.size; i++) {
        Table optsTable = new Table();
        final JsonValue opts = stat.vars.get(i);
        Label varLabel = ui.createLabel(data.getString("game."+stat.type+".vars."+opts.name+".title"), UI.STYLE.BLACK_10, true);
        optsTable.add(varLabel).expand().fill().align(Align.left).padRight(UI.MARGIN);
        // Tapping a variable's title shows its info text.
        varLabel.addListener(new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            ui.showMessage(data.getString("game." + stat.type + ".vars." + opts.name + ".title"), data.getString("game." + stat.type + ".vars." + opts.name + ".info"));
          }
        });
        for (int j=0; j < opts.size; j++) {
          final String opt = opts.get(j).asString();
          StatusButton optBtn = ui.createStatusButton(data.getString("game."+stat.type+".vars."+opts.name+".opts."+opt), UI.STYLE.BLACK_10, null);
          // Every option starts active, matching the unfiltered counts the row was built with. The
          // user object lets statListener find the Stat.
          optBtn.setActive(true);
          optBtn.setUserObject(stat);
          optBtn.addListener(statListener);
          optsTable.add(optBtn).align(Align.right).padLeft(UI.MARGIN * 0.5f);
          // This key format must stay identical to the one statListener builds, or its lookups
          // miss.
          stat.varButtons.put(stat.type + "." + opts.name + "." + opt, optBtn);
        }
        Cell cell = varTable.add(optsTable).grow();
        // Only groups after the first get top spacing.
        if (i > 0) {
          cell.padTop(UI.MARGIN * 0.5f);
        }
        varTable.row();
      }
      final Expandable2.Section section = expandable.addSection(varTable, true, UI.MARGIN); // options

      /* toggle */

      TextButton btn = ui.createTextButton("\u2248", UI.STYLE.BLACK, new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
          expandable.toggleSection(section);
          // Tweens the shared row background toward 1 when the options open and back to the
          // closed-header alpha when they close.
          Tween.to(bgRoundTopGray, 1, 0.075f).target((expandable.getSection(1).expanded) ? 1 : Header.CLOSED_ALPHA).start(tweens);
          if (!section.expanded) {
            // reset replays the stored counts from prepare, so closing undoes any option
            // filtering; the scroll focus is released too.
            stat.reset();
            openedStat = null;
            contentScroller.setFocus(null);
          } else {
            // Opening reactivates every option so that the buttons agree with the unfiltered
            // numbers.
            for (StatusButton sbtn : stat.varButtons.values()) {
              sbtn.setActive(true);
            }
            // Any other open row is closed by clicking its own toggle. openedStat and focus are
            // set only afterwards because that row's closing branch clears both.
            if (openedStat != null) {
              Util.click(openedStat.btn);
            }
            openedStat = stat;
            contentScroller.setFocus(stat.table);
          }
        }
      });
      stat.btn = btn;
      // The toggle's horizontal padding is a quarter of its glyph height, with no vertical
      // padding.
      float pad = ui.textHeight("\u2248", UI.STYLE.BLACK) * 0.25f;
      btn.getLabelCell().padLeft(pad).padRight(pad).padTop(0).padBottom(0);
      table.add(btn).padLeft(UI.MARGIN);

      // Stored so that the toggle can hand this expandable to the scroller as its focus target.
      stat.table = expandable;
      return expandable;
    }

    stat.table = table;
    return table;
  }

  @Override
  public void setPosition(float x, float y) {
    // The footer sits at y with the scroller one margin above it. The filter ignores y and is
    // pinned below the closed header, its margins and the top inset.
    contentScroller.setPosition(x, y + UI.MARGIN + footer.getHeight());
    filter.setPosition(x, UI.getAppHeight() - filter.getHeight() - UI.MARGIN * 2 - Header.CLOSED_HEIGHT - UI.INSET_TOP);
    footer.setPosition(x, y);
  }

  @Override
  public void setX(float x) {
    filter.setX(x);
    contentScroller.setX(x);
    footer.setX(x);
  }

  @Override
  public float getX() {
    return contentScroller.getX();
  }

  @Override
  public void resize(float width, float height, boolean reposition) {
    // The scroller gets whatever height remains after the filter, the footer and two margins.
    footer.setSize(width, footer.getPrefHeight());
    filter.setSize(width, filter.getHeight());
    filter.pack();
    contentScroller.setSize(width, height - filter.getHeight() - UI.MARGIN * 2 - footer.getHeight());
  }

  @Override
  public void dispose() {
    // Takes the footer and scroller off the stage; the filter is disposed.
    filter.dispose();
    contentScroller.remove();
    footer.remove();
  }

  /**
   * Holds one game's counts and the widgets that show them. As an inner class it reads the
   * screen's data and tweens, so it can only be created from a Stats instance.
   */
  public class Stat {
    public Table table;
    public String type;
    public int won;
    public int lost;
    public int draw;
    public String name;
    public boolean now;
    public JsonValue vars;
    public float per;
    /**
     * Created only when the game has variables, keyed by type.var.option.
     */
    public HashMap<String, StatusButton> varButtons;
    /**
     * Null when the server sends a last time of zero or less.
     */
    public Date last;

    public Label winLabel;
    public Label loseLabel;
    public Label drawLabel;
    public Label playedLabel;
    public Label perLabel;
    public Label lastLabel;
    public TextButton btn;

    public Stat(String type, int won, int lost, int draw, long last, boolean now, JsonValue vars) {
      super();
      this.type = type;
      this.won = won;
      this.lost = lost;
      this.draw = draw;
      this.name = data.getGameName(type);
      this.now = now;
      this.vars = vars;
      // Net wins as a rounded percentage of games played. For example, 7 won, 3 lost and 2 drawn
      // give 4 / 12 * 100 = 33.3, rounded to 33. With no games the division yields NaN, which
      // Math.round turns into 0.
      this.per = Math.round((float) (won - lost) / getTotal() * 100);
      if (last > 0) {
        this.last = new Date(last);
      }
      if (vars.size > 0) {
        varButtons = new HashMap<>();
      }
    }

    public int getTotal() {
      return won + lost + draw;
    }

    public float getScore() {
      // Recomputed from the counts each call, so sorting never sees the animated per value.
      return Math.round((float) (won - lost) / getTotal() * 100);
    }

    /**
     * Shows new numbers without storing them: the won, lost, draw, last and now fields keep their
     * prepare values, which is what lets reset restore the display.
     */
    public void update(final int won, final int lost, final int draw, final Date last, final boolean now) {
      final Stat stat = this;
      final int total = won + lost + draw;
      final float per = Math.round((float) (won - lost) / total * 100);
      // Stops any tween already running on this stat, then starts a one-second quadratic ease-out
      // toward the new percentage, so two animations never overlap.
      tweens.killTarget(stat);
      Tween.to(this, 1, 1).target(per).ease(Quad.OUT).start(tweens);
      winLabel.setText(won);
      loseLabel.setText(lost);
      drawLabel.setText(draw);
      playedLabel.setText(((total == 0) ? data.getString("stats.none") : total)+" "+data.getString((total == 1) ? "stats.total_singular" : "stats.total_plural"));
      // When the chosen options cover no games, the last-played text is hidden.
      if (total > 0) {
        lastLabel.setText((now) ? data.getString("stats.current") : (last == null) ? "" : data.getString("stats.last_game")+"\n"+data.getPrettyTimeSince(last));
        lastLabel.setVisible(true);
      } else {
        lastLabel.setVisible(false);
      }
    }

    public void reset() {
      update(won, lost, draw, last, now);
    }

    public void setPer(float per) {
      this.per = per;
      // The label shows the animated value truncated to an int.
      perLabel.setText((int) per+"%");
    }

  }

}
