/*
 * Tests MeshDBHelper's searches for free and highest ids among stored groups, devices and alarms,
 * and its gap search findMinimumLose. It also tests the helper's write and delete methods against
 * a Realm from MeshDB that is seeded with only the All Lights group. The helpers groups(),
 * devices() and alarms() each replace the stored set in one transaction, so the ids listed, in any
 * order, become the whole set under test. setUp opens one Realm that every call uses, and tearDown
 * closes it.
 */
package com.tordebex.meshcontroller.db;

import android.app.Application;

import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshDBHelperTest {
    /**
     * Opened per test from MeshDB and passed to every helper under test.
     */
    private Realm realm;

    @Before
    public void setUp() {
        MeshDB.setup(RuntimeEnvironment.getApplication(), new MeshDB.MeshDBConfig(false, null));
        realm = MeshDB.newRealm();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private void groups(int... ids) {
        realm.beginTransaction();
        // Group 0 is kept, so every group search below also sees it.
        realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll().deleteAllFromRealm();
        for (int id : ids) {
            realm.copyToRealmOrUpdate(new MeshGroup(id, "g" + id));
        }
        realm.commitTransaction();
    }

    private void devices(int... ids) {
        realm.beginTransaction();
        // Devices and alarms are wiped entirely, unlike groups.
        realm.delete(MeshDevice.class);
        for (int id : ids) {
            realm.copyToRealmOrUpdate(new MeshDevice(id, "d" + id, 0, id, 0, 0));
        }
        realm.commitTransaction();
    }

    private void alarms(int deviceId, int... alarmIds) {
        realm.beginTransaction();
        realm.delete(AlarmClock.class);
        for (int alarmId : alarmIds) {
            realm.copyToRealmOrUpdate(new AlarmClock(deviceId, "a", false, alarmId, new byte[3]));
        }
        realm.commitTransaction();
    }

    @Test
    public void groupIdSearches() {
        // Only "All Lights" (group 0) is stored.
        assertEquals(0, MeshDBHelper.maxGroupId(realm));
        // With only 0 stored, the smallest free group id is 1.
        assertEquals(1, MeshDBHelper.minLessGroupId(realm));
        groups(1);
        assertEquals(2, MeshDBHelper.minLessGroupId(realm));
        groups(2);
        // Stored ids {0, 2} leave 1 free, so the search fills gaps before going past the highest
        // id.
        assertEquals(1, MeshDBHelper.minLessGroupId(realm));
        groups(2, 3);
        assertEquals(1, MeshDBHelper.minLessGroupId(realm));
        groups(4, 1, 2);
        // Stored ids 0, 1, 2 and 4: the first gap is 3 and the highest id is 4.
        assertEquals(3, MeshDBHelper.minLessGroupId(realm));
        assertEquals(4, MeshDBHelper.maxGroupId(realm));
        groups(3, 1, 2);
        // With 0 to 3 all filled, the id after the end, 4, is returned.
        assertEquals(4, MeshDBHelper.minLessGroupId(realm));
    }

    @Test
    public void deviceIdSearches() {
        // Device ids sit above 0x8000: with none stored, max reports 0x8000 and the first free id
        // is 0x8001.
        assertEquals(0x8000, MeshDBHelper.maxDeviceId(realm));
        assertEquals(0x8001, MeshDBHelper.minLessDeviceId(realm));
        devices(0x8001);
        assertEquals(0x8002, MeshDBHelper.minLessDeviceId(realm));
        devices(0x8002, 0x8003);
        assertEquals(0x8001, MeshDBHelper.minLessDeviceId(realm));
        devices(0x8003, 0x8001);
        // {0x8001, 0x8003} leaves 0x8002 free, and the highest is 0x8003.
        assertEquals(0x8002, MeshDBHelper.minLessDeviceId(realm));
        assertEquals(0x8003, MeshDBHelper.maxDeviceId(realm));
        devices(0x8001, 0x8002);
        assertEquals(0x8003, MeshDBHelper.minLessDeviceId(realm));
    }

    @Test
    public void alarmIdSearches() {
        // minLessAlarmId counts up per device; maxLessAlarmId counts down from 8 per group.
        assertEquals(1, MeshDBHelper.minLessAlarmId(realm, 0x8001));
        assertEquals(8, MeshDBHelper.maxLessAlarmId(realm, 2));
        alarms(0x8001, 4, 1, 2);
        // Alarms 1, 2 and 4 on device 0x8001 leave 3 free; another device's alarms are not
        // counted.
        assertEquals(3, MeshDBHelper.minLessAlarmId(realm, 0x8001));
        assertEquals(1, MeshDBHelper.minLessAlarmId(realm, 0x8002));
        alarms(0x8001, 2);
        assertEquals(1, MeshDBHelper.minLessAlarmId(realm, 0x8001));
        alarms(2, 8);
        // Group 2 holding alarm 8 moves the downward search to 7, while holding only 3 leaves 8
        // free.
        assertEquals(7, MeshDBHelper.maxLessAlarmId(realm, 2));
        alarms(2, 3);
        assertEquals(8, MeshDBHelper.maxLessAlarmId(realm, 2));
        alarms(2, 5, 8, 7);
        // With 5, 7 and 8 held, counting down from 8 finds 6 first; group 3 holds nothing, so it
        // gets 8.
        assertEquals(6, MeshDBHelper.maxLessAlarmId(realm, 2));
        assertEquals(8, MeshDBHelper.maxLessAlarmId(realm, 3));
        alarms(2, 1, 2, 3, 4, 5, 6, 7, 8);
        // All of 1 to 8 held gives 0, meaning no id is free.
        assertEquals(0, MeshDBHelper.maxLessAlarmId(realm, 2));
    }

    @Test
    public void findMinimumLoseGapsAndEnds() {
        // With a null or empty array, the start value itself, here 5, comes back.
        assertEquals(5, MeshDBHelper.findMinimumLose(null, 2, 5));
        assertEquals(5, MeshDBHelper.findMinimumLose(new Number[0], 2, 5));
        // Candidates run from the start in steps of the second argument: {0} with step 2 from 0
        // gives 2, while {2} gives 0 because 0 is free.
        assertEquals(2, MeshDBHelper.findMinimumLose(new Number[]{0}, 2, 0));
        assertEquals(0, MeshDBHelper.findMinimumLose(new Number[]{2}, 2, 0));
        assertEquals(0, MeshDBHelper.findMinimumLose(new Number[]{2, 4}, 2, 0));
        // For {0, 2, 6}, 0 and 2 are held, so 4 is the first free value; {0, 2, 4} has no gap and
        // gives 6, one step past the end.
        assertEquals(4, MeshDBHelper.findMinimumLose(new Number[]{0, 2, 6}, 2, 0));
        assertEquals(6, MeshDBHelper.findMinimumLose(new Number[]{0, 2, 4}, 2, 0));
    }

    @Test
    public void copyToRealmOrUpdateUpdatesTheStoredObjectByKey() {
        MeshDevice device = new MeshDevice(0x8001, "Lamp", 0, 7, 0, 0);
        assertTrue(MeshDBHelper.copyToRealmOrUpdate(realm, device));
        MeshDevice stored = realm.where(MeshDevice.class).equalTo("deviceId", 0x8001).findFirst();
        // A newly stored device has an empty groups list.
        assertTrue(stored.getGroups().isEmpty());

        MeshDevice renamed = new MeshDevice(0x8001, "Desk", 4, 7, 0, 0);
        assertTrue(MeshDBHelper.copyToRealmOrUpdate(realm, renamed));
        assertEquals(1, realm.where(MeshDevice.class).count());
        // The second write updates the same managed object by its deviceId key instead of adding a
        // row, so the earlier reference sees the new name and group count.
        assertSame(stored, realm.where(MeshDevice.class).findFirst());
        assertEquals("Desk", stored.getName());
        assertEquals(4, stored.getNumGroups());

        // A refused object (its required name is null) cancels the transaction: nothing changes.
        assertFalse(MeshDBHelper.copyToRealmOrUpdate(realm, new MeshDevice(0x8001, null, 1, 7, 0, 0)));
        assertEquals("Desk", stored.getName());
        // A later write with a new key still succeeds and adds a second device.
        assertTrue(MeshDBHelper.copyToRealmOrUpdate(realm, new MeshDevice(0x8002, "Next", 0, 8, 0, 0)));
        assertEquals(2, realm.where(MeshDevice.class).count());
    }

    @Test
    public void inflateAllLeavesTheRealmOpen() {
        groups(1, 2);
        // The two added groups plus All Lights give 3.
        assertEquals(3, MeshDBHelper.inflateAll(realm, new ArrayList<MeshGroup>(), MeshGroup.class).size());
        // The caller's Realm, which holds the objects, is still usable.
        assertEquals(3, realm.where(MeshGroup.class).count());
    }

    @Test
    public void deletingADeviceLeavesNoGroupHoldingIt() {
        devices(0x8001, 0x8002);
        groups(1, 2);
        // Linked both ways, as MainActivity does when a device joins groups.
        realm.beginTransaction();
        MeshDevice device = realm.where(MeshDevice.class).equalTo("deviceId", 0x8001).findFirst();
        MeshDevice other = realm.where(MeshDevice.class).equalTo("deviceId", 0x8002).findFirst();
        // Group 0 is skipped, so the device joins groups 1 and 2, and each group holds both
        // devices.
        for (MeshGroup group : realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll()) {
            group.getDevices().add(device);
            group.getDevices().add(other);
            device.getGroups().add(group);
        }
        realm.commitTransaction();

        // Deleting the device also removes it from every group list that held it, leaving only the
        // other device.
        assertTrue(MeshDBHelper.deleteFromRealm(realm, device));
        // The managed reference becomes invalid once its object is deleted.
        assertFalse(device.isValid());
        assertEquals(1, realm.where(MeshDevice.class).count());
        for (MeshGroup group : realm.where(MeshGroup.class).notEqualTo("groupId", 0).findAll()) {
            assertEquals(new RealmList<>(other), group.getDevices());
        }
        // A deleted object cannot be deleted again.
        assertFalse(MeshDBHelper.deleteFromRealm(realm, device));
        assertEquals(1, realm.where(MeshDevice.class).count());
    }
}
