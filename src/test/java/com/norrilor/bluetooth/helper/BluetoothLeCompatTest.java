/*
 * Robolectric tests of BluetoothLeCompat against the shadow Bluetooth adapter, with the BLE
 * feature present, fine location granted and the adapter enabled. Both callbacks append short
 * strings to events, so each test compares the whole ordered list of starts, finds, stops and
 * failures. wait() moves the main looper clock forward, which runs the scheduled stops and
 * restarts that BluetoothLeCompat posts. The tests cover a one-time scan, a repeating scan ended
 * by stopScan, and a scan refused for a missing location permission.
 */
package com.norrilor.bluetooth.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeCompatTest {
    /**
     * A new list for each test instance, filled in the order the callbacks fire.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothLeCompat compat;
    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third constructor argument is passed as an empty string.
        compat = new BluetoothLeCompat(activity, new BluetoothLeCompat.LeScanCallbackCompat() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add("found " + device.getAddress() + " " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
                events.add("failed " + errorCode);
            }
        }, "");
        compat.setOnLeScanChangedListener(new OnLeScanChangedListener() {
            @Override
            public void onScanStart() {
                events.add("start");
            }

            @Override
            public void onScanStop() {
                events.add("stop");
            }
        });
        // The shadow of compat's own adapter lets the tests read the scan callbacks it registers.
        adapter = shadowOf(compat.getBluetoothAdapter());
        adapter.setEnabled(true);
    }

    /**
     * Moves the main looper forward by ms and runs every task due in that time.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanOnceFindsDevicesAndStopsAfterItsTime() {
        compat.scanLeDeviceOnce(10_000);
        assertTrue(compat.isScanning());
        // The only registered callback is called by hand to simulate a device found at -60 dBm.
        BluetoothAdapter.LeScanCallback callback = adapter.getSingleLeScanCallback();
        callback.onLeScan(compat.getBluetoothAdapter().getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
        wait(9_000);
        // At 9 s the same callback is still registered, so the scan has not restarted.
        assertSame(callback, adapter.getSingleLeScanCallback());
        wait(1_000);
        // At 10 s the scan has stopped and no callback remains registered.
        assertFalse(compat.isScanning());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        assertEquals(List.of("start", "found 00:11:22:33:44:55 -60", "stop"), events);
    }

    @Test
    public void regularScanRestartsUntilStopScan() {
        // The scan runs 1000 ms, pauses 500 ms and restarts: no callback at 1000 ms, then one at
        // 1500 ms.
        compat.scanDeviceRegular(1_000, 500);
        wait(1_000);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        wait(500);
        assertEquals(1, adapter.getLeScanCallbacks().size());
        compat.stopScan();
        // After stopScan, five more seconds bring no restart, so events end with the second stop.
        wait(5_000);
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        assertEquals(List.of("start", "stop", "start", "stop"), events);
    }

    @Test
    public void missingLocationPermissionIsReported() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission the scan never starts: only the failure event is logged, with no
        // start or stop.
        compat.scanLeDeviceOnce(1_000);
        assertEquals(List.of("failed " + BluetoothLeCompat.LeScanCallbackCompat.SCAN_FAILED_LOCATION_PERMISSION_FORBID),
                events);
        assertFalse(compat.isScanning());
    }
}
