/*
 * Adapts the game's animated objects to the Universal Tween Engine: each nested class is a
 * TweenAccessor for one target type and maps small integer tween-type constants to between one and
 * three float properties of that target. The engine calls getValues when a tween starts, to read
 * the current values and learn how many there are, and then calls setValues on each update with
 * the interpolated values. Each getValues returns -1 for a type it does not know, and each
 * setValues ignores such a type. The accessors keep no state of their own, so all the animated
 * data lives in the target objects.
 */
package com.talvemex.gamefunnel;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.talvemex.gamefunnel.game.Darts;
import com.talvemex.gamefunnel.game.DotsBoxes;
import com.talvemex.gamefunnel.game.GameLogic;
import com.talvemex.gamefunnel.game.Ships;
import com.talvemex.gamefunnel.panel.ChatEnter;
import com.talvemex.gamefunnel.screen.GameOutro;
import com.talvemex.gamefunnel.screen.Screen;
import com.talvemex.gamefunnel.screen.Stats;
import com.talvemex.gamefunnel.widget.Card;
import com.talvemex.gamefunnel.widget.Expandable2;
import com.talvemex.gamefunnel.widget.OffsetImage;
import com.talvemex.gamefunnel.widget.RoundedRectangle;
import com.talvemex.gamefunnel.widget.SlideButton;

/**
 * Holds no state and only groups the accessors. Each tween-type constant is only meaningful to the
 * accessor class that declares it. For example, ActorTweener.Y is 1 but CardTweener.X is 7, so a
 * tween must use constants from the accessor registered for its target's class.
 */
public class Tweener {

    /**
     * Animates a single float, the UI wallpaper offset, which is read and written through the UI
     * getter and setter.
     */
    public static class UITweener implements TweenAccessor<UI> {
        public static final int WALLPAPER = 1;

        /**
         * The return value is the number of slots filled in returnValues. The engine interpolates
         * exactly that many values and hands them back in the same order to setValues.
         */
        public int getValues(UI ui, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case WALLPAPER:
                    returnValues[0] = ui.getWallpaperOffset();
                    return 1;
                // -1 marks an unsupported tween type. Every other accessor below follows the same
                // convention.
                default: return -1;
            }
        }

        /**
         * A type with no matching case leaves the target untouched. There is no default branch, so
         * a wrong constant fails quietly here rather than throwing.
         */
        public void setValues(UI ui, int tweenType, float[] newValues) {
            switch (tweenType) {
                case WALLPAPER:
                    ui.setWallpaperOffset(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Fades a ships-game field by tweening the alpha of its image's color. A field with no image
     * is still tweenable and has no visible effect.
     */
    public static class ShipsFieldTweener implements TweenAccessor<Ships.Field> {
        public static final int ALPHA = 1;

        public int getValues(Ships.Field field, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case ALPHA:
                    // With no image there is nothing to read, so the field reports full opacity
                    // (1). A fade-out from such a field therefore starts at 1.
                    returnValues[0] = field.image != null ? field.image.getColor().a : 1;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Ships.Field field, int tweenType, float[] newValues) {
            switch (tweenType) {
                case ALPHA:

                    // The same null check on the write side lets a tween keep running after the
                    // image has been removed, without a NullPointerException.
                    if(field.image != null) {
                        field.image.getColor().a = newValues[0];
                    }
                    break;
            }
        }
    }

    /**
     * Drives a slide button's animation through three independent channels: the track's RGB, the
     * track's alpha, and the button's x position. Color and alpha are separate types, so a color
     * change and a fade can run as two tweens at once without overwriting each other.
     */
    public static class SlideButtonTweener implements TweenAccessor<SlideButton> {
        public static final int
            TRACK_COLOR = 1,
            BUTTON_X = 2,
            TRACK_ALPHA = 3;

        public int getValues(SlideButton button, int tweenType, float[] returnValues) {
            Color color;
            switch (tweenType) {
                case TRACK_COLOR:
                    // Reads the r, g and b of the Color returned by getColor() and leaves alpha
                    // out. Alpha belongs to TRACK_ALPHA alone.
                    color = button.track.getColor();
                    returnValues[0] = color.r;
                    returnValues[1] = color.g;
                    returnValues[2] = color.b;
                    return 3;

                case BUTTON_X:
                    returnValues[0] = button.buttonX;
                    return 1;

                case TRACK_ALPHA:
                    returnValues[0] = button.track.getColor().a;
                    return 1;

                default: return -1;
            }
        }

        public void setValues(SlideButton button, int tweenType, float[] newValues) {
            switch (tweenType) {
                case TRACK_COLOR:
                    // Changes the returned Color in place instead of calling a setter, which
                    // matches how getValues reads it.
                    Color color = button.track.getColor();
                    color.r = newValues[0];
                    color.g = newValues[1];
                    color.b = newValues[2];
                    break;
                case BUTTON_X:
                    // buttonX is a plain field and nothing else updates it here, so whatever draws
                    // the button has to read it each frame for the move to show.
                    button.buttonX = newValues[0];
                    break;
                case TRACK_ALPHA:
                    button.track.getColor().a = newValues[0];
                    break;
            }
        }
    }

    /**
     * Tweens an expandable section's expand field directly. For example, a tween from 0 to 1 takes
     * the section from collapsed to open.
     */
    public static class ExpandableSectionTweener implements TweenAccessor<Expandable2.Section> {
        public static final int EXPAND = 1;

        public int getValues(Expandable2.Section section, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case EXPAND:
                    returnValues[0] = section.expand;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Expandable2.Section section, int tweenType, float[] newValues) {
            switch (tweenType) {
                case EXPAND:
                    section.expand = newValues[0];
                    break;
            }
        }
    }

    /**
     * Animates a stat's per value.
     */
    public static class StatsStatTweener implements TweenAccessor<Stats.Stat> {
        public static final int PER = 1;

        public int getValues(Stats.Stat stat, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case PER:
                    returnValues[0] = stat.per;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Stats.Stat stat, int tweenType, float[] newValues) {
            switch (tweenType) {
                case PER:
                    // The read side takes the raw per field, but the write goes through setPer.
                    // Any work that setPer does on a change therefore runs on every tween update.
                    stat.setPer(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Slides a whole screen horizontally by tweening its x through getX and setX.
     */
    public static class ScreenTweener implements TweenAccessor<Screen> {
        public static final int X = 1;

        public int getValues(Screen screen, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = screen.getX();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Screen screen, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    screen.setX(newValues[0]);
                    break;
            }
        }
    }

    /**
     * COLOR is 0 here, unlike ColorTweener.COLOR, which is 1. The RGB channels and alpha are
     * separate types, so they can be animated independently.
     */
    public static class RoundedRectangleTweener implements TweenAccessor<RoundedRectangle> {
        public static final int
            COLOR = 0,
            ALPHA = 1;

        public int getValues(RoundedRectangle rectangle, int tweenType, float[] returnValues) {
            Color color;
            switch (tweenType) {
                case COLOR:
                    color = rectangle.getColor();
                    returnValues[0] = color.r;
                    returnValues[1] = color.g;
                    returnValues[2] = color.b;
                    return 3;

                case ALPHA:
                    returnValues[0] = rectangle.getColor().a;
                    return 1;

                default: return -1;
            }
        }

        public void setValues(RoundedRectangle rectangle, int tweenType, float[] newValues) {
            switch (tweenType) {
                case COLOR:
                    // Writes r, g and b into the rectangle's Color object in place and leaves
                    // alpha as it was.
                    Color color = rectangle.getColor();
                    color.r = newValues[0];
                    color.g = newValues[1];
                    color.b = newValues[2];
                    break;

                case ALPHA:
                    rectangle.getColor().a = newValues[0];
                    break;
            }
        }
    }

    /**
     * Animates already laid-out cached text: a horizontal slide, and a fade.
     */
    public static class BitmapFontCacheTweener implements TweenAccessor<BitmapFontCache> {
        public static final int
            X = 1,
            ALPHA = 2;

        public int getValues(BitmapFontCache text, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = text.getX();
                    return 1;

                case ALPHA:
                    returnValues[0] = text.getColor().a;
                    return 1;

                default: return -1;
            }
        }

        public void setValues(BitmapFontCache text, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    // setPosition needs both coordinates, so the current y is passed back
                    // unchanged and only x moves.
                    text.setPosition(newValues[0], text.getY());
                    break;

                case ALPHA:
                    // Sets the cache's color alpha so that the next getValues reads back the same
                    // value. setAlphas then applies that alpha to the text already cached, so the
                    // glyphs on screen change as well.
                    text.getColor().a = newValues[0];
                    text.setAlphas(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Tweens the game logic's extend value through its getter and setter.
     */
    public static class GameLogicTweener implements TweenAccessor<GameLogic> {
        public static final int EXTEND = 1;

        public int getValues(GameLogic gameLogic, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case EXTEND:
                    returnValues[0] = gameLogic.getExtend();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(GameLogic gameLogic, int tweenType, float[] newValues) {
            switch (tweenType) {
                case EXTEND:
                    gameLogic.setExtend(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Animates the width of the emoticon area in the chat entry panel, through getEmoWidth and
     * setEmoWidth.
     */
    public static class ChatEnterTweener implements TweenAccessor<ChatEnter> {
        public static final int EMO_WIDTH = 1;

        public int getValues(ChatEnter chatEnter, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case EMO_WIDTH:
                    returnValues[0] = chatEnter.getEmoWidth();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(ChatEnter chatEnter, int tweenType, float[] newValues) {
            switch (tweenType) {
                case EMO_WIDTH:
                    chatEnter.setEmoWidth(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Counts two outro scores up or down by tweening them as floats. Each interpolated value is
     * handed to an update method as an int.
     */
    public static class GameOutroScoreTweener implements TweenAccessor<GameOutro.ScoreTweener> {
        public static final int SCORE1 = 1, SCORE2 = 2;

        /**
         * The scores are read as they are stored and widened to float. For example, a score of 40
         * starts a tween at 40.0.
         */
        public int getValues(GameOutro.ScoreTweener scoreTweener, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case SCORE1:
                    returnValues[0] = scoreTweener.score1;
                    return 1;
                case SCORE2:
                    returnValues[0] = scoreTweener.score2;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(GameOutro.ScoreTweener scoreTweener, int tweenType, float[] newValues) {
            switch (tweenType) {
                case SCORE1:
                    // The cast truncates toward zero. An interpolated 41.7 is shown as 41, so the
                    // target value only appears on the final update, when the tween reaches it
                    // exactly.
                    scoreTweener.updateScore1((int) newValues[0]);
                    break;
                case SCORE2:
                    scoreTweener.updateScore2((int) newValues[0]);
                    break;
            }
        }
    }

    /**
     * Moves the footer vertically and counts its two scores. Y is written through setY, and the
     * scores pass through the same int-casting update methods as GameOutroScoreTweener.
     */
    public static class FooterTweener implements TweenAccessor<Footer> {
        public static final int Y = 1, SCORE1 = 2, SCORE2 = 3;

        public int getValues(Footer footer, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case Y:
                    returnValues[0] = footer.getY();
                    return 1;
                case SCORE1:
                    returnValues[0] = footer.score1;
                    return 1;
                case SCORE2:
                    returnValues[0] = footer.score2;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Footer footer, int tweenType, float[] newValues) {
            switch (tweenType) {
                case Y:
                    footer.setY(newValues[0]);
                    break;
                case SCORE1:
                    // Same truncation as in the outro. For example, 9.99 becomes 9, so a count
                    // from 0 to 10 shows 10 only at the end.
                    footer.updateScore1((int) newValues[0]);
                    break;
                case SCORE2:
                    footer.updateScore2((int) newValues[0]);
                    break;
            }
        }
    }

    /**
     * Fades a dots-and-boxes box's background through getBackgroundAlpha and setBackgroundAlpha.
     */
    public static class DotsBoxesBoxTweener implements TweenAccessor<DotsBoxes.Box> {
        public static final int ALPHA = 1;

        public int getValues(DotsBoxes.Box box, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case ALPHA:
                    returnValues[0] = box.getBackgroundAlpha();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(DotsBoxes.Box box, int tweenType, float[] newValues) {
            switch (tweenType) {
                case ALPHA:
                    box.setBackgroundAlpha(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Moves a dart by writing straight into its position vector. X and Y are separate types, so
     * each axis can run as its own tween with its own duration and easing, for example for a
     * curved flight.
     */
    public static class DartTweener implements TweenAccessor<Darts.Dart> {
        public static final int X = 1, Y = 2;

        public int getValues(Darts.Dart dart, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = dart.position.x;
                    return 1;
                case Y:
                    returnValues[0] = dart.position.y;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Darts.Dart dart, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    // Writes the vector field in place. Anything holding the same position object
                    // sees the move at once.
                    dart.position.x = newValues[0];
                    break;
                case Y:
                    dart.position.y = newValues[0];
                    break;
            }
        }
    }

    /**
     * Tweens a bare Color's r, g and b in place, leaving alpha alone. Whoever holds the same Color
     * instance sees it change.
     */
    public static class ColorTweener implements TweenAccessor<Color> {
        public static final int
            COLOR = 1;

        public int getValues(Color color, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case COLOR:
                    returnValues[0] = color.r;
                    returnValues[1] = color.g;
                    returnValues[2] = color.b;
                    return 3;
                default: return -1;
            }
        }

        public void setValues(Color color, int tweenType, float[] newValues) {
            switch (tweenType) {
                case COLOR:
                    color.r = newValues[0];
                    color.g = newValues[1];
                    color.b = newValues[2];
                    break;
            }
        }
    }

    /**
     * Tweens an image's offsetX and offsetY fields, which are distinct from its position, together
     * with its scale.
     */
    public static class OffsetImageTweener implements TweenAccessor<OffsetImage> {
        /**
         * The values 2, 11 and 12 only need to be distinct within this class.
         */
        public static final int SCALE = 2, X = 11, Y = 12;

        public int getValues(OffsetImage image, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = image.offsetX;
                    return 1;
                case Y:
                    returnValues[0] = image.offsetY;
                    return 1;
                case SCALE:
                    // Only the x scale is read. If the two axes differ, a SCALE tween starts from
                    // scaleX.
                    returnValues[0] = image.getScaleX();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(OffsetImage image, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    image.offsetX = newValues[0];
                    break;
                case Y:
                    image.offsetY = newValues[0];
                    break;
                case SCALE:
                    // setScale writes both axes. For example, with scaleX 0.5 and scaleY 1, a
                    // SCALE tween starts at 0.5 and sets scaleY to 0.5 on its first update.
                    image.setScale(newValues[0]);
                    break;
            }
        }
    }

    /**
     * Animates a card's position, size, rotation and scale. XY and SIZE move two values in one
     * tween, so both coordinates share a single easing curve.
     */
    public static class CardTweener implements TweenAccessor<Card> {
        public static final int X = 7, Y = 1, XY = 5, SIZE = 6, ROTATION = 3, SCALE = 2, SCALE_X = 4;

        public int getValues(Card card, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = card.getX();
                    return 1;
                case Y:
                    returnValues[0] = card.getY();
                    return 1;
                case XY:
                    returnValues[0] = card.getX();
                    returnValues[1] = card.getY();
                    return 2;
                case SIZE:
                    returnValues[0] = card.getWidth();
                    returnValues[1] = card.getHeight();
                    return 2;
                case ROTATION:
                    returnValues[0] = card.getRotation();
                    return 1;
                case SCALE:
                    // SCALE and SCALE_X both start from the x scale. They differ only on write:
                    // SCALE sets both axes, SCALE_X sets only x, so SCALE_X can squash a card
                    // horizontally without touching its height.
                    returnValues[0] = card.getScaleX();
                    return 1;
                case SCALE_X:
                    returnValues[0] = card.getScaleX();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Card card, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    card.setX(newValues[0]);
                    break;
                case Y:
                    card.setY(newValues[0]);
                    break;
                case XY:
                    card.setPosition(newValues[0], newValues[1]);
                    break;
                case SIZE:
                    card.setSize(newValues[0], newValues[1]);
                    break;
                case ROTATION:
                    card.setRotation(newValues[0]);
                    break;
                case SCALE:
                    card.setScale(newValues[0]);
                    break;
                case SCALE_X:
                    card.setScaleX(newValues[0]);
                    break;
            }
        }
    }

    /**
     * The general accessor for scene2d actors. It covers position, size, rotation, scale, RGB and
     * alpha, plus a few combined types that move several of these in one tween.
     */
    public static class ActorTweener implements TweenAccessor<Actor> {

        /**
         * The numbers are arbitrary but distinct within this class. XYS uses three values, which
         * is the most that any accessor here returns.
         */
        public static final int X = 11, Y = 1, XY = 7, XYS = 8, SIZE = 9, ROTATION = 3, SCALE = 2, SCALE_X = 6, SCALE_Y = 12, SCALE_ROTATION = 4, COLOR = 5, ALPHA = 10;

        public int getValues(Actor actor, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = actor.getX();
                    return 1;
                case Y:
                    returnValues[0] = actor.getY();
                    return 1;
                case XY:
                    returnValues[0] = actor.getX();
                    returnValues[1] = actor.getY();
                    return 2;
                // XYS packs x, y and uniform scale into one tween, so a move and a zoom share one
                // duration and easing. Scale is taken from the x axis only.
                case XYS:
                    returnValues[0] = actor.getX();
                    returnValues[1] = actor.getY();
                    returnValues[2] = actor.getScaleX();
                    return 3;
                case SIZE:
                    returnValues[0] = actor.getWidth();
                    returnValues[1] = actor.getHeight();
                    return 2;
                case ROTATION:
                    returnValues[0] = actor.getRotation();
                    return 1;
                case SCALE:
                    returnValues[0] = actor.getScaleX();
                    return 1;
                case SCALE_X:
                    returnValues[0] = actor.getScaleX();
                    return 1;
                case SCALE_Y:
                    returnValues[0] = actor.getScaleY();
                    return 1;
                // Scale and rotation change together. The scale read comes from the x axis, and
                // the write through setScale makes both axes equal to it.
                case SCALE_ROTATION:
                    returnValues[0] = actor.getScaleX();
                    returnValues[1] = actor.getRotation();
                    return 2;
                // COLOR covers r, g and b only, so a color tween does not fight an ALPHA tween
                // running on the same actor.
                case COLOR:
                    Color color = actor.getColor();
                    returnValues[0] = color.r;
                    returnValues[1] = color.g;
                    returnValues[2] = color.b;
                    return 3;
                case ALPHA:
                    returnValues[0] = actor.getColor().a;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Actor actor, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    actor.setX(newValues[0]);
                    break;
                case Y:
                    actor.setY(newValues[0]);
                    break;
                case XY:
                    actor.setPosition(newValues[0], newValues[1]);
                    break;
                case XYS:
                    actor.setPosition(newValues[0], newValues[1]);
                    actor.setScale(newValues[2]);
                    break;
                case SIZE:
                    actor.setSize(newValues[0], newValues[1]);
                    break;
                case ROTATION:
                    actor.setRotation(newValues[0]);
                    break;
                case SCALE:
                    actor.setScale(newValues[0]);
                    break;
                case SCALE_X:
                    actor.setScaleX(newValues[0]);
                    break;
                case SCALE_Y:
                    actor.setScaleY(newValues[0]);
                    break;
                case SCALE_ROTATION:
                    actor.setScale(newValues[0]);
                    actor.setRotation(newValues[1]);
                    break;
                case COLOR:
                    // Changes the actor's own Color object, returned by getColor(), in place.
                    Color color = actor.getColor();
                    color.r = newValues[0];
                    color.g = newValues[1];
                    color.b = newValues[2];
                    break;
                case ALPHA:
                    // Only alpha changes, so an actor can be faded while its tint is tweened
                    // separately.
                    actor.getColor().a = newValues[0];
                    break;
            }
        }
    }

    /**
     * Animates a header's height field, its titleCollapseScale field, and its alpha. Alpha goes
     * through getAlpha and setAlpha, while the other two are written straight to their fields.
     */
    public static class HeaderTweener implements TweenAccessor<Header> {
        public static final int HEIGHT = 1, ALPHA = 2, TITLE_COLLAPSE_SCALE = 3;

        public int getValues(Header header, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case HEIGHT:
                    returnValues[0] = header.height;
                    return 1;
                case ALPHA:
                    returnValues[0] = header.getAlpha();
                    return 1;
                case TITLE_COLLAPSE_SCALE:
                    returnValues[0] = header.titleCollapseScale;
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Header header, int tweenType, float[] newValues) {
            switch (tweenType) {
                case HEIGHT:
                    header.height = newValues[0];
                    break;
                case ALPHA:
                    header.setAlpha(newValues[0]);
                    break;
                case TITLE_COLLAPSE_SCALE:
                    header.titleCollapseScale = newValues[0];
                    break;
            }
        }
    }

    /**
     * Animates a plain Sprite's position, rotation, uniform scale and alpha.
     */
    public static class SpriteTweener implements TweenAccessor<Sprite> {
        public static final int X = 4, Y = 5, ROTATION = 1, SCALE = 2, ALPHA = 3;

        public int getValues(Sprite sprite, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case X:
                    returnValues[0] = sprite.getX();
                    return 1;
                case Y:
                    returnValues[0] = sprite.getY();
                    return 1;
                case ALPHA:
                    // Alpha is read from getColor(), but the write below goes through setAlpha.
                    // The color's RGB is left unchanged by this type.
                    returnValues[0] = sprite.getColor().a;
                    return 1;
                case ROTATION:
                    returnValues[0] = sprite.getRotation();
                    return 1;
                case SCALE:
                    // As with the other accessors, scale is read from the x axis, and setScale
                    // then applies it to both axes.
                    returnValues[0] = sprite.getScaleX();
                    return 1;
                default: return -1;
            }
        }

        public void setValues(Sprite sprite, int tweenType, float[] newValues) {
            switch (tweenType) {
                case X:
                    sprite.setX(newValues[0]);
                    break;
                case Y:
                    sprite.setY(newValues[0]);
                    break;
                case ALPHA:
                    sprite.setAlpha(newValues[0]);
                    break;
                case ROTATION:
                    sprite.setRotation(newValues[0]);
                    break;
                case SCALE:
                    sprite.setScale(newValues[0]);
                    break;
            }
        }
    }
}
