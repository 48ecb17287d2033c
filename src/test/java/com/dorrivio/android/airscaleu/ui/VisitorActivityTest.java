/*
 * Robolectric tests for the guest profile screen, each with a fresh stub server and no login.
 * openPicker and confirmPicker drive the picker dialogs by finding views through their tags,
 * pickBirthday chains the two, and submit enters a height, presses confirm and returns any alert
 * message. The first test enters as a guest from LoginActivity and checks that a guest user
 * without a token reaches MainActivity. The second checks that an incomplete or out-of-range
 * profile starts nothing and saves no user.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.utils.UserUtils;
import com.dorrivio.android.airscaleu.vo.User;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class VisitorActivityTest {
    private VendorServer vendor;
    private Application app;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown(vendor);
    }

    /**
     * Clicks the field, runs the looper so the dialog shows, and returns the view that carries
     * pickerTag inside the latest dialog.
     */
    private static View openPicker(VisitorActivity activity, int id, String pickerTag) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView().findViewWithTag(pickerTag);
    }

    private static void confirmPicker() {
        // The view tagged "submit" confirms whatever dialog is latest.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("submit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Month is zero-based as in DatePicker, so month 4 gives May and the field shows 1990/05/01.
     */
    private static void pickBirthday(VisitorActivity activity, int year, int month, int day) {
        ((DatePicker) openPicker(activity, R.id.tv_birthday, "timepicker")).updateDate(year, month, day);
        confirmPicker();
    }

    /**
     * Returns the message of a showing alert, or null if none shows. It dismisses the alert so
     * that a later call with no new alert finds a non-showing dialog and returns null instead of
     * an old message.
     */
    private static String submit(VisitorActivity activity, String height) {
        ((EditText) activity.findViewById(R.id.height_edit)).setText(height);
        activity.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void guestFromLoginReachesMainAsGuest() throws Exception {
        // A token is stored beforehand so the test can check at the end that guest entry clears
        // it.
        UserUtils.getInstance().init(app);
        UserUtils.getInstance().setToken("old-token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.guest_button).performClick();
        // The guest button's start is read from the application shadow and replayed into
        // VisitorActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        VisitorActivity activity = Robolectric.buildActivity(VisitorActivity.class, intent).setup().get();

        activity.findViewById(R.id.iv_female).performClick();
        pickBirthday(activity, 1990, 4, 1);
        assertEquals("1990/05/01", ((TextView) activity.findViewById(R.id.tv_birthday)).getText().toString());
        ((NumberPicker) openPicker(activity, R.id.tv_height_unit, "options1")).setValue(1);
        confirmPicker();
        assertEquals("in", ((TextView) activity.findViewById(R.id.tv_height_unit)).getText().toString());
        ((EditText) activity.findViewById(R.id.height_edit)).setText("66");
        activity.findViewById(R.id.confirm_button).performClick();

        // Confirming finishes the visitor screen and also the login screen behind it.
        assertTrue(activity.isFinishing());
        assertTrue(login.isFinishing());
        User user = UserUtils.getInstance().getUser();
        // Selecting female gives gender 0.
        assertEquals(0, user.gender);
        assertEquals(167.64f, user.height, 0.001f);
        assertEquals("1990-05-01", new SimpleDateFormat("yyyy-MM-dd").format(user.birthday));
        assertNull(UserUtils.getInstance().getToken());
        // The started main screen shows the guest name string, not a user name.
        assertEquals(app.getString(R.string.GuestString), LoginActivityTest.nameShownByStartedMain(app));
    }

    @Test
    public void incompleteOrOutOfRangeProfileIsRefused() {
        VisitorActivity activity = Robolectric.buildActivity(VisitorActivity.class).setup().get();
        String notCompleted = app.getString(R.string.user_info_not_completed);
        // With no birthday chosen yet, a valid height is still refused as incomplete.
        assertEquals(notCompleted, submit(activity, "170"));
        pickBirthday(activity, 1990, 4, 1);
        // With a birthday chosen, an empty height is refused as incomplete too.
        assertEquals(notCompleted, submit(activity, ""));
        String outOfRange = app.getString(R.string.act_log_msg_height_interval) + " 300.0f";
        assertEquals(outOfRange, submit(activity, "300"));
        // "." gives the same message ending in " 300.0f" as 300 does, so that suffix does not
        // repeat the input.
        assertEquals(outOfRange, submit(activity, "."));

        ((NumberPicker) openPicker(activity, R.id.tv_height_unit, "options1")).setValue(1);
        confirmPicker();
        // Switched to inches, 120 in (304.8 cm) is refused with the same range message.
        assertEquals(outOfRange, submit(activity, "120"));
        // After every refusal, nothing has been started and no user has been stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(UserUtils.getInstance().getUser());
    }
}
