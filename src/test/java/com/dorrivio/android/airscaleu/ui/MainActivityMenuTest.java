/*
 * Exercises MainActivity's two slide menus, with a user already logged in against the stub server.
 * The left menu opens screens as fragments inside menu_content and can return to weighing, while
 * the right menu shows the user and logs out. Without a token, the menu button is hidden and back
 * leads to login. Every click is followed by settle, which advances the main looper by one second
 * so that delayed UI work has run before the views are checked.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.ui.fragment.SettingFragment;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    private static final String EMAIL = "ann@scale.cn";

    private VendorServer vendor;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        vendor.addAccount(EMAIL, "pw", "Ann", 0, 165f, 55f, "1990-05-01");
        // Login is stored before any activity starts, so MainActivity begins with a user and a
        // token.
        TestSupport.login(vendor, EMAIL);
        BleTestDevice.prepare();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    @Test
    public void leftMenuNavigatesAndRightMenuLogsOut() {
        MainActivity activity = start();
        View left = activity.findViewById(R.id.slide_menu_layout);
        View right = activity.findViewById(R.id.right_menu_layout);
        View screens = activity.findViewById(R.id.menu_content);

        // Opening one menu leaves the other hidden.
        click(activity.findViewById(R.id.menu_button));
        assertTrue(left.isShown() && !right.isShown());
        assertEquals("Ann", text(left, R.id.tv_user_name));
        // Picking a screen closes the menu and shows menu_content holding that screen's fragment.
        click(left.findViewById(R.id.setting_button));
        assertFalse(left.isShown());
        assertEquals(View.VISIBLE, screens.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_content) instanceof SettingFragment);
        // The fragment's own menu_button, found inside menu_content, reopens the left menu.
        click(screens.findViewById(R.id.menu_button));
        assertTrue(left.isShown());
        click(left.findViewById(R.id.weight_button));
        assertFalse(left.isShown());
        // The weight screen is the activity itself, so menu_content is hidden rather than given a
        // fragment.
        assertEquals(View.GONE, screens.getVisibility());

        click(activity.findViewById(R.id.user_manage_button));
        assertTrue(right.isShown() && !left.isShown());
        assertEquals("Ann", text(right, R.id.tv_manage_name));
        // Logout clears both user and token, then starts LoginActivity and finishes this activity.
        click(right.findViewById(R.id.logout_button));
        assertNull(UserUtils.getInstance().getUser());
        assertNull(UserUtils.getInstance().getToken());
        assertLogin(activity);
    }

    @Test
    public void userWithoutTokenHasNoMenuButtonAndGoesBackToLogin() {
        // Only the token is cleared; the stored user stays.
        UserUtils.getInstance().setToken(null);
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.menu_button).getVisibility());
        activity.findViewById(R.id.back_button).performClick();
        assertLogin(activity);
    }

    private static String text(View parent, int id) {
        // Searching from the given parent picks that menu's own TextView, even if the same id
        // appears elsewhere in the layout.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void assertLogin(MainActivity activity) {
        // Consumes the queued start, so it must be called once for each expected start.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void click(View v) {
        v.performClick();
        settle();
    }

    private static void settle() {
        // idleFor also runs tasks posted with a delay of up to one second, which a plain idle()
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
