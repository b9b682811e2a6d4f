// Stand-in for the mesh library's ConfigModelApi.
package com.calterex.mesh;

import android.os.Bundle;

/**
 * Configuration messages to one light, carried by MeshService over the lights of SimulatedMesh.
 */
public class ConfigModelApi {

    public enum DeviceInfo {
        MODEL_LOW
    }

    /** The light answers what 210 with the information asked for; no answer gives what 201. */
    public static void getInfo(int deviceId, DeviceInfo info) {
        MeshService service = MeshService.current;
        if (service == null) {
            return;
        }
        SimulatedMesh.Light light = service.device(deviceId);
        if (light == null) {
            service.timeout(MeshService.MESSAGE_CONFIG_DEVICE_INFO, deviceId, service.nextRequestId());
        } else {
            Bundle data = new Bundle();
            data.putInt("DEVICEID", deviceId);
            data.putByte("DEVICEINFO", (byte) info.ordinal());
            data.putLong("DEVICEINFORMATION", light.modelLow);
            service.post(MeshService.MESSAGE_CONFIG_DEVICE_INFO, data);
        }
    }

    /** The light leaves the network and advertises as an unassociated light again. */
    public static void resetDevice(int deviceId) {
        MeshService service = MeshService.current;
        SimulatedMesh.Light light = service == null ? null : service.device(deviceId);
        if (light != null) {
            light.leaveNetwork();
        }
    }
}
