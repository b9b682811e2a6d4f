/*
 * Runs AssociationExecutor over MeshRig's controller and records every callback it makes. One test
 * checks a successful association; the other checks a timeout on an unknown uuid hash followed by
 * a second hash that still completes. The test class is itself the AssociationCallback. The rig
 * runs a controller thread besides the main looper, so the records use CopyOnWriteArrayList and a
 * volatile flag.
 */
package com.tordebex.meshcontroller.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.MeshRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssociationExecutorTest implements AssociationExecutor.AssociationCallback {
    private MeshRig rig;
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<Integer> succeeded = new CopyOnWriteArrayList<>();
    private final List<AssociationExecutor.AssociationInfo> infos = new CopyOnWriteArrayList<>();
    private final List<Integer> failed = new CopyOnWriteArrayList<>();
    /**
     * Set by onOver, which the executor calls once it has finished.
     */
    private volatile boolean over;

    @Before
    public void setUp() {
        rig = new MeshRig();
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    @Test
    public void associatesALightAndReportsItsDeviceIdAndModels() {
        SimulatedMesh.Light white = SimulatedMesh.lights().get(2);
        // The simulated service hands out 0x8005 as the next device id, which is checked below.
        rig.service.setNextDeviceId(0x8005);

        new AssociationExecutor(rig.controller, this, white.uuidHash).start();
        rig.idle();

        // Progress arrives as 25, 50, 75 and 99, in that order, before success.
        assertEquals(Arrays.asList(25, 50, 75, 99), progress);
        assertEquals(Arrays.asList(white.uuidHash), succeeded);
        assertEquals(0x8005, infos.get(0).getDeviceId());
        assertEquals(white.modelLow, infos.get(0).getModelLow());
        assertEquals(0x8005, white.deviceId);
        assertTrue(failed.isEmpty());
        assertTrue(over);
    }

    @Test
    public void anUnknownHashFailsOnTimeoutAndTheNextOneStillRuns() {
        SimulatedMesh.Light rgb = SimulatedMesh.lights().get(0);

        // Hashes are tried one after the other; 12345 matches no simulated light.
        new AssociationExecutor(rig.controller, this, 12345, rgb.uuidHash).start();
        // At 3.9 s the unknown hash has not failed yet, and by 4.1 s it has, so its timeout falls
        // in between.
        rig.advance(3900);
        assertTrue(failed.isEmpty());
        rig.advance(200);

        assertEquals(Arrays.asList(12345), failed);
        assertEquals(Arrays.asList(rgb.uuidHash), succeeded);
        // The second hash still completes and receives device id 0x8001.
        assertEquals(0x8001, rgb.deviceId);
        assertTrue(over);
    }

    @Override
    public void onAssociating(int uuidHash, int progress) {
        this.progress.add(progress);
    }

    @Override
    public void onSuccess(int uuidHash, AssociationExecutor.AssociationInfo info) {
        succeeded.add(uuidHash);
        infos.add(info);
    }

    @Override
    public void onFailed(int uuidHash) {
        failed.add(uuidHash);
    }

    @Override
    public void onOver() {
        over = true;
    }
}
