/*
 * Shows a blackjack table: a scene2d Table lays out opponent, draw-pile, dealer and player areas,
 * and a Cards manager owns one Deck for each area. init fills the decks from gameData, either from
 * a finished "showdown" array or from the live "my", "opp", "deal" and "draw" values. It also
 * wires hit, stand and next buttons that send actions through game.sendData and animate the reply.
 * doShowdown appends the reveal steps to a caller's Timeline. draw moves each deck's view onto its
 * area while updateCardViews or relayout is set, and the screen hooks and setExtend toggle that
 * flag.
 */
package com.talvemex.gamefunnel.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Footer;
import com.talvemex.gamefunnel.Game;
import com.talvemex.gamefunnel.UI;
import com.talvemex.gamefunnel.Util;
import com.talvemex.gamefunnel.tween.Back;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Cards;
import com.talvemex.gamefunnel.widget.Deck;

public class Blackjack extends GameLogic {
	
	/**
	 * Holds the area containers and label groups; the areas stay empty and only supply the screen
	 * bounds that draw passes to the decks.
	 */
	private Table table;
	private Container oppArea, dealerArea, playerArea, drawArea;
	
	private Deck oppDeck, playerDeck, dealerDeck, drawDeck;
	private Cards cards;
	
	private Label oppScoreLabel, dealerScoreLabel, playerScoreLabel;
	private TextButton hitBtn, standBtn, nextBtn;
	
	/**
	 * Table y recorded in onShown and used by setExtend as the baseline; it is 0 until onShown has
	 * run.
	 */
	private float tableY;
	
	/**
	 * While updateCardViews is true, draw repositions the decks every frame so cards follow the
	 * moving table; relayout is a one-shot request set by resize and cleared by draw.
	 */
	private boolean updateCardViews = true, relayout = false;
	
	@Override
	public void init(final Game game, final Data data, final UI ui, final TweenManager tweens) {
		
		// Runs before anything below touches the inherited stage and gameData fields.
		super.init(game, data, ui, tweens);
		
		table = new Table();
		stage.addActor(table);
		
		oppArea = new Container();
		dealerArea = new Container();
		playerArea = new Container();
		drawArea = new Container();
		
		VerticalGroup grp = new VerticalGroup();
		Label lbl = ui.createLabel(game.name2, UI.STYLE.BLACK_15);
		oppScoreLabel = ui.createLabel("?", UI.STYLE.BLACK_15_BOLD);
		grp.addActor(lbl);
		grp.addActor(oppScoreLabel);
		
		VerticalGroup dealerGrp = new VerticalGroup();
		lbl = ui.createLabel(data.getString("game.jack.dealer"), UI.STYLE.BLACK_15);
		dealerScoreLabel = ui.createLabel("?", UI.STYLE.BLACK_15_BOLD);
		dealerGrp.addActor(lbl);
		dealerGrp.addActor(dealerScoreLabel);
		
		VerticalGroup scoreGrp = new VerticalGroup();
		lbl = ui.createLabel(game.name1, UI.STYLE.BLACK_15);
		// Starts from gameData "score"; in the showdown case onShow overwrites it from "scores".
		playerScoreLabel = ui.createLabel(Integer.toString(gameData.getInt("score")), UI.STYLE.BLACK_15_BOLD);
		scoreGrp.addActor(lbl);
		scoreGrp.addActor(playerScoreLabel);
		
		// Builds three deck rows separated by expanding spacer rows, with each deck row preferring
		// 25% of the table height. The opponent and player areas span two columns, the dealer row
		// holds the draw and dealer areas, and the third column holds the name and score labels.
		table.add(oppArea).colspan(2).expand().fill().space(UI.MARGIN).prefHeight(Value.percentHeight(0.25f, table));
		table.add(grp).space(UI.MARGIN);
		table.row();
		table.add(new Container()).colspan(3).expand();
		table.row();
		table.add(drawArea).expand().fill().space(UI.MARGIN).prefHeight(Value.percentHeight(0.25f, table));
		table.add(dealerArea).expand().fill().space(UI.MARGIN).prefHeight(Value.percentHeight(0.25f, table));
		table.add(dealerGrp).space(UI.MARGIN);
		table.row();
		table.add(new Container()).colspan(3).expand();
		table.row();
		table.add(playerArea).colspan(2).expand().fill().space(UI.MARGIN).prefHeight(Value.percentHeight(0.25f, table));
		table.add(scoreGrp).space(UI.MARGIN);
		
		cards = new Cards(data, tweens, stage);
		
		// The opponent, dealer and player decks reset every card's offset and rotation, so their
		// cards lie straight.
		oppDeck = cards.addDeck("opp", false, false, new Util.DeckCallback() {
			@Override
			public void initCard(Card card) {
				card.offset.y = card.offset.x = 0;
				card.setRotation(0);
			}
			@Override
			public void cardClicked(Card card) { }
		});
		dealerDeck = cards.addDeck("dealer", false, false, new Util.DeckCallback() {
			@Override
			public void initCard(Card card) {
				card.offset.y = card.offset.x = 0;
				card.setRotation(0);
			}
			@Override
			public void cardClicked(Card card) { }
		});
		playerDeck = cards.addDeck("player", false, true, new Util.DeckCallback() {
			@Override
			public void initCard(Card card) {
				card.offset.y = card.offset.x = 0;
				card.setRotation(0);
			}
			@Override
			public void cardClicked(Card card) { }
		});
		// Gives each pile card a random offset in ±0.05, a rotation in ±7 degrees and the deck's
		// card size, so the pile looks scattered.
		drawDeck = cards.addDeck("draw", true, false, new Util.DeckCallback() {
			@Override
			public void initCard(Card card) {
				card.offset.x = Util.randomFloat(-0.05f, 0.05f);
				card.offset.y = Util.randomFloat(-0.05f, 0.05f);
				card.setRotation(Util.randomFloat(-7, 7));
				card.setSize(drawDeck.cardWidth, drawDeck.cardHeight);
			}
			@Override
			public void cardClicked(Card card) { }
		});
		
		JsonValue json;
		
		// A finished hand stores three entries: game.index 1 takes entry 0 as the player's and
		// entry 1 as the opponent's, any other index takes the reverse, and entry 2 is the
		// dealer's.
		if (gameData.has("showdown")) {
			JsonValue c;
			int type;
			
			JsonValue showdown = gameData.get("showdown");
			json = showdown.get(game.index == 1 ? 0 : 1);
			for (int i = 0; i < json.size; i++) {
				c = json.get(i);
				int[] c2 = c.asIntArray();
				// Each card is an [color, type] pair of indices into Cards.COLOR_ID and
				// Cards.TYPE_ID.
				playerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
			}
			
			json = showdown.get(game.index == 1 ? 1 : 0);
			// The opponent gets as many face-down cards as their showdown entry holds, so
			// doShowdown can turn each one at the same index.
			type = json.size;
			for (int i = 0; i < type; i++) {
				oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
			}
			
			// Builds a single dealer card, which is face up as the first showdown dealer card only
			// when "dealer" exists; doShowdown deals the rest from the draw pile.
			for (int i = 0; i < 1; i++) {
				if (i == 0 && gameData.has("dealer")) {
					json = showdown.get(2).get(0);
					int[] c2 = json.asIntArray();
					dealerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
				} else {
					dealerDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
				}
			}
		} else {
			// Live hand: "my" lists the player's cards, "opp" counts the hidden opponent cards and
			// "deal" counts the dealer cards, defaulting to 1. Only the first dealer card can be
			// face up.
			int type = gameData.getInt("opp");
			json = gameData.get("my");
			for (int i = 0; i < json.size; i++) {
				int[] c2 = json.get(i).asIntArray();
				playerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
			}
			
			for (int i = 0; i < type; i++) {
				oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
			}
			
			int deal = gameData.getInt("deal", 1);
			for (int i = 0; i < deal; i++) {
				if (i == 0 && gameData.has("dealer")) {
					json = gameData.get("dealer");
					int[] c2 = json.asIntArray();
					dealerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
				} else {
					dealerDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
				}
			}
		}
		
		// Both branches fill the draw pile with "draw" face-down cards.
		int type = gameData.getInt("draw");
		for (int i = 0; i < type; i++) {
			drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
		}
		
		hitBtn = ui.createTextButton(data.getString("game.jack.btn_hit"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Hit sends action 1 and stand sends action 2.
				JsonValue json = new JsonValue(JsonValue.ValueType.object);
				json.addChild("a", new JsonValue(1L));
				game.sendData(json, new Util.DataCallback() {
					@Override
					public void callback(int type, JsonValue json) {
						// Reply type 1 is success. The drawn card from "card" is painted onto the
						// top pile card, which then moves to the player's deck.
						if (type == 1) {
							int[] c2 = json.get("card").asIntArray();
							
							Card c = drawDeck.getLastCard();
							if (c != null) {
								c.set(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]);
								cards.moveCardToDeck(c, playerDeck, false).start(tweens);
							}
							
							playerScoreLabel.setText(json.getInt("score"));
							// The turn ends when done is 1 or a showdown arrives. The showdown
							// path first pauses MOVE_DURATION so the hit card lands before the
							// reveals, and calls onEndTurn only when the timeline finishes.
							if (json.getInt("done") == 1 || json.has("showdown")) {
								if (json.has("showdown")) {
									Timeline t = Timeline.createSequence();
									t.pushPause(Cards.MOVE_DURATION);
									doShowdown(t, json.get("showdown"), json.get("scores").asIntArray());
									t.setCallback(new TweenCallback() {
										@Override
										public void onEvent(int arg0, BaseTween<?> arg1) {
											game.onEndTurn(json.getBoolean("ended"));
										}
									});
									t.start(tweens);
								} else {
									game.onEndTurn(json.getBoolean("ended"));
								}
							}
						} else {
							ui.showError(data.getString("error.turn_fail"));
						}
					}
				});
			}
		});
		standBtn = ui.createTextButton(data.getString("game.jack.btn_stand"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				JsonValue json = new JsonValue(JsonValue.ValueType.object);
				json.addChild("a", new JsonValue(2L));
				game.sendData(json, new Util.DataCallback() {
					@Override
					public void callback(int type, JsonValue json) {
						if (type == 1) {
							// Standing draws no card, so any showdown plays at once.
							if (json.has("showdown")) {
								Timeline t = Timeline.createSequence();
								
								doShowdown(t, json.get("showdown"), json.get("scores").asIntArray());
								t.setCallback(new TweenCallback() {
									@Override
									public void onEvent(int arg0, BaseTween<?> arg1) {
										game.onEndTurn(json.getBoolean("ended"));
									}
								});
								t.start(tweens);
							} else {
								game.onEndTurn(json.getBoolean("ended"));
							}
						} else {
							ui.showError(data.getString("error.turn_fail"));
						}
					}
				});
			}
		});
		nextBtn = ui.createTextButton(data.getString("game.jack.btn_next"), UI.STYLE.BLACK, new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Blocks input and browsing and keeps updateCardViews true while the table tweens
				// toward -UI.getAppWidth(); the decks are rebuilt only after that tween completes.
				ui.enableScreenStage(false);
				oppDeck.setBrowse(false);
				dealerDeck.setBrowse(false);
				updateCardViews = true;
				Tween.to(table, 11, 0.5f).target(-UI.getAppWidth()).ease(Back.IN).setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						Footer f = ui.getFooter();
						// hitBtn and standBtn are added only from the removal callback, once
						// nextBtn has left the footer.
						f.removeButton(nextBtn, new Util.Callback() {
							@Override
							public void callback() {
								f.addButton(hitBtn, null, 0);
								f.addButton(standBtn, null, 0);
							}
						});
						
						drawDeck.removeCards();
						// Rebuilds from the gameData present at this moment, using the same keys
						// as the live branch of init.
						int count = gameData.getInt("draw");
						for (int i = 0; i < count; i++) {
							drawDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
						}
						
						playerDeck.removeCards();
						JsonValue json = gameData.get("my");
						for (int i = 0; i < json.size; i++) {
							int[] c2 = json.get(i).asIntArray();
							playerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
						}
						
						oppDeck.removeCards();
						count = gameData.getInt("opp");
						for (int i = 0; i < count; i++) {
							oppDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
						}
						
						dealerDeck.removeCards();
						// Unlike init, this read has no default, so "deal" must be present.
						count = gameData.getInt("deal");
						for (int i = 0; i < count; i++) {
							if (i == 0 && gameData.has("dealer")) {
								json = gameData.get("dealer");
								int[] c2 = json.asIntArray();
								dealerDeck.addCard(new Card(data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]));
							} else {
								dealerDeck.addCard(new Card(data, Cards.COLOR.BACK, null));
							}
						}
						
						oppScoreLabel.setText("?");
						dealerScoreLabel.setText("?");
						playerScoreLabel.setText(gameData.getInt("score"));
						// The table is placed at the app width before the tween, so it enters from
						// the right and settles at UI.MARGIN.
						table.setX(UI.getAppWidth());
						
						oppDeck.updateCards(false);
						dealerDeck.updateCards(false);
						playerDeck.updateCards(false);
						drawDeck.updateCards(false);
						Tween.to(table, 11, 0.5f).target(UI.MARGIN).ease(Back.OUT).setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								// The flag is cleared only after the slide, so the card views
								// tracked the table the whole way.
								updateCardViews = false;
								ui.enableScreenStage(true);
							}
						}).start(tweens);
					}
				}).start(tweens);
			}
		});
		
		oppDeck.updateCards(false);
		dealerDeck.updateCards(false);
		playerDeck.updateCards(false);
		drawDeck.updateCards(false);
	}
	
	/**
	 * Only appends steps to t, and the caller starts it. The steps deal missing dealer cards, turn
	 * the opponent's cards, show their score, turn the dealer's cards, then enable browsing and
	 * show the dealer score.
	 */
	private void doShowdown(Timeline t, final JsonValue showdown, final int[] scores) {
		final JsonValue oppCards = showdown.get(game.index == 1 ? 1 : 0);
		final JsonValue dealerCards = showdown.get(2);
		final int oppScore = scores[(game.index == 1 ? 1 : 0)];
		final int dealerScore = scores[2];
		
		int i;
		int a = dealerDeck.getCardCount();
		// b is the number of dealer cards still to deal. For example, 3 showdown cards with 1
		// already shown give b = 2, taking the last and second-to-last pile cards. Cards are
		// picked when the timeline is built and moved when it reaches each call.
		int b = dealerCards.size - a;
		// deal the dealer's missing cards from the top of the draw deck
		if (b > 0) {
			for (i = 0; i < b; i++) {
				final Card c = drawDeck.getCardAt(drawDeck.getCardCount() - 1 - i);
				if (c != null) {
					t.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							cards.moveCardToDeck(c, dealerDeck, false).start(tweens);
						}
					}));
					t.pushPause(Cards.MOVE_DURATION * 1.5f);
				}
			}
			t.pushPause(0.2f);
		}
		
		// Each turn is followed by a pause of twice TURN_DURATION, so the reveals play one after
		// another.
		for (i = 0; i < oppCards.size; i++) {
			final int id = i;
			t.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					int[] c2 = oppCards.get(id).asIntArray();
					Card c = oppDeck.getCardAt(id);
					if (c != null) {
						cards.turnCard(c, data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]).start(tweens);
					}
				}
			}));
			t.pushPause(Cards.TURN_DURATION * 2);
		}
		
		t.push(Tween.call(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				oppScoreLabel.setText(oppScore);
			}
		}));
		t.pushPause(0.2f);
		
		// Skips index 0 when "dealer" exists, because init already showed that card face up. The
		// dealt cards are looked up by index only when each call runs, after their moves.
		int start = gameData.has("dealer") ? 1 : 0;
		for (i = start; i < dealerCards.size; i++) {
			final int id = i;
			t.push(Tween.call(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					int[] c2 = dealerCards.get(id).asIntArray();
					Card c = dealerDeck.getCardAt(id);
					if (c != null) {
						cards.turnCard(c, data, Cards.COLOR_ID[c2[0]], Cards.TYPE_ID[c2[1]]).start(tweens);
					}
				}
			}));
			t.pushPause(Cards.TURN_DURATION * 2);
		}
		
		// The final step enables browsing of the revealed hands; the player's score label is not
		// touched here.
		t.push(Tween.call(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				dealerDeck.setBrowse(true);
				oppDeck.setBrowse(true);
				dealerScoreLabel.setText(dealerScore);
			}
		}));
	}
	
	@Override
	public void draw(SpriteBatch batch) {
		if (updateCardViews || relayout) {
			relayout = false;
			// Util.tmpVec2 is shared scratch, so each result is read before the next call.
			// localToScreenCoordinates measures y from the top, and subtracting it from the screen
			// height gives the area's bottom edge measured from the bottom.
			Vector2 coords = playerArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
			playerDeck.updateView(coords.x, Gdx.graphics.getHeight() - coords.y, playerArea.getWidth(), playerArea.getHeight(), false);
			
			coords = oppArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
			oppDeck.updateView(coords.x, Gdx.graphics.getHeight() - coords.y, oppArea.getWidth(), oppArea.getHeight(), false);
			
			coords = oppArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
			oppDeck.updateView(coords.x, Gdx.graphics.getHeight() - coords.y, oppArea.getWidth(), oppArea.getHeight(), false);
			
			coords = dealerArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
			dealerDeck.updateView(coords.x, Gdx.graphics.getHeight() - coords.y, dealerArea.getWidth(), dealerArea.getHeight(), false);
			
			coords = drawArea.localToScreenCoordinates(Util.tmpVec2.set(0, 0));
			drawDeck.updateView(coords.x, Gdx.graphics.getHeight() - coords.y, drawArea.getWidth(), drawArea.getHeight(), false);
		}
	}
	
	@Override
	public void onShow() {
		Footer f = ui.getFooter();
		// After a showdown, nextBtn is offered only when the game data has no "outro", and the
		// player label shows their entry from "scores" for the same game.index. Otherwise hit and
		// stand are offered.
		if (gameData.has("showdown")) {
			if (!game.getGameData().has("outro")) {
				f.addButton(nextBtn, null, 0.25f, false);
				playerScoreLabel.setText(gameData.get("scores").getInt(game.index == 1 ? 0 : 1));
			}
		} else {
			f.addButton(hitBtn, null, 0.25f);
			f.addButton(standBtn, null, 0.25f);
		}
	}
	
	@Override
	public void onHide() {
		// Restores per-frame repositioning for the hide transition.
		updateCardViews = true;
	}
	
	@Override
	public void onShown(Util.Callback callback) {
		// Records the settled y that setExtend offsets from, then stops per-frame repositioning.
		tableY = table.getY();
		updateCardViews = false;
		if (gameData.has("showdown")) {
			// Input stays off while a stored showdown replays; nextBtn and the callback follow its
			// end.
			ui.enableScreenStage(false);
			Timeline t = Timeline.createSequence();
			
			doShowdown(t, gameData.get("showdown"), gameData.get("scores").asIntArray());
			t.setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					ui.enableScreenStage(true);
					ui.getFooter().showButton(nextBtn);
					if (callback != null) {
						callback.callback();
					}
				}
			});
			t.start(tweens);
		} else {
			if (callback != null) {
				callback.callback();
			}
		}
	}
	
	@Override
	public void resize(float width, float height, boolean boardResize) {
		table.setSize(width, height);
		// Requests a single deck relayout on the next draw.
		relayout = true;
	}
	
	@Override
	public void setExtend(float extend) {
		super.setExtend(extend);
		updateCardViews = true;
		// Shifts the table down by half the extend; for example, tableY 40 and extend 20 give y =
		// 30.
		table.setY(tableY - (extend * 0.5f));
	}
	
	/**
	 * Positioning calls act on the table, so the areas and the decks that follow them move
	 * together.
	 */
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
		// Releases the card manager and detaches the table from the stage.
		cards.dispose();
		table.remove();
	}
	
}
