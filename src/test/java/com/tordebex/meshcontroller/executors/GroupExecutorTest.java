/*
 * Checks GroupExecutor against a simulated light that the rig has associated. The test is its own
 * GroupingCallback: modelLimit and onResult add labelled entries to calls in arrival order, and
 * onOver sets over. Each test may first put an old group into one of the light's slots. It then
 * starts an executor on a queue of Arguments and idles the rig so the mesh exchanges finish.
 * Finally it checks the callback sequence, the group limits and the light's slots per model.
 */
package com.tordebex.meshcontroller.executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.MeshRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupExecutorTest implements GroupExecutor.GroupingCallback {
    /**
     * Model numbers handed to the executor and to the simulated mesh; the tests expect the light
     * to report four group slots for each of them.
     */
    private static final int POWER = 19, LIGHT = 20, SWITCH = 21;

    private MeshRig rig;
    private SimulatedMesh.Light rgb;
    /**
     * Written in the callbacks and read in the assertions; the concurrent list and volatile fields
     * keep those writes visible if the callbacks run on another thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile boolean over;
    /**
     * The Arguments' group limits as seen at the modelLimit call; it stays null when the arguments
     * held none.
     */
    private volatile int[] limits;

    @Before
    public void setUp() {
        rig = new MeshRig();
        rgb = SimulatedMesh.lights().get(0);
        rig.associate(rgb);
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    private void run(GroupExecutor.Arguments... arguments) {
        // The varargs are copied into a LinkedList because the executor takes a queue of work.
        new GroupExecutor(new LinkedList<>(Arrays.asList(arguments)), rig.controller, this).start();
        rig.idle();
    }

    @Test
    public void withoutLimitsReadsThemAndClearsTheOtherSlots() {
        // Puts group 9 in slot 3 of the light model (instance 0). The assertions below then expect
        // that slot to be back at 0, since the executor clears every slot past the groups it
        // writes.
        GroupModelApi.setModelGroupId(rgb.deviceId, LIGHT, 3, 0, 9); // an old group
        rig.idle();
        GroupExecutor.Arguments args = new GroupExecutor.Arguments(rgb.deviceId,
                new int[]{DataModelApi.MODEL_NUMBER, POWER, LIGHT}, new int[]{1, 2}, 0, true, null);

        run(args);

        assertEquals(Arrays.asList("limit true", "result true"), calls);
        // No limits were given, so one limit per model is read from the light: four each. The
        // groups {1, 2} fill slots 0 and 1 of every model, and slots 2 and 3 become 0.
        assertArrayEquals(new int[]{4, 4, 4}, args.getGroupLimits());
        for (int model : new int[]{DataModelApi.MODEL_NUMBER, POWER, LIGHT}) {
            assertArrayEquals(new int[]{1, 2, 0, 0}, rgb.groups(model));
        }
        assertTrue(over);
    }

    @Test
    public void withGivenLimitsWritesOnlyThatManySlots() {
        GroupModelApi.setModelGroupId(rgb.deviceId, SWITCH, 1, 0, 9);
        rig.idle();

        // With a given limit of one slot for SWITCH, only slot 0 is written (3). Group 4 is
        // dropped and the old 9 in slot 1 stays, so the expected slots are {3, 9, 0, 0}.
        // modelLimit reports false here.
        run(new GroupExecutor.Arguments(rgb.deviceId, new int[]{SWITCH}, new int[]{3, 4}, 0, false, new int[]{1}));

        assertEquals(Arrays.asList("limit false", "result true"), calls);
        assertArrayEquals(new int[]{3, 9, 0, 0}, rgb.groups(SWITCH));
        assertTrue(over);
    }

    @Test
    public void aLightThatNeverAnswersFailsAfterTheTimeouts() {
        // An out-of-range light is left out by the stub's reached(), so each request gets only the
        // stub's delayed timeout message (what 201).
        rgb.inRange = false;

        run(new GroupExecutor.Arguments(rgb.deviceId, new int[]{POWER}, new int[]{1}, 0, true, null));
        // Moves the clock past those delayed timeouts so that both callbacks fire with false.
        rig.advance(8100);

        assertEquals(Arrays.asList("limit false", "result false"), calls);
        assertTrue(over);
    }

    @Test
    public void aModelWithoutSlotsIsSkipped() {
        // Model 30 gets 0 slots from the light, so its limit is 0 and nothing is written for it;
        // POWER gets 4, and only its slot 0 takes group 5.
        run(new GroupExecutor.Arguments(rgb.deviceId, new int[]{30, POWER}, new int[]{5}));

        assertEquals(Arrays.asList("limit true", "result true"), calls);
        assertArrayEquals(new int[]{0, 4}, limits);
        assertArrayEquals(new int[]{5, 0, 0, 0}, rgb.groups(POWER));
    }

    @Test
    public void nothingToAssignFailsWithNoLimits() {
        // An empty model list reports both callbacks with false and leaves the group limits null.
        run(new GroupExecutor.Arguments(rgb.deviceId, new int[0], new int[]{1}));

        assertEquals(Arrays.asList("limit false", "result false"), calls);
        assertNull(limits);
    }

    @Override
    public void modelLimit(GroupExecutor.Arguments args, boolean success) {
        limits = args.getGroupLimits();
        calls.add("limit " + success);
    }

    @Override
    public void onResult(GroupExecutor.Arguments args, boolean success) {
        calls.add("result " + success);
    }

    @Override
    public void onOver() {
        over = true;
    }
}
