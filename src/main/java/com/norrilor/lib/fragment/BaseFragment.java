package com.norrilor.lib.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * FragmentManagerCompat 管理的 Fragment 基类：返回键拦截、首页标记和动画方向标记
 */
public abstract class BaseFragment<T extends FragmentActivity> extends Fragment {

    private boolean isHomePage = false;
    private boolean isAnimStackTop = false;

    /**
     * 返回 true 表示 Fragment 自己处理了返回键，FragmentManagerCompat 不再回退
     */
    public boolean onInterruptBackPressed() {
        return false;
    }

    /**
     * 返回 true 时，下次 addFragment 前 FragmentManagerCompat 先把当前 Fragment 出栈
     */
    public boolean isPreFinished() {
        return false;
    }

    public void setHomePage(boolean isHomePage) {
        this.isHomePage = isHomePage;
    }

    public boolean isHomePage() {
        return isHomePage;
    }

    public void setAnimStackTop(boolean isAnimStackTop) {
        this.isAnimStackTop = isAnimStackTop;
    }

    public boolean isAnimStackTop() {
        return isAnimStackTop;
    }
}
