/*
 * Shows fragments in one container view, either by hide/show with a back stack (Add) or by replace
 * (Replace), and handles back presses. It keeps its own history as a stack of class simple names,
 * a map from each name to the latest instance, the shown fragment and the last mode used. Every
 * push and pop also sets the home-page and stack-top flags on BaseFragment instances before the
 * transaction, and AnimFragment reads these to pick its direction. Because tags come from class
 * names, only one instance per class is tracked.
 */
package com.norrilor.lib.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FragmentManagerCompat {
    private FragmentManager mManager;
    private int mContainerViewId;
    private Fragment mCurrent = null;
    /**
     * Mode codes accepted by the deprecated switchFragment(Fragment, int).
     */
    private static final int Replace = 2;
    private static final int Add = 1;
    private static final boolean DEBUG = false;

    /**
     * The top of the stack is the tag of the shown fragment, and each push overwrites the map
     * entry for its tag.
     */
    private Stack<String> mStack = new Stack<>();
    private Map<String, Fragment> mFragments = new HashMap<>();

    /**
     * Add 为 hide/show 加回退栈的操作方式
     * Replace 为 replace 的操作方式
     */
    private int mWay = Replace;

    /**
     * @param manager         Activity.this.getSupportFragmentManager()
     * @param containerViewId ContainerViewId
     */
    public FragmentManagerCompat(FragmentManager manager, int containerViewId) {
        this.mManager = manager;
        this.mContainerViewId = containerViewId;
        mStack.clear();
        mFragments.clear();
    }

    @Deprecated
    public void switchFragment(Fragment fragment, int way) {
        // A way that is neither Add nor Replace does nothing.
        if (way == Add){
            addFragment(fragment);
        }else if (way == Replace){
            replaceFragment(fragment);
        }
    }

    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, Replace);
    }

    public void addFragment(Fragment fragment) {
        // The mode is set first because popCurrentIfPreFinished, pushOntoStack and pushAnim all
        // branch on it.
        mWay = Add;
        popCurrentIfPreFinished();
        // A fragment of this class that is already added is the one that is shown, so it is the
        // one tracked.
        Fragment added = mManager.findFragmentByTag(fragment.getClass().getSimpleName());
        if (added != null) {
            fragment = added;
        }

        // In Add mode the tag is always pushed, even if it is already in the stack.
        pushOntoStack(fragment);

        // The flags are set before the transaction so the animation it creates reads the new
        // values.
        pushAnim(mCurrent, fragment);
        add(fragment);
    }

    public void replaceFragment(Fragment fragment) {
        mWay = Replace;

        pushOntoStack(fragment);

        pushAnim(mCurrent, fragment);
        replace(fragment);
    }

    public boolean onInterruptBackPressed() {
        if (mCurrent == null) {
            return false;
        }
        if (mCurrent instanceof BaseFragment) {
            // A true result means the fragment consumed the back press, so nothing is popped.
            boolean result = ((BaseFragment) mCurrent).onInterruptBackPressed();
            if (mWay == Add) {
                if (!result) {
                    Fragment fromFragment = mFragments.get(mStack.pop());
                    if (mStack.isEmpty()) {
                        // When the last tracked fragment leaves, the manager's back stack is
                        // popped here and nothing is current. Otherwise the new top becomes
                        // current and no transaction runs, so false is returned with the press
                        // unconsumed.
                        mManager.popBackStackImmediate();
                        mCurrent = null;
                    } else {
                        mCurrent = mFragments.get(mStack.peek());
                    }
                    popAnim(fromFragment, mCurrent);
                }
                return result;
            } else {
                if (!result) {
                    // 通过 replace 回到上一个 fragment
                    mStack.pop();

                    // Going back to the previous tag re-pushes it: search finds it at index 1, so
                    // pushOntoStack neither pops nor pushes. The press then counts as handled, and
                    // an emptied stack returns false instead.
                    if (!mStack.isEmpty()) {
                        replaceFragment(mFragments.get(mStack.peek()));
                        result = true;
                    }
                }
                return result;
            }
        }
        return false;
    }

    private void add(Fragment fragment) {
        String toTag = fragment.getClass().getSimpleName();

        Fragment fragmentByTag = mManager.findFragmentByTag(toTag);
        if (fragmentByTag != null) {
            // Reuses the existing fragment so the class is never added twice, and shows it if it
            // is already added.
            fragment = fragmentByTag;  //复用已按该 tag 存在的 fragment
        }
        FragmentTransaction transaction = mManager.beginTransaction();
        if (mCurrent != null) {
            transaction.hide(mCurrent);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment).commit();
        } else {
            // The back-stack entry is named by the tag, and each such entry is the one that
            // popBackStackImmediate undoes.
            transaction.add(mContainerViewId, fragment, toTag)
                    .addToBackStack(toTag)
                    .commit();

        }
        // Set at once even though commit runs later, so the next call hides this fragment.
        mCurrent = fragment;
    }

    private void replace(Fragment fragment) {
        String toTag = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = mManager.beginTransaction();
        // Adds no back-stack entry, so the only history in Replace mode is mStack.
        transaction.replace(mContainerViewId, fragment, toTag).commit();
        mCurrent = fragment;
    }

    private void popCurrentIfPreFinished() {
        if (!isBaseFragment(mCurrent)) {
            return;
        }
        // A current fragment marked pre-finished is dropped before the next push. Its manager
        // back-stack entry is popped only in Add mode, since Replace added none.
        if (((BaseFragment) mCurrent).isPreFinished()) {
            if (mWay == Add) {
                mManager.popBackStackImmediate();
            }
            mStack.pop();
            mCurrent = (mStack.isEmpty() ? null : mFragments.get(mStack.peek()));
        }
    }

    private void pushOntoStack(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        String toTag = fragment.getClass().getSimpleName();

        if (mWay == Add) {
            mStack.push(toTag);

        } else {
            // search gives a 1-based distance from the top, or -1 when absent. For example, with
            // stack [A,B,C] and A replaced in, search gives 3, then 2 after one pop, then 1 after
            // another, leaving [A] with no duplicate.
            int index = mStack.search(toTag);
            if (index == -1) {
                mStack.push(toTag);
            } else {
                while (index > 1) {
                    mStack.pop();
                    index = mStack.search(toTag);
                }
            }
        }

        mFragments.put(toTag, fragment);
    }

    private void pushAnim(Fragment current, Fragment fragment) {
        // Only the first fragment shown, when nothing is current, is marked as the home page.
        if (current == null && isBaseFragment(fragment)) {
            ((BaseFragment) fragment).setHomePage(true);
        }
        if (mWay == Add) {
            setAnimStackTop(false, current, fragment);
        } else {
            if (current == null) {
                setAnimStackTop(false, current, fragment);

            } else if (mStack.search(current.getClass().getSimpleName()) == -1) {
                setAnimStackTop(true, current, fragment);
            } else {
                setAnimStackTop(false, current, fragment);
            }
        }
    }

    private void popAnim(Fragment fromFragment, Fragment toFragment) {
        // Only Add-mode pops set the stack-top flag here, because Replace-mode back navigation
        // goes through replaceFragment and pushAnim.
        if (mWay == Add) {
            setAnimStackTop(true, fromFragment, toFragment);
        }
    }

    private void setAnimStackTop(boolean isAnimStackTop, Fragment... fragments) {
        // The first call passes a null current, which isBaseFragment skips.
        for (Fragment f : fragments) {
            if (isBaseFragment(f)) {
                ((BaseFragment) f).setAnimStackTop(isAnimStackTop);
            }
        }
    }

    private boolean isBaseFragment(Fragment fragment) {
        return fragment != null && fragment instanceof BaseFragment;
    }

}
