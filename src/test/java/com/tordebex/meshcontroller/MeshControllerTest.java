/*
 * Drives MeshController through MeshRig over the first three simulated lights. It checks connect
 * and disconnect events, discovery reports with parcelable scan info, and single and batched
 * device resets timed on Robolectric's clock. Each test gets a fresh rig in setUp, which has
 * already connected a bridge, and tearDown ends it. Events are read back from the rig's recorded
 * list by type. Time moves only through rig.advance, so each timeout is reached at a known
 * simulated moment.
 */
package com.tordebex.meshcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calterex.mesh.SimulatedMesh;
import com.tordebex.meshcontroller.events.EventType;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.events.models.Appearance;
import com.tordebex.meshcontroller.events.models.ScanInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshControllerTest {
    private MeshRig rig;
    /**
     * Taken from SimulatedMesh.lights() in list order; tests change their inRange and deviceId
     * state directly.
     */
    private SimulatedMesh.Light rgb, ww, white;

    @Before
    public void setUp() {
        rig = new MeshRig();
        rgb = SimulatedMesh.lights().get(0);
        ww = SimulatedMesh.lights().get(1);
        white = SimulatedMesh.lights().get(2);
    }

    @After
    public void tearDown() throws InterruptedException {
        rig.end();
    }

    @Test
    public void connectingPostsConnectionCountAndDisconnectEndsController() throws InterruptedException {
        List<MeshEvent> connected = rig.events(EventType.EVENT_LE_CONNECTED);
        assertEquals(1, connected.size());
        // The single connection event carries a count of 1 and the bridge's address, which the
        // controller then lists as connected.
        assertEquals(1, connected.get(0).getNumConnections());
        String bridge = connected.get(0).getDeviceAddress();
        assertTrue(rig.controller.getConnectedDevices().contains(bridge));

        rig.end();
        // The disconnect is the last event recorded after rig.end() and brings the count to 0;
        // with the controller ended, MeshController.get() is null.
        MeshEvent disconnected = rig.events.get(rig.events.size() - 1);
        assertEquals(EventType.EVENT_LE_DISCONNECTED, disconnected.getType());
        assertEquals(bridge, disconnected.getDeviceAddress());
        assertEquals(0, disconnected.getNumConnections());
        assertNull(MeshController.get());
    }

    @Test
    public void discoveryWithParcelableScanInfoGivesScanInfoAndAppearance() {
        // Associating one light first lets the test check that an associated light drops out of
        // discovery reports.
        rig.associate(ww);
        // Both settings are made before idle(), so the scan that idle() lets run uses them.
        rig.controller.setParcelableScanInfo(true);
        rig.controller.getMeshService().setDeviceDiscoveryFilterEnabled(true);
        rig.idle();

        List<MeshEvent> found = rig.events(EventType.EVENT_DEVICE_DISCOVERED);
        assertEquals(2, found.size()); // the associated light is no longer reported
        // With ww associated, the two reports are for rgb and then white, in that order.
        ScanInfo info = found.get(0).getParcelableScanInfo();
        assertEquals(rgb.uuid.toString(), info.uuid);
        assertEquals(rgb.uuidHash, info.uuidHash);
        assertEquals(rgb.rssi, info.rssi);
        assertEquals(rgb.ttl, info.ttl);
        assertEquals(white.uuidHash, found.get(1).getParcelableScanInfo().uuidHash);

        Appearance appearance = rig.events(EventType.EVENT_DEVICE_APPEARANCE).get(0).getParcelableAppearance();
        assertEquals("RGB Light", appearance.getShortName());
        assertEquals(rgb.uuidHash, appearance.getUuidHash());
    }

    @Test
    public void resetDeviceReportsTrueWhenTheLightReappears() {
        int id = rig.associate(rgb);
        // The first reset is accepted; a second request for the same device while the first is
        // pending gives false.
        assertTrue(rig.controller.resetDevice(MeshController.getMeshDeviceInfo(rgb.uuidHash, id)));
        assertFalse(rig.controller.resetDevice(MeshController.getMeshDeviceInfo(rgb.uuidHash, id)));
        // One simulated second lets the reset run and the light advertise again.
        rig.advance(1000);

        List<MeshEvent> reset = rig.events(EventType.EVENT_RESET_DEVICE);
        assertEquals(1, reset.size());
        assertEquals(id, reset.get(0).getDeviceId());
        assertTrue(reset.get(0).getResetDeviceResult());
        // The reset clears the simulated light's device id to 0.
        assertEquals(0, rgb.deviceId);
        // the matching advert was taken as the reset's result, not posted as a discovery
        for (MeshEvent found : rig.events(EventType.EVENT_DEVICE_DISCOVERED)) {
            assertNotEquals(rgb.uuidHash, found.getUuidHash31());
        }
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void resetDevicesFailsTimedOutAndStillQueuedDevices() {
        int rgbId = rig.associate(rgb);
        int wwId = rig.associate(ww);
        int whiteId = rig.associate(white);
        ww.inRange = false;
        white.inRange = false;

        List devices = new ArrayList(); // the info class is private to MeshController
        devices.add(MeshController.getMeshDeviceInfo(ww.uuidHash, wwId));
        devices.add(MeshController.getMeshDeviceInfo(rgb.uuidHash, rgbId));
        devices.add(MeshController.getMeshDeviceInfo(white.uuidHash, whiteId));
        // Devices are reset in list order, and the last argument limits the whole batch to 10400
        // ms; ww and white are out of range, so they cannot advertise again.
        rig.controller.resetDevices(devices, 10400);
        // At 9.9 s nothing has finished, because ww's own 10 s timeout has not yet run out.
        rig.advance(9900);
        assertTrue(rig.events(EventType.EVENT_RESET_DEVICE).isEmpty());
        rig.advance(700);

        // ww timed out after 10 s; at 10.4 s, before rgb's next advert, the batch limit failed the
        // queued white light, while rgb, being reset then, gets no event
        List<MeshEvent> reset = rig.events(EventType.EVENT_RESET_DEVICE);
        assertEquals(2, reset.size());
        assertEquals(wwId, reset.get(0).getDeviceId());
        assertFalse(reset.get(0).getResetDeviceResult());
        assertEquals(whiteId, reset.get(1).getDeviceId());
        assertFalse(reset.get(1).getResetDeviceResult());
        assertEquals(0, rgb.deviceId);
        // The white light was never reset, so it keeps its id, while rgb's reset did reach the
        // light.
        assertEquals(whiteId, white.deviceId);
        // Once the batch has ended, a new reset request is accepted again.
        assertTrue(rig.controller.resetDevice(MeshController.getMeshDeviceInfo(ww.uuidHash, wwId)));
    }
}
