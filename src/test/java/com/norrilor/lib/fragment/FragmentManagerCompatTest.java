/*
 * Robolectric tests for FragmentManagerCompat and AnimFragment, driven through a real
 * FragmentActivity. Host builds the manager over the activity's content container and sends each
 * back press to it first. Page subclasses expose mutable fields for style, orientation and the
 * pre-finished flag, which the tests change between calls. The tests go through replace mode, add
 * mode and per-class tracking. They idle the main looper after each step so that queued fragment
 * transactions have run. The last test samples each animation part-way through to check its
 * direction.
 */
package com.norrilor.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.fragment.app.FragmentActivity;

import com.labo.kaji.fragmentanimations.CubeAnimation;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.labo.kaji.fragmentanimations.SidesAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentManagerCompatTest {

    /**
     * Back presses reach compat first; the activity's own back handling, which finishes it, runs
     * only when compat returns false.
     */
    public static class Host extends FragmentActivity {
        FragmentManagerCompat compat;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate, so the manager is ready once setup() returns; fragments go into
            // android.R.id.content.
            compat = new FragmentManagerCompat(getSupportFragmentManager(), android.R.id.content);
        }

        @Override
        public void onBackPressed() {
            if (!compat.onInterruptBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * The getters read these fields on every call, so a test can change style, orientation or
     * finished between onCreateAnimation calls.
     */
    public static class Page extends AnimFragment<Host> {
        int style = MOVE;
        int orientation = HORIZONTAL;
        /**
         * Returned by isPreFinished; the add-mode test sets it on B before adding C and expects B
         * to be removed instead of hidden.
         */
        boolean finished;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }

        @Override
        protected int getAnimationStyle() {
            return style;
        }

        @Override
        protected int getAnimationOrientation() {
            return orientation;
        }

        @Override
        public boolean isPreFinished() {
            return finished;
        }
    }

    /**
     * A, B and C differ only by class, which lets the tests check per-class handling, such as
     * adding a second A.
     */
    public static class A extends Page {
    }

    public static class B extends Page {
    }

    public static class C extends Page {
    }

    /**
     * Idling runs the fragment transactions the back press queued, so the asserts see the popped
     * state.
     */
    private static void back(Host host) {
        host.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replaceModeSwitchesAndGoesBackThroughItsStack() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        A a = new A();
        B b = new B();
        C c = new C();
        // Starts with a home page, then two replaces; afterwards only c is expected to be added,
        // and c is not yet the anim stack top.
        host.compat.switchFragment(a);
        host.compat.replaceFragment(b);
        host.compat.replaceFragment(c);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isHomePage());
        assertTrue(c.isAdded());
        assertFalse(a.isAdded() || b.isAdded());
        assertFalse(c.isAnimStackTop());

        // Popping returns to b, which becomes the anim stack top, and the activity stays open.
        back(host);
        assertTrue(b.isAdded());
        assertFalse(c.isAdded());
        assertTrue(b.isAnimStackTop());
        assertFalse(host.isFinishing());

        // A again drops B off the stack: back now leaves the activity.
        host.compat.replaceFragment(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isAdded());
        back(host);
        assertTrue(host.isFinishing());
    }

    @Test
    public void addModeHidesShowsAndGoesBackThroughItsStack() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        A a = new A();
        B b = new B();
        C c = new C();
        host.compat.addFragment(a);
        host.compat.addFragment(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isAdded() && a.isHidden());
        assertTrue(b.isVisible());

        // With b pre-finished, adding c should remove b, leaving a and c with two back stack
        // entries.
        b.finished = true;
        host.compat.addFragment(c);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.isAdded());
        assertTrue(c.isVisible());
        assertEquals(2, host.getSupportFragmentManager().getBackStackEntryCount());

        // Back skips the removed b and shows a again.
        back(host);
        assertFalse(c.isAdded());
        assertTrue(a.isVisible());
        assertTrue(a.isAnimStackTop());
        assertFalse(host.isFinishing());

        back(host);
        assertFalse(a.isAdded());
        assertTrue(host.isFinishing());
    }

    @Test
    public void addModeTracksTheFragmentAlreadyAddedForAClass() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        A a = new A();
        // The second A instance is added while a is already present; the test expects the earlier
        // a to be shown, and one back later it is still the anim stack top.
        for (Page page : new Page[]{a, new B(), new A()}) {
            host.compat.addFragment(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isVisible());
        back(host);
        assertTrue(a.isAnimStackTop());
    }

    /**
     * Sets both the view and the parent to 100 by 100, starts at time 0 and samples at 250 ms, so
     * translations come out in pixels of a 100-wide view.
     */
    private static Transformation halfway(Animation animation) {
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(250, t);
        return t;
    }

    private static float[] shift(Animation animation) {
        float[] v = new float[9];
        halfway(animation).getMatrix().getValues(v);
        // Indexes 2 and 5 of a Matrix's values are its x and y translation.
        return new float[]{v[2], v[5]};
    }

    @Test
    public void animFragmentGivesTheAnimationOfItsStyleAndDirection() {
        Page page = new A();
        Animation enter = page.onCreateAnimation(0, true, 0);
        assertTrue(enter instanceof MoveAnimation);
        // Entering while not the stack top, at the sample time, gives +50 x (moving in from the
        // right); leaving gives -50.
        assertEquals(50f, shift(enter)[0], 0.01f);
        assertEquals(-50f, shift(page.onCreateAnimation(0, false, 0))[0], 0.01f);
        // As the stack top, the entering move flips to -50, the direction used when going back.
        page.setAnimStackTop(true);
        assertEquals(-50f, shift(page.onCreateAnimation(0, true, 0))[0], 0.01f);
        // Vertical moves use y instead: x stays 0 and y is +50 at the sample.
        page.orientation = AnimFragment.VERTICAL;
        float[] up = shift(page.onCreateAnimation(0, true, 0));
        assertEquals(0f, up[0], 0.01f);
        assertEquals(50f, up[1], 0.01f);

        // CUBE_MOVE mixes styles: a plain move to enter and a cube to leave.
        page.style = AnimFragment.CUBE_MOVE;
        enter = page.onCreateAnimation(0, true, 0);
        Animation leave = page.onCreateAnimation(0, false, 0);
        assertTrue(enter instanceof MoveAnimation && leave instanceof CubeAnimation);
        page.style = AnimFragment.SIDES;
        assertTrue(page.onCreateAnimation(0, true, 0) instanceof SidesAnimation);

        page.style = AnimFragment.NONE;
        assertNull(page.onCreateAnimation(0, true, 0));
        page.style = AnimFragment.MOVE;
        // A home page that is not the stack top gets no enter animation but still animates on
        // exit.
        page.setHomePage(true);
        page.setAnimStackTop(false);
        assertNull(page.onCreateAnimation(0, true, 0));
        assertTrue(page.onCreateAnimation(0, false, 0) instanceof MoveAnimation);
    }
}
