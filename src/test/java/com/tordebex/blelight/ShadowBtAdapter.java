package com.tordebex.blelight;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The Bluetooth hardware's stand-in for tests: an adapter with an address (Robolectric's own
 * gives null). Named by shadows= in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBtAdapter extends ShadowBluetoothAdapter {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";

    @Implementation
    @Override
    protected String getAddress() {
        return ADDRESS;
    }
}
