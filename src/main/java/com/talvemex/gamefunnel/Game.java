/*
 * Holds the state of the current match and keeps the footer and header in step with it. The "1"
 * fields belong to the local player, whose king and rank go into shared Data, and the "2" fields
 * belong to the opponent. getGame fetches or reuses the game JSON. initGame resets the per-game
 * fields, builds a GameLogic by reflection and picks a screen. sendData posts moves and folds each
 * response back into scores, outro data and flags. onEndTurn locks the turn and wires the header
 * arrow, and checkNextGame chains to the next game id. onDataLoaded must run before showDisabled.
 */
package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.panel.Info;
import com.talvemex.gamefunnel.panel.Panel;
import com.talvemex.gamefunnel.widget.LanLabel;

public class Game  {

    /**
     * Server game id. When it is null, getGame goes home with an error, and checkNextGame
     * overwrites it on every call.
     */
    public String id;
    public boolean won = false;
    public boolean hourly = false;

    public int score1 = 0;
    public int score2 = 0;

    public String name1 = "";
    public String name2 = "";

    public boolean king2 = false;
    public int rank2 = 0;

    /**
     * When 1, footer slot 1 shows player 1's icon, otherwise the icons are swapped. When 2, it
     * also enables the colour swap if the "colorFixed" setting is on.
     */
    public int index = 0;
    /**
     * Cleared in initGame and set after each move response handled by sendData.
     */
    public boolean moved = false;
    public boolean shown = false;
    /**
     * Set when a move response carries "ad", so that checkNextGame shows the AD screen first.
     * initGame clears it, but checkNextGame does not.
     */
    public boolean ad = false;

    /**
     * Outgoing chat, with -1 and "" meaning none. It is attached to every sendData call while the
     * message is non-empty, because sendData never clears it.
     */
    public int chat1Icon = -1;
    public String chat1Message = "";
    /**
     * Incoming chat, filled from the game JSON only when chat is enabled in settings.
     */
    public int chat2Icon = -1;
    public String chat2Message = "";

    /**
     * Set by onEndTurn and never cleared in this class.
     */
    public boolean disabled = false;
    /**
     * True when initGame exchanged logic.color1 and color2. The icon lookups then ask for the
     * opposite player number.
     */
    public boolean colorSwap = false;

    private UI ui;
    private Data data;
    private Main main;
    private GameLogic logic;
    /**
     * Last loaded game JSON. For intro games it carries a "reuse" flag until onEndTurn strips it,
     * and getGame replays it from here instead of calling the server.
     */
    private JsonValue gameData;
    /**
     * The "data" child of the last move response. It is null after initGame or when the response
     * had none.
     */
    private JsonValue moveResponseData;
    private Panel turnEndedPanel;

    public Game(final Main main, final Data data, final UI ui) {
        this.main = main;
        this.data = data;
        this.ui = ui;
    }

    /**
     * Builds the turn-ended panel once. The setLanguage override re-localizes the inner label
     * whenever the panel's language changes.
     */
    public void onDataLoaded() {
        final LanLabel errorDisabled = ui.createLanLabel("error.turn_ended", false, UI.STYLE.BLACK, true);
        turnEndedPanel = new Panel(ui, data, null, null) {
            @Override
            public void setLanguage(Data.LANGUAGE lng, Data data) {
                super.setLanguage(lng, data);
                errorDisabled.updateLan(data);
            }
        };
        turnEndedPanel.add(errorDisabled).expand().fill().align(Align.left);
    }

    /**
     * turnEndedPanel is null until onDataLoaded has run.
     */
    public void showDisabled() {
        ui.showPanel(data.getString("error.title"), turnEndedPanel);
    }

    public void getGame() {
        getGame(false);
    }

    /**
     * Stores the hourly flag before anything else, so a later sendData hits the matching update
     * endpoint.
     */
    public void getGame(final boolean hourly) {
        this.hourly = hourly;

        if (id == null) {
            ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                public void callback() {
                    ui.showError(data.getString("error.gamedata_fail"));
                }
            });
            return;
        }

        if (gameData != null && gameData.has("reuse")) {
            initGame(gameData);
        } else {
            // This local shadows the data field, which is why the next line uses this.data.
            JsonValue data = new JsonValue(JsonValue.ValueType.object);
            data.addChild("id", new JsonValue(id));

            this.data.api(hourly ? "hourly/get" : "games/get", data, false, new Data.ApiResponseListener() {
                @Override
                public void onResponse(int code, final JsonValue data) {
                    // Code 1 means success. Any other code returns home with the gamedata_fail
                    // message.
                    if (code == 1) {
                        initGame(data);
                    } else {
                        ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                            public void callback() {
                                ui.showError(Game.this.data.getString("error.gamedata_fail"));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads score1, score2, index, name1, name2 and type without defaults. The flags use defaults,
     * so their keys may be absent.
     */
    private void initGame(JsonValue data) {
        score1 = data.getInt("score1");
        score2 = data.getInt("score2");
        index = data.getInt("index");
        shown = data.has("shown") && data.getBoolean("shown");

        name1 = data.getString("name1");
        name2 = data.getString("name2");

        this.data.king = data.getBoolean("king1", false);
        this.data.rank = data.getInt("rank1", 0);
        king2 = data.getBoolean("king2", false);
        rank2 = data.getInt("rank2", 0);

        won = data.getBoolean("won", false);
        // Per-game and per-move state is reset so nothing carries over from the previous game.
        moved = false;
        ad = false;
        colorSwap = false;

        chat1Icon = -1;
        chat1Message = "";
        chat2Icon = -1;
        chat2Message = "";

        moveResponseData = null;

        // The "chat" setting defaults to enabled when it has no "enabled" key.
        if (data.has("chat") && this.data.settings.get("chat").getBoolean("enabled", true)) {
            JsonValue chat = data.get("chat");
            chat2Icon = chat.getInt("icon");
            chat2Message = chat.getString("message");
        }

        if (data.has("rating")) {
			// This only ever sets getRating to true; it is never cleared here.
			this.data.getRating = true;
        }

        final String gameType = data.getString("type");
        final boolean intro = data.has("intro");

        // Look up the game definition for this type
        Data.Game gameMode = this.data.getGame(gameType);
        // An unknown type clears logic and gameData, so getType returns null and no stale JSON can
        // be reused.
        if (gameMode == null) {
            logic = null;
            gameData = null;

            ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                public void callback() {
                    ui.showError(Game.this.data.getString("error.game_fail"));
                }
            });
            return;
        } else {
            gameData = data;
            if (intro) {
                gameData.addChild("reuse", new JsonValue(true));
            }

            try {
                // The class name is the game definition's clss appended to the game package. Any
                // exception from loading, instantiating, casting or construct sends the user home
                // with game_fail.
                Class<?> gameClass = Class.forName("com.talvemex.gamefunnel.game." + gameMode.clss);
                logic = (GameLogic) gameClass.newInstance();
                logic.construct(this, this.data, ui);
            } catch (Exception e) {
                ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                    public void callback() {
                        ui.showError(Game.this.data.getString("error.game_fail"));
                    }
                });
                return;
            }
        }

        // Example: with index 2 and colorFixed true, color1 and color2 are exchanged via
        // Util.tmpColor. colorSwap then makes playerIcon1 below request player 2's icon.
        if (this.index == 2 && this.data.settings.has("colorFixed") && this.data.settings.getBoolean("colorFixed")) {
            colorSwap = true;
            Color color = Util.tmpColor.set(logic.color1);
            logic.color1.set(logic.color2);
            logic.color2.set(color);
        }

        // A quit game fills the footer immediately, before switching to QUITGAME. The normal path
        // below fills it in the screen callback instead.
        if (gameData.has("quit")) {
            Footer footer = ui.getFooter();

            final float size = 19 * UI.DENSITY;
            final Actor playerIcon1 = logic.getPlayerIcon(colorSwap ? 2 : 1, size, this.data, this);
            final Actor playerIcon2 = logic.getPlayerIcon(colorSwap ? 1 : 2, size, this.data, this);

            // Example: with index 2 and no swap, slot 1 gets playerIcon2. If getPlayerIcon returns
            // null, the logic's icon1 or icon2 and the matching colour are used, following the
            // same index rule.
            if (playerIcon1 != null) {
                footer.setIcon1(index == 1 ? playerIcon1 : playerIcon2);
            } else {
                footer.setIcon1(index == 1 ? logic.icon1 : logic.icon2, index == 1 ? logic.color1 : logic.color2);
            }

            if (playerIcon2 != null) {
                footer.setIcon2(index == 1 ? playerIcon2 : playerIcon1);
            } else {
                footer.setIcon2(index == 1 ? logic.icon2 : logic.icon1, index == 1 ? logic.color2 : logic.color1);
            }

            footer.enableScore(logic.showScore);

            footer.setName1(name1, this.data.king, this.data.rank);
            footer.setName2(name2, king2, rank2);

            footer.setScore1(score1, false);
            footer.setScore2(score2, false);

            // The chat row needs the setting on and no "nochat" key. The opponent indicator lights
            // only if the game JSON carried a "chat".
            if (this.data.settings.get("chat").getBoolean("enabled", true) && !gameData.has("nochat")) {
                footer.setChat1(true, false);
                footer.setChat2(gameData.has("chat"));
            } else {
                footer.setChat1(false, false);
                footer.setChat2(false);
            }

            ui.setScreen(UI.SCREEN.QUITGAME, null);
        } else if (intro) {
            ui.setScreen(UI.SCREEN.INTROGAME, null);
        } else {
            // Fill the footer once the game screen is shown
            ui.setScreen(UI.SCREEN.GAME, null, false, new Util.Callback() {
                @Override
                public void callback() {
                    Footer footer = ui.getFooter();

                    final float size = 19 * UI.DENSITY;
                    final Actor playerIcon1 = logic.getPlayerIcon(colorSwap ? 2 : 1, size, Game.this.data, Game.this);
                    final Actor playerIcon2 = logic.getPlayerIcon(colorSwap ? 1 : 2, size, Game.this.data, Game.this);

                    if (playerIcon1 != null) {
                        footer.setIcon1(index == 1 ? playerIcon1 : playerIcon2);
                    } else {
                        footer.setIcon1(index == 1 ? logic.icon1 : logic.icon2, index == 1 ? logic.color1 : logic.color2);
                    }

                    if (playerIcon2 != null) {
                        footer.setIcon2(index == 1 ? playerIcon2 : playerIcon1);
                    } else {
                        footer.setIcon2(index == 1 ? logic.icon2 : logic.icon1, index == 1 ? logic.color2 : logic.color1);
                    }

                    footer.enableScore(logic.showScore);

                    footer.setName1(name1, Game.this.data.king, Game.this.data.rank);
                    footer.setName2(name2, king2, rank2);

                    footer.setScore1(score1, false);
                    footer.setScore2(score2, false);

                    if (Game.this.data.settings.get("chat").getBoolean("enabled", true) && !gameData.has("nochat")) {
                        footer.setChat1(true, false);
                        footer.setChat2(gameData.has("chat"));
                    } else {
                        footer.setChat1(false, false);
                        footer.setChat2(false);
                    }
                }
            });
        }
    }

    /**
     * Defaults to retrying the request and treating it as a move.
     */
    public void sendData(JsonValue data, Util.DataCallback finishCallback) {
        sendData(data, finishCallback, true, true);
    }

    public void sendData(JsonValue data, final Util.DataCallback finishCallback, final boolean retry, final boolean isMove) {
        JsonValue params = new JsonValue(JsonValue.ValueType.object);
        params.addChild("id", new JsonValue(id));
        params.addChild("data", data);

        // The chat object is attached only for a non-empty message and is sent with this request.
        if (!chat1Message.isEmpty()) {
            JsonValue chat = new JsonValue(JsonValue.ValueType.object);
            chat.addChild("icon", new JsonValue(chat1Icon));
            chat.addChild("message", new JsonValue(chat1Message));
            params.addChild("chat", chat);
        }

        this.data.api(this.hourly ? "hourly/update" : "games/update", params, retry, new Data.ApiResponseListener() {
            @Override
            public void onResponse(int code, JsonValue response) {
                // Code 25 (game quit) goes home with an error. It then re-enables the screen
                // stage, header stage and header input.
                if (code == 25) {
                    ui.setScreen(UI.SCREEN.HOME, new Util.Callback() {
                        public void callback() {
                            ui.showError(Game.this.data.getString("error.game_quit"));
                            ui.enableScreenStage(true);
                            ui.enableHeaderStage(true);
                            ui.getHeader().enabled = true;
                        }
                    });
                } else if (hourly && code == 22) {
                    ui.setScreen(UI.SCREEN.HOURLYMOVE, new Util.Callback() {
                        public void callback() {
                            ui.showError(Game.this.data.getString("hourlymove.error_expired"));
                            ui.enableScreenStage(true);
                            ui.enableHeaderStage(true);
                            ui.getHeader().enabled = true;
                        }
                    });
                } else {
                    // For non-move requests, only the finish callback runs and the game state is
                    // left untouched.
                    if (isMove) {
                        Footer footer = ui.getFooter();

                        moveResponseData = response.has("data") ? response.get("data") : null;

                        if (response.has("score1")) {
                            score1 = response.getInt("score1");
                            footer.setScore1(score1, true);
                        }

                        if (response.has("score2")) {
                            score2 = response.getInt("score2");
                            footer.setScore2(score2, true);
                        }

                        // Old outro keys are removed first, so only outros present in this
                        // response remain.
                        getGameData().remove("outro");
                        getGameData().remove("hourlyoutro");

                        if (response.has("outro")) {
                            getGameData().addChild("outro", response.get("outro"));
                        }

                        if (response.has("hourlyoutro")) {
                            getGameData().addChild("hourlyoutro", response.get("hourlyoutro"));
                        }

                        if (response.has("won")) {
                            won = response.getBoolean("won");
                        }

                        if (response.has("ad")) {
                            ad = true;
                        }

						if (response.has("rating")) {
							Game.this.data.getRating = true;
                        }

                        moved = true;
                    }

                    if (finishCallback != null) {
                        // The callback gets the "data" child or an empty object, never null. It
                        // runs for every code except 25 and hourly 22.
                        finishCallback.callback(code, response.has("data") ? response.get("data") : new JsonValue(JsonValue.ValueType.object));
                    }
                }
            }
        });
    }

    /**
     * Example: buttons 60 plus extra 0 gives moveUp = 60 - MARGIN. logic.onExtend receives moveUp,
     * then tween type 1 animates logic toward it over 1 second with Quint in/out on main's tween
     * manager. Nothing happens when the extend is 0 and forceExtend is false.
     */
    public void extendView() {
        float extend = ui.getFooter().getButtonsHeight() + logic.getExtraExtend();
        if (extend > 0 || logic.forceExtend) {
            float moveUp = extend - UI.MARGIN * 1;
            logic.onExtend(moveUp);
            Tween.to(logic, 1, 1f).target(moveUp).ease(Quint.INOUT).start(main.getTweenManager());
        }
    }

    /**
     * Disables play, strips the footer controls, extends the view and turns the header into a
     * single forward arrow.
     */
    public void onEndTurn(final boolean ended) {
        disabled = true;

        Footer footer = ui.getFooter();
        footer.removeButtons();
        footer.hideChat();
        extendView();

        Header header = ui.getHeader();
        header.setRightIcon(Header.ICON.ARROW_RIGHT, false, true);
        header.setLeftIcon(Header.ICON.NONE, false);

        // The game data is no longer reused once the turn has ended
        if (gameData != null) {
            gameData.remove("reuse");
        }

        // The arrow goes to the outro screen when the game ended, otherwise to the next game or
        // next hourly move.
        header.setRightAction(new Util.Callback() {
            @Override
            public void callback() {
                if (hourly) {
                    ui.setScreen(ended ? UI.SCREEN.OUTROHOURLY : UI.SCREEN.HOURLYMOVE, null);
                } else {
                    ui.setScreen(ended ? UI.SCREEN.OUTROGAME : UI.SCREEN.NEXTGAME, null);
                }
            }
        });

        logic.onEndTurn(true);

        // The turn tip shows once. The flag is cleared and "turntipshown" is persisted before the
        // panel opens.
        if (!hourly && data.showTurnTip) {
            data.showTurnTip = false;
            data.prefs.putBoolean("turntipshown", true);
            data.prefs.flush();

            ui.showPanel(data.getString("game.turn_tip.title"), new Info(ui, data, data.getString("game.turn_tip.content"), data.getString("game.turn_tip.btn")));
        }
    }

    public void checkNextGame() {
        data.api("games/next", null, false, new Data.ApiResponseListener() {
            public void onResponse(int code, JsonValue data) {
                // The id becomes null unless code is 1 and the response has "next". A pending ad
                // is shown before any next game.
                id = (code == 1 && data.has("next")) ? data.getString("next") : null;

                if (ad) {
                    ui.setScreen(UI.SCREEN.AD, null);
                } else if (id != null) {
                    getGame();
                } else {
                    ui.setScreen(UI.SCREEN.HOME, null);
                }
            }
        });
    }

    public String getType() {
        // Returns null both when no game is loaded and when the JSON has no type.
        return gameData == null ? null : (gameData.has("type") ? gameData.getString("type") : null);
    }

    public JsonValue getMoveResponseData() {
        return moveResponseData;
    }

    public JsonValue getGameData() {
        return gameData;
    }

    public JsonValue getGameVars() {
        // When "vars" is missing, this returns a fresh empty object. Children added to it are not
        // stored in gameData.
        return gameData != null && gameData.has("vars") ? gameData.get("vars") : new JsonValue(JsonValue.ValueType.object);
    }

    public GameLogic getLogic() {
        return logic;
    }
}
