/*
 * Runs one two-player minigolf turn over a Box2D-backed Physics widget. init reads the hole, move
 * counts and opponent data from gameData, and resize builds the actors and calls createWorld to
 * make bodies for both balls, their hole sensors and the cup. onShown replays the opponent's
 * recorded shot and may then slide to the next hole. A drag on content aims a shot, and releasing
 * it starts a simulation whose recorded move goes to the server through sendMove. The shared flags
 * decide which ball is shown, whether balls collide and what is reported, and resize must run
 * before onShown or draw because it creates playerBall, group, board and physics.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.game.minigolf.Hole;
import com.talvemex.gamefunnel.game.minigolf.Hole1;
import com.talvemex.gamefunnel.game.minigolf.Hole10;
import com.talvemex.gamefunnel.game.minigolf.Hole2;
import com.talvemex.gamefunnel.game.minigolf.Hole3;
import com.talvemex.gamefunnel.game.minigolf.Hole4;
import com.talvemex.gamefunnel.game.minigolf.Hole5;
import com.talvemex.gamefunnel.game.minigolf.Hole6;
import com.talvemex.gamefunnel.game.minigolf.Hole7;
import com.talvemex.gamefunnel.game.minigolf.Hole8;
import com.talvemex.gamefunnel.game.minigolf.Hole9;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Physics;

import space.earlygrey.shapedrawer.ShapeDrawer;

public class Minigolf extends GameLogic {

    /**
     * Rebuilt by createWorld on every layout and on a hole change, with the previous instance
     * disposed first.
     */
    private Physics physics;

    private Group content;

    /**
     * Aliases of ball1/ball2 picked by game.index in resize: for index 1 the player owns ball1,
     * otherwise ball2.
     */
    private Image oppBall, playerBall;
    private Group arrow;
    private Image arrowLine;
    private Image arrowHead;
    private Image ball1, ball2, finish;
    private Image board;
    private Group group;
    private Image start;
    /**
     * playerBallBody points at whichever of ball1Body/ball2Body belongs to game.index; createWorld
     * reassigns all three whenever the world is rebuilt.
     */
    private Body ball1Body, ball2Body, playerBallBody;
    /**
     * Small sensor fixtures on each ball; beginContact treats a sensor touching holeBody as that
     * ball being holed.
     */
    private Fixture ball1Sensor, ball2Sensor;
    private Body holeBody;
    /**
     * Reused scratch vectors; powerVec2 holds the force applied to the player's ball when the drag
     * ends.
     */
    private final Vector2 ballVec2 = new Vector2();
    private final Vector2 mouseVec2 = new Vector2();
    private final Vector2 powerVec2 = new Vector2();
    /**
     * Shot strength in the range 0 to 1 from updateArrow, or 0 when the drag is inside the dead
     * zone.
     */
    private float power = 0.0f;
    private ShapeDrawer renderer;
    private Hole hole;

    // True when neither player has moved yet on the current hole
    private boolean firstMove = false;
    /**
     * True when exactly one player still has zero moves on this hole, so the player's ball appears
     * only after the opponent's replay.
     */
    private boolean secondMove = false;
    /**
     * True when the game var "collide" is 1; otherwise the two balls fade each other out and the
     * simulation flag passed to the bodies is off.
     */
    private boolean collision = false;
    /**
     * Balls already holed when the turn loaded, read from gameData.
     */
    private boolean finished1 = false, finished2 = false;
    /**
     * Balls holed during the player's current shot; sent with the move and cleared only when the
     * server grants another shot.
     */
    private boolean didFinish1 = false, didFinish2 = false;
    /**
     * Stays -1 unless the opponent's move belongs to an earlier round; then it holds the new hole,
     * and onShown slides to it after replaying the opponent on the old hole.
     */
    private int nextHole = -1;

    public Minigolf() {
        this.icon1 = "circle";
        this.icon2 = "circle";
    }

    @Override
    public String getScore1(int hole, JsonValue move, int index, Footer footer, Game game) {
        // The player's stroke count is taken from the stored move and then overridden by the
        // latest move response when there is one. The difference from footer.currScore1 is
        // appended when positive, so a score of 3 against currScore1 5 gives "3 +2".
        int score = move.get("data").getInt(index == 1 ? "moves1" : "moves2");
        JsonValue moveData = game.getMoveResponseData();
        if (moveData != null)
            score = moveData.getInt(index == 1 ? "moves1" : "moves2");
        int dif = footer.currScore1 - score;
        return score + (dif > 0 ? " +" + dif : "");
    }

    @Override
    public String getScore2(int hole, JsonValue move, int index, Footer footer, Game game) {
        // Mirrors getScore1 for the other player, swapping "moves1"/"moves2" by index and
        // comparing with footer.currScore2.
        int score = move.get("data").getInt(index == 1 ? "moves2" : "moves1");
        JsonValue moveData = game.getMoveResponseData();
        if (moveData != null)
            score = moveData.getInt(index == 1 ? "moves2" : "moves1");
        int dif = footer.currScore2 - score;
        return score + (dif > 0 ? " +" + dif : "");
    }

    @Override
    public void init(final Game game, Data data, final UI ui, final TweenManager tweens) {
        super.init(game, data, ui, tweens);

        renderer = new ShapeDrawer(ui.getMain().getSpriteBatch(), ui.getRegion("solid"));

        final int hole = gameData.getInt("hole");
        int moves1 = gameData.getInt("moves1");
        int moves2 = gameData.getInt("moves2");

        // The hole actually built first: normally the current one, but the opponent's hole when
        // the opponent played in a different round, so their shot replays on the course it was
        // made on.
        int nextHole = hole;
        if (gameData.has("opp")) {
            final JsonValue opp = gameData.get("opp");

            if (opp.getInt("round") != gameData.getInt("round")) {
                this.nextHole = hole;
                nextHole = opp.getInt("hole");
            }

            // The opponent's move count comes from opp "moves", replacing the value in gameData
            // for that side.
            if (game.index == 1)
                moves2 = opp.getInt("moves");
            else moves1 = opp.getInt("moves");
        }

        setHole(nextHole);

        // Example: moves 0/0 makes firstMove true; moves 2/0 makes secondMove true; moves 2/3
        // leaves both false.
        firstMove = moves1 == 0 && moves2 == 0;
        secondMove = !firstMove && (moves1 == 0 || moves2 == 0);
        collision = game.getGameVars().getInt("collide") == 1;

        if (gameData.getBoolean("finish1"))
            finished1 = true;
        if (gameData.getBoolean("finish2"))
            finished2 = true;

        content = new Group();
        stage.addActor(content);

        arrow = new Group();
        // The aiming arrow takes the colour of the local player's ball.
        Color color = game.index == 1 ? color1 : color2;

        arrowLine = new Image(ui.getRegion("solid"));
        arrowLine.setColor(color);
        arrowLine.setHeight(UI.DENSITY * 2);
        // The line is 2·DENSITY tall and offset down by DENSITY, so it is centred on the arrow's
        // axis; updateArrow sets its length.
        arrowLine.setPosition(0, -UI.DENSITY);
        arrow.addActor(arrowLine);

        arrowHead = new Image(ui.getRegion("triangle"));
        arrowHead.setColor(color);
        arrowHead.setRotation(-90);
        arrowHead.setSize(UI.DENSITY * 10, UI.DENSITY * 5);
        arrowHead.setPosition(0, UI.DENSITY * 5);
        arrow.addActor(arrowHead);

        // Drag coordinates arrive in content space, which updateArrow compares with the ball
        // centre converted to the same space.
        content.addListener(new DragListener() {
            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                // playerBall is null until the first resize with layout, so drags before that are
                // ignored.
                if (playerBall == null)
                    return;

                updateArrow(x, y);
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                if (playerBall == null)
                    return;

                updateArrow(x, y);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                // A hidden arrow means the drag ended inside the dead zone, so no shot is fired
                // and nothing is sent.
                if (playerBall == null || !arrow.isVisible())
                    return;

                arrow.setVisible(false);

                if (power > 0) {
                    // The force is applied once to the ball centre before the simulation starts;
                    // when power is 0 the simulation still runs and the move is still sent.
                    playerBallBody.applyForceToCenter(powerVec2, true);
                }

                // Input and header stay disabled until sendMove's server callback re-enables them.
                ui.enableScreenStage(false);
                ui.getHeader().enabled = false;

                physics.startSimulation(new Physics.SimulationCallback() {
                    @Override
                    public void onSimulationEnd(JsonValue move) {
                        sendMove(move);
                    }
                }, new ContactListener() {
                    @Override
                    public void beginContact(Contact contact) {
                        Fixture fix1 = contact.getFixtureA();
                        Fixture fix2 = contact.getFixtureB();

                        // Contacts can list fixtures in either order, so both pairings are
                        // checked. The finished flag stops a ball that was holed before this turn
                        // from being reported again.
                        if (!finished1 && (fix1 == ball1Sensor && fix2.getBody() == holeBody || fix1.getBody() == holeBody && fix2 == ball1Sensor)) {
                            didFinish1 = true;
                            ball1.setVisible(false);
                            // Removing the holed ball's collision keeps it from interacting with
                            // the other ball for the rest of the simulation.
                            physics.removeCollision(ball1Body, true);
                        }
                        if (!finished2 && (fix1 == ball2Sensor && fix2.getBody() == holeBody || fix1.getBody() == holeBody && fix2 == ball2Sensor)) {
                            didFinish2 = true;
                            ball2.setVisible(false);
                            physics.removeCollision(ball2Body, true);
                        }
                    }

                    @Override
                    public void endContact(Contact contact) {}

                    @Override
                    public void preSolve(Contact contact, Manifold oldManifold) {}

                    @Override
                    public void postSolve(Contact contact, ContactImpulse impulse) {}
                });
            }
        });
    }

    private void sendMove(JsonValue move) {
        // Builds {"move": ..., "finish1": true, "finish2": true}, where each finish key is present
        // only if that ball was holed during this shot.
        JsonValue moveData = new JsonValue(JsonValue.ValueType.object);
        moveData.addChild("move", move);
        if (didFinish1)
            moveData.addChild("finish1", new JsonValue(true));
        if (didFinish2)
            moveData.addChild("finish2", new JsonValue(true));

        game.sendData(moveData, new Util.DataCallback() {
            @Override
            public void callback(int code, JsonValue data) {
                ui.getHeader().enabled = true;

                // Code 1 is success. A "turn" key means the player shoots again, so input returns
                // and the per-shot finish flags are cleared. Otherwise control passes to
                // game.onEndTurn with the server's "ended" flag.
                if (code == 1) {
                    boolean ended = data.getBoolean("ended");

                    if (data.has("turn")) {
                        ui.enableScreenStage(true);

                        didFinish1 = false;
                        didFinish2 = false;
                    } else {
                        game.onEndTurn(ended);
                    }

                } else {
                    // On failure input is re-enabled so the player can retry; the finish flags are
                    // kept, and the ball stays where the simulation left it.
                    ui.enableScreenStage(true);
                    ui.showError(Minigolf.this.data.getString("error.turn_fail"));
                }
            }
        });
    }

    private void setHole(int h) {
        // Maps hole numbers 1 to 10 to their course classes; any other number leaves hole
        // unchanged, which is still null if no hole has been set yet.
        if (h == 1)
            this.hole = new Hole1();
        else if (h == 2)
            this.hole = new Hole2();
        else if (h == 3)
            this.hole = new Hole3();
        else if (h == 4)
            this.hole = new Hole4();
        else if (h == 5)
            this.hole = new Hole5();
        else if (h == 6)
            this.hole = new Hole6();
        else if (h == 7)
            this.hole = new Hole7();
        else if (h == 8)
            this.hole = new Hole8();
        else if (h == 9)
            this.hole = new Hole9();
        else if (h == 10)
            this.hole = new Hole10();
    }

    private void updateArrow(float x, float y) {
        if (arrow == null)
            return;

        // The ball centre, converted into content coordinates so it matches the drag point. It is
        // copied into ballVec2 because Util.tmpVec2 is reused on the next lines.
        ballVec2.set(playerBall.localToActorCoordinates(content, Util.tmpVec2.set(0, 0))).add(playerBall.getWidth() * 0.5f, playerBall.getHeight() * 0.5f);
        mouseVec2.set(x, y);

        Vector2 vec = Util.tmpVec2.set(mouseVec2).sub(ballVec2);
        float len = vec.len();
        // Drag length is capped at 20·MARGIN, and anything up to 2·MARGIN is a dead zone. Example
        // with MARGIN 10: a length of 110 gives power (110−20)/180 = 0.5, so the force has
        // magnitude 0.25 and points from the ball toward the pointer.
        if (len > UI.MARGIN * 20f)
            len = UI.MARGIN * 20f;
        if (len > UI.MARGIN * 2) {
            power = (len - UI.MARGIN * 2) / (UI.MARGIN * 18f);
            powerVec2.set(mouseVec2).sub(ballVec2).nor().scl(power * 0.5f);
            arrow.setVisible(true);
        } else {
            power = 0;
            arrow.setVisible(false);
        }

        // The arrow is drawn at half the capped drag length, with the head placed at the end of
        // the line.
        len *= 0.5f;
        arrowLine.setWidth(len);
        arrowHead.setX(len);

        // The arrow sits in group, so the ball's group-space centre is used, and it is rotated to
        // the drag direction in degrees.
        arrow.setPosition(playerBall.getX() + playerBall.getWidth() * 0.5f, playerBall.getY() + playerBall.getHeight() * 0.5f);
        arrow.setRotation(vec.angle());
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // An "outro" entry in the game data marks a finished game, which suppresses the ball
        // pop-in animations and the fading in focusPlayerBall.
        final boolean ended = game.getGameData().has("outro");

        if (gameData.has("opp")) {
            final JsonValue opp = gameData.get("opp");

            // Input stays off while the opponent's shot replays and, if needed, while the hole
            // transition runs.
            ui.enableScreenStage(false);
            ui.getHeader().enabled = false;

            // Bring opp ball to front
            oppBall.toFront();

            Util.Callback onMoveAnimationEnd = new Util.Callback() {
                @Override
                public void callback() {
                    // Opponent finished this hole
                    if (opp.get("finish").getBoolean(game.index == 1 ? 1 : 0)) {
                        oppBall.setVisible(false);
                        physics.removeCollision(game.index == 1 ? ball2Body : ball1Body, true);
                    }

                    if (nextHole != -1) {
                        // Hole transition: content slides off to the left, then everything is
                        // rebuilt for the new hole while off screen, then content slides back in
                        // from the right.
                        Tween.to(content, 11, 0.5f)
                                .target(-UI.getAppWidth())
                                .ease(Back.IN).delay(0.5f)
                                .setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        collision = game.getGameVars().getInt("collide") == 1;
                                        firstMove = true;
                                        secondMove = false;
                                        finished1 = false;
                                        finished2 = false;
                                        // Dropping opp, pos1 and pos2 makes createWorld place both
                                        // balls at the new hole's start.
                                        gameData.remove("opp");
                                        gameData.remove("pos1");
                                        gameData.remove("pos2");
                                        playerBall.getColor().a = 0;
                                        playerBall.setVisible(true);
                                        oppBall.setVisible(false);
                                        setHole(gameData.getInt("hole"));
                                        content.setX(UI.getAppWidth());
                                        // Disposed here and again inside createWorld if non-null;
                                        // the new world reuses the actors made by resize.
                                        physics.dispose();
                                        createWorld();
                                        physics.attachActor(ball1Body, ball1);
                                        ball1.toFront();
                                        physics.attachActor(ball2Body, ball2);
                                        ball2.toFront();
                                        physics.attachActor(holeBody, finish);
                                        playerBall.toFront();
                                        arrow.toFront();
                                        // Positions the start marker on a later frame from the new
                                        // hole's start point, scaled from world to screen units.
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                start.setPosition(
                                                        hole.startX * physics.getWorldToScreenScale() - start.getWidth() * 0.5f,
                                                        hole.startY * physics.getWorldToScreenScale() - start.getHeight() * 0.5f
                                                );
                                            }
                                        });
                                        Tween.to(content, 11, 0.5f)
                                                .target(UI.MARGIN)
                                                .ease(Back.OUT)
                                                .setCallback(new TweenCallback() {
                                                    @Override
                                                    public void onEvent(int type, BaseTween<?> source) {
                                                        // Pop-in: the ball starts at scale 2 and two tweens
                                                        // on playerBall run toward 1, with the bounce
                                                        // tween's callback handing control back.
                                                        playerBall.setScale(2f);
                                                        Tween.to(playerBall, 10, 0.25f)
                                                                .target(1f)
                                                                .start(tweens);
                                                        Tween.to(playerBall, 2, 0.5f)
                                                                .ease(Bounce.OUT)
                                                                .target(1f)
                                                                .setCallback(new TweenCallback() {
                                                                    @Override
                                                                    public void onEvent(int type, BaseTween<?> source) {
                                                                        ui.enableScreenStage(true);
                                                                        ui.getHeader().enabled = true;

                                                                        focusPlayerBall();

                                                                        if (callback != null)
                                                                            callback.callback();
                                                                    }
                                                                })
                                                                .start(tweens);
                                                    }
                                                }).start(tweens);
                                    }
                                }).start(tweens);
                    } else if (secondMove && !ended) {
                        // After the opponent's first shot on the hole, the player's ball, hidden
                        // by resize, appears with the same pop-in.
                        playerBall.setScale(2f);
                        playerBall.getColor().a = 0f;
                        playerBall.setVisible(true);
                        Tween.to(playerBall, 10, 0.25f)
                                .target(1f)
                                .start(tweens);
                        Tween.to(playerBall, 2, 0.5f)
                                .ease(Bounce.OUT)
                                .target(1f)
                                .setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        ui.enableScreenStage(true);
                                        ui.getHeader().enabled = true;

                                        focusPlayerBall();

                                        if (callback != null)
                                            callback.callback();
                                    }
                                }).start(tweens);
                    } else {
                        ui.enableScreenStage(true);
                        ui.getHeader().enabled = true;

                        focusPlayerBall();

                        if (callback != null)
                            callback.callback();
                    }
                }
            };

            physics.playAnimation(opp.get("move"), onMoveAnimationEnd);

        } else if (firstMove && !ended) {
            ui.enableScreenStage(false);
            ui.getHeader().enabled = false;
            playerBall.setScale(2f);
            Tween.to(playerBall, 10, 0.25f)
                    .target(1f)
                    .start(tweens);
            Tween.to(playerBall, 2, 0.5f)
                    .ease(Bounce.OUT)
                    .target(1f)
                    .setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            ui.enableScreenStage(true);
                            ui.getHeader().enabled = true;

                            focusPlayerBall();

                            if (callback != null)
                                callback.callback();
                        }
                    }).start(tweens);
        } else {
            // Nothing to animate; the caller's callback runs immediately.
            focusPlayerBall();

            if (callback != null)
                callback.callback();
        }
    }

    private void focusPlayerBall() {
        boolean ended = game.getGameData().has("outro");

        // Only without ball collision: the opponent's ball fades to 0.1 so it reads as a ghost,
        // unless it is already holed.
        if (!collision && !ended) {
            boolean oppFinished = game.index == 1 ? finished2 : finished1;

            playerBall.toFront();
            if (!oppFinished)
                Tween.to(oppBall, 10, 0.25f).target(0.1f).start(tweens);
            Tween.to(playerBall, 10, 0.25f).target(1f).start(tweens);
        }
    }

    @Override
    public boolean touchDown(int x, int y) {
        // A tap during a replay or a simulation skips to its end and consumes the event.
        if (physics != null) {
            if (physics.isAnimating()) {
                physics.skipAnimation();
                return true;
            } else if (physics.isSimulating()) {
                physics.skipSimulation();
                return true;
            }
        }
        return false;
    }

    @Override
    public void resize(float width, float height, boolean layout) {
        // content is always resized, but actors and physics are rebuilt only when layout is true.
        content.setSize(width, height);

        if (!layout)
            return;

        content.clearChildren();

        // The board is kept at a 1:2 aspect to match the 2×4 world. Example: 800×1000 gives
        // 500×1000, while 400×1000 is width-limited to 400×800. The board is then centred.
        float boardWidth = height * 0.5f;
        float boardHeight;
        if (boardWidth > width) {
            boardWidth = width;
            boardHeight = boardWidth * 2f;
        } else {
            boardHeight = height;
        }

        group = new Group();
        group.setSize(boardWidth, boardHeight);
        group.setPosition((width - boardWidth) * 0.5f, (height - boardHeight) * 0.5f);
        content.addActor(group);

        // The invisible board gives Physics its screen size and origin for mapping world units.
        board = new Image(ui.getRegion("solid"));
        board.setPosition(0, 0);
        board.setSize(boardWidth, boardHeight);
        board.setVisible(false);
        group.addActor(board);

        // 0.03 of board width equals the ball's world diameter 0.06 over the world width 2, so
        // actor and body sizes agree; finishSize applies the same ratio to the cup's 0.06 radius.
        float ballSize = boardWidth * 0.015f * 2f;

        start = new Image(ui.getRegion("solid"));
        start.setSize(ballSize * 4f, ballSize * 4f);
        start.setColor(Color.BLACK);
        start.getColor().a = 0.1f;
        group.addActor(start);

        ball1 = new Image(ui.getRegion("circle"));
        ball1.setColor(color1);
        ball1.setPosition(0, 0);
        ball1.setSize(ballSize, ballSize);
        ball1.setOrigin(ballSize * 0.5f, ballSize * 0.5f);
        group.addActor(ball1);

        ball2 = new Image(ui.getRegion("circle"));
        ball2.setColor(color2);
        ball2.setPosition(0, 0);
        ball2.setSize(ballSize, ballSize);
        ball2.setOrigin(ballSize * 0.5f, ballSize * 0.5f);
        group.addActor(ball2);

        playerBall  = game.index == 1 ? ball1 : ball2;
        oppBall  = game.index == 1 ? ball2 : ball1;

        // On the first move the player's ball starts transparent for the pop-in, and the
        // opponent's ball is hidden.
        if (firstMove) {
            playerBall.getColor().a = 0;
            oppBall.setVisible(false);
        }

        if (secondMove) {
            playerBall.setVisible(false);
        }

        // Without collision, a pending replay dims the player's ball to 0.2 so the opponent's shot
        // stands out; otherwise the opponent's ball starts invisible until focusPlayerBall fades
        // it.
        if (!collision) {
            if (gameData.has("opp"))
                playerBall.getColor().a = 0.2f;
            else oppBall.getColor().a = 0f;
        }

        // The opponent's ball is hidden now only if it was holed before this turn. A ball holed in
        // the pending replay stays visible until the replay ends, and onShown hides it then.
        boolean hasOppFinished = gameData.has("opp") && gameData.get("opp").get("finish").getBoolean(game.index == 1 ? 1 : 0);
        boolean oppHasFinished = game.index == 1 ? finished2 : finished1;
        if (oppHasFinished && !hasOppFinished)
            oppBall.setVisible(false);

        arrow.setVisible(false);
        group.addActor(arrow);

        float finishSize = boardWidth * 0.03f * 2f;
        finish = new Image(ui.getRegion("circle"));
        finish.setPosition(0, 0);
        finish.setSize(finishSize, finishSize);
        finish.setColor(Color.BLACK);
        group.addActor(finish);

        // createWorld must run after the actors exist, because Physics is built around board and
        // then attached to the balls and the cup.
        createWorld();

        physics.attachActor(ball1Body, ball1);
        ball1.toFront();
        physics.attachActor(ball2Body, ball2);
        ball2.toFront();
        physics.attachActor(holeBody, finish);

        // Draw order puts the player's ball above the opponent's and the arrow above both.
        playerBall.toFront();
        arrow.toFront();

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                start.setPosition(
                        hole.startX * physics.getWorldToScreenScale() - start.getWidth() * 0.5f,
                        hole.startY * physics.getWorldToScreenScale() - start.getHeight() * 0.5f
                );
            }
        });
    }

    private void createWorld() {
        // A previous world is disposed before a new one is created for a relayout or a new hole.
        if (physics != null)
            physics.dispose();

        physics = new Physics(ui.getMain().getTweenManager(), new Vector2(0, 0), board, false);

        // The last createCircle argument is 0 only after the opening move, with collision on and
        // neither ball holed; otherwise it is -1.
        final boolean simulate = !firstMove && collision && !finished1 && !finished2;

        physics.setWorldSize(2, 4);
        hole.createWorld(physics);

        JsonValue opp = gameData.get("opp");
        float x1 = hole.startX, y1 = hole.startY, x2 = hole.startX, y2 = hole.startY;

        // For player 2, ball1's start position is the first frame of track 0 of the opponent's
        // move, with coordinates in entries 1 and 2; otherwise a two-entry pos1 array is used,
        // else the hole's start.
        if (opp != null && opp.get("move").size > 0 && opp.get("move").get(0).size > 0 && game.index == 2) {
            JsonValue pos = opp.get("move").get(0).get(0);
            x1 = pos.getFloat(1);
            y1 = pos.getFloat(2);
        } else if (gameData.has("pos1")) {
            JsonValue pos1 = gameData.get("pos1");
            if (pos1.size == 2) {
                x1 = pos1.getFloat(0);
                y1 = pos1.getFloat(1);
            }
        }

        ball1Body = physics.createCircle(x1, y1, 0.03f, BodyDef.BodyType.DynamicBody, 0.25f, 0.15f, 0.75f, false, true, simulate ? 0 : -1);
        // Track indices 0 and 1 match ball1 and ball2, the same order used when reading the
        // opponent's move tracks.
        physics.simulateBody(ball1Body, 0);
        if (game.index == 1)
            playerBallBody = ball1Body;

        FixtureDef fDef = new FixtureDef();
        CircleShape circle = new CircleShape();
        // The sensor radius is half the ball's 0.03, so a ball registers in beginContact only once
        // its inner core reaches the cup.
        circle.setRadius(0.015f);
        fDef.shape = circle;
        fDef.density = 0;
        fDef.friction = 0;
        fDef.restitution = 0;
        fDef.isSensor = true;
        ball1Sensor = ball1Body.createFixture(fDef);
        // Box2D copies the shape into the fixture, so the native CircleShape is disposed right
        // away.
        circle.dispose();

        // Mirrors the ball1 logic for ball2: player 1 takes ball2's start from track 1 of the
        // opponent's move, otherwise pos2 or the start point.
        if (opp != null && opp.get("move").size > 0 && opp.get("move").get(0).size > 0 && game.index == 1) {
            JsonValue pos = opp.get("move").get(1).get(0);
            x2 = pos.getFloat(1);
            y2 = pos.getFloat(2);
        } else if (gameData.has("pos2")) {
            JsonValue pos2 = gameData.get("pos2");
            if (pos2.size == 2) {
                x2 = pos2.getFloat(0);
                y2 = pos2.getFloat(1);
            }
        }

        ball2Body = physics.createCircle(x2, y2, 0.03f, BodyDef.BodyType.DynamicBody, 0.25f, 0.15f, 0.75f, false, true, simulate ? 0 : -1);
        physics.simulateBody(ball2Body, 1);
        if (game.index == 2)
            playerBallBody = ball2Body;

        fDef = new FixtureDef();
        circle = new CircleShape();
        circle.setRadius(0.015f);
        fDef.shape = circle;
        fDef.density = 0;
        fDef.friction = 0;
        fDef.restitution = 0;
        fDef.isSensor = true;
        ball2Sensor = ball2Body.createFixture(fDef);
        circle.dispose();

        // The cup is a static circle of radius 0.06 at the hole's finish point; beginContact
        // compares against this body.
        holeBody = physics.createCircle(hole.finishX, hole.finishY, 0.06f, BodyDef.BodyType.StaticBody, 1f, 1f, 0f, true, true, 0);

        physics.createBoundaries(0.25f, false);
    }

    /**
     * Moving content slides the whole course; the game screen uses this for transitions.
     */
    @Override
    public void setX(float x) {
        content.setX(x);
    }

    @Override
    public float getX() {
        return content.getX();
    }

    @Override
    public void setPosition(float x, float y) {
        content.setPosition(x, y);
    }

    @Override
    public void draw(SpriteBatch batch) {
        // Physics steps first, so the actors drawn below reflect this frame's body positions.
        if (physics != null)
            physics.update(batch);

        // The board's screen origin, from content plus group offsets, so the course shapes line up
        // with the actors.
        float x = content.getX() + group.getX();
        float y = content.getY() + group.getY();
        float w = board.getWidth();
        float h = board.getHeight();

        renderer.update();
        hole.draw(renderer, x, y, w, h);

        // Drawing the group changes the batch colour, so it is saved and restored for whatever
        // draws next.
        Util.tmpColor.set(batch.getColor());
        group.draw(batch, 1);
        batch.setColor(Util.tmpColor);

        // The flag is drawn last, over the cup centre, at 1.5× the cup size.
        drawFlag(x + finish.getX() + finish.getWidth() * 0.5f, y + finish.getY() + finish.getHeight() * 0.5f, finish.getHeight() * 1.5f, renderer);
    }

    public void drawFlag(float x, float y, float height, ShapeDrawer renderer) {
        // A black pole 2·DENSITY wide, and a white pennant spanning 55% to 95% of the height with
        // its tip 0.4·height to the right.
        renderer.line(x, y, x,  y + height, Color.BLACK, UI.DENSITY * 2);
        renderer.setColor(Color.WHITE);
        renderer.filledTriangle(x, y + height * 0.95f, x, y + height * 0.55f, x + height * 0.4f, y + height * 0.75f);
    }

    @Override
    public void dispose() {
        // Removes the course from the stage and frees the physics world, if one was built.
        content.remove();

        if (physics != null)
            physics.dispose();
    }
}
