/*
 * Listener for connection states: the platform's BluetoothGatt values, plus 3001 for finished
 * service discovery, which lies outside that small range.
 */
package com.quamerex.blelibrary.gatt;

import android.bluetooth.BluetoothGatt;

public interface OnConnectionCallback extends OnFailure {

    int STATE_DISCONNECTED = BluetoothGatt.STATE_DISCONNECTED;
    int STATE_CONNECTING = BluetoothGatt.STATE_CONNECTING;
    int STATE_CONNECTED = BluetoothGatt.STATE_CONNECTED;
    int STATE_DISCONNECTING = BluetoothGatt.STATE_DISCONNECTING;

    int STATE_SERVICES_DISCOVERED = 3001;

    void onConnectionStateChange(int state);
}
