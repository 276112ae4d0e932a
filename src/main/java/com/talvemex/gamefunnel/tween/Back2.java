package com.talvemex.gamefunnel.tween;

import aurelienribon.tweenengine.TweenEquation;

// Back.OUT with a smaller overshoot (about 4% instead of 10%), for Hangman's parts that grow from their joints
public class Back2 {
    public static final TweenEquation OUT = new TweenEquation() {
        @Override
        public float compute(float t) {
            return Back.out(t, 1f);
        }
    };
}
