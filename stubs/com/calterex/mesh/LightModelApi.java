// Stand-in for the mesh library's LightModelApi.
package com.calterex.mesh;

/**
 * Sets colour, level and colour temperature on the lights the id names (a device id, a group of
 * their light model, or 0 for all).
 */
public class LightModelApi {

    /** The app reads no light state replies, so an acknowledged set answers nothing either. */
    public static void setRgb(int id, byte red, byte green, byte blue, byte level, int duration,
                              boolean acknowledged) {
        MeshService service = MeshService.current;
        if (service != null) {
            for (SimulatedMesh.Light light : service.reached(id, SimulatedMesh.MODEL_LIGHT)) {
                light.red = red & 0xFF;
                light.green = green & 0xFF;
                light.blue = blue & 0xFF;
                light.level = level & 0xFF;
            }
        }
    }

    public static void setLevel(int id, byte level, boolean acknowledged) {
        MeshService service = MeshService.current;
        if (service != null) {
            for (SimulatedMesh.Light light : service.reached(id, SimulatedMesh.MODEL_LIGHT)) {
                light.level = level & 0xFF;
            }
        }
    }

    public static void setColorTemperature(int id, int temperature, int duration) {
        MeshService service = MeshService.current;
        if (service != null) {
            for (SimulatedMesh.Light light : service.reached(id, SimulatedMesh.MODEL_LIGHT)) {
                light.temperature = temperature;
            }
        }
    }
}
