/*
 * Drives a device row's menu on MainActivity against the simulated mesh. Entry 1 opens a
 * multi-choice list of groups; confirming it writes the chosen group ids into the light for each
 * model in App.NEED_GROUP_MODEL, stores the links on both sides in Realm and moves the row under
 * its groups. Entry 2 deletes the device: the light is reset, then its record, rows and alarms go.
 * If the light stays silent past the reset timeout, a dialog offers to remove it locally. Each
 * test adds its light through the Add device screen, and teardown ends the app only if one was
 * started.
 */
package com.tordebex.blelight;

import static com.tordebex.blelight.atys.AssociationActivityTest.row;
import static com.tordebex.blelight.atys.AssociationActivityTest.texts;
import static com.tordebex.blelight.atys.AssociationActivityTest.under;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.calterex.mesh.SimulatedMesh;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.blelight.atys.AssociationActivity;
import com.tordebex.blelight.atys.AssociationActivityTest;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A device's row menu puts it into groups and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {

    private ActivityController<MainActivity> main;

    @After
    public void end() throws Exception {
        // Some tests store groups before the activity exists, and main stays null if one fails
        // before starting it.
        if (main != null) {
            AppHost.end(main);
        }
    }

    @Test
    public void groupChoiceSetsTheLightsGroupsStoresAndMovesTheDevice() {
        // The groups are stored before startMain so the activity lists them from its first load.
        for (int id = 1; id <= 5; id++) {
            group(id);
        }
        main = AppHost.startMain();
        SimulatedMesh.Light light = addLight();
        MeshDevice device = device(light);
        // Opening the group choice sets the light's attention flag, and confirming the choice
        // clears it again.
        menu(device.getName(), 1);
        assertTrue(light.attention);

        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = choice.getListView();
        // All five rows are tapped, but the choice takes at most four.
        for (int i = 0; i < 5; i++) {
            rows.getChildAt(i).performClick();
        }
        // at most four: the fifth stays unchecked
        assertFalse(((CheckedTextView) rows.getChildAt(4)).isChecked());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertFalse(light.attention);
        for (int model : App.NEED_GROUP_MODEL) {
            // The light holds four group slots per model, and the four chosen ids fill them in row
            // order.
            assertArrayEquals(new int[]{1, 2, 3, 4}, light.groups(model));
        }
        List<Integer> ids = new ArrayList<>();
        for (MeshGroup group : device.getGroups()) {
            ids.add(group.getGroupId());
            // Each group also lists the device back, so the link is kept on both sides.
            assertTrue(group.getDevices().contains(device));
        }
        assertEquals(Arrays.asList(1, 2, 3, 4), ids);
        assertEquals(Collections.singletonList(device.getName()), under(main.get(), "G1"));
        assertEquals(Collections.singletonList(device.getName()), under(main.get(), "G4"));
        assertEquals(0, under(main.get(), "G5").size());
        assertEquals(0, under(main.get(), main.get().getString(R.string.ungrouped)).size());
    }

    @Test
    public void unchangedChoiceSaysNoChange() {
        group(1);
        main = AppHost.startMain();
        SimulatedMesh.Light light = addLight();
        // With no rows given, choose() opens the choice and confirms it untouched.
        choose(device(light).getName());

        assertEquals(main.get().getString(R.string.no_change_made), ShadowToast.getTextOfLatestToast());
        assertTrue(device(light).getGroups().isEmpty());

        // Tapping row 0 joins the single group, so the next confirm without taps is again a
        // no-change case and must toast the same text.
        choose(device(light).getName(), 0);
        assertEquals(1, device(light).getGroups().size());
        // The toast is cleared first so the last check cannot pass on the earlier toast.
        ShadowToast.reset();
        choose(device(light).getName());
        assertEquals(main.get().getString(R.string.no_change_made), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupAddedInTheRunIsRenamedChosenAndDeleted() throws Exception {
        main = AppHost.startMain();
        // The group added here gets id 1, since the group seeded at first start has id 0.
        row(main.get(), R.id.tvContent, main.get().getString(R.string.add_group)).findViewById(R.id.tvContent).performClick();
        AppHost.idle();
        MainActivityTest.confirm("Kitchen");
        SimulatedMesh.Light light = addLight();
        String name = device(light).getName();
        // On a group's row, menu entry 0 renames it; entry 1 deletes it.
        menu("Kitchen", 0);
        MainActivityTest.confirm("Cellar");
        assertEquals("Cellar", MeshDB.getRealm().where(MeshGroup.class).equalTo("groupId", 1).findFirst().getName());

        choose(name, 0);
        // Only the first of the four group slots is filled; the rest stay 0.
        assertArrayEquals(new int[]{1, 0, 0, 0}, light.groups(App.NEED_GROUP_MODEL[0]));
        menu(name, 1);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the choice shows the stored group already checked.
        assertTrue(((CheckedTextView) choice.getListView().getChildAt(0)).isChecked());
        choice.dismiss();

        menu("Cellar", 1);
        AppHost.end(main);
        // The app is restarted so the checks read the group list after a fresh load from Realm.
        main = AppHost.startMain();
        assertEquals(0, MeshDB.getRealm().where(MeshGroup.class).equalTo("groupId", 1).count());
        assertFalse(texts(main.get(), R.id.tvContent).contains("Cellar"));
    }

    @Test
    public void deleteResetsTheLightThenDropsItsRowsRecordAndAlarms() {
        main = AppHost.startMain();
        SimulatedMesh.Light light = addLight();
        int id = light.deviceId;
        String name = device(light).getName();
        alarms(id);
        menu(name, 2);
        // 1500 ms lets the reset command reach the light and its answer come back before the
        // checks.
        AppHost.advance(1500);

        // The reset light drops its device id to 0.
        assertEquals(0, light.deviceId);
        assertEquals(main.get().getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertGone(id, name);
    }

    @Test
    public void deleteOfASilentLightOffersToRemoveItLocally() {
        main = AppHost.startMain();
        SimulatedMesh.Light light = addLight();
        int id = light.deviceId;
        String name = device(light).getName();
        alarms(id);
        // Out of range, the light neither takes the reset nor answers it.
        light.inRange = false;
        menu(name, 2);
        // 500 ms short of the reset timeout the row is still there; the extra 1000 ms below carry
        // the wait past the timeout.
        AppHost.advance(MeshController.RESET_DEVICE_TIMEOUT - 500);
        assertTrue(texts(main.get(), R.id.tvContent).contains(name));
        AppHost.advance(1000);

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(shown(ask, main.get().getString(R.string.format_remove_device, name)).isShown());
        shown(ask, main.get().getString(android.R.string.ok)).performClick();
        AppHost.idle();
        // A local removal sends nothing, so the light keeps its id while the app forgets it.
        assertEquals(id, light.deviceId);
        assertGone(id, name);
    }

    /** The one view of the dialog that shows text. */
    private static View shown(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the text, so a match in two views fails instead of picking
        // one.
        assertEquals(1, views.size());
        return views.get(0);
    }

    /** Stores an alarm of the device and one of another. */
    private static void alarms(int deviceId) {
        MeshDBHelper.copyToRealmOrUpdate(MeshDB.getRealm(), new AlarmClock(deviceId, "a", false, 1, new byte[3]));
        // The second alarm belongs to the next device id and must survive the delete; assertGone
        // counts it.
        MeshDBHelper.copyToRealmOrUpdate(MeshDB.getRealm(), new AlarmClock(deviceId + 1, "b", false, 1, new byte[3]));
    }

    private void assertGone(int deviceId, String name) {
        assertFalse(texts(main.get(), R.id.tvContent).contains(name));
        assertEquals(0, under(main.get(), main.get().getString(R.string.ungrouped)).size());
        assertEquals(0, MeshDB.getRealm().where(MeshDevice.class).count());
        // Only the deleted device's alarm is dropped; the other device's alarm keeps the total at
        // one.
        assertEquals(0, MeshDB.getRealm().where(AlarmClock.class).equalTo("deviceId", deviceId).count());
        assertEquals(1, MeshDB.getRealm().where(AlarmClock.class).count());
    }

    private static void group(int id) {
        MeshGroup group = new MeshGroup(id, "G" + id);
        // Type 4 is the type under which MainActivityTest finds a group added from the drawer in
        // the adapter.
        group.setType(4);
        MeshDBHelper.copyToRealmOrUpdate(MeshDB.getRealm(), group);
    }

    /** Adds the first light in range through the drawer's Add device screen, then shows All lights. */
    private SimulatedMesh.Light addLight() {
        ActivityController<AssociationActivity> aty = AssociationActivityTest.openAddDevice(main);
        SimulatedMesh.Light light = SimulatedMesh.lights().get(0);
        row(aty.get(), R.id.rssi, light.shortName).findViewById(R.id.connect).performClick();
        AppHost.idle();
        AssociationActivityTest.returnTo(main, aty);
        // under() opens the All lights section so the device's row is laid out for the later
        // lookups.
        under(main.get(), main.get().getString(R.string.all_lights));
        return light;
    }

    private static MeshDevice device(SimulatedMesh.Light light) {
        // The record is found again by the light's current id, so after a reset (id 0) this yields
        // no record.
        return MeshDB.getRealm().where(MeshDevice.class).equalTo("deviceId", light.deviceId).findFirst();
    }

    /** Opens the row menu of the device named name and picks the entry at position. */
    private void menu(String name, int position) {
        row(main.get(), R.id.tvContent, name).findViewById(R.id.ivEdit).performClick();
        AppHost.idle();
        // The menu's list comes from the iosui library's layout, so its id is taken from that R
        // class.
        ListView items = ShadowDialog.getLatestDialog().findViewById(com.tordebex.iosui.R.id.lvItems);
        // The row's own child view is passed so the click goes through the same path as a real
        // tap.
        items.performItemClick(items.getChildAt(position), position, position);
        AppHost.idle();
    }

    /** Opens the device's group choice, taps the rows at the given positions and confirms. */
    private void choose(String name, int... rows) {
        menu(name, 1);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) {
            choice.getListView().getChildAt(row).performClick();
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }
}
