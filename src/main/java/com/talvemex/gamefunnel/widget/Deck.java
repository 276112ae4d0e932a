package com.talvemex.gamefunnel.widget;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.talvemex.gamefunnel.Stage;
import com.talvemex.gamefunnel.Util;

import java.util.Comparator;

/*
 * Deck Widget
 * 
 * Holds a stack of playing cards and responsible for updating their view
 */
public class Deck {
    /**
     * Orders by color, then by type. Null color or type sorts last. Ordinals are non-negative, so
     * subtracting from MAX_VALUE cannot overflow.
     */
    public final static Comparator<Card> SORT       = new Comparator<Card>(){ 
        public int compare(Card a, Card b){
            int _a = a.color == null ? Integer.MAX_VALUE : a.color.ordinal();
            int _b = b.color == null ? Integer.MAX_VALUE : b.color.ordinal();
            if(_a == _b){
                _a = a.type == null ? Integer.MAX_VALUE : a.type.ordinal();
                _b = b.type == null ? Integer.MAX_VALUE : b.type.ordinal();
            }
            return _a - _b;
        }
    };
    /**
     * Ranks only by CHASE_ORDER position; color only decides whether a card sorts last when it is
     * null. Types missing from the order get -1 and sort first.
     */
    public final static Comparator<Card> CHASE_SORT = new Comparator<Card>(){ 
        public int compare(Card a, Card b){
            int _a = a.color == null ? Integer.MAX_VALUE : Cards.getOrder(Cards.CHASE_ORDER, a.type);
            int _b = b.color == null ? Integer.MAX_VALUE : Cards.getOrder(Cards.CHASE_ORDER, b.type);
            return _a - _b;
        }
    };
    public Rectangle view;
    public float cardWidth, cardHeight;
    public Array<Card> cards;
    public boolean stack;
    public String id;
    public Util.DeckCallback callback;
    private boolean browsing = false;
    private float browseX;
    private Stage stage;
    private boolean browse;
    private TweenManager tweens;
    
    public Deck(String id, Stage stage, TweenManager tweens, boolean stack, boolean browse, Util.DeckCallback callback){
        this.id = id;
        this.stage = stage;
        this.stack = stack;
        this.browse = browse;
        this.callback = callback;
        this.tweens = tweens;
        
        this.cards = new Array<Card>();
        // Off-screen and zero-sized until updateView supplies a real rectangle.
        this.view = new Rectangle(-10000, -10000, 0, 0);
    }
    
    /*
     * Updates deck when touch happens
     */
    public boolean touchDown(float x, float y){
        if(!browse)
            return false;

        // Only records x; the browse spread starts with a drag.
        browseX = x;
        
        return false;
    }
    
    /*
     * Updates deck when touch let up
     */
    public boolean touchUp(float x, float y){
        if(!browse)
            return false;

        browseX = x;
        // Ends browsing and relays out, so the cards fall back to normal spacing.
        browsing = false;
        
        updateCards(true);
        return false;
    }
    
    /*
     * Updates deck when touch drags
     */
    public boolean touchDragged(float x, float y){
        if(!browse)
            return false;

        browseX = x;
        browsing = true;
        
        updateCards(true);
        return false;
    }
    
    /*
     * Updates deck viewport
     */
    public void updateView(float x, float y, float w, float h, boolean animate){
        view.set(x, y, w, h);
        
        cardHeight = h;
        // Width follows height through Card.CARD_RATIO, so the cards keep their proportions
        // whatever the view shape.
        cardWidth = cardHeight * Card.CARD_RATIO;
        
        updateCards(animate);
    }
    
    /*
     * Inserts a new card into the deck
     */
    public void addCard(Card card){
        if(card == null)
            return;
        
        // The card joins this deck's stage before initCard sees it.
        stage.addActor(card);
        card.deck = this;
        
        cards.add(card);
        
        if(callback != null)
            callback.initCard(card);
    }
    
    /*
     * Removes card from deck
     */
    public void removeCard(Card card){
        if(card == null)
            return;
        
        card.remove();
        card.deck = null;
        
        // Removal by identity, not equals.
        cards.removeValue(card, true);
    }

    /*
     * Removes all cards from the deck
     */
    public void removeCards(){
        for(Card card : cards){
            card.remove();
            card.deck = null;
        }
        cards.clear();
    }
    
    /*
     * Returns number of cards in deck
     */
    public int getCardCount(){
        return cards.size;
    }
    
    /*
     * Returns if the deck contains the card
     */
    public boolean containsCard(Card card){
        return cards.contains(card, true);
    }
    
    /*
     * Returns index of card in deck
     */
    public int getCardIndex(Card card){
        return cards.indexOf(card, true);
    }

    /*
     * Returns random card of the deck
     */
    public Card getRandomCard(){
        if(cards.size == 0)
            return null;
        return cards.get(Util.randomInt(0, cards.size - 1));
    }
    
    /*
     * Returns top card of deck
     */
    public Card getLastCard(){
        if(cards.size == 0)
            return null;
        return cards.get(cards.size - 1);
    }
    
    /*
     * Returns card from index position of deck
     */
    public Card getCardAt(int index){
        // Past the end yields null; moveDeckToDeck relies on this for slot 0.
        if(index >= cards.size)
            return null;
        return cards.get(index);
    }

    /*
     * Attempt to find card in deck by color and type
     */
    public Card getCard(Cards.COLOR color, Cards.TYPE type, boolean remove){
        for(Card card : cards){
            if(card.color == color && card.type == type){
                // Returns right after removal, so the loop never continues over the changed array.
                if(remove)
                    removeCard(card);
                return card;
            }
        }
        return null;
    }
    
    /*
     * Sorts deck using type
     */
    public void sortCards(Cards.DECK_TYPE type){
        // SEQUENCE or any other type leaves the order unchanged.
        if(type == Cards.DECK_TYPE.DEFAULT)
            cards.sort(SORT);
        else if(type == Cards.DECK_TYPE.CHASE)
            cards.sort(CHASE_SORT);
    }
    
    /*
     * Updates all cards in deck to maintain a view
     */
    public void updateCards(boolean animate) {
        int count = cards.size;
        // Stacked: every card is centred in the view and shifted by offset times card size. For
        // example, offset.x 0.1 with width 80 moves it 8 right.
        if(stack){
            for (int i = 0; i < count; i++) {
                Card card = cards.get(i);
                
                if(!card.animating){
                    // Width, height and origin
                    card.setSize(cardWidth, cardHeight);
                    card.setOrigin(cardWidth * 0.5f, cardHeight * 0.5f);
                    
                    // Position on top and stacked
                    float centerX = view.x + (view.width - cardWidth) * 0.5f;
                    float centerY = view.y + (view.height - cardHeight) * 0.5f;
                    float posX = centerX + card.offset.x * cardWidth;
                    float posY = centerY + card.offset.y * cardHeight;
                    card.setPosition(posX, posY);
                }
                
                // Always keep front
                card.toFront();
            }
        } else {
            // Always some spacing
            float allB  = view.width - (cardWidth * count);
            float space = count > 1 ? allB / (count - 1) : 0;
            if(space > -cardWidth * 0.2f)
                space = -cardWidth * 0.2f;
            
            float all = cardWidth * (count - 1) + space * (count - 1);
            float start = (view.width - all - cardWidth) * 0.5f;

            for (int i = 0; i < count; i++) {
                Card card = cards.get(i);
                
                // Save old x, y, width and height
                float oldX = card.getX();
                float oldY = card.getY();
                float oldRotate = card.getRotation();
                float oldWidth = card.getWidth();
                float oldHeight = card.getHeight();
                
                // New position with overlap space
                float posX = view.x + start + cardWidth * i + space * i + card.offset.x * cardWidth;
                float posY = view.y + (view.height - cardHeight) * 0.5f + card.offset.y * cardHeight;
                
                // If browsing closest cards expand
                if(browsing){
                    // Cards within one card width of the touch shift right by (1 - diffX/width)/2
                    // widths. For example, width 100: diffX 50 moves 25, and diffX -50 moves 75.
                    float diffX = posX - browseX;
                    if(Math.abs(diffX) < cardWidth){
                        float target = 1f - (diffX / cardWidth);
                        float diff = target * cardWidth;
                        posX += (diff * 0.5);
                    }
                }
                
                // Override existing tweens
                if(animate)
                    tweens.killTarget(card);
                
                // Reset card position and size
                card.setSize(cardWidth, cardHeight);
                card.setPosition(posX, posY);
                
                // Always keep front
                card.toFront();
                
                // Tween from actual to below
                if(animate && !card.animating){
                    Tween.from(card, 5, Cards.MOVE_DURATION).target(oldX, oldY).ease(Quint.OUT).start(tweens);
                    Tween.from(card, 3, Cards.MOVE_DURATION).target(oldRotate).ease(Quint.OUT).start(tweens);
                    Tween.from(card, 6, Cards.MOVE_DURATION).target(oldWidth, oldHeight).ease(Quint.OUT).start(tweens);
                }
            }
        }
    }
    
    /*
     * Updates if the deck supports browsing
     */
    public void setBrowse(boolean browse){
        this.browse = browse;
    }
    
    /*
     * Disposes of memory used by deck
     */
    public void dispose(){
        // Tweens are killed before removal. Unlike removeCards, card.deck is left as it was.
        for (Card card : cards){
            tweens.killTarget(card);
            card.remove();
        }
        cards.clear();
    }
}
