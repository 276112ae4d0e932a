/*
 * Builds the screen that shows a newly issued challenge code and lets the player share it as a
 * ready-made message. init reads the code, the preselected game and the back target from the
 * parameters. It then lays out a content table of labels, a panel of game buttons and two language
 * flags, and finally calls updateContent once. Every game button, each flag and that first call go
 * through updateContent, which writes the shared fields shareText and contentLabel from the chosen
 * language and gameType. The share button later reads shareText, so it sends whatever
 * updateContent last produced, or reports an error when that is null.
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
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class NewGameCode extends Screen {

    private Table content;
    private Label contentLabel;
    private String code;
    private JsonValue vars;
    private TextButton shareBtn;
    private Panel gamePanel;
    private String gameType;
    /**
     * Language of the share message only; it starts as data.lan and is changed by the flag buttons
     * without touching the app language.
     */
    private Data.LANGUAGE contentLan;
    /**
     * Null until updateContent succeeds, and set back to null when building the text fails; the
     * share action checks for null before sending.
     */
    private String shareText;
    /**
     * Used by the share action when the text is missing, and also passed to the share call itself,
     * so both cases show the same share.error message.
     */
    private Util.Callback errorCallback;

    @Override
    public void init(Main main, final UI ui, Stage stage, final Data data, final TweenManager tweens, JsonValue parameters) {
        super.init(main, ui, stage, data, tweens, parameters);

        this.id = UI.SCREEN.SHARE;
        this.title = "share.title";
        this.prevId = UI.SCREEN.NEWGAME;

        // parameters
        if (parameters != null) {
            // Back navigation returns to the home screen only when the caller passed fromHome as
            // true; otherwise it stays on the new-game screen.
            if (parameters.getBoolean("fromHome", false)) this.prevId = UI.SCREEN.HOME;
            if (parameters.has("code")) this.code = parameters.getString("code");
            // Without a game parameter gameType stays null, so the first updateContent call lands
            // in its catch block and shareText stays null until a game button is pressed.
            if (parameters.has("game")) this.gameType = parameters.getString("game");
            if (parameters.has("vars")) this.vars = parameters.get("vars");
        }

        // game panel
        this.gamePanel = new Panel(ui, data, null, null);

        // error callback
        this.errorCallback = new Util.Callback() {
            @Override
            public void callback() {
                ui.showError(data.getString("share.error"));
            }
        };

        final Array<Data.Game> games = data.getGames();

        // create game grid
        HorizontalGroup gamePanelGrid = new HorizontalGroup();
        // Icon size is the closed header height minus its icon margin on both sides; every button
        // in the grid uses 1.5 times this value.
        final float dim = Header.CLOSED_HEIGHT - (2f * Header.ICON_MARGIN);
        gamePanelGrid.padTop(UI.MARGIN);
        gamePanelGrid.center();
        gamePanelGrid.wrap(true);
        gamePanelGrid.wrapSpace(UI.MARGIN);
        gamePanelGrid.space(UI.MARGIN);
        gamePanelGrid.grow();

        // random button
        Sprite randomSprite = data.atlas.createSprite("question");
        randomSprite.setColor(Color.BLACK);
        SpriteDrawable gameIcon = new SpriteDrawable(randomSprite);
        String gameName = data.getString("share.random");
        ImageButton btn = ui.createImageButton(gameIcon, gameName, dim * 1.5f, null);
        // Choosing the random button stores an empty gameType, which updateContent maps to the
        // random template; the challengeGame setting is written only in the callback that runs
        // once the header has collapsed.
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // set game type
                NewGameCode.this.gameType = "";

                // update content
                updateContent(contentLan, NewGameCode.this.gameType);

                // collapse header
                ui.getHeader().collapse(new Util.Callback() {
                    @Override
                    public void callback() {
                        // update game setting
                        data.updateSetting("challengeGame", NewGameCode.this.gameType, true);
                    }
                });
            }
        });
        btn.pad(UI.MARGIN);
        gamePanelGrid.addActor(btn);

        // loop through games
        for (final Data.Game game : games) {
            // create game icon
            final Sprite gameIconSprite = data.atlas2.createSprite(ui.getGameIconId(game.type));
            gameIconSprite.setColor(Color.BLACK);
            SpriteDrawable gameIcon1 = new SpriteDrawable(gameIconSprite);

            // create game button
            String gameName1 = data.getGameName(game.type);
            ImageButton tmpBtn = ui.createImageButton(gameIcon1, gameName1, dim * 1.5f, null);

            // add listeners
            tmpBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // set game type
                    NewGameCode.this.gameType = game.type;

                    // update content
                    updateContent(contentLan, NewGameCode.this.gameType);

                    // collapse header
                    ui.getHeader().collapse(new Util.Callback() {
                        @Override
                        public void callback() {
                            // update game setting
                            data.updateSetting("challengeGame", NewGameCode.this.gameType, true);
                        }
                    });
                }
            });

            // add to list
            tmpBtn.pad(UI.MARGIN);
            gamePanelGrid.addActor(tmpBtn);
        }

        // add game grid to panel
        gamePanel.add(gamePanelGrid).grow();

        // create table for entire content
        this.content = new Table();
        content.padLeft(UI.MARGIN).padRight(UI.MARGIN);

        // Top part
        Table funnelTable = new Table();
        // Image side is 40 percent of the width left after both side margins; for an app width of
        // 480 and a margin of 20 it is 0.4 × 440 = 176.
        float size = (0.4f * (UI.getAppWidth() - (2 * UI.MARGIN)));

        Image envelope = new Image(data.atlas3.findRegion("funnel_plus_large"));
        Container<Image> tmpContainer = new Container<Image>();
        tmpContainer.prefSize(size, size);
        envelope.setScaling(Scaling.fit);
        envelope.getColor().a = 0.4f;
        tmpContainer.setActor(envelope);
        content.add(tmpContainer).grow();
        content.row();
        // Empty growing cell that, with the spacer below, takes up the leftover vertical space
        // around the text block.
        content.add(new Container()).grow();
        content.row();

        // content
        Label title = ui.createLabel(data.getString("share.content"), UI.STYLE.BLACK_20_BOLD, true);
        title.setAlignment(Align.center);
        content.add(title).growX().space(UI.MARGIN);
        content.row();

        // desc
        Label desc = ui.createLabel(data.getString("share.desc"), UI.STYLE.BLACK, true);
        desc.setAlignment(Align.center);
        content.add(desc).growX().space(UI.MARGIN).spaceTop(0);
        content.row();

        // code
        Label codeLabel = ui.createLabel(this.code, UI.STYLE.BLACK_40, true);
        codeLabel.setAlignment(Align.center);
        content.add(codeLabel).growX().space(UI.MARGIN).spaceTop(0);
        content.row();

        // how does it work
        Label desc2 = ui.createLabel(data.getString("share.desc2"), UI.STYLE.BLACK, true);
        desc2.setAlignment(Align.center);
        content.add(desc2).growX().space(UI.MARGIN).spaceTop(0);
        content.row();

        // empty space
        Container spacer = new Container();
        content.add(spacer).grow().padBottom(UI.MARGIN);
        content.row();

        // middle
        Table middleTable = new Table();
        middleTable.pad(UI.MARGIN);
        RoundedRectangle bgDrawable = new RoundedRectangle(data.atlas);
        // Uses the header's closed alpha as the opacity of the white preview box.
        bgDrawable.setColor(1, 1, 1, Header.CLOSED_ALPHA);
        middleTable.background(bgDrawable);

        Label shareExample = ui.createLabel(data.getString("share.share_example"), UI.STYLE.BLACK_17_BOLD, true);
        shareExample.setAlignment(Align.center);
        middleTable.add(shareExample).grow().padBottom(UI.MARGIN * 0.5f);
        middleTable.row();

        // Starts empty; updateContent fills it with the share text or clears it on failure.
        contentLabel = ui.createLabel("", UI.STYLE.BLACK_15, true);
        contentLabel.setAlignment(Align.center);
        middleTable.add(contentLabel).grow().padBottom(UI.MARGIN * 0.5f);

        // add middle to page
        funnelTable.add(middleTable).expandX().fill().padBottom(UI.MARGIN);
        funnelTable.row();

        // game btn
        TextButton btnGame = ui.createTextButton(data.getString("share.btn_game"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // show game panel
                ui.showPanel(data.getString("share.btn_game"), gamePanel);
            }
        });

        Table languageTable = new Table();
        final Image flag1 = new Image(data.atlas.findRegion("en"));
        final Image flag2 = new Image(data.atlas.findRegion("nl"));

        // select flag
        if(data.lan == Data.LANGUAGE.NL) {
            // flag1 shows the en region and flag2 the nl region; the flag of the language not
            // matching data.lan starts dimmed to 0.25.
            flag1.getColor().a = 0.25f;
        } else {
            flag2.getColor().a = 0.25f;
        }

        ClickListener listener1;

        // english flag
        final Container<Image> english = new Container<Image>();
        english.setTouchable(Touchable.enabled);
        // Both flags take the game button's preferred height as their size so they line up with it
        // in one row.
        english.prefSize(btnGame.getPrefHeight());
        flag1.setScaling(Scaling.fit);
        english.setActor(flag1);
        languageTable.add(english).space(UI.MARGIN);
        english.addListener(listener1 = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(english, true);
                contentLan = Data.LANGUAGE.EN;

                // update content
                updateContent(contentLan, gameType);

                // Running tweens on each flag are killed first so a quick second tap cannot leave
                // two tweens driving the same flag; the chosen flag is tweened to 1 and the other
                // to 0.25, the same dimmed value used at start.
                tweens.killTarget(flag2);
                Tween.to(flag2, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(flag1);
                Tween.to(flag1, 10, 0.1f).target(1f).start(tweens);
            }
        });

        // nl flag
        final Container<Image> dutch = new Container<Image>();
        dutch.setTouchable(Touchable.enabled);
        dutch.prefSize(btnGame.getPrefHeight());
        flag2.setScaling(Scaling.fit);
        dutch.setActor(flag2);
        languageTable.add(dutch).space(UI.MARGIN);
        dutch.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(dutch, true);
                contentLan = Data.LANGUAGE.NL;

                // update content
                updateContent(contentLan, gameType);

                // Mirror of the English handler with the roles of the two flags swapped.
                tweens.killTarget(flag1);
                Tween.to(flag1, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(flag2);
                Tween.to(flag2, 10, 0.1f).target(1f).start(tweens);
            }
        });

        // The button that opens the game panel sits right of the flags and takes the remaining
        // width.
        languageTable.add(btnGame).expandX().fill();
        funnelTable.add(languageTable).fill();
        funnelTable.row();

        // share btn
        this.shareBtn = ui.createTextButton(data.getString("share.share_btn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // animate btn
                ui.animateButton(shareBtn, true, new Util.Callback() {
                    @Override
                    public void callback() {
                        // open sharing panel
                        Gdx.app.postRunnable(new Runnable() {
                            // Posted with postRunnable so the share call runs on the application
                            // thread after the button animation's callback.
                            @Override
                            public void run() {
                                // A null shareText means updateContent failed, so the error is
                                // shown instead of sharing.
                                if (shareText == null) {
                                    errorCallback.callback();
                                    return;
                                }
                                // Passes a rectangle spanning the full app width at the share
                                // button's height; with app height 800, button height 60 and
                                // margin 20, its y value is 800 - 60 - 20 = 720.
                                main.getFirebase().share(shareText, errorCallback, 0, Math.round(UI.getAppHeight() - shareBtn.getHeight() - UI.MARGIN), Math.round(UI.getAppWidth()), Math.round(shareBtn.getHeight()));
                            }
                        });
                    }
                });
            }
        });
        funnelTable.add(this.shareBtn).expandX().fill().padTop(UI.MARGIN);

        // add to content
        content.row();
        content.add(funnelTable).growX();

        // add main content to screen
        stage.addActor(content);

        // update content
        contentLan = data.lan;
        // Must run after contentLabel is created, since updateContent writes to it; it fills the
        // preview for the starting language.
        updateContent(contentLan, this.gameType);
    }

    /**
     * Loads the language file for lan and fills a template: %1 becomes the game's title, %2 the
     * share URL and %3 the code. The random template is used when gameType is empty and has no %1
     * replaced. The result is stored in shareText and shown in contentLabel.
     */
    private void updateContent(Data.LANGUAGE lan, String gameType) {
        try {
            // The asset name is the language's string form lowercased, so a value whose string is
            // EN loads lan_en.json; if that asset is not loaded the lookup throws and the catch
            // below handles it.
            JsonValue lanJson = this.data.assets.get("lan_" + lan.toString().toLowerCase() + ".json", JsonValue.class);

            // random game
            if (gameType.isEmpty()) {
                this.shareText = this.data.getString("share.share_content_random", lanJson).replace("%2", this.data.getString("share.share_url", lanJson)).replace("%3", this.code);
            } else {
                // The title comes from game.<type>.title in the same language file, so the whole
                // message stays in one language even when it differs from the app language.
                this.shareText = this.data.getString("share.share_content_game", lanJson).replace("%1", this.data.getString("game." + gameType + ".title", lanJson)).replace("%2", this.data.getString("share.share_url", lanJson)).replace("%3", this.code);
            }

            // update label
            this.contentLabel.setText(this.shareText);
        } catch (Exception e) {
            // Any failure, such as a missing asset or key or a null code or gameType, is logged
            // and leaves an empty preview and a null shareText, which the share button turns into
            // an error.
            Gdx.app.error("NewGameCode", "Could not build share text", e);
            this.shareText = null;
            this.contentLabel.setText("");
        }
    }

    /**
     * Position is applied to the content table, the only actor init adds to the stage.
     */
    @Override
    public void setPosition(float x, float y) {
        this.content.setPosition(x, y);
    }

    @Override
    public void setX(float x) {
        this.content.setX(x);
    }

    @Override
    public float getX() {
        return this.content.getX();
    }

    /**
     * Only the content table is resized; animate is not used.
     */
    @Override
    public void resize(float width, float height, boolean animate) {
        this.content.setSize(width, height);
    }

    @Override
    public void dispose() {
        // Detaches the content table, and with it every widget placed in it by init, from the
        // stage.
        this.content.remove();
    }
}
