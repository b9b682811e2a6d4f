/*
 * Exercises BleManager's scanning and Bluetooth state reporting on Robolectric's shadow adapter.
 * setUp enables the adapter and gives its shadow scanner two advertisements, LAMP and OTHER, which
 * every scan started afterwards receives. scanCallback records each reported device as address,
 * RSSI and record length, and stateListener records each change as "from>to". Tests then start or
 * stop scans, send state broadcasts and compare the recorded strings.
 */
package com.quamerex.blelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.quamerex.blelibrary.exceptions.BluetoothNotEnabledException;
import com.quamerex.blelibrary.listeners.BluetoothStateListener;
import com.quamerex.blelibrary.scan.BleScanCallback;
import com.quamerex.blelibrary.scan.BleScanConfig;
import com.quamerex.blelibrary.utils.BluetoothUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleManagerTest {

    private static final String LAMP = "11:22:33:44:55:66";
    private static final String OTHER = "AA:BB:CC:DD:EE:FF";

    /**
     * Filled by the callbacks during a test; JUnit makes a new instance for each test, so each one
     * starts with both lists empty.
     */
    private final List<String> found = new ArrayList<>();
    private final List<String> states = new ArrayList<>();

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // e.g. "11:22:33:44:55:66 -40 6" for the lamp's six-byte record.
            found.add(device.getAddress() + " " + rssi + " " + scanRecord.length);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    private final BluetoothStateListener stateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChange(int from, int to) {
            states.add(from + ">" + to);
        }
    };

    private Application app;
    private BleManager manager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = BleManager.getBleManager().init(app);
        adapter = manager.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        // advertisements handed to every scan whose filters they match
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result(LAMP, "Lamp", -40));
        scanner.addScanResult(result(OTHER, "Other", -70));
    }

    @After
    public void tearDown() {
        // This also runs after tests that never added stateListener, so removing an absent
        // listener is expected not to throw.
        manager.removeBluetoothStateListener(stateListener);
        manager.destroy();
    }

    private ScanResult result(String address, String name, int rssi) {
        // Builds one advertising data structure: a length byte counting the type byte and the
        // name, then the type, then the name's bytes. "Lamp" gives {5, 0x09, 'L', 'a', 'm', 'p'},
        // six bytes in all.
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return new ScanResult(adapter.getRemoteDevice(address),
                BluetoothUtils.parseScanRecordFromBytes(record), rssi, 0);
    }

    private void sendState(int from, int to) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
                .putExtra(BluetoothAdapter.EXTRA_STATE, to));
        // Runs the main looper so the broadcast has been delivered before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanWithoutConfigReportsEveryDeviceUntilStopped() throws Exception {
        manager.startScan(null, scanCallback);

        // Results may arrive in either order, so the list is sorted before comparing; the record
        // lengths are 6 for "Lamp" and 7 for "Other".
        Collections.sort(found);
        assertEquals(Arrays.asList(LAMP + " -40 6", OTHER + " -70 7"), found);
        assertTrue(manager.isScanning());

        manager.stopScan();
        assertFalse(manager.isScanning());
        // Stopping must also unregister the platform scan callback, not just clear the scanning
        // flag.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithConfigReportsOnlyMatchingDevices() throws Exception {
        manager.startScan(new BleScanConfig.Builder().addName("Lamp").build(), scanCallback);
        assertEquals(Collections.singletonList(LAMP + " -40 6"), found);

        // a second start while scanning changes nothing
        manager.startScan(null, scanCallback);
        // The second start's null config is not applied: OTHER, which it would match, is still not
        // reported, and only one platform callback is registered.
        assertEquals(1, found.size());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void scanWhileBluetoothIsOffThrows() {
        shadowOf(adapter).setEnabled(false);
        assertThrows(BluetoothNotEnabledException.class, () -> manager.startScan(null, scanCallback));
        assertFalse(manager.isScanning());
    }

    /** As the platform's scanner: stopScan is refused once the adapter is no longer on. */
    @Implements(BluetoothLeScanner.class)
    public static class ScannerOnlyWhileOn extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void stopScan(ScanCallback callback) {
            // The state is read at call time, so a manager that stops its scan while handling a
            // broadcast sent after setState(STATE_TURNING_OFF) gets this exception.
            if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
                throw new IllegalStateException("BT Adapter is not turned ON");
            }
            super.stopScan(callback);
        }
    }

    @Test
    @Config(shadows = ScannerOnlyWhileOn.class)
    public void stateChangesReachListenersAndTurningOffStopsTheScan() throws Exception {
        manager.init(app); // a repeat init registers nothing more
        manager.addBluetoothStateListener(stateListener);
        manager.startScan(null, scanCallback);

        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF); // no longer on when broadcast
        sendState(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF);
        // The numbers are the platform values of STATE_ON and STATE_TURNING_OFF.
        assertEquals(Collections.singletonList("12>13"), states);
        // The scan is expected to have ended on the broadcast, even though this test's scanner
        // refuses stopScan once the adapter is not on.
        assertFalse(manager.isScanning());

        manager.removeBluetoothStateListener(stateListener);
        sendState(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        // After removal, the second broadcast adds nothing.
        assertEquals(1, states.size());
    }
}
