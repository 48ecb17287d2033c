/*
 * Picks the enter or exit animation for a fragment from a style code and an orientation that
 * subclasses can override. onCreateAnimation reads two flags inherited from BaseFragment,
 * isHomePage() and isAnimStackTop(), which FragmentManagerCompat sets before each transaction. The
 * stack-top flag chooses the direction, and the style chooses which library animation to build,
 * all sharing one fixed duration. Combined styles use one animation for the entering fragment and
 * another for the leaving one.
 */
package com.norrilor.lib.fragment;

import android.view.animation.Animation;

import androidx.annotation.IntDef;
import androidx.fragment.app.FragmentActivity;

import com.labo.kaji.fragmentanimations.CubeAnimation;
import com.labo.kaji.fragmentanimations.FlipAnimation;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.labo.kaji.fragmentanimations.PushPullAnimation;
import com.labo.kaji.fragmentanimations.SidesAnimation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *     desc   : 自定义动画,可通过 {@link #getAnimationStyle()} 、 {@link #getAnimationOrientation()} 修改
 * </pre>
 */
public abstract class AnimFragment<T extends FragmentActivity> extends BaseFragment<T> {

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An entering home-page fragment that is not flagged as stack top gets the default
        // animation, so the first fragment shown does not slide in.
        if (isHomePage() && enter && !isAnimStackTop()) {
            return super.onCreateAnimation(transit, true, nextAnim);
        }

        // Stack-top fragments move toward RIGHT or UP, and all others toward LEFT or DOWN. For
        // example, with the default HORIZONTAL orientation and the flag false, way is LEFT.
        int way = getAnimationDirection(isAnimStackTop());
        int style = getAnimationStyle();

        // Each single style returns the same animation kind for entering and leaving, and only
        // enter changes between the two calls.
        switch (style) {
            case NONE:
                return super.onCreateAnimation(transit,enter,nextAnim);

            case MOVE:
                return MoveAnimation.create(way, enter, DURATION);

            case CUBE:
                return CubeAnimation.create(way, enter, DURATION);

            case FLIP:
                return FlipAnimation.create(way, enter, DURATION);

            case PUSH_PULL:
                return PushPullAnimation.create(way, enter, DURATION);

            case SIDES:
                return SidesAnimation.create(way, enter, DURATION);

            // From here on, the entering fragment and the leaving fragment get different animation
            // kinds. Some also add a fade, from 0.3 to 1.0 when entering and from 1.0 to 0.3 when
            // leaving.
            case CUBE_MOVE:
                if (enter) {
                    return MoveAnimation.create(way, true, DURATION).fading(0.3f, 1.0f);
                }
                return CubeAnimation.create(way, false, DURATION).fading(1.0f, 0.3f);

            case MOVE_CUBE:
                if (enter) {
                    return CubeAnimation.create(way, true, DURATION).fading(0.3f, 1.0f);
                }
                return MoveAnimation.create(way, false, DURATION).fading(1.0f, 0.3f);

            case PUSH_MOVE:
                if (enter) {
                    return MoveAnimation.create(way, true, DURATION);
                }
                return PushPullAnimation.create(way, false, DURATION);

            case MOVE_PULL:
                if (enter) {
                    return PushPullAnimation.create(way, true, DURATION);
                }
                return MoveAnimation.create(way, false, DURATION).fading(1.0f, 0.3f);

            case FLIP_MOVE:
                if (enter) {
                    return MoveAnimation.create(way, true, DURATION);
                }
                return FlipAnimation.create(way, false, DURATION);

            case MOVE_FLIP:
                if (enter) {
                    return FlipAnimation.create(way, true, DURATION);
                }
                return MoveAnimation.create(way, false, DURATION).fading(1.0f, 0.3f);

            case FLIP_CUBE:
                if (enter) {
                    return CubeAnimation.create(way, true, DURATION);
                }
                return FlipAnimation.create(way, false, DURATION);

            case CUBE_FLIP:
                if (enter) {
                    return FlipAnimation.create(way, true, DURATION);
                }
                return CubeAnimation.create(way, false, DURATION).fading(1.0f, 0.3f);
        }
        // Reached when an overridden getAnimationStyle returns a code that no case matches, such
        // as 14; the default animation is used then.
        return super.onCreateAnimation(transit, enter, nextAnim);

    }

    /**
     * 默认动画样式
     */
    protected int getAnimationStyle() {
        // Subclasses override this with one of the style codes below, and NONE keeps the default
        // animation.
        return MOVE;
    }

    /**
     * 动画流向（水平或垂直）
     */
    protected int getAnimationOrientation() {
        return HORIZONTAL;
    }

    /**
     * 动画方向
     */
    @AnimDirection
    final int getAnimationDirection(boolean isAnimStackTop) {
        // Any value other than HORIZONTAL, including codes outside AnimOrientation, is handled as
        // vertical.
        switch (getAnimationOrientation()) {
            case HORIZONTAL:
                return isAnimStackTop ? RIGHT : LEFT;
            default:
                return isAnimStackTop ? UP : DOWN;
        }
    }

    /**
     * Duration passed to every create call, so all styles run for the same length.
     */
    private static final long DURATION = 500;

    /**
     * 动画样式，默认 {@link #MOVE}
     */
    public static final int NONE = 0;
    public static final int MOVE = 1;
    public static final int CUBE = 2;
    public static final int FLIP = 3;
    public static final int PUSH_PULL = 4;
    public static final int SIDES = 5;

    public static final int CUBE_MOVE = 6;
    public static final int MOVE_CUBE = 7;
    public static final int PUSH_MOVE = 8;
    public static final int MOVE_PULL = 9;
    /**
     * The codes must stay distinct because the switch dispatches on them, and a duplicate would be
     * rejected as a repeated case label.
     */
    public static final int MOVE_FLIP = 11;
    public static final int FLIP_MOVE = 10;
    public static final int FLIP_CUBE = 12;
    public static final int CUBE_FLIP = 13;


    /**
     * SOURCE retention limits these annotations to build-time checks, so nothing validates the
     * codes when the app runs.
     */
    @IntDef({NONE, MOVE, CUBE, FLIP, PUSH_PULL, SIDES, CUBE_MOVE, MOVE_CUBE,
            FLIP_CUBE, CUBE_FLIP, PUSH_MOVE, MOVE_PULL, MOVE_FLIP, FLIP_MOVE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimStyle{}

    /**
     * 动画流向，默认 {@link #HORIZONTAL}
     */
    public static final int VERTICAL = 2;
    public static final int HORIZONTAL = 1;


    @IntDef({VERTICAL, HORIZONTAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimOrientation{}

    /**
     * 动画方向
     */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    @IntDef({UP, DOWN, LEFT, RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    @interface AnimDirection{}
}
