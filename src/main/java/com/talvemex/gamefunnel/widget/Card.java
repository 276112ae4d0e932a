/*
 * Builds one playing card as a scene2d table: a red back, or a face whose centre image and corner
 * icons depend on suit, rank and deck type. The constructor sets up touch handling and then calls
 * set, which rebuilds the children and can be called again to change the card. The touch listener
 * passes presses, drags and releases to the owning deck, with x offset by the card's own x, and
 * reports clicks to the deck's callback; a card with no deck only records downPos. getDeckIndex
 * asks the owning deck for the card's position.
 */
package com.talvemex.gamefunnel.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.talvemex.gamefunnel.Data;
import com.talvemex.gamefunnel.UI;

public class Card extends Table {
    /**
     * These arrays map each Cards.TYPE ordinal to an atlas region name, so each must keep the
     * enum's order; set picks the array by deck type.
     */
    public static final String[] REGULAR_COLORS = new String[]{"char_A","number_2","number_3","number_4","number_5",
            "number_6","number_7","number_8","number_9","number_10","char_J","char_Q","char_K","joker"};
    public static final String[] SEQUENCE_COLORS = new String[]{"number_1","number_2","number_3","number_4","number_5",
            "number_6","number_7","number_8","number_9","number_10","char_J","char_min","char_plus","joker"};
    /**
     * The last entry is empty, and set builds no face when the chosen region is empty, so that
     * type in a chase deck shows only the background.
     */
    public static final String[] CHASE_COLORS = new String[]{"chase_A","number_2","number_3","number_4","number_5",
            "number_6","chase_7","number_8","number_9","chase_10","chase_J","number_12","chase_K",""};
    
    public static float CARD_RATIO = 2f/3f;
    public Cards.COLOR color;
    public Cards.TYPE type;
    public Deck deck;
    public Vector2 offset = new Vector2();
    /**
     * Local coordinates of the last touch down, which touchDragged measures against to tell a drag
     * from a tap.
     */
    public Vector2 downPos = new Vector2();
    public boolean animating = false;
    public Cards.DECK_TYPE deckType;

    public Card(Data data, Cards.COLOR color, Cards.TYPE type) {
        this(data,color,type,Cards.DECK_TYPE.DEFAULT);
    }
    
    public Card(final Data data, Cards.COLOR color, Cards.TYPE type, Cards.DECK_TYPE deckType) {
        this.deckType = deckType;
        setTouchable(Touchable.enabled);
        setTransform(true);
        // Transform is on so the card can be scaled or rotated; the origin (1,1) sits near the
        // bottom-left corner, not the centre.
        setOrigin(1,1);
        background(new ShadowRoundedRectangle(data.atlas));
        
        addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                Card card = (Card)event.getListenerActor();
                if (card.deck != null && card.deck.callback != null) {
                    // A click reaches the deck only when both the deck and its callback are set.
                    card.deck.callback.cardClicked((Card)event.getListenerActor());
                }
            }
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Card card = (Card)event.getListenerActor();
                card.downPos.set(x,y);
                if (card.deck != null) {
                    // Adding the card's x puts x in the parent's coordinates, while y is passed on
                    // in the card's own coordinates.
                    card.deck.touchDown(card.getX()+x,y);
                }
                // The super call keeps ClickListener's press tracking, which clicked depends on.
                return super.touchDown(event, x, y, pointer, button);
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Card card = (Card)event.getListenerActor();
                if (card.deck != null) {
                    card.deck.touchUp(card.getX()+x,y);
                }
                super.touchUp(event, x, y, pointer, button);
            }
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                Card card = (Card)event.getListenerActor();
                // A drag is passed on only after moving more than 10 units from the down point;
                // going from (5,5) to (12,12) is about 9.9, so it is ignored as tap jitter.
                if (card.deck != null && card.downPos.dst(x,y) > 10) {
                    card.deck.touchDragged(card.getX()+x,y);
                }
                super.touchDragged(event, x, y, pointer);
            }
        });
        
        set(data, color,type);
    }
    
    public void set(Data data, Cards.COLOR color, Cards.TYPE type) {
        this.color = color;
        this.type = type;
        // Children are cleared first, so calling set again replaces the old face instead of adding
        // a second one.
        clearChildren();
        
        // A back card ignores type and stacks a red rounded rectangle under a faded dark red icon,
        // and both fill the card.
        if (color == Cards.COLOR.BACK) {
            Stack stack = new Stack();
            
            Image bg = new Image(new RoundedRectangle(data.atlas));
            bg.setColor(UI.COLOR_RED);
            
            Table innerTable = new Table();
            Image backBg = new Image(data.atlas.findRegion("gf_icon"));
            backBg.setColor(UI.COLOR_DARK_RED);
            backBg.getColor().a = 0.25f;
            backBg.setScaling(Scaling.fit);
            innerTable.add(backBg).pad(UI.MARGIN*0.5f);

            stack.add(bg);
            stack.add(innerTable);
            add(stack).expand().fill();
            
        } else {
            // Any deck type other than CHASE or SEQUENCE takes its region from REGULAR_COLORS,
            // indexed by the type's ordinal.
            String mainRegion = "";
            if (deckType == Cards.DECK_TYPE.CHASE) {
                mainRegion = CHASE_COLORS[type.ordinal()];
            } else if (deckType == Cards.DECK_TYPE.SEQUENCE) {
                mainRegion = SEQUENCE_COLORS[type.ordinal()];
            } else {
                mainRegion = REGULAR_COLORS[type.ordinal()];
            }
            String icon1 = "";
            String icon2 = "";
            String icon3 = "";
            String icon4 = "";
            // Corner icons start empty, which means none is shown, and colours start black; the
            // branches below fill them in.
            Color c1 = Color.BLACK;
            Color c2 = Color.BLACK;
            Color c3 = Color.BLACK;
            Color c4 = Color.BLACK;
            Color mainColor = Color.BLACK;

            if (deckType == Cards.DECK_TYPE.SEQUENCE) {
                // sequence cards show only the main region, in black
            } else if (deckType == Cards.DECK_TYPE.CHASE) {
                // In a chase deck all four corners show one action icon chosen by rank: FOUR
                // backward, JACK switch, ACE or KING start, any other rank forward. The centre
                // image stays black.
                if (type == Cards.TYPE.FOUR) {
                    icon1 = "chase_backward";
                } else if (type == Cards.TYPE.JACK) {
                    icon1 = "chase_switch";
                } else if (type == Cards.TYPE.ACE || type == Cards.TYPE.KING) {
                    icon1 = "chase_start";
                } else {
                    icon1 = "chase_forward";
                }
                icon2 = icon1;
                icon3 = icon1;
                icon4 = icon1;
                c1 = Color.BLACK;
                c2 = c1;
                c3 = c1;
                c4 = c1;
                if (color == Cards.COLOR.SPADES || color == Cards.COLOR.CLUBS) {
                    c1 = Color.BLACK;
                    c2 = c1;
                    c3 = c1;
                    c4 = c1;
                }
            } else {
                // Regular decks put the suit icon in all four corners and tint the centre to
                // match: red for hearts and diamonds, black for clubs and spades. A joker mixes
                // four suits and leaves its centre black.
                switch (color) {
                case HEARTS:
                    icon1 = "hearts";
                    icon2 = "hearts";
                    icon3 = "hearts";
                    icon4 = "hearts";
                    c1 = Color.RED;
                    c2 = c1;
                    c3 = c1;
                    c4 = c1;
                    mainColor = c1;
                    break;
                case DIAMONDS:
                    icon1 = "diamonds";
                    icon2 = "diamonds";
                    icon3 = "diamonds";
                    icon4 = "diamonds";
                    c1 = Color.RED;
                    c2 = c1;
                    c3 = c1;
                    c4 = c1;
                    mainColor = c1;
                    break;
                case CLUBS:
                    icon1 = "clubs";
                    icon2 = "clubs";
                    icon3 = "clubs";
                    icon4 = "clubs";
                    c1 = Color.BLACK;
                    c2 = c1;
                    c3 = c1;
                    c4 = c1;
                    mainColor = c1;
                    break;
                case SPADES:
                    icon1 = "spades";
                    icon2 = "spades";
                    icon3 = "spades";
                    icon4 = "spades";
                    c1 = Color.BLACK;
                    c2 = c1;
                    c3 = c1;
                    c4 = c1;
                    mainColor = c1;
                    break;
                case JOKER:
                    icon1 = "hearts";
                    icon2 = "spades";
                    icon3 = "clubs";
                    icon4 = "diamonds";
                    c1 = Color.RED;
                    c2 = Color.BLACK;
                    c3 = Color.BLACK;
                    c4 = Color.RED;
                    break;
                }
            }

            // Nothing is added when the region name is empty, as for the last chase type.
            if (!mainRegion.isEmpty()) {
                Image main = new Image(data.atlas.findRegion(mainRegion));
                main.setColor(mainColor);
                main.setScaling(Scaling.fit);
                Container cont2 = new Container<Image>();
                cont2.setActor(main);

                Container cont = null;
                Container cont3 = null;
                if (!icon1.isEmpty()) {
                    Image img = new Image(data.atlas.findRegion(icon1));
                    img.setColor(c1);
                    img.setScaling(Scaling.fit);
                    // Each corner image is aligned to its own corner inside a filling container,
                    // so with Scaling.fit the icon sits against that corner.
                    img.setAlign(Align.topLeft);
                    cont = new Container<Image>();
                    cont.setActor(img);
                }
                if (!icon2.isEmpty()) {
                    Image img = new Image(data.atlas.findRegion(icon2));
                    img.setColor(c2);
                    img.setScaling(Scaling.fit);
                    img.setAlign(Align.topRight);
                    cont3 = new Container<Image>();
                    cont3.setActor(img);
                }

                Container contBottomLeft = null;
                if (!icon3.isEmpty()) {
                    Image img = new Image(data.atlas.findRegion(icon3));
                    img.setColor(c3);
                    img.setScaling(Scaling.fit);
                    img.setAlign(Align.bottomLeft);
                    contBottomLeft = new Container<Image>();
                    contBottomLeft.setActor(img);
                }
                Container contBottomRight = null;
                if (!icon4.isEmpty()) {
                    Image img = new Image(data.atlas.findRegion(icon4));
                    img.setColor(c4);
                    img.setScaling(Scaling.fit);
                    img.setAlign(Align.bottomRight);
                    contBottomRight = new Container<Image>();
                    contBottomRight.setActor(img);
                }
                
                // Sequence cards have no corner icons; they show only the centre image over a
                // faint shade of 7.5% black.
                if (deckType == Cards.DECK_TYPE.SEQUENCE) {
                    Stack stack = new Stack();
                    Image shade = new Image(new RoundedRectangle(data.atlas));
                    shade.setColor(0,0,0,0.075f);
                    stack.add(shade);
                    stack.add(cont2);
                    add(stack).expand().fill();
                    
                } else {
                
                    // The top row holds the two upper corners, the middle row the centre image
                    // across both columns, and the bottom row the lower corners. Each corner cell
                    // is added only when its icon name is set.
                    if (!icon1.isEmpty())
                        add(cont).expand().fill();
                    if (!icon2.isEmpty())
                        add(cont3).expand().fill();
                    row();
                    // percentHeight ties the centre cell to the card's current height, so it
                    // scales with the card; at 300 high the centre is 135.
                    add(cont2).colspan(2).expandX().height(Value.percentHeight(0.45f,this)).fill().pad(UI.MARGIN*0.5f);
                    row();
                    if (!icon3.isEmpty())
                        add(contBottomLeft).expand().fill();
                    if (!icon4.isEmpty())
                        add(contBottomRight).expand().fill();
                }
            }
        }
    }
    
    public int getDeckIndex() {
        // -1 marks a card that no deck holds; otherwise the deck supplies the index.
        if (deck == null) return -1;
        return deck.getCardIndex(this);
    }

}
