/*
 * Builds and runs the screen shown after a game has been quit. It shows the game icon and name,
 * the chosen variant options, a line naming the opponent, the quit reason, and buttons to view the
 * last move, optionally invite the opponent as a friend, or block them. init builds the whole
 * widget tree once, into a root table on the stage. onShow sets the header and colours and evens
 * out button widths. onShown requests a banner ad and starts a delayed tween that cancels it; the
 * ad callbacks and the tween both end in onNext, which points the header's right arrow at the
 * next-game screen.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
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
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class GameQuit extends Screen {
    /**
     * Column of action buttons, kept as a field so onShow can give every button the width of the
     * widest one.
     */
    private Table buttons;

    /**
     * dispose kills any tweens targeting the actors held here.
     */
    private Array<Actor> tweenedActors;
    /**
     * Root layout table; resize, setX, getX and setPosition all act on it alone.
     */
    private Table table;
    /**
     * Pending tween that cancels the banner, or null when none is pending; it is killed or cleared
     * in onNext, onHide, dispose and when it fires.
     */
    private Tween bannerCancel;

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);

        this.id = UI.SCREEN.QUITGAME;
        this.prevId = UI.SCREEN.HOME;
        this.title = "quit.title";

        tweenedActors = new Array<Actor>();
        table = new Table();
        stage.addActor(table);
        {

            final com.talvemex.gamefunnel.Game game = main.getGame();
            final JsonValue gd = game.getGameData();
            // The quit object is read for "reason" and "invite" below without a null check, so the
            // game data must contain it.
            JsonValue quit = gd.get("quit");

            RoundedRectangle r;
            r = new RoundedRectangle(data.atlas);
            // White at the header's closed alpha; this is the background of the reason box further
            // down.
            r.setColor(1f, 1f, 1f, Header.CLOSED_ALPHA);

            Container gameIconContainer = new Container();
            // The icon box is 30% of the app width, e.g. 324 for an app width of 1080.
            gameIconContainer.prefSize(UI.getAppWidth() * 0.3f);

            Image gameIcon = new Image(ui.getGameIconRegion(game.getType()));
            gameIcon.setColor(Color.BLACK);
            gameIcon.setScaling(Scaling.fit);
            gameIconContainer.setActor(gameIcon);

            String t = game.getType();
            Table t2;
            JsonValue g;

            t2 = new Table();
            t2.add(gameIconContainer).expandX().fillX();
            t2.row();
            t2.add(ui.createLabel(data.getGameName(t), UI.STYLE.BLACK_40)).colspan(2).expandX().padTop(UI.MARGIN);
            {
                g = gd.get("vars");
                Array<String> opts = new Array<String>();
                JsonValue v;
                String s;
                // For each variant entry, try the "labels" key for its value first and fall back
                // to the "opts" key when that gives an empty string. E.g. entry "size" with value
                // "8" looks up "game.<type>.vars.size.labels.8". Results equal to "-" are left
                // out.
                for (int i = 0; i < g.size; i++) {
                    v = g.get(i);
                    s = data.getString("game." + t + ".vars." + v.name + ".labels." + v.asString());
                    if (s.isEmpty())
                        s = data.getString("game." + t + ".vars." + v.name + ".opts." + v.asString());

                    if (!s.equals("-"))
                        opts.add(s);
                }

                if (!opts.isEmpty()) {
                    // Options are joined and lowercased, e.g. ["Fast", "8x8"] becomes "fast, 8x8";
                    // the row is only added when at least one option survived.
                    s = opts.toString(", ").toLowerCase();

                    t2.row();
                    Label vars = ui.createLabel(s.toLowerCase(), UI.STYLE.BLACK_15_BOLD, true);
                    vars.setAlignment(Align.center);
                    t2.add(vars).colspan(2).expandX().fillX().padLeft(UI.MARGIN).padRight(UI.MARGIN);
                }
            }

            // Empty expandY containers act as flexible spacers that share out the leftover
            // vertical space between the content rows.
            table.add(new Container()).expandY();
            table.row();
            table.add(t2).colspan(2).expandX().fillX();

            table.row();
            table.add(new Container()).expandY();
            //opponent
            {
                table.row();
                // %1 becomes the opponent's name plus a marker: "†" when king2 is set, otherwise
                // "¶" for rank2 2 or "Å" for rank2 3, and nothing for any other rank. king2 takes
                // precedence over rank.
                table.add(ui.createLabel(data.getString("quit.content").replace("%1", game.name2 + (game.king2 ? " †" : (game.rank2 == 2 ? " ¶" : (game.rank2 == 3 ? " Å" : "")))), UI.STYLE.BLACK_20))
                        .colspan(2).padTop(UI.MARGIN).padBottom(UI.MARGIN);
            }

            //reason
            t2 = new Table();
            t2.setBackground(r);
            t2.pad(UI.MARGIN);
            t2.add(ui.createLabel(data.getString("quit.reason"), UI.STYLE.BLACK_17_BOLD)).padBottom(UI.MARGIN * 0.25f);
            t2.row();
            // The stored reason index is zero-based while the string keys start at 1, e.g. reason
            // 0 selects "stop_game.reason1".
            t2.add(ui.createLabel(data.getString("stop_game.reason" + (quit.getInt("reason") + 1)), UI.STYLE.BLACK_15));

            table.row();
            table.add(t2).padTop(UI.MARGIN);
            //continue
            {
                table.row();
                table.add(new Container()).expandY();
                table.row();
                {
                    buttons = new Table();
                    {
                        // Last-move button. It flags the game data with "nochat", hides the footer
                        // chat, resets the logic's extend state, then switches to the game screen.
                        // The has check keeps a second click from adding a duplicate "nochat"
                        // child.
                        buttons.add(ui.createTextButton(data.getString("outro.lastmove"), UI.STYLE.BLACK, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                JsonValue gd = game.getGameData();
                                if (!gd.has("nochat")) {
                                    gd.addChild("nochat", new JsonValue(true));
                                }

                                ui.getFooter().hideChat();

                                game.getLogic().resetExtend();

                                ui.setScreen(UI.SCREEN.GAME, null);
                            }
                        })).spaceBottom(UI.MARGIN);
                        buttons.row();

                        // The opponent's name is captured as a final local so the invite and block
                        // listeners can use it.
                        final String x = game.name2;
                        // The invite button appears only when the quit data sets "invite" to true;
                        // it defaults to false.
                        boolean v = quit.getBoolean("invite", false);
                        if (v) {
                            //invite
                            buttons.add(ui.createTextButton(data.getString("outro.invite"), UI.STYLE.BLACK, new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x2, float y2) {
                                    final JsonValue d = new JsonValue(JsonValue.ValueType.object);
                                    d.addChild("username", new JsonValue(x));
                                    // Sends the opponent's username to friends/add; the listener
                                    // turns the returned code into a user message.
                                    data.api("friends/add", d, false, new Data.ApiResponseListener() {
                                        @Override
                                        public void onResponse(int error, JsonValue result) {
                                            // Code 1 is success. 14, 2, 10, 11 and 15 map to
                                            // specific errors, and any other code shows the
                                            // unknown-error text.
                                            if (error == 1)
                                                ui.showMessage(data.getString("friends.invite.success.title"), data.getString("friends.invite.success.content"));
                                            else if (error == 14)
                                                ui.showError(data.getString("friends.add.blocked").replace("%1", x));
                                            else if (error == 2)
                                                ui.showError(data.getString("friends.error.invalid"));
                                            else if (error == 10)
                                                ui.showError(data.getString("friends.error.self"));
                                            else if (error == 11)
                                                ui.showError(data.getString("friends.error.exists"));
                                            else if (error == 15)
                                                ui.showError(data.getString("friends.error.max"));
                                            else
                                                ui.showError(data.getString("friends.error.unknown"));
                                        }
                                    });
                                }
                            })).spaceBottom(UI.MARGIN);
                            buttons.row();
                        }
                        //block
                        buttons.add(ui.createTextButton(data.getString("quit.btn_block"), UI.STYLE.BLACK, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x2, float y2) {
                                // Blocking needs a confirmation dialog first; the request is sent
                                // only from the confirm listener.
                                ui.showConfirm(data.getString("block"), data.getString("friends.block.confirm").replace("%1", x), new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x3, float y3) {
                                        final JsonValue data2 = new JsonValue(JsonValue.ValueType.object);
                                        data2.addChild("username", new JsonValue(x));
                                        data.api("friends/block", data2, true, new Data.ApiResponseListener() {
                                            @Override
                                            public void onResponse(int error, JsonValue result) {
                                                // On code 1 the success message is shown and
                                                // prepare(null) is called. 13, 2 and 10 have their
                                                // own errors, and other codes fall back to a generic
                                                // failure naming the opponent.
                                                if (error == 1) {
                                                    ui.showMessage(data.getString("friends.block.success.title"), data.getString("friends.block.success.content").replace("%1", x));
                                                    prepare(null);
                                                } else if (error == 13)
                                                    ui.showError(data.getString("friends.error.block_exists").replace("%1", x));
                                                else if (error == 2)
                                                    ui.showError(data.getString("friends.error.invalid"));
                                                else if (error == 10)
                                                    ui.showError(data.getString("friends.error.block_self"));
                                                else
                                                    ui.showError(data.getString("friends.block.fail").replace("%1", x));
                                            }
                                        });
                                    }
                                }, null);
                            }
                        }));

                    }
                    table.add(buttons).expand().padTop(UI.MARGIN);
                }
            }

            table.row();
            table.add(new Container()).expandY();

            table.row();
            // Bottom spacer height is (90 on tablet, else 50) times DENSITY minus MARGIN, e.g.
            // phone, DENSITY 2, MARGIN 20: 50*2-20 = 80.
            table.add(new Container()).height((main.isTablet ? 90 : 50) * UI.DENSITY - UI.MARGIN).expandX().fillX().padTop(UI.MARGIN);

            // The "reuse" entry is removed from the game data once the screen has been built.
            gd.remove("reuse");
        }
    }

    /**
     * Kills the pending cancel tween first, so an ad response that arrives before the timeout
     * stops the timer from cancelling the banner and calling onNext a second time.
     */
    private void onNext(){
        if (bannerCancel != null) {
            bannerCancel.kill();
            bannerCancel = null;
        }
        Header h = ui.getHeader();
        h.setLeftIcon(Header.ICON.NONE, false);
        h.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
        h.setRightAction(new Util.Callback() {
            @Override
            public void callback() {
                ui.setScreen(UI.SCREEN.NEXTGAME, null);

            }
        });
    }

    @Override
    public void onShown(){
        // The banner request is posted to run on the application thread in a later frame. Failure
        // and display both lead to onNext, while closing the ad does nothing.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                main.getFirebase().showBanner(new Util.AdCallback() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailed() {
                        onNext();
                    }

                    @Override
                    public void onAdShown() {
                        onNext();
                    }
                },true);
            }
        });

        // Kills any earlier timer so showing the screen again never leaves two cancel tweens
        // running.
        if (bannerCancel != null)
            bannerCancel.kill();

        // After a delay of 30 in the tween manager's time units, this clears the field, cancels
        // the banner and calls onNext. The work is posted to the application thread like the other
        // banner calls.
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

        ui.setColor(UI.COLOR_DRAW_TOP, UI.COLOR_DRAW_BOTTOM);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Deferred to a later frame so the buttons already have their laid-out widths.
                // E.g. widths 180, 240 and 200 all become 240, then the table lays out again. A
                // single button is left as it is.
                SnapshotArray<Actor> bs = buttons.getChildren();
                if (bs.size > 1) {
                    float w2 = 0;
                    for (Actor b2 : bs) {
                        if (b2.getWidth() > w2) w2 = b2.getWidth();
                    }
                    for (Actor b2 : bs)
                        buttons.getCell(b2).width(w2);
                    buttons.layout();
                }
            }
        });
    }

    @Override
    public void onHide(){
        // Stops the pending timer so it cannot fire after the screen is hidden, then hides the
        // banner on the application thread.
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
    public void resize(float w, float h, boolean reposition) {
        table.setSize(w, h);
    }

    @Override
    public void setX(float x){
        table.setX(x);
    }

    @Override
    public float getX(){
        return table.getX();
    }

    @Override
    public void setPosition(float x, float y){
        table.setPosition(x, y);
    }

    @Override
    public void dispose(){
        // Teardown kills the timer and any actor tweens, removes the root table from the stage and
        // restores the background colour.
        if (bannerCancel != null) {
            bannerCancel.kill();
            bannerCancel = null;
        }

        for (Actor actor : tweenedActors)
            tweens.killTarget(actor);

        table.remove();

        data.updateBackgroundColor();
    }

}
