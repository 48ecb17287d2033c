// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations): the view slides
// its whole size in the given direction while turning 90 degrees about its centre and sinking
// back, so the two views pass side by side. See DirectionAnimation.
package com.labo.kaji.fragmentanimations;

import android.graphics.Matrix;

public class SidesAnimation extends DirectionAnimation {

    private SidesAnimation(int direction, boolean enter, long duration) {
        super(direction, enter, duration);
    }

    public static SidesAnimation create(int direction, boolean enter, long duration) {
        return new SidesAnimation(direction, enter, duration);
    }

    @Override
    float transform(float f, Matrix matrix) {
        float depth = Math.abs(f) * (isHorizontal() ? width : height);
        turn(f * 90, width / 2, height / 2, depth, matrix);
        shift(f, matrix);
        return 1f;
    }
}
