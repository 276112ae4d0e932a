/*
 * Builds a screen for sharing a challenge code. init reads the code and an optional game from
 * properties, lays out a column (faded plus image, code text, a preview of the message, then
 * controls) and adds it to the stage. The game-icon panel and the two flag buttons both call
 * updateContent, which rebuilds shareText from the chosen language's JSON strings and shows it in
 * the preview label. The share button later passes that same shareText to the Firebase share call,
 * or shows the share error when it is null. Positioning, sizing and disposal all act on the one
 * content table.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Data.Game;
import com.talvemex.gamefunnel.Data.LANGUAGE;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util.Callback;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Share extends Screen {
    // Fields
    private String code;
    private TextButton shareBtn;
    private LANGUAGE contentLan;
    private Table content;
    private Label contentLabel;
    private Panel gamePanel;
    private String gameType;
    private String shareText;
    private Callback errorCallback;

    public @Override void init(final Main main, final UI ui, final Stage stage, final Data data, final TweenManager tweens, JsonValue properties) {
        super.init(main, ui, stage, data, tweens, properties);

        id = UI.SCREEN.SHARE;
        title = "share.title";
        // Back navigation goes to the funnels screen unless the properties carry fromHome set to
        // true.
        prevId = UI.SCREEN.FUNNELS;

        if (properties != null) {
            if (properties.getBoolean("fromHome", false)) prevId = UI.SCREEN.HOME;
            // code must be set before the code label and updateContent use it, since both read it
            // later in this method.
            if (properties.has("code")) code = properties.getString("code");
            if (properties.has("game")) gameType = properties.getString("game");
        }

        gamePanel = new Panel(ui, data, null, null);

        // A single callback shared by the share button and the Firebase share call, so both
        // failure paths show the same message.
        errorCallback = new Callback() {
            public @Override void callback() {
                ui.showError(data.getString("share.error"));
            }
        };

        Array<Game> games = data.getGames();
        HorizontalGroup gameGroup = new HorizontalGroup();
        // Icon size follows the closed header height minus its margins on both sides; buttons are
        // built at 1.5 times that.
        float entrySize = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
        gameGroup.padTop(UI.MARGIN);
        gameGroup.center();
        gameGroup.wrap(true);
        gameGroup.wrapSpace(UI.MARGIN);
        gameGroup.space(UI.MARGIN);
        gameGroup.grow();

        Sprite questionSprite = data.atlas.createSprite("question");
        questionSprite.setColor(Color.BLACK);
        ImageButton btn = ui.createImageButton(new SpriteDrawable(questionSprite), data.getString("share.random"), entrySize * 1.5f, null);
        btn.addListener(new ClickListener() {
            public @Override void clicked(InputEvent event, float x, float y) {
                // An empty game type chooses the random-game text in updateContent, unlike null,
                // which it does not handle.
                Share.this.gameType = "";
                updateContent(contentLan, Share.this.gameType);

                // The setting is saved only once the header has finished collapsing. It reads the
                // field at that moment, so a later pick that has already changed the field would
                // be the one stored.
                ui.getHeader().collapse(new Callback() {
                    public @Override void callback() {
                        data.updateSetting("challengeGame", Share.this.gameType, true);
                    }
                });
            }
        });
        btn.pad(UI.MARGIN);
        gameGroup.addActor(btn);

        // One button per game, after the random button. Each listener captures its own final game,
        // so a click selects that game's type.
        for (final Game game : games) {
            Sprite sprite = data.atlas2.createSprite(ui.getGameIconId(game.type));
            sprite.setColor(Color.BLACK);
            btn = ui.createImageButton(new SpriteDrawable(sprite), data.getGameName(game.type), entrySize * 1.5f, null);
            btn.addListener(new ClickListener() {
                public @Override void clicked(InputEvent event, float x, float y) {
                    Share.this.gameType = game.type;
                    updateContent(contentLan, Share.this.gameType);

                    ui.getHeader().collapse(new Callback() {
                        public @Override void callback() {
                            data.updateSetting("challengeGame", Share.this.gameType, true);
                        }
                    });
                }
            });
            btn.pad(UI.MARGIN);
            gameGroup.addActor(btn);
        }

        gamePanel.add(gameGroup).grow();

        content = new Table();
        content.padLeft(UI.MARGIN).padRight(UI.MARGIN);

        // Controls
        Table controls = new Table();

        // Spacing placeholder
        float plusSize = (UI.getAppWidth() - UI.MARGIN * 2) * 0.4f;
        Image plus = new Image(data.atlas3.findRegion("funnel_plus_large"));
        Container plusContainer = new Container();
        plusContainer.prefSize(plusSize, plusSize);
        plus.setScaling(Scaling.fit);
        plus.getColor().a = 0.4f;
        plusContainer.setActor(plus);
        content.add(plusContainer).grow();

        // Spacing placeholder
        content.row();
        // An empty growing cell absorbs the spare height, pushing the text block and controls
        // toward the bottom.
        content.add(new Container()).grow();
        content.row();

        // Challenge header
        Label contentLabel = ui.createLabel(data.getString("share.content"), UI.STYLE.BLACK_20_BOLD, true);
        contentLabel.setAlignment(Align.center);
        content.add(contentLabel).growX().space(UI.MARGIN);
        content.row();

        Label headerLabel = ui.createLabel(data.getString("share.desc"), UI.STYLE.BLACK, true);
        headerLabel.setAlignment(Align.center);
        content.add(headerLabel).growX().space(UI.MARGIN).spaceTop(0);
        content.row();

        // Challenge content
        Label codeLabel = ui.createLabel(code, UI.STYLE.BLACK_40, true);
        codeLabel.setAlignment(Align.center);
        content.add(codeLabel).growX().space(UI.MARGIN).spaceTop(0);
        content.row();
        Label footerLabel = ui.createLabel(data.getString("share.desc2"), UI.STYLE.BLACK, true);
        footerLabel.setAlignment(Align.center);
        content.add(footerLabel).growX().space(UI.MARGIN).spaceTop(0);
        content.row();

        // Spacing placeholder
        content.add(new Container()).grow().padBottom(UI.MARGIN);
        content.row();

        // Create example
        Table example = new Table();
        example.pad(UI.MARGIN);
        RoundedRectangle background = new RoundedRectangle(data.atlas);
        background.setColor(1.0f, 1.0f, 1.0f, Header.CLOSED_ALPHA);
        example.background(background);
        Label exampleLabel = ui.createLabel(data.getString("share.share_example"), UI.STYLE.BLACK_17_BOLD, true);
        exampleLabel.setAlignment(Align.center);
        example.add(exampleLabel).grow().padBottom(UI.MARGIN * 0.5f);
        example.row();
        // The preview label must exist before the final updateContent call in this method, which
        // writes into it.
        this.contentLabel = ui.createLabel("", UI.STYLE.BLACK_15, true);
        this.contentLabel.setAlignment(Align.center);
        example.add(this.contentLabel).grow().padBottom(UI.MARGIN * 0.5f);
        controls.add(example).expandX().fill().padBottom(UI.MARGIN);
        controls.row();

        // Create bottom
        TextButton gameBtn = ui.createTextButton(data.getString("share.btn_game"), UI.STYLE.BLACK, new ClickListener() {
            public @Override void clicked(InputEvent event, float x, float y) {
                ui.showPanel(data.getString("share.btn_game"), gamePanel);
            }
        });

        Table languageBottom = new Table();
        // Both containers are final so the click listeners can animate them.
        final Container languageEn, languageNl;
        final Image en = new Image(data.atlas.findRegion("en"));
        final Image nl = new Image(data.atlas.findRegion("nl"));
        // The flag for the language that is not current starts at alpha 0.25. Any language other
        // than NL counts as English here.
        if (data.lan == LANGUAGE.NL) en.getColor().a = 0.25f;
        else nl.getColor().a = 0.25f;
        languageEn = new Container();
        languageEn.setTouchable(Touchable.enabled);
        // Flags are sized to the game button's preferred height so the bottom row lines up.
        languageEn.prefSize(gameBtn.getPrefHeight());
        en.setScaling(Scaling.fit);
        languageEn.setActor(en);
        languageBottom.add(languageEn).space(UI.MARGIN);
        languageEn.addListener(new ClickListener() {
            public @Override void clicked(InputEvent event, float x, float y) {
                ui.animateButton(languageEn, true);
                contentLan = LANGUAGE.EN;
                updateContent(contentLan, gameType);
                // Any running tween on a flag is killed before a new one starts, so rapid clicks
                // do not leave two tweens on the same image.
                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(1).start(tweens);
            }
        });
        languageNl = new Container();
        languageNl.setTouchable(Touchable.enabled);
        languageNl.prefSize(gameBtn.getPrefHeight());
        nl.setScaling(Scaling.fit);
        languageNl.setActor(nl);
        languageBottom.add(languageNl).space(UI.MARGIN);
        languageNl.addListener(new ClickListener() {
            public @Override void clicked(InputEvent event, float x, float y) {
                ui.animateButton(languageNl, true);
                // Only the preview language changes here; data.lan and the screen's own labels
                // stay as they were.
                contentLan = LANGUAGE.NL;
                updateContent(contentLan, gameType);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(1).start(tweens);
            }
        });
        languageBottom.add(gameBtn).expandX().fill();
        controls.add(languageBottom).fill();
        controls.row();

        shareBtn = ui.createTextButton(data.getString("share.share_btn"), UI.STYLE.BLACK, new ClickListener() {
            public @Override void clicked(InputEvent event, float x, float y) {
                ui.animateButton(shareBtn, true, new Callback() {
                    public @Override void callback() {
                        // The share runs as a posted runnable, so it executes on the application
                        // thread after the button animation has finished.
                        Gdx.app.postRunnable(new Runnable() {
                            public @Override void run() {
                                // shareText is null when updateContent failed, so the error is
                                // shown instead of sharing.
                                if (shareText == null) {
                                    errorCallback.callback();
                                    return;
                                }
                                // The rectangle passed spans the full width at the button's
                                // height. With an app height of 800, a button 60 high and a margin
                                // of 20, its y is round(800 - 60 - 20) = 720.
                                main.getFirebase().share(shareText, errorCallback, 0, Math.round(UI.getAppHeight() - shareBtn.getHeight() - UI.MARGIN), Math.round(UI.getAppWidth()), Math.round(shareBtn.getHeight()));
                            }
                        });
                    }
                });
            }
        });
        controls.add(shareBtn).expandX().fill().padTop(UI.MARGIN);
        // The controls table goes in a final row beneath the bottom spacer.
        content.row();
        content.add(controls).growX();

        stage.addActor(content);

        // The preview starts in the app's current language and with the game passed in, if any.
        contentLan = data.lan;
        updateContent(contentLan, gameType);
    }

    /**
     * The strings come from a per-language JSON asset whose name is built from the lowercased
     * language value. Placeholders are %1 for the game title, %2 for the share URL and %3 for the
     * code. The random-game template has no %1.
     */
    private void updateContent(LANGUAGE lan, String gameType) {
        try {
            JsonValue s = data.assets.get("lan_" + lan.toString().toLowerCase() + ".json", JsonValue.class);
            if (gameType.isEmpty())
                shareText = data.getString("share.share_content_random", s).replace("%2", data.getString("share.share_url", s)).replace("%3", code);
            else
                shareText = data.getString("share.share_content_game", s).replace("%1", data.getString("game." + gameType + ".title", s)).replace("%2", data.getString("share.share_url", s)).replace("%3", code);
            // Any exception, including a null gameType when no game was passed in, leaves no
            // shareText and an empty label, and the share button then shows the error.
            contentLabel.setText(shareText);
        } catch (Exception e) {
            Gdx.app.error("Share", "Could not build share text", e);
            shareText = null;
            contentLabel.setText("");
        }
    }

    public @Override void setPosition(float x, float y) {
        // The screen's position is the content table's position, which lets the screen be slid as
        // a whole.
        content.setPosition(x, y);
    }

    public @Override void setX(float x) {
        content.setX(x);
    }

    public @Override float getX() {
        return content.getX();
    }

    public @Override void resize(float width, float height, boolean animate) {
        // The animate flag is ignored; the table is resized at once.
        content.setSize(width, height);
    }

    public @Override void dispose() {
        // Removing the table from the stage is the only cleanup; the game panel and the listeners
        // are not released here.
        content.remove();
    }
}
