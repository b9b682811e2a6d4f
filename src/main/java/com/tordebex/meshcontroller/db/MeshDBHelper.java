/*
 * Runs queries and single writes on a Realm that the caller passes in and keeps open, and picks
 * free ids for groups, devices and alarms. Every method first rejects a null Realm through
 * ensureRealm. The write helpers wrap one change in their own transaction and, on any exception,
 * cancel it and return false, so they must be called outside any open transaction. The id helpers
 * read rows sorted by id and walk them to find either the largest id or the first value missing
 * from a consecutive run; findMinimumLose does the same walk over a plain array.
 */
package com.tordebex.meshcontroller.db;

import android.util.Log;

import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.meshcontroller.Constants;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Collection;

public class MeshDBHelper {

    /**
     * Leaves the passed Realm open: the added objects belong to it, so the caller closes it once
     * done with them.
     */
    public static <T extends RealmModel> Collection<T> inflateAll(Realm realm, Collection<T> collection, Class<T>
            clazz) {
        ensureRealm(realm);
        RealmResults<T> results = realm.where(clazz).findAll();
        for (T t : results) {
            collection.add(t);
        }
        return collection;
    }

    /**
     * Like inflateAll, this leaves the Realm open.
     */
    public static Collection<MeshDevice> inflateGroup(Realm realm, Collection<MeshDevice> devices, int groupId) {
        ensureRealm(realm);
        // Adds to whatever devices already holds without clearing it; a groupId with no devices
        // adds nothing.
        RealmResults<MeshDevice> results = realm.where(MeshDevice.class).equalTo("groupId", groupId)
                .findAll();
        for (MeshDevice t : results) {
            devices.add(t);
        }
        return devices;
    }

    /**
     * Returns false instead of throwing when the copy fails, and the cancelled transaction leaves
     * the database unchanged.
     */
    public static boolean copyToRealmOrUpdate(Realm realm, RealmObject realmObject) {
        ensureRealm(realm);
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(realmObject);
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            realm.cancelTransaction();
            return false;
        }
    }

    public static boolean deleteFromRealm(Realm realm, RealmObject realmObject) {
        ensureRealm(realm);
        try {
            realm.beginTransaction();
            // An unmanaged object makes deleteFromRealm throw, which ends in false; after a
            // successful delete the passed instance is invalid and must not be read.
            realmObject.deleteFromRealm();
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            realm.cancelTransaction();
            return false;
        }
    }

    public static boolean deleteResultFromRealm(Realm realm, RealmResults<? extends RealmObject> realmResults) {
        ensureRealm(realm);
        try {
            realm.beginTransaction();
            // Removes every row the results currently match, all within one transaction.
            realmResults.deleteAllFromRealm();
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            realm.cancelTransaction();
            return false;
        }
    }

    public static int maxGroupId(Realm realm) {
        ensureRealm(realm);
        Number max = realm.where(MeshGroup.class).max("groupId");
        // max is null when the table is empty, so an empty database reports 0.
        return max==null? 0 : max.intValue();
    }

    public static int maxDeviceId(Realm realm) {
        ensureRealm(realm);
        Number max = realm.where(MeshDevice.class).max("deviceId");
        // max is null when there are no devices, and DEVICE_ADDR_BASE is reported instead of 0.
        return max==null? Constants.Mesh.DEVICE_ADDR_BASE : max.intValue();
    }

    public static int maxLessAlarmId(Realm realm, int groupId) {
        ensureRealm(realm);
        RealmResults<AlarmClock> alarmClockRealmResults = realm.where(AlarmClock.class)
                .equalTo("groupId", groupId).findAllSorted("alarmId", Sort.DESCENDING);
        int size = alarmClockRealmResults.size();
        // The search runs downward from 8 through alarmIds sorted in descending order and returns
        // the first value not taken. For ids 8, 7, 5: 8 matches, 7 matches, then 5 differs from
        // the expected 6, so the result is 6. No alarms gives 8, and a full run from 8 to 1 gives
        // 0.
        int tempMax = 8;
        Log.w("alarmData", alarmClockRealmResults.toString());
        if (size == 0) {
            return tempMax;
        } else if (size == 1) {
            AlarmClock alarmClock = alarmClockRealmResults.get(0);
            if (alarmClock.realmGet$alarmId() == tempMax) {
                tempMax -= 1;
            }
            return tempMax;
        } else {
            for (int i = 0; i < size; i++) {
                if (tempMax != alarmClockRealmResults.get(i).realmGet$alarmId()) {
                    break;
                }
                tempMax--;
            }
            return tempMax;
        }
    }

    public static int minLessGroupId(Realm realm) {
        ensureRealm(realm);
        // Group 0 is left out, so numbering starts at 1, and the ascending order lets the scan
        // stop at the first gap.
        RealmResults<MeshGroup> results = realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAllSorted
                ("groupId");
        int size = results.size();
        int tempMin = 1;
        int i;
        if (size == 0) {
            return tempMin;
        } else if (size == 1) {
            MeshGroup group = results.get(0);
            if (group.getGroupId() == tempMin) {
                tempMin += 1;
            }
            return tempMin;
        } else {
            // If the lowest id is not 1, then 1 is free. For ids 1, 2, 4: at i=1 the expected 2
            // matches, and at i=2 the expected 3 finds 4, so 3 is returned.
            if (results.get(0).getGroupId() != tempMin) {
                return tempMin;
            }
            for (i = 1; i < size; i++) {
                tempMin = results.get(i - 1).getGroupId() + 1;
                if (results.get(i).getGroupId() != tempMin) {
                    break;
                }
            }
            // The loop reached the end without a gap, so tempMin holds the last id and the next
            // value up is returned; for example, 1, 2, 3 gives 4.
            if (i == size) {
                tempMin++;
            }
            return tempMin;
        }
    }

    public static int minLessDeviceId(Realm realm) {
        ensureRealm(realm);
        RealmResults<MeshDevice> results = realm.where(MeshDevice.class).findAllSorted("deviceId");
        int size = results.size();
        // Same search as minLessGroupId, but over all devices and starting at 0x8001. For example,
        // 0x8001, 0x8002, 0x8004 yields 0x8003, and any lowest id other than 0x8001 yields 0x8001.
        int tempMin = 0x8001;
        int i;
        if (size == 0) {
            return tempMin;
        } else if (size == 1) {
            MeshDevice device = results.get(0);
            if (device.getDeviceId() == tempMin) {
                tempMin = 0x8002;
            }
            return tempMin;
        } else {
            if (results.get(0).getDeviceId() != tempMin) {
                return tempMin;
            }
            for (i = 1; i < size; i++) {
                tempMin = results.get(i - 1).getDeviceId() + 1;
                if (results.get(i).getDeviceId() != tempMin) {
                    break;
                }
            }
            if (i == size) {
                tempMin++;
            }
            return tempMin;
        }
    }

    public static int minLessAlarmId(Realm realm, int deviceId) {
        ensureRealm(realm);
        // Scoped to one device, so alarms on other devices never block a value. The search starts
        // at 1 as in minLessGroupId; for example, ids 1 and 3 give 2.
        RealmResults<AlarmClock> alarmClockRealmResults = realm.where(AlarmClock.class)
                .equalTo("deviceId", deviceId).findAllSorted("alarmId");
        int size = alarmClockRealmResults.size();
        int tempMin = 1;
        int i;
        if (size == 0) {
            return tempMin;
        } else if (size == 1) {
            AlarmClock alarmClock = alarmClockRealmResults.get(0);
            if (alarmClock.realmGet$alarmId() == tempMin) {
                tempMin += 1;
            }
            return tempMin;
        } else {
            if (alarmClockRealmResults.get(0).realmGet$alarmId() != tempMin) {
                return tempMin;
            }
            for (i = 1; i < size; i++) {
                tempMin = alarmClockRealmResults.get(i - 1).realmGet$alarmId() + 1;
                if (alarmClockRealmResults.get(i).realmGet$alarmId() != tempMin) {
                    break;
                }
            }
            if (i == size) {
                tempMin++;
            }
            return tempMin;
        }
    }

    // Returns the first gap in the sorted sequence starting at min and stepping by increment.
    public static long findMinimumLose(Number[] numbers, long increment, long
            min) {
        // numbers must be sorted in ascending order, and min is reused as the running expected
        // value. For {10, 20, 40} with increment 10 and min 10: the first entry matches, i=1
        // expects 20 and matches, and i=2 expects 30 but finds 40, so the result is 30. {10, 20}
        // has no gap and gives 30.
        if (numbers == null || numbers.length == 0) {
            return min;
        } else if (numbers.length == 1) {
            if (numbers[0].longValue() == min) {
                return min + increment;
            }
            return min;
        } else {
            if (numbers[0].longValue() != min) {
                return min;
            }
            for (int i = 1; i < numbers.length; i++) {
                min = numbers[i - 1].longValue() + increment;
                if (numbers[i].longValue() != min) {
                    return min;
                }
            }

            return min + increment;
        }
    }

    /**
     * A null Realm fails at entry with this message, before any query is built.
     */
    private static void ensureRealm(Realm realm) {
        if (realm == null) {
            throw new NullPointerException("Realm can't be null");
        }
    }

}
