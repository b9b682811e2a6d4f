/*
 * Failure method shared by all four listener kinds; BleGattCallback wraps failed GATT statuses in
 * CallbackException subclasses and delivers them here.
 */
package com.quamerex.blelibrary.gatt;

import com.quamerex.blelibrary.gatt.exceptions.CallbackException;

public interface OnFailure {

    int CHARACTERISTIC_READ_TIMEOUT = 0;
    int CHARACTERISTIC_WRITE_TIMEOUT = 1;
    int DESCRIPTOR_READ_TIMEOUT = 2;
    int DESCRIPTOR_WRITE_TIMEOUT = 3;
    int READ_RSSI_TIMEOUT = 4;
    int READ_MTU_TIMEOUT = 5;

    void onFailure(CallbackException e);
}
