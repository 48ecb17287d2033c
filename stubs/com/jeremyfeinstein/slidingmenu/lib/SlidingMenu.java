// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry here
// serves: own code with just the members MainActivity calls. The content lies above a left menu and
// a right (secondary) menu; showing a menu slides the content aside by the menu's width (the view's
// width less the behind offset), showing the content slides it back. A drag that starts within the
// touch margin at an edge opens that menu, a tap or drag on the uncovered content closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Touch mode: a drag opens a menu only when it starts within the margin at the content's edge. */
    public static final int TOUCHMODE_MARGIN = 0;

    /** Mode: a left menu and a right (secondary) menu. */
    public static final int LEFT_RIGHT = 2;

    private static final int SHOW_CONTENT = 0;
    private static final int SHOW_MENU = 1;
    private static final int SHOW_SECONDARY = 2;

    private static final int MARGIN_DP = 48;
    private static final long DURATION = 250;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;

    private int mMode = -1;
    private int mTouchModeAbove = -1;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private int mShadowWidth;
    private float mFadeDegree;
    private int mShowing = SHOW_CONTENT;

    private final int mTouchSlop;
    private final int mMargin;
    private final GradientDrawable mLeftShadow;
    private final GradientDrawable mRightShadow;
    private ValueAnimator mAnimator;

    // touch state
    private boolean mTracking;
    private int mDragTarget = SHOW_CONTENT;
    private boolean mDragging;
    private boolean mCloseOnTouch;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;

    /**
     * The attrs are passed only to FrameLayout, so this stub reads no menu layouts, mode, touch
     * mode, offsets, shadow or fade degree from XML. The library's constructor reads these from
     * its SlidingMenu styleable attributes. Here each one must be set through the setters.
     */
    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        mMenu.setVisibility(INVISIBLE);
        mSecondaryMenu.setVisibility(INVISIBLE);
        // The content comes first, so findViewById finds its views before the menus' ones of the
        // same id; its Z puts it above the menus for drawing and touch.
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END));
        mContent.setTranslationZ(1f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMargin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
        int[] colors = {0x00000000, 0x66000000};
        mLeftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mRightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        setWillNotDraw(false);
    }

    public void setContent(int layoutRes) {
        mContent.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mContent, true);
    }

    public void setMenu(int layoutRes) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, true);
    }

    public void setSecondaryMenu(int layoutRes) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mSecondaryMenu, true);
    }

    public void setMode(int mode) {
        // Any int is stored here and nothing is checked. The library throws IllegalStateException
        // for a mode other than LEFT, RIGHT or LEFT_RIGHT.
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Any int is stored here and nothing is checked. A value other than TOUCHMODE_MARGIN only
        // turns off edge drags in this stub. The library throws IllegalStateException for a touch
        // mode other than TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE.
        mTouchModeAbove = touchMode;
    }

    /** false locks both menus against touch; showMenu / showSecondaryMenu still open them. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setBehindOffsetRes(int res) {
        setBehindOffset(getResources().getDimensionPixelSize(res));
    }

    public void setShadowWidthRes(int res) {
        mShadowWidth = getResources().getDimensionPixelSize(res);
        invalidate();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void showMenu(boolean animate) {
        show(SHOW_MENU, animate);
    }

    public void showSecondaryMenu(boolean animate) {
        // the right menu exists only in LEFT_RIGHT mode
        if (mMode != LEFT_RIGHT) return;
        show(SHOW_SECONDARY, animate);
    }

    public void showContent(boolean animate) {
        show(SHOW_CONTENT, animate);
    }

    private boolean animating() {
        return mAnimator != null && mAnimator.isRunning();
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float targetTranslation(int showing) {
        if (showing == SHOW_MENU) return menuWidth();
        if (showing == SHOW_SECONDARY) return -menuWidth();
        return 0;
    }

    private void show(int showing, boolean animate) {
        mShowing = showing;
        if (showing != SHOW_CONTENT) {
            mMenu.setVisibility(showing == SHOW_MENU ? VISIBLE : INVISIBLE);
            mSecondaryMenu.setVisibility(showing == SHOW_SECONDARY ? VISIBLE : INVISIBLE);
        }
        slideTo(targetTranslation(showing), animate);
    }

    private void slideTo(float target, boolean animate) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = null;
        if (!animate || mContent.getTranslationX() == target) {
            setContentTranslation(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mContent.getTranslationX(), target);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(a -> setContentTranslation((float) a.getAnimatedValue()));
        mAnimator.start();
    }

    private void setContentTranslation(float x) {
        mContent.setTranslationX(x);
        int width = menuWidth();
        float open = width == 0 ? 0 : Math.min(1f, Math.abs(x) / width);
        mMenu.setAlpha(1f - mFadeDegree * (1f - open));
        mSecondaryMenu.setAlpha(1f - mFadeDegree * (1f - open));
        // the menus are hidden once the content covers them again
        if (x == 0 && mShowing == SHOW_CONTENT) {
            mMenu.setVisibility(INVISIBLE);
            mSecondaryMenu.setVisibility(INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mMenu.getLayoutParams().width = width;
        mSecondaryMenu.getLayoutParams().width = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // a menu shown before the first layout gets its place now
        if (!animating()) setContentTranslation(targetTranslation(mShowing));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = mContent.getTranslationX();
        if (mShadowWidth <= 0 || x == 0) return;
        int top = mContent.getTop();
        int bottom = mContent.getBottom();
        if (x > 0) {
            int left = (int) (mContent.getLeft() + x);
            mLeftShadow.setBounds(left - mShadowWidth, top, left, bottom);
            mLeftShadow.draw(canvas);
        } else {
            int right = (int) (mContent.getRight() + x);
            mRightShadow.setBounds(right, top, right + mShadowWidth, bottom);
            mRightShadow.draw(canvas);
        }
    }

    private boolean onContent(float x) {
        float left = mContent.getLeft() + mContent.getTranslationX();
        return x >= left && x < left + mContent.getWidth();
    }

    /**
     * Whether a gesture starting here may move a menu; mDragTarget is then the menu it may open,
     * or SHOW_CONTENT when it may close the open one.
     */
    private boolean startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        mCloseOnTouch = false;
        mStartTranslation = mContent.getTranslationX();
        if (animating()) return false;
        if (mShowing != SHOW_CONTENT) {
            if (!onContent(mDownX)) return false;
            mDragTarget = SHOW_CONTENT;
            mCloseOnTouch = true;
            return true;
        }
        if (!mSlidingEnabled || mTouchModeAbove != TOUCHMODE_MARGIN) return false;
        if (mDownX <= mMargin) {
            mDragTarget = SHOW_MENU;
            return true;
        }
        if (mMode == LEFT_RIGHT && mDownX >= getWidth() - mMargin) {
            mDragTarget = SHOW_SECONDARY;
            return true;
        }
        return false;
    }

    private boolean beginsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) < mTouchSlop || Math.abs(dx) < Math.abs(dy)) return false;
        if (mDragTarget == SHOW_MENU) return dx > 0;
        if (mDragTarget == SHOW_SECONDARY) return dx < 0;
        return mShowing == SHOW_MENU ? dx < 0 : dx > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = startTouch(ev);
                // while a menu is open, a touch on the uncovered content is taken from its views
                return mTracking && mCloseOnTouch;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && beginsDrag(ev)) {
                    mDragging = true;
                    return true;
                }
                return false;
            default:
                mTracking = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = startTouch(ev);
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) return false;
                if (!mDragging && beginsDrag(ev)) mDragging = true;
                if (mDragging) {
                    int showing = mDragTarget == SHOW_CONTENT ? mShowing : mDragTarget;
                    if (showing == SHOW_MENU) mMenu.setVisibility(VISIBLE);
                    if (showing == SHOW_SECONDARY) mSecondaryMenu.setVisibility(VISIBLE);
                    float limit = targetTranslation(showing);
                    float x = mStartTranslation + ev.getX() - mDownX;
                    x = limit > 0 ? Math.max(0, Math.min(limit, x)) : Math.min(0, Math.max(limit, x));
                    setContentTranslation(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mTracking) return false;
                mTracking = false;
                if (mDragging) {
                    int showing = mDragTarget == SHOW_CONTENT ? mShowing : mDragTarget;
                    boolean open = Math.abs(mContent.getTranslationX()) > menuWidth() / 2f;
                    show(open ? showing : SHOW_CONTENT, true);
                } else if (mCloseOnTouch && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent(true);
                }
                return true;
            default:
                return mTracking;
        }
    }
}
