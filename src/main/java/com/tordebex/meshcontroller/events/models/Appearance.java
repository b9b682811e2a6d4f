/*
 * Holds a device's appearance bytes, short name and UUID hash, and carries them across a Parcel.
 * writeToParcel and the Parcel constructor must use the same field order, since the Parcel stores
 * no field names. CREATOR is how the platform rebuilds one instance or an empty array of them.
 */
package com.tordebex.meshcontroller.events.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A device's appearance advert: its appearance bytes, short name and UUID hash. ScanInfo writes
 * it into a Parcel and reads it back with CREATOR.
 */
public class Appearance implements Parcelable {
    private byte[] appearance;
    private String shortName;
    private int uuidHash;

    public Appearance(byte[] appearance, String shortName, int uuidHash) {
        this.appearance = appearance;
        this.shortName = shortName;
        this.uuidHash = uuidHash;
    }

    public String getShortName() {
        return shortName;
    }

    public int getUuidHash() {
        return uuidHash;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the byte contents rather than the array's identity.
        return "Appearance{" +
                "appearance=" + Arrays.toString(appearance) +
                ", shortName='" + shortName + '\'' +
                ", uuidHash=" + uuidHash +
                '}';
    }

    @Override
    public int describeContents() {
        // 0, since no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(appearance);
        parcel.writeString(shortName);
        parcel.writeInt(uuidHash);
    }

    /**
     * Reads back in writeToParcel's order; changing the order on only one side shifts every later
     * field.
     */
    protected Appearance(Parcel in) {
        appearance = in.createByteArray();
        shortName = in.readString();
        uuidHash = in.readInt();
    }

    public static final Creator<Appearance> CREATOR = new Creator<Appearance>() {
        @Override
        public Appearance createFromParcel(Parcel parcel) {
            return new Appearance(parcel);
        }

        @Override
        public Appearance[] newArray(int i) {
            return new Appearance[i];
        }
    };
}
