package com.talvemex.gamefunnel;

import java.util.Random;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.gamefunnel.widget.Card;

public class Util {

    public interface Callback {
        void callback();
    }

    public interface DataCallback {
        void callback(int code, JsonValue data);
    }

    // token is null when none could be had
    public interface TokenCallback {
        void onToken(String token);
    }

    public interface AdCallback {
        void onAdShown();
        void onAdFailed();
        void onAdClosed();
    }

    public interface RewardedAdCallback {
        void onAdShown();
        void onAdFailed();
        void onAdClosed();
        void onAdReward();
    }

    // providerNameUrlPairs is null when consent is already known
    public interface AdConsentCallback {
        enum STATUS { UNKNOWN, PERSONALIZED, NON_PERSONALIZED }

        void callback(STATUS status, boolean inEEA, String[] providerNameUrlPairs);
    }

    public interface TrackingAuthorizationCallback {
        void callback(boolean authorized);
    }

    public interface DeckCallback {
        void initCard(Card card);
        void cardClicked(Card card);
    }

    // Shared scratch objects, only valid until the next use
    public static final GlyphLayout layout = new GlyphLayout();
    public static final Color tmpColor = new Color();
    public static final Vector2 tmpVec2 = new Vector2();
    public static final Random random = new Random();

    // Both ends inclusive
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    public static boolean randomBool() {
        return random.nextBoolean();
    }

    public static String upperCaseFirst(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String lowerCaseFirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // Seconds as m:ss
    public static String prettyTime(int t) {
        int s = t % 60;
        return t / 60 + ":" + (s < 10 ? "0" : "") + s;
    }

    public static void log(String message) {
        if (Main.LOG) Gdx.app.log("GameFunnel", message);
    }

    // Walks a dotted path such as "notifications.enabled"; null when a part is missing
    public static JsonValue getPathJsonValue(String path, JsonValue root) {
        JsonValue value = root;
        for (String name : path.split("\\.")) {
            if (value == null) return null;
            value = value.get(name);
        }
        return value;
    }

    public static float roundToPlaces(float v, int places) {
        float scale = (float) Math.pow(10, places);
        return Math.round(v * scale) / scale;
    }

    // Position in root coordinates: of the actor itself when self is true, else of its parent's origin
    public static float getRootX(Actor actor, boolean self) {
        float x = self ? actor.getX() : 0;
        for (Actor a = actor.getParent(); a != null; a = a.getParent()) x += a.getX();
        return x;
    }

    public static float getRootY(Actor actor, boolean self) {
        float y = self ? actor.getY() : 0;
        for (Actor a = actor.getParent(); a != null; a = a.getParent()) y += a.getY();
        return y;
    }

    // A tap in the actor's centre, sent to its own listeners, so ClickListener.clicked runs
    public static void click(Actor actor) {
        Vector2 pos = actor.localToStageCoordinates(new Vector2(actor.getWidth() * 0.5f, actor.getHeight() * 0.5f));
        InputEvent event = new InputEvent();
        event.setStage(actor.getStage());
        event.setTarget(actor);
        event.setStageX(pos.x);
        event.setStageY(pos.y);
        // No touch focus on the stage: the touchUp below is delivered here directly
        event.setTouchFocus(false);
        event.setType(InputEvent.Type.touchDown);
        actor.notify(event, false);
        event.setType(InputEvent.Type.touchUp);
        actor.notify(event, false);
    }

    // Black on light colours, white on dark ones
    public static Color getBWColor(Color c) {
        return isLightColor(c) ? Color.BLACK : Color.WHITE;
    }

    public static boolean isLightColor(Color c) {
        return 0.299f * c.r + 0.587f * c.g + 0.114f * c.b > 0.5f;
    }

    // Dashes of length dash with gaps of length gap; the renderer is begun and coloured by the caller
    public static void drawDashedLine(ShapeRenderer renderer, float dash, float gap, float x1, float y1, float x2, float y2, float width) {
        float length = Vector2.dst(x1, y1, x2, y2);
        if (length == 0) return;
        float dx = (x2 - x1) / length, dy = (y2 - y1) / length;
        for (float d = 0; d < length; d += dash + gap) {
            float e = Math.min(d + dash, length);
            renderer.rectLine(x1 + dx * d, y1 + dy * d, x1 + dx * e, y1 + dy * e, width);
        }
    }

    // x, y is the bottom left corner of the line
    public static void drawHorizontalLine(Data d, Group parent, float x, float y, float length, float thickness, Color c, float alpha) {
        addLine(d, parent, x, y, length, thickness, c, alpha);
    }

    public static void drawVerticalLine(Data d, Group parent, float x, float y, float length, float thickness, Color c, float alpha) {
        addLine(d, parent, x, y, thickness, length, c, alpha);
    }

    private static void addLine(Data d, Group parent, float x, float y, float width, float height, Color c, float alpha) {
        Image line = new Image(d.atlas.findRegion("solid"));
        line.setColor(c.r, c.g, c.b, alpha);
        line.setBounds(x, y, width, height);
        parent.addActor(line);
    }
}
