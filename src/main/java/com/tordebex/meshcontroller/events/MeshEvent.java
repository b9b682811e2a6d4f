/*
 * BaseEvent with typed getters that read fixed keys from the Bundle payload. Which keys are
 * present depends on the event type. A missing key gives the Bundle default: 0 for int and byte,
 * false for boolean, and null for strings, arrays and parcelables. The public EXTRA_ constants
 * name the keys that producers must use for the matching getters.
 */
package com.tordebex.meshcontroller.events;

import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.tordebex.meshcontroller.events.models.Appearance;
import com.tordebex.meshcontroller.events.models.ScanInfo;

public class MeshEvent extends BaseEvent {
    public MeshEvent(EventType type, Bundle data) {
        super(type, data);
    }

    public int getAssociatingProgress() {
        return data.getInt("PROGRESSINFO");
    }

    public int getNumConnections() {
        return data.getInt("NUMCONNECTIONS");
    }

    public String getDeviceAddress() {
        return data.getString("DEVICEADDRESS");
    }

    public int getExpectedMsg() {
        return data.getInt("EXPECTEDMESSAGE");
    }

    public int getDeviceId() {
        return data.getInt("DEVICEID");
    }

    public int getUuidHash31() {
        return data.getInt("UUIDHASH31");
    }

    public int getRequestId() {
        return data.getInt("MESHREQUESTID");
    }

    /**
     * Returns null when the bundle has no UUID entry.
     */
    public ParcelUuid getUuid() {
        return data.getParcelable("UUID");
    }

    public int getRssi() {
        return data.getInt("RSSI");
    }

    public int getTtl() {
        return data.getInt("TTL");
    }

    /**
     * Shares the APPEARANCE key with getParcelableAppearance. A bundle holds only one kind of
     * value there, so the getter for the other kind returns null.
     */
    public byte[] getAppearance() {
        return data.getByteArray("APPEARANCE");
    }

    /**
     * Null or empty becomes "", then surrounding spaces are trimmed. For example, "  Lamp "
     * returns "Lamp", and this getter never returns null.
     */
    public String getShortName() {
        String name = data.getString("SHORTNAME");
        if (TextUtils.isEmpty(name)) name = "";
        return name.trim();
    }

    /**
     * Byte getters are signed. A stored value of 200 reads back as -56, so comparisons against int
     * values must account for the sign.
     */
    public byte getModelNo() {
        return data.getByte("MODELNO");
    }

    public byte getNumIds() {
        return data.getByte("NUMGROUPIDS");
    }

    public byte getGroupIndex() {
        return data.getByte("GROUPINDEX");
    }

    public byte getDeviceInfoType() {
        return data.getByte("DEVICEINFO");
    }

    public byte getGroupId() {
        return data.getByte("GROUPID");
    }

    public static final String EXTRA_RESET_DEVICE_RESULT = "RESET_DEVICE";

    /**
     * Returns false both for a reported failure and when the key is absent.
     */
    public boolean getResetDeviceResult() {
        return data.getBoolean(EXTRA_RESET_DEVICE_RESULT);
    }

    public static final String EXTRA_SCAN_INFO = "SCAN_INFO";

    public ScanInfo getParcelableScanInfo() {
        return data.getParcelable(EXTRA_SCAN_INFO);
    }

    public static final String EXTRA_APPEARANCE = "APPEARANCE";

    public Appearance getParcelableAppearance() {
        return data.getParcelable(EXTRA_APPEARANCE);
    }

    public byte[] getExtraData() {
        return data.getByteArray("DATA");
    }

    @Override
    public String toString() {
        // Type name, a colon, then the Bundle's own toString, for logging.
        return type.toString() + ":" + data.toString();
    }
}
