/*
 * Tests EmsActivity against a BleTestDevice on Robolectric. setUp starts AndroidBleService,
 * connects the peripheral, routes bindService to that same service instance and opens the
 * activity. It then waits for the activity's state query. Tests press buttons or feed report
 * frames through send. They check written frames through the shadow GATT's latest written bytes
 * and the screen through texts, selection and visibility.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.service.AndroidBleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmsActivityTest {
    private BleTestDevice ems;
    private EmsActivity activity;
    private AndroidBleService service;

    @Before
    public void setUp() throws Exception {
        // Must come before the service starts, so the service sees an enabled adapter and cleared
        // static state.
        BleTestDevice.prepare();
        service = Robolectric.setupService(AndroidBleService.class);
        ems = BleTestDevice.connect("C0:11:22:33:44:77", "AirScale");
        // Lets the service's discovery and subscription run, so the activity meets a ready
        // connection.
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Without this, the activity's bindService would not reach the already running service
        // instance; it gets that instance's binder instead.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidBleService.class), service.onBind(null));
        activity = Robolectric.buildActivity(EmsActivity.class).setup().get();
        // the state query
        awaitWritten(0x56, 0xAB, 0x01, 0x00, 0x00, 0x08, 0x07, 0x11);
    }

    @Test
    public void startNeedsAModeAndLeavingWhileRunningAsksThenSendsTheExitFrame() throws Exception {
        click(R.id.start_button);
        // Starting with no mode selected is refused with a toast and the start button stays
        // unselected.
        assertEquals("请至少选择一个模式", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.start_button).isSelected());

        click(R.id.zong_he_button);
        click(R.id.add_strength_button);
        click(R.id.start_button);
        // mode 5, strength 2, 900 s high byte first, checksum 0x190 cut to 0x90
        awaitWritten(0x56, 0xAB, 0x01, 0x05, 0x02, 0x03, 0x84, 0x90);
        assertTrue(activity.findViewById(R.id.start_button).isSelected());

        // Back while a session runs must show a confirm dialog rather than finish.
        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.confirm_button).performClick();
        // Exit frame checksum: 0x56+0xAA+0x80 = 0x180, low byte 0x80.
        awaitWritten(0x56, 0xAA, 0x80, 0x00, 0x00, 0x00, 0x80);
        // Advances the main-looper clock by 100 ms, so a finish that was posted with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsUpdateTheScreenAndModeSevenOrZeroTimeEndTheSession() {
        // touched, mode 2, strength 5, 125 s
        report(0x12, 5, 125);
        assertEquals("02:05", text(R.id.tv_minute));
        assertEquals("5", text(R.id.tv_strength));
        assertTrue(activity.findViewById(R.id.an_mo_button).isSelected());
        assertFalse(activity.findViewById(R.id.zong_he_button).isSelected());
        assertTrue(activity.findViewById(R.id.start_button).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_bluetooth_tip).getVisibility());

        // Mode 7 ends the session even though time is left.
        report(0x07, 5, 125);
        assertReset();

        // not touched: the tip shows until the session ends
        report(0x05, 3, 60);
        assertEquals("01:00", text(R.id.tv_minute));
        assertTrue(activity.findViewById(R.id.zong_he_button).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_bluetooth_tip).getVisibility());
        // A zero time left ends the session even with a running mode.
        report(0x05, 3, 0);
        assertReset();

        // a report that came in just before the screen let go of the service still shows
        ems.send(bytes(0x55, 0xAB, 0x01, 0x12, 5, 0, 125, 0x00));
        // The listener is removed after the report was sent but before the looper runs; the
        // already delivered report must still reach the screen.
        service.removeEmsDataListener();
        idle();
        assertEquals("02:05", text(R.id.tv_minute));
    }

    /**
     * The screen's idle state: a 15-minute default, strength 1, start unselected and the tip
     * hidden.
     */
    private void assertReset() {
        assertEquals("15", text(R.id.tv_minute));
        assertEquals("1", text(R.id.tv_strength));
        assertFalse(activity.findViewById(R.id.start_button).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_bluetooth_tip).getVisibility());
    }

    private void report(int mode, int strength, int seconds) {
        // Seconds go out high byte first, e.g. 125 gives 0x00 0x7D, followed by a trailing zero
        // byte.
        ems.send(bytes(0x55, 0xAB, 0x01, mode, strength, seconds >> 8, seconds & 0xFF, 0x00));
        idle();
    }

    private void awaitWritten(int... frame) throws InterruptedException {
        // Only the latest write is compared, so the wait ends once the newest frame matches;
        // earlier frames are never checked.
        TestSupport.waitFor(() -> Arrays.equals(bytes(frame), shadowOf(ems.gatt).getLatestWrittenBytes()));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps the low 8 bits, so 0xAB becomes the signed byte -85, matching what
            // the GATT recorded.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
