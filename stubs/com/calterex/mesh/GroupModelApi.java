// Stand-in for the mesh library's GroupModelApi.
package com.calterex.mesh;

import android.os.Bundle;

/**
 * A light's group slots per model, read and set through MeshService over the lights of
 * SimulatedMesh.
 */
public class GroupModelApi {

    /** What 204 with the light's slot count for the model (0 for a model it lacks). */
    public static void getNumModelGroupIds(int deviceId, int modelNo) {
        MeshService service = MeshService.current;
        if (service == null) {
            return;
        }
        SimulatedMesh.Light light = service.device(deviceId);
        if (light == null || !light.supports(SimulatedMesh.MODEL_GROUP)) {
            service.timeout(MeshService.MESSAGE_GROUP_NUM_GROUPIDS, deviceId, service.nextRequestId());
        } else {
            Bundle data = new Bundle();
            data.putInt("DEVICEID", deviceId);
            data.putByte("MODELNO", (byte) modelNo);
            data.putByte("NUMGROUPIDS", (byte) (light.supports(modelNo) ? SimulatedMesh.GROUP_SLOTS : 0));
            service.post(MeshService.MESSAGE_GROUP_NUM_GROUPIDS, data);
        }
    }

    /**
     * The light puts groupId in the model's slot at index (what 205); a slot it lacks gets no
     * answer. Each simulated light has one instance of each model.
     */
    public static void setModelGroupId(int deviceId, int modelNo, int index, int instance, int groupId) {
        MeshService service = MeshService.current;
        if (service == null) {
            return;
        }
        SimulatedMesh.Light light = service.device(deviceId);
        if (light == null || !light.setGroup(modelNo, index, groupId)) {
            service.timeout(MeshService.MESSAGE_GROUP_MODEL_GROUPID, deviceId, service.nextRequestId());
        } else {
            Bundle data = new Bundle();
            data.putInt("DEVICEID", deviceId);
            data.putByte("MODELNO", (byte) modelNo);
            data.putByte("GROUPINDEX", (byte) index);
            data.putByte("GROUPID", (byte) groupId);
            service.post(MeshService.MESSAGE_GROUP_MODEL_GROUPID, data);
        }
    }
}
