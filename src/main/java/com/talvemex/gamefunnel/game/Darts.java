/*
 * Runs a three-dart throwing minigame drawn with sprites over a scene2d table. A press starts a
 * 3-2-1 countdown and a pulsing focus ring. Releasing after the countdown, inside the board, sends
 * the aimed and scattered hit points to the game, and the reply's move array drives throwDart's
 * flight animation, the score pop and the end-of-turn decision. When the view is shown, onShow and
 * onShown replay the opponent's stored throws and re-run their footer score changes. Board lays
 * out its ring sprites around centerPos, which Dart and the touch maths share, so resize and
 * setPosition must have run before throws give sensible results.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;

public class Darts extends GameLogic {
    /**
     * Segment numbers in standard dartboard order, counterclockwise from the right. Board puts
     * SCORES[i] at 18·i degrees, so index 5 sits at 90°, straight up, showing 20.
     */
    public static int[] SCORES = {
        6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10
    };

    private Board board;
    /**
     * Three darts are reused every turn, both for the player and for the opponent replay;
     * darts[current] is the next one to throw.
     */
    private Dart[] darts;
    private Sprite focusRing;
    private Container container;
    private Table table;
    private Label countdownLabel, scoreLabel;
    private Group countdownGroup, scoreGroup;
    private Timeline countdownTimeline;
    /**
     * True between an accepted touchDown and its touchUp; while set, draw advances focusTime and
     * shows the dart under the finger.
     */
    private boolean down = false;
    /**
     * Count of darts thrown this turn, from 0 to 3. draw shows darts[0..current), and input is
     * refused once it passes 2.
     */
    private int current = 0;
    /**
     * Recomputed every frame in draw as |sin(focusTime)|, in 0..1; touchUp passes the last value
     * to getThrowPosition as the scatter factor.
     */
    private float focus = 0f;
    private float focusTime = 0f;
    /**
     * Board centre in stage coordinates, written by Board.setPosition; it is the origin for Dart
     * positions and for the aiming angle.
     */
    private Vector2 centerPos = new Vector2();
    /**
     * Touch point with y flipped to a bottom-left origin.
     */
    private Vector2 focusPos = new Vector2();
    /**
     * Scratch vectors. getThrowPosition returns tmpPos itself, so its result must be read before
     * throwDart overwrites it.
     */
    private Vector2 tmpPos = new Vector2();
    private Vector2 tmpPos2 = new Vector2();
    /**
     * disposed makes delayed tween callbacks return early after dispose; shown gates Board.draw.
     */
    private boolean disposed = false;
    private boolean shown = false;
    /**
     * Counts from 3 down to 0 through countdownTimeline; touchUp treats any value above 0 as an
     * early release.
     */
    private int countdown = 3;

    public Darts() {
        icon1 = "darts_icon";
        icon2= "darts_icon";
    }

    @Override
    public void init(Game game, Data data, UI ui, TweenManager tweens) {
        super.init(game, data, ui, tweens);
        table = new Table();
        stage.addActor(table);

        disposed = false;
        shown = false;

        container = new Container();

        // Labels start as a single space, and each wrapping group takes its label's size at
        // creation. The group's origin is centred so tweens on the group act about its middle.
        scoreLabel = ui.createLabel(" ", UI.STYLE.WHITE_40);
        scoreLabel.setColor(Color.BLACK);
        scoreLabel.setAlignment(Align.center);
        scoreGroup = new Group();
        scoreGroup.addActor(scoreLabel);
        scoreGroup.setWidth(scoreLabel.getWidth());
        scoreGroup.setHeight(scoreLabel.getHeight());
        scoreGroup.setOrigin(Align.center);

        countdownLabel = ui.createLabel(" ", UI.STYLE.WHITE_40);
        countdownLabel.setColor(Color.BLACK);
        countdownLabel.setAlignment(Align.center);
        // The countdown label starts fully transparent; only the countdown timeline brings it in.
        countdownLabel.getColor().a = 0;
        countdownGroup = new Group();
        countdownGroup.addActor(countdownLabel);
        countdownGroup.setWidth(countdownLabel.getWidth());
        countdownGroup.setHeight(countdownLabel.getHeight());
        countdownGroup.setOrigin(Align.center);

        // Column layout: flexible spacer, countdown, board container, score, flexible spacer. The
        // container's preferred height is the app width minus both margins, and the equal spacers
        // keep the middle block vertically centred.
        table.add(new Container()).expandY();
        table.row();
        table.add(countdownGroup);
        table.row();
        table.add(container).grow().padBottom(UI.MARGIN).padTop(UI.MARGIN).prefHeight(UI.getAppWidth() - UI.MARGIN * 2);
        table.row();
        table.add(scoreGroup);
        table.row();
        table.add(new Container()).expandY();

        board = new Board();

        darts = new Dart[3];
        for (int i=0; i < darts.length; i++) {
            Dart dart = new Dart(data.atlas.createSprite("darts_dart"));
            darts[i] = dart;
        }

        focusRing = data.atlas.createSprite("circle");
        focusRing.setColor(Color.BLACK);
        focusRing.setAlpha(0.0f);
    }

    @Override
    public boolean touchDown(final int x, final int y) {
        // Refuses input after the third dart, or while the screen stage is disabled, which
        // throwDart and onShown both do.
        if (current > 2 || !ui.screenStageEnabled()) {
            return false;
        }

        // Touch y is measured from the top, so appHeight - y is the height above the bottom.
        // Presses within the footer height plus one margin are left alone.
        if (UI.getAppHeight() - y < ui.getFooter().getHeight() + UI.MARGIN) {
            return false;
        }

        down = true;
        focusPos.x = x;
        focusPos.y = UI.getAppHeight() - y;
        // Resetting focusTime restarts the pulse at sin(0) = 0, the tightest aim.
        focusTime = 0f;
        focus = 0f;

        tweens.killTarget(focusRing);
        focusRing.setAlpha(0.35f);

        final Dart dart = darts[current];
        // Kills pending tweens on this dart and restores full alpha and the player's colour, since
        // the onShown replay may have faded it and tinted it in the opponent's colour.
        tweens.killTarget(dart);
        dart.sprite.setAlpha(1.0f);
        dart.sprite.setRotation(Util.randomFloat(0, 360));
        dart.sprite.setColor(game.index == 1 ? color1 : color2);

        startCountdown();

        return true;
    }

    @Override
    public boolean touchUp(final int x, final int y) {
        // A release before the countdown reaches 0 cancels the throw. The ring goes back to 0 and
        // the countdown stops, while current is left unchanged so the same dart can be tried
        // again.
        if (countdown > 0) {
            down = false;
            Tween.to(focusRing, 3, 0.5f).target(0f).start(tweens);
            stopCountdown();
            return false;
        }

        if (!down || current > 2 || !ui.screenStageEnabled()) {
            return false;
        }
        down = false;
        countdown = 3;

        // atan2 of centre minus touch points the opposite way, so adding 180° gives the touch's
        // angle around the centre in (0, 360]. Example: a touch straight above the centre gives
        // atan2(-d, 0) = -90°, so angle1 = 90.
        double a = Math.atan2(centerPos.y - focusPos.y, centerPos.x - focusPos.x);
        float angle1 = (float) (a * 180 / Math.PI) + 180;
        float d = Math.abs(focusPos.dst(centerPos));

        // ratio1 is the distance as a fraction of the board radius. The negated test also rejects
        // NaN, such as 0/0 before the board has a size, and a miss returns without using up a
        // dart.
        float ratio1 = d / board.r;
        if (!(ratio1 <= 1)) {
            Tween.to(focusRing, 3, 0.5f).target(0f).start(tweens);
            return true;
        }

        // Scatters the landing point around the aim by the current focus, then expresses it in the
        // same angle/ratio form as the aim.
        Vector2 tmp = getThrowPosition(angle1, d, focus);

        a = Math.atan2(centerPos.y - tmp.y, centerPos.x - tmp.x);
        float angle2 = (float) (a * 180 / Math.PI) + 180;
        float ratio2 = Math.abs(tmp.dst(centerPos)) / board.r;

        final Dart dart = darts[current];
        // current advances before the reply arrives, so another release cannot reuse this dart; a
        // failed send shows an error and steps it back.
        current++;

        // a1/r1 is the aimed point and a2/r2 the scattered one. The reply's move array is read as
        // start angle, start ratio, end angle, end ratio, score and a flag, and its done/ended
        // booleans decide whether the turn ends.
        JsonValue data = new JsonValue(JsonValue.ValueType.object);
        data.addChild("a1", new JsonValue(angle1));
        data.addChild("r1", new JsonValue(ratio1));
        data.addChild("a2", new JsonValue(angle2));
        data.addChild("r2", new JsonValue(ratio2));
        game.sendData(data, new Util.DataCallback() {
            @Override
            public void callback(int status, final JsonValue res) {
                if (status != 1) {
                    ui.showError(Darts.this.data.getString("error.turn_fail"));
                    current--;
                    return;
                }

                final float[] move = res.get("move").asFloatArray();
                throwDart(dart, move, new TweenCallback() {
                    @Override
                    public void onEvent(int eventType, BaseTween<?> source) {
                        if (disposed) {
                            return;
                        }

                        // A flag of 0 shows the score in the disabled colour.
                        showScore((int) move[4], (int) move[5] == 0);

                        // Half a second after the score appears, either hand control back to the
                        // game or re-enable the input that throwDart disabled.
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int eventType, BaseTween<?> source) {
                                if (res.getBoolean("done")) {
                                    game.onEndTurn(res.getBoolean("ended"));
                                    return;
                                }

                                ui.enableScreenStage(true);
                            }
                        }).delay(0.5f).start(tweens);
                    }
                });
            }
        });

        return true;
    }

    @Override
    public boolean touchDragged(final int x, final int y) {
        if (current > 2 || !ui.screenStageEnabled()) {
            return false;
        }

        focusPos.x = x;
        focusPos.y = UI.getAppHeight() - y;

        return true;
    }

    private void startCountdown() {
        // Stops any earlier run so only one timeline drives the label and the countdown field.
        stopCountdown();

        countdown = 3;

        final float runTime = 0.25f;

        countdownLabel.setText(countdown);

        // Each step lasts 0.25 s. The label goes to 0 and shows 3, then each digit is pulsed to 1
        // and back to 0 before the next is set. With seven timed tweens, countdown reaches 0 after
        // 1.75 s of holding.
        countdownTimeline = Timeline.createSequence();
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(0f));
        countdownTimeline.push(Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                countdownLabel.setText(countdown);
            }
        }));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(1f));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(0f));
        countdownTimeline.push(Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                countdown = 2;

                countdownLabel.setText(countdown);
            }
        }));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(1f));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(0f));
        countdownTimeline.push(Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                countdown = 1;

                countdownLabel.setText(countdown);
            }
        }));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(1f));
        countdownTimeline.push(Tween.to(countdownLabel, 10, runTime).target(0f));
        countdownTimeline.push(Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                countdown = 0;

                countdownLabel.setText("");
            }
        }));

        countdownTimeline.start(tweens);
    }

    private void stopCountdown() {
        if (countdownTimeline != null) {
            countdownTimeline.kill();
            countdownTimeline = null;
        }

        // Also kills tweens started outside the timeline, then brings the label back to 0.
        // countdown itself is left as is, because startCountdown resets it.
        tweens.killTarget(countdownLabel);
        Tween.to(countdownLabel, 10, 0.25f).target(0f).start(tweens);
    }

    private void showScore(int score, boolean transparent) {
        final float runTime = 0.15f;
        final TweenEquation ease = Sine.INOUT;
        final float scale = 1.5f;

        scoreLabel.setText(score);
        scoreLabel.setColor(transparent ? UI.COLOR_DISABLED : Color.BLACK);

        // Kills running tweens so a new score restarts the pop rather than blending with the last
        // one. Alpha is restored because onShown tweens scoreLabel to 0 at its end.
        tweens.killTarget(scoreLabel);
        tweens.killTarget(scoreGroup);

        scoreLabel.getColor().a = 1f;

        // The group's tween goes to 1.5 over 0.15 s, then a second tween, delayed by the same 0.15
        // s, returns it to 1.
        Tween.to(scoreGroup, 2, runTime).target(scale).ease(ease).start(tweens);
        Tween.to(scoreGroup, 2, runTime).target(1).ease(ease).delay(runTime * 1f).start(tweens);
    }

    private Vector2 getThrowPosition(float angle, float distance, float focusAmount) {
        // Adds an offset of random direction to focusPos, with a length uniform up to
        // focusAmount·board.s·5.25·ringWidth/2. At focus 1 that limit equals the ring's drawn
        // radius, and at focus 0 the dart lands exactly on the aim.
        Vector2 tmp = Util.tmpVec2;

        tmp.set(1, 1);
        tmp.setAngle(Util.randomFloat(0.0f, 360.0f));
        tmp.setLength(
            Util.randomFloat(0, 1) * focusAmount * board.s * 5.25f * focusRing.getWidth() * 0.5f
        );

        tmpPos.set(focusPos);
        tmpPos.add(tmp);

        return tmpPos;
    }

    private Vector2 getDartPosition(float angle, float ratio) {
        // Turns an angle in degrees and a fraction of the radius into an offset from centerPos.
        // Example: angle 90, ratio 0.5 gives (0, 0.5·r). It returns the shared Util.tmpVec2, so
        // callers must copy it before the next call.
        Vector2 tmp = Util.tmpVec2;

        tmp.set(1, 1);
        tmp.setAngle(angle);
        tmp.setLength(ratio * board.r);

        return tmp;
    }

    private void throwDart(final Dart dart, final float[] move, final TweenCallback callback) {
        final float startTime = 0.3f;
        final TweenEquation startEase = Sine.OUT;

        // Input stays disabled until a caller re-enables it.
        ui.enableScreenStage(false);

        // Copied into tmpPos first, because the second getDartPosition call reuses the same
        // vector.
        tmpPos.set(getDartPosition(move[0], move[1]));

        dart.position.set(tmpPos);
        dart.sprite.setAlpha(1.0f);

        tmpPos2.set(getDartPosition(move[2], move[3]));

        // m sets the arc height. x eases to the end over 0.3 s, while y rises during the first
        // 0.15 s to the higher of the two points plus 1–5% of the board height, then falls to the
        // end y in the second half.
        float m = Util.randomFloat(0.01f, 0.05f);

        Tween.to(dart, 1, startTime).target(tmpPos2.x).ease(startEase).start(tweens);
        Tween.to(dart, 2, startTime  * 0.5f).target(Math.max(tmpPos.y, tmpPos2.y) + board.h * m).ease(startEase).start(tweens);
        Tween.to(dart, 2, startTime  * 0.5f).target(tmpPos2.y).ease(Sine.IN).delay(startTime * 0.5f).start(tweens);

        Tween.to(dart.sprite, 1, startTime).targetRelative(Util.randomFloat(-45.0f, 45.0f)).start(tweens);
        Tween.to(dart.sprite, 2, startTime).target(board.s).start(tweens);

        Tween.to(focusRing, 3, 0.5f).target(0f).delay(startTime).start(tweens);

        // The callback fires after 0.3 s, when the flight tweens end.
        if (callback != null) {
            Tween.call(callback).delay(startTime).start(tweens);
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        // board is null until init has run.
        if (board == null) {
            return;
        }

        board.draw(batch);

        for (int i=0; i < current; i++) {
            darts[i].draw(batch);
        }

        if (down) {
            // focusTime advances at 5 radians per second only while pressed, so focus = |sin|
            // repeats every π/5 ≈ 0.63 s.
            focusTime += Gdx.graphics.getDeltaTime() * 5;
        }

        focus = Math.abs((float) Math.sin(focusTime));

        // draw focus
        focusRing.setScale(board.s * (focus * 5 + 0.25f));
        focusRing.setPosition(
            focusPos.x - focusRing.getWidth() * 0.5f,
            focusPos.y - focusRing.getWidth() * 0.5f
        );
        focusRing.draw(batch);

        // draw dart for current turn
        if (down) {
            // The held dart is drawn at focusPos, stored relative to centerPos because Dart.draw
            // adds the centre back. Its size is 3 to 3.25 times the board scale.
            Dart dart = darts[current];
            dart.sprite.setScale(board.s * (focus * 0.25f + 3));
            dart.position.set(
                focusPos.x - centerPos.x,
                focusPos.y - centerPos.y
            );
            dart.draw(batch);
        } else if (game.index == 2 && current > 0) {
            // draw dart for previous turn
            darts[current - 1].draw(batch);
        }
    }

    @Override
    public void onShow() {
        // add back the opponent's scored points, they are counted down again in onShown
        if (gameData.has("opp")) {
            final JsonValue opp = gameData.get("opp");

            int score = 0;

            // Sums the points of entries whose flag val[5] is 1. Example: entries scoring 20 and 5
            // with flag 1, and 12 with flag 0, add 25 back, which onShown then removes one dart at
            // a time.
            for(int i=0; i < opp.size; i++) {
                float[] val = opp.get(i).asFloatArray();
                boolean sub = (int) val[5] == 1;

                if (sub) {
                    score += val[4];
                }
            }

            final int opponentScore = score;

            // run on the render thread
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {

                    Footer footer = ui.getFooter();
                    footer.setScore2(footer.currScore2 + opponentScore, false);
                }
            });
        }

        shown = true;
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Without opponent data there is nothing to replay, so finish at once.
        if (!gameData.has("opp")) {
            if (callback != null) {
                callback.callback();
            }

            return;
        }

        ui.enableScreenStage(false);

        final JsonValue opp = gameData.get("opp");

        // Entry i replays at i seconds with dart i, so opp holds at most three entries. The score
        // and footer change follow 0.3 s later, when the flight ends.
        for (int i=0; i < opp.size; i++) {
            final Dart dart = darts[i];
            final float[] oppItem = opp.get(i).asFloatArray();
            // The opponent's colour is the swap of the player's.
            dart.sprite.setColor(game.index == 1 ? color2 : color1);

            Tween.call(new TweenCallback() {
                @Override
                public void onEvent(int eventType, BaseTween<?> source) {
                    if (disposed) {
                        return;
                    }

                    dart.sprite.setScale(board.s * 3.25f);

                    throwDart(dart, oppItem, null);

                    current++;

                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int eventType, BaseTween<?> source) {

                            showScore((int) oppItem[4], (int) oppItem[5] == 0);

                            // update footer
                            Footer footer = ui.getFooter();

                            if ((int) oppItem[5] == 1) {
                                footer.setScore2(footer.currScore2 - (int) oppItem[4], true);
                            }
                        }
                    }).delay(0.3f).start(tweens);
                }
            }).delay(i).start(tweens);
        }

        // At opp.size seconds, each dart's tween goes to 0 and its second value grows by 0.75,
        // each starting after a random delay of up to 0.25 s. All of them therefore end by
        // opp.size + 0.75 s.
        Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                if (disposed) {
                    return;
                }

                for (int i=0; i < opp.size; i++) {
                    Dart dart = darts[i];

                    float sm = Util.randomFloat(0, 0.25f);

                    Tween.to(dart.sprite, 3, 0.5f)
                        .target(0f).delay(sm).start(tweens);

                    Tween.to(dart.sprite, 2, 0.5f)
                        .ease(Quint.OUT).targetRelative(0.75f).delay(sm).start(tweens);
                }
            }
        }).delay(opp.size).start(tweens);

        // At that moment current is reset so the faded darts are no longer drawn, and the score
        // label goes to 0. Input then returns and the callback runs.
        Tween.call(new TweenCallback() {
            @Override
            public void onEvent(int eventType, BaseTween<?> source) {
                if (disposed) {
                    return;
                }

                current = 0;

                Tween.to(scoreLabel, 10, 0.5f).target(0f).start(tweens);

                ui.enableScreenStage(true);

                if (callback != null) {
                    callback.callback();
                }
            }
        }).delay(opp.size + 0.75f).start(tweens);
    }

    @Override
    public void resize(float width, float height, boolean first) {
        // The table resizes at once; the board takes the container's size when the posted runnable
        // runs.
        table.setSize(width, height);

        final boolean f = first;

        // run on the render thread
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (board != null) {
                    board.setSize(container.getWidth(), container.getHeight());
                }

                // Only on the first resize, restores already thrown darts from history at their
                // landing point (item[2], item[3]). board.setSize above must run first so board.s
                // and board.r are set.
                if (f && gameData.has("history")) {
                    final JsonValue history = gameData.get("history");

                    for (int i=0; i < history.size; i++) {
                        final float[] item = history.get(i).asFloatArray();

                        darts[i].sprite.setScale(board.s);
                        darts[i].sprite.setRotation(Util.randomFloat(0, 360));

                        darts[i].position.set(
                            getDartPosition(item[2], item[3])
                        );
                    }

                    current = history.size;

                    if (current > 3) {
                        current = 3;
                    }
                }
            }
        });
    }

    @Override
    public void setX(float x) {
        // Moves the board directly, keeping its current y.
        table.setX(x);

        if (board != null) {
            board.setPosition(x, board.y);
        }
    }

    @Override
    public float getX() {
        return table.getX();
    }

    @Override
    public void setPosition(float x, float y) {
        table.setPosition(x, y);

        if (board != null) {
            // run on the render thread
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Takes the container's bottom-left in stage coordinates. The board's y is set
                    // to the container's vertical middle, and Board.setPosition adds half the
                    // width for x.
                    Vector2 tmp = container.localToStageCoordinates(Util.tmpVec2.set(0, 0));
                    board.setPosition(
                        tmp.x,
                        tmp.y + container.getHeight() * 0.5f
                    );
                }
            });
        }
    }

    @Override
    public void onHide() {
        tweens.killTarget(focusRing);
        focusRing.setAlpha(0.0f);
    }

    @Override
    public void dispose() {
        // Setting disposed stops pending tween callbacks, and clearing shown stops the board from
        // drawing.
        table.remove();

        for (Dart dart : darts) {
            tweens.killTarget(dart);
        }

        disposed = true;
        shown = false;
    }

    /**
     * Draws the board from ring sprites. w and h are the available area, s is the fit scale, and r
     * is the scaled outer radius used for hit ratios.
     */
    private class Board {
        private float x = 0;
        private float y = 0;
        private float w = 0;
        private float h = 0;
        private float s = 0;
        private float r = 0;
        /**
         * 20 segments of 7 rings each, indexed i*7+j, with j = 0 the innermost ring.
         */
        private Sprite[] parts = new Sprite[20 * 7];
        private Sprite[] numbers = new Sprite[20];
        private Sprite center1 = data.atlas.createSprite("circle");
        private Sprite center2 = data.atlas.createSprite("circle");

        public Board() {
            center2.setColor(Color.BLACK);

            // col flips after every ring, including the black outer one. Seven flips per segment
            // make neighbouring segments start with opposite colours, giving the alternating
            // pattern.
            boolean col = false;

            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 7; j++) {
                    Sprite sprite = data.atlas.createSprite("darts_ring_" + (6 - j));
                    sprite.setColor(j == 6 ? Color.BLACK : (col ? UI.COLOR_PURPLE : UI.COLOR_YELLOW));
                    col = !col;

                    parts[i * 7 + j] = sprite;
                }

                numbers[i] = data.atlas.createSprite("number_" + SCORES[i]);
            }
        }

        /**
         * width is the unscaled diameter, twice the sum of segment 0's seven ring heights, and s
         * fits it into the smaller of w and h. Example: rings summing 100 give width 200, so a
         * 400×300 area yields s = 1.5 and r = 150.
         */
        public void setSize(float maxWidth, float maxHeight) {
            w = maxWidth;
            h = maxHeight;

            float width = 0;

            for (int i = 0; i < 7; i++) {
                width += parts[i].getHeight() * 2;
            }

            s = Math.min(w / width, h / width);
            r = 0.5f * width * s;

            // Reapplies the layout with the new scale.
            setPosition(x, y);
        }

        public void setPosition(float x, float y) {
            this.x = x;
            this.y = y;

            // Centre x is the middle of the given width; y is already the centre.
            centerPos.set(x + w * 0.5f, y);

            for (int i = 0; i < 20; i++) {
                float offset = 0;
                float hh = 0;
                for (int j = 0; j < 7; j++) {
                    Sprite sprite = parts[i * 7 + j];
                    float h = sprite.getHeight() * 0.5f;

                    // Each ring's centre sits at the sum of the earlier ring heights plus half its
                    // own (unscaled), so the rings stack outward without gaps.
                    offset = offset + hh + h;

                    // 0.017453292 is π/180, so segment i points at 18·i degrees. A rotation of
                    // 18·i − 90 turns the sprite's vertical axis along that radius.
                    float a = 0.017453292f * (18f * i);
                    float px = (float) Math.cos(a) * offset;
                    float py = (float) Math.sin(a) * offset;

                    sprite.setOrigin(sprite.getWidth() * 0.5f, sprite.getHeight() * 0.5f);
                    sprite.setRotation(18f * i - 90f);
                    sprite.setScale(s);
                    sprite.setPosition(
                        px * s - sprite.getWidth() * 0.5f + centerPos.x,
                        py * s - sprite.getHeight() * 0.5f + y
                    );

                    // Numbers sit on the outer black ring at 45% of the board scale.
                    if (j == 6) {
                        Sprite number = numbers[i];
                        number.setOrigin(number.getWidth() * 0.5f, number.getHeight() * 0.5f);
                        number.setRotation(sprite.getRotation());
                        number.setScale(s * 0.45f);
                        number.setPosition(
                            px * s - number.getWidth() * 0.5f + centerPos.x,
                            py * s - number.getHeight() * 0.5f + y
                        );
                    }

                    hh = h;
                }
            }

            // The two inner rings are never drawn. Instead, center1 covers ring 0's radius and the
            // black center2, drawn beneath it, extends over ring 1.
            float cw = parts[0].getHeight() * 2 * s;
            center1.setSize(cw, cw);
            center1.setPosition(
                centerPos.x - cw * 0.5f,
                y - cw * 0.5f
            );

            cw += parts[1].getHeight() * 2 * s;
            center2.setSize(cw, cw);
            center2.setPosition(
                centerPos.x - center2.getWidth() * 0.5f,
                y - center2.getHeight() * 0.5f
            );
        }

        public void draw(SpriteBatch batch) {
            // Nothing is drawn until onShow sets shown.
            if (!shown) {
                return;
            }

            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 7; j++) {
                    Sprite sprite = parts[i * 7 + j];

                    if (j > 1) {
                        sprite.draw(batch);
                    }
                }

                numbers[i].draw(batch);
            }

            center2.draw(batch);
            center1.draw(batch);
        }
    }

    /**
     * position is an offset from centerPos, so drawn darts follow the board when it moves.
     */
    public class Dart {
        public  Sprite sprite;
        public Vector2 position;

        public Dart(Sprite sprite) {
            this.sprite = sprite;
            this.position = new Vector2();

            sprite.setOrigin(sprite.getWidth() * 0.5f, sprite.getHeight() * 0.5f);
            sprite.setColor(game.index == 1 ? color1 : color2);
        }

        public void draw(SpriteBatch batch) {
            sprite.setPosition(
                centerPos.x + position.x - sprite.getWidth() * 0.5f,
                centerPos.y + position.y - sprite.getHeight() * 0.5f
            );

            sprite.draw(batch);
        }
    }
}
