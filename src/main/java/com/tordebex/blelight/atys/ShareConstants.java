/*
 * Holds string keys and fixed values (app id, data version, version code, default port 8080) as
 * constants; the private constructor prevents instantiation.
 */
package com.tordebex.blelight.atys;

public final class ShareConstants {
    private ShareConstants() {}
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_PORT = "port";
    public static final String KEY_IP_ADDRESS = "ip_address";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_DATA_VERSION = "data_version";
    public static final String APP_ID = "tospo";
    public static final String DATA_VERSION = "d1.3";
    public static final int VERSION_CODE = 1;
    public static final int DEFAULT_PORT = 8080;
}
