// Stand-in for the mesh library's packet builder and sender (its short API name is `e`).
package com.calterex.mesh;

/**
 * Called by MeshApi.java. It builds raw packets and carries them to the lights they address; the
 * lights act on the attention (opcode 0x84) and light model (0x8A) packets that MeshApi sends.
 */
public class e {

    private static final e INSTANCE = new e();
    private static final byte OPCODE_ATTENTION = (byte) 0x84, OPCODE_LIGHT = (byte) 0x8A;
    private static final int ATTENTION_SET_STATE = 0, LIGHT_SET_TEMPERATURE = 6;

    private int sequence;

    /** The one instance. */
    public static e a() {
        return INSTANCE;
    }

    /** A packet of length bytes with its header filled in. */
    public synchronized Packet a(int length, byte opcode, int source, int destination) {
        Packet packet = new Packet(length);
        packet.a(source, 0, 2, true);
        packet.a(destination, 2, 2, true);
        packet.a(++sequence, 4, 2, true);
        packet.a((byte) length, 6);
        packet.a(opcode, 7);
        return packet;
    }

    /** The TTL packets are sent with. */
    public byte e() {
        MeshService service = MeshService.current;
        return (byte) (service == null ? 0 : service.ttl());
    }

    /** The phone's own id, the source of its packets. */
    public int f() {
        return MeshService.OWN_DEVICE_ID;
    }

    /** Sends the packet to the lights its destination names. */
    public void f(Packet packet) {
        MeshService service = MeshService.current;
        if (service == null || packet.bytes.length < 9) {
            return;
        }
        int destination = packet.read(2, 2);
        byte opcode = packet.bytes[7];
        int operation = packet.bytes[8];
        if (opcode == OPCODE_ATTENTION && operation == ATTENTION_SET_STATE && packet.bytes.length >= 12) {
            for (SimulatedMesh.Light light : service.reached(destination, SimulatedMesh.MODEL_ATTENTION)) {
                AttentionModelApi.attract(service, light, packet.bytes[9] != 0, packet.read(10, 2));
            }
        } else if (opcode == OPCODE_LIGHT && operation == LIGHT_SET_TEMPERATURE && packet.bytes.length >= 13) {
            for (SimulatedMesh.Light light : service.reached(destination, SimulatedMesh.MODEL_LIGHT)) {
                light.temperature = packet.read(9, 2);
            }
        }
    }
}
