/*
 * Drives MainActivity against the simulated mesh through AppHost. The tests cover the first-start
 * seed and pass-phrase prompt, adding, renaming and deleting groups and devices, the target picked
 * by a tap, switching lights, the actions refused in slave mode, deleting shared data, the
 * settings list and the back key. Most tests store Realm records or preferences before startMain
 * so the activity loads them at creation. The helpers read the device list by measuring and laying
 * it out by hand and drive the shown dialogs through ShadowDialog. Each test ends the app so the
 * next one finds no controller left running.
 */
package com.tordebex.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.mesh.SimulatedMesh;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.adapters.ExFlexibleAdapter;
import com.tordebex.blelight.atys.ChangePasswordActivity;
import com.tordebex.blelight.utils.AlgorithmUtils;
import com.tordebex.blelight.utils.XML;
import com.tordebex.iosui.dialog.IosDialog;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.MeshSettings;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The id the mesh service hands the first light it associates (last device id 0x8000, plus one). */
    private static final int LAMP = 0x8001;

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        // App.SLAVE is static and outlives the test, so it is cleared here before the next test
        // starts.
        App.SLAVE = false;
        if (main != null) {
            AppHost.end(main);
        }
    }

    @Test
    public void firstStartSeedsSettingsAndListThenConnectsAndAsksForAPassPhrase() throws Exception {
        // The settings are read before any activity exists, so they were seeded when the app
        // object started.
        MeshSettings stored = MeshSettings.fromJson(XML.pref().getString(App.KEY_APP_MESH_SETTINGS, ""));
        // random, not worked out from the adapter's address
        assertTrue(stored.getPassPhrase().matches("[0-9a-f]{16}"));
        assertNotEquals(AlgorithmUtils.stringToMd5_16(ShadowBtAdapter.ADDRESS), stored.getPassPhrase());
        assertEquals(stored.getPassPhrase(), App.getAppMeshSettings().getPassPhrase());
        List<MeshGroup> groups = MeshDB.getRealm().where(MeshGroup.class).findAll();
        assertEquals(1, groups.size());
        // The only group at first start is the seeded one, with id 0.
        assertEquals(0, groups.get(0).getGroupId());

        AppHost.bindMeshService();
        main = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = main.get();
        TextView status = activity.findViewById(R.id.ivStatus);
        // Right after create, before the service connects, the status shows the connecting text.
        assertEquals(activity.getString(R.string.connecting), status.getText().toString());
        main.start().postCreate(null).resume().visible();
        AppHost.idle();

        // Once connected the status text is cleared and only the connected icon remains.
        assertEquals("", status.getText().toString());
        assertEquals(R.drawable.ic_bluetooth_connected,
                shadowOf(status.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        assertEquals("All lights", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Add", "Add group", "Add light", "All lights", "Ungrouped"), titles());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // No pass phrase is stored yet, so connecting opens the password screen.
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aStoredPassPhraseOpensNoPasswordScreenOnConnecting() throws Exception {
        // With the flag set before start, connecting must open no password screen.
        XML.edit().putBoolean(App.CONSTS.HAS_PASS_PHRASE, true).apply();
        main = AppHost.startMain();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void addGroupStoresItWithTheNextIdBeforeUngrouped() throws Exception {
        main = AppHost.startMain();
        addGroup("Kitchen");
        MeshGroup kitchen = MeshDB.getRealm().where(MeshGroup.class).equalTo("groupId", 1).findFirst();
        assertEquals("Kitchen", kitchen.getName());
        assertEquals(Arrays.asList("Add", "Add group", "Add light", "All lights", "Kitchen", "Ungrouped"), titles());
        ExFlexibleAdapter<?> adapter = (ExFlexibleAdapter<?>) list().getAdapter();
        // The group added from the drawer shows up in the adapter under type 4.
        assertEquals("Kitchen", adapter.getAllGroupItemWithoutFirst(4).getFirst().getTitle());
        // no group of the type asked for
        assertTrue(adapter.getAllGroupItemWithoutFirst(9).isEmpty());
    }

    @Test
    public void aDialogShowsAgainAfterItWasDismissed() throws Exception {
        main = AppHost.startMain();
        IosDialog dialog = new IosDialog(main.get()).setMessage("again");
        dialog.show();
        dialog.getDialog().dismiss();
        dialog.show();
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void anEmptyGroupNameAddsNothingAndTheStoredLastIdIsContinued() throws Exception {
        // The stored last group id is 6, so the next group must get 7 and the stored id must move
        // to 7.
        XML.edit().putInt(App.KEY_LAST_GROUP, 6).apply();
        main = AppHost.startMain();
        addGroup("");
        // The count of one is the seeded group; the empty name stored nothing.
        assertEquals(1, MeshDB.getRealm().where(MeshGroup.class).count());
        assertEquals(Arrays.asList("Add", "Add group", "Add light", "All lights", "Ungrouped"), titles());
        addGroup("Hall");
        assertEquals("Hall", MeshDB.getRealm().where(MeshGroup.class).equalTo("groupId", 7).findFirst().getName());
        assertEquals(7, XML.pref().getInt(App.KEY_LAST_GROUP, 0));
    }

    @Test
    public void tappingADeviceOrAGroupMakesItTheTarget() throws Exception {
        store(new MeshGroup(3, "Kitchen"));
        storeLamp();
        main = AppHost.startMain();
        MainActivity activity = main.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The effects tab is checked first so the device tap can be seen switching it back to RGB.
        drawer.openDrawer(GravityCompat.START, false);
        ((CompoundButton) activity.findViewById(R.id.rbEffects)).setChecked(true);

        click("Lamp", R.id.tvContent);
        // The tap closes the drawer, and its slide only finishes once settle moves it on.
        settle(drawer);
        assertEquals(LAMP, MainActivity.getTargetDeviceId());
        assertEquals("Lamp", toolbar.getTitle());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(((CompoundButton) activity.findViewById(R.id.rbRgb)).isChecked());

        click("Kitchen", R.id.tvContent);
        assertEquals(3, MainActivity.getTargetDeviceId());
        assertEquals("Kitchen", toolbar.getTitle());
        click("All lights", R.id.tvContent);
        // The All lights row makes target 0, while a device row gives the device id and a group
        // row the group id.
        assertEquals(0, MainActivity.getTargetDeviceId());
    }

    @Test
    public void aDeviceRowAndTheAllLightsRowSwitchTheLight() throws Exception {
        storeLamp();
        main = AppHost.startMain();
        // The light has to join the mesh first so the switch commands reach it under LAMP.
        SimulatedMesh.Light light = associateLamp();

        click("Lamp", R.id.ivSwitch);
        assertTrue(light.power);
        click("Lamp", R.id.ivSwitch);
        assertFalse(light.power);
        click("All lights", R.id.ivSwitch);
        assertTrue(light.power);
        click("All lights", R.id.ivSwitch);
        assertFalse(light.power);
    }

    @Test
    public void renameADeviceAndAGroupThenDeleteTheGroup() throws Exception {
        store(new MeshGroup(3, "Kitchen"));
        storeLamp();
        main = AppHost.startMain();
        Realm realm = MeshDB.getRealm();

        click("Lamp", R.id.ivEdit);
        // On a device's edit menu, entry 0 renames it; on a group's, entry 1 deletes it.
        pickItem(0);
        confirm("Desk");
        assertEquals("Desk", realm.where(MeshDevice.class).equalTo("deviceId", LAMP).findFirst().getName());
        assertTrue(titles().contains("Desk"));

        click("Kitchen", R.id.ivEdit);
        pickItem(0);
        confirm("Cellar");
        assertEquals("Cellar", realm.where(MeshGroup.class).equalTo("groupId", 3).findFirst().getName());
        assertTrue(titles().contains("Cellar"));

        click("Cellar", R.id.ivEdit);
        pickItem(1);
        AppHost.idle();
        assertNull(realm.where(MeshGroup.class).equalTo("groupId", 3).findFirst());
        assertFalse(titles().contains("Cellar"));
    }

    @Test
    public void anEmptyNameKeepsTheDeviceAndGroupNames() throws Exception {
        store(new MeshGroup(3, "Kitchen"));
        storeLamp();
        main = AppHost.startMain();
        click("Lamp", R.id.ivEdit);
        pickItem(0);
        // An empty name is confirmed for both, and both records keep their old names.
        confirm("");
        click("Kitchen", R.id.ivEdit);
        pickItem(0);
        confirm("");
        Realm realm = MeshDB.getRealm();
        assertEquals("Lamp", realm.where(MeshDevice.class).equalTo("deviceId", LAMP).findFirst().getName());
        assertEquals("Kitchen", realm.where(MeshGroup.class).equalTo("groupId", 3).findFirst().getName());
    }

    @Test
    public void slaveModeRefusesGroupDeviceAlarmAndExportActions() throws Exception {
        App.SLAVE = true;
        storeLamp();
        main = AppHost.startMain();
        MainActivity activity = main.get();
        // This drains the password screen's start so the final null check only sees what the
        // refused actions might start.
        shadowOf(activity).getNextStartedActivity();
        String refused = activity.getString(R.string.shared_data_not_support_this_opeartion);

        click("Add group", R.id.tvContent);
        assertRefused(refused);
        click("Add light", R.id.tvContent);
        assertRefused(refused);
        click("Lamp", R.id.ivEdit);
        pickItem(1);
        assertRefused(refused);
        click("Lamp", R.id.ivEdit);
        pickItem(2);
        assertRefused(refused);
        activity.findViewById(R.id.ivSettings).performClick();
        pickItem(1);
        assertRefused(refused);
        activity.findViewById(R.id.ivSettings).performClick();
        pickItem(5);
        assertRefused(refused);
        ((CompoundButton) activity.findViewById(R.id.rbEffects)).setChecked(true);
        AppHost.idle();
        shadowOf(activity).clickMenuItem(R.id.add_clock);
        assertRefused(refused);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // One device and one group, the lamp and the seeded group, show that no refused action
        // changed the database.
        assertEquals(1, MeshDB.getRealm().where(MeshDevice.class).count());
        assertEquals(1, MeshDB.getRealm().where(MeshGroup.class).count());
    }

    @Test
    public void deleteSharedDataClearsDevicesGroupsAndAlarmsAndLeavesSlaveMode() throws Exception {
        App.SLAVE = true;
        XML.edit().putBoolean(App.KEY_IS_SLAVE, true).apply();
        store(new MeshGroup(3, "Kitchen"));
        storeLamp();
        store(new AlarmClock(LAMP, "Wake", false, 1, new byte[8]));
        main = AppHost.startMain();
        MainActivity activity = main.get();
        click("Lamp", R.id.tvContent);

        activity.findViewById(R.id.ivSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ListView entries = settings.findViewById(R.id.lvItems);
        // In slave mode the settings list has seven entries, and entry 3 deletes the shared data;
        // in normal mode the same position opens the instructions.
        assertEquals(7, entries.getAdapter().getCount());
        assertEquals(activity.getString(R.string.delete_share_data), entries.getAdapter().getItem(3));
        pickItem(3);

        Realm realm = MeshDB.getRealm();
        assertEquals(0, realm.where(MeshDevice.class).count());
        assertEquals(0, realm.where(AlarmClock.class).count());
        // Devices and alarms are all gone, while one group stays and Kitchen's row disappears.
        assertEquals(1, realm.where(MeshGroup.class).count());
        assertFalse(App.SLAVE);
        assertFalse(XML.pref().getBoolean(App.KEY_IS_SLAVE, true));
        assertEquals(Arrays.asList("Add", "Add group", "Add light", "All lights", "Ungrouped"), titles());
        // The lamp was the target before, and after the delete the title falls back to All lights.
        assertEquals("All lights", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void settingsInstructionsOpensTheInstructionsAddress() throws Exception {
        main = AppHost.startMain();
        MainActivity activity = main.get();
        // The password screen's start is drained so the next intent read is the one from the
        // settings entry.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.ivSettings).performClick();
        pickItem(3);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.url_instruction), view.getDataString());
    }

    @Test
    public void backClosesTheDrawerThenHintsThenLeavesWithinTwoSeconds() throws Exception {
        main = AppHost.startMain();
        MainActivity activity = main.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer and shows no toast.
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        AppHost.idle();
        assertEquals(activity.getString(R.string.t_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNotNull(MeshController.get());

        // No time passes between the second and third presses, so the third falls inside the two
        // seconds and ends both the controller and the activity.
        activity.onBackPressed();
        AppHost.idle();
        assertNull(MeshController.get());
        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    private static void store(final io.realm.RealmObject object) {
        MeshDBHelper.copyToRealmOrUpdate(MeshDB.getRealm(), object);
    }

    /** A light's record as association leaves it, before the app starts. */
    private static void storeLamp() {
        // The stored record already holds LAMP, the id the light gets when associateLamp runs.
        store(new MeshDevice(LAMP, "Lamp", 4, 0, 0, 0));
    }

    /** Joins the first simulated light to the network; it takes LAMP, the id the stored record has. */
    private static SimulatedMesh.Light associateLamp() {
        SimulatedMesh.Light light = SimulatedMesh.lights().get(0);
        MeshController.get().getMeshService().associateDevice(light.uuidHash, 0, false);
        AppHost.idle();
        // The id matching LAMP ties the simulated light to the stored record.
        assertEquals(LAMP, light.deviceId);
        return light;
    }

    /** Robolectric draws no frames, so the drawer's slide is moved on as drawing would. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 5; i++) {
            AppHost.advance(100);
            // computeScroll moves the drawer's slide on after each 100 ms step of the clock, as a
            // drawn frame would.
            drawer.computeScroll();
        }
    }

    private RecyclerView list() {
        RecyclerView list = main.get().findViewById(R.id.rvDevices);
        // The list is measured and laid out at 480 by 2000 so its rows exist as child views;
        // without a layout pass a RecyclerView has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only rows laid out within the 2000 px height are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvContent)).getText().toString());
        }
        return titles;
    }

    /** Clicks a view of the first row with this title. */
    private void click(String title, int viewId) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvContent)).getText().toString())) {
                row.findViewById(viewId).performClick();
                AppHost.idle();
                return;
            }
        }
        // A missing row fails with the titles that were there, to show what the list held.
        throw new AssertionError("no row " + title + " in " + titles());
    }

    private void addGroup(String name) {
        click("Add group", R.id.tvContent);
        confirm(name);
    }

    /** Types into the shown edit dialog and confirms it. */
    static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
    }

    /** Picks an entry of the shown list dialog. */
    public static void pickItem(int position) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
        // A null view is passed, so the click reaches the list's item listener with the position
        // alone.
        items.performItemClick(null, position, position);
        AppHost.idle();
    }

    private static void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A refused action must leave no dialog showing, and the toast is reset so the next check
        // cannot pass on this one.
        assertFalse(dialog != null && dialog.isShowing());
        ShadowToast.reset();
    }
}
