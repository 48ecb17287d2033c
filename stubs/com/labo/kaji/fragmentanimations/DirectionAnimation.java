// Stand-in for the FragmentAnimations library (com.labo.kaji.fragmentanimations), which no registry
// here serves: the shared base of its fragment animations. Written from the calls in this project
// (AnimFragment): a direction (UP 1, DOWN 2, LEFT 3, RIGHT 4) the view moves in, entering or
// leaving, a duration, and optional fading. Turns are drawn with android.graphics.Camera (3D, with
// perspective), shifts and pivots with the Transformation's Matrix. Under Robolectric the Camera's
// native part is absent, so there only the Matrix shifts and the alpha take effect.
package com.labo.kaji.fragmentanimations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class DirectionAnimation extends Animation {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    final int direction;
    final boolean enter;
    float width;
    float height;

    private final Camera camera = new Camera();
    private boolean fading = false;
    private float fromAlpha = 1f;
    private float toAlpha = 1f;

    DirectionAnimation(int direction, boolean enter, long duration) {
        this.direction = direction;
        this.enter = enter;
        setDuration(duration);
    }

    /**
     * Also fades the view from fromAlpha to toAlpha over the animation.
     */
    public DirectionAnimation fading(float fromAlpha, float toAlpha) {
        this.fading = true;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        return this;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // f runs from -1 to 0 while entering and from 0 to 1 while leaving; 0 is the view in place.
        float f = enter ? interpolatedTime - 1 : interpolatedTime;
        Matrix matrix = t.getMatrix();
        matrix.reset();
        float alpha = transform(f, matrix);
        if (fading) {
            alpha *= fromAlpha + (toAlpha - fromAlpha) * interpolatedTime;
        }
        t.setAlpha(alpha);
    }

    /**
     * Sets the matrix for progress f and returns the view's alpha (0 hides it).
     */
    abstract float transform(float f, Matrix matrix);

    boolean isHorizontal() {
        return direction == LEFT || direction == RIGHT;
    }

    /**
     * The moving direction as a unit step: x -1 left, 1 right; y -1 up, 1 down.
     */
    float dx() {
        return direction == LEFT ? -1 : direction == RIGHT ? 1 : 0;
    }

    float dy() {
        return direction == UP ? -1 : direction == DOWN ? 1 : 0;
    }

    /**
     * Shifts by f widths (or heights) the way the view moves.
     */
    void shift(float f, Matrix matrix) {
        matrix.postTranslate(f * dx() * width, f * dy() * height);
    }

    /**
     * Turns the view by degrees about the axis across its motion (y for left/right, x for up/down)
     * through (pivotX, pivotY), pushed back by depth; replaces the matrix.
     */
    void turn(float degrees, float pivotX, float pivotY, float depth, Matrix matrix) {
        camera.save();
        camera.translate(0, 0, depth);
        if (isHorizontal()) {
            camera.rotateY(-dx() * degrees);
        } else {
            camera.rotateX(dy() * degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    /**
     * The edge the view shares with the other fragment's view: the trailing edge while leaving,
     * the leading edge while entering. Used as pivot, e.g. moving LEFT and leaving: the right edge.
     */
    float sharedEdgeX() {
        if (!isHorizontal()) return width / 2;
        return (enter == dx() > 0) ? width : 0;
    }

    float sharedEdgeY() {
        if (isHorizontal()) return height / 2;
        return (enter == dy() > 0) ? height : 0;
    }
}
