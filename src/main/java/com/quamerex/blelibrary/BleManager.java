/*
 * Keeps one process-wide Bluetooth LE entry point that holds the adapter, watches adapter state
 * broadcasts, runs at most one scan at a time and opens GATT connections. init must run before
 * scanning or connecting, since it fills in the context, manager and adapter those calls use.
 * destroy stops any scan and unregisters the receiver, and init may run again afterwards. A scan
 * goes through one of two inner wrappers depending on API level, and both report to the caller's
 * BleScanCallback. When the adapter turns off, the receiver stops the scan and then passes the
 * state change on to the registered listeners.
 */
package com.quamerex.blelibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quamerex.blelibrary.exceptions.BluetoothNotEnabledException;
import com.quamerex.blelibrary.gatt.BleGattBearer;
import com.quamerex.blelibrary.gatt.BleGattCallback;
import com.quamerex.blelibrary.gatt.OnConnectionCallback;
import com.quamerex.blelibrary.listeners.BluetoothStateListener;
import com.quamerex.blelibrary.scan.BleScanCallback;
import com.quamerex.blelibrary.scan.BleScanConfig;
import com.quamerex.blelibrary.utils.Support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"MissingPermission", "WeakerAccess"})
public class BleManager {

    public static final String TAG = "BleManager";

    // When true, scan start and stop and every callback in both scan wrappers are logged at debug
    // level; it is static, so it applies to the singleton.
    public static boolean DEBUG = false;

    // Application context, so the singleton does not hold on to an Activity; null until init runs.
    private Context context;

    // volatile because isScanning() and the state receiver read it without the lock that startScan
    // and stopScan hold.
    private volatile boolean isScanning;
    private boolean initialized;

    private BluetoothManager mBtManager;
    private BluetoothAdapter mBtAdapter;
    // Fetched lazily by the first API 21+ startScan and set back to null by stopScan, so it is
    // null whenever no scan is running; getBluetoothLeScanner returns this cached value.
    private BluetoothLeScanner mLeScanner;

    private BtStateBroadcastReceiver btStateBroadcastReceiver;

    // Plain list with no locking; it stays null until the first listener is added, and the
    // receiver iterates over a copy of it.
    private ArrayList<BluetoothStateListener> btStateListeners;

    // Holder idiom: the instance is built when the holder class is first loaded, and class loading
    // makes that happen exactly once.
    public static BleManager getBleManager() {
        return BleManagerHolder.mBleManager;
    }

    // A second call keeps the first context and returns at once; after destroy, the next call
    // registers a fresh receiver. A null baseContext throws.
    public synchronized BleManager init(Context baseContext) {
        if (!initialized) {
            context = baseContext.getApplicationContext();

            mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBtManager.getAdapter();

            btStateBroadcastReceiver = new BtStateBroadcastReceiver(this);
            context.registerReceiver(btStateBroadcastReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            initialized = true;
        }
        return this;
    }


    // Does nothing unless init ran. Listeners are not cleared, so they stay registered across
    // destroy and a later init.
    public synchronized void destroy() {
        if (initialized) {
            if (isScanning) {
                stopScan();
            }
            context.unregisterReceiver(btStateBroadcastReceiver);
            btStateBroadcastReceiver = null;
            initialized = false;

        }
    }

    public BluetoothManager getBluetoothManager() {
        return mBtManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBtAdapter;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BluetoothLeScanner getBluetoothLeScanner() {
        return mLeScanner;
    }

    /**
     * <p>
     * 不要在 onBluetoothStateChange 中执行耗时操作，这里会在 主线程中
     * </p>
     */
    public BleManager addBluetoothStateListener(BluetoothStateListener btStateListener) {
        // The list is created lazily with room for two. Duplicates are allowed: adding the same
        // listener twice delivers each change to it twice, and one remove call takes out only one
        // of the copies.
        if (btStateListeners == null) {
            btStateListeners = new ArrayList<>(2);
        }
        btStateListeners.add(btStateListener);
        return this;
    }

    public BleManager removeBluetoothStateListener(BluetoothStateListener btStateListener) {
        if (btStateListeners != null) {
            btStateListeners.remove(btStateListener);
        }
        return this;
    }

    public BleGattBearer connectBluetoothDevice(BluetoothDevice device,
                                                boolean autoConnect,
                                                OnConnectionCallback listener
    ) {
        // Each call makes a new BleGattCallback. The listener is attached before connectGatt, so
        // it sees the first connection-state change. This needs init for the context, and a null
        // gatt from connectGatt makes the BleGattBearer constructor throw.
        BleGattCallback bleGattCallback = new BleGattCallback();
        BluetoothGatt gatt = device.connectGatt(context, autoConnect, bleGattCallback.addOnConnectionCallback(listener));
        return new BleGattBearer(gatt, bleGattCallback);
    }

    public boolean isScanning() {
        return isScanning;
    }

    public synchronized BleManager startScan(@Nullable BleScanConfig config, BleScanCallback callback) throws BluetoothNotEnabledException {
        // The adapter check comes first, so this throws even while a scan is running; otherwise a
        // call during a scan is ignored, and the running scan keeps its first config and callback.
        if (!mBtAdapter.isEnabled()) {
            throw new BluetoothNotEnabledException("请先激活蓝牙");
        }
        if (!isScanning) {
            if (Support.lollipop()) {
                // Each new scan wraps the callback passed in, even when a start that threw below
                // left an old wrapper behind.
                lBleScanCallback = new LBleScanCallback(callback);
                // A cached scanner is reused; stopScan clears it, so each fresh scan asks the
                // adapter again.
                if (mLeScanner == null) {
                    mLeScanner = mBtAdapter.getBluetoothLeScanner();
                }
                if (mLeScanner == null) {
                    throw new NullPointerException("无法获取 BluetoothLeScanner ");
                }
                // A null config scans with no filters and default settings.
                if (config == null) {
                    mLeScanner.startScan(lBleScanCallback);
                } else {
                    mLeScanner.startScan(config.filters, config.settings, lBleScanCallback);
                }
            } else {
                if (jBleScanCallback == null) {
                    jBleScanCallback = new JBleScanCallback(callback, config);
                }
                // The legacy API filters only by service UUID; names and addresses are filtered in
                // JBleScanCallback. On refusal the callback gets SCAN_FAILED and isScanning is still
                // set, so stopScan() must run before another start.
                if (!mBtAdapter.startLeScan(config == null ? null : config.uuids, jBleScanCallback)) {
                    callback.onScanFailed(BleScanCallback.SCAN_FAILED);
                }
            }
            if (DEBUG) {
                Log.d(TAG, "startScan() called with: " + "config = [" + config + "], "
                        + "callback = [" + callback + "]");
            }
            // Set only after the platform call, so an exception thrown above leaves isScanning
            // false and a retry can start again.
            isScanning = true;
        }
        return this;
    }


    // Clears the wrapper and the cached scanner, so flushPendingScanResults becomes a no-op and
    // the next startScan builds fresh ones.
    public synchronized BleManager stopScan() {
        if (isScanning) {
            if (Support.lollipop()) {
                // The platform refuses stopScan once the adapter is no longer on; by then the
                // adapter has ended the scan itself, so only the state here is cleared.
                try {
                    mLeScanner.stopScan(lBleScanCallback);
                } catch (IllegalStateException ignored) {
                }
                lBleScanCallback = null;
            } else {
                // stopLeScan needs the same wrapper object that started the scan, which is why it
                // is held in a field until here.
                mBtAdapter.stopLeScan(jBleScanCallback);
                jBleScanCallback = null;
            }
            isScanning = false;
            mLeScanner = null;
            if (DEBUG) {
                Log.d(TAG, "stopScan() called");
            }
        }
        return this;
    }

    // Only asks the scanner to deliver batched results early; they arrive through
    // LBleScanCallback.onBatchScanResults. It does nothing when no scan is running, because
    // stopScan nulls both fields, and it locks so those fields cannot change halfway through.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BleManager flushPendingScanResults() {
        synchronized (this) {
            if (mLeScanner != null && lBleScanCallback != null) {
                mLeScanner.flushPendingScanResults(lBleScanCallback);
            }
            return this;
        }
    }


    private static class BleManagerHolder {
        @SuppressLint("StaticFieldLeak")
        static BleManager mBleManager = new BleManager();
    }

    // Holds an explicit reference to the manager it was built with in init, and works only through
    // that reference.
    private static class BtStateBroadcastReceiver extends BroadcastReceiver {

        private BleManager bleManager;

        public BtStateBroadcastReceiver(BleManager bleManager) {
            this.bleManager = bleManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state;
                // ERROR is the fallback when the extra is missing; it falls through to default, so
                // no scan is stopped.
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    // Scanning is marked stopped at TURNING_OFF, when the scanner already refuses
                    // stopScan and stopScan() lets that refusal pass.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (bleManager.isScanning()) {
                            bleManager.stopScan();
                        }
                        break;
                    default:
                        break;
                }
                // Read after the scan handling, with the same ERROR fallback; listeners get both
                // the previous and the new state.
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
                // With no listener ever added, handling ends here for this broadcast.
                if (bleManager.btStateListeners == null) {
                    return;
                }
                try {
                    // Iterates over a copy, so a listener can add or remove listeners inside its
                    // callback without a ConcurrentModificationException. The try surrounds the
                    // whole loop, so a listener that throws is logged and the listeners after it
                    // miss this broadcast.
                    for (BluetoothStateListener listener :
                            new ArrayList<>(bleManager.btStateListeners)) {
                        listener.onBluetoothStateChange(prevState, state);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "BtStateBroadcastReceiver.onReceive() BleManager.btStateListener throws:", e);
                }
            }
        }
    }

    /**
     * 在 API 小于 21 的 Android 机上，可使用此来替代 {@link BluetoothLeScanner}
     *
     * @see BluetoothAdapter#startLeScan(BluetoothAdapter.LeScanCallback)
     */
    private class JBleScanCallback implements BluetoothAdapter.LeScanCallback {

        private BleScanCallback bleScanCallback;
        private BleScanConfig config;
        /**
         * Both flags are set only when their list is non-null and non-empty, so a null config or
         * an empty list means no filtering by that field.
         */
        private boolean addressFilter;
        private boolean nameFilter;

        JBleScanCallback(BleScanCallback bleScanCallback, BleScanConfig config) {
            this.bleScanCallback = bleScanCallback;
            this.config = config;
            if (config != null) {
                nameFilter = config.names != null && !config.names.isEmpty();
                addressFilter = config.addresses != null && !config.addresses.isEmpty();
            }
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (DEBUG) {
                Log.d(TAG, "onLeScan() called with: device = [" + device + "], "
                        + "rssi = [" + rssi + "], scanRecord = [" + Arrays.toString(scanRecord) + "]");
            }
            // The address and name filters combine as OR. Example: with addresses {A} and names
            // {N}, a device B named N is reported and a device B named M is dropped. With neither
            // filter set, every result passes.
            if (addressFilter) {
                if (config.addresses.contains(device.getAddress())) {
                    bleScanCallback.onScanResult(device, rssi, scanRecord);
                } else if (nameFilter) {
                    if (config.names.contains(device.getName())) {
                        bleScanCallback.onScanResult(device, rssi, scanRecord);
                    }
                }
            } else if (nameFilter) {
                if (config.names.contains(device.getName())) {
                    bleScanCallback.onScanResult(device, rssi, scanRecord);
                }
            } else {
                bleScanCallback.onScanResult(device, rssi, scanRecord);
            }
        }
    }

    // Legacy wrapper for the running pre-21 scan; it is null when no such scan is running.
    private JBleScanCallback jBleScanCallback;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class LBleScanCallback extends ScanCallback {

        private BleScanCallback bleScanCallback;

        LBleScanCallback(BleScanCallback bleScanCallback) {
            this.bleScanCallback = bleScanCallback;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (DEBUG) {
                Log.d(TAG, "onBatchScanResults() called "
                        + "in thread = [" + Thread.currentThread() + "] "
                        + "with: Class = [" + results.getClass().getName() + "], "
                        + "results = " + results);
            }
            bleScanCallback.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (DEBUG) {
                Log.d(TAG, "onScanResult() called "
                        + "in thread = [" + Thread.currentThread() + "] "
                        + " with: callbackType = [" + callbackType + "], result = [" + result + "]");
            }
            ScanRecord scanRecord = result.getScanRecord();
            byte[] bytes;
            // A result may carry no scan record; an empty array is passed instead, so the callback
            // never gets null bytes from this path.
            if (scanRecord == null) {
                bytes = new byte[0];
            } else {
                bytes = scanRecord.getBytes();
            }
            bleScanCallback.onScanResult(
                    result.getDevice(),
                    result.getRssi(),
                    bytes
            );
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (DEBUG) {
                Log.d(TAG, "onScanFailed() called "
                        + "in thread = [" + Thread.currentThread() + "] "
                        + " with: status = [" + errorCode + "]");
            }
            // errorCode is the platform's ScanCallback code, passed on unchanged; the legacy path
            // reports BleScanCallback.SCAN_FAILED instead.
            bleScanCallback.onScanFailed(errorCode);
        }

    }

    // Replaced by every API 21+ startScan and kept until stopScan, which needs this same object to
    // end the scan.
    private LBleScanCallback lBleScanCallback;

}
