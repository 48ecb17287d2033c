// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations): the view slides
// in or out its whole width (or height) in the given direction. See DirectionAnimation.
package com.labo.kaji.fragmentanimations;

import android.graphics.Matrix;

public class MoveAnimation extends DirectionAnimation {

    private MoveAnimation(int direction, boolean enter, long duration) {
        super(direction, enter, duration);
    }

    public static MoveAnimation create(int direction, boolean enter, long duration) {
        return new MoveAnimation(direction, enter, duration);
    }

    @Override
    float transform(float f, Matrix matrix) {
        shift(f, matrix);
        return 1f;
    }
}
