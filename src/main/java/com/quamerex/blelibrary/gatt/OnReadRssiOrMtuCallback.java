/*
 * Listener receiving a successful RSSI reading or negotiated MTU, each through its own method.
 */
package com.quamerex.blelibrary.gatt;

public interface OnReadRssiOrMtuCallback extends OnFailure {

    void onReadRssiCallback(int rssi);

    void onMtuCallback(int mtu);
}
