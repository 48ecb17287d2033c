// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations): the view flips
// like a card about its centre in the given direction; the leaving view shows for the first half,
// the entering view for the second. See DirectionAnimation.
package com.labo.kaji.fragmentanimations;

import android.graphics.Matrix;

public class FlipAnimation extends DirectionAnimation {

    private FlipAnimation(int direction, boolean enter, long duration) {
        super(direction, enter, duration);
    }

    public static FlipAnimation create(int direction, boolean enter, long duration) {
        return new FlipAnimation(direction, enter, duration);
    }

    @Override
    float transform(float f, Matrix matrix) {
        turn(f * 180, width / 2, height / 2, 0, matrix);
        // Past 90 degrees the card shows its back: the view is hidden.
        return Math.abs(f) <= 0.5f ? 1f : 0f;
    }
}
