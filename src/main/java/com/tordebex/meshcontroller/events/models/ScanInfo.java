/*
 * Mutable result for one device seen while scanning. It holds its uuid, signal strength, ttl,
 * hash, an optional Appearance and a checked flag. Every update path refreshes timeStamp, and
 * isInfoValid judges freshness from it. Equality and hashing use uuidHash alone, while sorting
 * uses ttl then rssi. toMeshDevice turns a result into an unmanaged MeshDevice. Parcelable support
 * lets instances travel inside MeshEvent bundles.
 */
package com.tordebex.meshcontroller.events.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tordebex.meshcontroller.Constants;
import com.tordebex.meshcontroller.db.model.MeshDevice;

public class ScanInfo implements Comparable<ScanInfo>, Parcelable {
    public  String uuid;
    public  int rssi;
    public  int uuidHash;
    public  long timeStamp;
    public  int ttl;
    public  Appearance appearance;
    /**
     * Defaults to false and plays no part in equals, hashCode or compareTo.
     */
    public  boolean checked = false;

    /**
     * Wall-clock stamp; the constructor, updateInfo and setAppearance all call this.
     */
    public void updated() {
        timeStamp = System.currentTimeMillis();
    }

    public ScanInfo(String uuid, int rssi, int uuidHash, int ttl) {
        this.uuid = uuid;
        this.rssi = rssi;
        this.uuidHash = uuidHash;
        this.ttl = ttl;
        updated();
    }

    public void updateInfo(ScanInfo newInfo) {
        updateInfo(newInfo.rssi, newInfo.ttl, newInfo.appearance);
    }

    /**
     * A null appearance keeps the existing one. Either branch refreshes timeStamp exactly once,
     * because setAppearance calls updated itself.
     */
    public void updateInfo(int rssi, int ttl, Appearance newAppearance) {
        this.rssi = rssi;
        this.ttl = ttl;
        if (null != newAppearance) {
            setAppearance(newAppearance);
        } else {
            updated();
        }
    }

    /**
     * Returns "?" until an Appearance has been attached.
     */
    public String getNameSafely() {
        return appearance == null ? "?" : appearance.getShortName();
    }

    @Override
    public int compareTo(@NonNull ScanInfo another) {
        return ttl > another.ttl ? -1 : (
                ttl < another.ttl ? 1 : (
                        rssi > another.rssi ? -1 : (
                                rssi < another.rssi ? 1 : 0)));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ScanInfo) {
            return uuidHash == ((ScanInfo) other).uuidHash;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uuidHash;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    /**
     * Age is now minus timeStamp. With timeStamp 1000 and now 3000 the age is 2000 ms, valid only
     * if the limit exceeds 2000. Wall-clock jumps shift this result.
     */
    public boolean isInfoValid() {
        return System.currentTimeMillis() - timeStamp < Constants.TIME_SCAN_INFO_VALID_MS; // 没有更新持续超过15秒，就认为失效了
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
        updated();
    }

    /**
     * A null name falls back to the appearance short name or "?". Model words are zeroed, and the
     * result is unmanaged, so type is 0 and groups null.
     */
    public MeshDevice toMeshDevice(int deviceId, String name) {
        MeshDevice info = new MeshDevice();
        info.setName(name == null ? getNameSafely() : name);
        info.setDeviceId(deviceId);
        info.setModelLow(0);
        info.setModelHigh(0);
        info.setUuidHash(uuidHash);
        return info;
    }

    /**
     * Names the device "DEVICE " plus lowercase hex at least four digits wide. For example, 4660
     * gives "DEVICE 1234" and 10 gives "DEVICE 000a", while a negative id prints eight digits,
     * such as -1 giving "ffffffff".
     */
    public MeshDevice toMeshDevice(int deviceId) {
        return toMeshDevice(deviceId, "DEVICE " + String.format("%04x", deviceId));
    }

    @Override
    public String toString() {
        return "ScanInfo{" +
                "uuid='" + uuid + '\'' +
                ", rssi=" + rssi +
                ", uuidHash=" + uuidHash +
                ", timeStamp=" + timeStamp +
                ", ttl=" + ttl +
                ", appearance=" + appearance +
                ", checked=" + checked +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        parcel.writeInt(rssi);
        parcel.writeInt(uuidHash);
        parcel.writeLong(timeStamp);
        parcel.writeInt(ttl);
        parcel.writeParcelable(appearance, i);
        parcel.writeByte((byte)(checked ? 1 : 0));
    }

    /**
     * Reads fields in the same order they were written. The Appearance class loader is passed so
     * the nested parcelable can be rebuilt.
     */
    protected ScanInfo(Parcel in) {
        uuid = in.readString();
        rssi = in.readInt();
        uuidHash = in.readInt();
        timeStamp = in.readLong();
        ttl = in.readInt();
        appearance = in.readParcelable(Appearance.class.getClassLoader());
        checked = in.readByte() != 0;
    }

    /**
     * Android's Parcelable contract uses this static CREATOR to rebuild ScanInfo objects and
     * arrays from a Parcel.
     */
    public static final Creator<ScanInfo> CREATOR = new Creator<ScanInfo>() {
        @Override
        public ScanInfo createFromParcel(Parcel parcel) {
            return new ScanInfo(parcel);
        }

        @Override
        public ScanInfo[] newArray(int i) {
            return new ScanInfo[i];
        }
    };
}
