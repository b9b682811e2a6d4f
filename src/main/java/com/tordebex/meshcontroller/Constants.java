/*
 * Groups the constants for mesh addressing, default mesh settings, timeouts and an invalid-value
 * marker.
 */
package com.tordebex.meshcontroller;

public interface Constants {
    interface Mesh {
        int GROUP_ADDR_BASE = 0;

        /** 0x8000 */
        int DEVICE_ADDR_BASE = 32768;

        /**
         * 65536 is 0x10000, one past the largest value that fits in 16 bits.
         */
        int DEVICE_ID_UNKNOWN = 65536;
    }

    interface DefaultSettings {
        /**
         * MeshSettings.getDefault() takes its values from here.
         */
        int ID = 1;
        int LAST_DEVICE_ID = 32768;
        String PASS_PHRASE = "Do_not_use";
        /**
         * 3 sets both bit0 and bit1 of the listening mode read by MeshSettings, so notifications
         * and scanning both start enabled.
         */
        int LISTENING_MODE = 3;
        int RETRY_COUNT = 3;
        int RETRY_INTERVAL = 1000;
        int TTL = 127;
    }

    int TIME_ATTENTION = 20 * 1000;

    int INVALID_VALUE = -1;

    long TIME_SCAN_INFO_VALID_MS = 15 * 1000;
}
