/*
 * Runs a BLE scan that passes every result to the mesh service and turns mesh adverts into
 * connection candidates for a listener. A mesh advert at -55 dBm or stronger is reported at once
 * through onFind, and it is also stored as the latest sighting of its device. While scanning,
 * SortRunnable runs every 3000 ms, sorts the sightings strongest first and reports the first one
 * seen within the last 15000 ms. The isScanning flag links these paths: stopScan clears it, which
 * drops late results, ends the periodic sort and empties the list.
 */
package com.tordebex.blelight.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.calterex.mesh.MeshService;
import com.quamerex.blelibrary.BleManager;
import com.quamerex.blelibrary.exceptions.BluetoothNotEnabledException;
import com.quamerex.blelibrary.scan.BleScanCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoConnectMeshBridge {

    private static final String TAG = "AutoConnectMeshBridge";
    private static final int SCAN_INFO_VALIDITY_TIME = 15000;

    /**
     * Threshold in dBm for an immediate onFind: -55 qualifies, -56 does not.
     */
    private static final int ATTACHABLE_RSSI = -55;
    private static final int SORT_INTERVAL = 3000;

    @SuppressWarnings("unused")
    public interface AutoConnectMeshBridgeListener {
        int ERROR_CODE_SCAN_FAILED = 3000;
        int ERROR_CODE_BT_DISABLED = 3001;

        void onFind(BluetoothDevice device);
        void onScanFailed(int errorCode);
    }

    private MeshService meshService;
    private AutoConnectMeshBridgeListener autoConnectMeshBridgeListener;
    private BleManager bleManager;
    private SortRunnable sortRunnable;
    private Handler handler;
    /**
     * Gates the scan callbacks and the re-posting of SortRunnable; results that arrive while this
     * is false are ignored entirely and are not even passed to the mesh service.
     */
    private boolean isScanning;

    /**
     * Latest sighting per device, guarded by a lock on AutoConnectMeshBridge.class that every
     * instance of this class shares.
     */
    private ArrayList<ScanInfo> scanInfos;

    public AutoConnectMeshBridge(Context context, MeshService meshService){
        this.meshService = meshService;
        bleManager = BleManager.getBleManager().init(context);
        scanInfos = new ArrayList<>();
        sortRunnable = new SortRunnable();
        handler = new Handler();
    }

    public AutoConnectMeshBridge setAutoConnectMeshBridgeListener(AutoConnectMeshBridgeListener autoConnectMeshBridgeListener){
        this.autoConnectMeshBridgeListener = autoConnectMeshBridgeListener;
        return this;
    }

    public void startScan() {

        Log.i(TAG, "startScan() called");

        try {
            bleManager.startScan(null, new BleScanCallback() {
                @Override
                public void onScanResult(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord) {
                    if (isScanning) {
                        // The mesh service sees each result first, and its return value alone
                        // decides whether the device counts as a mesh node here.
                        boolean isMeshAdvert = meshService.processMeshAdvert(device, scanRecord, rssi);

                        Log.i(TAG, "onScanResult() called with: " + "device = [" + device + "], rssi = [" + rssi + "], isMeshAdvert = " + isMeshAdvert);

                        if (isMeshAdvert) {

                            // rssi < 0 excludes 0 and positive readings, so only values from -55
                            // to -1 call onFind; this runs on every qualifying advert, so the
                            // listener can hear about the same device many times.
                            if(rssi < 0 && rssi >= ATTACHABLE_RSSI && autoConnectMeshBridgeListener != null){
                                autoConnectMeshBridgeListener.onFind(device);
                            }

                            ScanInfo scanInfo = new ScanInfo(device, rssi);

                            // replace any earlier entry of the same device with the fresh one
                            synchronized (AutoConnectMeshBridge.class) {
                                // remove matches by device alone (see ScanInfo.equals), so the
                                // older entry goes whatever its RSSI or age, and the re-add
                                // restarts that device's 15000 ms window; the list holds one entry
                                // per device.
                                Log.i(TAG, "onScanResult: remove" + scanInfos.remove(scanInfo));
                                Log.i(TAG, "onScanResult: add" + scanInfos.add(scanInfo));
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        byte[] empty = new byte[0];

                        for (ScanResult scanResult : results) {
                            ScanRecord record = scanResult.getScanRecord();

                            // Going through onScanResult applies the same isScanning check and
                            // mesh handling; a null record becomes an empty array, so the mesh
                            // service gets bytes either way.
                            this.onScanResult(scanResult.getDevice(), scanResult.getRssi(), record == null ? empty : record.getBytes());
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    if(autoConnectMeshBridgeListener != null){
                        autoConnectMeshBridgeListener.onScanFailed(AutoConnectMeshBridgeListener.ERROR_CODE_SCAN_FAILED);
                    }
                }
            });

            // isScanning is set only when startScan did not throw; removing the runnable before
            // posting it keeps a repeated startScan from running two sort chains.
            isScanning = true;
            handler.removeCallbacks(sortRunnable);
            handler.postDelayed(sortRunnable,SORT_INTERVAL);

        } catch (BluetoothNotEnabledException e) {
            if(autoConnectMeshBridgeListener != null){
                autoConnectMeshBridgeListener.onScanFailed(AutoConnectMeshBridgeListener.ERROR_CODE_BT_DISABLED);
            }
        }
    }

    public void stopScan(){
        // Cleared first so that callbacks already in flight are ignored and a running SortRunnable
        // does not re-post itself.
        isScanning = false;
        Log.i(TAG, "stopScan() called");
        handler.removeCallbacks(sortRunnable);
        bleManager.stopScan();

        synchronized (AutoConnectMeshBridge.class) {
            scanInfos.clear();
        }
    }

    /**
     * Sorts by descending RSSI, e.g. -40 before -70 because -70 - (-40) is negative, then hands
     * the listener the first entry still valid, which is the strongest device seen in the last
     * 15000 ms. At most one device is reported per call, and none if no entry is valid.
     */
    public void sortScanInfos(){
        synchronized (AutoConnectMeshBridge.class) {
            Collections.sort(scanInfos, new Comparator<ScanInfo>() {
                @Override
                public int compare(ScanInfo o1, ScanInfo o2) {
                    return o2.rssi - o1.rssi;
                }
            });
            Log.i(TAG, "sortScanInfos: " + scanInfos);
        }
        if (autoConnectMeshBridgeListener != null) {
            for (ScanInfo si : scanInfos) {
                if (si.isValid()) {
                    autoConnectMeshBridgeListener.onFind(si.device);
                    break;
                }
            }
        }
    }


    /**
     * Identity is the device alone, so entries for one device are equal whatever their RSSI or
     * timestamp; the timestamp is the moment of construction.
     */
    private static class ScanInfo implements Comparable<ScanInfo> {
        public BluetoothDevice device;
        public int rssi;
        public final long timestamp = System.currentTimeMillis();


        public ScanInfo(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        @Override
        public int compareTo(@NonNull ScanInfo o) {

            return o.rssi - this.rssi;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof ScanInfo && this.device.equals(((ScanInfo) obj).device);
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        public boolean isValid(){
            // Valid while the reading is negative and younger than SCAN_INFO_VALIDITY_TIME: stored
            // at t=0, it counts until just before t=15000 ms.
            return rssi < 0 && (timestamp + SCAN_INFO_VALIDITY_TIME) > System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "ScanInfo{" +
                    "device=" + device +
                    ", rssi=" + rssi +
                    '}';
        }
    }

    /**
     * Re-posts itself only while isScanning is true, so stopScan ends the cycle after at most the
     * current run.
     */
    private class SortRunnable implements Runnable{

        @Override
        public void run() {
            sortScanInfos();
            if(isScanning){
                handler.postDelayed(this, SORT_INTERVAL);
            }
        }
    }

}
