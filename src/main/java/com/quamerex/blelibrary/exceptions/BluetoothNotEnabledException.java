/*
 * Checked exception that BleManager.startScan throws when the Bluetooth adapter is disabled.
 */
package com.quamerex.blelibrary.exceptions;

public class BluetoothNotEnabledException extends Exception {

    public BluetoothNotEnabledException(String message) {
        super(message);
    }

}
