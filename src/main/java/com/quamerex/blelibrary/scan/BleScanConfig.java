/*
 * Holds BLE scan parameters in one of two shapes, plus the Builder that produces them. On API 21
 * and up, build() turns the Builder's per-criterion lists into a ScanSettings and one ScanFilter
 * per list index. On older versions it reduces the lists to a UUID array and sets of names and
 * addresses. Each constructor leaves the other shape's fields null, so readers must check which
 * set is filled. Builder state survives build() until reset() clears it.
 */
package com.quamerex.blelibrary.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;

import com.quamerex.blelibrary.utils.Support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/*
    这个扫描参数构造器要兼顾API > 21 && API < 21 的情况，所以比较复杂
 */
public class BleScanConfig {
    /**
     * On the pre-Lollipop shape both settings and filters are null; on the Lollipop shape filters
     * is also null when no criteria were added.
     */
    public final ScanSettings settings;
    public final List<ScanFilter> filters;
    /**
     * Filled only by the pre-Lollipop constructor; names and addresses are sets, so duplicates
     * added to the Builder collapse.
     */
    public final UUID[] uuids;
    public final HashSet<String> names;
    public final HashSet<String> addresses;

    /**
     * lower than 5.0
     */
    public BleScanConfig(UUID[] uuids, HashSet<String> names, HashSet<String> addresses) {
        // References are stored as given, not copied, and the Lollipop fields are forced to null.
        this.uuids = uuids;
        this.names = names;
        this.addresses = addresses;

        this.filters = null;
        this.settings = null;
    }

    /**
     * 5.0 or higher
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BleScanConfig(ScanSettings settings, List<ScanFilter> filters) {
        // Mirrors the other constructor: the legacy fields are nulled, so only settings and
        // filters carry data.
        this.settings = settings;
        this.filters = filters;

        this.uuids = null;
        this.names = null;
        this.addresses = null;
    }


    @Override
    public String toString() {
        return "BleScanConfig {" +
                "uuids=" + Arrays.toString(uuids) +
                ", names=" + names +
                ", addresses=" + addresses +
                ", filters=" + filters +
                ", settings=" + settings + '}';
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ScanSettings.Builder newScanSettingsBuilder() {
        // build() uses this when no settings were supplied, so the platform defaults apply.
        return new ScanSettings.Builder();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ScanFilter.Builder newScanFilterBuilder() {
        return new ScanFilter.Builder();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ScanFilter.Builder resetFilterBuilder(ScanFilter.Builder builder) {
        // Restores an existing builder by passing null or default values to each criterion setter,
        // and returns the same instance for chaining.
        builder.setDeviceName(null);
        builder.setDeviceAddress(null);
        builder.setServiceUuid(null, null);
        builder.setServiceData(null, null, null);
        // An id of -1 is tolerated only because the data passed with it is null, which is the same
        // rule addManufacturerData enforces.
        builder.setManufacturerData(-1, null, null);
        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ScanSettings.Builder resetFilterBuilder(ScanSettings.Builder builder) {
        // Low-power mode with a report delay of 0 delivers each result immediately instead of
        // batching.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        builder.setReportDelay(0);
        // The callback type, match count and match mode setters are applied only when
        // Support.marshmallow() is true.
        if (Support.marshmallow()) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        return builder;
    }


    /**
     * Collects criteria into lazily created parallel lists, one group per ScanFilter field; a null
     * list means that criterion was never added. On API 21 and up, index i across all groups
     * becomes the i-th ScanFilter.
     */
    public static class Builder {
        /**
         * Stays null until setScanSettings is called; build() then fills it with defaults and
         * keeps them for later builds.
         */
        private ScanSettings settings;

        /**
         * Names and addresses are independent, so their lengths may differ from each other and
         * from the other groups.
         */
        private List<String> mDeviceName;
        private List<String> mDeviceAddress;

        /**
         * These two lists grow in lockstep, so mask entry i belongs to uuid i; a null mask entry
         * means no mask.
         */
        private List<UUID> mServiceUuid;
        private List<ParcelUuid> mServiceUuidMask;

        private List<ParcelUuid> mServiceDataUuid;
        private List<byte[]> mServiceData;
        private List<byte[]> mServiceDataMask;

        private List<Integer> mManufacturerId;
        private List<byte[]> mManufacturerData;
        private List<byte[]> mManufacturerDataMask;

        public Builder addName(String name) {
            // No validation, so a null name is stored and later handed to setDeviceName unchanged.
            if (mDeviceName == null) {
                mDeviceName = new LinkedList<>();
            }
            mDeviceName.add(name);
            return this;
        }


        public Builder addAddress(String address) {
            // The address is checked when added, so a malformed one fails here rather than in
            // build(). The platform check wants upper-case hex with colons, so 00:11:22:aa:bb:cc
            // is rejected.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                throw new IllegalArgumentException(address + " 不是一个有效的蓝牙地址");
            }
            if (mDeviceAddress == null) {
                mDeviceAddress = new LinkedList<>();
            }
            mDeviceAddress.add(address);
            return this;
        }


        public Builder addServiceUuid(UUID uuid) {
            if (mServiceUuid == null) {
                mServiceUuid = new LinkedList<>();
            }
            if (mServiceUuidMask == null) {
                mServiceUuidMask = new LinkedList<>();
            }
            // This overload is usable below API 21, where only the uuid matters; the null mask
            // keeps both lists the same length, which checkLength requires.
            mServiceUuid.add(uuid);
            mServiceUuidMask.add(null);
            return this;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Builder addServiceUuid(UUID uuid, UUID uuidMask) {
            // A mask needs a uuid, but a uuid without a mask is allowed; the mask is wrapped in
            // ParcelUuid here, while the uuid stays a UUID until build().
            if (uuidMask != null && uuid == null) {
                throw new IllegalArgumentException("uuid is null while uuidMask is not null!");
            }
            if (mServiceUuid == null) {
                mServiceUuid = new LinkedList<>();
            }
            if (mServiceUuidMask == null) {
                mServiceUuidMask = new LinkedList<>();
            }
            mServiceUuid.add(uuid);
            mServiceUuidMask.add(uuidMask == null ? null : new ParcelUuid(uuidMask));
            return this;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Builder addServiceData(ParcelUuid serviceDataUuid, byte[] serviceData) {
            // Works like the masked form with no mask: null is appended to the mask list so all
            // three lists stay aligned. serviceData itself may be null.
            if (serviceDataUuid == null) {
                throw new IllegalArgumentException("serviceDataUuid is null");
            }
            if (mServiceDataUuid == null) {
                mServiceDataUuid = new LinkedList<>();
            }
            if (mServiceData == null) {
                mServiceData = new LinkedList<>();
            }
            if (mServiceDataMask == null) {
                mServiceDataMask = new LinkedList<>();
            }
            mServiceDataUuid.add(serviceDataUuid);
            mServiceData.add(serviceData);
            mServiceDataMask.add(null);
            return this;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Builder addServiceData(ParcelUuid serviceDataUuid, byte[] serviceData, byte[] serviceDataMask) {

            if (serviceDataUuid == null) {
                throw new IllegalArgumentException("serviceDataUuid is null");
            }
            // The mask is checked only when present. For example, 2 bytes of data with a 1-byte
            // mask throws, while a null mask accepts any data.
            if (serviceDataMask != null) {
                if (serviceData == null) {
                    throw new IllegalArgumentException("serviceData is null while serviceDataMask is not null");
                }
                // Since the serviceDataMask is a bit mask for serviceData, the lengths of the two
                // byte array need to be the same.
                if (serviceData.length != serviceDataMask.length) {
                    throw new IllegalArgumentException("size mismatch for service data and service data mask");
                }
            }
            if (mServiceDataUuid == null) {
                mServiceDataUuid = new LinkedList<>();
            }
            if (mServiceData == null) {
                mServiceData = new LinkedList<>();
            }
            if (mServiceDataMask == null) {
                mServiceDataMask = new LinkedList<>();
            }
            mServiceDataUuid.add(serviceDataUuid);
            mServiceData.add(serviceData);
            mServiceDataMask.add(serviceDataMask);
            return this;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Builder addManufacturerData(int manufacturerId, byte[] manufacturerData, byte[] manufacturerDataMask) {
            // A negative id is rejected only when data is given, so id -1 with null data passes
            // and is stored.
            if (manufacturerData != null && manufacturerId < 0) {
                throw new IllegalArgumentException("invalid manufacture id");
            }
            if (manufacturerDataMask != null) {
                if (manufacturerData == null) {
                    throw new IllegalArgumentException(
                            "manufacturerData is null while manufacturerDataMask is not null");
                }
                // Since the manufacturerDataMask is a bit mask for manufacturerData, the lengths
                // of the two byte array need to be the same.
                if (manufacturerData.length != manufacturerDataMask.length) {
                    throw new IllegalArgumentException("size mismatch for manufacturerData and manufacturerDataMask");
                }
            }
            if (mManufacturerId == null) {
                mManufacturerId = new LinkedList<>();
            }
            if (mManufacturerData == null) {
                mManufacturerData = new LinkedList<>();
            }
            if (mManufacturerDataMask == null) {
                mManufacturerDataMask = new LinkedList<>();
            }
            mManufacturerId.add(manufacturerId);
            mManufacturerData.add(manufacturerData);
            mManufacturerDataMask.add(manufacturerDataMask);
            return this;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public Builder setScanSettings(ScanSettings settings) {
            // Replaces any earlier settings; passing null makes build() fall back to defaults
            // again.
            this.settings = settings;
            return this;
        }


        /**
         * 重设
         */
        public void reset() {
            // Dropping the lists rather than clearing them returns the builder to the never-added
            // state, which build() treats as having no criteria.
            settings = null;

            mDeviceName = null;
            mDeviceAddress = null;

            mServiceUuid = null;
            mServiceUuidMask = null;

            mServiceDataUuid = null;
            mServiceData = null;
            mServiceDataMask = null;

            mManufacturerId = null;
            mManufacturerData = null;
            mManufacturerDataMask = null;
        }

        //检查每组 list 的长度，同组的长度必须一致，返回最大的长度
        private int checkLength() {
            // Besides checking, this changes state: any group with one list missing is nulled as a
            // whole, so build() sees it as absent. For example, 2 names and 3 service UUIDs give a
            // maximum of 3, and no check ties the name count to the address count.
            int max = 0;

            if (mDeviceName != null) {
                max = mDeviceName.size();
            }
            if (mDeviceAddress != null) {
                int temp = mDeviceAddress.size();
                if (max < temp) {
                    max = temp;
                }
            }
            // must have same length.
            if (mServiceUuid != null && mServiceUuidMask != null) {
                int temp = mServiceUuid.size();
                if (temp != mServiceUuidMask.size()) {
                    throw new IllegalArgumentException("mServiceUuid 和 mServiceUuidMask 的长度要一致");
                }
                if (temp > max) {
                    max = temp;
                }
            } else {
                // A half-built group is discarded so that build() never indexes a mask list that
                // does not exist.
                mServiceUuid = null;
                mServiceUuidMask = null;
            }
            if (mServiceDataUuid != null && mServiceData != null && mServiceDataMask != null) {
                int temp = mServiceDataUuid.size();
                if (temp != mServiceData.size() || temp != mServiceDataMask.size()) {
                    throw new IllegalArgumentException("mServiceDataUuid、mServiceData 和 mServiceDataMask 的长度要一致");
                }
                if (temp > max) {
                    max = temp;
                }
            } else {
                mServiceDataUuid = null;
                mServiceData = null;
                mServiceDataMask = null;
            }
            if (mManufacturerId != null && mManufacturerData != null && mManufacturerDataMask != null) {
                int temp = mManufacturerId.size();
                if (temp != mManufacturerData.size() || temp != mManufacturerDataMask.size()) {
                    throw new IllegalArgumentException("mManufacturerId、mManufacturerData 和 mManufacturerDataMask 的长度要一致");
                }
                if (temp > max) {
                    max = temp;
                }
            } else {
                mManufacturerId = null;
                mManufacturerData = null;
                mManufacturerDataMask = null;
            }
            return max;
        }

        public BleScanConfig build() {
            // Only the Lollipop path runs checkLength and uses masks, service data and
            // manufacturer data.
            if (Support.lollipop()) {
                if (settings == null) {
                    // The defaults are saved into the field, so a later build() on the same
                    // Builder reuses them.
                    settings = newScanSettingsBuilder().build();
                }
                // This must run before the flags below are computed, since it may null out
                // incomplete groups and can throw on mismatched lengths.
                int maxLen = checkLength();

                if (maxLen > 0) { // 如果有扫描过滤器的参数
                    ScanFilter.Builder sfb = newScanFilterBuilder();
                    List<ScanFilter> filters = new ArrayList<>(maxLen);

                    boolean filterName = mDeviceName != null;
                    boolean filterAddress = mDeviceAddress != null;
                    boolean filterServiceUuid = mServiceUuid != null;
                    boolean filterServiceData = mServiceDataUuid != null;
                    boolean filterManufacturer = mManufacturerId != null;

                    // Filter i combines the i-th entry of every group long enough to have one. For
                    // example, names [A, B] and one service UUID U give the filters {A, U} and
                    // {B}. The platform reports a result that matches any filter, so all criteria
                    // within one filter must hold.
                    for (int i = 0; i < maxLen; i++) {
                        if (filterName && i < mDeviceName.size()) {
                            sfb.setDeviceName(mDeviceName.get(i));
                        }
                        if (filterAddress && i < mDeviceAddress.size()) {
                            sfb.setDeviceAddress(mDeviceAddress.get(i));
                        }
                        if (filterServiceUuid && i < mServiceUuid.size()) {
                            // Index i also exists in the mask list, because checkLength confirmed
                            // both lists are the same size.
                            sfb.setServiceUuid(new ParcelUuid(mServiceUuid.get(i)), mServiceUuidMask.get(i));
                        }
                        if (filterServiceData && i < mServiceDataUuid.size()) {
                            sfb.setServiceData(mServiceDataUuid.get(i), mServiceData.get(i), mServiceDataMask.get(i));
                        }
                        if (filterManufacturer && i < mManufacturerId.size()) {
                            sfb.setManufacturerData(mManufacturerId.get(i), mManufacturerData.get(i), mManufacturerDataMask.get(i));
                        }
                        filters.add(sfb.build());
                        // A fresh builder for every pass, or later filters would inherit earlier
                        // criteria (resetFilterBuilder cannot clear it: a null service data uuid throws).
                        sfb = newScanFilterBuilder();
                    }

                    return new BleScanConfig(settings, filters);// 构造参数
                } else {
                    // With no criteria at all, filters is null rather than an empty list.
                    return new BleScanConfig(settings, null);// 构造参数
                }
            } else {
                // Below API 21 only names, addresses and service UUIDs carry over; masks, service
                // data, manufacturer data and settings are dropped.
                HashSet<String> names = null;
                if (mDeviceName != null) {
                    names = new HashSet<>();
                    names.addAll(mDeviceName);
                }
                HashSet<String> addresses = null;
                if (mDeviceAddress != null) {
                    addresses = new HashSet<>();
                    addresses.addAll(mDeviceAddress);
                }
                // Service UUIDs are copied into an array, or null when none were added; the array
                // keeps duplicates and null entries.
                return new BleScanConfig(mServiceUuid == null ? null : mServiceUuid.toArray(new UUID[mServiceUuid.size()]), names, addresses);
            }
        }
    }
}
