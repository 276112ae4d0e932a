/*
 * Shows a dice round: a row of five dice, a status label and a scrolling scoreboard of thirteen
 * scoring rows, each with the viewer's score or save button, a title and description, and the
 * opponent's score. The throw button sends which dice are enabled to the server, then rolls them
 * to the returned values. A row's save button sends that row's index; on success the viewer's
 * column is refreshed and the turn ends. updateUI turns the server's mode into status text, dice
 * toggling and save buttons. init must run before resize(init=true), which builds the board, and
 * onShown must run before setExtend.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Die;

/**
 * A logic adapter class that shows 5 dice ready to be used.
 */
public class Dice extends GameLogic {
    /**
     * One scoreboard row for category index: a stack with the viewer's score under the save
     * button, a title and description column, and the opponent's score. It stores itself in
     * scoreTables[index], so that array must exist before any row is built.
     */
    private class ScoreTable extends Table {
        /**
         * Whether the save button has slid in, so showScore1 only slides out a button that is
         * showing and showSaveButton slides in just once.
         */
        private boolean saveShown = false;
        private TextButton saveBtn;
        private Label score1, score2;

        public ScoreTable(final int index) {
            Stack stack = new Stack();

            saveBtn = ui.createTextButton(data.getString("game.dice.btn_add"),
                    UI.STYLE.BLACK, new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The confirm text names this row's category; only after confirming
                            // and collapsing the header is {"save": index} sent.
                            ui.showConfirm(data.getString("game.dice.btn_add"), data.getString("game.dice.txt_6").
                                    replace("%1", data.getString("game.dice.title_" + (index + 1))), new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    ui.getHeader().collapse(new Util.Callback() {
                                        @Override
                                        public void callback() {
                                            // Toggling is blocked while the request runs;
                                            // wasEnabled restores the previous state if the save
                                            // fails.
                                            final boolean wasEnabled = diceEnabled;
                                            diceEnabled = false;
                                            JsonValue send = new JsonValue(JsonValue.ValueType.object);
                                            send.addChild("save", new JsonValue(index));

                                            game.sendData(send, new Util.DataCallback() {
                                                @Override
                                                public void callback(int status, JsonValue response) {
                                                    if (status == 1) {
                                                        // The server returns the saved score and the
                                                        // position it went to, which fill the status text.
                                                        JsonValue st = response.get("saved");
                                                        int score = st.getInt("score");
                                                        statusLabel.setText(data.getString("game.dice.txt_4").
                                                                replace("%1", Integer.toString(score)).
                                                                replace("%2", data.getString(score == 1 ? "point" : "points")).
                                                                replace("%3", data.getString("game.dice.title_" + (st.getInt("pos") + 1))));

                                                        // The viewer's column is refilled from the user
                                                        // array chosen by game.index (1 reads user1), with
                                                        // the reply's score put in this row; animate=true
                                                        // slides out any visible save buttons.
                                                        int[] mData = gameData.get(game.index == 1 ? "user1" : "user2").asIntArray();
                                                        for (int j = 0; j < 13; j++) {
                                                            if (j == index)
                                                                scoreTables[j].showScore1(score, true);
                                                            else
                                                                scoreTables[j].showScore1(mData[j], true);
                                                        }

                                                        // The turn is over, so throwing is no longer
                                                        // offered; the reply's ended flag goes to the game.
                                                        ui.getFooter().removeButton(throwButton);
                                                        game.onEndTurn(response.getBoolean("ended"));
                                                    } else {
                                                        diceEnabled = wasEnabled;
                                                        ui.showError(data.getString("error.turn_fail"));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }, null);
                        }
                    });
            saveBtn.getLabel().setWrap(true);

            // score1 and score2 take opposite styles that swap with game.index, so each player's
            // column keeps its colour whichever side is viewing.
            score1 = ui.createLabel("", game.index == 1 ? UI.STYLE.BLACK_20
                    : UI.STYLE.WHITE_20);
            score1.setAlignment(Align.center);
            stack.add(score1);
            stack.add(saveBtn);
            add(stack).expand().fill();

            VerticalGroup group = new VerticalGroup().fill();
            Label label = ui.createLabel(data.getString("game.dice.title_" + (index + 1)),
                    UI.STYLE.BLACK_15_BOLD);
            label.setAlignment(Align.center);
            group.addActor(label);
            label = ui.createLabel(data.getString("game.dice.desc_" + (index + 1)),
                    UI.STYLE.BLACK_10, true);
            label.setAlignment(Align.center);
            group.addActor(label);
            // The description column takes half the row width and score2 a quarter; the expanding
            // score stack gets the rest.
            add(group).width(Value.percentWidth(.5f, this)).fill();

            score2 = ui.createLabel("", game.index == 1 ? UI.STYLE.WHITE_20
                    : UI.STYLE.BLACK_20);
            score2.setAlignment(Align.center);
            add(score2).width(Value.percentWidth(.25f, this)).fill();

            // A thin black separator follows every row except the last (index 12).
            if (index < 12) {
                row();
                Image sep = new Image(data.atlas.findRegion("solid"));
                sep.setColor(Color.BLACK);
                add(sep).colspan(3).expandX().fill().height(UI.DENSITY).spaceTop(UI.MARGIN);
            }
            scoreTables[index] = this;
        }

        /**
         * -1 marks an unscored category and shows as empty. With animate and a shown save button,
         * the button slides away by its own width over 0.5s instead of being hidden at once.
         */
        public void showScore1(int amount, boolean animate) {
            score1.setText(amount == -1 ? "" : Integer.toString(amount));
            score1.setVisible(true);

            if (animate && saveShown) {
                Tween.to(saveBtn, 11, 0.5f)
                        .targetRelative(-saveBtn.getWidth()).ease(Back.IN).start(tweens);
            } else {
                saveBtn.setVisible(false);
            }
        }

        /**
         * The score label is hidden under the button; the slide-in from one button width away runs
         * only on the first showing.
         */
        public void showSaveButton(boolean animate) {
            score1.setVisible(false);

            saveBtn.setVisible(true);
            if (animate && saveShown == false) {
                Tween.from(saveBtn, 11, 0.5f)
                        .targetRelative(-saveBtn.getWidth()).ease(Back.OUT).start(tweens);
            }
            saveShown = true;
        }

        /**
         * Same -1-as-empty rule as showScore1, without any button handling.
         */
        public void showScore2(int amount) {
            score2.setText(amount == -1 ? "" : Integer.toString(amount));
        }
    }

    private TextButton throwButton;
    private Label statusLabel;

    private Table table;
    /**
     * Table position and height taken in onShown; setExtend offsets from these.
     */
    private float y, height;

    private Die[] dice;

    /**
     * Gates die clicks. updateUI sets it only in modes 1 and 2; a failed request restores it.
     */
    private boolean diceEnabled = false;

    // Whether the view gets extended once the game is over, and whether extend calls are ignored.
    private boolean extend = false;
    /**
     * Set once the game has finished, so setExtend stops moving the table when the game is
     * disabled.
     */
    private boolean skipExtend = false;

    private ScrollPane contentScroller;
    private VerticalGroup content;
    private ScoreTable[] scoreTables;

    @Override
    public void init(final Game game, final Data data, final UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);

        table = new Table();
        stage.addActor(table);

        // Scoreboard.
        content = new VerticalGroup();
        content.center().grow().space(UI.MARGIN);

        contentScroller = ui.createScrollpane(content);
        contentScroller.setScrollingDisabled(true, false);

        // Must be allocated before the rows are built, since each row stores itself here.
        scoreTables = new ScoreTable[13];
        for (int i = 0; i < 13; i++)
            content.addActor(new ScoreTable(i));

        // Game status label.
        // This contains status messages to the user regarding the game and their opponent's status.
        statusLabel = ui.createLabel("", UI.STYLE.BLACK_15, true);
        statusLabel.setAlignment(Align.center);

        // Throw Button.
        throwButton = ui.createTextButton(data.getString("game.dice.btn_throw"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(final InputEvent event, float x, float y) {
                // Prepare the data to send to the server.
                JsonValue send = new JsonValue(JsonValue.ValueType.object);
                JsonValue keep = new JsonValue(JsonValue.ValueType.array);

                // Copy array in case the throw fails.
                int[] oldData = new int[5];

                int count = 0;
                // Enabled dice are sent as 0 and the rest as 1; count counts the non-enabled dice.
                // With dice 0 and 2 enabled, keep is [0,1,0,1,1] and count is 3.
                for (int i = 0; i < 5; i++) {
                    oldData[i] = dice[i].getVal();

                    boolean isKept = dice[i].getEnabled();
                    keep.addChild(new JsonValue(isKept ? 0L : 1L));
                    if (!isKept) count++;
                }

                // All five not enabled means nothing is picked, so no request is sent.
                if (count == 5) {
                    // No dice selected to throw.
                    ui.showError(data.getString("game.dice.no_dice"));
                    return;
                }

                for (Die die : dice)
                    if (die.getEnabled()) die.animate(true);

                // Attach keep data.
                send.addChild("keep", keep);

                // Toggling stays off until updateUI sets it again for the new mode or the request
                // fails.
                diceEnabled = false;
                game.sendData(send, new Util.DataCallback() {
                    @Override
                    public void callback(int status, JsonValue response) {
                        if (status == 1) {
                            // Screen input stays off until every die has landed; updateUI gets
                            // null data, so mode 0 shows the plain three-throws text.
                            ui.enableScreenStage(false);
                            updateUI(response.getInt("mode"), null, false);

                            // Change the appropriate data.
                            int[] vals = response.get("dice").asIntArray();
                            int thrown = 0;
                            for (int i = 0; i < 5; i++) {
                                // Server values are 0-based and shown plus one. Each die waits
                                // 0.25s plus 0.1s per enabled die before it: with dice 0 and 2
                                // enabled the delays are 0.25, 0.35, 0.35, 0.45 and 0.45, and
                                // thrown ends at 2.
                                dice[i].setVal(vals[i] + 1, 0.25f + 0.1f * thrown, true);
                                if (dice[i].getEnabled()) thrown++;
                            }

                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    ui.enableScreenStage(true);
                                }
                            }).delay(0.25f + 0.1f * thrown).start(tweens);
                        } else {
                            // We couldn't throw dice. Undo the changes to the dice.
                            diceEnabled = true;
                            // Values go back at once, without animation.
                            for (int i = 0; i < 5; i++)
                                dice[i].setVal(oldData[i], 0f, false);

                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void resize(float width, float height, boolean init) {
        table.setSize(width, height);
        if (init) createBoard(width, height);
    }

    // Updates the user interface based on the current mode.
    private void updateUI(int mode, JsonValue data, boolean init) {
        diceEnabled = false;
        if (mode == 0) {
            if (data != null) {
                // data must hold throws and a saved object with score and pos.
                int count = data.getInt("throws");
                JsonValue st = data.get("saved");
                int score = st.getInt("score");

                statusLabel.setText(this.data.getString("game.dice.txt_5").
                        replace("%1", Integer.toString(count)).
                        replace("%2", this.data.getString(count == 1 ? "throw" : "throws")).
                        replace("%3", game.name2).
                        replace("%4", Integer.toString(score)).
                        replace("%5", this.data.getString(score == 1 ? "point" : "points")).
                        replace("%6", this.data.getString("game.dice.title_" + (st.getInt("pos") + 1))));
            } else {
                statusLabel.setText(this.data.getString("game.dice.txt_2").
                        replace("%1", "3").replace("%2", this.data.getString("throws")));
            }
        } else if (mode == 1) {
            statusLabel.setText(this.data.getString("game.dice.txt_1") + " " +
                    this.data.getString("game.dice.txt_2").replace("%1", "2").replace("%2", this.data.getString("throws")));

            diceEnabled = true;
        } else if (mode == 2) {
            statusLabel.setText(this.data.getString("game.dice.txt_1") + " " +
                    this.data.getString("game.dice.txt_2").replace("%1", "1").replace("%2", this.data.getString("throw")));

            diceEnabled = true;
        } else {
            statusLabel.setText(this.data.getString("game.dice.txt_3"));
            ui.getFooter().removeButton(throwButton);
            if (extend) {
                extend = false;
                game.extendView();
            }
            skipExtend = true;
        }

        // The viewer's column reads user1 when game.index is 1 and user2 otherwise; the other
        // array fills the opponent column.
        int[] u1 = gameData.get("user1").asIntArray();
        int[] u2 = gameData.get("user2").asIntArray();

        if (game.index == 1) {
            for (int i = 0; i < 13; i++) {
                scoreTables[i].showScore1(u1[i], false);
                scoreTables[i].showScore2(u2[i]);
            }
        } else {
            for (int i = 0; i < 13; i++) {
                scoreTables[i].showScore1(u2[i], false);
                scoreTables[i].showScore2(u1[i]);
            }
        }

        // In modes above 0 every unscored row (-1) of the viewer gets a save button; on the first
        // call from onShow it appears without animation.
        if (mode > 0) {
            if (game.index == 1) {
                for (int i = 0; i < 13; i++) {
                    if (u1[i] == -1) {
                        scoreTables[i].showSaveButton(!init);
                    }
                }
            } else {
                for (int i = 0; i < 13; i++) {
                    if (u2[i] == -1) {
                        scoreTables[i].showSaveButton(!init);
                    }
                }
            }
        }
    }

    // Creates and lays out the die and all its action listeners in the table.
    private void createBoard(float width, float height) {
        table.clearChildren();

        // Size of each die.
        final float s = (width - 6f * UI.MARGIN) / 5f;

        // Get the values from the opponent data in mode 0 when present,
        // otherwise load them from our game data.
        JsonValue data = (gameData.getInt("mode") == 0 && gameData.has("opp")) ? gameData.get("opp") : gameData;
        int[] vals = data.get("dice").asIntArray();
        dice = new Die[5];
        for (int i = 0; i < 5; i++) {
            // Dice values are stored 0-based, so one is added for display.
            final Die die = new Die(Die.TYPE.SIXSIDED, vals[i] + 1, this.data.atlas, tweens);
            die.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Toggle keep/not keep.
                    if (!diceEnabled) return;

                    ui.animateButton(die);
                    die.setEnabled(!die.getEnabled());
                }
            });

            dice[i] = die;
            table.add(die).size(s).fill().space(UI.MARGIN);
        }

        table.row();
        // The status row is fixed at two lines of BLACK_15 text, so wrapped messages don't shift
        // the scoreboard.
        table.add(statusLabel).colspan(5).expandX().fillX().height(
                ui.textHeight("X\nX", UI.STYLE.BLACK_15)).spaceTop(
                UI.MARGIN * 2).spaceBottom(UI.MARGIN * 2);

        table.row();
        table.add(contentScroller).colspan(5).grow();
    }

    @Override
    public void onShow() {
        JsonValue data = null;

        int mode = gameData.getInt("mode");
        // Mode 3 means the game is over: no throw button, and extends are blocked from the start.
        if (mode != 3) {
            // We want to show the footer button.
            extend = true;
            ui.getFooter().addButton(throwButton, null, 0.25f);
        } else skipExtend = true;

        // Uses the opponent summary when gameData has one, else null.
        updateUI(gameData.getInt("mode"), gameData.has("opp") ? gameData.get("opp") : data, true);
    }

    @Override
    public void onShown(Util.Callback callback) {
        // These are the base values setExtend works from, so they must be taken after layout has
        // placed the table.
        y = table.getY();
        height = table.getHeight();

        if (callback != null) callback.callback();
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);
        // Ignored when the game is disabled and extending is skipped.
        if (game.disabled && skipExtend) return;

        // Lowering the bottom and growing the height by the same amount keeps the top edge fixed;
        // the scroller is invalidated so it lays out to the new height.
        table.setY(y - extend);
        table.setHeight(height + extend);
        contentScroller.invalidate();
    }

    // We need these functions to manipulate the table for animations.
    @Override
    public void setX(float x) { table.setX(x); }

    @Override
    public float getX() { return table.getX(); }

    @Override
    public void setPosition(float x, float y) { table.setPosition(x, y); }

    @Override
    public void dispose() {
        // Stop all dice animations.
        for (int i = 0; i < 5; i++)
            dice[i].animate(false);

        table.remove();
    }
}
