/*
 * Builds the scrollable settings panel as a vertical stack of section tables: language,
 * appearance, accessibility, notifications, challenges, chat, account and a delete-account strip.
 * Each control reads its starting state from data.settings, with the key missing treated as on or
 * off per control, and writes every change back through data.updateSetting, often also pushing it
 * into UI's shared static colours. The colour swatches share one ColorPicker: touchDown binds and
 * shows it, touchDragged feeds it the drag point, and touchUp hides it and persists the result if
 * isChanged(). Every LanLabel goes into labels so setLanguage can retranslate them, and every
 * SlideButton goes into slideBtns so they can be recoloured when the positive, neutral or negative
 * colours change.
 */
package com.talvemex.gamefunnel.panel;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.Main;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.Util.Callback;
import com.talvemex.gamefunnel.widget.ColorPicker;
import com.talvemex.gamefunnel.widget.DoubleRoundedRectangle;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.LanLabel;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

import java.util.ArrayList;

public class Settings extends Panel {

    /**
     * Pairs of gradient colours offered as presets. The constructor parses each hex string with
     * Color.valueOf once, when COLOR_SCHEMES is built at class load, so a badly formed entry fails
     * then rather than when its button is pressed.
     */
    public static class ColorScheme {
        public Color top;
        public Color bottom;
        public Color button;

        public ColorScheme(String top, String bottom, String button) {
            this.top = Color.valueOf(top);
            this.bottom = Color.valueOf(bottom);
            this.button = Color.valueOf(button);
        }
    }

    /**
     * Preset list shown in the appearance section; the constructor makes one button per entry in
     * this order, so adding or removing an entry changes the preset buttons with no other edit. In
     * every entry the third string equals the first, and createColorButton reads only top and
     * bottom.
     */
    public static ColorScheme[] COLOR_SCHEMES = {
            new ColorScheme("#f26b57", "#3f4c6b", "#f26b57"),
            new ColorScheme("#fe8c8a", "#291d8b", "#fe8c8a"),
            new ColorScheme("#fe5356", "#39002c", "#fe5356"),
            new ColorScheme("#f54d93", "#291881", "#f54d93"),
            new ColorScheme("#0581ba", "#c6362d", "#0581ba"),
            new ColorScheme("#03688f", "#1f2a3b", "#03688f"),
            new ColorScheme("#00969b", "#0b3f81", "#00969b"),
            new ColorScheme("#dedd7a", "#0d662a", "#dedd7a"),
            new ColorScheme("#f3d16f", "#b7401f", "#f3d16f"),
            new ColorScheme("#bfbfbf", "#383838", "#bfbfbf"),
            new ColorScheme("#fc8f6b", "#39002c", "#fc8f6b"),
            new ColorScheme("#904e95", "#e96443", "#904e95"),
            new ColorScheme("#485563", "#29323c", "#485563"),
            new ColorScheme("#A43931", "#1D4350", "#A43931"),
            new ColorScheme("#373B44", "#73C8A9", "#373B44"),
            new ColorScheme("#7e76c1", "#dc3b3b", "#7e76c1"),
            new ColorScheme("#C5A028", "#e4ca66", "#C5A028"),
            new ColorScheme("#BE5869", "#403A3E", "#BE5869"),
            new ColorScheme("#304352", "#d7d2cc", "#304352"),
            new ColorScheme("#F1F2B5", "#135058", "#F1F2B5")
    };

    /**
     * Kept as a field, like nl, because setLanguage resets both flags' alpha after construction,
     * outside the constructor's local scope.
     */
    private Container<Image> en;
    private Container<Image> nl;
    /**
     * Every translated label built by this panel, section titles from createSection included;
     * setLanguage walks this list, so a label left out of it keeps its old language.
     */
    private ArrayList<LanLabel> labels;

    /**
     * One container per game colour, in the same index order as UI.COLORS; the game-colour touchUp
     * and the revert action both look buttons up by position, so this order must match UI.COLORS.
     */
    private Array<Container<Button>> gameColorBtns;
    /**
     * One picker shared by every colour swatch in the panel; whichever swatch was touched last is
     * written into its button field, and its shown flag stops a second touch from rebinding it
     * mid-gesture.
     */
    private ColorPicker colorPicker;
    /**
     * Every SlideButton in the panel, whether made by createButton or built directly for a section
     * header; all are told to updateColor when the positive, neutral or negative colour changes or
     * is reverted.
     */
    private ArrayList<SlideButton> slideBtns;

    /**
     * Builds every section in display order, adding each finished table to this panel and calling
     * row() so the next one stacks beneath it. Listeners capture ui, data and tweens, hence the
     * final parameters.
     */
    public Settings(final UI ui, final Data data, final TweenManager tweens) {
        super(ui, data, null, null);

        // Swatch and flag size both come from the header's closed height less its icon margin on
        // both sides; for a closed height of 60 and margin 10 that is 40. The arrow-button cell
        // width is then 1.25 of that (50), and its height is two lines of BLACK_15 text.
        float buttonHeight = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
        float labelHeight = ui.textHeight("X", UI.STYLE.BLACK_15) * 2;
        float colorButtonHeight = Header.CLOSED_HEIGHT - Header.ICON_MARGIN * 2;
        float labelWidth = colorButtonHeight * (float)1.25;

        this.gameColorBtns = new Array<Container<Button>>(UI.DEFAULT_COLORS.length);
        this.colorPicker = new ColorPicker(ui, data, tweens);
        this.labels = new ArrayList<>();
        this.slideBtns = new ArrayList<>();

        // One drawable shared by every section background, the delete strip included, so changing
        // its colour or radius changes them all. The black tint at 0.05 alpha gives a faint shade.
        RoundedRectangle sectionBg = new RoundedRectangle(data.atlas);
        sectionBg.setColor(0, 0, 0, 0.05f);

        // Language
        Table languageTable = createSection(ui, "setting.language", "", sectionBg, null, 0);

        // setTransform(true) makes the container's own scale and rotation apply when it draws its
        // image, which a plain non-transform group ignores.
        this.en = new Container<Image>();
        this.en.setActor(new Image(data.atlas.findRegion("en")));
        this.en.prefSize(buttonHeight, buttonHeight);
        this.en.setTransform(true);

        this.nl = new Container<Image>();
        this.nl.setActor(new Image(data.atlas.findRegion("nl")));
        this.nl.prefSize(buttonHeight, buttonHeight);
        this.nl.setTransform(true);

        // The flag for the language not in use starts dimmed to 0.25 alpha, the same values
        // setLanguage assigns later.
        if (data.lan == Data.LANGUAGE.NL) {
            this.en.getColor().a = 0.25f;
        } else {
            this.nl.getColor().a = 0.25f;
        }

        // Switches to Dutch: applies the language, persists it, records it as the clicked choice,
        // then refreshes the header's height and scroll after the text change. Running tweens on
        // both flags are killed before new ones start, so quick repeated clicks leave only the
        // latest pair, which moves the chosen flag to 1 and the other to 0.25 over 0.1 s.
        this.nl.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                data.setLanguage(Data.LANGUAGE.NL);
                data.updateSetting("language", Data.LANGUAGE.NL.toString(), true);
                data.clickedLan = Data.LANGUAGE.NL;

                ui.getHeader().updateHeight();
                ui.getHeader().scrollToTop();

                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(1).start(tweens);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(0.25f).start(tweens);
                ui.animateButton(nl);
            }
        });
        // Mirror of the Dutch handler with the roles swapped: stores EN and tweens en toward 1 and
        // nl toward 0.25.
        this.en.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                data.setLanguage(Data.LANGUAGE.EN);
                data.updateSetting("language", Data.LANGUAGE.EN.toString(), true);
                data.clickedLan = Data.LANGUAGE.EN;

                ui.getHeader().updateHeight();
                ui.getHeader().scrollToTop();

                tweens.killTarget(nl);
                Tween.to(nl, 10, 0.1f).target(0.25f).start(tweens);
                tweens.killTarget(en);
                Tween.to(en, 10, 0.1f).target(1).start(tweens);
                ui.animateButton(en);
            }
        });

        // English is added before Dutch and the group hugs the right edge, so the two flags sit
        // side by side at the right of the title row.
        HorizontalGroup languageButtons = new HorizontalGroup();
        languageButtons.space(UI.MARGIN);
        languageButtons.rowRight().right();
        languageButtons.addActor(this.en);
        languageButtons.addActor(this.nl);

        languageTable.add(languageButtons).expand().align(Align.right).padLeft(UI.MARGIN);

        add(languageTable).expandX().fill().space(UI.MARGIN);
        row();

        // Appearance
        Table appearanceTable = createSection(ui, "setting.appearance.title", "", sectionBg, null, UI.MARGIN * 0.5f);
        appearanceTable.row();

        // Holds two collapsible sections in addSection order: index 0 is the pattern row and index
        // 1 the animation row. The pattern toggle collapses index 1, so reordering the addSection
        // calls would break that link.
        final Expandable2 patternSettings = new Expandable2(tweens);
        patternSettings.pad(0);

        Table patternTable = new Table();
        JsonValue settingPatternJson = Util.getPathJsonValue("pattern", data.settings);
        // A missing "pattern" key counts as enabled; only an explicit false turns it off. The same
        // default applies to animation, notifications, challenges, chat, the per-event
        // notification toggles and chat autoshow.
        boolean patternEnabled = settingPatternJson == null || settingPatternJson.asBoolean();

        // Built directly rather than through createButton because its click also collapses or
        // expands the animation section; it is therefore registered in slideBtns by hand.
        final SlideButton patternButton = new SlideButton(data, tweens, patternEnabled);
        slideBtns.add(patternButton);
        patternButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Persists the toggle's current state, applies settings straight away, then hides
                // the animation row when patterns are off and shows it when they are on.
                final boolean enabled = patternButton.getEnabled();
                data.updateSetting("pattern", enabled, true);
                data.applySettings();

                if (!enabled) {
                    patternSettings.collapseSection(1);
                } else {
                    patternSettings.expandSection(1);
                }
            }
        });

        LanLabel lanLabelPattern = ui.createLanLabel("setting.appearance.pattern", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelPattern);

        patternTable.add(lanLabelPattern).expand().align(Align.left);
        patternTable.add(patternButton).padLeft(UI.MARGIN);
        patternTable.row();

        LanLabel lanLabelPatternText = ui.createLanLabel("setting.appearance.pattern_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelPatternText);

        patternTable.add(lanLabelPatternText).expand().fillX().align(Align.left);

        // The pattern row is added expanded; only the animation row's starting state depends on
        // the pattern toggle.
        patternSettings.addSection(patternTable, false, 0);

        Table animationTable = new Table();
        JsonValue settingAnimationJson = Util.getPathJsonValue("animation", data.settings);
        boolean animationEnabled = settingAnimationJson == null || settingAnimationJson.asBoolean();

        // createButton persists "animation" on click and, because that key is in its list, also
        // calls data.applySettings.
        final SlideButton animationButton = createButton("animation", data, tweens, animationEnabled);

        LanLabel lanLabelAnimation = ui.createLanLabel("setting.appearance.animation", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelAnimation);

        animationTable.add(lanLabelAnimation).expand().align(Align.left);
        animationTable.add(animationButton).padLeft(UI.MARGIN);
        animationTable.row();

        LanLabel lanLabelAnimationText = ui.createLanLabel("setting.appearance.animation_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelAnimationText);

        animationTable.add(lanLabelAnimationText).expand().fillX().align(Align.left);

        // The animation row starts collapsed when patterns start disabled, matching what the
        // pattern click handler would do.
        patternSettings.addSection(animationTable, !patternButton.getEnabled(), 0);

        appearanceTable.add(patternSettings).colspan(2).grow();
        appearanceTable.row();

        // Each swatch has its own drawable and style using that drawable for all four states, so
        // pressing or hovering does not change its look; the visible colour comes from the
        // button's own colour set by setColor.
        final RoundedRectangle colorTopBg = new RoundedRectangle(data.atlas);
        colorTopBg.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle colorTopStyle = new ButtonStyle();
        colorTopStyle.over = colorTopBg;
        colorTopStyle.checked = colorTopBg;
        colorTopStyle.down = colorTopBg;
        colorTopStyle.up = colorTopBg;

        // Starts from the stored top colour; the picker and the preset buttons later change this
        // button's colour in place.
        final Button topColor = new Button(colorTopStyle);
        topColor.setColor(data.getTopColor());

        LanLabel lanLabelTopColor = ui.createLanLabel("setting.appearance.color_top", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelTopColor);

        appearanceTable.add(lanLabelTopColor).expand().align(Align.left);
        appearanceTable.add(topColor).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        appearanceTable.row();

        LanLabel lanLabelTopColorText = ui.createLanLabel("setting.appearance.color_top_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelTopColorText);

        appearanceTable.add(lanLabelTopColorText).expand().fillX().align(Align.left);
        appearanceTable.row();

        final RoundedRectangle colorBottomBg = new RoundedRectangle(data.atlas);
        colorBottomBg.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle colorBottomStyle = new ButtonStyle();
        colorBottomStyle.over = colorBottomBg;
        colorBottomStyle.checked = colorBottomBg;
        colorBottomStyle.down = colorBottomBg;
        colorBottomStyle.up = colorBottomBg;

        final Button bottomColor = new Button(colorBottomStyle);
        bottomColor.setColor(data.getBottomColor());

        // touchDown returns true so this listener also gets the drag and release of the same
        // touch. If the picker is already open it returns at once without rebinding, and that
        // touch's release still hides the picker. Otherwise it binds the picker to this swatch,
        // left-aligned, shows it and stops the event so ancestor listeners do not handle the
        // gesture too.
        topColor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(topColor, true);

                colorPicker.button = topColor;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    ui.setColor(topColor.getColor(), bottomColor.getColor());
                    data.updateSetting("colorTop", colorPicker.getColorString(), true);
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        });

        // Same gesture as the top swatch, but it binds bottomColor and stores "colorBottom"; the
        // UI still gets both colours so the gradient stays consistent.
        InputListener bottomColorListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(bottomColor, true);

                colorPicker.button = bottomColor;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    ui.setColor(topColor.getColor(), bottomColor.getColor());
                    data.updateSetting("colorBottom", colorPicker.getColorString(), true);
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        };
        bottomColor.addListener(bottomColorListener);

        LanLabel lanLabelBottomColor = ui.createLanLabel("setting.appearance.color_bottom", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelBottomColor);

        appearanceTable.add(lanLabelBottomColor).expand().align(Align.left);
        appearanceTable.add(bottomColor).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        appearanceTable.row();

        LanLabel lanLabelBottomColorText = ui.createLanLabel("setting.appearance.color_bottom_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelBottomColorText);

        appearanceTable.add(lanLabelBottomColorText).expand().fillX().align(Align.left);
        appearanceTable.row();

        // Swap arrow drawn as black at 0.1 alpha; the container is made touchable so taps on it
        // reach the listener.
        final Container<Image> swapColorButton = new Container<Image>();

        Image imgSwapColor = new Image(data.atlas.findRegion("swap"));
        imgSwapColor.setScaling(Scaling.fit);
        imgSwapColor.setColor(0, 0, 0, 0.1f);

        swapColorButton.setActor(imgSwapColor);
        swapColorButton.setTouchable(Touchable.enabled);

        // Shared by the arrow and both of its labels, so any of the three swaps the colours. The
        // old colours are copied first because getColor returns the live object that setColor then
        // overwrites. With top A and bottom B, it stores colorTop B and colorBottom A, sets the
        // swatches to B and A, and calls ui.setColor(B, A).
        ClickListener swapColorListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Color prevColorTop = new Color(topColor.getColor());
                Color prevColorBottom = new Color(bottomColor.getColor());

                data.updateSetting("colorTop", prevColorBottom.toString(), true);
                data.updateSetting("colorBottom", prevColorTop.toString(), true);

                if (topColor != null) {
                    topColor.setColor(prevColorBottom);
                    ui.animateButton(topColor, true);
                }
                if (bottomColor != null) {
                    bottomColor.setColor(prevColorTop);
                    ui.animateButton(bottomColor, true);
                }

                ui.setColor(prevColorBottom, prevColorTop);

                ui.animateButton(imgSwapColor);
            }
        };

        swapColorButton.addListener(swapColorListener);

        LanLabel lanLabelSwapColor = ui.createLanLabel("setting.appearance.color_swap", false, UI.STYLE.BLACK_15_BOLD);
        // Labels are made touchable so tapping the text also triggers the swap; the description
        // label below gets the same treatment.
        lanLabelSwapColor.setTouchable(Touchable.enabled);
        lanLabelSwapColor.addListener(swapColorListener);
        this.labels.add(lanLabelSwapColor);

        appearanceTable.add(lanLabelSwapColor).expand().fillX().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        appearanceTable.add(swapColorButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).center().spaceTop(UI.MARGIN * 0.5f);
        appearanceTable.row();

        LanLabel lanLabelSwapColorText = ui.createLanLabel("setting.appearance.color_swap_desc", false, UI.STYLE.BLACK_15, true);
        lanLabelSwapColorText.setTouchable(Touchable.enabled);
        lanLabelSwapColorText.addListener(swapColorListener);
        this.labels.add(lanLabelSwapColorText);

        appearanceTable.add(lanLabelSwapColorText).expand().fillX().align(Align.left);
        appearanceTable.row();

        // Color Schemes
        Table colorSchemeTable = new Table();

        LanLabel lanLabelPresets = ui.createLanLabel("setting.appearance.color_presets", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelPresets);

        colorSchemeTable.add(lanLabelPresets).align(Align.topLeft);
        colorSchemeTable.row();

        LanLabel lanLabelPresetsText = ui.createLanLabel("setting.appearance.color_presets_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelPresetsText);

        colorSchemeTable.add(lanLabelPresetsText).expand().fillX().align(Align.left);

        HorizontalGroup colorSchemeGroup = new HorizontalGroup();
        // Wrapping lets the preset swatches flow onto extra rows when the panel is narrow;
        // wrapSpace sets the gap between rows and space the gap within a row.
        colorSchemeGroup.wrap(true).wrapSpace(UI.MARGIN).space(UI.MARGIN).expand().fill().center();

        final int SCHEME_LENGTH = COLOR_SCHEMES.length;

        // Each preset button receives the top and bottom swatches so choosing a preset also
        // recolours them.
        for (int i = 0; i < SCHEME_LENGTH; i++) {
            Container<Button> colorSchemeButton = createColorButton(ui, data, i, colorButtonHeight, topColor, bottomColor);
            colorSchemeGroup.addActor(colorSchemeButton);
        }

        colorSchemeTable.row();
        colorSchemeTable.add(colorSchemeGroup).expand().fill().padTop(UI.MARGIN).center();

        // The preset block spans both columns of the appearance table and leaves a full margin
        // beneath it.
        appearanceTable.add(colorSchemeTable).expand().fill().align(Align.left).spaceTop(UI.MARGIN * 0.5f).spaceBottom(UI.MARGIN).colspan(2);

        add(appearanceTable).expandX().fill().space(UI.MARGIN);
        row();

        // Accessibility
        Table accessibilityTable = createSection(ui, "setting.accessibility.title", "setting.accessibility.desc", sectionBg, null, UI.MARGIN * 0.25f);
        accessibilityTable.row();

        final RoundedRectangle correctBgColor = new RoundedRectangle(data.atlas);
        correctBgColor.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle correctBgColorStyle = new ButtonStyle();
        correctBgColorStyle.over = correctBgColor;
        correctBgColorStyle.checked = correctBgColor;
        correctBgColorStyle.down = correctBgColor;
        correctBgColorStyle.up = correctBgColor;

        // Starts from the live UI.COLOR_ENABLED rather than a stored string, so it reflects the
        // colour already applied at startup.
        final Button correctColor = new Button(correctBgColorStyle);
        correctColor.setColor(UI.COLOR_ENABLED);
        // Same picker gesture as the gradient swatches. On a changed release it stores
        // "colorPositive", copies the result into the shared UI.COLOR_ENABLED with set so every
        // holder of that instance sees it, then recolours all slide buttons, which draw with these
        // shared colours.
        correctColor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(correctColor, true);

                colorPicker.button = correctColor;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    data.updateSetting("colorPositive", colorPicker.getColorString(), true);
                    UI.COLOR_ENABLED.set(correctColor.getColor());

                    for (SlideButton btn : slideBtns) {
                        btn.updateColor();
                    }
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        });

        LanLabel lanLabelCorrectColor = ui.createLanLabel("setting.accessibility.color_correct", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelCorrectColor);

        accessibilityTable.add(lanLabelCorrectColor).expand().align(Align.left);
        accessibilityTable.add(correctColor).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelCorrectColorText = ui.createLanLabel("setting.accessibility.color_correct_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelCorrectColorText);

        accessibilityTable.add(lanLabelCorrectColorText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        final RoundedRectangle neutralBgColor = new RoundedRectangle(data.atlas);
        neutralBgColor.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle neutralBgColorStyle = new ButtonStyle();
        neutralBgColorStyle.over = neutralBgColor;
        neutralBgColorStyle.checked = neutralBgColor;
        neutralBgColorStyle.down = neutralBgColor;
        neutralBgColorStyle.up = neutralBgColor;

        // Same flow as the positive swatch, but it stores "colorNeutral" and updates
        // UI.COLOR_NEUTRAL.
        final Button neutralColor = new Button(neutralBgColorStyle);
        neutralColor.setColor(UI.COLOR_NEUTRAL);
        neutralColor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(neutralColor, true);

                colorPicker.button = neutralColor;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    data.updateSetting("colorNeutral", colorPicker.getColorString(), true);
                    UI.COLOR_NEUTRAL.set(neutralColor.getColor());

                    for (SlideButton btn : slideBtns) {
                        btn.updateColor();
                    }
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        });

        LanLabel lanLabelNeutralColor = ui.createLanLabel("setting.accessibility.color_neutral", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNeutralColor);

        accessibilityTable.add(lanLabelNeutralColor).expand().align(Align.left);
        accessibilityTable.add(neutralColor).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelNeutralColorText = ui.createLanLabel("setting.accessibility.color_neutral_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNeutralColorText);

        accessibilityTable.add(lanLabelNeutralColorText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        final RoundedRectangle incorrectBgColor = new RoundedRectangle(data.atlas);
        incorrectBgColor.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle incorrectBgColorStyle = new ButtonStyle();
        incorrectBgColorStyle.over = incorrectBgColor;
        incorrectBgColorStyle.checked = incorrectBgColor;
        incorrectBgColorStyle.down = incorrectBgColor;
        incorrectBgColorStyle.up = incorrectBgColor;

        // Same flow again, storing "colorNegative" and updating UI.COLOR_DISABLED.
        final Button incorrectColor = new Button(incorrectBgColorStyle);
        incorrectColor.setColor(UI.COLOR_DISABLED);
        incorrectColor.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(incorrectColor, true);

                colorPicker.button = incorrectColor;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    data.updateSetting("colorNegative", colorPicker.getColorString(), true);
                    UI.COLOR_DISABLED.set(incorrectColor.getColor());

                    for (SlideButton btn : slideBtns) {
                        btn.updateColor();
                    }
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        });

        LanLabel lanLabelIncorrectColor = ui.createLanLabel("setting.accessibility.color_incorrect", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelIncorrectColor);

        accessibilityTable.add(lanLabelIncorrectColor).expand().align(Align.left);
        accessibilityTable.add(incorrectColor).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelIncorrectColorText = ui.createLanLabel("setting.accessibility.color_incorrect_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelIncorrectColorText);

        accessibilityTable.add(lanLabelIncorrectColorText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        final RoundedRectangle player1BgColor = new RoundedRectangle(data.atlas);
        player1BgColor.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle player1BgColorStyle = new ButtonStyle();
        player1BgColorStyle.over = player1BgColor;
        player1BgColorStyle.checked = player1BgColor;
        player1BgColorStyle.down = player1BgColor;
        player1BgColorStyle.up = player1BgColor;

        final Button player1Color = new Button(player1BgColorStyle);
        player1Color.setColor(UI.COLOR_PLAYER1);

        // Overlay glyph centred on the swatch at 60% of its height, width scaled by the region's
        // aspect ratio. For a 30×40 region and a 40-unit swatch the glyph is 18×24 at (11, 8). It
        // is untouchable so touches pass through to the button under it, and its colour is derived
        // from the swatch colour with Util.getBWColor.
        final Image player1ColorChar = new Image(data.atlas.findRegion("char_G"));
        float charWidth = player1ColorChar.getWidth();
        float charHeight = player1ColorChar.getHeight();
        player1ColorChar.setColor(Util.getBWColor(player1Color.getColor()));
        player1ColorChar.setSize(colorButtonHeight * 0.6f * (charWidth / charHeight), colorButtonHeight * 0.6f);
        player1ColorChar.setPosition((colorButtonHeight - player1ColorChar.getWidth()) * 0.5f, (colorButtonHeight - player1ColorChar.getHeight()) * 0.5f);
        player1ColorChar.setTouchable(Touchable.disabled);

        // A bare Group does no layout, so the button is given an explicit size while the table
        // cell sizes the group. touchDown animates the whole group so glyph and swatch move
        // together.
        final Group player1Group = new Group();
        player1Color.setSize(colorButtonHeight, colorButtonHeight);
        // Like the other swatches, but it stores "colorPlayer1" into UI.COLOR_PLAYER1, and the
        // glyph colour is recomputed on every drag as well as on release so it keeps up with the
        // swatch during the gesture.
        player1Color.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(player1Group, true);

                colorPicker.button = player1Color;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    data.updateSetting("colorPlayer1", colorPicker.getColorString(), true);
                    UI.COLOR_PLAYER1.set(player1Color.getColor());

                    player1ColorChar.setColor(Util.getBWColor(player1Color.getColor()));
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
                player1ColorChar.setColor(Util.getBWColor(player1Color.getColor()));
            }
        });

        // Button first, glyph second, so the glyph draws on top.
        player1Group.addActor(player1Color);
        player1Group.addActor(player1ColorChar);

        LanLabel lanLabelPlayer1Color = ui.createLanLabel("setting.accessibility.color_player1", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelPlayer1Color);

        accessibilityTable.add(lanLabelPlayer1Color).expand().align(Align.left);
        accessibilityTable.add(player1Group).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelPlayer1ColorText = ui.createLanLabel("setting.accessibility.color_player1_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelPlayer1ColorText);

        accessibilityTable.add(lanLabelPlayer1ColorText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        final RoundedRectangle player2BgColor = new RoundedRectangle(data.atlas);
        player2BgColor.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle player2BgColorStyle = new ButtonStyle();
        player2BgColorStyle.over = player2BgColor;
        player2BgColorStyle.checked = player2BgColor;
        player2BgColorStyle.down = player2BgColor;
        player2BgColorStyle.up = player2BgColor;

        // Second player's swatch, built like the first: glyph sizing, centring and live
        // recolouring are identical, keyed to "colorPlayer2" and UI.COLOR_PLAYER2.
        final Button player2Color = new Button(player2BgColorStyle);
        player2Color.setColor(UI.COLOR_PLAYER2);

        final Image player2ColorChar = new Image(data.atlas.findRegion("char_G"));
        float player2CharWidth = player2ColorChar.getWidth();
        float player2CharHeight = player2ColorChar.getHeight();
        player2ColorChar.setColor(Util.getBWColor(player2Color.getColor()));
        player2ColorChar.setSize(colorButtonHeight * 0.6f * (player2CharWidth / player2CharHeight), colorButtonHeight * 0.6f);
        player2ColorChar.setPosition((colorButtonHeight - player2ColorChar.getWidth()) * 0.5f, (colorButtonHeight - player2ColorChar.getHeight()) * 0.5f);
        player2ColorChar.setTouchable(Touchable.disabled);

        final Group player2Group = new Group();
        player2Color.setSize(colorButtonHeight, colorButtonHeight);
        player2Color.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(player2Group, true);

                colorPicker.button = player2Color;
                colorPicker.align = Align.left;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                if (colorPicker.isChanged()) {
                    data.updateSetting("colorPlayer2", colorPicker.getColorString(), true);
                    UI.COLOR_PLAYER2.set(player2Color.getColor());

                    player2ColorChar.setColor(Util.getBWColor(player2Color.getColor()));
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
                player2ColorChar.setColor(Util.getBWColor(player2Color.getColor()));
            }
        });

        player2Group.addActor(player2Color);
        player2Group.addActor(player2ColorChar);

        LanLabel lanLabelPlayer2Color = ui.createLanLabel("setting.accessibility.color_player2", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelPlayer2Color);

        accessibilityTable.add(lanLabelPlayer2Color).expand().align(Align.left);
        accessibilityTable.add(player2Group).size(colorButtonHeight).fill().padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelPlayer2ColorText = ui.createLanLabel("setting.accessibility.color_player2_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelPlayer2ColorText);

        accessibilityTable.add(lanLabelPlayer2ColorText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        // Unlike most toggles here, a missing "colorFixed" key counts as off; only an explicit
        // true enables it. Challenge-with-friends, chat-with-friends and both opt-ins use the same
        // default.
        JsonValue settingColorFixedJson = Util.getPathJsonValue("colorFixed", data.settings);
        boolean colorFixedEnabled = settingColorFixedJson != null && settingColorFixedJson.asBoolean();

        LanLabel lanLabelFixedColors = ui.createLanLabel("setting.accessibility.color_fixed", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelFixedColors);

        accessibilityTable.add(lanLabelFixedColors).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        accessibilityTable.add(createButton("colorFixed", data, tweens, colorFixedEnabled)).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        accessibilityTable.row();

        LanLabel lanLabelFixedColorsText = ui.createLanLabel("setting.accessibility.color_fixed_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelFixedColorsText);

        accessibilityTable.add(lanLabelFixedColorsText).expand().fillX().align(Align.left);
        accessibilityTable.row();

        LanLabel lanLabelGameColors = ui.createLanLabel("setting.accessibility.color_support", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelGameColors);

        // Title and description of the game-colour block span both columns because the swatches
        // sit in their own full-width row below.
        accessibilityTable.add(lanLabelGameColors).expand().align(Align.left).colspan(2).spaceTop(UI.MARGIN * 0.5f);
        accessibilityTable.row();

        LanLabel lanLabelGameColorsText = ui.createLanLabel("setting.accessibility.color_support_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelGameColorsText);

        accessibilityTable.add(lanLabelGameColorsText).expand().fillX().align(Align.left).colspan(2);

        HorizontalGroup gameColorGroup = new HorizontalGroup();
        gameColorGroup.wrap(true).wrapSpace(UI.MARGIN).space(UI.MARGIN).expand().fill().center();

        // Loops to DEFAULT_COLORS.length but reads UI.COLORS[i], so UI.COLORS must have at least
        // as many entries. Buttons start from the current colours, not the defaults, and are
        // appended to gameColorBtns in index order.
        final int GAME_COLOR_LENGTH = UI.DEFAULT_COLORS.length;

        for (int i = 0; i < GAME_COLOR_LENGTH; i++) {
            Container<Button> gameColorButton = createGameColorButton(ui, data, colorButtonHeight, UI.COLORS[i]);
            gameColorGroup.addActor(gameColorButton);
            this.gameColorBtns.add(gameColorButton);
        }

        accessibilityTable.row();
        accessibilityTable.add(gameColorGroup).expand().fill().padTop(UI.MARGIN).padBottom(UI.MARGIN).colspan(2).center();
        accessibilityTable.row();

        final Container<Image> revertColorsButton = new Container<Image>();

        final Image imgRevertColor = new Image(data.atlas.findRegion("arrow_right_circle"));
        imgRevertColor.setScaling(Scaling.fit);
        imgRevertColor.setColor(0, 0, 0, 0.1f);

        revertColorsButton.setActor(imgRevertColor);
        revertColorsButton.setTouchable(Touchable.enabled);

        // Shared by the arrow and both revert labels. It only opens a confirmation; nothing is
        // reset until the confirm listener runs. Both listeners finish by collapsing the header
        // and, once that completes, expanding it again with the current screen's left title and
        // panel.
        ClickListener revertColorListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(imgRevertColor);
                ui.showConfirm(data.getString("setting.accessibility.colors_revert.title"), data.getString("setting.accessibility.colors_revert.message"), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Stored overrides are cleared as an empty array and empty strings before
                        // the live colours are reset to their defaults.
                        data.updateSetting("colorGame", new String[]{}, true);
                        data.updateSetting("colorPositive", "", true);
                        data.updateSetting("colorNeutral", "", true);
                        data.updateSetting("colorNegative", "", true);
                        data.updateSetting("colorPlayer1", "", true);
                        data.updateSetting("colorPlayer2", "", true);

                        final int DEFAULT_COLORS_LENGTH = UI.DEFAULT_COLORS.length;

                        // Resets each game swatch and its matching UI.COLORS entry in place with
                        // set, so holders of those instances keep valid references. The top and
                        // bottom gradient colours are not touched by the revert.
                        for (int i = 0; i < DEFAULT_COLORS_LENGTH; i++) {
                            gameColorBtns.get(i).getActor().setColor(UI.DEFAULT_COLORS[i]);
                            UI.COLORS[i].set(UI.DEFAULT_COLORS[i]);
                        }

                        UI.COLOR_ENABLED.set(UI.DEFAULT_COLOR_ENABLED);
                        UI.COLOR_DISABLED.set(UI.DEFAULT_COLOR_DISABLED);
                        UI.COLOR_NEUTRAL.set(UI.DEFAULT_COLOR_NEUTRAL);
                        UI.COLOR_PLAYER1.set(UI.DEFAULT_COLOR_PLAYER1);
                        UI.COLOR_PLAYER2.set(UI.DEFAULT_COLOR_PLAYER2);

                        // The accessibility swatches and player glyphs are reset to the defaults,
                        // then the slide buttons are recoloured to match the restored positive,
                        // neutral and negative colours.
                        correctColor.setColor(UI.DEFAULT_COLOR_ENABLED);
                        incorrectColor.setColor(UI.DEFAULT_COLOR_DISABLED);
                        neutralColor.setColor(UI.DEFAULT_COLOR_NEUTRAL);
                        player1Color.setColor(UI.DEFAULT_COLOR_PLAYER1);
                        player1ColorChar.setColor(Util.getBWColor(player1Color.getColor()));
                        player2Color.setColor(UI.DEFAULT_COLOR_PLAYER2);
                        player2ColorChar.setColor(Util.getBWColor(player2Color.getColor()));

                        for (SlideButton btn : slideBtns) {
                            btn.updateColor();
                        }

                        ui.getHeader().collapse(new Callback() {
                            @Override
                            public void callback() {
                                ui.getHeader().expandLeft(data.getString(ui.screen.leftTitle), ui.screen.leftPanel);
                            }
                        });
                    }
                }, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        ui.getHeader().collapse(new Callback() {
                            @Override
                            public void callback() {
                                ui.getHeader().expandLeft(data.getString(ui.screen.leftTitle), ui.screen.leftPanel);
                            }
                        });
                    }
                });
            }
        };
        revertColorsButton.addListener(revertColorListener);

        LanLabel lanLabelRevertColorText = ui.createLanLabel("setting.accessibility.colors_revert.title", false, UI.STYLE.BLACK_15_BOLD);
        lanLabelRevertColorText.setTouchable(Touchable.enabled);
        lanLabelRevertColorText.addListener(revertColorListener);
        this.labels.add(lanLabelRevertColorText);

        accessibilityTable.add(lanLabelRevertColorText).expand().fillX().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        accessibilityTable.add(revertColorsButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).spaceTop(UI.MARGIN * 0.5f).center();
        accessibilityTable.row();

        LanLabel lanLabelRevertColorDescText = ui.createLanLabel("setting.accessibility.colors_revert.desc", false, UI.STYLE.BLACK_15, true);
        lanLabelRevertColorDescText.setTouchable(Touchable.enabled);
        lanLabelRevertColorDescText.addListener(revertColorListener);
        this.labels.add(lanLabelRevertColorDescText);

        accessibilityTable.add(lanLabelRevertColorDescText).expand().fillX().align(Align.left);

        add(accessibilityTable).expandX().fill().space(UI.MARGIN);
        row();

        // Notifications
        JsonValue settingLEDJson = Util.getPathJsonValue("notifications.lights", data.settings);
        JsonValue settingSoundsJson = Util.getPathJsonValue("notifications.sound", data.settings);
        JsonValue settingGameStartJson = Util.getPathJsonValue("notifications.gameStart", data.settings);
        JsonValue settingGameTurnJson = Util.getPathJsonValue("notifications.gameTurn", data.settings);
        JsonValue settingGameEndJson = Util.getPathJsonValue("notifications.gameEnd", data.settings);
        JsonValue settingGameRemindJson = Util.getPathJsonValue("notifications.gameRemind", data.settings);
        JsonValue settingFriendAddJson = Util.getPathJsonValue("notifications.friendAdd", data.settings);
        JsonValue settingFriendAcceptJson = Util.getPathJsonValue("notifications.friendAccept", data.settings);
        JsonValue settingChallengeAcceptJson = Util.getPathJsonValue("notifications.challengeAccept", data.settings);

        Table notificationTable = new Table();

        // With SYSTEM_NOTIFICATION_SETTINGS set, one row that opens the system notification
        // settings replaces the LED and sound toggles. Otherwise the LED toggle appears only on
        // Android and the sound toggle everywhere; the per-event toggles below follow in both
        // cases.
        if (Main.SYSTEM_NOTIFICATION_SETTINGS) {
            final Container<Image> notificationsButton = new Container<Image>();

            final Image imgNotificationSystem = new Image(data.atlas.findRegion("arrow_right_circle"));
            imgNotificationSystem.setScaling(Scaling.fit);
            imgNotificationSystem.setColor(0, 0, 0, 0.1f);

            notificationsButton.setActor(imgNotificationSystem);
            notificationsButton.setTouchable(Touchable.enabled);

            // Unlike the other arrow rows, these labels are not made touchable here, so only the
            // listener registration is shared with the arrow.
            ClickListener notificationsListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ui.animateButton(imgNotificationSystem);
                    ui.getMain().getFirebase().openSystemNotificationSettings();
                }
            };
            notificationsButton.addListener(notificationsListener);

            final LanLabel lanLabelNotificationText = ui.createLanLabel("setting.notification.system_settings", false, UI.STYLE.BLACK_15_BOLD);
            this.labels.add(lanLabelNotificationText);
            lanLabelNotificationText.addListener(notificationsListener);

            notificationTable.add(lanLabelNotificationText).expand().fillX().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
            notificationTable.add(notificationsButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).spaceTop(UI.MARGIN * 0.5f).center();
            notificationTable.row();

            final LanLabel lanLabelNotificationDescText = ui.createLanLabel("setting.notification.system_settings_desc", false, UI.STYLE.BLACK_15, true);
            lanLabelNotificationDescText.addListener(notificationsListener);
            this.labels.add(lanLabelNotificationDescText);

            notificationTable.add(lanLabelNotificationDescText).expand().fillX().align(Align.left);
        } else {
            if (Gdx.app.getType() == Application.ApplicationType.Android) {
                final LanLabel lanLabelNotificationLED = ui.createLanLabel("setting.notification.led", false, UI.STYLE.BLACK_15_BOLD);
                this.labels.add(lanLabelNotificationLED);

                notificationTable.add(lanLabelNotificationLED).expand().align(Align.left);
                notificationTable.add(createButton("notifications.lights", data, tweens, settingLEDJson == null || settingLEDJson.asBoolean())).padLeft(UI.MARGIN);
                notificationTable.row();

                final LanLabel lanLabelNotificationLEDText = ui.createLanLabel("setting.notification.led_desc", false, UI.STYLE.BLACK_15, true);
                this.labels.add(lanLabelNotificationLEDText);

                notificationTable.add(lanLabelNotificationLEDText).expand().fillX().align(Align.left);
                notificationTable.row();
            }

            final LanLabel lanLabelNotificationSound = ui.createLanLabel("setting.notification.sound", false, UI.STYLE.BLACK_15_BOLD);
            this.labels.add(lanLabelNotificationSound);

            notificationTable.add(lanLabelNotificationSound).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
            notificationTable.add(createButton("notifications.sound", data, tweens, settingSoundsJson == null || settingSoundsJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
            notificationTable.row();

            final LanLabel lanLabelNotificationSoundText = ui.createLanLabel("setting.notification.sound_desc", false, UI.STYLE.BLACK_15, true);
            this.labels.add(lanLabelNotificationSoundText);

            notificationTable.add(lanLabelNotificationSoundText).expand().fillX().align(Align.left);
        }

        // Ends whichever branch's last row so the per-event toggles start on a fresh row.
        notificationTable.row();

        // Each per-event row pairs a bold label with a createButton toggle for its dotted
        // "notifications." key, followed by its description on the next row; the rows below repeat
        // that pattern for turn, end, remind, friend add, friend accept and challenge accept.
        final LanLabel lanLabelNotificationGameStart = ui.createLanLabel("setting.notification.game_start", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationGameStart);

        notificationTable.add(lanLabelNotificationGameStart).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.gameStart", data, tweens, settingGameStartJson == null || settingGameStartJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameStartText = ui.createLanLabel("setting.notification.game_start_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationGameStartText);

        notificationTable.add(lanLabelNotificationGameStartText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameTurn = ui.createLanLabel("setting.notification.game_turn", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationGameTurn);

        notificationTable.add(lanLabelNotificationGameTurn).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.gameTurn", data, tweens, settingGameTurnJson == null || settingGameTurnJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameTurnText = ui.createLanLabel("setting.notification.game_turn_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationGameTurnText);

        notificationTable.add(lanLabelNotificationGameTurnText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameEnd = ui.createLanLabel("setting.notification.game_end", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationGameEnd);

        notificationTable.add(lanLabelNotificationGameEnd).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.gameEnd", data, tweens, settingGameEndJson == null || settingGameEndJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameEndText = ui.createLanLabel("setting.notification.game_end_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationGameEndText);

        notificationTable.add(lanLabelNotificationGameEndText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameRemind = ui.createLanLabel("setting.notification.game_remind", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationGameRemind);

        notificationTable.add(lanLabelNotificationGameRemind).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.gameRemind", data, tweens, settingGameRemindJson == null || settingGameRemindJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationGameRemindText = ui.createLanLabel("setting.notification.game_remind_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationGameRemindText);

        notificationTable.add(lanLabelNotificationGameRemindText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationFriendAdd = ui.createLanLabel("setting.notification.friend_add", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationFriendAdd);

        notificationTable.add(lanLabelNotificationFriendAdd).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.friendAdd", data, tweens, settingFriendAddJson == null || settingFriendAddJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationFriendAddText = ui.createLanLabel("setting.notification.friend_add_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationFriendAddText);

        notificationTable.add(lanLabelNotificationFriendAddText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationFriendAccept = ui.createLanLabel("setting.notification.friend_accept", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationFriendAccept);

        notificationTable.add(lanLabelNotificationFriendAccept).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.friendAccept", data, tweens, settingFriendAcceptJson == null || settingFriendAcceptJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationFriendAcceptText = ui.createLanLabel("setting.notification.friend_accept_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationFriendAcceptText);

        notificationTable.add(lanLabelNotificationFriendAcceptText).expand().fillX().align(Align.left);
        notificationTable.row();

        final LanLabel lanLabelNotificationChallengeAccept = ui.createLanLabel("setting.notification.challenge_accept", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelNotificationChallengeAccept);

        notificationTable.add(lanLabelNotificationChallengeAccept).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        notificationTable.add(createButton("notifications.challengeAccept", data, tweens, settingChallengeAcceptJson == null || settingChallengeAcceptJson.asBoolean())).spaceTop(UI.MARGIN * 0.5f).padLeft(UI.MARGIN);
        notificationTable.row();

        final LanLabel lanLabelNotificationChallengeAcceptText = ui.createLanLabel("setting.notification.challenge_accept_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelNotificationChallengeAcceptText);

        notificationTable.add(lanLabelNotificationChallengeAcceptText).expand().fillX().align(Align.left);

        // Master notification switch. It is built before createSection because the section places
        // it beside the title, and it is registered in slideBtns by hand since it does not come
        // from createButton.
        JsonValue settingNotificationsJson = Util.getPathJsonValue("notifications.enabled", data.settings);
        boolean notificationsEnabled = settingNotificationsJson == null || settingNotificationsJson.asBoolean();

        final SlideButton notificationsEnabledButton = new SlideButton(data, tweens, notificationsEnabled);
        slideBtns.add(notificationsEnabledButton);

        Table notificationGeneralTable = createSection(ui, "setting.notification.title", "setting.notification.desc", sectionBg, notificationsEnabledButton, 0);
        notificationGeneralTable.row();

        // Shown only when data.permission is false at construction; the panel does not add or
        // remove it later. Its text is tinted with the negative colour current at that moment.
        if (!data.permission) {
            LanLabel lanLabelNoPermission = ui.createLanLabel("setting.notification.no_permission", false, UI.STYLE.WHITE_15, true);
            lanLabelNoPermission.setColor(UI.COLOR_DISABLED);
            this.labels.add(lanLabelNoPermission);

            notificationGeneralTable.add(lanLabelNoPermission).colspan(2).expand().fill().padBottom(UI.MARGIN * 0.5f);
            notificationGeneralTable.row();
        }

        // The whole notification table is one section at index 0, starting collapsed when
        // notifications are disabled.
        final Expandable2 notificationSettings = new Expandable2(tweens);
        notificationSettings.pad(0);
        notificationSettings.addSection(notificationTable, !notificationsEnabled, 0);

        // Persists the master switch and collapses or expands section 0 to match; the inner
        // toggles keep their own stored values either way.
        notificationsEnabledButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final boolean enabled = notificationsEnabledButton.getEnabled();
                data.updateSetting("notifications.enabled", enabled, true);

                if (!enabled) {
                    notificationSettings.collapseSection(0);
                } else {
                    notificationSettings.expandSection(0);
                }
            }
        });

        notificationGeneralTable.add(notificationSettings).colspan(2).grow();

        add(notificationGeneralTable).expandX().fill().space(UI.MARGIN);
        row();

        // Challenges
        JsonValue settingChallengeEnabledJson = Util.getPathJsonValue("challenge.enabled", data.settings);
        boolean challengeEnabled = settingChallengeEnabledJson == null || settingChallengeEnabledJson.asBoolean();

        final SlideButton challengeEnabledButton = new SlideButton(data, tweens, challengeEnabled);
        slideBtns.add(challengeEnabledButton);

        Table challengeGeneralTable = createSection(ui, "setting.challenge.title", "setting.challenge.desc", sectionBg, challengeEnabledButton, 0);

        JsonValue settingChallengeFriendsJson = Util.getPathJsonValue("challenge.friends", data.settings);
        boolean challengeFriendsEnabled = settingChallengeFriendsJson != null && settingChallengeFriendsJson.asBoolean();

        final Expandable2 challengeSettings = new Expandable2(tweens);
        challengeSettings.pad(0);

        Table challengeTable = new Table();
        final LanLabel lanLabelFriendsChallenge = ui.createLanLabel("setting.challenge.friends", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelFriendsChallenge);

        challengeTable.add(lanLabelFriendsChallenge).expand().align(Align.left);
        challengeTable.add(createButton("challenge.friends", data, tweens, challengeFriendsEnabled)).padLeft(UI.MARGIN);
        challengeTable.row();

        LanLabel lanLabelFriendsChallengeText = ui.createLanLabel("setting.challenge.friends_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelFriendsChallengeText);

        challengeTable.add(lanLabelFriendsChallengeText).expand().fillX().align(Align.left);
        challengeSettings.addSection(challengeTable, !challengeEnabled, 0);

        challengeGeneralTable.row();
        challengeGeneralTable.add(challengeSettings).colspan(2).grow();

        add(challengeGeneralTable).expandX().fill().space(UI.MARGIN);

        // The listener is attached after the table is placed; the order has no effect because it
        // only acts on clicks.
        challengeEnabledButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final boolean enabled = challengeEnabledButton.getEnabled();
                data.updateSetting("challenge.enabled", enabled, true);

                if (!enabled) {
                    challengeSettings.collapseSection(0);
                } else {
                    challengeSettings.expandSection(0);
                }
            }
        });

        row();

        // Chat
        JsonValue settingChatEnabledJson = Util.getPathJsonValue("chat.enabled", data.settings);
        boolean chatEnabled = settingChatEnabledJson == null || settingChatEnabledJson.asBoolean();

        final SlideButton chatEnabledButton = new SlideButton(data, tweens, chatEnabled);
        slideBtns.add(chatEnabledButton);

        Table chatGeneralTable = createSection(ui, "setting.chat.title", "setting.chat.desc", sectionBg, chatEnabledButton, 0);

        JsonValue settingChatAutoshowJson = Util.getPathJsonValue("chat.autoshow", data.settings);
        JsonValue settingChatFriendsJson = Util.getPathJsonValue("chat.friends", data.settings);

        final Expandable2 chatSettings = new Expandable2(tweens);
        chatSettings.pad(0);

        Table chatTable = new Table();
        final LanLabel lanLabelFriendsChat = ui.createLanLabel("setting.chat.friends", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelFriendsChat);

        chatTable.add(lanLabelFriendsChat).expand().align(Align.left);
        chatTable.add(createButton("chat.friends", data, tweens, settingChatFriendsJson != null && settingChatFriendsJson.asBoolean())).padLeft(UI.MARGIN);
        chatTable.row();

        LanLabel lanLabelFriendsChatText = ui.createLanLabel("setting.chat.friends_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelFriendsChatText);

        chatTable.add(lanLabelFriendsChatText).expand().fillX().align(Align.left);
        chatTable.row();

        LanLabel lanLabelAutoShowText = ui.createLanLabel("setting.chat.autoshow", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelAutoShowText);

        chatTable.add(lanLabelAutoShowText).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        chatTable.add(createButton("chat.autoshow", data, tweens, settingChatAutoshowJson == null || settingChatAutoshowJson.asBoolean())).padLeft(UI.MARGIN);
        chatTable.row();

        LanLabel lanLabelAutoShowTextText = ui.createLanLabel("setting.chat.autoshow_desc", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelAutoShowTextText);

        chatTable.add(lanLabelAutoShowTextText).expand().fillX().align(Align.left);
        chatSettings.addSection(chatTable, !chatEnabled, 0);

        chatGeneralTable.row();
        chatGeneralTable.add(chatSettings).colspan(2).grow();

        add(chatGeneralTable).expandX().fill().space(UI.MARGIN);

        chatEnabledButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final boolean enabled = chatEnabledButton.getEnabled();
                data.updateSetting("chat.enabled", enabled, true);

                if (!enabled) {
                    chatSettings.collapseSection(0);
                } else {
                    chatSettings.expandSection(0);
                }
            }
        });

        row();

        // Account
        final Container<Image> updatePasswordButton = new Container<Image>();

        final Image imgUpdatePassword = new Image(data.atlas.findRegion("arrow_right_circle"));
        imgUpdatePassword.setScaling(Scaling.fit);
        imgUpdatePassword.setColor(0, 0, 0, 0.1f);

        updatePasswordButton.setActor(imgUpdatePassword);
        updatePasswordButton.setTouchable(Touchable.enabled);

        // Opens the password panel titled with the same string key used for its row label.
        ClickListener updatePasswordListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(imgUpdatePassword);
                ui.showPanel(data.getString("setting.account.change_password"), new UpdatePassword(ui, data, tweens, false));
            }
        };
        updatePasswordButton.addListener(updatePasswordListener);

        final Container<Image> logoutButton = new Container<Image>();

        final Image imgLogout = new Image(data.atlas.findRegion("arrow_right_circle"));
        imgLogout.setScaling(Scaling.fit);
        imgLogout.setColor(0, 0, 0, 0.1f);

        logoutButton.setActor(imgLogout);
        logoutButton.setTouchable(Touchable.enabled);

        // Opens a confirmation panel; only its confirm listener calls data.logout, passing null.
        ClickListener logoutListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(imgLogout);
                ui.showPanel(data.getString("setting.account.logoutConfirm.title"), new Logout(ui, data, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        data.logout(null);
                    }
                }));
            }
        };
        logoutButton.addListener(logoutListener);

        // The ads row is added only when useTrackingAuthorization() returns false; that row
        // collapses the header and, when the collapse finishes, switches to the privacy screen.
        boolean adSupport = ui.getMain().getFirebase().useTrackingAuthorization();

        Table accountTable = createSection(ui, "setting.account.title", "", sectionBg, null, UI.MARGIN * 0.25f);
        accountTable.row();

        LanLabel lanLabelChangePasswordText = ui.createLanLabel("setting.account.change_password", false, UI.STYLE.BLACK_15_BOLD);
        lanLabelChangePasswordText.setTouchable(Touchable.enabled);
        lanLabelChangePasswordText.addListener(updatePasswordListener);
        this.labels.add(lanLabelChangePasswordText);

        accountTable.add(lanLabelChangePasswordText).expand().fillX().align(Align.left);
        accountTable.add(updatePasswordButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).center().spaceTop(UI.MARGIN * 0.5f);
        accountTable.row();

        LanLabel lanLabelChangePasswordDescText = ui.createLanLabel("setting.account.change_password_desc", false, UI.STYLE.BLACK_15, true);
        lanLabelChangePasswordDescText.setTouchable(Touchable.enabled);
        lanLabelChangePasswordDescText.addListener(updatePasswordListener);
        this.labels.add(lanLabelChangePasswordDescText);

        accountTable.add(lanLabelChangePasswordDescText).expand().fillX().align(Align.left);
        accountTable.row();

        if (!adSupport) {
            final Container<Image> adsButton = new Container<Image>();

            final Image imgAds = new Image(data.atlas.findRegion("arrow_right_circle"));
            imgAds.setScaling(Scaling.fit);
            imgAds.setColor(0, 0, 0, 0.1f);

            adsButton.setActor(imgAds);
            adsButton.setTouchable(Touchable.enabled);

            ClickListener adsListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    ui.animateButton(imgAds);

                    ui.getHeader().collapse(new Callback() {
                        @Override
                        public void callback() {
                            ui.setScreen(UI.SCREEN.PRIVACY, null);
                        }
                    });
                }
            };
            adsButton.addListener(adsListener);

            LanLabel lanLabelAdsText = ui.createLanLabel("setting.account.ads", false, UI.STYLE.BLACK_15_BOLD);
            lanLabelAdsText.setTouchable(Touchable.enabled);
            lanLabelAdsText.addListener(adsListener);
            this.labels.add(lanLabelAdsText);

            accountTable.add(lanLabelAdsText).expand().fillX().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
            accountTable.add(adsButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).center().spaceTop(UI.MARGIN * 0.5f);
            accountTable.row();

            LanLabel lanLabelAdsDescText = ui.createLanLabel("setting.account.ads_desc", false, UI.STYLE.BLACK_15, true);
            lanLabelAdsDescText.setTouchable(Touchable.enabled);
            lanLabelAdsDescText.addListener(adsListener);
            this.labels.add(lanLabelAdsDescText);

            accountTable.add(lanLabelAdsDescText).expand().fillX().align(Align.left);
            accountTable.row();
        }

        LanLabel lanLabelLogoutText = ui.createLanLabel("setting.account.logout", false, UI.STYLE.BLACK_15_BOLD);
        lanLabelLogoutText.setTouchable(Touchable.enabled);
        lanLabelLogoutText.addListener(logoutListener);
        this.labels.add(lanLabelLogoutText);

        accountTable.add(lanLabelLogoutText).expand().fillX().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        accountTable.add(logoutButton).width(labelWidth).height(labelHeight).padLeft(UI.MARGIN).center().spaceTop(UI.MARGIN * 0.5f);
        accountTable.row();

        LanLabel lanLabelLogoutDescText = ui.createLanLabel("setting.account.logout_desc", false, UI.STYLE.BLACK_15, true);
        lanLabelLogoutDescText.setTouchable(Touchable.enabled);
        lanLabelLogoutDescText.addListener(logoutListener);
        this.labels.add(lanLabelLogoutDescText);

        accountTable.add(lanLabelLogoutDescText).expand().fillX().align(Align.left);
        accountTable.row();

        // Marketing and report opt-ins default to off when missing, and their descriptions reuse
        // the registration screen's string keys. The "optins.report" toggle also triggers
        // data.applySettings through createButton.
        JsonValue optInsMarketingJson = Util.getPathJsonValue("optins.marketing", data.settings);

        LanLabel lanLabelOptInMarketing = ui.createLanLabel("setting.account.marketing", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelOptInMarketing);

        accountTable.add(lanLabelOptInMarketing).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        accountTable.add(createButton("optins.marketing", data, tweens, optInsMarketingJson != null && optInsMarketingJson.asBoolean())).padLeft(UI.MARGIN).spaceTop(UI.MARGIN * 0.5f);
        accountTable.row();

        LanLabel lanLabelOptInMarketingText = ui.createLanLabel("register.marketing", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelOptInMarketingText);

        accountTable.add(lanLabelOptInMarketingText).expand().fillX().align(Align.left);
        accountTable.row();

        JsonValue optInsReportJson = Util.getPathJsonValue("optins.report", data.settings);

        LanLabel lanLabelOptInReport = ui.createLanLabel("setting.account.report", false, UI.STYLE.BLACK_15_BOLD);
        this.labels.add(lanLabelOptInReport);

        accountTable.add(lanLabelOptInReport).expand().align(Align.left).spaceTop(UI.MARGIN * 0.5f);
        accountTable.add(createButton("optins.report", data, tweens, optInsReportJson != null && optInsReportJson.asBoolean())).padLeft(UI.MARGIN).spaceTop(UI.MARGIN * 0.5f);
        accountTable.row();

        LanLabel lanLabelOptInReportText = ui.createLanLabel("register.report", false, UI.STYLE.BLACK_15, true);
        this.labels.add(lanLabelOptInReportText);

        accountTable.add(lanLabelOptInReportText).expand().fillX().align(Align.left);

        add(accountTable).expandX().fill().space(UI.MARGIN);
        row();

        // Separate strip below the account section, with the shared background and a small label
        // at 0.45 alpha. Only the label is touchable, and tapping it opens the delete-account
        // panel.
        final Table deleteTable = new Table();
        deleteTable.setBackground(sectionBg);
        deleteTable.pad(UI.MARGIN);

        final LanLabel lanLabelDeleteText = ui.createLanLabel("setting.account.delete", false, UI.STYLE.BLACK_10);
        this.labels.add(lanLabelDeleteText);

        lanLabelDeleteText.setTouchable(Touchable.enabled);
        lanLabelDeleteText.getColor().a = 0.45f;

        deleteTable.add(lanLabelDeleteText).expand().spaceTop(UI.MARGIN * 0.5f);
        add(deleteTable).growX();

        lanLabelDeleteText.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.showPanel(data.getString("setting.account.deleteConfirm.title"), new DeleteAccount(ui, data));
            }
        });
    }

    /**
     * Builds one game-colour swatch in a fixed-size container. The picker is aligned to the top
     * for these rather than to the left. The container is returned so the caller can both lay it
     * out and record it in gameColorBtns.
     */
    private Container<Button> createGameColorButton(final UI ui, final Data data, float size, Color color) {
        final Container<Button> button = new Container<Button>();
        button.prefSize(size, size);

        RoundedRectangle bg = new RoundedRectangle(data.atlas);
        bg.setRadius(UI.CORNER_RADIUS * 0.75f);

        ButtonStyle bgStyle = new ButtonStyle();
        bgStyle.over = bg;
        bgStyle.checked = bg;
        bgStyle.down = bg;
        bgStyle.up = bg;

        final Button btn = new Button(bgStyle);
        btn.setColor(color);
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (colorPicker.shown) {
                    return true;
                }
                ui.animateButton(btn);

                colorPicker.button = btn;
                colorPicker.align = Align.top;
                colorPicker.show();

                event.stop();

                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                colorPicker.hide();

                // On a changed release, every UI.COLORS entry is reloaded from its button rather
                // than only this one, then all of them are written out as hex strings under
                // "colorGame". With six game colours that is an array of six strings. This depends
                // on gameColorBtns being filled in the same order as UI.COLORS.
                if (colorPicker.isChanged()) {
                    final int GAME_COLOR_LENGTH = UI.DEFAULT_COLORS.length;

                    for (int i = 0; i < GAME_COLOR_LENGTH; i++) {
                        UI.COLORS[i].set(gameColorBtns.get(i).getActor().getColor());
                    }

                    // The array is sized by UI.COLORS.length, while the loop above uses
                    // DEFAULT_COLORS.length, so the stored array covers every live colour.
                    String[] gameColors = new String[UI.COLORS.length];

                    for (int i = 0; i < UI.COLORS.length; i++) {
                        gameColors[i] = UI.COLORS[i].toString();
                    }

                    data.updateSetting("colorGame", gameColors, true);
                }
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                colorPicker.updateColor(x, y);
            }
        });

        button.setActor(btn);

        return button;
    }

    /**
     * Builds the preset button for scheme index i, whose drawable shows the scheme's top and
     * bottom colours. A click updates both swatches, applies the gradient and stores both colours
     * in Color.toString hex form. The index must be within COLOR_SCHEMES.
     */
    private Container<Button> createColorButton(final UI ui, final Data data, int i, float size, final Button topColor, final Button bottomColor) {
        final ColorScheme colorScheme = COLOR_SCHEMES[i];

        final Container<Button> button = new Container<Button>();
        button.prefSize(size, size);

        final DoubleRoundedRectangle bg = new DoubleRoundedRectangle(data.atlas);
        bg.setRadius(UI.CORNER_RADIUS * 0.75f);
        bg.setTopColor(colorScheme.top);
        bg.setBottomColor(colorScheme.bottom);

        ButtonStyle bgStyle = new ButtonStyle();
        bgStyle.over = bg;
        bgStyle.checked = bg;
        bgStyle.down = bg;
        bgStyle.up = bg;

        final Button btn = new Button(bgStyle);
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ui.animateButton(btn, true);

                if (topColor != null) {
                    topColor.setColor(colorScheme.top);
                    ui.animateButton(topColor, true);
                }
                if (bottomColor != null) {
                    bottomColor.setColor(colorScheme.bottom);
                    ui.animateButton(bottomColor, true);
                }

                ui.setColor(colorScheme.top, colorScheme.bottom);
                data.updateSetting("colorTop", colorScheme.top.toString(), true);
                data.updateSetting("colorBottom", colorScheme.bottom.toString(), true);
            }
        });

        button.setActor(btn);

        return button;
    }

    /**
     * Makes a toggle bound to one settings key, which may be a dotted path such as
     * "notifications.gameTurn". The click stores the button's state under that key. Exactly
     * "animation", "pattern" and "optins.report" also call data.applySettings; every other key is
     * only persisted. The button is registered in slideBtns so colour changes reach it.
     */
    private SlideButton createButton(final String setting, final Data data, final TweenManager tweens, final boolean enabled) {
        final SlideButton button = new SlideButton(data, tweens, enabled);
        this.slideBtns.add(button);

        button.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                data.updateSetting(setting, button.getEnabled(), true);

                if (setting.equals("animation") || setting.equals("pattern") || setting.equals("optins.report")) {
                    data.applySettings();
                }
            }
        });

        return button;
    }

    /**
     * Builds a section card with the shared background, a BLACK_20_BOLD title and an optional
     * description. Without a header toggle, title and description span two columns so they line up
     * with the label-plus-control rows added later. An empty description adds no row, and
     * description must be non-null since isEmpty is called on it. padBottom sets the gap under the
     * title.
     */
    private Table createSection(final UI ui, String title, String description, RoundedRectangle sectionBg, SlideButton button, float padBottom) {
        final Table table = new Table();
        table.setBackground(sectionBg);

        final LanLabel lanLabelTitle = ui.createLanLabel(title, false, UI.STYLE.BLACK_20_BOLD);
        this.labels.add(lanLabelTitle);

        table.add(lanLabelTitle).align(Align.topLeft).expandX().fillX().padBottom(padBottom).colspan(button != null ? 1 : 2);

        if (button != null) {
            table.add(button).padLeft(UI.MARGIN);
        }

        if (!description.isEmpty()) {
            table.row();

            final LanLabel lanLabelDesc = ui.createLanLabel(description, false, UI.STYLE.BLACK_15, true);
            this.labels.add(lanLabelDesc);

            table.add(lanLabelDesc).align(Align.left).expand().fillX().spaceBottom(UI.MARGIN).colspan(button != null ? 1 : 2);
        }

        table.pad(UI.MARGIN);

        return table;
    }

    /**
     * The picker is never added to this panel's children, so it is drawn only here, on top of the
     * panel's own content and only while shown.
     */
    @Override
    public void customDraw(SpriteBatch batch) {
        if (this.colorPicker != null && this.colorPicker.shown) {
            this.colorPicker.draw(batch, 1);
        }
    }

    /**
     * Hides the picker when the panel closes so it does not stay open if the panel closes while a
     * swatch is still held.
     */
    @Override
    public void onClosed() {
        super.onClosed();
        if (this.colorPicker != null) {
            this.colorPicker.hide();
        }
    }

    /**
     * Retranslates every recorded label, then sets the flag alphas directly to 1 or 0.25 with no
     * tween, the same end values the click tweens reach.
     */
    @Override
    public void setLanguage(Data.LANGUAGE language, Data data) {
        for (LanLabel label : this.labels) {
            label.updateLan(data);
        }

        this.en.getColor().a = language == Data.LANGUAGE.EN ? 1.0f : 0.25f;
        this.nl.getColor().a = language == Data.LANGUAGE.NL ? 1.0f : 0.25f;
    }

}
