/*
 * Checks which groups MeshDB.setup seeds into its Realm for each configuration: a null config,
 * default groups on with a replacement list, and default groups off. Group 0, All Lights, is
 * seeded in every case shown, and a list entry with id 0 does not replace it. groups() reads the
 * stored groups into a TreeMap sorted by id, so the expected strings compare in id order. tearDown
 * closes MeshDB's shared Realm.
 */
package com.tordebex.meshcontroller.db;

import android.app.Application;
import android.content.Context;

import com.tordebex.meshcontroller.R;
import com.tordebex.meshcontroller.db.model.MeshGroup;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeMap;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MeshDB.closeRealm();
    }

    private static TreeMap<Integer, String> groups() {
        TreeMap<Integer, String> groups = new TreeMap<>();
        // A separate Realm is opened and closed here, leaving the shared one from getRealm()
        // untouched.
        Realm realm = MeshDB.newRealm();
        for (MeshGroup group : realm.where(MeshGroup.class).findAll()) {
            groups.put(group.getGroupId(), group.getName());
        }
        realm.close();
        return groups;
    }

    @Test
    public void appSetupSeedsAllLightsOnlyAndOnce() {
        // As App.onCreate sets it up: defaults on, an empty replacement list.
        MeshDB.setup(context, new MeshDB.MeshDBConfig(true, new ArrayList<MeshGroup>()));
        Realm realm = MeshDB.getRealm();
        MeshGroup all = realm.where(MeshGroup.class).equalTo("groupId", 0).findFirst();
        realm.beginTransaction();
        all.setName("Renamed");
        realm.commitTransaction();
        // Only group 0 is stored: with an empty replacement list, no other groups are seeded.
        assertEquals("{0=Renamed}", groups().toString());

        // A second setup opens the same file: the seeding does not run again.
        MeshDB.setup(context, new MeshDB.MeshDBConfig(true, new ArrayList<MeshGroup>()));
        assertEquals("{0=Renamed}", groups().toString());
    }

    @Test
    public void noConfigSeedsTheDefaultGroupsFile() throws Exception {
        MeshDB.setup(context, null);
        TreeMap<Integer, String> expected = new TreeMap<>();
        // The expected names come from the default_groups raw resource, read whole through the \A
        // delimiter, plus group 0.
        JSONArray defaults = new JSONArray(new Scanner(context.getResources()
                .openRawResource(R.raw.default_groups)).useDelimiter("\\A").next());
        for (int i = 0; i < defaults.length(); i++) {
            expected.put(defaults.getJSONObject(i).getInt("groupId"), defaults.getJSONObject(i).getString("name"));
        }
        expected.put(0, "All Lights");
        assertEquals(expected, groups());
    }

    @Test
    public void replacementGroupsAreSeededAndAllLightsKeepsKeyZero() {
        MeshDB.setup(context, new MeshDB.MeshDBConfig(true,
                Arrays.asList(new MeshGroup(0, "Zero"), new MeshGroup(3, "Kitchen"))));
        // The entry with id 0 named Zero does not overwrite All Lights, while Kitchen is added
        // under id 3.
        assertEquals("{0=All Lights, 3=Kitchen}", groups().toString());
    }

    @Test
    public void withoutDefaultGroupsOnlyAllLightsIsSeeded() {
        MeshDB.setup(context, new MeshDB.MeshDBConfig(false, null));
        // With default groups off and no list, only All Lights is stored.
        assertEquals("{0=All Lights}", groups().toString());
    }
}
