/*
 * Each of the two methods gets a Packet from e.a().a for deviceId, fills it through a calls with
 * its arguments, and passes it to e.a().f; only the static colour-temperature method checks its
 * ranges and returns a value.
 */
package com.calterex.mesh;

public class MeshApi {
    public void setAttentionStateNoFeedback(int deviceId, boolean onOff, int duration) {
        Packet packet = e.a().a(13, (byte) -124, e.a().f(), deviceId);
        packet.a((byte) 0, 8);
        packet.a(onOff ? (byte) 1 : (byte) 0, 9);
        packet.a(duration, 10, 2, true);
        packet.a(e.a().e(), 12);
        e.a().f(packet);
    }

    public static int setColorTemperatureNoFeedback(int deviceId, int temperature, int fadeTime) {
        MeshService.b(deviceId);
        // fadeTime is tested first, so fadeTime -1 with temperature 70000 reports the duration
        // message.
        if (fadeTime < 0 || fadeTime > 65535) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        } else if (temperature < 0 || temperature > 65535) {
            throw new IllegalArgumentException("temperature field range is 0 to 65535");
        } else {
            Packet packet = e.a().a(14, (byte) -118, e.a().f(), deviceId);
            packet.a((byte) 6, 8);
            packet.a(temperature, 9, 2, true);
            packet.a(fadeTime, 11, 2, true);
            packet.a(e.a().e(), 13);
            e.a().f(packet);
            return 0;
        }
    }
}
