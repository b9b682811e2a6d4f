/*
 * Checks ResetDevicesExecutor as it works through a queue of MeshDevice entries. Each run uses a
 * 5000 ms timeout per device and 8000 ms for the whole run, with callbacks posted through a
 * main-looper Handler. The test is the ResetCallback: it records each result as "uuidHash reset",
 * counts onComplete calls and copies the devices still left. device() associates a simulated light
 * through the rig and fills in its id and UUID hash. Timing is driven with rig.idle and
 * rig.advance.
 */
package com.tordebex.meshcontroller.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.MeshRig;
import com.tordebex.meshcontroller.db.model.MeshDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResetDevicesExecutorTest implements ResetDevicesExecutor.ResetCallback {
    private MeshRig rig;
    private final List<String> results = new CopyOnWriteArrayList<>();
    private volatile List<MeshDevice> left;
    private volatile int completes;

    @Before
    public void setUp() {
        rig = new MeshRig();
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    private MeshDevice device(SimulatedMesh.Light light) {
        MeshDevice device = new MeshDevice();
        device.setDeviceId(rig.associate(light));
        device.setUuidHash(light.uuidHash);
        return device;
    }

    @Test
    public void resetsTheQueueWithPerDeviceAndTotalTimeouts() {
        SimulatedMesh.Light rgb = SimulatedMesh.lights().get(0);
        SimulatedMesh.Light ww = SimulatedMesh.lights().get(1);
        SimulatedMesh.Light white = SimulatedMesh.lights().get(2);
        Queue<MeshDevice> queue = new LinkedList<>(Arrays.asList(device(rgb), device(ww), device(white)));
        // An unassociated device at the end of the queue; the expectation is that the total
        // timeout ends the run before it is ever tried.
        MeshDevice neverTried = new MeshDevice();
        neverTried.setDeviceId(0x8009);
        queue.add(neverTried);
        // These two lights are out of range, so the stub's resetDevice finds neither of them and
        // neither ever leaves the network.
        ww.inRange = false;
        white.inRange = false;
        // With discovery on, the stub reports a light's adverts as an unassociated light once it
        // has left the network.
        rig.service.setDeviceDiscoveryFilterEnabled(true);

        new ResetDevicesExecutor(queue, rig.controller, new Handler(Looper.getMainLooper()), this, 5000, 8000).start();
        rig.idle();
        assertEquals(Arrays.asList(rgb.uuidHash + " true"), results);
        // A reset light leaves the network, so its device id is back to 0.
        assertEquals(0, rgb.deviceId);

        // After 5000 ms the per-device timeout gives ww a false result, and the run moves on to
        // white.
        rig.advance(5000);
        assertEquals(Arrays.asList(rgb.uuidHash + " true", ww.uuidHash + " false"), results);

        // At 8000 ms in all, white has had only 3000 ms, so it gets no result.
        rig.advance(3000);
        // the total timeout ends the run while white is being reset; only the untried one is left
        assertEquals(2, results.size());
        // The device that was being reset is not among the devices handed back, only the one never
        // tried.
        assertEquals(Arrays.asList(neverTried), left);
        assertTrue(white.deviceId != 0);
    }

    @Test
    public void aRunThatEmptiesTheQueueCompletesOnce() {
        SimulatedMesh.Light rgb = SimulatedMesh.lights().get(0);
        Queue<MeshDevice> queue = new LinkedList<>(Arrays.asList(device(rgb)));
        rig.service.setDeviceDiscoveryFilterEnabled(true);

        new ResetDevicesExecutor(queue, rig.controller, new Handler(Looper.getMainLooper()), this, 5000, 8000).start();
        rig.idle();
        assertEquals(Arrays.asList(rgb.uuidHash + " true"), results);
        assertEquals(1, completes);
        // Moving past the total timeout must not call onComplete a second time after the queue has
        // emptied.
        rig.advance(8000);
        assertEquals(1, completes);
    }

    @Override
    public void onComplete(Queue<MeshDevice> stillNeedResets) {
        completes++;
        left = new ArrayList<>(stillNeedResets);
    }

    @Override
    public void onResetResult(MeshDevice device, boolean reset) {
        results.add(device.getUuidHash() + " " + reset);
    }
}
