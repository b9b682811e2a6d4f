/*
 * Tests the two executors that set one alarm record on several lights, with the test class itself
 * as the listener. results collects ok or failed with the device ID in callback order, okClockId
 * keeps the clock ID of the last success, and over marks onOver. Each light gets the same record
 * with its own clock ID in byte 2, taken from a device-to-clock-ID map. rig.advance moves the
 * executors' timeouts forward, and a light answers by sending block data.
 */
package com.tordebex.blelight.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.SparseIntArray;

import com.calterex.mesh.SimulatedMesh;
import com.calterex.mesh.clock.AlarmClock;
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

/** Both alarm-setting executors; the lights' replies are block data sent by the lights. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetClockExecutorTest implements SetClockExecutor.OnSetClockListener {
    private MeshRig rig;
    private SimulatedMesh.Light rgb, ww, white;
    private AlarmData alarm;
    private final List<String> results = new CopyOnWriteArrayList<>();
    private volatile boolean over;
    private byte okClockId;

    @Before
    public void setUp() {
        rig = new MeshRig();
        rgb = SimulatedMesh.lights().get(0);
        ww = SimulatedMesh.lights().get(1);
        white = SimulatedMesh.lights().get(2);
        rig.associate(rgb);
        rig.associate(ww);
        rig.associate(white);
        alarm = new AlarmData();
        alarm.setTime(7 * 3600);
        // A 07:00 alarm repeating on all seven days.
        alarm.setRepeatMode((byte) 0x7F);
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    /**
     * Reads the arguments as device ID and clock ID pairs; an odd count throws on the missing
     * clock ID.
     */
    private SparseIntArray clockIds(int... deviceAndClockIds) {
        SparseIntArray ids = new SparseIntArray();
        for (int i = 0; i < deviceAndClockIds.length; i += 2) {
            ids.put(deviceAndClockIds[i], deviceAndClockIds[i + 1]);
        }
        return ids;
    }

    @Test
    public void setsDeviceByDeviceWithOneRetryBeforeFailing() {
        AlarmClock clock = new AlarmClock(rgb.deviceId, "wake", false, 0, alarm.getData());
        // Devices are served in list order, and byte 2 comes from the map, not from the
        // AlarmClock's alarm ID of 0.
        new SetClockExecutor(new LinkedList<>(Arrays.asList(rgb.deviceId, ww.deviceId)), clock, rig.controller,
                this, clockIds(rgb.deviceId, 3, ww.deviceId, 5)).start();
        rig.idle();
        assertEquals(3, rgb.lastData[2]);
        // ww waits until rgb has answered.
        assertEquals(null, ww.lastData);

        rgb.sendBlockData(new byte[]{6, AlarmData.BLOCK_CMDID_RETURN_SET, 3});
        rig.idle();
        assertEquals(Arrays.asList("ok " + rgb.deviceId), results);
        // rgb's acknowledgement for clock 3 moves the executor on to ww with clock 5.
        assertEquals(5, ww.lastData[2]);

        // a late second acknowledgement from rgb leaves ww's timeout running
        rgb.sendBlockData(new byte[]{6, AlarmData.BLOCK_CMDID_RETURN_SET, 3});
        rig.idle();
        ww.lastData = null;
        // 3000 ms of silence causes one resend; another 3000 ms fails ww, after which the executor
        // reports over.
        rig.advance(3000);
        assertNotNull(ww.lastData); // the one resend
        rig.advance(3000);
        assertEquals(Arrays.asList("ok " + rgb.deviceId, "failed " + ww.deviceId), results);
        assertTrue(over);
    }

    @Test
    public void executorIISendsAllAtOnceAndFailsWhoRefusesOrIsSilent() {
        // 5000 ms is a single wait shared by all the lights.
        new SetClockExecutorII(rig.controller, clockIds(rgb.deviceId, 2, ww.deviceId, 4, white.deviceId, 6),
                5000, alarm, this).start();
        rig.idle();
        byte[] sent = alarm.getData();
        // Byte 2 is the only difference between what each light gets and the record.
        sent[2] = 4;
        assertArrayEquals(sent, ww.lastData);
        assertEquals(2, rgb.lastData[2]);
        assertEquals(6, white.lastData[2]);

        rgb.sendBlockData(new byte[]{6, AlarmData.BLOCK_CMDID_RETURN_SET, 2});
        // An explicit refusal fails ww at once, without waiting for the timeout.
        ww.sendBlockData(new byte[]{6, AlarmData.BLOCK_CMDID_RETURN_SET, AlarmData.RETURN_FAILED});
        rig.idle();
        assertEquals(Arrays.asList("ok " + rgb.deviceId, "failed " + ww.deviceId), results);
        assertEquals(2, okClockId); // rgb's own clock ID, not the last one sent

        // white never answered, so it fails when the 5000 ms run out, and the executor is then
        // over.
        rig.advance(5000);
        assertEquals(Arrays.asList("ok " + rgb.deviceId, "failed " + ww.deviceId, "failed " + white.deviceId), results);
        assertTrue(over);
    }

    @Override
    public void onSuccess(int did, AlarmData data) {
        results.add("ok " + did);
        okClockId = data.getAlarmClockId();
    }

    @Override
    public void onFailed(int did) {
        results.add("failed " + did);
    }

    @Override
    public void onOver() {
        over = true;
    }
}
