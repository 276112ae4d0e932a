/*
 * Shows the share code for a newly created game and lets the user send an invitation message. init
 * reads the optional code, game and vars from initData. It then builds a single root table
 * holding, from top to bottom: the game icon and name, the chosen option labels, two descriptions
 * around the boxed code, an example message, language flags and a share button. The example text
 * comes from updateContent, which init calls last in the app language and the flag listeners call
 * again in the chosen language. The share button sends the current shareText, and the positioning,
 * resize and dispose methods act only on the root table.
 */
package com.talvemex.gamefunnel.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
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
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class NewGameShare extends Screen {
    private Table content;
    /**
     * Localized invitation text rebuilt by each successful updateContent call; the share button
     * sends whatever value it holds at that moment.
     */
    private String shareText;
    private TextButton shareBtn;
    private Label contentLabel;

    private String code;
    private String gameType;
    /**
     * Language of the example message, starting as the app language and replaced by the flag
     * listeners.
     */
    private Data.LANGUAGE contentLan;

    /**
     * Game options object whose children are either plain values or arrays, in which case only the
     * first element is shown.
     */
    private JsonValue varsData;
    private Util.Callback errorCallback;

    @Override
    public void init(final Main main, final UI ui, Stage stage, final Data data, final TweenManager tweens, JsonValue initData) {
        super.init(main, ui, stage, data, tweens, initData);

        id = UI.SCREEN.NEWGAMESHARE;
        title = "newgameshare.title";
        // Links this screen back to the new-game screen.
        prevId = UI.SCREEN.NEWGAME;

        // Each key is optional, and a missing key leaves its field null.
        if (initData != null) {
            if (initData.has("code")) {
                code = initData.getString("code");
            }
            if (initData.has("game")) {
                gameType = initData.getString("game");
            }
            if (initData.has("vars")) {
                varsData = initData.get("vars");
            }
        }

        // Passed to the share call so a failed share shows a localized error instead of nothing.
        errorCallback = new Util.Callback() {
            @Override
            public void callback() {
                ui.showError(data.getString("share.error"));
            }
        };

        content = new Table();

        Table table = new Table();
        Table rowTable;
        Container c;
        Label label;

        // Square icon box at 40% of the width inside the side margins; with an app width of 400
        // and a margin of 20 this is (400 - 40) * 0.4 = 144.
        final float w = (UI.getAppWidth() - UI.MARGIN * 2.0f) * 0.4f;
        final float h = w;

        Image gameImage = new Image(ui.getGameIconRegion(gameType));
        c = new Container();
        c.prefSize(w, h);
        gameImage.setScaling(Scaling.fit);
        gameImage.getColor().a = 0.4f;
        c.setActor(gameImage);
        rowTable = new Table();
        rowTable.add(c).grow();
        
        label = ui.createLabel(data.getGameName(gameType), UI.STYLE.BLACK_20_BOLD, true);
        label.setAlignment(Align.center);
        rowTable.row();
        rowTable.add(label).growX();

        if (varsData != null) {
            Array<String> labels = new Array<String>();
            for (int i = 0; i < varsData.size; i++) {
                JsonValue var = varsData.get(i);
                String val;
                // A multi-valued option is summarized by its first entry only.
                if (var.isArray()) {
                    val = var.get(0).asString();
                } else {
                    val = var.asString();
                }
                // Looks up the display text under the labels key first and falls back to the opts
                // key when that gives an empty string, so an option named size with value 4 tries
                // game.<type>.vars.size.labels.4 and then game.<type>.vars.size.opts.4.
                String result = data.getString("game." + gameType + ".vars." + var.name + ".labels." + val);
                if (result.isEmpty()) {
                    result = data.getString("game." + gameType + ".vars." + var.name + ".opts." + val);
                }
                // A text of "-" marks an option that should not be listed.
                if (!result.equals("-")) {
                    labels.add(result);
                }
            }
            if (!labels.isEmpty()) {
                rowTable.row();
                // Joins the texts into one lowercase line, so Hard and Timed become "hard, timed".
                label = ui.createLabel(labels.toString(", ").toLowerCase(), UI.STYLE.BLACK_10, true);
                label.setAlignment(Align.center);
                rowTable.add(label).growX();
            }
        }

        // Growing empty containers above and below the game block share the spare height, so the
        // block stays vertically centered.
        content.add(new Container()).grow();
        content.row();

        content.add(rowTable).grow();
        content.row();

        content.add(new Container()).grow();
        content.row();

        label = ui.createLabel(data.getString("share.desc"), UI.STYLE.BLACK, true);
        label.setAlignment(Align.center);
        content.add(label).growX().space(UI.MARGIN).spaceTop(0.0f).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        content.row();

        // One drawable serves as the background of both the code box and the example message box.
        RoundedRectangle bgDrawable = new RoundedRectangle(data.atlas);
        bgDrawable.setColor(1.0f, 1.0f, 1.0f, Header.CLOSED_ALPHA);

        c = new Container();
        c.background(bgDrawable);
        label = ui.createLabel(code, UI.STYLE.BLACK_40, false);
        label.setAlignment(Align.center);
        c.setActor(label);
        c.padLeft(UI.MARGIN * 2.0f).padRight(UI.MARGIN * 2.0f);
 
        content.add(c).space(UI.MARGIN).spaceTop(0.0f);

        content.row();

        label = ui.createLabel(data.getString("share.desc2"), UI.STYLE.BLACK, true);
        label.setAlignment(Align.center);
        content.add(label).growX().space(UI.MARGIN).spaceTop(0.0f).padLeft(UI.MARGIN).padRight(UI.MARGIN);

        content.row();

        // This spacer grows to push the example message, flags and button to the bottom of the
        // screen.
        content.add(new Container()).grow().padBottom(UI.MARGIN);
        content.row();

        Table shareTable = new Table();
        shareTable.pad(UI.MARGIN);
        shareTable.background(bgDrawable);

        label = ui.createLabel(data.getString("share.share_example"), UI.STYLE.BLACK_17_BOLD, true);
        label.setAlignment(Align.center);
        shareTable.add(label).grow().padBottom(UI.MARGIN * 0.5f);
        shareTable.row();
        // Starts empty and is filled by the updateContent call at the end of init.
        contentLabel = ui.createLabel("", UI.STYLE.BLACK_15, true);
        contentLabel.setAlignment(Align.center);
        shareTable.add(contentLabel).grow().padBottom(UI.MARGIN * 0.5f);

        table.add(shareTable).expandX().fill().padBottom(UI.MARGIN);

        table.row();

        Table itemsTable = new Table();

        final Image en = new Image(data.atlas.findRegion("en"));
        final Image nl = new Image(data.atlas.findRegion("nl"));
        // The flag of the language that is not active starts at 0.25 alpha, the same value the
        // listeners tween to when deselecting it.
        if (data.lan == Data.LANGUAGE.NL) {
            en.getColor().a = 0.25f;
        } else {
            nl.getColor().a = 0.25f;
        }

        final Container langEn = new Container();
        langEn.setTouchable(Touchable.enabled);
        // Square touch area equal to the text height plus four margins.
        langEn.prefSize(ui.textHeight("X", UI.STYLE.WHITE_15) + UI.MARGIN * 4.0f);
        en.setScaling(Scaling.fit);
        langEn.setActor(en);
        itemsTable.add(langEn).space(UI.MARGIN);
        langEn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(langEn, true);
                contentLan = Data.LANGUAGE.EN;
                updateContent(contentLan, gameType);
                // Any running tween on each flag is killed before a new one starts, so rapid taps
                // cannot leave two fades competing on the same image.
                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(1.0f).start(tweens);
            }
        });

        final Container langNl = new Container();
        langNl.setTouchable(Touchable.enabled);
        langNl.prefSize(ui.textHeight("X", UI.STYLE.WHITE_15) + UI.MARGIN * 4.0f);
        nl.setScaling(Scaling.fit);
        langNl.setActor(nl);
        itemsTable.add(langNl).space(UI.MARGIN);
        langNl.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(langNl, true);
                contentLan = Data.LANGUAGE.NL;
                updateContent(contentLan, gameType);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(1.0f).start(tweens);
            }
        });

        shareBtn = ui.createTextButton(data.getString("share.share_btn"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(shareBtn, true, new Util.Callback() {
                    @Override
                    public void callback() {
                        // The share call is deferred through postRunnable until the press
                        // animation finishes.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The area passed to the share call is a strip as wide as the app
                                // and as tall as the button; with an app height of 800, a button
                                // height of 60 and a margin of 20 its y is 720.
                                int areaX = 0;
                                int areaY = Math.round(UI.getAppHeight() - shareBtn.getHeight() - UI.MARGIN);
                                int areaW = Math.round(UI.getAppWidth());
                                int areaH = Math.round(shareBtn.getHeight());
                                main.getFirebase().share(shareText, errorCallback, areaX, areaY, areaW, areaH);
                            }
                        });
                    }
                });
            }
        });
        itemsTable.add(shareBtn).expandX().fill();

        table.add(itemsTable).fill();

        content.row();

        content.add(table).growX();

        // Add the screen root element to the stage
        stage.addActor(content);

        // The example message first appears in the app's current language.
        contentLan = data.lan;

        // This runs after contentLabel exists, because updateContent writes into it.
        updateContent(contentLan, gameType);
    }

    /**
     * Loads the language file for the requested language, such as lan_nl.json for NL, and fills
     * the placeholders from it. An empty gameId uses the random-game template with %2 as the share
     * URL and %3 as the code. Any other gameId uses the game template, which also puts the game
     * title in %1. Any exception is swallowed, so shareText and the label keep their previous
     * values.
     */
    private void updateContent(Data.LANGUAGE language, String gameId) {
        try {
            JsonValue data = this.data.assets.get("lan_" + language.toString().toLowerCase() + ".json", JsonValue.class);
            if (gameId.isEmpty()) {
                shareText = this.data.getString("share.share_content_random", data).replace("%2", this.data.getString("share.share_url", data)).replace("%3", code);
            } else {
                shareText = this.data.getString("share.share_content_game", data).replace("%1", this.data.getString("game." + gameId + ".title", data)).replace("%2", this.data.getString("share.share_url", data)).replace("%3", code);
            }
            contentLabel.setText(shareText);
        } catch (Exception e) {

        }
    }

    @Override
    public void setPosition(float x, float y) {
        // Only the root table moves, and every widget of the screen lives inside it.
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
    public void resize(float width, float height, boolean changed) {
        // The root table fills the given area, and its grow cells spread the extra space.
        content.setSize(width, height);
    }

    @Override
    public void dispose() {
        // Removes the root table from the stage.
        content.remove();
    }
}
