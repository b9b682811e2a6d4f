package com.tordebex.blelight.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandQueueTest {
    private MeshRig rig;

    @Before
    public void setUp() {
        rig = new MeshRig();
        CommandQueue.deleteAll();
    }

    @After
    public void tearDown() throws InterruptedException {
        CommandQueue.setRunningOverListener(null);
        rig.end();
    }

    @Test
    public void queuedAlarmSendsGoOutThreeTimesThenFail() throws InterruptedException {
        SimulatedMesh.Light rgb = SimulatedMesh.lights().get(0);
        SimulatedMesh.Light ww = SimulatedMesh.lights().get(1);
        rig.associate(rgb);
        rig.associate(ww);
        final CountDownLatch over = new CountDownLatch(1);
        CommandQueue.setRunningOverListener(new CommandQueue.OnRunningOverListener() {
            @Override
            public void onRunningOver() {
                over.countDown();
            }
        });

        assertEquals(0, MeshAlarmApi.setRepeatClock(rgb.deviceId, 2, 3600, (byte) 0x7F, true, true));
        assertEquals(0, MeshAlarmApi.setRepeatClock(ww.deviceId, 3, 7200, (byte) 0x01, 60, 40, true));
        assertEquals(-1, MeshAlarmApi.setRepeatClock(rgb.deviceId, 9, 3600, (byte) 0x7F, true, true));
        assertNull(rgb.lastData); // queued, not yet sent

        CommandQueue.autoSendAll(100);
        assertTrue(CommandQueue.deleteOne(ww.deviceId));
        // the sender's own pacing is real time (Object.wait), so its end is awaited
        assertTrue(over.await(5, TimeUnit.SECONDS));

        assertEquals(1, CommandQueue.failedQueue.size());
        CommandQueue.AlarmInfo failed = CommandQueue.failedQueue.iterator().next();
        assertEquals(rgb.deviceId, failed.did);
        assertEquals(4, failed.times);
        assertArrayEquals(failed.data.getData(), rgb.lastData);
        assertEquals(AlarmData.CMDID_SET, rgb.lastData[1]);
        assertEquals((byte) 0xAA, rgb.lastData[7]);
    }
}
