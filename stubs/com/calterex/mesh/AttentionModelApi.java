// Stand-in for the mesh library's AttentionModelApi.
package com.calterex.mesh;

/**
 * Makes the lights the id names draw attention for a while (ms, then it ends by itself) or stop.
 */
public class AttentionModelApi {

    public static void setState(int id, boolean attract, int ms) {
        MeshService service = MeshService.current;
        if (service != null) {
            for (SimulatedMesh.Light light : service.reached(id, SimulatedMesh.MODEL_ATTENTION)) {
                AttentionModelApi.attract(service, light, attract, ms);
            }
        }
    }

    static void attract(MeshService service, SimulatedMesh.Light light, boolean attract, int ms) {
        light.attention = attract;
        light.attentionMs = ms;
        if (attract && ms > 0) {
            service.endAttention(light, ms);
        } else {
            light.attentionToken++;
        }
    }
}
