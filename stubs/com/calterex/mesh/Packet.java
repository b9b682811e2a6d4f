// Stand-in for the mesh library's raw mesh packet (its API name is Packet).
package com.calterex.mesh;

/**
 * Bytes 0-1 hold the source id, 2-3 the destination, 4-5 a sequence number (all low byte first), 6
 * the length and 7 the opcode; MeshApi writes the payload from byte 8.
 */
public class Packet {

    final byte[] bytes;

    Packet(int length) {
        bytes = new byte[length];
    }

    public void a(byte value, int offset) {
        bytes[offset] = value;
    }

    /** Writes value into length bytes at offset, low byte first when lowFirst. */
    public void a(int value, int offset, int length, boolean lowFirst) {
        for (int i = 0; i < length; i++) {
            int shift = 8 * (lowFirst ? i : length - 1 - i);
            bytes[offset + i] = (byte) (value >> shift);
        }
    }

    int read(int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
