/*
 * Wraps android.util.Log with a tag per instance and builds each line from a message followed by
 * alternating names and values. Instance methods print only when both the global switch and the
 * instance's own flag are on, while the static D and E check only the global switch.
 */
package com.tordebex.meshcontroller.utils;

/**
 * A tagged logger over android.util.Log. A message is followed by name/value pairs, e.g.
 * {@code log.i("onServiceConnected()", "meshService", meshService)}; arrays print through
 * {@link ArrayUtils#toString(Object)}. {@link #ON} switches all output.
 */
public class Log {

    public static boolean ON = true;

    public final String tag;

    private final boolean on;

    public Log(String tag, boolean on) {
        this.tag = tag;
        this.on = on;
    }

    public void i(String msg, Object... namesAndValues) {
        if (ON && on) {
            android.util.Log.i(tag, format(msg, namesAndValues));
        }
    }

    public void w(String msg, Object... namesAndValues) {
        if (ON && on) {
            android.util.Log.w(tag, format(msg, namesAndValues));
        }
    }

    public void e(Throwable e) {
        // With an empty message the output is the throwable alone.
        e(e, "");
    }

    public void e(Throwable e, String msg) {
        if (ON && on) {
            android.util.Log.e(tag, msg, e);
        }
    }

    public static void D(String tag, Object... values) {
        if (ON) {
            // The empty message makes the line start with a space, e.g. D(tag, "x", 1) logs " x =
            // 1".
            android.util.Log.d(tag, format("", values));
        }
    }

    public static void E(String tag, Throwable e) {
        if (ON) {
            android.util.Log.e(tag, "", e);
        }
    }

    private static String format(String msg, Object... namesAndValues) {
        StringBuilder builder = new StringBuilder(msg);
        for (int i = 0; i < namesAndValues.length; i++) {
            Object value = namesAndValues[i];
            // Even positions are names and odd ones are values: ("m", "a", 1, "b", 2) gives "m a =
            // 1, b = 2". An odd count leaves the last name without " = ".
            builder.append(i % 2 == 0 ? (i == 0 ? " " : ", ") : " = ");
            builder.append(value != null && value.getClass().isArray() ? ArrayUtils.toString(value) : value);
        }
        return builder.toString();
    }
}
