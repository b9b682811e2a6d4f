/*
 * Sends messages at each log level to the Android log under one fixed tag, so all alarm messages
 * can be filtered together.
 */
package com.tordebex.blelight.clock;

import android.util.Log;

public final class AlarmLog {
    private static final String TAG = "Alarm";

    public static void d(String logMe) {
        Log.d(TAG, logMe);
    }

    public static void i(String logMe) {
        Log.i(TAG, logMe);
    }

    public static void w(String logMe) {
        Log.w(TAG, logMe);
    }

    public static void e(String logMe) {
        Log.e(TAG, logMe);
    }

    public static void v(String logMe) {
        Log.v(TAG, logMe);
    }

}
