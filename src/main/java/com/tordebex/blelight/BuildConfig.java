package com.tordebex.blelight;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tordebex.auraglow.midi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "midi";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "1.1.36-midi";
}
