// Stand-in for the mesh library's DataModelApi.
package com.calterex.mesh;

import android.os.Bundle;

/**
 * Hands a block of data to the lights the id names (a device id, a group of their data model, or 0
 * for all), which keep it as their last data.
 */
public class DataModelApi {

    public static final int MODEL_NUMBER = 24;

    /**
     * Returns the request id. Acknowledged, each light that took it answers what 213 with its
     * DEVICEID and the MESHREQUESTID; when none did, what 201.
     */
    public static int sendData(int id, byte[] data, boolean acknowledged) {
        MeshService service = MeshService.current;
        if (service == null) {
            return 0;
        }
        int requestId = service.nextRequestId();
        boolean taken = false;
        for (SimulatedMesh.Light light : service.reached(id, MODEL_NUMBER)) {
            light.lastData = data.clone();
            taken = true;
            if (acknowledged) {
                Bundle answer = new Bundle();
                answer.putInt("DEVICEID", light.deviceId);
                answer.putInt("MESHREQUESTID", requestId);
                service.post(MeshService.MESSAGE_DATA_SENT, answer);
            }
        }
        if (acknowledged && !taken) {
            service.timeout(MeshService.MESSAGE_DATA_SENT, id, requestId);
        }
        return requestId;
    }
}
