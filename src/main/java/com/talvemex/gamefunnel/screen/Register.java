/*
 * Builds a registration form on the stage and submits it to the server through data.api. init lays
 * out a faded user image above a form table of username and email fields, two link buttons, six
 * labelled sliders and a submit button. imageContainer and formCell are kept as fields so that
 * onShow can drop the image later. Submit checks the input locally, builds a JSON body and shows a
 * RegisterEmail panel. Only when that panel's listener fires does the header collapse and the
 * request go out. On success the screen stores login state and settings and switches to HOME; the
 * other result codes each show an error message or panel.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.RegisterEmail;
import com.talvemex.gamefunnel.panel.RegisterError;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

public class Register extends Screen {

    /**
     * Root table holding the image row and the form row. Every position and size call is forwarded
     * to it, and dispose takes it off the stage.
     */
    private Table content;
    /**
     * Kept as a field so that onShow can remove the image once layout shows it has too little
     * height.
     */
    private Container<Image> imageContainer;
    /**
     * Cell of the form table inside content. onShow makes it grow horizontally after the image row
     * is removed.
     */
    private Cell<Table> formCell;

    @Override
    public void init(final Main main, final UI ui, final Stage stage, final Data data,
                     TweenManager tweens, JsonValue options) {
        // Stores main, ui, stage, data and tweens on the base class before any layout is built.
        super.init(main, ui, stage, data, tweens, options);

        // id identifies this screen, prevId names LOGIN as the previous one, and title holds the
        // key register.title.
        this.id = UI.SCREEN.REGISTER;
        this.prevId = UI.SCREEN.LOGIN;
        this.title = "register.title";

        content = new Table();
        // The table joins the stage right away, but its size is set only in resize.
        stage.addActor(content);

        final float doubleMargin = UI.MARGIN * 2;
        // The image box is 40% of the width left after both margins. With an app width of 400 and
        // a margin of 20, that is (400 - 40) * 0.4 = 144 on each side.
        final float imageWidth = (UI.getAppWidth() - doubleMargin) * 0.4f;
        Image image = new Image(data.atlas3.findRegion("user_large"));

        imageContainer = new Container<Image>();
        imageContainer.prefSize(imageWidth, imageWidth);

        // Scaling.fit keeps the atlas region's aspect ratio inside the square container, and alpha
        // 0.4 draws it faded.
        image.setScaling(Scaling.fit);
        image.getColor().a = 0.4f;
        imageContainer.setActor(image);

        // expand and fill let the image row take spare vertical space. The padding puts half a
        // margin above it and one and a half below.
        content.add(imageContainer).expand().fill().padTop(UI.MARGIN * 0.5f).padBottom(UI.MARGIN * 1.5f);
        content.row();

        final Table table = new Table();

        // The regular15.ttf font from the asset manager is shared by the text field style below.
        final BitmapFont font15 = data.assets.get("regular15.ttf", BitmapFont.class);

        RoundedRectangle black = new RoundedRectangle(data.atlas);
        black.setColor(Color.BLACK);

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.font = font15;
        textButtonStyle.fontColor = Color.WHITE;
        textButtonStyle.over = black;
        textButtonStyle.checked = black;
        textButtonStyle.down = black;
        textButtonStyle.up = black;

        // Both text fields share this style: a translucent black rounded background padded by half
        // a margin, white text and white hint text.
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        RoundedRectangle backgroundGrey = new RoundedRectangle(data.atlas);
        backgroundGrey.setColor(0, 0, 0, 0.3f);
        backgroundGrey.setPadding(UI.MARGIN * 0.5f);
        textFieldStyle.background = backgroundGrey;
        textFieldStyle.font = font15;
        textFieldStyle.fontColor = Color.WHITE;
        textFieldStyle.messageFontColor = Color.WHITE;

        // Text selection is drawn with the solid atlas sprite at 25% white, and the cursor with
        // the same sprite untinted.
        Sprite whiteTrans = data.atlas.createSprite("solid");
        whiteTrans.setColor(new Color(1f, 1f, 1f, 0.25f));
        textFieldStyle.selection = new SpriteDrawable(whiteTrans);
        textFieldStyle.cursor = new SpriteDrawable(data.atlas.createSprite("solid"));

        // When the caller passes options, the username starts from their username entry, or empty
        // if that entry is absent. With null options it starts empty.
        final TextField username = new TextField(options != null ? options.getString("username", "") : "", textFieldStyle);
        username.setMessageText(data.getString("username"));
        username.setAlignment(Align.center);
        // Usernames are capped at 12 characters and the filter rejects typed spaces. The email
        // field below uses the same filter with a cap of 100.
        username.setMaxLength(12);
        username.setTextFieldFilter(new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(final TextField textField, final char c) { return c != ' '; }
        });
        // Minimum width is 85% of the width inside the margins, for example (400 - 40) * 0.85 =
        // 306. colspan 2 spans both columns that the slider rows use later.
        table.add(username).fill().minWidth((UI.getAppWidth() - doubleMargin) * 0.85f).colspan(2).space(UI.MARGIN).spaceBottom(UI.MARGIN * 0.5f).spaceTop(0);
        table.row();

        final Label usernameInfo = ui.createLabel(data.getString("register.username_info"),
                UI.STYLE.BLACK_10, true);
        // Hint labels are drawn at 75% opacity and centred below their field.
        usernameInfo.getColor().a = 0.75f;
        usernameInfo.setAlignment(Align.center);
        table.add(usernameInfo).expand().fill().colspan(2).align(Align.center);
        table.row();

        final TextField emailField = new TextField("", textFieldStyle);
        emailField.setMessageText(data.getString("email"));
        emailField.setAlignment(Align.center);
        emailField.setMaxLength(100);
        emailField.setTextFieldFilter(new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(final TextField textField, final char c) { return c != ' '; }
        });
        table.add(emailField).fill().colspan(2).space(UI.MARGIN).padTop(UI.MARGIN).spaceBottom(UI.MARGIN * 0.5f);
        table.row();

        final Label emailInfo = ui.createLabel(data.getString("register.email_info"),
                UI.STYLE.BLACK_10, true);
        emailInfo.getColor().a = 0.75f;
        emailInfo.setAlignment(Align.center);
        // Three margins of padding separate the input block from the link buttons and sliders.
        table.add(emailInfo).expand().fill().colspan(2).align(Align.center).padBottom(UI.MARGIN * 3);
        table.row();

        // The two link buttons share one nested table so they sit side by side in a row spanning
        // both form columns.
        Table termsBtnTable = new Table();
        TextButton termsBtn = ui.createTextButton(data.getString("register.terms_btn"),
                UI.STYLE.BLACK,  new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Each link button opens a page in the system browser through Gdx.net. It
                        // picks the Dutch page when the current language is NL and the default
                        // page for every other language.
                        if (data.getLanguage() == Data.LANGUAGE.NL) {
                            Gdx.net.openURI("https://www.app-host.example/nl/gebruiksvoorwaarden");
                        } else {
                            Gdx.net.openURI("https://www.app-host.example/terms");
                        }
                    }
                });
        termsBtnTable.add(termsBtn).grow().space(UI.MARGIN);
        TextButton privacyBtn = ui.createTextButton(data.getString("register.privacy_btn"),
                UI.STYLE.BLACK,  new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (data.getLanguage() == Data.LANGUAGE.NL) {
                            Gdx.net.openURI("https://www.studio-host.example/nl/privacy");
                        } else {
                            Gdx.net.openURI("https://www.studio-host.example/privacy");
                        }
                    }
                });
        termsBtnTable.add(privacyBtn).grow().space(UI.MARGIN);
        table.add(termsBtnTable).colspan(2).expandX().fill().padBottom(UI.MARGIN * 1.5f);
        table.row();

        final Label termsInfo = ui.createLabel(
                data.getString("register.terms"),
                UI.STYLE.BLACK_10, true);
        // From here on, each row pairs a wrapping, left-aligned label that takes the spare width
        // with a SlideButton pinned to the top of the right column.
        table.add(termsInfo).expand().fill().align(Align.left);

        // Submit goes ahead only when both the terms and the privacy sliders are enabled.
        final SlideButton termsBtnSlide = new SlideButton(data, tweens, false);
        table.add(termsBtnSlide).padLeft(UI.MARGIN).top();
        table.row();

        final Label privacyInfo = ui.createLabel(
                data.getString("register.privacy"),
                UI.STYLE.BLACK_10, true);
        table.add(privacyInfo).expand().fill().align(Align.left).padTop(UI.MARGIN * 0.5f);

        final SlideButton privacyBtnSlide = new SlideButton(data, tweens, false);
        table.add(privacyBtnSlide).padLeft(UI.MARGIN).padTop(UI.MARGIN * 0.5f).top().padTop(UI.MARGIN * 0.5f);
        table.row();

        Label representativeInfo = ui.createLabel(
                data.getString("register.representative"),
                UI.STYLE.BLACK_10, true);
        table.add(representativeInfo).expand().fill().align(Align.left).padTop(UI.MARGIN * 0.5f);

        // The representative slider is the alternative to the age slider. Submit accepts either
        // one, but only the age slider's state is sent, as adult.
        final SlideButton representativeBtnSlide = new SlideButton(data, tweens, false);
        table.add(representativeBtnSlide).padLeft(UI.MARGIN).padTop(UI.MARGIN * 0.5f).top().padTop(UI.MARGIN * 0.5f);
        table.row();

        Label ageInfo = ui.createLabel(
                data.getString("register.age"),
                UI.STYLE.BLACK_10, true);
        table.add(ageInfo).expand().fill().align(Align.left).padTop(UI.MARGIN * 0.5f);

        final SlideButton ageBtnSlide = new SlideButton(data, tweens, false);
        table.add(ageBtnSlide).padLeft(UI.MARGIN).padTop(UI.MARGIN * 0.5f).top().padTop(UI.MARGIN * 0.5f);
        table.row();

        // Age and representative confirmations exclude each other
        ageBtnSlide.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicking the age slider toggles the representative slider when that one is
                // enabled. The listener on the representative slider does the same in reverse.
                if (representativeBtnSlide.getEnabled()) {
                    representativeBtnSlide.toggle();
                }
            }
        });
        representativeBtnSlide.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (ageBtnSlide.getEnabled()) {
                    ageBtnSlide.toggle();
                }
            }
        });

        Label marketingInfo = ui.createLabel(
                data.getString("register.marketing"),
                UI.STYLE.BLACK_10, true);
        table.add(marketingInfo).expand().fill().align(Align.left).padTop(UI.MARGIN * 0.5f);

        // The marketing and report sliders are optional; submit only copies their states into the
        // request.
        final SlideButton marketingBtnSlide = new SlideButton(data, tweens, false);
        table.add(marketingBtnSlide).padLeft(UI.MARGIN).padTop(UI.MARGIN * 0.5f).top().padTop(UI.MARGIN * 0.5f);
        table.row();

       final Label reportInfo = ui.createLabel(
                data.getString("register.report"),
                UI.STYLE.BLACK_10, true);
        table.add(reportInfo).expand().fill().align(Align.left).padTop(UI.MARGIN * 0.5f);

        final SlideButton reportBtnSlide = new SlideButton(data, tweens, false);
        table.add(reportBtnSlide).padLeft(UI.MARGIN).padTop(UI.MARGIN * 0.5f).top().padTop(UI.MARGIN * 0.5f);
        table.row();

        TextButton submit = ui.createTextButton(data.getString("register.submit"),  UI.STYLE.BLACK,
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Values are read at the moment submit is clicked, so every edit made up
                        // to then is included.
                        final String usernameValue = username.getText();
                        final String emailValue = emailField.getText();

                        // Checks run in a fixed order and stop at the first failure, showing one
                        // error: empty username, empty email, terms off, privacy off, then neither
                        // age nor representative on.
                        if (usernameValue.isEmpty()) {
                            ui.showError(data.getString("error.username_empty"));
                            return;
                        }
                        if (emailValue.isEmpty()) {
                            ui.showError(data.getString("error.email_empty"));
                            return;
                        }
                        if (!termsBtnSlide.getEnabled()) {
                            ui.showError(data.getString("register.error.terms"));
                            return;
                        }
                        if (!privacyBtnSlide.getEnabled()) {
                            ui.showError(data.getString("register.error.privacy"));
                            return;
                        }
                        // Either slider is enough: with age off and representative on, this check
                        // passes.
                        if (!ageBtnSlide.getEnabled() && !representativeBtnSlide.getEnabled()) {
                            ui.showError(data.getString("register.error.age"));
                            return;
                        }

                        // Request body: the two text values, the current language as text, the
                        // marketing, report and age slider states as booleans, the version turned
                        // into a string, and the platform.
                        final JsonValue json = new JsonValue(JsonValue.ValueType.object);
                        json.addChild("username", new JsonValue(usernameValue));
                        json.addChild("email", new JsonValue(emailValue));
                        json.addChild("lan", new JsonValue(data.lan.toString()));
                        json.addChild("marketing", new JsonValue(marketingBtnSlide.getEnabled()));
                        json.addChild("report", new JsonValue(reportBtnSlide.getEnabled()));
                        json.addChild("adult", new JsonValue(ageBtnSlide.getEnabled()));
                        json.addChild("version", new JsonValue("" + Main.VERSION));
                        json.addChild("platform", new JsonValue(Main.PLATFORM));

                        // Nothing is sent yet. The RegisterEmail panel receives the email, and
                        // registration goes on only when its listener fires; if it never fires, no
                        // request is made.
                        ui.showPanel(data.getString("register.email_check.title"),
                                new RegisterEmail(ui, data, emailValue, new ClickListener() {

                            @Override
                            public void clicked(InputEvent event, float x, float y) {

                                // The header collapses first, and the API call starts only inside
                                // the collapse's completion callback.
                                ui.getHeader().collapse(new Util.Callback() {
                                    @Override
                                    public void callback() {

                                        // The response listener branches on the result code. Code
                                        // 1 logs in; codes 8, 9, 6 and 5 each have their own
                                        // error; any other code shows the generic registration
                                        // failure.
                                        data.api("register", json, true, new Data.ApiResponseListener() {
                                            @Override
                                            public void onResponse(int code, JsonValue response) {
                                                if (code == 1) {
                                                    // Success marks the session as logged in, with the
                                                    // entered username and the token from the response.
                                                    data.logged = true;
                                                    data.username = usernameValue;
                                                    data.token = response.getString("token");

                                                    final JsonValue settings = response.get("settings");
                                                    // The returned settings are stored, saved and
                                                    // applied. Then the token update and the tutorial,
                                                    // release-notes and tip checks run, all before the
                                                    // screen changes.
                                                    data.updateSettings(settings);
                                                    data.saveSettings();
                                                    data.applySettings();
                                                    data.updateFCMToken();
                                                    data.checkTutorial();
                                                    data.checkReleaseNotes();
                                                    data.checkShowTurnTip();
                                                    data.checkShowFunnelTip();

                                                    // If the server settings have no language, the local
                                                    // language is pushed with updateSetting first. HOME
                                                    // then opens from that call's listener, whatever
                                                    // code it returns; otherwise HOME opens at once.
                                                    String lan = settings.getString("language");

                                                    if ((lan == null) || (lan.isEmpty())) {
                                                        data.updateSetting("language", data.lan.toString(), true, new Data.ApiResponseListener() {
                                                            @Override
                                                            public void onResponse(int code, JsonValue response) {
                                                                ui.setScreen(UI.SCREEN.HOME, null, false, new Util.Callback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        // After HOME is shown, the current language is set
                                                                        // again through setLanguage.
                                                                        data.setLanguage(data.getLanguage());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        ui.setScreen(UI.SCREEN.HOME, null, false, new Util.Callback() {
                                                            @Override
                                                            public void callback() {
                                                                data.setLanguage(data.getLanguage());
                                                            }
                                                        });
                                                    }
                                                } else if (code == 8) {
                                                    ui.showError(data.getString("error.email_invalid"));

                                                } else if (code == 9) {

                                                    // Code 9 shows a RegisterError panel built with the
                                                    // entered email instead of a short error message.
                                                    ui.showPanel(data.getString("error.title"),
                                                            new RegisterError(ui, data, emailValue));

                                                } else if (code == 6) {

                                                    ui.showError(data.getString("error.username_invalid"));

                                                } else if (code == 5) {

                                                    ui.showError(data.getString("error.username_taken"));

                                                } else {

                                                    ui.showError(data.getString("error.register_fail"));
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }, null));
                    }
                });
        // The submit button gets its own row spanning both columns, one margin below the last
        // slider.
        table.row();
        table.add(submit).fill().space(UI.MARGIN).colspan(2).padTop(UI.MARGIN);

        content.row();
        // formCell is saved for onShow. expandY lets the form row share spare height with the
        // image row.
        formCell = content.add(table).expandY();
    }

    @Override
    public void setPosition(float x, float y) {
        // Positioning moves only content, which holds all of this screen's actors.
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

    @Override
    public void resize(float w, float h, boolean reposition) {
        // content is sized to the full given area; the reposition flag plays no part here.
        content.setSize(w, h);
    }

    @Override
    public void onShow() {
        // Drop the image when the screen leaves too little room for it
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // postRunnable puts this check off to a later frame, after layout has given the
                // container its real height. With an app height of 800 the limit is 80, so a
                // container 70 high is removed and the form widens through growX.
                if (imageContainer.getHeight() < (UI.getAppHeight() * 0.1f)) {
                    imageContainer.remove();
                    formCell.growX();
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Removing content takes the image, the form and all their listeners off the stage.
        content.remove();
    }
}
