/*
 * String constants naming three build flavors; BuildConfig.FLAVOR matches MIDI.
 */
package com.tordebex.blelight;

public final class FLAVORS {
    public static final String BLELIGHT = "blelight";
    public static final String AURAGLOW = "auraglow";
    public static final String MIDI = "midi";
}
