/*
 * Draws BALL_COUNT white circles side by side, each sized from one shared progress value.
 * updateAnimation creates a looping ValueAnimator when the view is attached and shown. The
 * animator moves progress from 0 to 1 every DURATION ms and invalidates on each frame. It is
 * cancelled and dropped on detach or when the view stops being shown.
 */
package com.dorrivio.android.airscaleu.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator shown while the scale is weighing: a row of balls that grow and shrink one
 * after another. The animation runs only while the view is attached and shown.
 */
public class BallLoadingIndicatorView extends View {
    private static final int BALL_COUNT = 3;
    /**
     * Length of one full grow-and-shrink cycle, in milliseconds.
     */
    private static final long DURATION = 750;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public BallLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is split into equal cells and the radius is capped by the smaller of cell
        // width and height; e.g. a 300x60 view gives cell 100 and maxRadius 30.
        float cell = (float) getWidth() / BALL_COUNT;
        float maxRadius = Math.min(cell, getHeight()) / 2f;
        for (int i = 0; i < BALL_COUNT; i++) {
            // each ball is a third of a cycle behind the one before it
            float phase = (progress + (float) i / BALL_COUNT) % 1f;
            // The scale runs from 0.3 at phase 0 to 1.0 at phase 0.5. At progress 0 the three
            // balls have phases 0, 0.333 and 0.667, so their scales are 0.3, about 0.91 and about
            // 0.91.
            float scale = 0.3f + 0.7f * (float) Math.abs(Math.sin(Math.PI * phase));
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, maxRadius * scale, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // isShown also requires every ancestor to be visible, so hiding a parent stops the
        // animation too.
        boolean run = isAttachedToWindow() && isShown();
        // The null check keeps repeated visibility callbacks from starting a second animator over
        // the first.
        if (run && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else if (!run) {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Cleared so the next updateAnimation builds a fresh animator instead of reusing a
            // cancelled one.
            animator = null;
        }
    }
}
