/*
 * Listener for characteristic reads, writes and changes, told apart by the action byte; failures
 * arrive through onFailure.
 */
package com.quamerex.blelibrary.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public interface OnCharacteristicCallback extends OnFailure {

    byte CHARACTERISTIC_READ = 0;
    byte CHARACTERISTIC_WRITE = 1;
    byte CHARACTERISTIC_CHANGED = 2;

    void onCharacteristicCallback(byte action, BluetoothGattCharacteristic characteristic);
}
