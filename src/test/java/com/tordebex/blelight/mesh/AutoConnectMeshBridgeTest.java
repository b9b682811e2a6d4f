/*
 * Records one real advert per simulated light from MeshService, then hands them to an
 * AutoConnectMeshBridge through the shadow scanner's callbacks. It checks what the bridge reports
 * to its listener and what reaches the service's handler. Time moves with the main looper's
 * idleFor, so recency windows and periodic reports are tested by advancing milliseconds. Each test
 * builds a fresh service and bridge, and tearDown stops the scan and destroys both the service and
 * the BleManager.
 */
package com.tordebex.blelight.mesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.mesh.MeshService;
import com.calterex.mesh.SimulatedMesh;
import com.quamerex.blelibrary.BleManager;
import com.quamerex.blelibrary.utils.BluetoothUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Automatic connection, through the BLE library's scan and Robolectric's scanner shadow. The bridge's
 * package is instrumented so that its System.currentTimeMillis() is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tordebex.blelight.mesh")
public class AutoConnectMeshBridgeTest {

    /**
     * Addresses reported through onFind, in order.
     */
    private final List<String> found = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    /** One advert of each simulated light, by its address, as the radio hears it. */
    private final Map<String, ScanResult> adverts = new HashMap<>();
    private ServiceController<MeshService> service;
    private AutoConnectMeshBridge bridge;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MeshService.class).create();
        service.get().setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
                // Keeps only the first advert per address, so repeated broadcasts don't replace
                // it.
                if (!adverts.containsKey(device.getAddress())) {
                    adverts.put(device.getAddress(), result(device, rssi, record));
                }
            }
        });
        // Adverts are recorded only during the idle between enabling and disabling the filter. The
        // callback is then cleared, so later service scans add nothing.
        service.get().setDeviceDiscoveryFilterEnabled(true);
        idle(0);
        service.get().setDeviceDiscoveryFilterEnabled(false);
        service.get().setLeScanCallback(null);
        bridge = new AutoConnectMeshBridge(RuntimeEnvironment.getApplication(), service.get())
                .setAutoConnectMeshBridgeListener(new AutoConnectMeshBridge.AutoConnectMeshBridgeListener() {
                    @Override
                    public void onFind(BluetoothDevice device) {
                        found.add(device.getAddress());
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        failures.add(errorCode);
                    }
                });
        adapter = BleManager.getBleManager().getBluetoothAdapter();
        // The adapter is enabled here so startScan succeeds unless a test disables it.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        bridge.stopScan();
        // Destroying the shared BleManager keeps its state from carrying into the next test.
        BleManager.getBleManager().destroy();
        service.destroy();
    }

    private static ScanResult result(BluetoothDevice device, int rssi, byte[] record) {
        // Parses the raw record with the library and stamps the result with time 0.
        return new ScanResult(device, BluetoothUtils.parseScanRecordFromBytes(record), rssi, 0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The advert of the simulated light: 0 RGB at -48 dBm, 1 WW at -57, 2 W at -40. */
    private ScanResult light(int index) {
        return adverts.get(SimulatedMesh.lights().get(index).address);
    }

    private String address(int index) {
        return SimulatedMesh.lights().get(index).address;
    }

    /** The scanner hands the bridge's scan these adverts, one by one. */
    private void hear(ScanResult... results) {
        // Every registered scan callback gets every result, in argument order.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (ScanResult result : results) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    @Test
    public void handsAdvertsToMeshServiceAndReportsTheStrongestMeshDevice() {
        final List<String> connected = new ArrayList<>();
        service.get().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records each message the service sends as its what value and the device address
                // it carries.
                connected.add(msg.what + " " + msg.getData().getString("DEVICEADDRESS"));
            }
        });
        service.get().autoConnect(1, 10000, 0, 2);
        bridge.startScan();
        // A name-only advert (length 4, type 0x09, name TV1) at -30 dBm. It is stronger than every
        // light, yet is never reported because it is not a mesh device.
        ScanResult other = result(adapter.getRemoteDevice("11:22:33:44:55:66"), -30, new byte[]{4, 0x09, 'T', 'V', '1'});
        hear(light(1), light(0));
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Batch results pass the same filter as single ones, so only light 2 of this pair is
            // reported.
            callback.onBatchScanResults(Arrays.asList(other, light(2)));
        }
        // mesh adverts at -55 dBm or stronger are reported at once
        assertEquals(Arrays.asList(address(0), address(2)), found);
        // The service's message goes through the main looper and is seen only after this idle. It
        // names WW, the one light heard but not reported at once.
        idle(0);
        assertEquals(Arrays.asList("1 " + address(1)), connected);

        found.clear();
        // After 3 s the periodic report picks W at -40, the strongest recent device.
        idle(3000);
        assertEquals(Arrays.asList(address(2)), found);
    }

    @Test
    public void onlyDevicesHeardInTheLast15sAreReportedUntilStopped() {
        bridge.startScan();
        idle(1000);
        // Both W and WW are heard at 1 s, and WW again at 11 s.
        hear(light(2), light(1));
        idle(10000);
        hear(light(1));
        found.clear();
        // sorts at 12 s and 15 s find W; at 18 s W was last heard 17 s ago, WW 7 s ago
        idle(7000);
        assertEquals(Arrays.asList(address(2), address(2), address(1)), found);

        bridge.stopScan();
        found.clear();
        hear(light(2));
        idle(6000);
        // After stopScan, neither an advert nor 6 s of waiting produces a report.
        assertEquals(0, found.size());
    }

    @Test
    public void scanFailuresReachTheListener() {
        // Starting with the adapter off reports the BT-disabled code instead of scanning.
        shadowOf(adapter).setEnabled(false);
        bridge.startScan();
        shadowOf(adapter).setEnabled(true);
        bridge.startScan();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The platform's internal-error code reaches the listener as the bridge's own
            // scan-failed code.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals(Arrays.asList(AutoConnectMeshBridge.AutoConnectMeshBridgeListener.ERROR_CODE_BT_DISABLED,
                AutoConnectMeshBridge.AutoConnectMeshBridgeListener.ERROR_CODE_SCAN_FAILED), failures);
    }
}
