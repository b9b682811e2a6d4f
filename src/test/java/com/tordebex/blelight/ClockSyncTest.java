/*
 * Checks the app's answer when a simulated light sends block data. A {6, 44} block gets an 8-byte
 * reply that carries the phone's weekday bit and the time of day, while the other blocks shown get
 * no reply at all. Setup associates the second simulated light so the app can address it, and
 * teardown shuts the app down through AppHost.
 */
package com.tordebex.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.MeshController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** A light that asks for the time (block data ending in 44) gets the phone's clock. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {
    private ActivityController<MainActivity> main;
    private SimulatedMesh.Light light;

    @Before
    public void start() {
        main = AppHost.startMain();
        light = SimulatedMesh.lights().get(1);
        // Association gives the light a device id on the mesh; without one the app would have no
        // address to send the reply to.
        MeshController.get().getMeshService().associateDevice(light.uuidHash, 0, false);
        AppHost.idle();
    }

    @After
    public void end() throws InterruptedException {
        AppHost.end(main);
    }

    @Test
    public void aLightAskingTheTimeGetsTheClock() {
        light.sendBlockData(new byte[]{6, 44});
        AppHost.idle();
        // now is read after the reply was sent, so the clock may already have crossed a 15-second
        // boundary, and the quarters check below allows the reply to be one step behind.
        Calendar now = Calendar.getInstance();

        byte[] sync = light.lastData;
        assertEquals(8, sync.length);
        assertEquals(6, sync[0]);
        assertEquals(0x2D, sync[1]);
        assertEquals((byte) 0xFF, sync[2]);
        // Shift binds looser than minus, so this is 1 << (day - 1): Sunday (1) gives 1 and
        // Saturday (7) gives 64.
        assertEquals(1 << now.get(Calendar.DAY_OF_WEEK) - 1, sync[3]);
        // Bytes 4 and 5 are little-endian; at 10:30:00 the day's 37800 seconds divide by 15 to
        // 2520.
        int quarters = (sync[4] & 0xFF) | (sync[5] & 0xFF) << 8;
        int expected = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) / 15;
        assertTrue(quarters + " vs " + expected, expected - quarters >= 0 && expected - quarters <= 1);
        assertTrue(((sync[6] & 0xFF) | (sync[7] & 0xFF) << 8) < 15000);
    }

    @Test
    public void otherBlocksAreNoTimeRequest() {
        light.sendBlockData(new byte[]{6, 45});
        // Neither block gets an answer, so lastData stays null.
        light.sendBlockData(new byte[]{6, 1, 44});
        AppHost.idle();
        assertNull(light.lastData);
    }
}
