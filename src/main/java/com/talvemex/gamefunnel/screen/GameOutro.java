/*
 * Shows the summary after a game ends: the game's icon, name and chosen options, a draw/won/lost
 * line, one card per player and up to two action buttons. init builds the whole layout once,
 * calling createPlayer first for the local player and then for the opponent; that order fills the
 * ScoreTweener's slot 1 and slot 2 in turn. onShown starts the percentage tweens and asks for a
 * banner ad. The header's right arrow to the next screen appears once the ad is shown, fails, or a
 * 30-unit tween timeout fires, whichever comes first. Every tween created here is tracked so
 * dispose can kill it.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.widget.OffsetImage;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class GameOutro extends Screen {
  /**
   * Holds the animated percentage for both player cards, slot 1 for the card built first and slot
   * 2 for the second. Each label first shows per minus add and is tweened to per, so the change
   * from this game appears to count up or down.
   */
  public class ScoreTweener {
    public int per1;
    public int per2;
    public int score1;
    public int score2;
    public int add1;
    public int add2;
    
    private Container<Label> perLabel1;
    private Container<Label> perLabel2;
    
    /**
     * Tween types 1 and 2 only work if an accessor for ScoreTweener is registered with the tween
     * manager, because the engine reads and writes each slot through it. A slot whose add is 0 is
     * not tweened, so its label keeps its starting text, which already equals per.
     */
    public void start() { 
      if (add1 != 0) {
        Tween.to(scoreTweener, 1, 1.0f).ease(Quad.OUT).target(per1).start(tweens);
      }
      
      if (add2 != 0) {
        Tween.to(scoreTweener, 2, 1.0f).ease(Quad.OUT).target(per2).start(tweens);
      }
    }
    
    /**
     * Stores the current value and rewrites slot 1's label, so the label stays in step with score1
     * on every call.
     */
    public void updateScore1(int score) {
      this.score1 = score;  
      perLabel1.getActor().setText(score + "%");
    }
    
    public void updateScore2(int score) {  
      this.score2 = score;
      perLabel2.getActor().setText(score + "%");
    }
  }
  
  private Table table;
  private ScoreTweener scoreTweener;
  private Array<Actor> tweenedActors;
  /**
   * The pending timeout that cancels the banner. It is kept so that onNext, onHide and dispose can
   * kill it before it fires.
   */
  private  Tween bannerCancel;
  private Table buttons;
  
  @Override
  public void init(final Main main, final UI ui, Stage stage, final Data data, TweenManager tweens, JsonValue screenData) {
    super.init(main, ui, stage, data, tweens, screenData);
    
    id = UI.SCREEN.OUTROGAME;
    prevId = UI.SCREEN.HOME;
    title = "outro.title";
    
    scoreTweener = new ScoreTweener();
    tweenedActors = new Array<Actor>();
    table = new Table();    
    stage.addActor(table);
    
    Game game = main.getGame();
    GameLogic logic = game.getLogic();
    JsonValue gameData = game.getGameData();
    JsonValue dataPlayer = gameData.get("outro").get("player");
    JsonValue opp = gameData.get("outro").get("opp");
    // Whether the invite button is built depends only on the server's outro data, not on the local
    // friends list.
    final boolean invite = opp.getBoolean("invite");
    
    RoundedRectangle background = new RoundedRectangle(data.atlas);
    background.setColor(1, 1, 1, Header.CLOSED_ALPHA);
    
    Container<Image> iconContainer = new Container<Image>();
    iconContainer.prefSize(UI.getAppWidth() * .3f);

    Image gameIcon = new Image(ui.getGameIconRegion(game.getType()));
    gameIcon.setColor(Color.BLACK);
    gameIcon.setScaling(Scaling.fit);
    iconContainer.setActor(gameIcon);
    
    String type = game.getType();
    
    Table gameInfo = new Table();
    gameInfo.add(iconContainer).expandX().fillX();
    gameInfo.row();
    
    gameInfo.add(ui.createLabel(data.getGameName(type), UI.STYLE.BLACK_40)).colspan(2).expandX().padTop(UI.MARGIN);
    JsonValue vars = gameData.get("vars");

    Array<String> varLabels = new Array<String>();
    
    // Each game variable is shown by its label string, or by its option string if the label is
    // empty. A string of "-" hides the variable. For example, if one variable has an empty label
    // and option text "Fast" and another resolves to "-", the line reads "fast".
    for (int i = 0; i < vars.size; i++) {
      JsonValue var = vars.get(i);
      String varLabel = data.getString("game." + type + ".vars." + var.name + ".labels." + var.asString());
    
      if (varLabel.isEmpty()) {
        varLabel = data.getString("game." + type + ".vars." + var.name + ".opts." + var.asString());
      }

      if (!varLabel.equals("-")) {
        varLabels.add(varLabel);
      }
    }
    
    if (!varLabels.isEmpty()) {
      gameInfo.row();
      Label varsLabel = ui.createLabel(varLabels.toString(", ").toLowerCase().toLowerCase(), UI.STYLE.BLACK_15_BOLD, true);
      varsLabel.setAlignment(Align.center);
      gameInfo.add(varsLabel).colspan(2).expandX().fillX().padLeft(UI.MARGIN).padRight(UI.MARGIN);
    }
    
    // The empty containers that expand vertically split the spare height between the sections, so
    // the content spreads over the screen instead of gathering at the top.
    table.add(new Container()).expandY();
    table.row();  
    
    table.add(gameInfo).colspan(2).expandX().fillX();
    table.row();
    
    table.add(new Container()).expandY();
    table.row();
    
    // Equal scores count as a draw whatever game.won says; only unequal scores check game.won.
    Label result = ui.createLabel(game.score1 == game.score2 ? data.getString("outro.draw") : game.won ? data.getString("outro.won") : data.getString("outro.lost"), UI.STYLE.BLACK_20);
    table.add(result).colspan(2).padTop(UI.MARGIN).padBottom(UI.MARGIN);
    table.row();
    
    table.add(new Container()).expandY();
    table.row();
    
    String name = game.name1;
    
    // The local player's marker comes from data, the opponent's from game. king wins over rank,
    // and only ranks 2 and 3 get a marker.
    if (data.king) {
      name += " \u2020";
    }
    else {
      if (data.rank == 2) {
        name += " \u00B6";
      }
      else if (data.rank == 3) {
        name += " \u00C5";
      }
    }    
    
    table.add(createPlayer(
      ui,
      data, 
      name, 
      game.getType(),
      dataPlayer.getInt("won"), 
      dataPlayer.getInt("lost"), 
      dataPlayer.getInt("draw"), 
      game.score1, 
      dataPlayer.getInt("add"), 
      background, 
      game.index == 1 ? logic.icon1 : logic.icon2,
      game.index == 1 ? logic.color1 : logic.color2,  
      1,
      game,
      logic
    )).expandX().fillX();
    table.row();   
    
    name = game.name2;
    
    if (game.king2) {
      name += " \u2020";
    }
    else {
      if (game.rank2 == 2) {
        name += " \u00B6";
      }
      else if (game.rank2 == 3) {
        name += " \u00C5";
      }
    }    
    
    table.add(createPlayer(
      ui,
      data,
      name, 
      game.getType(),
      opp.getInt("won"), 
      opp.getInt("lost"), 
      opp.getInt("draw"), 
      game.score2, 
      opp.getInt("add"), 
      background, 
      game.index == 1 ? logic.icon2 : logic.icon1, 
      game.index == 1 ? logic.color2 : logic.color1,
      2,
      game,
      logic
    )).expandX().fillX().padTop(UI.MARGIN);
    
    table.row();   
    buttons = new Table();
    
    if (invite) {
      String opponent = game.name2;
      
      // Sends a friend request for the opponent's name. Response 1 means success, and codes 14, 2,
      // 10, 11 and 15 each map to their own error text. Any other code falls through to the
      // generic unknown-error message.
      buttons.add(ui.createTextButton(data.getString("outro.invite"), UI.STYLE.BLACK, new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
          JsonValue requestData = new JsonValue(JsonValue.ValueType.object);
          requestData.addChild("username", new JsonValue(opponent));

          data.api("friends/add", requestData, false, new Data.ApiResponseListener() {
            @Override
            public void onResponse(int response, JsonValue responseData) {
              if (response == 1) {
                ui.showMessage(data.getString("friends.invite.success.title"), data.getString("friends.invite.success.content"));
              }
              else if (response == 14) {
                ui.showError(data.getString("friends.add.blocked").replace("%1", opponent));
              }
              else if (response == 2) {
                ui.showError(data.getString("friends.error.invalid"));
              }
              else if (response == 10) {
                ui.showError(data.getString("friends.error.self"));
              }
              else if (response == 11) {
                ui.showError(data.getString("friends.error.exists"));
              }
              else if (response == 15) {
                ui.showError(data.getString("friends.error.max"));
              }
              else {
                ui.showError(data.getString("friends.error.unknown"));
              }
            }
          });
        }
      })).spaceBottom(UI.MARGIN);
      
      buttons.row();
    }
    
    if (!game.moved) {
      final Game gameRef = game;
      buttons.add(ui.createTextButton(data.getString("outro.lastmove"), UI.STYLE.BLACK, new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
          // The has check adds "nochat" only once, even if the button is pressed again after
          // coming back. The game is then reopened with the chat hidden and its extension state
          // reset.
          JsonValue gameData = gameRef.getGameData();
          
          if (!gameData.has("nochat")) {
            gameData.addChild("nochat", new JsonValue(true));
          }
          
          ui.getFooter().hideChat();
          gameRef.getLogic().resetExtend();              
          ui.setScreen(UI.SCREEN.GAME, null);
        }
      }));
    }
    
    // The button table joins the layout only when at least one button was added to it.
    if (!game.moved || invite) {
      table.add(buttons).expand().padTop(UI.MARGIN);
      table.row();
    }

    table.add(new Container()).expandY();
    table.row();
    // Bottom spacer of 90 dp on tablets and 50 dp on phones, minus the top padding it also gets.
    // With density 2 on a phone it is 100 minus UI.MARGIN tall.
    table.add(new Container()).height(((main.isTablet ? 90 : 50) * UI.DENSITY) - UI.MARGIN).expandX().fillX().padTop(UI.MARGIN);
    gameData.remove("reuse");
  }
  
  /**
   * Bobs an icon forever: tween type 12 goes to offset over 0.5 s and back to 0 over 0.5 s, and
   * repeat(-1, 0) loops the sequence with no gap. delay is a fraction of one cycle, so 0.25 with a
   * 1 s cycle starts that icon 0.25 s later. The icon is recorded so dispose can kill its tweens.
   */
  private void animateIcon(final OffsetImage icon, float offset, float delay) {
    final float offsetY = icon.offsetY;
    
    Timeline tween = Timeline.createSequence();
    tween.push(Tween.to(icon, 12, 0.5f).target(offset).ease(Linear.INOUT));
    tween.push(Tween.to(icon, 12, 0.5f).target(0).ease(Linear.INOUT));
    tween.repeat(-1, 0).start(tweens);
    
    if (delay > 0) {
      tween.delay(tween.getDuration() * delay);
    }
    
    tweenedActors.add(icon);
  }
  
  private Table createPlayer(
    final UI ui, 
    Data data, 
    String name, 
    String type, 
    int won, 
    int lost, 
    int draw, 
    int score, 
    int add, 
    RoundedRectangle background, 
    String icon, 
    Color color,
    int index,
    Game game,
    GameLogic logic
  ) {
    // per is the net win rate in whole percent. With won 7, lost 2 and draw 1, total is 10 and per
    // is round(5 / 10 * 100) = 50. With no games played, 0 / 0f is NaN, and Math.round turns NaN
    // into 0.
    int total = won + lost + draw;
    int per = won - lost;
    per = Math.round((per / (float) total) * 100);
    
    float iconHeight = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
    float height = iconHeight * 0.6f;
    Table table = new Table();
    table.pad(UI.MARGIN);
    table.setBackground(background);
    float size;
    
    Label nameText = ui.createLabel(game.getLogic().showScore ? name + " - " + score : name, UI.STYLE.BLACK_20_BOLD, true);
    Table nameTable = new Table();
    nameTable.add(nameText).align(Align.left).grow();
    Label playedLabel = ui.createLabel(
      data.getString("intro.played").replace("%1", Integer.toString(total)).replace("%2", data.getGameName(type)).replace("%3", data.getString(total == 1 ? "game.singular" : "game.plural")), 
      UI.STYLE.BLACK_15, true
    );
    
    nameTable.row();
    nameTable.add(playedLabel).align(Align.left).grow();
    
    Table playerTopTable = new Table();
    // opponentType selects whose piece icon to show. Card 1 gets the local player's seat and card
    // 2 gets the other seat, and colorSwap flips the result. For example, with game.index 2, card
    // 1 becomes 2 and then 1 after a swap.
    int opponentType = index;
    
    if (index == 1) {
      opponentType = game.index == 1 ? 1 : 2;
    }
    
    if (index == 2) {
      opponentType = game.index == 1 ? 2 : 1;
    }
    
    if (game.colorSwap) {
      opponentType = opponentType == 1 ? 2 : 1;
    }
    
    size = iconHeight * 1.5f;
    Actor playerIcon = logic.getPlayerIcon(opponentType, size, data, game);
    
    // If the game logic supplies no piece icon, a user silhouette tinted with the player's color
    // takes its place.
    if (playerIcon != null) {
      playerTopTable.add(playerIcon).size(size);
    }
    else {
      Image iconUser = new Image(ui.getRegion(icon, "user"));
      iconUser.setColor(color);
      iconUser.setScaling(Scaling.fit);
      playerTopTable.add(iconUser).size(size);
    }
    
    
    playerTopTable.add(nameTable).spaceLeft(UI.MARGIN).grow();
    
    final Label perText = ui.createLabel((per - add) + "%", UI.STYLE.BLACK_40);
    perText.setAlignment(Align.right);
    
    Container<Label> perLabel = new Container<Label>(perText);
    perLabel.align(Align.right);
    
    // The first card built claims slot 1 and the second claims slot 2. Any later call leaves both
    // slots as they are, so its label would never be tweened.
    if (scoreTweener.perLabel1 == null) {
      scoreTweener.perLabel1 = perLabel;
      scoreTweener.add1 = add;
      scoreTweener.per1 = per;
      scoreTweener.score1 = scoreTweener.per1 - scoreTweener.add1;
    }
    else if (scoreTweener.perLabel2 == null) {
      scoreTweener.perLabel2 = perLabel;
      scoreTweener.add2 = add;
      scoreTweener.per2 = per;
      scoreTweener.score2 = scoreTweener.per2 - scoreTweener.add2;
    }
    
    // Fixed width wide enough for the longest percentage
    float width = ui.textWidth("-100%", UI.STYLE.BLACK_40);
    playerTopTable.add(perLabel).spaceRight(UI.MARGIN).align(Align.right).padLeft(UI.MARGIN).width(width);
    perLabel.setScale(3);
    table.add(playerTopTable).spaceBottom(UI.MARGIN * 0.5f).colspan(7).expandX().fill();
    table.row();
    
    TextureRegion thumbsUpTex = data.atlas.findRegion("thumbs_up");
    OffsetImage thumbsUp = new OffsetImage(thumbsUpTex);
    thumbsUp.setScaling(Scaling.fit);
    TextureRegion thumbsDownTex = data.atlas.findRegion("thumbs_down");
    OffsetImage thumbsDown = new OffsetImage(thumbsDownTex);
    thumbsDown.setScaling(Scaling.fit);
     TextureRegion handshakeTex = data.atlas.findRegion("handshake");
    final OffsetImage handshake = new OffsetImage(handshakeTex);
    handshake.setScaling(Scaling.fit);
    
    Label wonText = ui.createLabel(Integer.toString(won), UI.STYLE.BLACK_15);
    Label lostText = ui.createLabel(Integer.toString(lost), UI.STYLE.BLACK_15);
    Label drawText = ui.createLabel(Integer.toString(draw), UI.STYLE.BLACK_15);
    
    // Each stat icon is scaled to the shared height while its region's aspect ratio is kept. A
    // 64x48 region drawn 30 high gets a width of 30 / 48 * 64 = 40.
    float iconWidth = (height / thumbsUpTex.getRegionHeight()) * thumbsUpTex.getRegionWidth();
    // padLeft of the icon size plus the margin lines the stat row up under the name column instead
    // of under the avatar.
    table.add(thumbsUp).width(iconWidth).height(height).spaceRight(UI.MARGIN * 0.5f).padLeft(size + UI.MARGIN);
    table.add(wonText).spaceRight(UI.MARGIN);
    
    iconWidth = (height / thumbsDownTex.getRegionHeight()) * thumbsDownTex.getRegionWidth();
    table.add(thumbsDown).width(iconWidth).height(height).spaceRight(UI.MARGIN * 0.5f);
    table.add(lostText).spaceRight(UI.MARGIN);
    
    iconWidth = (height / handshakeTex.getRegionHeight()) * handshakeTex.getRegionWidth();
    table.add(handshake).width(iconWidth).height(height).spaceRight(UI.MARGIN * 0.5f);
    table.add(drawText).align(Align.left);
    
    // A zero change shows nothing. Since add is not 0 here, add > -1 means positive and gets a
    // "+", while a negative value gets its minus from Integer.toString. For example, 5 shows "+5%"
    // in green and -3 shows "-3%" in red.
    Label addText = ui.createLabel(
      add == 0 ? "" : ((add > -1 ? "+" : "") + Integer.toString(add) + "%"), 
      add == 0 ? UI.STYLE.BLACK_20 : add > 0 ? UI.STYLE.GREEN_20 : UI.STYLE.RED_20
    );
    
    addText.setAlignment(Align.right);
    table.add(addText).expandX().fill();
    
    // On the local card the icon for the local result bobs, with thumbs-down moving the opposite
    // way. On the opponent's card the mirrored icon bobs, starting a quarter of a cycle later so
    // the two cards are out of step.
    if (index == 1) {
      if (game.score1 == game.score2) {
        animateIcon(handshake, UI.MARGIN * 0.5f, 0);
      }
      else if (game.won) {
        animateIcon(thumbsUp, UI.MARGIN * 0.5f, 0);
      }
      else {        
        animateIcon(thumbsDown, -(UI.MARGIN * 0.5f), 0);
      }
    }
    else {
      if (game.score1 == game.score2) {
        animateIcon(handshake, UI.MARGIN * 0.5f, 0.25f);
      }
      else if (game.won) {        
        animateIcon(thumbsDown, -(UI.MARGIN * 0.5f), 0.25f);
      }
      else {
        animateIcon(thumbsUp, UI.MARGIN * 0.5f, 0.25f);
      }
    }
    
    return table;
  }
  
  /**
   * Kills the pending timeout first so it cannot run onNext a second time. The header then shows
   * only a right arrow that leads to the next-game screen.
   */
  private void onNext() {
    if (bannerCancel != null) {
      bannerCancel.kill();
      bannerCancel = null;
    }
    
    Header header = ui.getHeader();
    header.setLeftIcon(Header.ICON.NONE, false);
    header.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
    
    header.setRightAction(new Util.Callback() {
      @Override
      public void callback() {
        ui.setScreen(UI.SCREEN.NEXTGAME, null);
      }
    });
  }
  
  @Override 
  public void onShown() { 
    scoreTweener.start();
    
    // Showing the banner is posted as a runnable. Both a shown ad and a failed ad reveal the next
    // arrow, while closing the ad does nothing more.
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        main.getFirebase().showBanner(new Util.AdCallback() {
          @Override
          public void onAdFailed() {
            onNext();
          }
          
          @Override
          public void onAdShown() {
            onNext();
          }
          
          @Override
          public void onAdClosed() {}
        }, true);
      }
    });
    
    // Any earlier timeout is killed before a new one is made, so only one timeout is ever pending.
    if (bannerCancel != null) {
      bannerCancel.kill();
    }
    
    // If no ad callback has run onNext within 30 units on the tween manager's clock, the banner
    // request is cancelled and the screen moves on. The work is posted as a runnable instead of
    // being done inside the tween callback.
    bannerCancel = Tween.call(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            bannerCancel = null;
            main.getFirebase().cancelBanner();
            onNext();
          }
        });
      }
    }).delay(30).start(tweens);
  }

  @Override 
  public void onShow() {
    ui.getHeader().setLeftIcon(Header.ICON.COG, false);
    Game game = main.getGame();
    
    // The background gradient follows the same draw/won/lost order as the result label.
    if (game.score1 == game.score2) {
      ui.setColor(UI.COLOR_DRAW_TOP, UI.COLOR_DRAW_BOTTOM);
    }
    else if (game.won) {
      ui.setColor(UI.COLOR_WON_TOP, UI.COLOR_WON_BOTTOM);
    }
    else {
      ui.setColor(UI.COLOR_LOST_TOP, UI.COLOR_LOST_BOTTOM);
    }
    
    // This step is posted so it runs after the buttons have been laid out and have real widths.
    // Every button cell is then set to the widest button's width, which only matters when there
    // are two buttons.
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        SnapshotArray<Actor> children = buttons.getChildren();
        
        if (children.size > 1) {
          float width = 0;
          
          for (Actor actor : children) {
            if (actor.getWidth() > width) {
              width = actor.getWidth();
            }
          }
          
          for (Actor actor : children) {
            buttons.getCell(actor).width(width);
          }
          
          buttons.layout();
        }
      }
    });
  }
 
  @Override 
  public void onHide() {
    // The timeout is killed so it cannot cancel the banner or call onNext after the screen has
    // gone. The banner is hidden in a posted runnable.
    if (bannerCancel != null) {
      bannerCancel.kill();
      bannerCancel = null;
    }
    
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        main.getFirebase().hideBanner(true);
      }
    });
  }
  
  @Override 
  public void resize(float width, float height, boolean reposition) {
    table.setSize(width, height);
  }
  
  @Override 
  public void setX(float x) {
    table.setX(x);
  }
  
  @Override 
  public float getX() {
    return table.getX();
  }
  
  @Override 
  public void setPosition(float x, float y) {
    table.setPosition(x, y);
  }
  
  @Override 
  public void dispose() {
    // Kills every tween this screen could have started: the timeout, the bobbing icons, anything
    // on the percentage containers and the ScoreTweener's own tweens. Only after that are the
    // table removed and the background color restored.
    if (bannerCancel != null) {
      bannerCancel.kill();
      bannerCancel = null;
    }
    
    for (Actor actor : tweenedActors) {
      tweens.killTarget(actor);
    }
    
    if (scoreTweener.perLabel1 != null) {
      tweens.killTarget(scoreTweener.perLabel1);
    }
    
    if (scoreTweener.perLabel2 != null) {
      tweens.killTarget(scoreTweener.perLabel2);
    }
    
    tweens.killTarget(scoreTweener);
    
    table.remove();
    data.updateBackgroundColor();
  }
}
