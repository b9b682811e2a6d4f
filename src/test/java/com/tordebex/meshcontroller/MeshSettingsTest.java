/*
 * Tests MeshSettings' JSON round trip, its refusal of JSON that lacks a field, and the two
 * listening flags packed into listeningMode. Settings start from getDefault(). The round trip is
 * compared through toString() output.
 */
package com.tordebex.meshcontroller;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshSettingsTest {

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        MeshSettings settings = MeshSettings.getDefault();
        settings.setId(7);
        settings.setLastDeviceId(0x8005);
        settings.setPassPhrase("secret");
        settings.setListeningMode(1);
        settings.setRetryCount(5);
        settings.setRetryInterval(250);
        settings.setTtl(9);

        // Every field is set away from its default first, so a field lost in toJson or fromJson
        // shows up as a mismatch.
        MeshSettings back = MeshSettings.fromJson(settings.toJson().toString());
        assertEquals(settings.toString(), back.toString());
    }

    @Test
    public void jsonWithoutAKeyIsRefused() throws Exception {
        JSONObject json = MeshSettings.getDefault().toJson();
        // Dropping one key makes fromJson throw rather than fill in a default.
        json.remove("ttl");
        assertThrows(JSONException.class, () -> MeshSettings.fromJson(json.toString()));

        MeshSettings noPass = MeshSettings.getDefault();
        // With a null pass phrase, the JSON that toJson writes is refused by fromJson as well.
        noPass.setPassPhrase(null);
        assertThrows(JSONException.class, () -> MeshSettings.fromJson(noPass.toJson().toString()));
    }

    @Test
    public void listeningModeBits() {
        // Defaults have both flags on, which is listeningMode 3.
        MeshSettings settings = MeshSettings.getDefault();
        assertTrue(settings.isEnableMeshPacketNotifications());
        assertTrue(settings.isEnableMeshPacketScanning());

        settings.setEnableMeshPacketNotifications(false);
        // Notifications are the 1 bit and scanning the 2 bit: clearing notifications from 3 leaves
        // 2.
        assertEquals(2, settings.getListeningMode());
        assertFalse(settings.isEnableMeshPacketNotifications());
        assertTrue(settings.isEnableMeshPacketScanning());

        settings.setEnableMeshPacketScanning(false);
        // With both cleared the mode is 0; setting notifications alone gives 1, and adding
        // scanning gives 3.
        assertEquals(0, settings.getListeningMode());
        settings.setEnableMeshPacketNotifications(true);
        assertEquals(1, settings.getListeningMode());
        settings.setEnableMeshPacketScanning(true);
        assertEquals(3, settings.getListeningMode());
    }
}
