/*
 * Runs a two-player hangman round on top of GameLogic: a stage table holds the gallows image area,
 * a row of Letter cells and an on-screen Keyboard, while the footer switches between a guess
 * button and send/cancel buttons. In LETTER mode each key press is sent through game.sendData; in
 * WORD mode keys fill a local guessWord that the send button submits. Server replies and gameData
 * drive updateWord, updateImage and updateKeyboard, which redraw letters, gallows parts and key
 * colors. onShow restores the state from before the last recorded guess, and onShown then animates
 * that guess so the opponent's move replays on screen.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back2;
import com.talvemex.gamefunnel.widget.Keyboard;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class Hangman extends GameLogic {
    private TextButton guessBtn, sendBtn, cancelBtn;
    private Container imageContainer;
    private Table table;
    /**
     * One Letter per character of the word, in order; updateWord indexes this by character
     * position.
     */
    private Array<Letter> letters;
    /**
     * Gallows sprites, rebuilt by every updateImage call; stays null until the first call, and
     * draw and updateImagePos do nothing while it is null.
     */
    private Array<Sprite> parts;
    private int wordSize;
    private Keyboard keyboard;
    private RoundedRectangle bgWhite, bgBlack, bgTransparent;

    /**
     * LETTER sends each key press straight away; WORD collects keys into guessWord until the send
     * button is pressed.
     */
    private MODE mode = MODE.LETTER;
    /**
     * Position in guessWord that the next typed key fills; only used in WORD mode.
     */
    private int guessIndex;
    /**
     * WORD-mode draft with '*' for unfilled positions and spaces copied from the word, so it
     * always matches the word's length.
     */
    private String guessWord;
    /**
     * Shared by every Letter tween: clears the transform flag that Letter.set turned on, since the
     * tween's user data is that Letter.
     */
    private TweenCallback animateCompleteCallback;
    /**
     * While true, draw lays out the gallows parts every frame. onShown clears it and onHide sets
     * it again.
     */
    private boolean updateImagePosition = true;
    /**
     * Table Y captured in onShown, used by setExtend as the base for moving the table.
     */
    private float tableY;
    /**
     * Set by onShow for the last recorded guess and read later by onShown's tween callback.
     */
    private boolean lastRight;

    public Hangman() {
        // Turns off the score display and sets both player icons to the "square" region.
        showScore = false;
        icon1 = "square";
        icon2 = "square";
    }

    @Override
    public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
        // Runs the base setup first, since gameData, stage, color1 and color2 are all used below.
        super.init(game, data, ui, tweens);

        final Footer footer = ui.getFooter();

        animateCompleteCallback = new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                ((Letter)baseTween.getUserData()).setTransform(false);
            }
        };

        String word = gameData.getString("word");
        // Fixes the number of Letter cells; later word strings must be at least this long or
        // updateWord would read past their end.
        wordSize = word.length();

        table = new Table();
        stage.addActor(table);

        guessBtn = ui.createTextButton(data.getString("game.hng.guess"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Enters word-guess mode: the footer swaps the guess button for cancel and send,
                // and the keyboard is reset so every key can be pressed again.
                mode = MODE.WORD;
                footer.removeButton(guessBtn, new Util.Callback() {
                    @Override
                    public void callback() {
                        footer.addButton(cancelBtn, null, 0);
                        footer.addButton(sendBtn, null, 0);
                    }
                });

                guessIndex = 0;

                guessWord = "";

                String word = gameData.getString("word");

                // Blank out every letter, keeping spaces
                for (int i = 0, len = word.length(); i < len; i++)
                    if (word.charAt(i) == ' ')
                        guessWord += " ";
                    else
                        guessWord += "*";

                // Shows the blank draft, e.g. word "NEW YORK" becomes "*** ****", with the space
                // kept visible.
                updateWord(guessWord, Color.BLACK, true);

                for (Keyboard.Button button : keyboard.getButtons()) {
                    button.setBackground(bgTransparent);
                    button.setTextColor(Color.BLACK);
                    button.enabled = true;
                }

            }
        });

        sendBtn = ui.createTextButton(data.getString("game.hng.send"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A draft that still contains '*' is refused with an error message and nothing is
                // sent.
                if (guessWord.indexOf('*') != -1) {
                    ui.showError(data.getString("game.hng.incomplete"));
                 } else {

                    JsonValue json = new JsonValue(JsonValue.ValueType.object);
                    json.addChild("letter", new JsonValue(guessWord));

                    game.sendData(json, new Util.DataCallback() {
                        @Override
                        public void callback(int error, final JsonValue res) {
                            // An error value of 1 takes the success path here; any other value
                            // only shows the turn-failure message.
                            if (error == 1) {
                                // A positive "scored" shows the word the server returned;
                                // otherwise one more gallows part is added and the word and
                                // keyboard are redrawn from gameData, which drops the typed draft.
                                if (res.getInt("scored") > 0) {
                                    updateWord(res.getString("word"), Color.BLACK, true);
                                } else {
                                    updateImage(res.getInt("hang"), true);
                                    updateWord(gameData.getString("word"), Color.BLACK, true);
                                    updateKeyboard(gameData.getString("guess1"), gameData.getString("guess2"), null);
                                }

                                // When the reply has "reveal", the full word is shown half a
                                // second later, green or grey depending on whether it equals the
                                // reply's "word".
                                if (res.has("reveal")) {
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            revealWord(res.getString("reveal"), res.getString("word"));
                                        }
                                    }).delay(0.5f).start(tweens);
                                }

                                // Ends the turn on every successful reply, passing the server's
                                // "ended" flag.
                                game.onEndTurn(res.getBoolean("ended"));
                            } else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    });
                }
            }
        });


        cancelBtn = ui.createTextButton(data.getString("cancel"), UI.STYLE.BLACK,  new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Leaves word mode: the send and cancel buttons are removed, the guess button
                // comes back once cancel is gone, and the word and keyboard are redrawn from
                // gameData, throwing away the draft.
                mode = MODE.LETTER;
                footer.removeButton(sendBtn);
                footer.removeButton(cancelBtn, new Util.Callback() {
                    @Override
                    public void callback() {
                        footer.addButton(guessBtn, null, 0);
                    }
                });

                updateWord(gameData.getString("word"), Color.BLACK, true);

                String guess1 = gameData.getString("guess1");
                String guess2 = gameData.getString("guess2");
                updateKeyboard(guess1, guess2, null);

            }
        });


        imageContainer = new Container();
        letters = new Array<Letter>(wordSize);

        HorizontalGroup wordGroup = new HorizontalGroup();
        for (int i = 0; i < wordSize; i++) {
            Letter letter = new Letter();
            wordGroup.addActor(letter);
            letters.add(letter);
        }

        // Layout rows from top to bottom: the image area fills the free space, then the word, then
        // the keyboard.
        table.add(imageContainer).expand().fill().padTop(UI.MARGIN);
        table.row();

        table.add(wordGroup).expand();
        table.row();

        bgTransparent = new RoundedRectangle(data.atlas);
        // Translucent black key background, used for keys that can still be pressed.
        bgTransparent.setColor(0f, 0f, 0f, 0.2f);

        bgBlack = new RoundedRectangle(data.atlas);
        // bgBlack uses color1 and bgWhite uses color2; they mark keys already used in guess1 and
        // guess2.
        bgBlack.setColor(color1);

        bgWhite = new RoundedRectangle(data.atlas);
        bgWhite.setColor(color2);

        keyboard = new Keyboard(data, ui,  new Keyboard.KeyboardListener() {
            @Override
            public void onKey(final Character character) {
                // In LETTER mode the key is sent as a one-character "letter" value. On success the
                // key is disabled and colored bgBlack when game.index is 1, otherwise bgWhite.
                if (mode == MODE.LETTER) {
                    JsonValue json = new JsonValue(JsonValue.ValueType.object);
                    json.addChild("letter", new JsonValue(character.toString()));
                    game.sendData(json, new Util.DataCallback() {
                        @Override
                        public void callback(int error, final JsonValue res) {
                            if (error == 1) {

                                Keyboard.Button button = keyboard.getButton(character);
                                button.setBackground(game.index == 1 ? bgBlack : bgWhite);
                                button.setTextColor(Util.getBWColor(game.index == 1 ? color1 : color2));
                                button.enabled = false;

                                // A hit shows the server's updated word; a miss adds the gallows
                                // part for the new "hang" count.
                                if (res.getInt("scored") > 0) {
                                    updateWord(res.getString("word"), Color.BLACK, true);
                                } else {
                                    updateImage(res.getInt("hang"), true);
                                }

                                if (res.has("reveal")) {
                                    Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?> baseTween) {
                                            revealWord(res.getString("reveal"), res.getString("word"));
                                        }
                                    }).delay(0.5f).start(tweens);
                                }

                                game.onEndTurn(res.getBoolean("ended"));
                            } else {
                                ui.showError(data.getString("error.turn_fail"));
                            }
                        }
                    });
                } else {
                    // WORD mode: writes the key into the current slot and moves right past any
                    // spaces. Example: draft "** *" with index 0, typing X then Y gives "X* *"
                    // then "XY *", and the index jumps from 2 to 3 over the space. Once the index
                    // reaches the end, further keys are ignored.
                    if (guessIndex < guessWord.length()) {
                        char arr[] = guessWord.toCharArray();
                        arr[guessIndex] = character;
                        guessWord = String.valueOf(arr);
                        updateWord(guessWord, Color.BLACK, true);

                        guessIndex++;

                        // Skip over spaces in the word
                        while (guessIndex < guessWord.length() && guessWord.charAt(guessIndex) == ' ')
                            guessIndex++;
                    }
                }
            }

            @Override
            public void onBackspace() {
                // Backspace only acts in word mode and does nothing at index 0.
                if (mode == MODE.WORD) {
                    if (guessIndex == 0) return;

                    String word = gameData.getString("word");

                    guessIndex--;

                    // Steps back over spaces by checking gameData's word, which has spaces in the
                    // same places as guessWord. The loop stops at 0, so index 0 is never tested
                    // for a space.
                    while (guessIndex > 0 && word.charAt(guessIndex) == ' ')
                        guessIndex--;

                    char[] arr = guessWord.toCharArray();
                    // Blanks the slot the index now points to, which is the last filled letter.
                    arr[guessIndex] = '*';
                    guessWord = String.valueOf(arr);
                    updateWord(guessWord, Color.BLACK, true);
                }
            }
        }, bgTransparent, Color.BLACK, true);
        table.add(keyboard).fill();
    }

    @Override
    public void onHide() {
        // Forces draw to lay out the gallows again every frame until the next onShown.
        updateImagePosition = true;
    }

    @Override
    public void onShow() {
        Footer footer = ui.getFooter();

        // Adds the guess button with a 0.25 delay argument, unlike the 0 used when buttons are
        // swapped.
        footer.addButton(guessBtn, null, 0.25f);

        String guess1 = gameData.getString("guess1");
        String guess2 = gameData.getString("guess2");
        String lastGuess = null;
        if (gameData.has("lastGuess")) {
            lastGuess = gameData.getString("lastGuess");
        }
        String word = gameData.getString("word");
        int hang = gameData.getInt("hang");

        // With no lastGuess, lastRight stays true and the current state is shown as is.
        lastRight = true;

        // Show the state from before the last guess, so onShown can animate it
        if (lastGuess != null) {
            if (lastGuess.length() > 1) {
                // A guess longer than one character is a word guess; it counts as right only when
                // gameData's "reveal" equals it exactly.
                lastRight = gameData.has("reveal") && lastGuess.equals(gameData.getString("reveal"));

                int len = word.length();
                String wordStr = "";
                for (int i = 0; i < len; i++) {
                    if (word.charAt(i) == ' ')
                        wordStr += " ";
                    else
                        wordStr += "*";
                }

                // Shows all blanks and, for a wrong guess, one gallows part fewer (hang - 1), so
                // onShown can type the guess out and then add the missing part.
                updateWord(wordStr, Color.BLACK, false);
                updateImage(lastRight ? hang : hang - 1, false);

            } else {
                char letter = lastGuess.charAt(0);
                // Letter guess: a hit is judged by whether the current word contains it. On a hit
                // its occurrences are turned back to '*', e.g. word "CAT" with last guess "A" is
                // shown as "C*T"; on a miss the image shows hang - 1 parts.
                lastRight = word.contains(lastGuess);

                if (lastRight) {
                    word = word.replaceAll(lastGuess, "*");
                }

                // Passing the last letter disables its key but leaves its colors unset, so onShown
                // can color and animate it.
                updateKeyboard(guess1, guess2, letter);
                updateWord(word, Color.BLACK, false);
                updateImage(lastRight ? hang : hang - 1, false);
            }
        } else {
            updateWord(word, Color.BLACK, false);
            updateImage(hang, false);
        }
    }

    private void revealWord(String reveal, String word) {
        // Colors the revealed word with UI.COLOR_ENABLED if it equals the given word and
        // UI.COLOR_DISABLED otherwise. Letter.set recolors unchanged letters only for
        // COLOR_ENABLED, so a wrong reveal grays only the letters that change.
        updateWord(reveal, reveal.equals(word) ? UI.COLOR_ENABLED : UI.COLOR_DISABLED, true);
    }

    /**
     * Disables every key in guess1 and guess2. guess1 keys get bgBlack/color1 and guess2 keys get
     * bgWhite/color2, with text colors from Util.getBWColor; the optional letter is disabled but
     * keeps its current colors.
     */
    private void updateKeyboard(String guess1, String guess2, Character letter) {
        for (int i = 0; i < guess1.length(); i++) {
            Character character = guess1.charAt(i);
            Keyboard.Button button = keyboard.getButton(character);
            button.enabled = false;
            // Character.equals against a null letter is false, so passing null colors every listed
            // key.
            if (!character.equals(letter)) {
                button.setBackground(bgBlack);
                button.setTextColor(Util.getBWColor(color1));
            }
        }

        for (int i = 0; i < guess2.length(); i++) {
            Character character = guess2.charAt(i);
            Keyboard.Button button = keyboard.getButton(character);
            button.enabled = false;
            if (!character.equals(letter)) {
                button.setBackground(bgWhite);
                button.setTextColor(Util.getBWColor(color2));
            }
        }
    }

    private void updateWord(String word, Color color, boolean animate) {
        // Reads only the first wordSize characters of word and hands each to its matching Letter.
        for (int i = 0; i < wordSize; i++)
            letters.get(i).set(word.charAt(i), color, animate);
    }

    private void updateImage(int hang, boolean animate) {
        // Builds a fresh list with one sprite per hang step up to ten, in a fixed order. A hang of
        // 0 or less gives an empty list and draws nothing, and counts above 10 stay at ten parts.
        // The fifth part uses the "oxo_circle" region; the others use "solid" and are sized into
        // bars by updateImagePos.
        parts = new Array<Sprite>();

        if (hang > 0) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 1) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 2) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 3) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 4) {
            parts.add(data.atlas.createSprite("oxo_circle"));
        }

        if (hang > 5) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 6) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 7) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 8) {
            parts.add(data.atlas.createSprite("solid"));
        }

        if (hang > 9) {
            parts.add(data.atlas.createSprite("solid"));
        }

        // Tints every part black before drawing.
        for (Sprite part : parts)
            part.setColor(Color.BLACK);

        // Positions are set before any animation, so each tween scales a sprite that is already in
        // place.
        updateImagePos();

        // Scale in the newest part
        if (animate) {
            // Only the part matching the new count is animated. Its scale is set to 0, then tween
            // type 2 runs to target 1 over 0.2 s with Back2.OUT. Each case picks a pivot: the pole
            // grows from its bottom middle, the head from its top middle, the base from its
            // center, and the rest from their origin corner. Counts outside 1 to 10 are not
            // animated.
            switch (hang) {
                case 1:
                    Sprite base = parts.get(0);
                    base.setOriginCenter();
                    base.setScale(0);
                    Tween.to(base, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 2:
                    Sprite pole = parts.get(1);
                    pole.setOrigin(pole.getWidth() * 0.5f, 0);
                    pole.setScale(0);
                    Tween.to(pole, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 3:
                    Sprite beam = parts.get(2);
                    beam.setOrigin(0, 0);
                    beam.setScale(0);
                    Tween.to(beam, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 4:
                    Sprite rope = parts.get(3);
                    rope.setOrigin(0, 0);
                    rope.setScale(0);
                    Tween.to(rope, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 5:
                    Sprite head = parts.get(4);
                    head.setOrigin(head.getWidth() * 0.5f, head.getHeight());
                    head.setScale(0);
                    Tween.to(head, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 6:
                    Sprite neck = parts.get(5);
                    neck.setOrigin(0, 0);
                    neck.setScale(0);
                    Tween.to(neck, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 7:
                    Sprite shoulder = parts.get(6);
                    shoulder.setOrigin(0, 0);
                    shoulder.setScale(0);
                    Tween.to(shoulder, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 8:
                    Sprite upperArm = parts.get(7);
                    upperArm.setOrigin(0, 0);
                    upperArm.setScale(0);
                    Tween.to(upperArm, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 9:
                    Sprite lowerArm = parts.get(8);
                    lowerArm.setOrigin(0, 0);
                    lowerArm.setScale(0);
                    Tween.to(lowerArm, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
                case 10:
                    Sprite leg = parts.get(9);
                    leg.setOrigin(0, 0);
                    leg.setScale(0);
                    Tween.to(leg, 2, 0.2f).ease(Back2.OUT).target(1).start(tweens);
                    break;
            }
        }
    }

    // Lays out the gallows parts inside the image container, in screen coordinates
    private void updateImagePos() {
        // Local point (0,0) is the container's bottom-left corner. libGDX screen coordinates grow
        // downward, so the y result is flipped with UI.getAppHeight() to match the sprite batch.
        if (parts == null)
            return;

        Vector2 tl = imageContainer.localToScreenCoordinates(Util.tmpVec2.set(0, 0));

        float w = imageContainer.getWidth();
        float h = imageContainer.getHeight();
        // Lays everything out in a square of side sz, the container's smaller side, centered and
        // shifted left by sz/8. Example: a 400x300 container gives sz = 300, x = left + 50 - 37.5
        // = left + 12.5, y = bottom + 0, and a bar thickness lineSz of 30.
        float sz = Math.min(w, h);

        float x = tl.x + (w - sz) * 0.5f - sz * 0.125f;
        float y = UI.getAppHeight() - tl.y + (h - sz) * 0.5f;

        float lineSz = 0.1f * sz;

        int len = parts.size;

        // Each part is placed only if present, in the same order as updateImage adds them.
        // Rotations turn the "solid" bars into the beam, rope, neck, shoulders, arms and leg; with
        // sz = 300 the base sits at x + 150 and measures 150 by 30.
        if (len > 0) {
            Sprite base = parts.get(0);
            base.setPosition(x + sz * 0.5f, y);
            base.setSize(sz * 0.5f, lineSz);
        }

        if (len > 1) {
            Sprite pole = parts.get(1);
            pole.setPosition(x + 0.8f * sz, y);
            pole.setSize(lineSz, sz);
        }

        if (len > 2) {
            Sprite beam = parts.get(2);
            beam.setRotation(-180);
            beam.setPosition(x + sz, y + sz);
            beam.setSize(0.65f * sz, lineSz);
        }

        if (len > 3) {
            Sprite rope = parts.get(3);
            rope.setRotation(270);
            rope.setPosition(x + 0.4f * sz, y + sz);
            rope.setSize(0.2f * sz, lineSz * 0.25f);
        }

        if (len > 4) {
            Sprite head = parts.get(4);
            head.setPosition(x + sz * 0.3f + lineSz * 0.125f, y + sz * 0.6f + lineSz * 0.125f);
            head.setSize(sz * 0.2f, sz * 0.2f);
        }

        if (len > 5) {
            Sprite neck = parts.get(5);
            neck.setRotation(270);
            neck.setPosition(x + sz * 0.4f - lineSz * 0.125f, y + 0.625f * sz);
            neck.setSize(0.3f * sz, lineSz * 0.5f);
        }

        if (len > 6) {
            Sprite shoulder = parts.get(6);
            shoulder.setRotation(45);
            shoulder.setPosition(x + sz * 0.4f + lineSz * 0.25f, y + 0.475f * sz);
            shoulder.setSize(0.2f * sz, lineSz * 0.5f);
        }

        if (len > 7) {
            Sprite upperArm = parts.get(7);
            upperArm.setRotation(135);
            upperArm.setPosition(x + 0.4f * sz + 0.25f * lineSz + lineSz * 0.125f,
                    y + 0.475f * sz + 0.35f * lineSz);
            upperArm.setSize(0.2f * sz, lineSz * 0.5f);
        }

        if (len > 8) {
            Sprite lowerArm = parts.get(8);
            lowerArm.setRotation(-45);
            lowerArm.setPosition(x + sz * 0.385f, y + 0.325f * sz);
            lowerArm.setSize(0.2f * sz, lineSz * 0.5f);
        }

        if (len > 9) {
            Sprite leg = parts.get(9);
            leg.setRotation(-135);
            leg.setPosition(x + 0.415f * sz - 0.025f * sz * 0.5f, y + 0.36f * sz);
            leg.setSize(0.2f * sz, lineSz * 0.5f);
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (parts == null)
            return;

        // Repositions every frame until onShown clears the flag, which lets the gallows follow the
        // container while the screen is still moving.
        if (updateImagePosition)
            updateImagePos();

        for (Sprite s : parts)
            s.draw(batch);
    }

    @Override
    public void onShown(final Util.Callback callback) {
        // Saves the table's Y as the base for setExtend and stops per-frame layout; from here on
        // only setExtend updates the gallows position.
        tableY = table.getY();

        updateImagePosition = false;

        if (gameData.has("lastGuess")) {
            final String word = gameData.getString("word");
            final String lastGuess = gameData.getString("lastGuess");


            // Replays a word guess: screen input is turned off, and the guess is typed one letter
            // every 0.15 s with later positions left as '*' or space. Example: a five-letter word
            // shows its letters at 0, 0.15, 0.3, 0.45 and 0.6 s, and the closing callback fires at
            // 5 * 0.15 + 0.5 = 1.25 s.
            if (lastGuess.length() > 1) {
                ui.enableScreenStage(false);
                int len = word.length();

                // Type out the guessed word one letter at a time
                for (int i = 0; i < len; i++) {
                    final int progress = i + 1;
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            String wordStr = "";
                            for (int j = 0, len = word.length(); j < len; j++) {
                                wordStr += j < progress ? lastGuess.charAt(j) :
                                        (word.charAt(j) == ' ' ? " " : "*");
                            }
                            updateWord(wordStr, Color.BLACK, true);
                        }
                    }).delay(i * 0.15f).start(tweens);
                }

                // With "reveal", the closing step adds the part for the current hang, shows the
                // revealed word against the guess, turns input back on and then calls the
                // callback.
                if (gameData.has("reveal")) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            updateImage(gameData.getInt("hang"), true);
                            revealWord(gameData.getString("reveal"), lastGuess);
                            ui.enableScreenStage(true);
                            if (callback != null)
                                callback.callback();
                        }
                    }).delay(len * 0.15f + 0.5f).start(tweens);
                } else {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            // Without "reveal", a wrong guess is resolved only at the end: the
                            // missing part is added and the typed letters are replaced by
                            // gameData's word and keyboard state. Input is turned back on either
                            // way.
                            if (!lastRight) {
                                updateImage(gameData.getInt("hang"), true);
                                updateWord(word, Color.BLACK, true);
                                String guess1 = gameData.getString("guess1");
                                String guess2 = gameData.getString("guess2");
                                updateKeyboard(guess1, guess2, null);
                            }
                            ui.enableScreenStage(true);
                            if (callback != null)
                                callback.callback();
                        }
                    }).delay(len * 0.15f + 0.5f).start(tweens);
                }
            } else {
                char character = lastGuess.charAt(0);
                Keyboard.Button button = keyboard.getButton(character);

                // Letter guess replay: colors the guessed key with the reverse of onKey's choice
                // for the same game.index, then animates it.
                button.setBackground(game.index == 1 ? bgWhite : bgBlack);
                button.setTextColor(Util.getBWColor(game.index == 1 ? color2 : color1));

                ui.animateButton(button);

                // Resolves what onShow held back: a miss adds the new gallows part, and a hit
                // shows the full word so the blanked letters tween in.
                if (!lastRight) {
                    updateImage(gameData.getInt("hang"), true);
                } else {
                    updateWord(word, Color.BLACK, true);
                }

                if (gameData.has("reveal")) {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> baseTween) {
                            revealWord(gameData.getString("reveal"), word);
                        }
                    }).delay(0.5f).start(tweens);
                }

                // For a letter guess the callback runs right away, without waiting for the tweens
                // or the delayed reveal.
                if (callback != null)
                    callback.callback();
            }

        } else {
            if (callback != null)
                callback.callback();
        }
    }


    @Override
    public void resize(float width, float height, boolean animate) {
        table.setSize(width, height);

        // Letter size spreads the width minus both margins over at least ten cells, so short words
        // don't get huge letters. Example: width 720 and margin 20 give 680 / 10 = 68 for a
        // six-letter word, and 680 / 17 = 40 for seventeen letters.
        float sz = (width - UI.MARGIN * 2) / Math.max(wordSize, 10);

        for (Letter letter : letters) {
            letter.prefSize(sz, sz);
        }
    }

    @Override
    public void onEndTurn(boolean ended) {
        // Hides the keyboard with the shared tween manager at the end of every turn, whether or
        // not the game ended.
        keyboard.hide(tweens);
    }

    @Override
    public float getExtraExtend() {
        // The extra extend asked for is the keyboard's height plus one margin.
        return keyboard.getHeight() + UI.MARGIN;
    }

    @Override
    public void setExtend(float extend) {
        super.setExtend(extend);

        // Moves the table down by half the extend from the Y saved in onShown, then lays out the
        // gallows again, since draw no longer does that after onShown.
        table.setY(tableY - extend * 0.5f);
        updateImagePos();
    }

    @Override
    public void setX(float x) {
        table.setX(x);
    }

    @Override
    public float getX() {
        return table.getX();
    }

    @Override
    public void setPosition(float x, float y) {
        table.setPosition(x, y);
    }

    @Override
    public void dispose() {
        // Dispose only removes the table from the stage.
        table.remove();
    }

    /**
     * One cell of the word: holds the current character and shows its glyph region ("underscore"
     * for '*', otherwise "char_" plus the upper-case letter).
     */
    public class Letter extends Container<Image> {
        private char letter;

        public void set(char letter, Color color, boolean animate) {
            // An unchanged character keeps its image. It is recolored only when the color is the
            // same object as UI.COLOR_ENABLED, so other colors leave it untouched.
            if (this.letter == letter) {
                if (color == UI.COLOR_ENABLED) {
                    getActor().setColor(color);
                }
            } else {
                this.letter = letter;

                Image image = new Image(data.atlas.findRegion(letter == '*' ? "underscore" :  "char_" +
                        Character.toUpperCase(letter)));
                image.setScaling(Scaling.fit);
                image.setColor(color);
                setActor(image);

                // A new visible letter pops up from its bottom center. The transform is enabled so
                // the container's scale shows, scaleY is set to 0, and tween type 12 runs to 1
                // over 0.2 s; the shared callback turns the transform off again. Blanks ('*')
                // appear without animation.
                if (animate && letter != '*') {
                    setTransform(true);
                    setOrigin(Align.center | Align.bottom);
                    setScaleY(0);
                    Tween.to(this, 12, 0.2f).target(1).ease(Back2.OUT)
                            .setCallback(animateCompleteCallback).setUserData(this).start(tweens);
                }
            }
        }
    }

    /**
     * Input mode for keyboard presses: single letters sent at once, or a whole-word draft.
     */
    public enum MODE {
        LETTER,
        WORD
    }
}
