/*
 * Runs OtaActivity's firmware upgrade against a scripted scale, with the patch coming from the
 * stub server and the scale from Robolectric's Bluetooth shadows. setUp binds both BLE services to
 * instances the test holds, then connects the scale the same way as for weighing. open confirms
 * the start dialog, downloadAndUpgrade clicks twice to download and then start, and playDevice
 * acts as the scale's OTA service on the newest GATT connection, checking each control and data
 * write the app makes. The tests cover success, a rejected sector, a failed integrity check, a
 * missing service, a lost link, a failed download and malformed firmware text; the malformed text
 * is read directly with CustomFileReader_v1.
 */
package com.dorrivio.android.airscaleu.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroro.ota.OTAFirmwareUpdate.CustomFileReader_v1;
import com.belroro.ota.model.Header;
import com.dorrivio.android.airscaleu.R;
import com.dorrivio.android.airscaleu.TestSupport;
import com.dorrivio.android.airscaleu.service.AndroidBleService;
import com.dorrivio.stub.server.VendorServer;
import com.norrilor.bluetooth.common.SampleGattAttributes;
import com.norrilor.bluetooth.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
    private static final String ADDRESS = "C8:0F:10:20:30:40";

    private VendorServer vendor;
    private Application app;
    private BluetoothDevice scale;
    private AndroidBleService bleService;
    private ActivityController<OtaActivity> controller;
    private OtaActivity ota;
    private TextView button;

    @Before
    public void setUp() throws Exception {
        vendor = VendorServer.start();
        app = RuntimeEnvironment.getApplication();
        // These statics describe the current scale link and are reset so that no earlier test's
        // connection is carried over.
        AndroidBleService.mConnectionState = 0;
        AndroidBleService.deviceAddress = null;
        AndroidBleService.mConnectedBluetoothGatt = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bleService = Robolectric.setupService(AndroidBleService.class);
        BluetoothLeService leService = Robolectric.setupService(BluetoothLeService.class);
        // bindService for these intents then returns the binders of the instances created here, so
        // the activity talks to the same services the test drives and destroys.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AndroidBleService.class),
                new ComponentName(app, AndroidBleService.class), bleService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), leService.onBind(null));
        // the scale is found and connected as for weighing
        scale = adapter.getRemoteDevice(ADDRESS);
        shadowOf(scale).setName("AirScale");
        // The scan callback sees the named device, and the connection change makes it the
        // connected scale; this is the first GATT, the weighing link.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(scale, -60, new byte[0]);
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Only runs if the test opened the activity; the service and connection state are
            // reset afterwards in every case.
            controller.pause().stop().destroy();
        }
        bleService.onDestroy();
        AndroidBleService.mConnectionState = 0;
        TestSupport.tearDown(vendor);
    }

    private void open() {
        controller = Robolectric.buildActivity(OtaActivity.class).setup();
        ota = controller.get();
        // The activity opens a dialog first, and the upgrade button is used only after it is
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        button = ota.findViewById(R.id.upgrade_button);
    }

    /** Checks for a patch and downloads it, then asks to upgrade. */
    private void downloadAndUpgrade() throws Exception {
        button.performClick();
        // The button is disabled while the check and download run, and is enabled again once the
        // download is done.
        TestSupport.waitFor(() -> button.isEnabled());
        assertEquals(100, progress());
        button.performClick();
        // idleFor lets the upgrade's delayed steps of up to 400 ms run, after which it has opened
        // its own GATT connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private int progress() {
        return ((ProgressBar) ota.findViewById(R.id.progress_bar)).getProgress();
    }

    private static byte[] image() {
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            // A fixed 5000-byte pattern, so the image fills one full 4096-byte sector plus 904
            // bytes, and the two sectors carry different bytes.
            image[i] = (byte) (i * 7 + i / 256);
        }
        return image;
    }

    /** The app's newest connection to the scale: the upgrade's. */
    private BluetoothGatt upgradeGatt() {
        List<BluetoothGatt> gatts = shadowOf(scale).getBluetoothGatts();
        // Each connection adds a GATT to the device, so the last one is the upgrade's; index 0 is
        // the weighing link from setUp.
        return gatts.get(gatts.size() - 1);
    }

    /** Plays the OTA service on the app's newest connection, up to answering the integrity check. */
    private void playDevice(byte[] image, boolean rejectFirstSector, int checkResult) throws Exception {
        BluetoothGatt gatt = upgradeGatt();
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00002600-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(
                UUID.fromString("00007000-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                UUID.fromString("00007001-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(control);
        service.addCharacteristic(data);
        // Control characteristic 0x7000 takes writes and sends notifications, and data
        // characteristic 0x7001 takes image writes and is read for sector status; discovery then
        // finds both.
        shadowOf(gatt).addDiscoverableService(service);

        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        List<byte[]> controlWrites = new ArrayList<>();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        List<Integer> segments = new ArrayList<>();
        // The wrapper records every write before passing it on, so the app's own callback still
        // drives each next step; the test feeds all other events to appCallback directly.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                if (c == control) {
                    controlWrites.add(value);
                } else {
                    // Each data write starts with a segment index byte, followed by up to 513
                    // image bytes.
                    segments.add((int) value[0]);
                    written.write(value, 1, value.length - 1);
                }
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        // Reporting the link as up starts discovery and then the app's first writes.
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
        assertEquals(3, controlWrites.size());
        // The image's SHA-256 is sent in two 16-byte halves, each after the header bytes 1,0 and
        // 1,1.
        assertArrayEquals(concat(new byte[]{1, 0}, Arrays.copyOf(digest, 16)), controlWrites.get(0));
        assertArrayEquals(concat(new byte[]{1, 1}, Arrays.copyOfRange(digest, 16, 32)), controlWrites.get(1));
        // The third write carries the image size 5000 as 0x88 0x13, low byte first, among its
        // other fields.
        assertArrayEquals(new byte[]{2, 0, 0, 1, 0, (byte) 0x88, 0x13, 0, 0, 1, 2, 0, 0}, controlWrites.get(2));

        // Notification 3 with 0 lets the sector writes begin, and each sector is announced with
        // {4, sector, 0} before its data.
        notify(appCallback, gatt, control, 3, 0);
        // A rejected sector 0 is written again before sector 1.
        int[] sectors = rejectFirstSector ? new int[]{0, 0, 1} : new int[]{0, 1};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        int blocks = 0;
        for (int i = 0; i < sectors.length; i++) {
            assertArrayEquals(new byte[]{4, (byte) sectors[i], 0}, controlWrites.get(3 + i));
            // the last sector holds the image's last 904 bytes: blocks of 513 and 391
            int length = Math.min(4096, image.length - sectors[i] * 4096);
            expected.write(image, sectors[i] * 4096, length);
            assertArrayEquals(expected.toByteArray(), written.toByteArray());
            // Blocks per sector round up: 4096 bytes need 8 blocks of 513, and 904 bytes need 2.
            blocks += (length + 512) / 513;
            assertEquals(blocks, segments.size());
            // 4096 of 5000 bytes is 81.9%, shown as 81%.
            assertTrue(button.getText().toString().startsWith(sectors[i] == 0 ? "81%" : "100%"));
            byte[] status = new byte[27];
            // Status byte 0xFF accepts the sector, while 0 rejects it and the app rewrites the
            // same sector.
            status[0] = (byte) (rejectFirstSector && i == 0 ? 0 : 0xFF);
            data.setValue(status);
            appCallback.onCharacteristicRead(gatt, data, BluetoothGatt.GATT_SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int k = 0; k < segments.size(); k++) {
            // Segment indexes run from 0 to 7 and wrap, counting on across sectors and rewrites.
            assertEquals(k % 8, (int) segments.get(k));
        }
        // After the last sector the app writes {5} and then waits for the check result.
        assertArrayEquals(new byte[]{5}, controlWrites.get(3 + sectors.length));
        ota.onBackPressed();
        // Back is ignored while the check is pending.
        assertFalse(ota.isFinishing());
        // Result 0 passes the check, while 1 fails it, as the retry test shows.
        notify(appCallback, gatt, control, 6, checkResult);
    }

    @Test
    public void upgradesScaleWithDownloadedPatch() throws Exception {
        vendor.setPatch(3, 0x10000, image());
        open();
        downloadAndUpgrade();
        playDevice(image(), false, 0);

        // After success, progress stays full, the button stays disabled, and back now closes the
        // screen.
        assertEquals(100, progress());
        assertFalse(button.isEnabled());
        ota.onBackPressed();
        assertTrue(ota.isFinishing());

        // a later upgrade that loses the scale before discovery fails, whatever the last one stored
        controller.pause().stop().destroy();
        open();
        downloadAndUpgrade();
        BluetoothGatt gatt = upgradeGatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // An enabled button again here marks the upgrade as failed.
        assertTrue(button.isEnabled());
    }

    @Test
    public void scaleWithoutTheUpgradeServiceFailsTheUpgrade() throws Exception {
        vendor.setPatch(3, 0x10000, image());
        open();
        downloadAndUpgrade();
        BluetoothGatt gatt = upgradeGatt();
        // The scale offers only the pass-through service, not service 0x2600.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString(SampleGattAttributes.PASS_THROUGH_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // A failure resets progress to 0.
        assertEquals(0, progress());
        assertTrue(button.isEnabled());
    }

    @Test
    public void failedDownloadLetsTheUserTryAgain() throws Exception {
        vendor.setPatch(3, 0x10000, image());
        // a folder of the patch's name stands in the cache, so the file cannot be written
        assertTrue(new File(app.getExternalCacheDir(), "patch_v3.hex/keep").mkdirs());
        open();
        button.performClick();
        TestSupport.waitFor(() -> button.isEnabled());
        // The download-failure toast is shown, and the enabled button lets the user try again.
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewritesRejectedSectorAndRetriesFailedUpgrade() throws Exception {
        vendor.setPatch(3, 0x10000, image());
        open();
        downloadAndUpgrade();
        // Sector 0 is rejected once, then the check answers 1 and the upgrade fails.
        playDevice(image(), true, 1);
        assertEquals(0, progress());
        assertTrue(button.isEnabled());

        // The retry opens a new upgrade connection, which upgradeGatt picks as the newest.
        downloadAndUpgrade();
        playDevice(image(), false, 0);
        assertEquals(100, progress());
    }

    private static void notify(BluetoothGattCallback appCallback, BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        // Delivers the value as a notification from the scale, then idles so that the app's
        // reaction has happened by the time this returns.
        appCallback.onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the full length, and b then fills the tail.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void refusesFileThatIsNotFirmware() throws Exception {
        vendor.setPatchFile(3, "x.bin", "hello");
        open();
        downloadAndUpgrade();

        // Only the weighing link exists, so no upgrade connection was opened for the refused file.
        assertEquals(1, shadowOf(scale).getBluetoothGatts().size());
        assertEquals(0, progress());
        assertTrue(button.isEnabled());
    }

    @Test
    public void readerRefusesIncompleteFirmwareFiles() throws Exception {
        // One digest line of 32 hex digits; an accepted file has two such lines, then an 8-digit
        // address line, then hex data lines.
        String digest = "00112233445566778899aabbccddeeff\n";
        // The second digest is two digits short, so the file is refused with 0.
        assertEquals(0, read(digest + digest.substring(2) + "00010000\nABCD\n"));
        // The address line has only 6 digits, so the file is refused.
        assertEquals(0, read(digest + digest + "000100\nABCD\n"));
        // Nothing but a blank line follows the address, so with no data the file is refused.
        assertEquals(0, read(digest + digest + "00010000\n\n"));
        // Blank lines are skipped, lowercase hex is accepted and data lines are joined, giving the
        // bytes AB CD EF, and 1 marks success.
        assertEquals(1, read(digest + digest + "00010000\n\nabcd\nEF\n"));
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, Header.getInstance().getData());
        assertEquals(3, Header.getInstance().getImageSize());
        // "00010000" is read as 0x10000.
        assertEquals(0x10000, Header.getInstance().getImageAddr());
    }

    private static int read(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // readLines returns 1 for the accepted file and 0 for each refused one, and its result
        // lands in the Header singleton.
        return new CustomFileReader_v1(bytes.length, null)
                .readLines(new DataInputStream(new ByteArrayInputStream(bytes)));
    }
}
