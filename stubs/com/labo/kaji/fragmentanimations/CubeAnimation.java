// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations): the view is a
// face of a cube turning in the given direction; it slides its whole size while turning 90 degrees
// about the edge it shares with the other view. See DirectionAnimation.
package com.labo.kaji.fragmentanimations;

import android.graphics.Matrix;

public class CubeAnimation extends DirectionAnimation {

    private CubeAnimation(int direction, boolean enter, long duration) {
        super(direction, enter, duration);
    }

    public static CubeAnimation create(int direction, boolean enter, long duration) {
        return new CubeAnimation(direction, enter, duration);
    }

    @Override
    float transform(float f, Matrix matrix) {
        turn(f * 90, sharedEdgeX(), sharedEdgeY(), 0, matrix);
        shift(f, matrix);
        return 1f;
    }
}
