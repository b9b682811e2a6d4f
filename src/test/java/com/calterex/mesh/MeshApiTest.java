/*
 * Checks mesh commands against simulated lights. setUp associates the first two lights with
 * MeshRig, and each test sends a command and then reads the lights' fields to see which one it
 * reached. The rig's advance and idle move it on before a result is read, and tearDown ends it
 * after each test.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tordebex.meshcontroller.MeshRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshApiTest {
    private MeshRig rig;
    private SimulatedMesh.Light rgb, ww;

    @Before
    public void setUp() {
        rig = new MeshRig();
        rgb = SimulatedMesh.lights().get(0);
        ww = SimulatedMesh.lights().get(1);
        rig.associate(rgb);
        rig.associate(ww);
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    @Test
    public void attentionReachesTheAddressedLightForItsDuration() {
        new MeshApi().setAttentionStateNoFeedback(ww.deviceId, true, 3000);

        assertTrue(ww.attention);
        assertEquals(3000, ww.attentionMs);
        assertFalse(rgb.attention);
        // After the full 3000 ms the attention state is expected to be off again.
        rig.advance(3000);
        assertFalse(ww.attention);
    }

    @Test
    public void colourTemperatureReachesTheLightsOfAGroup() {
        GroupModelApi.setModelGroupId(rgb.deviceId, 20, 0, 0, 7); // the light model's group 7
        // Lets the group assignment finish before the group is addressed.
        rig.idle();

        assertEquals(0, MeshApi.setColorTemperatureNoFeedback(7, 4000, 100));

        assertEquals(4000, rgb.temperature);
        // ww was never put in group 7, so its temperature stays at the default 0.
        assertEquals(0, ww.temperature);
    }

    @Test
    public void anOutOfRangeTemperatureIsRefusedUnsent() {
        try {
            MeshApi.setColorTemperatureNoFeedback(rgb.deviceId, 70000, 0);
            fail("no range check");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, rgb.temperature);
    }
}
