/*
 * Builds and runs an ad-consent and privacy screen. prepare asks the consent service, via main,
 * for the EEA flag and a list of ad-partner policies, then fills one Table with explanation
 * labels, optional policy links, an optional cookies toggle and consent buttons. Each consent
 * button clears data.getAdConsent, sets the ad personalisation, saves the "optins.ads" setting and
 * moves on to a next screen picked from the initHourlyGame and initGame flags. init must run
 * before prepare, because updateContent adds rows to the table that init creates. onShow rebuilds
 * the layout in a compact form when the policy list ends up too short.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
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
import com.talvemex.gamefunnel.widget.SlideButton;

public class Privacy extends Screen {
    private Table content;
    /**
     * Flat list in which each even index holds a display name and the next odd index holds its
     * URL. It is filled in prepare and read both when the layout is built and when a consent
     * button checks the cookies rule.
     */
    private Array<String> policies;
    /**
     * Set only when the policy list is built. onShow reads its laid-out height to decide whether
     * to rebuild the layout.
     */
    private ScrollPane scrollPane;
    /**
     * Created only in updateContent's EEA branch, when consent is still pending and policies
     * exist. The button handlers read it only behind those same three tests.
     */
    private SlideButton cookiesBtn;
    private boolean inEEA;

    // ----------------------------
    // Initialisation
    // ----------------------------

    private boolean initHourlyGame = false;
    private boolean initGame = false;

    /**
     * Read once in init. When true, one continue button that asks for tracking authorization
     * replaces the personalised and non-personalised pair.
     */
    private boolean useTracking = false;

    /**
     * The id, prevId and title set here describe this screen to the shared Screen base. The title
     * is a string key rather than display text.
     */
    public void init(Main main, UI ui, Stage stage, Data data, TweenManager tweens, JsonValue json) {
        super.init(main, ui, stage, data, tweens, json);
        this.id = UI.SCREEN.PRIVACY;
        this.prevId = UI.SCREEN.HOME;
        this.title = "privacy.title";

        if (json != null && json.has("initGame")) {
            this.initGame = true;
        }

        if (json != null && json.has("initHourlyGame")) {
            this.initHourlyGame = true;
        }

        this.useTracking = main.getFirebase().useTrackingAuthorization();

        // The table is added straight to the stage. The positioning methods below forward to it,
        // so the whole screen moves and resizes as one actor.
        this.content = new Table();
        this.content.padLeft(UI.MARGIN).padRight(UI.MARGIN);
        stage.addActor(this.content);
    }

    // ----------------------------
    // Positioning
    // ----------------------------

    public void setPosition(float x, float y) {
        this.content.setPosition(x, y);
    }

    public void setX(float x) {
        this.content.setX(x);
    }

    public float getX() {
        return this.content.getX();
    }

    public void resize(float width, float height, boolean animated) {
        this.content.setSize(width, height);
    }

    // ----------------------------
    // Events
    // ----------------------------

    public void onShow() {
        // Clears the header's right icon without animation, since this screen offers no header
        // action.
        ui.getHeader().setRightIcon(Header.ICON.NONE, false);

        // Posted so the check runs after the table has been laid out. If the scroll pane got less
        // than 10% of the app height, for example under 80 px on an 800 px tall app, the layout is
        // rebuilt without the large image to give that space to the list.
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                if (scrollPane != null && scrollPane.getHeight() < UI.getAppHeight() * 0.1f) {
                    updateContent(false);
                }
            }
        });
    }

    // ----------------------------
    // Privacy content
    // ----------------------------

    private void updateContent(boolean isLarge) {
        // Clearing first lets prepare and onShow both call this method: each call replaces the
        // rows instead of appending a second copy.
        this.content.clearChildren();

        if (isLarge) {
            // Large mode only: a faded image that scales to fit, grows with the free space and
            // keeps at least 10% of the app height.
            Image image = new Image(data.atlas3.findRegion("privacy_large"));
            Container container = new Container();

            image.setScaling(Scaling.fit);
            image.getColor().a = 0.4f;

            container.setActor(image);

            this.content.add(container).grow().minHeight(UI.getAppHeight() * 0.1f).pad(UI.MARGIN);
            this.content.row();
        }

        Label label = ui.createLabel(data.getString("ads.content"), isLarge ? UI.STYLE.BLACK_17_BOLD : UI.STYLE.BLACK_15_BOLD, true);
        label.setAlignment(Align.center);

        this.content.add(label).growX().spaceBottom(UI.MARGIN * 0.5f).center();
        this.content.row();

        // The policy list appears only for EEA users and only when the consent service returned at
        // least one policy.
        if (inEEA && this.policies != null && this.policies.size > 0) {
            label = ui.createLabel(data.getString("ads.content2"), UI.STYLE.BLACK, true);
            label.setAlignment(Align.center);

            this.content.add(label).growX().spaceBottom(UI.MARGIN);

            HorizontalGroup group = new HorizontalGroup();
            group.align(Align.center);
            group.space(UI.MARGIN * 0.25f);
            group.wrapSpace(UI.MARGIN * 0.25f);
            group.wrap(true);
            group.padLeft(UI.MARGIN).padRight(UI.MARGIN);

            // policies holds name/URL pairs
            for (int i = 0; i < policies.size; i += 2) {
                // Copied into a final local so each listener opens the URL from its own iteration.
                final String policyURL = policies.get(i + 1);

                group.addActor(ui.createTextButton(policies.get(i), UI.STYLE.GRAY_10, new ClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        Gdx.net.openURI(policyURL);
                    }
                }));
            }

            this.content.row();

            scrollPane = ui.createScrollpane(group);
            scrollPane.setFadeScrollBars(false);

            // growY lets the scroll pane take the space left over. onShow measures that space
            // afterwards.
            this.content.add(scrollPane).growX().growY();
            this.content.row();
        }

        // Personalised ads setting
        data.checkAdConsent();

        // When consent is no longer pending, a label shows whether personalised ads are currently
        // on. While consent is pending in the EEA with policies present, a cookies toggle is shown
        // instead.
        if (!data.getAdConsent) {
            label = ui.createLabel(data.getString(main.getFirebase().getPersonalizedAdsEnabled() ? "ads.personalized_enabled" : "ads.personalized_disabled"), UI.STYLE.BLACK, true);
            label.setAlignment(Align.center);

            this.content.add(label).growX().fillX().spaceTop(UI.MARGIN).spaceBottom(UI.MARGIN);
            this.content.row();
        }
        else if (inEEA) {
            if (this.policies != null && this.policies.size > 0) {
                Table table = new Table();

                table.add(ui.createLabel(data.getString("privacy.cookies"), UI.STYLE.BLACK_10, true)).expand().fill().align(Align.left);

                cookiesBtn = new SlideButton(data, tweens, false);
                table.add(cookiesBtn).top().padLeft(UI.MARGIN);

                // Large mode gets double top padding and some bottom padding. Compact mode keeps
                // the rows tighter.
                this.content.add(table).growX().padTop(UI.MARGIN * (isLarge ? 2 : 1)).padBottom(isLarge ? UI.MARGIN * 0.5f : 0);
                this.content.row();
            }
        }

        // Extra explanation shown only when tracking authorization is in use.
        if (useTracking) {
            label = ui.createLabel(data.getString("ads.idfa"), UI.STYLE.BLACK_15, true);
            label.setAlignment(Align.center);

            this.content.add(label).growX().spaceTop(UI.MARGIN * 0.5f).spaceBottom(UI.MARGIN * 0.5f).center();
            this.content.row();
        }

        // Opens the privacy page, with a separate page when the language is NL.
        this.content.add(ui.createTextButton(data.getString("privacy.more"), UI.STYLE.BLACK, new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                if (data.getLanguage() == Data.LANGUAGE.NL) {
                    Gdx.net.openURI("https://www.gamestudio.example/nl/privacy");
                }
                else {
                    Gdx.net.openURI("https://www.gamestudio.example/privacy");
                }
            }
        })).space(UI.MARGIN).spaceTop(UI.MARGIN).growX();
        this.content.row();

        // With tracking, the user gives one answer through the authorization prompt instead of
        // choosing between two buttons.
        if (useTracking) {
            this.content.add(ui.createTextButton(data.getString("ads.continue"), UI.STYLE.BLACK, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // In the EEA, with policies present and consent pending, the cookies toggle
                    // must be switched on before any choice goes ahead. Otherwise an error is
                    // shown and the screen stays.
                    if (inEEA && policies != null && policies.size > 0 && data.getAdConsent && !cookiesBtn.getEnabled()) {
                        ui.showError(data.getString("privacy.cookies_error"));
                        return;
                    }

                    // The authorization result alone picks personalised or non-personalised. Both
                    // branches clear the pending flag before the save, and navigation happens on
                    // response, failure and cancel alike, so a failed save never traps the user
                    // here.
                    main.getFirebase().requestTrackingAuthorization(new Util.TrackingAuthorizationCallback() {
                        @Override
                        public void callback(boolean authorized) {
                            if (authorized) {
                                data.getAdConsent = false;

                                main.getFirebase().enablePersonalAds(true);

                                data.updateSetting("optins.ads", "personalized", true, new Data.ApiResponseListener() {
                                    @Override
                                    public void onResponse(int responseHttpCode, JsonValue responseJson) {
                                        // HOURLYMOVE if initHourlyGame is set, else INITGAME if
                                        // initGame is set, else HOME. For example, both flags true
                                        // gives HOURLYMOVE.
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }

                                    @Override
                                    public void onFail() {
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }

                                    @Override
                                    public void onCancel() {
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }
                                });
                            } else {
                                data.getAdConsent = false;

                                main.getFirebase().enablePersonalAds(false);

                                data.updateSetting("optins.ads", "nonpersonalized", true, new Data.ApiResponseListener() {
                                    @Override
                                    public void onResponse(int responseHttpCode, JsonValue responseJson) {
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }

                                    @Override
                                    public void onFail() {
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }

                                    @Override
                                    public void onCancel() {
                                        UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                                        ui.setScreen(nextScreen, null);
                                    }
                                });
                            }
                        }
                    });
                }
            })).space(UI.MARGIN).spaceTop(UI.MARGIN).growX();
        }
        else {
            // Without tracking, the user picks explicitly between personalised and
            // non-personalised ads.
            this.content.add(ui.createTextButton(data.getString("ads.personalized"), UI.STYLE.BLACK, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    if (inEEA && policies != null && policies.size > 0 && data.getAdConsent && !cookiesBtn.getEnabled()) {
                        ui.showError(data.getString("privacy.cookies_error"));
                        return;
                    }

                    // Cleared before the network save. The setting counts as answered locally even
                    // if the save later fails.
                    data.getAdConsent = false;

                    main.getFirebase().enablePersonalAds(true);

                    data.updateSetting("optins.ads", "personalized", true, new Data.ApiResponseListener() {
                        @Override
                        public void onResponse(int responseHttpCode, JsonValue responseJson) {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }

                        @Override
                        public void onFail() {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }

                        @Override
                        public void onCancel() {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }
                    });
                }
            })).space(UI.MARGIN).growX().spaceTop(UI.MARGIN);
            this.content.row();
            // Same flow as the personalised button but with personalisation off and the
            // "nonpersonalized" value saved.
            this.content.add(ui.createTextButton(data.getString("ads.non_personalized"), UI.STYLE.BLACK, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    if (inEEA && policies != null && policies.size > 0 && data.getAdConsent && !cookiesBtn.getEnabled()) {
                        ui.showError(data.getString("privacy.cookies_error"));
                        return;
                    }

                    data.getAdConsent = false;

                    main.getFirebase().enablePersonalAds(false);

                    data.updateSetting("optins.ads", "nonpersonalized", true, new Data.ApiResponseListener() {
                        @Override
                        public void onResponse(int responseHttpCode, JsonValue responseJson) {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }

                        @Override
                        public void onFail() {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }

                        @Override
                        public void onCancel() {
                            UI.SCREEN nextScreen = initHourlyGame ? UI.SCREEN.HOURLYMOVE : (initGame ? UI.SCREEN.INITGAME : UI.SCREEN.HOME);

                            ui.setScreen(nextScreen, null);
                        }
                    });
                }
            })).space(UI.MARGIN).growX();
            this.content.row();

            // Footer text shown only in the two-button layout, at half opacity.
            label = ui.createLabel(data.getString("ads.footer"), UI.STYLE.BLACK_10, true);
            label.getColor().a = 0.5f;
            label.setAlignment(Align.center);

            this.content.add(label).growX();
        }
    }

    // ----------------------------
    // Preparation
    // ----------------------------

    public void prepare(final Util.Callback callback) {
        // Only the EEA flag and the policy list are used from the reply. The reply's status is not
        // read here.
        main.getFirebase().checkAdConsent(new Util.AdConsentCallback() {
            @Override
            public void callback(STATUS status, boolean eea, String[] policies) {
                inEEA = eea;
                Privacy.this.policies = new Array<>(policies);

                // On Android and desktop, one extra name and URL pair is appended, which keeps the
                // pair layout intact. On other platforms the list is exactly what the consent
                // service returned.
                if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    Privacy.this.policies.add("Applovin");
                    Privacy.this.policies.add("https://www.applovin.com/privacy/");
                }

                // Posted to the libGDX render thread so the scene2d actors are built there. The
                // caller's callback runs only after the large layout exists.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        updateContent(true);

                        if (callback != null) {
                            callback.callback();
                        }
                    }
                });
            }
        });
    }

    // ----------------------------
    // Disposal and cleanup
    // ----------------------------

    public void dispose() {
        // Takes the table off the stage. The actors built in updateContent are not referenced from
        // anywhere else in this class.
        this.content.remove();
    }
}
