/*
 * Runs CommandQueue against three simulated lights that never acknowledge. Every command still
 * queued when sending starts goes out repeatedly and ends up in failedQueue. MeshAlarmApi calls
 * only queue a command; autoSendAll starts the sender, and the running-over listener fires when it
 * ends. The queue is static, so it is emptied before each test and the listener is cleared after.
 */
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

import java.util.Iterator;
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
    public void queuedAlarmSetsAndDeletesGoOutThreeTimesThenFail() throws InterruptedException {
        SimulatedMesh.Light rgb = SimulatedMesh.lights().get(0);
        SimulatedMesh.Light ww = SimulatedMesh.lights().get(1);
        rig.associate(rgb);
        SimulatedMesh.Light white = SimulatedMesh.lights().get(2);
        rig.associate(ww);
        rig.associate(white);
        final CountDownLatch over = new CountDownLatch(1);
        CommandQueue.setRunningOverListener(new CommandQueue.OnRunningOverListener() {
            @Override
            public void onRunningOver() {
                over.countDown();
            }
        });

        assertEquals(0, MeshAlarmApi.setRepeatClock(rgb.deviceId, 2, 3600, (byte) 0x7F, true, true));
        assertEquals(0, MeshAlarmApi.setRepeatClock(ww.deviceId, 3, 7200, (byte) 0x01, 60, 40, true));
        // Clock ID 9 is refused at once with -1 and nothing is queued, since only two entries fail
        // later.
        assertEquals(-1, MeshAlarmApi.setRepeatClock(rgb.deviceId, 9, 3600, (byte) 0x7F, true, true));
        assertEquals(0, MeshAlarmApi.deleteAlarmClock(white.deviceId, 4, true));
        assertNull(rgb.lastData); // queued, not yet sent
        // one more, withdrawn before any sender has run
        assertEquals(0, MeshAlarmApi.deleteAlarmClock(rgb.deviceId, 5, true));
        // Withdraws rgb's delete for clock 5: the failed rgb entry below is the set for clock 2,
        // and rgb's last data is that set.
        assertTrue(CommandQueue.deleteOne(rgb.deviceId));

        CommandQueue.autoSendAll(100);
        // ww's command is withdrawn after sending has started and so never reaches failedQueue.
        assertTrue(CommandQueue.deleteOne(ww.deviceId));
        // the sender's own pacing is real time (Object.wait), so its end is awaited
        assertTrue(over.await(5, TimeUnit.SECONDS));

        // What is left is rgb's set and white's delete, in the order they were queued.
        assertEquals(2, CommandQueue.failedQueue.size());
        Iterator<CommandQueue.AlarmInfo> failed = CommandQueue.failedQueue.iterator();
        CommandQueue.AlarmInfo set = failed.next();
        assertEquals(rgb.deviceId, set.did);
        // times reads 4 once an entry has been given up.
        assertEquals(4, set.times);
        assertArrayEquals(set.data, rgb.lastData);
        CommandQueue.AlarmInfo delete = failed.next();
        assertEquals(4, delete.times);
        // The delete goes out as 6, command 2, then clock ID 4.
        assertArrayEquals(new byte[]{0x6, 0x2, 4}, white.lastData);
        assertEquals(AlarmData.CMDID_SET, rgb.lastData[1]);
        assertEquals((byte) 0xAA, rgb.lastData[7]);
    }
}
