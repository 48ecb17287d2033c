// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations): the leaving view
// is pushed back like a door hinged at its leading edge, the entering view pulled in hinged at its
// trailing edge, turning 90 degrees without sliding. See DirectionAnimation.
package com.labo.kaji.fragmentanimations;

import android.graphics.Matrix;

public class PushPullAnimation extends DirectionAnimation {

    private PushPullAnimation(int direction, boolean enter, long duration) {
        super(direction, enter, duration);
    }

    public static PushPullAnimation create(int direction, boolean enter, long duration) {
        return new PushPullAnimation(direction, enter, duration);
    }

    @Override
    float transform(float f, Matrix matrix) {
        // The hinge is the edge opposite the one shared with the other view.
        float hingeX = isHorizontal() ? width - sharedEdgeX() : width / 2;
        float hingeY = isHorizontal() ? height / 2 : height - sharedEdgeY();
        turn(f * 90, hingeX, hingeY, 0, matrix);
        return 1f;
    }
}
