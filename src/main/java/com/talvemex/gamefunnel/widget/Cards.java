package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.Util;

import java.util.HashMap;

/*
 * Cards Widget
 * 
 * Contains a library of cards that can be placed onto decks
 */
public class Cards {
    /**
     * Both durations are shared: the turn runs two halves of TURN_DURATION, for 0.3 in total,
     * matching one MOVE_DURATION.
     */
    public static float MOVE_DURATION = 0.3f;
    public static float TURN_DURATION = 0.15f;
    public static enum COLOR { DIAMONDS, HEARTS, SPADES, CLUBS, BACK, JOKER };
    /**
     * Maps integer color ids, such as the first value of a remote card entry, to the enum. Index
     * equals ordinal, so id 0 is DIAMONDS.
     */
    public static COLOR[] COLOR_ID = { COLOR.DIAMONDS, COLOR.HEARTS, COLOR.SPADES, COLOR.CLUBS, COLOR.BACK, COLOR.JOKER };
    public static enum TYPE { ACE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, JOKER };
    /**
     * Index 0 is null so type ids start at 1. Id 1 is ACE, 13 is KING and 14 is JOKER, one above
     * each ordinal.
     */
    public static TYPE[] TYPE_ID = { null, TYPE.ACE, TYPE.TWO, TYPE.THREE, TYPE.FOUR, TYPE.FIVE, TYPE.SIX, TYPE.SEVEN, TYPE.EIGHT, TYPE.NINE, TYPE.TEN, TYPE.JACK, TYPE.QUEEN, TYPE.KING, TYPE.JOKER };
    public static enum DECK_TYPE { DEFAULT, CHASE, SEQUENCE };
    /**
     * Rank used by CHASE_SORT: KING ranks 0, ACE 1 and JACK 12. JOKER is absent, so getOrder gives
     * -1 for it.
     */
    public static TYPE[] CHASE_ORDER = { TYPE.KING, TYPE.ACE, TYPE.TWO, TYPE.THREE, TYPE.FOUR, TYPE.FIVE, TYPE.SIX, TYPE.SEVEN, TYPE.EIGHT, TYPE.NINE, TYPE.TEN, TYPE.QUEEN, TYPE.JACK };
    /**
     * TEN, JACK and JOKER are absent, so getOrder gives -1 for them.
     */
    public static TYPE[] SEQUENCE_ORDER = { TYPE.ACE, TYPE.TWO, TYPE.THREE, TYPE.FOUR, TYPE.FIVE, TYPE.SIX, TYPE.SEVEN, TYPE.EIGHT, TYPE.NINE, TYPE.QUEEN, TYPE.KING };
    
    private Stage stage;
    private Data data;
    private TweenManager tweens;
    private HashMap<String, Deck> decks;
    
    public Cards(Data data, TweenManager tweens, Stage stage){
        this.stage = stage;
        this.data = data;
        this.tweens = tweens;
        this.decks = new HashMap<String, Deck>();
    }
    
    /*
     * Adds a new deck to the manager
     */
    public Deck addDeck(String id, boolean stack, boolean browse, Util.DeckCallback callback){
        Deck deck = new Deck(id, stage, tweens, stack, browse, callback);
        // A second deck with an existing id replaces the first in the map.
        decks.put(id, deck);
        return deck;
    }
    
    /*
     * Pass touchDown through to decks
     */
    public boolean touchDown(int x, int y){
        // Stops at the first deck that reports handling. HashMap order is unspecified, so which
        // deck is asked first is too.
        for(Deck deck : decks.values()){
            if(deck.touchDown(x, y))
                return true;
        }
        return false;
    }
    
    /*
     * Pass touchUp through to decks
     */
    public boolean touchUp(int x, int y){
        for(Deck deck : decks.values()){
            if(deck.touchUp(x, y))
                return true;
        }
        return false;
    }
    
    /*
     * Pass touchDragged through to decks
     */
    public boolean touchDragged(int x, int y){
        for(Deck deck : decks.values()){
            if(deck.touchDragged(x, y))
                return true;
        }
        return false;
    }
    
    /*
     * Creates a turn animation sequence for card
     * 
     * @param   card    the card to animate
     * @param   data    sprite data
     * @param   color   card color id
     * @param   type    card id
     */
    public Timeline turnCard(final Card card, final Data data, final COLOR color, final TYPE type){
        // Center origin so the turn animates about the middle of the card.
        card.setOrigin(Align.center);
        
        Timeline anim = Timeline.createSequence();
        // First half takes value 4 down to 0. The callback fires when that half completes, so the
        // face changes at the midpoint. The second half brings it back to 1.
        anim.push(Tween.to(card, 4, TURN_DURATION).target(0).setCallback(new TweenCallback(){
            @Override
            public void onEvent(int eventType, BaseTween<?> source){
                // Set card img to reverse
                card.set(data, color, type);

                // Card is now in front
                card.toFront();
            }
        }));
        anim.push(Tween.to(card, 4, TURN_DURATION).target(1));
        
        return anim;
    }
    
    /*
     * Moves cards from one deck to another
     * 
     * @param   sourceDeck  deck to move the deck from
     * @param   targetDeck  deck to move the deck to
     * @param   sort        if deck should be sorted
     */
    public void moveDeckToDeck(Deck sourceDeck, Deck targetDeck, boolean sort){
        moveDeckToDeck(sourceDeck, targetDeck, sort, null);
    }
    
    /*
     * Moves remote cards from one deck to another
     * 
     * @param   sourceDeck          deck to move the deck from
     * @param   targetDeck          deck to move the deck to
     * @param   sort        if deck should be sorted
     */
    public void moveDeckToDeck(final Deck sourceDeck, Deck targetDeck, boolean sort, JsonValue remoteCards){
        // With remoteCards, the count comes from the JSON, not the source deck. Each entry is
        // [colorId, typeId].
        int cards = sourceDeck.getCardCount();
        if(remoteCards != null)
            cards = remoteCards.size;
        
        for(int i = 0; i < cards; i++){
            // Always index 0: moving a card removes it from sourceDeck, so the next card shifts
            // into slot 0.
            final Card card = sourceDeck.getCardAt(0);
            if(remoteCards != null){
                final int[] cardData = remoteCards.get(i).asIntArray();
                moveCardToDeck(card, targetDeck, sort, false).setCallback(new TweenCallback(){
                    @Override
                    public void onEvent(int type, BaseTween<?> source){
                        // Set card Data
                        card.set(data, Cards.COLOR_ID[cardData[0]], Cards.TYPE_ID[cardData[1]]);
                    }
                }).setCallbackTriggers(TweenCallback.START).start(tweens);
            } else moveCardToDeck(card, targetDeck, sort, false).start(tweens);
        }
    }
    
    /*
     * Creates an animation to move a card to a new deck
     * 
     * @param   card    the card to move
     * @param   deck    the deck to move the card to
     * @param   sort    if deck should be sorted
     */
    public Timeline moveCardToDeck(Card card, Deck deck, boolean sort){
        return moveCardToDeck(card, deck, sort, true);
    }
    
    /*
     * Creates an animation to move a card to a new deck
     * 
     * @param   card    the card to move
     * @param   deck    the deck to move the card to
     * @param   sort    if deck should be sorted
     * @param   refresh if source deck should be redrawn
     */
    public Timeline moveCardToDeck(final Card card, Deck deck, boolean sort, boolean refresh){
        // A null card yields an empty timeline, so callers can still chain start().
        if(card == null)
            return Timeline.createParallel();

        // Grab current card x, y, rotation, width and height
        float oldX = card.getX();
        float oldY = card.getY();
        float oldRotate = card.getRotation();
        float oldWidth = card.getWidth();
        float oldHeight = card.getHeight();
        
        // If card is already in a deck
        if(card.deck != null){
            Deck oldDeck = card.deck;
            card.deck.removeCard(card);
            if(refresh)
                oldDeck.updateCards(true);
        }

        // Add card to new deck
        deck.addCard(card);
        
        // Sort new deck
        if(sort)
            deck.sortCards(card.deckType);
        
        // Update all cards in new deck, with new x, y, etc
        deck.updateCards(true);
        
        // Set after the new layout is computed. Stacked decks skip cards with this flag, so later
        // relayouts won't snap the card mid-flight.
        card.animating = true;

        // Grab new card x, y, rotation, width and height
        float newX = card.getX();
        float newY = card.getY();
        float newRotate = card.getRotation();
        float newWidth = card.getWidth();
        float newHeight = card.getHeight();
        
        // Reset card to old position before animating
        card.setPosition(oldX, oldY);
        card.setRotation(oldRotate);
        card.setSize(oldWidth, oldHeight);
        
        // Build tween
        Timeline anim = Timeline.createParallel();
        anim.push(Tween.to(card, 5, MOVE_DURATION).target(newX, newY).ease(Quint.OUT));
        anim.push(Tween.to(card, 3, MOVE_DURATION).target(newRotate).ease(Quint.OUT));
        // Only this tween clears animating. All three share MOVE_DURATION, so they end together.
        anim.push(Tween.to(card, 6, MOVE_DURATION).target(newWidth, newHeight).ease(Quint.OUT).setCallback(new TweenCallback(){
            @Override
            public void onEvent(int type, BaseTween<?> source){
                card.animating = false;
            }
        }));
        
        return anim;
    }
    
    /*
     * Disposes memory used by manager
     */
    public void dispose(){
        for(Deck deck : decks.values()){
            deck.dispose();
        }
        decks.clear();
    }
    
    /*
     * Returns card's ordering
     */
    public static int getOrder(TYPE[] order, TYPE type){
        // Linear search. Returns -1 when the type is not in the order.
        for(int i = 0; i < order.length; i++){
            if(order[i] == type)
                return i;
        }
        return -1;
    }
}
