/*
 * Thin wrappers over the default Bluetooth adapter. They offer two ways to ask the user to turn
 * Bluetooth on through the system ACTION_REQUEST_ENABLE dialog, plus checks for whether the device
 * has an adapter and whether it is enabled.
 */
package com.tordebex.meshcontroller.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BtUtils {
    /**
     * Request code a caller can pass to the Activity overload and then match in onActivityResult.
     */
    public static final int RC_REQUEST_ENABLE = 12031;

    public static void requestEnableBluetooth(Activity aty, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        aty.startActivityForResult(enableBtIntent, requestCode);
    }

    public static void requestEnableBluetooth(Context context) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableBtIntent);
    }

    public static boolean isBluetoothEnable() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }

    public static boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
}
