/*
 * Checks how MeshExecutor, a thread with its own looper, paces what it sends to one target light.
 * A burst of colour changes is held back for the resend interval, and only the last colour goes
 * out. Brightness and temperature requests then go out one per interval, in the order they were
 * made. Each test moves the main clock and runs the executor's looper before it reads the
 * simulated light's state.
 */
package com.tordebex.meshcontroller.executors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.MeshRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshExecutorTest {
    private MeshRig rig;
    private MeshExecutor executor;
    private SimulatedMesh.Light rgb;

    @Before
    public void setUp() {
        rig = new MeshRig();
        rgb = SimulatedMesh.lights().get(0);
        rig.associate(rgb);
        executor = new MeshExecutor();
        executor.start();
        executor.setTarget(rgb.deviceId);
    }

    @After
    public void tearDown() throws InterruptedException {
        executor.shutdown();
        rig.end();
    }

    /** Moves the clock on and lets the executor's own looper run what is due. */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        // The executor's looper is found among all loopers by comparing its thread with the
        // executor, since the test holds no direct reference to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == executor) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void aBurstOfColoursSendsOnlyTheLastAfterTheResendInterval() {
        executor.sendColor(Color.RED);
        executor.sendColor(Color.GREEN);
        executor.sendColor(Color.rgb(10, 20, 200));
        // At 299 ms none of the three colours has been sent, so blue is still 0.
        advance(299);
        assertEquals(0, rgb.blue);

        // At 300 ms only the last colour arrives (10, 20, 200), at full level 255.
        advance(1);
        assertEquals(10, rgb.red);
        assertEquals(20, rgb.green);
        assertEquals(200, rgb.blue);
        assertEquals(255, rgb.level);
    }

    @Test
    public void levelAndTemperatureGoOutOnePerInterval() {
        executor.sendLightBrightness((byte) 40);
        executor.sendLightTemperature(3000);
        // The brightness request goes out in the first interval; the temperature request is still
        // waiting.
        advance(300);
        assertEquals(40, rgb.level);
        assertEquals(0, rgb.temperature);

        // The temperature goes out in the second interval, at 600 ms in all.
        advance(300);
        assertEquals(3000, rgb.temperature);
    }
}
