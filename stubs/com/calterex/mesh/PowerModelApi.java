// Stand-in for the mesh library's PowerModelApi.
package com.calterex.mesh;

/**
 * Switches the lights the id names (a device id, a group of their power model, or 0 for all) on or
 * off.
 */
public class PowerModelApi {

    public enum PowerState {
        OFF,
        ON
    }

    /** The app reads no power replies, so an acknowledged set answers nothing either. */
    public static void setState(int id, PowerState state, boolean acknowledged) {
        MeshService service = MeshService.current;
        if (service != null) {
            for (SimulatedMesh.Light light : service.reached(id, SimulatedMesh.MODEL_POWER)) {
                light.power = state == PowerState.ON;
            }
        }
    }
}
