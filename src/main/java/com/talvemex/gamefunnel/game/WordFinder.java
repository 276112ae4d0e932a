/*
 * Runs a word-search round on a square letter grid and then shows the round's score cards.
 * createBoard builds a status area and a grid of Field tiles from gameData, and each Field's touch
 * listener drives updateSelection while the pointer drags and endSelection on release.
 * endSelection, the resign button and the next button each send a JSON request through
 * game.sendData, and their callbacks redraw the found words or swap the board for showScores with
 * a tween out and back in. resize must run once with fullResize before any selection or word
 * update, because it creates the fields array, fieldSize and the status labels that those steps
 * read.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.Header;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.RoundedRectangle;

public class WordFinder extends GameLogic {
    /**
     * Tile backgrounds: bgGreen marks the current drag selection and bgGray, a 20% alpha white,
     * marks letters of words already found.
     */
    private SpriteDrawable bgGreen, bgGray;
    
    private Table table;
    private Label statusLabel, status2Label;
    /**
     * tableY is the table's resting y captured in onShown, and width and height are the last sizes
     * from resize, reused when the next button rebuilds the board; fieldSize is the whole-number
     * tile edge computed in createBoard.
     */
    private float tableY, width, height, fieldSize;
    private int gridSize;
    
    private TextButton resignBtn, nextBtn;
    
    /**
     * Row-major grid of gridSize*gridSize tiles, read only through getField.
     */
    private Field[] fields;
    /**
     * startField is the touched tile and endField the tile under the pointer now;
     * selectionEndField is the snapped end of the straight line actually selected, and it is what
     * endSelection sends.
     */
    private Field startField, endField, selectionStartField, selectionEndField;
    /**
     * True only between a tile's touchDown and touchUp, so enter events extend the selection only
     * while a drag is in progress.
     */
    private boolean selecting = false;
    
    @Override
    public void init (Game game, Data data, UI ui, TweenManager tweens) {
        // The base init has to run first, because data, ui, stage and tweens are read below
        // through the inherited fields.
        super.init(game, data, ui, tweens);
        
        Sprite sprite1 = data.atlas.createSprite("solid");
        sprite1.setColor(UI.COLOR_ENABLED);
        this.bgGreen = new SpriteDrawable(sprite1);
        
        Sprite sprite2 = data.atlas.createSprite("solid");
        sprite2.setColor(new Color(1, 1, 1, 0.2f));
        this.bgGray = new SpriteDrawable(sprite2);
        
        this.table = new Table();
        this.stage.addActor(table);
        
        // Create buttons
        this.resignBtn = ui.createTextButton(
            data.getString("game.wfind.btn_resign"),
            UI.STYLE.BLACK,
            new ClickListener() {
                @Override
                public void clicked (InputEvent event, float x, float y) {
                    // Resigning asks for confirmation first; the inner listener runs only on
                    // confirm, and null is passed for the other choice.
                    ui.showConfirm(data.getString("game.wfind.pass.title"), data.getString("game.wfind.pass.message"), new ClickListener() {
                        @Override
                        public void clicked (InputEvent event, float x, float y) {
                            ui.getHeader().collapse();
                            
                            // The request body is just {"pass": true}, and the response is handled
                            // exactly as a word selection's response is in endSelection.
                            final JsonValue postData = new JsonValue(JsonValue.ValueType.object);
                            postData.addChild("pass", new JsonValue(true));
                            
                            game.sendData(postData, new Util.DataCallback() {
                                @Override
                                public void callback (int result, final JsonValue response) {
                                    if (result == 1) {
                                        for (Field i: fields) i.setSelected(false);
                                        
                                        // updateWords overwrites both status labels, so
                                        // setEndStatus runs after it to put the final count and
                                        // time in their place when the round is over.
                                        updateWords(response.get("words"));
                                        
                                        if (response.has("elapsed")) {
                                            setEndStatus(response.get("words"), response.getInt("elapsed"));
                                            
                                            if (response.has("scores")) {
                                                // Two-stage swap: the first tween runs with Back.IN,
                                                // its callback replaces the board with the score
                                                // cards and puts the table at the app's right edge,
                                                // and the second tween runs with Back.OUT; onEndTurn
                                                // fires only after both finish.
                                                Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
                                                    @Override
                                                    public void onEvent (int type, BaseTween<?> source) {
                                                        showScores(response.get("scores"));
                                                        ui.getFooter().removeButton(resignBtn);
                                                        table.setX(UI.getAppWidth());
                                                        
                                                        Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
                                                            @Override
                                                            public void onEvent (int type, BaseTween<?> source) {
                                                                game.onEndTurn(response.getBoolean("ended"));
                                                            }
                                                        }).start(tweens);
                                                    }
                                                }).start(tweens);
                                            } else game.onEndTurn(response.getBoolean("ended"));
                                        }
                                    } else ui.showError(data.getString("error.turn_fail"));
                                }
                            });
                        }
                    }, null);
                }
            }
        );
        
        // Starts the next round: screen input is disabled for the whole request and animation, and
        // it is re-enabled either when the last tween ends or when the request fails.
        this.nextBtn = ui.createTextButton(data.getString("game.wfind.btn_next"), UI.STYLE.BLACK, new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                ui.enableScreenStage(false);
                
                final JsonValue postData = new JsonValue(JsonValue.ValueType.object);
                postData.addChild("next", new JsonValue(true));
                
                game.sendData(postData, new Util.DataCallback() {
                    @Override
                    public void callback (int result, final JsonValue response) {
                        if (result == 1) {
                            // gameData is replaced before createBoard runs in the tween callback,
                            // so the rebuilt grid and word list come from the new round.
                            gameData = response.get("data");
                            
                            Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
                                @Override
                                public void onEvent (int type, BaseTween<?> source) {
                                    // The resign button is added only in the removal's completion
                                    // callback, so the two footer buttons are not shown together.
                                    ui.getFooter().removeButton(nextBtn, new Util.Callback() {
                                        @Override
                                        public void callback () {
                                            ui.getFooter().addButton(resignBtn, null, 0);
                                        }
                                    });
                                    
                                    table.setX(UI.getAppWidth());
                                    // Uses the width and height saved by the last resize, because
                                    // no resize happens here.
                                    createBoard(width, height);
                                    
                                    Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
                                        @Override
                                        public void onEvent (int type, BaseTween<?> source) {
                                            ui.enableScreenStage(true);
                                        }
                                    }).start(tweens);
                                }
                            }).start(tweens);
                        } else {
                            ui.enableScreenStage(true);
                            ui.showError(data.getString("error.turn_fail"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onShow () {
        // Shows the resign button while the round is still running, and the next button only after
        // scores exist and the game data has no "outro"; otherwise no footer button is added.
        if (!gameData.has("scores")) ui.getFooter().addButton(resignBtn, null, 0.25f);
        else if (!game.getGameData().has("outro")) ui.getFooter().addButton(nextBtn, null, 0.25f);
        
        final JsonValue postData = new JsonValue(JsonValue.ValueType.object);
        postData.addChild("start", new JsonValue(true));
        // The "start" request is sent with a null callback, so its response is not handled here.
        game.sendData(postData, null, false, false);
    }
    
    @Override
    public void onShown (Util.Callback callback) {
        // Captures the table's laid-out y once it is shown, as the baseline for setExtend; an
        // earlier setExtend would work from a tableY of 0.
        this.tableY = table.getY();
        if (callback != null) callback.callback();
    }
    
    @Override
    public void resize (float width, float height, boolean fullResize) {
        this.width = width;
        this.height = height;
        
        table.setSize(width, height);
        
        if (fullResize) {
            if (this.gameData.has("scores")) {
                showScores(this.gameData.get("scores"));
                ui.getFooter().removeButton(resignBtn);
            } else createBoard(width, height); // This adds the board to the table
        }
    }
    
    @Override
    public void setExtend (float extend) {
        super.setExtend(extend);
        // Moves the table down by half the extend, measured from the baseline and not added on, so
        // repeated calls don't pile up. For example, tableY 100 and extend 40 give y 80.
        this.table.setY(this.tableY - extend*0.5f);
    }

    @Override
    public void setX (float x) {
        this.table.setX(x);
    }

    @Override
    public float getX () {
        return this.table.getX();
    }

    @Override
    public void setPosition (float x, float y) {
        this.table.setPosition(x, y);
    }
    
    @Override
    public void dispose () {
        // Detaches the table from the stage. The sprites and drawables are left as they are.
        table.remove();
    }
    
    private void setStatus (String text) {
        this.statusLabel.setText(text);
    }

    private void setStatus2 (String text) {
        this.status2Label.setText(text);
    }
    
    /**
     * Counts the word entries that carry a position (more than one element), which are the found
     * ones, and fills the "%1"/"%2" placeholders. For example, words [["CAT",0,0,1],["DOG"]] give
     * count 1 and the singular "word" string; the second label shows the formatted elapsed time.
     */
    private void setEndStatus (JsonValue words, int elapsed) {
        int count = 0;
        for (JsonValue i: words) if (i.size > 1) count++;
        
        setStatus(data.getString("game.wfind.found")
                .replace("%1", Integer.toString(count))
                .replace("%2", data.getString(count == 1 ? "word" : "words"))
        );
        setStatus2(Util.prettyTime(elapsed));
    }
    
    /**
     * One letter tile: a Container holding the letter image from the atlas region "char_" plus the
     * upper-cased letter, with posX as its column and posY as its row, which is the reverse of the
     * createBoard loop indices.
     */
    public class Field extends Container<Image> {
        public String value;
        public boolean selected = false, hilighted = false;
        
        public int posX, posY;
        
        public Field (final int posX, final int posY, String value) {            
            this.posX = posX;
            this.posY = posY;
            
            Image image = new Image(data.atlas.findRegion("char_"+value.toUpperCase()));
            image.setScaling(Scaling.fit);
            image.setColor(Color.BLACK);
            setActor(image);
            
            prefSize(fieldSize, fieldSize);
            pad(fieldSize*0.25f);
            
            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {
                // A press starts a new selection at this tile and resets all four selection
                // references to it. Returning true makes this listener also receive the matching
                // touchUp.
                public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                    selecting = true;
                    startField = endField = selectionStartField = selectionEndField = Field.this;
                    updateSelection();
                    return true;
                }
                // Release ends the drag and sends or discards the selection. endSelection checks
                // the snapped selection, not the tile where the finger was lifted.
                public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                    selecting = false;
                    endSelection();
                }
                // While dragging, each tile the pointer enters becomes the new end, and the
                // selection is redrawn.
                public void enter (InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    if (selecting) {
                        endField = Field.this;
                        updateSelection();
                    }
                }
            });
            
        }
        
        /**
         * Selection wins over highlight when it is set. Clearing it falls back to the gray
         * highlight if the tile is part of a found word.
         */
        public void setSelected (boolean selected) {
            this.selected = selected;
            
            if (selected) this.setBackground(bgGreen);
            else if (hilighted) this.setBackground(bgGray);
            else this.setBackground((Drawable)null);
            
            // Padding is set again after every background change because Container.setBackground
            // by default replaces the padding with the drawable's own insets, which would shrink
            // or grow the letter.
            pad(fieldSize*0.25f);
        }
        
        public void setHilighted (boolean hilighted) {
            this.hilighted = hilighted;
            
            // Unlike setSelected, the highlight takes precedence here, so highlighting a tile that
            // is still selected turns it gray.
            if (hilighted) this.setBackground(bgGray);
            else if (selected) this.setBackground(bgGreen);
            else this.setBackground((Drawable)null);
            
            pad(fieldSize*0.25f);
        }
    }
    
    private void createBoard (float width, float height) {
        // Clears the table of any earlier board or score cards before building, so the method can
        // be called again on each full resize and each new round.
        this.table.clearChildren();
        
        Table statusTable = new Table();
        this.statusLabel = ui.createLabel("", UI.STYLE.BLACK_15, true);
        this.statusLabel.setAlignment(Align.center);
        statusTable.add(this.statusLabel).expandX().fill().center();
        statusTable.row();
        this.status2Label = ui.createLabel("", UI.STYLE.BLACK_20_BOLD, true);
        this.status2Label.setAlignment(Align.center);
        // The cell is kept so that, after layout, its minimum height can be fixed to the label's
        // measured height.
        final Cell minHeightCell = statusTable.add(this.status2Label).expandX().fill().center()
                .padTop(UI.MARGIN*0.5f)
                .padBottom(UI.MARGIN*0.5f);

        final JsonValue fields = this.gameData.get("fields");
        // The grid is taken to be square, with its size read from the length of the first row of
        // "fields".
        this.gridSize = fields.get(0).size;
        this.fields = new Field[this.gridSize * this.gridSize];
        
        // Vertical room kept for the two status labels, which is twice the line height of each
        // style.
        float labelsHeight = ui.textHeight("X", UI.STYLE.BLACK_15) * 2 + ui.textHeight("X", UI.STYLE.BLACK_20_BOLD) * 2;
        
        // The tile edge is whichever is smaller, the width share or the height share after the
        // labels, four and a half margins and the footer buttons, cut down to a whole number. For
        // example, width 400 with gridSize 8 gives 50; if the height share is 47.6, fieldSize
        // becomes 47.
        this.fieldSize = (int)Math.min(
            (width / this.gridSize),
            ((height - labelsHeight - UI.MARGIN*4 - UI.MARGIN*0.5f - ui.getFooter().getButtonsHeight()) / this.gridSize)
        );
        
        Table tiles = new Table();
        
        for (int i=0; i < this.gridSize; i++) {
            JsonValue fieldsRow = fields.get(i);
            for (int j=0; j < this.gridSize; j++) {
                // Row i and column j become posY and posX, and the tile is stored at index
                // i*gridSize+j, which matches getField.
                final Field field = new Field(j, i, fieldsRow.getString(j));
                tiles.add(field).size(fieldSize);
                this.fields[(i * this.gridSize) + j] = field;
            }
            tiles.row();
        }
        
        this.table.add(statusTable).expand().fill();
        this.table.row();
        this.table.add(tiles).expand().fill();
        
        // Marks the words already found in gameData and fills the status labels; this needs
        // this.fields to be complete first.
        updateWords(this.gameData.get("words"));
        
        // Deferred to a later frame, after layout has given status2Label its real height, so the
        // cell keeps at least that height when the label's text changes later.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run () {
                minHeightCell.minHeight(status2Label.getHeight());
            }
        });
    }
    
    private void updateWords (JsonValue words) {
        // Each entry is either [word], a word still to find, or [word, x, y, orientation], a found
        // word. The unfound ones are joined into the second label with ", ", and found ones only
        // gain highlights; highlights are never cleared here.
        int count = words.size; String list = "";
        for (int i=0; i < count; i++) {
            JsonValue word = words.get(i);
            
            if (word.size == 1) {
                list += word.get(0).asString();
                list += ", ";
            }
            
            if (word.size > 1) {
                String value = word.get(0).asString();                
                final int posX = word.get(1).asInt();
                final int posY = word.get(2).asInt();
                int orientation = word.get(3).asInt();
                
                // For example, ["CAT",2,1,1] highlights (2,1), (3,1) and (4,1), while the same
                // entry with orientation 0 highlights (2,1), (2,2) and (2,3).
                if (orientation == 1) { // Horizontal
                    for (int j=0, l=value.length(); j < l; j++) {
                        getField(posX+j, posY).setHilighted(true);
                    }
                } else { // Vertical
                    for (int j=0, l=value.length(); j < l; j++) {
                        getField(posX, posY+j).setHilighted(true);
                    }
                }
            }
        }
        
        // Strips the trailing separator, so ["DOG"] and ["OWL"] become "DOG, OWL"; an empty list
        // stays empty.
        if (list.endsWith(", ")) list = list.substring(0, list.length()-2);
        
        setStatus(data.getString("game.wfind.find"));
        setStatus2(list);
    }
    
    /**
     * Snaps the drag to a single row or column, choosing whichever axis moved further, and redraws
     * the green tiles after clearing every one of them. For example, start (2,3) and end (5,4)
     * give xd 3 and yd 1, so tiles x=2..5 on row 3 are selected and selectionEndField becomes
     * (5,3).
     */
    private void updateSelection () {
        int xd = Math.abs(endField.posX - startField.posX);
        int yd = Math.abs(endField.posY - startField.posY);
        
        for (Field i: fields) i.setSelected(false);
        
        int sx, ex, sy, ey;
        sx = startField.posX; sy = startField.posY;
        ex = endField.posX; ey = endField.posY;
        
        if (xd > yd) { // Horizontal
            // Select horizontal
            for (int i = (ex > sx ? sx : ex), l = (ex > sx ? ex : sx); i <= l; i++) {
                getField(i, startField.posY).setSelected(true);
            }
            
            selectionEndField = getField(startField.posX+(endField.posX-startField.posX), startField.posY);
        } else if (yd > xd) { // Vertical
            
            // Select vertical
            for (int i = (ey > sy ? sy : ey), l = (ey > sy ? ey : sy); i <= l; i++) {
                getField(startField.posX, i).setSelected(true);
            }
            
            selectionEndField = getField(startField.posX, startField.posY+(endField.posY-startField.posY));
        } else { // Single character
            getField(startField.posX, startField.posY).setSelected(true);
            selectionEndField = selectionStartField;
        }
        
    }
    
    /**
     * Sends the selection only when it covers more than one tile, as [startX, startY, endX, endY],
     * with the end snapped by updateSelection. A single tile is just unselected locally.
     */
    private void endSelection () {
        if (selectionStartField != selectionEndField) {
            final JsonValue postData = new JsonValue(JsonValue.ValueType.object);
            JsonValue selection = new JsonValue(JsonValue.ValueType.array);
            selection.addChild(new JsonValue(selectionStartField.posX));
            selection.addChild(new JsonValue(selectionStartField.posY));
            selection.addChild(new JsonValue(selectionEndField.posX));
            selection.addChild(new JsonValue(selectionEndField.posY));
            postData.addChild("selection", selection);
            
            game.sendData(postData, new Util.DataCallback() {
                @Override
                public void callback (int result, final JsonValue response) {
                    if (result == 1) {
                        // On success the green selection is cleared and the word highlights are
                        // refreshed from the response. On failure only an error is shown, and the
                        // selected tiles stay green.
                        for (Field i: fields) i.setSelected(false);
                        
                        updateWords(response.get("words"));
                        
                        // "elapsed" in the response marks the round as over for this player, and
                        // "scores" then switches to the score view before onEndTurn; without
                        // "scores", onEndTurn is called at once.
                        if (response.has("elapsed")) {
                            setEndStatus(response.get("words"), response.getInt("elapsed"));
                            
                            if (response.has("scores")) {
                                Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent (int type, BaseTween<?> source) {
                                        showScores(response.get("scores"));
                                        ui.getFooter().removeButton(resignBtn);
                                        table.setX(UI.getAppWidth());
                                        
                                        Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
                                            @Override
                                            public void onEvent (int type, BaseTween<?> source) {
                                                game.onEndTurn(response.getBoolean("ended"));
                                            }
                                        }).start(tweens);
                                    }
                                }).start(tweens);
                            } else game.onEndTurn(response.getBoolean("ended"));
                        }
                    } else ui.showError(data.getString("error.turn_fail"));
                }
            });
        } else startField.setSelected(false);
    }
    
    /**
     * scores is [entry1, entry2, won, round], where each entry's first two integers are word count
     * and time; won 0 means a draw, and otherwise it is compared with game.index.
     */
    private void showScores (JsonValue scores) {
        this.table.clearChildren();
        
        JsonValue s1 = scores.get(0);
        JsonValue s2 = scores.get(1);
        int won = scores.get(2).asInt();
        int round = scores.get(3).asInt();
        
        int[] _s1 = s1.asIntArray(), _s2 = s2.asIntArray();
        int score1 = _s1[0];
        int score2 = _s2[0];
        int time1 = _s1[1]; 
        int time2 = _s2[1];
        
        // The empty containers that expand in y, above the title, between the title and the cards,
        // and below the cards, share the spare height and keep the content vertically spread.
        this.table.add(new Container()).expandY();
        this.table.row();
        
        this.table.add(ui.createLabel(
            data.getString("round")+" "+round,
            UI.STYLE.BLACK_40
        )).space(UI.MARGIN);
        this.table.row();
        
        this.table.add(ui.createLabel(
            data.getString("game.wfind."+(won == 0 ? "result_draw" : (game.index == won ? "result_won" : "result_lost"))),
            UI.STYLE.BLACK_15
        )).space(UI.MARGIN);
        this.table.row();
        
        this.table.add(new Container()).expandY();
        this.table.row();
        
        // The first card pairs game.name1 with the entry chosen by game.index (entry1 when the
        // index is 1, otherwise entry2). The last argument is 2 for a draw, 1 for a win and 0 for
        // a loss, from the viewpoint of game.index.
        this.table.add(createScore(
                game.name1, 
                game.index == 1 ? score1 : score2, 
                game.index == 1 ? time1 : time2,
                (won == 0 ? 2 : (won == game.index ? 1 : 0))
        ))
                .expandX()
                .fill()
                .space(UI.MARGIN)
                .padLeft(UI.getAppWidth()*0.125f)
                .padRight(UI.getAppWidth()*0.125f);
        
        this.table.row();
        // The second card takes the other entry and the opposite outcome, so on a win by
        // game.index this card gets 0 and a thumbs-down, while a draw gives both cards 2.
        this.table.add(createScore(
                game.name2, 
                game.index == 1 ? score2 : score1, 
                game.index == 1 ? time2 : time1,
                (won == 0 ? 2 : (won != game.index ? 1 : 0))
        ))
                .expandX()
                .fill()
                .space(UI.MARGIN)
                .padLeft(UI.getAppWidth()*0.125f)
                .padRight(UI.getAppWidth()*0.125f);
        
        this.table.row();
        this.table.add(new Container()).expandY();
    }
    
    /**
     * Builds one rounded card with the name and the "%1 %2 %3" result line on the left and an
     * outcome picture on the right: "handshake" for 2, "thumbs_up" for 1 and anything else
     * "thumbs_down". The local variable table hides the field of the same name.
     */
    private Table createScore (String name, int score, int time, int won) {
        RoundedRectangle bg = new RoundedRectangle(data.atlas);
        bg.setColor(1, 1, 1, Header.CLOSED_ALPHA);
        
        Table scoreTable = new Table();
        scoreTable.pad(UI.MARGIN);
        scoreTable.setBackground(bg);
        
        Table table = new Table();
        table.add(ui.createLabel(name, UI.STYLE.BLACK_20_BOLD, true))
                .align(Align.left)
                .grow()
                .spaceBottom(UI.MARGIN*0.5f);
        table.row();
        
        table.add(ui.createLabel(
            data.getString("game.wfind.result")
                .replace("%1", Integer.toString(score))
                .replace("%2", data.getString(score == 1 ? "word" : "words"))
                .replace("%3", Util.prettyTime(time)),
            UI.STYLE.BLACK_15,
            true
        )).align(Align.left).grow();
        
        scoreTable.add(table).grow();
        
        // Picture
        Container<Image> imageContainer = new Container<Image>();
        Image image = new Image(data.atlas.findRegion(won == 2 ? "handshake" : (won == 1 ? "thumbs_up" : "thumbs_down")));
        image.setScaling(Scaling.fit);
        imageContainer.setActor(image);
        scoreTable.add(imageContainer);
        
        return scoreTable;
    }
    
    /**
     * Maps a column and row to the row-major array, so with gridSize 5, (2,3) is index 17. It
     * depends on fields having been built by createBoard at the current gridSize.
     */
    public Field getField (int x, int y) {
        return this.fields[y * gridSize + x];
    }

}
