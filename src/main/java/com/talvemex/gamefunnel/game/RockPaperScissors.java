/*
 * Runs a rock-paper-scissors turn on top of GameLogic: a table holds two rotated hand images and
 * two labels, and the footer switches between three hand buttons and a next button. A hand click
 * sends the chosen index through game.sendData, and the reply either plays both hands with a
 * shaking rotation and then offers a next round or ends the turn, or shows only the local choice
 * and ends the turn. onShow picks the footer buttons from gameData and onShown replays the
 * opponent's revealed hands. Both need resize with rebuild to have run first, since createBoard
 * creates the images and labels they use.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.UI.STYLE;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.Util.Callback;
import com.talvemex.gamefunnel.Util.DataCallback;
import com.talvemex.gamefunnel.tween.Back;

public class RockPaperScissors extends GameLogic{

  /**
   * Side length of each hand container, set in createBoard to 45% of the smaller board dimension.
   */
  private float maxSize;
  /**
   * player1 always shows the local player's hand, mirrored; player2 shows the opponent's.
   */
  private Container<Image> player1, player2;
  private Table table;
  private Label text, text2;
  private TextButton rockBtn, paperBtn, scissorsBtn, nextBtn;
  /**
   * Index 0, 1, 2 is the hand code shared by sendHand, getWinner and setRegion; the name also
   * builds the "game.rps.btn_" text keys and the "rps_" atlas region names.
   */
  private String[] hands = new String[] {"rock", "paper", "scissors"};
  /**
   * Added to the stored round in setNext's label; set to 1 once the server announces another round
   * and never cleared here.
   */
  private int roundIncrement = 0;
  /**
   * Table y captured in onShown; setExtend offsets from it.
   */
  private float tableY;

  public RockPaperScissors() {
    icon1 = "game_rps";
    icon2 = "game_rps";
  }

  @Override
  public void init(Game game, final Data data, final UI ui, TweenManager tweens) {
    // stage, game, gameData and the colour fields used below are inherited from GameLogic.
    super.init(game, data, ui, tweens);

    // Only the empty table is added here; its children are built by createBoard on a rebuilding
    // resize.
    table = new Table();
    stage.addActor(table);

    // The four buttons are created once and only placed in the footer by onShow, setNext and
    // sendHand.
    rockBtn = ui.createTextButton(data.getString("game.rps.btn_rock"), STYLE.BLACK, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        sendHand(0);
      }
    });
    paperBtn = ui.createTextButton(data.getString("game.rps.btn_paper"), STYLE.BLACK, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        sendHand(1);
      }
    });
    scissorsBtn = ui.createTextButton(data.getString("game.rps.btn_scissors"), STYLE.BLACK, new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        sendHand(2);
      }
    });
    nextBtn = ui.createTextButton(data.getString("game.rps.btn_next"), STYLE.BLACK, new ClickListener(){
      @Override
      public void clicked(InputEvent event, float x, float y) {
        setNext();
      }
    });
  }

  /**
   * Swaps the next button for the hand buttons, slides the board left off screen, resets it, then
   * slides it back; screen input stays off until the second slide ends.
   */
  private void setNext(){
    ui.enableScreenStage(false);
    final Footer footer = ui.getFooter();
    footer.removeButton(nextBtn, new Callback() {
      @Override
      public void callback() {
        footer.addButton(rockBtn, null, 0.25f);
        footer.addButton(paperBtn, null, 0.25f);
        footer.addButton(scissorsBtn, null, 0.25f);
      }
    });
    //Slide the board out and back in (tween type 11 moves along x)
    Tween.to(table, 11, 0.5f).target(-ui.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        // Jumping to the right edge makes the board re-enter from the right after leaving on the
        // left.
        table.setX(ui.getAppWidth());
        setRegion(player1, 0);
        setRegion(player2, 0);
        // With a stored round of 3 and roundIncrement 1, the label shows round 4.
        text.setText(data.getString("round") + " " + (gameData.getInt("round") + roundIncrement));
        text2.setText(data.getString("game.rps.choose"));
        Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
          @Override
          public void onEvent(int type, BaseTween<?> source) {
            ui.enableScreenStage(true);
          }
        }).start(tweens);
      }
    }).start(tweens);
  }

  /**
   * Sends {"a": hand}; a status of 1 is treated as success and anything else shows the turn error.
   */
  private void sendHand(final int hand){
    JsonValue value = new JsonValue(JsonValue.ValueType.object);
    value.addChild("a", new JsonValue(hand));
    game.sendData(value, new DataCallback() {
      @Override
      public void callback(int status, JsonValue res) {
        if (status == 1) {
          // "show" carries both hands; game.index decides which of hand1 and hand2 is local, so
          // the local hand always goes to player1.
          if (res.has("show")) {
            JsonValue value = res.get("show");
            setResult(value.getInt(game.index == 1 ? "hand1" : "hand2"), value.getInt(game.index == 1 ? "hand2" : "hand1"), new Callback() {
              @Override
              public void callback() {
                // "next" true means another round follows: the hand buttons are removed, and next
                // is added only after the last removal finishes.
                if (res.getBoolean("next", false)) {
                  roundIncrement = 1;
                  Footer footer = ui.getFooter();
                  footer.removeButton(rockBtn);
                  footer.removeButton(paperBtn);
                  footer.removeButton(scissorsBtn, new Callback() {
                    @Override
                    public void callback() {
                      footer.addButton(nextBtn, null, 0.25f);
                    }
                  });
                } else {
                  game.onEndTurn(res.getBoolean("ended"));
                }
              }
            });
          } else {
            // Without "show", only the local choice is shown and the turn ends while waiting for
            // the opponent (name2).
            text.setText(data.getString("game.rps.btn_" + hands[hand]));
            text2.setText(data.getString("game.rps.turn").replace("%1", game.name2));
            game.onEndTurn(res.getBoolean("ended"));
          }
        } else {
          ui.showError(data.getString("error.turn_fail"));
        }
      }
    });
  }
  
  /**
   * Draws name the shared hand; otherwise getWinner decides. For rock (0) against scissors (2) the
   * winner is 1, so "%1" gets rock, "%2" gets scissors with a lowercased first letter, and name1
   * wins.
   */
  private void setResultText(int hand1, int hand2){
    if (hand1 == hand2) {
      text.setText(data.getString("game.rps.btn_" + hands[hand1]));
      text2.setText(data.getString("game.rps.draw"));
    } else {
      int winner = getWinner(hand1, hand2);
      text.setText(data.getString("game.rps.beats")
          .replace("%1", data.getString("game.rps.btn_" + hands[winner == 1 ? hand1 : hand2]))
          .replace("%2", Util.lowerCaseFirst(data.getString("game.rps.btn_" + hands[winner == 1 ? hand2 : hand1]))));
      text2.setText(data.getString("game.rps.win").replace("%1", winner == 1 ? game.name1 : game.name2));
    }
  }

  /**
   * Both containers shake through five random-jittered rotations of 0.25 s each, swap to the
   * revealed hand, then settle at ±45 degrees; input is off until player2's sequence ends.
   */
  private void setResult(int result1, int result2, final Callback callback){
    ui.enableScreenStage(false);

    // The tweens are bound to the containers present when the animation starts.
    Container<Image> player1 = this.player1;
    Container<Image> player2 = this.player2;

    //Reset images
    setRegion(player1, 0);
    setRegion(player2, 0);

    //Animate player 1 (tween type 3 is rotation)
    Timeline timeline = Timeline.createSequence();
    // Player 1 swings through negative angles, each target jittered by up to 5 degrees either way.
    timeline.push(Tween.to(player1, 3, 0.25f).target(-35 + Util.randomFloat(-5, 5)));
    timeline.push(Tween.to(player1, 3, 0.25f).target(-55 + Util.randomFloat(-5, 5)));
    timeline.push(Tween.to(player1, 3, 0.25f).target(-35 + Util.randomFloat(-5, 5)));
    timeline.push(Tween.to(player1, 3, 0.25f).target(-55 + Util.randomFloat(-5, 5)));
    timeline.push(Tween.to(player1, 3, 0.25f).target(-25 + Util.randomFloat(-5, 5)));
    timeline.push(Tween.call(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        setRegion(RockPaperScissors.this.player1, result1);
        // Both timelines call setResultText with the same arguments, so the text is set twice with
        // identical content.
        setResultText(result1, result2);
      }
    }));
    timeline.push(Tween.to(player1, 3, 0.25f).target(-50 + Util.randomFloat(-5, 5)));
    // Ends exactly at -45, the resting rotation set in createBoard.
    timeline.push(Tween.to(player1, 3, 0.25f).target(-45));
    timeline.start(tweens);

    //Animate player 2
    Timeline timeline2 = Timeline.createSequence();
    timeline2.push(Tween.to(player2, 3, 0.25f).target(35 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(55 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(35 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(55 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(25 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.call(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        setRegion(RockPaperScissors.this.player2, result2);
        setResultText(result1, result2);
      }
    }));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(50 + Util.randomFloat(-5, 5)));
    timeline2.push(Tween.to(player2, 3, 0.25f).target(45));
    // Each sequence lasts 1.75 s (seven 0.25 s tweens), so this final call also marks the end of
    // player 1's animation.
    timeline2.push(Tween.call(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        ui.enableScreenStage(true);
        if (callback!= null) callback.callback();
      }
    }));
    timeline2.start(tweens);
  }
  
  /**
   * "opp" in gameData means the opponent's last round is waiting to be revealed, so the round and
   * the local selection are shown and only next is offered.
   */
  @Override
  public void onShow() {
    Footer footer = ui.getFooter();
    if (gameData.has("opp")) {
      JsonValue opp = gameData.get("opp");
      text.setText(data.getString("round") + " " + opp.getInt("round"));
      // "hand" + game.index reads the local hand, e.g. hand2 when index is 2.
      text2.setText(data.getString("game.rps.selected").replace("%1", Util.lowerCaseFirst(data.getString("game.rps.btn_" + hands[opp.getInt("hand" + game.index)]))));
      footer.addButton(nextBtn, null, 0.25f);
    } else {
      footer.addButton(rockBtn, null, 0.25f);
      footer.addButton(paperBtn, null, 0.25f);
      footer.addButton(scissorsBtn, null, 0.25f);
    }
  }

  @Override
  public void setExtend(float extend) {
    super.setExtend(extend);
    // Moves the table down by half the extension, relative to tableY; tableY is 0 until onShown
    // has run.
    table.setY(tableY - extend * 0.5f);
  }

  @Override
  public void onShown(final Callback callback) {
    tableY = table.getY();
    if (gameData.has("opp")) {
      JsonValue opp = gameData.get("opp");
      setResult(opp.getInt(game.index == 1 ? "hand1" : "hand2"), opp.getInt(game.index == 1 ? "hand2" : "hand1"), new Callback() {
        @Override
        public void callback() {
          if (callback != null) callback.callback();
        }
      });
    } else {
      if (callback != null) callback.callback();
    }
  }
  
  @Override
  public void resize(float width, float height, boolean rebuild) {
    table.setSize(width, height);
    if (rebuild) createBoard(width, height);
  }

  private void createBoard(float width, float height){
    table.clearChildren();

    // For a 480 by 800 board, maxSize is min(216, 360) = 216.
    maxSize = Math.min(width * 0.45f, height * 0.45f);

    player1 = new Container<Image>();
    player1.setTransform(true);
    Image image1 = new Image(ui.getRegion("rps_rock", ""));
    image1.setColor(game.index == 1 ? color1 : color2);
    image1.setScaling(Scaling.fit);
    // Mirroring player 1 makes the two hands face each other.
    image1.setScaleX(-1);
    player1.setActor(image1);
    player1.size(maxSize);
    player1.setRotation(-45);
    // For width 480 and maxSize 216 the x is 120 + 108 = 228.
    player1.setPosition(width * 0.25f + maxSize * 0.5f, height * 0.25f -  maxSize * 0.25f);
    // A negative origin makes rotation pivot below and left of the container, so the swing is an
    // arc rather than a spin in place.
    player1.setOrigin(-maxSize * 0.5f, -maxSize * 0.5f);
    // addActor places the images freely, outside the table's cell layout used by the labels.
    table.addActor(player1);

    player2 = new Container<Image>();
    player2.setTransform(true);
    Image image2 = new Image(ui.getRegion("rps_rock", ""));
    image2.setColor(game.index == 1 ? color2 : color1);
    image2.setScaling(Scaling.fit);
    player2.setActor(image2);
    player2.size(maxSize);
    player2.setRotation(45);
    player2.setPosition(width * 0.75f + maxSize * 0.5f, height * 0.75f - maxSize * 0.25f );
    player2.setOrigin(-maxSize * 0.5f, -maxSize * 0.5f);
    table.addActor(player2);

    // The labels are the only table cells, each spanning two columns.
    text = ui.createLabel(data.getString("round") + " " + gameData.getInt("round"), STYLE.BLACK_17_BOLD, true);
    text.setAlignment(Align.center);
    table.add(text).colspan(2).growX().padTop(UI.MARGIN);
    table.row();
    text2 = ui.createLabel(data.getString("game.rps.choose"), STYLE.BLACK_15, true);
    text2.setAlignment(Align.center);
    table.add(text2).growX().colspan(2).padTop(UI.MARGIN * 0.25f);
  }

  /**
   * Swaps the region inside the existing drawable; the cast holds because each Image was built
   * from an atlas region.
   */
  private void setRegion(Container<Image> player, int hand){
    TextureAtlas.AtlasRegion region1 = ui.getRegion("rps_" + hands[hand], "");
    ((TextureRegionDrawable)player.getActor().getDrawable()).setRegion(region1);
  }
  
  /**
   * Position calls are delegated to the table so the base class moves the whole board.
   */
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
    table.remove();
  }

  /**
   * Returns 1 when hand1 wins, 2 when hand2 wins, -1 for a draw or any unknown code; paper beats
   * rock, scissors beats paper, rock beats scissors.
   */
  private int getWinner(int hand1, int hand2){
    if (hand1 == hand2) return -1; 
    if (hand1 == 0 && hand2 == 1) return 2; 
    if (hand1 == 0 && hand2 == 2) return 1; 
    if (hand1 == 1 && hand2 == 0) return 1; 
    if (hand1 == 1 && hand2 == 2) return 2; 
    if (hand1 == 2 && hand2 == 0) return 2; 
    if (hand1 == 2 && hand2 == 1) return 1; 
    return -1;
  }
  
}
