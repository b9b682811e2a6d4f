/*
 * Drives the Add device screen through the simulated mesh and checks the stored MeshDevice records
 * and MainActivity's drawer lists. Each test starts MainActivity with AppHost, opens the screen
 * from the drawer, taps rows and moves the clock so scanning and association can run on both
 * threads. The static helpers find rows by the text they show in a RecyclerView, and
 * DeviceEditTest reuses them.
 */
package com.tordebex.blelight.atys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.blelight.AppHost;
import com.tordebex.blelight.MainActivity;
import com.tordebex.blelight.R;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.model.MeshDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's Add device screen associates simulated lights; its helpers serve DeviceEditTest. */
@RunWith(RobolectricTestRunner.class)
public class AssociationActivityTest {

    /**
     * Set only once startMain returns, so a test that fails earlier leaves nothing for end() to
     * close.
     */
    private ActivityController<MainActivity> main;

    /**
     * Disconnects the mesh and destroys MainActivity after each test, so the next test gets a new
     * controller.
     */
    @After
    public void end() throws Exception {
        if (main != null) {
            AppHost.end(main);
        }
    }

    @Test
    public void addsTappedLightsNamedByTypeAndListsThemInAllLightsAndUngrouped() {
        // The lights must be heard before the list is read, which openAddDevice does by advancing
        // the clock 1500 ms.
        main = AppHost.startMain();
        ActivityController<AssociationActivity> aty = openAddDevice(main);
        // TTL first (the strongest light is heard through another, so it comes last), then RSSI
        assertEquals(Arrays.asList("RGB Light", "WW Light", "W Light"), texts(aty.get(), R.id.rssi));

        // names, types and the SimulatedMesh lights are paired by index, so index 0 expects the
        // RGB name format and type 4.
        int[] names = {R.string.format_light_name_rgb, R.string.format_light_name_ww, R.string.format_light_name_w};
        int[] types = {4, 2, 1};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SimulatedMesh.Light light = SimulatedMesh.lights().get(i);
            // After each tap, idle() runs the association on both threads before its record is
            // read from Realm.
            row(aty.get(), R.id.rssi, light.shortName).findViewById(R.id.connect).performClick();
            AppHost.idle();
            MeshDevice device = MeshDB.getRealm().where(MeshDevice.class).equalTo("deviceId", light.deviceId).findFirst();
            // The stored name is the format string filled with the light's deviceId.
            expected.add(main.get().getString(names[i], light.deviceId));
            assertEquals(expected.get(i), device.getName());
            assertEquals(types[i], device.getType());
            assertEquals(light.modelLow, device.getModelLow());
            assertEquals(light.uuidHash, device.getUuidHash());
        }
        // Only the last toast can be checked; it is the success message from the third
        // association.
        assertEquals(main.get().getString(R.string.association_success), ShadowToast.getTextOfLatestToast());
        // Associated lights leave the scan list, so after all three no row is left.
        assertEquals(0, texts(aty.get(), R.id.rssi).size());

        // The result goes back to MainActivity, whose drawer must then list the three new lights
        // in tapping order.
        returnTo(main, aty);
        assertEquals(expected, under(main.get(), main.get().getString(R.string.all_lights)));
        assertEquals(expected, under(main.get(), main.get().getString(R.string.ungrouped)));
    }

    @Test
    public void lightGoneBeforeTapFailsAndAddsNothing() {
        main = AppHost.startMain();
        ActivityController<AssociationActivity> aty = openAddDevice(main);
        SimulatedMesh.Light light = SimulatedMesh.lights().get(0);
        // Going out of range before the tap makes the association fail.
        light.inRange = false;
        row(aty.get(), R.id.rssi, light.shortName).findViewById(R.id.connect).performClick();
        // heard again while it is being associated: not listed again until the attempt ends
        light.inRange = true;
        // At 1500 ms the light is heard again, but only the two other lights are listed while its
        // attempt runs.
        AppHost.advance(1500);
        assertEquals(2, texts(aty.get(), R.id.rssi).size());
        // A further 3000 ms lets the attempt end with a failure toast.
        AppHost.advance(3000);

        assertEquals(main.get().getString(R.string.association_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MeshDB.getRealm().where(MeshDevice.class).count());
        aty.get().onBackPressed();
        // Back after a failure gives RESULT_CANCELED with no result Intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(aty.get()).getResultCode());
        assertNull(shadowOf(aty.get()).getResultIntent());
        aty.pause().stop().destroy();
    }

    /** Taps the drawer's Add device row and lets the lights in range be heard. */
    public static ActivityController<AssociationActivity> openAddDevice(ActivityController<MainActivity> main) {
        // Looks for the drawer row that shows add_device in tvContent and clicks that text view,
        // not the whole row.
        row(main.get(), R.id.tvContent, main.get().getString(R.string.add_device))
                .findViewById(R.id.tvContent).performClick();
        ActivityController<AssociationActivity> aty = AppHost.startedBy(main.get(), AssociationActivity.class);
        // Gives the screen 1500 ms of clock to hear the lights in range.
        AppHost.advance(1500);
        return aty;
    }

    /** Leaves the screen with back, and hands its result to MainActivity as Android does. */
    public static void returnTo(ActivityController<MainActivity> main, ActivityController<AssociationActivity> aty) {
        aty.get().onBackPressed();
        // Robolectric does not pass results between activities itself, so the screen's result code
        // and Intent are handed to MainActivity here.
        shadowOf(main.get()).receiveResult(aty.getIntent(), shadowOf(aty.get()).getResultCode(),
                shadowOf(aty.get()).getResultIntent());
        aty.pause().stop().destroy();
        AppHost.idle();
    }

    /** Taps the drawer's header row, then gives the texts of the rows under it. */
    public static List<String> under(MainActivity activity, String header) {
        row(activity, R.id.tvContent, header).performClick();
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        List<String> rows = new ArrayList<>();
        boolean in = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            String text = ((TextView) child.findViewById(R.id.tvContent)).getText().toString();
            // A row whose view type is the expandable_item layout is a header; `in` stays true
            // only from the named header up to the next header.
            if (list.getChildViewHolder(child).getItemViewType() == R.layout.expandable_item) {
                in = text.equals(header);
            } else if (in) {
                rows.add(text);
            }
        }
        return rows;
    }

    /** The texts of the rows' text views textId in the activity's list rvDevices. */
    public static List<String> texts(Activity activity, int textId) {
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // A row without that view gives null, so the positions still match getChildAt.
            texts.add(view == null ? null : view.getText().toString());
        }
        return texts;
    }

    /** The row of the activity's list rvDevices whose text view textId shows text. */
    public static View row(Activity activity, int textId, String text) {
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        // The message lists what the rows show, so a failure shows the names that were found.
        throw new AssertionError(text + " not listed in " + texts(activity, textId));
    }
}
