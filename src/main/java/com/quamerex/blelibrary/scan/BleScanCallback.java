/*
 * Receives scan outcomes in three forms: one device with its RSSI and raw advertisement record, a
 * list of ScanResult objects on API 21 and up, or an integer error code.
 */
package com.quamerex.blelibrary.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.util.List;

public interface BleScanCallback {
    /**
     * 扫描失败代码
     */
    @SuppressWarnings("unused")
    int SCAN_FAILED = 3000;


    void onScanResult(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord);

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void onBatchScanResults(List<ScanResult> results);

    void onScanFailed(int errorCode);
}
