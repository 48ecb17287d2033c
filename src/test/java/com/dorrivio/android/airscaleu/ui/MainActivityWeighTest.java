/*
 * Drives MainActivity's weighing screen with scale data injected through BleTestDevice, for a male
 * account of 175 cm aged 30 on the stub server. Frames built by send travel over a connected GATT
 * scale, while advertise feeds the advertisement-only "upower scale" path. After each one the main
 * looper is idled, and the weight text, tip, colour and figure texts are checked. Final readings
 * are expected to be stored locally and uploaded, while error frames store nothing.
 * Setting.WEIGHT_UNIT is static and the tests change it, so tearDown restores kg.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorrivio.android.airscaleu.BleTestDevice;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.data.DatabaseOperator;
import com.dorrivio.android.airscaleu.service.AndroidBleService;
import com.dorrivio.android.airscaleu.utils.Setting;
import com.dorrivio.stub.server.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWeighTest {
    private static final String EMAIL = "tom@scale.cn";
    private static final String ADDR = "C0:11:22:33:44:55";

    private VendorServer vendor;
    private int uid;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AndroidBleService service;
    private BleTestDevice scale;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        // male, 175 cm, 30 years (of 365 days)
        String birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 11057L * 86_400_000L));
        uid = vendor.addAccount(EMAIL, "pw", "Tom", 1, 175f, 68f, birthday).id;
        TestSupport.login(vendor, EMAIL);
        BleTestDevice.prepare();
        // The controller is kept so that a test can run the pause, stop and destroy steps itself.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The BLE service is set up apart from the activity, so a test can destroy it and set up a
        // new one.
        service = Robolectric.setupService(AndroidBleService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Restores the unit that the lb frames and the upower test switch away from, because
        // Setting's static fields outlive a single test.
        Setting.WEIGHT_UNIT = 1;
        Setting.WEIGHT_UNIT_STRING = "kg";
        TestSupport.tearDown(vendor);
    }

    @Test
    public void weighingShowsFiguresAndStoresAndUploadsTheRecord() throws Exception {
        scale = BleTestDevice.connect(ADDR, "AirScale");
        idle();
        assertTip(R.string.RootViewController_Have_Connected);
        // 0x83 is a live reading: 3500 hundredths of a kg shows as 35.00 while the loading view
        // spins.
        send(0x83, 3500, 0);
        shows("35.00", R.string.RootViewController_FatScale_weighing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ball_loading_view).getVisibility());

        send(0x84, 7000, 500);
        // The final reading's figures appear only after delayed tasks of up to two seconds have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shows("70.00", R.string.scale_fat_message_normal);
        assertEquals(View.GONE, activity.findViewById(R.id.ball_loading_view).getVisibility());
        // These come from 70 kg and resistance 500 for this user; for example, BMI is 70 / 1.75² =
        // 22.86, shown as 22.9.
        assertEquals("20.7% 44.4% 58.1% 2.82 22.9 1649", text(R.id.tv_fat_value) + " " + text(R.id.tv_musle_value)
                + " " + text(R.id.tv_water_value) + " " + text(R.id.tv_bone_weight) + " "
                + text(R.id.tv_bmi_value) + " " + text(R.id.tv_metabolism_value));

        TestSupport.waitFor(() -> !vendor.account(EMAIL).records.isEmpty());
        VendorServer.StoredRecord sent = vendor.account(EMAIL).records.get(0);
        // The upload uses tenths: 70.00 kg is 700, 20.7% is 207, 2.82 is 28 and 22.9 is 229.
        assertEquals("700 207 28 229", sent.weight + " " + sent.fat + " " + sent.bone + " " + sent.bmi);
        // The stored local record becomes synced after the upload.
        TestSupport.waitFor(() -> new DatabaseOperator(activity).getLastRecord(uid).isSync == 1);
    }

    @Test
    public void stateFramesShowTheirMessages() {
        scale = BleTestDevice.connect(ADDR, "AirScale+");
        // The name "AirScale+" is accepted as a scale just like "AirScale".
        send(0x06, 0, 0);
        shows("Lo", R.string.RootViewController_Error_Low_Power);
        send(0x05, 0, 0);
        // 0x05 and 0x45 differ only in bit 0x40; with that bit set, the over-weight tip and the
        // unit text switch to lb.
        shows("Err", R.string.RootViewController_Error_Over_Weight_kg);
        // the scale switched to lb
        send(0x45, 0, 0);
        shows("Err", R.string.RootViewController_Error_Over_Weight_lb);
        assertEquals("lb", text(R.id.tv_weight_unit_value));
        // With lb in effect, 15432 shows as 154.32.
        send(0x43, 15432, 0);
        shows("154.32", R.string.RootViewController_FatScale_weighing);
        send(0x07, 0, 0);
        assertTip(R.string.RootViewController_Error_UnStable);
        // impedance out of range
        send(0x84, 7000, 100);
        shows("Error", R.string.RootViewController_FatScale_Hint);
        // weight only: no body fat, nothing saved
        send(0x04, 7000, 0);
        shows("Error", R.string.fat_error_tip_text);
        // Neither of the two error readings above leaves a local record.
        assertNull(new DatabaseOperator(activity).getLastRecord(uid));

        // Dropping the GATT link brings back the wait-for-connection tip.
        shadowOf(scale.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTip(R.string.RootViewController_Wait_Connect);

        // a frame that comes in as the screen closes is dropped
        scale.send(new byte[]{0x55, (byte) 0xAA, 0x06, 0, 0, 0, 0, 5});
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().destroy();
        // The remaining queued work runs after destroy; the test passes as long as nothing throws.
        idle();
    }

    @Test
    public void scaleConnectsAgainAfterTheServiceRestarts() {
        BleTestDevice.connect(ADDR, "AirScale");
        idle();
        // After the service instance is destroyed and a new one set up, the same address
        // advertising again must open a new connection, the device's second GATT.
        service.onDestroy();
        Robolectric.setupService(AndroidBleService.class);
        BluetoothDevice device = BleTestDevice.advertise(ADDR, "AirScale", new byte[62]);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void upowerScaleWeighsFromItsAdvertisements() throws Exception {
        // Unit 0 with "lb" puts the display in pounds; tearDown restores kg.
        Setting.WEIGHT_UNIT = 0;
        Setting.WEIGHT_UNIT_STRING = "lb";
        advertise(0x20, 0);
        assertTip(R.string.RootViewController_FatScale_weighing);
        // State 0x00 with 700 tenths of a kg is a final reading: 70 kg displays as 154.32 lb.
        advertise(0x00, 700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("154.32", text(R.id.tv_weight_value));
        assertEquals("20.7%", text(R.id.tv_fat_value));
        TestSupport.waitFor(() -> !vendor.account(EMAIL).records.isEmpty());
        // The upload stays in tenths of a kg, whatever the display unit.
        assertEquals(700, vendor.account(EMAIL).records.get(0).weight);
        // low battery wins over overload
        advertise(0x06, 0);
        assertTip(R.string.RootViewController_Error_Low_Power);
    }

    @Test
    public void tappingAMetricTellsItsBand() {
        scale = BleTestDevice.connect(ADDR, "Airscale");
        send(0x84, 7000, 500);
        // 70 kg for this user colours the weight green; the 130 kg frame below turns it red.
        assertColor(R.color.color_green);
        tap(R.id.fat_button, R.string.scale_fat_message_normal);
        tap(R.id.muscle_button, R.string.scale_muscle_message_high);
        tap(R.id.water_button, R.string.scale_water_message_normal);
        tap(R.id.bone_button, R.string.scale_bone_message_normal);
        tap(R.id.bmi_button, R.string.scale_bmi_message_normal);
        activity.findViewById(R.id.metabolism_button).performClick();
        // The metabolism tip is formatted with the figure itself, 1649.
        assertEquals(activity.getString(R.string.scale_metabolism_message, 1649), text(R.id.tv_tip));

        // 130 / 1.75² = 42.4, which the BMI tip reports as obese.
        send(0x84, 13000, 500);
        assertColor(R.color.color_red);
        tap(R.id.fat_button, R.string.scale_fat_message_high);
        tap(R.id.muscle_button, R.string.scale_muscle_message_normal);
        tap(R.id.water_button, R.string.scale_water_message_low);
        tap(R.id.bone_button, R.string.scale_bone_message_high);
        tap(R.id.bmi_button, R.string.scale_bmi_message_obese);
    }

    private void tap(int button, int tip) {
        activity.findViewById(button).performClick();
        assertTip(tip);
    }

    private void shows(String weight, int tip) {
        assertEquals(weight, text(R.id.tv_weight_value));
        assertTip(tip);
    }

    private void assertTip(int tip) {
        assertEquals(activity.getString(tip), text(R.id.tv_tip));
    }

    private void assertColor(int color) {
        assertEquals(activity.getColor(color), ((TextView) activity.findViewById(R.id.tv_weight_value)).getCurrentTextColor());
    }

    /** An "upower scale" advertisement: its frame at bytes 11..18. */
    private void advertise(int state, int tenthsKg) {
        byte[] record = new byte[62];
        // Byte 13 carries the state and bytes 14–15 carry the weight in tenths of a kg, low byte
        // first; every other byte stays zero.
        record[13] = (byte) state;
        record[14] = (byte) tenthsKg;
        record[15] = (byte) (tenthsKg >> 8);
        BleTestDevice.advertise("C0:11:22:33:44:66", "upower scale", record);
        idle();
    }

    /** A frame 0x55 0xAA: state byte, weight in 1/100 kg, resistance, checksum. */
    private void send(int state, int weight, int resistance) {
        // Weight and resistance go low byte first, so 3500 is sent as 0xAC then 0x0D.
        byte[] f = {0x55, (byte) 0xAA, (byte) state, (byte) weight, (byte) (weight >> 8),
                (byte) resistance, (byte) (resistance >> 8), 0};
        // The checksum is the sum of the first seven bytes, wrapping at 256 because f[7] is a
        // byte.
        for (int i = 0; i < 7; i++) {
            f[7] += f[i];
        }
        scale.send(f);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks that are already due, unlike the idleFor calls in tests that need
        // delayed work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
