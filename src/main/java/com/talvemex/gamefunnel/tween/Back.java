/*
 * Back easing curves for the tween engine, mapping t from 0 to 1 while briefly moving past the
 * range before settling.
 */
package com.talvemex.gamefunnel.tween;

import aurelienribon.tweenengine.TweenEquation;

// Back easing with overshoot. INOUT keeps its constant, unlike the tween engine's own Back
public class Back {
    /**
     * The overshoot constant shared by all three curves.
     */
    static final float S = 1.70158f;

    public static final TweenEquation IN = new TweenEquation() {
        @Override
        public float compute(float t) {
            // IN(0) is 0 and IN(1) is 1.
            return t * t * ((S + 1) * t - S);
        }
    };

    public static final TweenEquation OUT = new TweenEquation() {
        @Override
        public float compute(float t) {
            return out(t, S);
        }
    };

    public static final TweenEquation INOUT = new TweenEquation() {
        @Override
        public float compute(float t) {
            float s = S * 1.525f;
            // The first half eases in on doubled t, and the second half, shifted by 2, eases out;
            // both are halved so that 0 maps to 0 and 1 maps to 1.
            t *= 2;
            if (t < 1) return 0.5f * (t * t * ((s + 1) * t - s));
            t -= 2;
            return 0.5f * (t * t * ((s + 1) * t + s) + 2);
        }
    };

    static float out(float t, float s) {
        t -= 1;
        // out(0) is 0 and out(1) is 1.
        return t * t * ((s + 1) * t + s) + 1;
    }
}
