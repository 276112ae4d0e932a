/*
 * Builds the home screen: a grid of square navigation buttons, two wide buttons below them, and a
 * tip row, all inside one content table. prepare calls the "home" API, and its response sets the
 * badges, the idle animations, the next game id, the hourly countdown and the tip. After that
 * response, a posted runnable shrinks or drops the tip to fit and then resizes the buttons. When
 * init or setUpdate stores a version string, every navigation button shows the Update panel
 * instead. onShown then opens at most one pending panel.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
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
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.Faq;
import com.talvemex.gamefunnel.panel.Info;
import com.talvemex.gamefunnel.panel.Play;
import com.talvemex.gamefunnel.panel.Rating;
import com.talvemex.gamefunnel.panel.Release;
import com.talvemex.gamefunnel.panel.Settings;
import com.talvemex.gamefunnel.panel.Update;
import com.talvemex.gamefunnel.panel.UpdatePassword;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.HomeButton;
import com.talvemex.gamefunnel.widget.HourlyMoveButton;
import com.talvemex.gamefunnel.widget.NewGameButton;

public class Home extends Screen {

    /**
     * Each flag stops its button's endless timeline from being started again when prepare runs
     * more than once.
     */
    private boolean playAnimating = false;
    private boolean funnelsAnimating = false;

    private HomeButton btnPlay;
    private HomeButton btnFunnels;
    private HomeButton btnAchievements;
    private HomeButton btnStats;
    private HomeButton btnFriends;
    private HomeButton btnRanking;

    private NewGameButton btnNew;
    private HourlyMoveButton btnHourlyMove;

    private Table buttons;
    private Table info;
    private Table content;

    private Image infoIcon;
    private Label infoTitle;
    private Label infoContent;

    /**
     * updateHourly reschedules itself through hourlyTimer. hourlyLeft holds whole minutes, and -1
     * means no hourly move is pending.
     */
    private TweenCallback updateHourly;
    private Tween hourlyTimer;
    private int hourlyLeft;

    /**
     * showLoader stays false until the first successful response, so only later refreshes can show
     * the loader.
     */
    private boolean showLoader = false;
    /**
     * isPreparing blocks overlapping "home" requests. Both onResponse and onFail clear it.
     */
    private boolean isPreparing = false;
    private boolean forcePasswordUpdate = false;
    private boolean noFunnels = false;
    /**
     * skipTip lets only the first request omit the tip:false parameter. hasTip keeps an earlier
     * tip visible when a later response has none.
     */
    private boolean skipTip = false;
    private boolean hasTip = false;

    /**
     * An empty string means no update is required. Any other value sends clicks to the Update
     * panel.
     */
    private String update = "";

    @Override
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue params) {
        super.init(main, ui, stage, data, tweens, params);

        id = UI.SCREEN.HOME;
        leftTitle = "settings";
        rightTitle = "gf_logo";

        leftPanel = new Settings(ui, data, tweens);
        rightPanel = new Faq(ui, data);

        content = new Table();

        // Screen movement goes through content (see setPosition, setX and getX), so every widget
        // below must live inside it.
        stage.addActor(content);

        // Counts the remaining minutes down once per minute
        updateHourly = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                Home.this.hourlyLeft --;

                // At zero the value becomes -1 and the timer reference is cleared, so the chain
                // stops. Otherwise the next call is scheduled one minute later.
                if(Home.this.hourlyLeft <= 0) {
                    Home.this.hourlyLeft = -1;
                    Home.this.hourlyTimer = null;
                } else {
                    Home.this.hourlyTimer = Tween.call(Home.this.updateHourly).delay(60).start(tweens);
                }

                btnHourlyMove.setLeft(Home.this.hourlyLeft);
            }
        };

        btnNew = new NewGameButton(ui, data, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.setScreen(UI.SCREEN.NEWGAME, null);
            }
        });

        btnPlay = new HomeButton("home.play", "play", ui, data);
        btnPlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A pending update overrides every button. Otherwise an enabled Play goes through
                // the ad-consent check, which may route through PRIVACY with initGame set before
                // the game starts.
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    if(btnPlay.getEnabled()) {
                        data.checkAdConsent();
                        if(data.getAdConsent) {
                            JsonValue p = new JsonValue(JsonValue.ValueType.object);
                            p.addChild("initGame", new JsonValue(true));
                            ui.setScreen(UI.SCREEN.PRIVACY, null, false, null, p);
                        } else {
                            ui.setScreen(UI.SCREEN.INITGAME, null);
                        }
                    } else {
                        // The flag passed to Play is false only when either notification setting
                        // exists and is false. Missing settings count as true.
                        JsonValue p = Util.getPathJsonValue("notifications.enabled", data.settings);
                        JsonValue n = Util.getPathJsonValue("notifications.gameTurn", data.settings);
                        ui.showPanel(data.getString("error.title"),
                            new Play(ui, data, Home.this.noFunnels, ((p != null && !p.asBoolean()) ||
                                (n != null && !n.asBoolean())) ? false : true));
                    }
                }
            }
        });

        btnFunnels = new HomeButton("home.funnels", "funnel", ui, data);
        btnFunnels.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    ui.setScreen(UI.SCREEN.FUNNELS, null);
                }
            }
        });

        btnStats = new HomeButton("home.stats", "chart", ui, data);
        btnStats.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    ui.setScreen(UI.SCREEN.STATS, null);
                }
            }
        });

        btnFriends = new HomeButton("home.friends", "users", ui, data);
        btnFriends.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    ui.setScreen(UI.SCREEN.FRIENDS, null);
                }
            }
        });

        btnRanking = new HomeButton("home.ranking", "crown", ui, data);
        btnRanking.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    ui.setScreen(UI.SCREEN.RANKING, null);
                }
            }
        });

        btnAchievements = new HomeButton("home.rules", "book", ui, data);
        btnAchievements.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    ui.setScreen(UI.SCREEN.RULES, null);
                }
            }
        });

        // This uses the same consent routing as Play, but with initHourlyGame in the PRIVACY
        // parameters.
        btnHourlyMove = new HourlyMoveButton(ui, data);
        btnHourlyMove.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!Home.this.update.isEmpty()) {
                    ui.showPanel(data.getString("error.title"), new Update(ui, data, Home.this.update));
                } else {
                    data.checkAdConsent();
                    if(data.getAdConsent) {
                        JsonValue p = new JsonValue(JsonValue.ValueType.object);
                        p.addChild("initHourlyGame", new JsonValue(true));
                        ui.setScreen(UI.SCREEN.PRIVACY, null, false, null, p);
                    } else {
                        ui.setScreen(UI.SCREEN.HOURLYMOVE, null);
                    }
                }
            }
        });

        // The layout is three rows of two squares, then New and Hourly, each spanning both
        // columns. updateContent sizes these cells later.
        buttons = new Table();

        buttons.add(btnPlay).space(UI.MARGIN);
        buttons.add(btnFunnels).space(UI.MARGIN);
        buttons.row();
        buttons.add(btnFriends).space(UI.MARGIN);
        buttons.add(btnStats).space(UI.MARGIN);
        buttons.row();
        buttons.add(btnRanking).space(UI.MARGIN);
        buttons.add(btnAchievements).space(UI.MARGIN);
        buttons.row();
        buttons.add(btnNew).space(UI.MARGIN).colspan(2);
        buttons.row();
        buttons.add(btnHourlyMove).space(UI.MARGIN).colspan(2);

        content.add(buttons).grow();
        content.row();

        info = new Table();
        info.padLeft(UI.MARGIN * 2).padRight(UI.MARGIN * 2);

        infoIcon = new Image(data.atlas.findRegion("chat_bulb"));
        infoIcon.setColor(Color.BLACK);
        infoIcon.setScaling(Scaling.fit);

        info.add(infoIcon).padRight(UI.MARGIN * 2);

        Table it = new Table();

        infoTitle = ui.createLabel("", UI.STYLE.BLACK_20_BOLD, true);
        infoTitle.setAlignment(Align.left);

        it.add(infoTitle).growX();
        it.row();

        infoContent = ui.createLabel("", UI.STYLE.BLACK_10, true);
        infoContent.setAlignment(Align.left);

        it.add(infoContent).growX().padTop(UI.MARGIN * 0.5f);

        info.add(it).growX();

        content.add(info).growX().padBottom(UI.MARGIN * 2).padTop(UI.MARGIN * 2).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        // Play stays disabled until a "home" response reports at least one game.
        btnPlay.setEnabled(false);

        // setUpdate writes into the tip widgets, so it must run after they are created.
        if (params != null && params.getBoolean("update", false)) {
            setUpdate(params);
        }
    }

    /**
     * Takes the version string from the parameters, replaces the tip with the update notice, and
     * swaps the left panel from Settings to Update. A later response that carries a tip will
     * overwrite this text.
     */
    public void setUpdate(JsonValue p) {
        update = p.getString("version");
        ((TextureRegionDrawable) infoIcon.getDrawable()).setRegion(ui.getRegion("memory_1", "chat_bulb"));

        infoTitle.setText(data.getString("home.update.title"));
        infoContent.setText(data.getString("home.update.content"));

        infoIcon.invalidate();

        leftPanel = new Update(ui, data, update);
    }

    @Override
    public void prepare(Util.Callback callback) {
        // A second call made while a request is in flight returns without calling its callback.
        if(isPreparing) return;
        isPreparing = true;

        JsonValue p = null;
        // Only the first call sends null parameters. Each later call asks the server to leave out
        // the tip.
        if(skipTip) {
            p = new JsonValue(JsonValue.ValueType.object);
            p.addChild("tip", new JsonValue(false));
        } else {
            skipTip = true;
        }
        // The loader is requested only after a first response has arrived and while the header is
        // collapsed.
        data.api("home", p, (showLoader && ui.getHeader().mode == Header.MODE.COLLAPSE) ? true : false, new Data.ApiResponseListener() {
            @Override
            public void onResponse(int statusCode, JsonValue response) {
                final int games = response.getInt("games", 0);
                final int friends = response.getInt("friends", 0);
                int challenges = response.getInt("challenges", 0);
                boolean funnels = response.has("funnels");
                data.king = response.getBoolean("king", false);
                data.rank = response.getInt("rank", 0);

                // The Play badge shows the game count, and the wobble starts once. Setting the
                // count to zero disables Play and clears the badge, but a running timeline keeps
                // going.
                if(games > 0) {
                    btnPlay.setEnabled(true);
                    btnPlay.setBadge(Integer.toString(games));
                    animatePlayButton();
                } else {
                    btnPlay.setEnabled(false);
                    btnPlay.setBadge("");
                }

                if(funnels) {
                    btnFunnels.setBadge("‡");
                    animateFunnelsButton();
                } else {
                    btnFunnels.setBadge("");
                }

                btnNew.setBadge((challenges > 0) ? Integer.toString(challenges) : "");
                btnFriends.setBadge((friends > 0) ? Integer.toString(friends) : "");

                // The tip is read by position: index 0 is an atlas region name (with chat_bulb as
                // the fallback), 1 is the title and 2 is the body.
                if(response.has("tip")) {
                    JsonValue tip = response.get("tip");
                    ((TextureRegionDrawable) infoIcon.getDrawable()).setRegion(ui.getRegion(tip.getString(0), "chat_bulb"));
                    infoTitle.setText(tip.getString(1));
                    infoContent.setText(tip.getString(2));
                    infoIcon.invalidate();
                    hasTip = true;
                } else if(!hasTip) {
                    info.remove();
                }

                // noFunnels takes the funnels flag. The Play panel receives it when Play is
                // disabled.
                noFunnels = funnels;

                com.talvemex.gamefunnel.Game game = main.getGame();
                if(response.has("next")) {
                    game.id = response.getString("next");
                } else {
                    game.id = null;
                }

                // Milliseconds until the next hourly move, or -1
                int hourly = response.getInt("hourly");
                // Any running countdown is killed first, so repeated refreshes never stack timers.
                if(hourlyTimer != null) { hourlyTimer.kill(); hourlyTimer = null; }
                if(hourly == -1) {
                    hourlyLeft = -1;
                } else {
                    // The value rounds up to whole minutes, capped at 60, and the first tick waits
                    // only for the leftover seconds. For example, 150000 ms gives 2.5 minutes,
                    // which becomes 2 + 1 = 3, and the first tick comes after 150000 % 60000 /
                    // 1000 = 30 s. Exactly 60000 ms gives 2 minutes with a delay of 0.
                    hourlyLeft = (int) ((float) hourly / 1000 / 60) + 1;
                    if(hourlyLeft > 60) hourlyLeft = 60;
                    hourlyTimer = Tween.call(updateHourly).delay((int) ((float) (hourly % 60000) / 1000)).start(tweens);
                }

                btnHourlyMove.setLeft(hourlyLeft);

                showLoader = true;

                isPreparing = false;

                // onShown reads this flag. A password update panel then takes precedence over the
                // other pending panels.
                forcePasswordUpdate = response.has("temporary");

                // This is posted so that it runs after the table has laid out with the new badges
                // and tip text, when the measured heights are current.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        float ih = Home.this.buttons.getHeight();
                        float ch = content.getHeight() - ih - UI.MARGIN * 4;

                        // Shrink the tip to fit the space left below the buttons
                        Cell c = content.getCell(info);
                        // The tip is scaled uniformly to fit the height that is left. For example,
                        // a 200-high tip with ch = 160 is scaled by 0.8, and the cell height
                        // becomes 160.
                        if (c != null && Home.this.info.getHeight() > ch) {
                            Home.this.info.setTransform(true);
                            Home.this.info.setOrigin(Align.center);
                            Home.this.info.setScale(ch / Home.this.info.getHeight());
                            c.height(Home.this.info.getHeight() * Home.this.info.getScaleY());

                            // The scaled height is written to the cell before the tip is detached
                            // and re-added with addActor.
                            Home.this.info.remove();
                            content.addActor(Home.this.info);
                        }

                        // A scale below 0.75 means the tip would be too small, so it is dropped.
                        // For example, ch = 120 against a height of 200 gives 0.6. An empty title
                        // or body also drops it. The cell itself is removed so updateContent no
                        // longer counts it.
                        if (Home.this.info.getScaleX() < 0.75f || Home.this.infoTitle.getText().isEmpty() || Home.this.infoContent.getText().isEmpty()) {
                            content.getCells().removeValue(c, true);
                            Home.this.info.remove();
                        }

                        // The Firebase badge is the sum of pending games and friend entries.
                        main.getFirebase().setBadge(games + friends);

                        updateContent();
                    }
                });

                // The callback runs right away, before the posted layout pass.
                if(callback != null) callback.callback();
            }

            @Override
            public void onFail() {
                // Only the guard is reset. The callback is not called, and the next prepare can
                // retry.
                isPreparing = false;
            }
        });
    }

    /**
     * The sequence runs two type-4 tweens, then four alternating type-3 tweens of ±8, then a
     * type-4 tween back to (1, 0), which is about 1.55 s in all including the 0.15 s delay. It
     * then repeats forever after a 0.75 s pause. The origin is centred on the image first.
     */
    public void animatePlayButton() {
        if(playAnimating) return;
        playAnimating = true;

        Image image = btnPlay.getImage();
        image.setOrigin(image.getWidth() * 0.5f, image.getHeight() * 0.5f);

        Timeline t = Timeline.createSequence();
        t.push(Tween.to(image, 4, 0.2f).target(0.8f, -8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 4, 0.2f).target(1.2f, 8.0f).ease(Linear.INOUT).delay(0.15f));

        t.push(Tween.to(image, 3, 0.2f).target(-8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.2f).target(8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.2f).target(-8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.2f).target(8.0f).ease(Linear.INOUT));

        t.push(Tween.to(image, 4, 0.2f).target(1.0f, 0.0f).ease(Linear.INOUT));

        t.repeat(-1, 0.75f);
        t.start(tweens);
    }

    /**
     * Six 0.1 s type-3 tweens alternate between +8 and -8, then a type-4 tween returns to (1, 0).
     * That gives 0.7 s of motion, repeated forever with a 1.5 s pause. dispose stops it through
     * killTarget.
     */
    public void animateFunnelsButton() {
        if(funnelsAnimating) return;
        funnelsAnimating = true;

        Image image = btnFunnels.getImage();
        image.setOrigin(image.getWidth() * 0.5f, image.getHeight() * 0.5f);

        Timeline t = Timeline.createSequence();

        t.push(Tween.to(image, 3, 0.1f).target(8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.1f).target(-8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.1f).target(8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.1f).target(-8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.1f).target(8.0f).ease(Linear.INOUT));
        t.push(Tween.to(image, 3, 0.1f).target(-8.0f).ease(Linear.INOUT));

        t.push(Tween.to(image, 4, 0.1f).target(1.0f, 0.0f).ease(Linear.INOUT));

        t.repeat(-1, 1.5f);
        t.start(tweens);
    }

    @Override
    public void onShow() {
        // The alpha is reset to 0 before the type-10 tween to 1, so each showing starts from
        // transparent.
        info.getColor().a = 0;
        Tween.to(info, 10, 0.5f).target(1).ease(Back.OUT).start(tweens);
    }

    @Override
    public void onHide() {
        Tween.to(info, 10, 0.5f).target(0).ease(Back.IN).start(tweens);
    }

    @Override
    public void onShown() {
        // At most one panel opens per showing. The password update comes first. The rest appear
        // only with the header collapsed, in the order rating, release notes, funnel tip. Each
        // flag is cleared as it is used, and the last two are also saved to preferences.
        if(forcePasswordUpdate) {
            ui.showPanel(data.getString("setting.account.change_password"), new UpdatePassword(ui, data, tweens, true), false);
        } else if(ui.getHeader().mode == Header.MODE.COLLAPSE) {
            if(data.getRating) {
                data.getRating = false;

                JsonValue p = new JsonValue(JsonValue.ValueType.object);
                // The "rated" call sends an empty object with no loader and no listener.
                data.api("rated", p, false, null);

                ui.showPanel(data.getString("rating.title"), new Rating(ui, data));
            }
            else if(data.showReleaseNotes) {
                data.showReleaseNotes = false;
                data.prefs.putString("release", Main.VERSION);
                data.prefs.flush();

                ui.showPanel(data.getVersion(), new Release(ui, data));
            }
            else if(data.showFunnelTip) {
                data.showFunnelTip = false;
                data.prefs.putBoolean("funneltipshown", true);
                data.prefs.flush();

                ui.showPanel(data.getString("home.funnels_tip.title"), new Info(ui, data,
                    data.getString("home.funnels_tip.content"),
                    data.getString("home.funnels_tip.btn")));
            }
        }
    }

    @Override
    public void setPosition(float x, float y) {
        content.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        content.setX(x);
    }

    @Override
    public float getX() {
        return content.getX();
    }

    /**
     * The arguments are ignored, because updateContent reads the size from ui.
     */
    @Override
    public void resize(float width, float height, boolean reposition) {
        updateContent();
    }

    /**
     * Computes one square size s for the six grid buttons from the height that remains after the
     * header, a text line, the two wide buttons and (if present) the tip. Each subtraction gives
     * back one margin.
     */
    private void updateContent() {
        float width = ui.getScreenWidth();
        float height = ui.getScreenHeight();
        float bh = height - (Header.CLOSED_HEIGHT + UI.MARGIN * 2) - (ui.textHeight("X", UI.STYLE.BLACK_10) - UI.MARGIN * 2);

        bh -= btnHourlyMove.getHeight() - UI.MARGIN;
        bh -= btnNew.getHeight() - UI.MARGIN;

        float h = bh;

        if (info.hasParent()) {
            h = bh - (info.getHeight() - UI.MARGIN);
        }

        // s is limited by half the width and a third of the height, then capped at three header
        // heights. For example, with a margin of 10, a width of 400 and h = 450: min(195, 150) =
        // 150.
        float s = Math.min((width - UI.MARGIN) / 2, h / 3);
        if(s > Header.CLOSED_HEIGHT * 3) {
            s = Header.CLOSED_HEIGHT * 3;
        }

        // This last check keeps three rows plus their margins within the full screen height. It
        // can override the earlier limits.
        if(s * 3 + UI.MARGIN * 3 > height) {
            s = (height - UI.MARGIN * 3) / 3;
        }

        buttons.getCell(btnPlay).width(s).height(s);
        buttons.getCell(btnFunnels).width(s).height(s);
        buttons.getCell(btnStats).width(s).height(s);
        buttons.getCell(btnFriends).width(s).height(s);
        buttons.getCell(btnRanking).width(s).height(s);
        buttons.getCell(btnAchievements).width(s).height(s);

        // The wide buttons span two squares plus the gap between them, so they line up with the
        // grid.
        buttons.getCell(btnHourlyMove).width(s * 2 + UI.MARGIN);
        buttons.getCell(btnNew).width(s * 2 + UI.MARGIN);

        content.setSize(width, height);

        Cell c = info.getCell(infoIcon);
        c.width(s * 0.35f).height(s * 0.35f).align(Align.top);

        buttons.invalidateHierarchy();

        // Badge positions depend on the new cell sizes, so they update on the next frame, after
        // invalidateHierarchy.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                btnPlay.updateBadgePosition();
                btnFriends.updateBadgePosition();
                btnFunnels.updateBadgePosition();
            }
        });
    }

    @Override
    public void setLanguage(Data.LANGUAGE lan, Data data) {
        btnPlay.updateLan(data);
        btnFunnels.updateLan(data);
        btnStats.updateLan(data);
        btnFriends.updateLan(data);
        btnRanking.updateLan(data);
        btnAchievements.updateLan(data);
        btnHourlyMove.updateLan(data);

        btnNew.setText(data.getString("home.new"));

        // The left panel is updated in place, so an Update panel set by setUpdate survives. Faq is
        // rebuilt instead.
        leftPanel.setLanguage(lan, data);
        rightPanel = new Faq(ui, data);
    }

    @Override
    public void dispose() {
        // The hourly chain and both endless button timelines are stopped before content is
        // removed, so none of them keeps running after disposal.
        if(hourlyTimer != null) hourlyTimer.kill();

        tweens.killTarget(btnPlay.getImage());
        tweens.killTarget(btnFunnels.getImage());

        content.remove();
    }
}
