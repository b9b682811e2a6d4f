/*
 * Application setup that turns logging on for debug builds, prepares toasts, the mesh database and
 * the preference store, then loads the app-wide MeshSettings from a JSON preference or creates and
 * saves it on first run. The settings sit in the static appMeshSettings, read through
 * getAppMeshSettings and written back by saveAppMeshSettings. SLAVE, read from the same
 * preferences, is reported through checkSlave. Static helpers filter NEED_GROUP_MODEL by a device
 * bit mask and build arrays of fours.
 */
package com.tordebex.blelight;

import android.text.TextUtils;

import com.calterex.mesh.DataModelApi;
import com.tordebex.blelight.base.BaseApp;
import com.tordebex.blelight.utils.Toaster;
import com.tordebex.blelight.utils.XML;
import com.tordebex.meshcontroller.MeshSettings;
import com.tordebex.meshcontroller.db.DbAction;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.Realm;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.spongycastle.util.Arrays;

public class App extends BaseApp {
    public interface CONSTS {
        public static final int GROUP_ALL = 0;
        public static final int GROUP_UNGROUPED = -1;
        public static final int GROUP_OPERATIONS = -2;
        public static final int RQC_ASSOCIATION = 1000;
        public static final String ASSOCIATION_SUCCESS = "ASSOCIATION_SUCCESS";
        public static final String EXTRA_ALARM_ID = "alarmId";
        public static final String EXTRA_DEVICE_ID = "deviceId";
        public static final String HAS_PASS_PHRASE = "pass_phrase";
    }

    public static int[] NEED_GROUP_MODEL = {DataModelApi.MODEL_NUMBER, 0x13, 0x14, 0x15};

    /**
     * Keeps each model whose bit is set in deviceModeNum, in NEED_GROUP_MODEL order; fewer than
     * three hits falls back to the first three entries. If only bit 0x13 matches, {0x13} becomes
     * {MODEL_NUMBER, 0x13, 0x14}.
     */
    public static int[] getNeedGroupModel(long deviceModeNum) {
        int[] result = new int[0];
        for (int i = 0; i < NEED_GROUP_MODEL.length; i++) {
            if ((deviceModeNum & (0x01 << NEED_GROUP_MODEL[i])) != 0) {
                result = Arrays.append(result, NEED_GROUP_MODEL[i]);
            }
        }
        if (result.length < 3) {
            result = Arrays.copyOf(NEED_GROUP_MODEL, 3);
        }
        return result;
    }

    /**
     * Returns size copies of 4; size 0 gives an empty array and a negative size throws
     * NegativeArraySizeException.
     */
    public static int[] getGroupModelLimit(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = 4;
        }
        return result;
    }

    public static final String KEY_APP_MESH_SETTINGS = "mesh_settings";
    public static final String KEY_LAST_GROUP = "last_groupID";
    public static final String KEY_IS_SLAVE = "is_slave";

    /**
     * Shows a long toast when SLAVE is set and returns the flag, so callers can stop with one
     * check.
     */
    public static boolean checkSlave() {
        boolean isSlave = SLAVE;
        if (isSlave) {
            Toaster.singletonLong(R.string.shared_data_not_support_this_opeartion);
        }
        return isSlave;
    }

    public static boolean SLAVE;
    private static final String SHARED_PREFERENCES_NAME = "bleLight.pref";
    public static MeshSettings appMeshSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.ON = BuildConfig.DEBUG;
        Toaster.setupContext(this);
        MeshDB.setup(this, new MeshDB.MeshDBConfig(true, new ArrayList<>()));
        // Must run before the XML.pref() reads below.
        XML.setupContext(this, SHARED_PREFERENCES_NAME);
        try {
            final String meshSettingsJsonString = XML.pref().getString(KEY_APP_MESH_SETTINGS, "");
            SLAVE = XML.pref().getBoolean(KEY_IS_SLAVE, false);
            // First run only: build defaults, draw a random pass phrase of 16 hex characters, and
            // store them so later launches take the fromJson branch.
            if (TextUtils.isEmpty(meshSettingsJsonString)) {
                appMeshSettings = MeshSettings.getDefault();
                // %016x zero-pads and prints negative longs in two's complement, so the phrase
                // always has exactly 16 digits.
                appMeshSettings.setPassPhrase(String.format("%016x", new SecureRandom().nextLong()));
                // Needs MeshDB.setup from above; seeds lastDeviceId from MeshDBHelper.maxDeviceId.
                new DbAction() {
                    @Override
                    protected void action(Realm realm) {
                        appMeshSettings.setLastDeviceId(MeshDBHelper.maxDeviceId(realm));
                    }
                }.doAction();
                XML.edit().putString(KEY_APP_MESH_SETTINGS, appMeshSettings.toJson().toString()).apply();
            } else {
                appMeshSettings = MeshSettings.fromJson(meshSettingsJsonString);
            }
        } catch (final JSONException err) {
            appMeshSettings = MeshSettings.getDefault();
        } catch (final IllegalAccessException err) {
            appMeshSettings = MeshSettings.getDefault();
        }
    }

    public static MeshSettings getAppMeshSettings() {
        return appMeshSettings;
    }

    /**
     * Serialises the current static settings under KEY_APP_MESH_SETTINGS; failures are only
     * printed, so callers get no signal that the save was skipped.
     */
    public static void saveAppMeshSettings() {
        try {
            XML.edit().putString(KEY_APP_MESH_SETTINGS, App.getAppMeshSettings().toJson().toString()).apply();
        } catch (final IllegalAccessException | JSONException err) {
            err.printStackTrace();
        }
    }

    private static final Log log = new Log("App", true);
}
