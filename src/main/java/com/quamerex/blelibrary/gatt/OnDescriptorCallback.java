/*
 * Listener for descriptor reads and writes, told apart by the action byte; failures go to
 * onFailure.
 */
package com.quamerex.blelibrary.gatt;

import android.bluetooth.BluetoothGattDescriptor;

public interface OnDescriptorCallback extends OnFailure {

    byte DESCRIPTOR_READ = 0;
    byte DESCRIPTOR_WRITE = 1;

    void onDescriptorCallback(byte action, BluetoothGattDescriptor descriptor);
}
