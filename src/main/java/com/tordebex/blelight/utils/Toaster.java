package com.tordebex.blelight.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * One Toast for the whole app: each call replaces the text of the toast shown before.
 * setupContext() must run first (App.onCreate).
 */
public class Toaster {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static Toast toast;

    public static void setupContext(Context context) {
        Toaster.context = context.getApplicationContext();
    }

    public static void singletonLong(int resId) {
        show(context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void singletonLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void singletonShort(int resId) {
        show(context.getString(resId), Toast.LENGTH_SHORT);
    }

    private static void show(CharSequence text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }
}
