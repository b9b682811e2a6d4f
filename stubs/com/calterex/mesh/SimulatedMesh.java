// Stand-in for the hardware the mesh library talks to; no part of the library's API.
package com.calterex.mesh;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lights in radio range of the phone. MeshService.onCreate puts a fresh set of unassociated
 * lights in range; each keeps the state the library's calls set on it, for a run to read. The first
 * two characters of a light's UUID give its type ("11" RGB, "33" warm/white, others white).
 */
public final class SimulatedMesh {

    /** The 16-bit service UUID that marks a mesh advert's service data (AD type 0x16). */
    static final int MESH_SERVICE_UUID16 = 0xFEF1;
    /** Advert kinds, the first byte of the mesh service data. */
    static final byte ADVERT_NETWORK = 0, ADVERT_DEVICE_UUID = 1, ADVERT_APPEARANCE = 2;

    /** Models every simulated light carries (their numbers are bit positions in the model mask). */
    static final int MODEL_GROUP = 2, MODEL_FIRMWARE = 9, MODEL_PING = 12, MODEL_ATTENTION = 14,
            MODEL_POWER = 19, MODEL_LIGHT = 20, MODEL_SWITCH = 21;
    private static final int[] MODELS = {MODEL_GROUP, MODEL_FIRMWARE, MODEL_PING, MODEL_ATTENTION,
            MODEL_POWER, MODEL_LIGHT, MODEL_SWITCH, BearerModelApi.MODEL_NUMBER, DataModelApi.MODEL_NUMBER};
    /** Group slots a light has per model. */
    static final int GROUP_SLOTS = 4;

    private static final List<Light> lights = new CopyOnWriteArrayList<>();

    private SimulatedMesh() {
    }

    /** The lights in range, in the order they advertise. */
    public static List<Light> lights() {
        return lights;
    }

    /** The light that has joined the network under this device id, or null. */
    public static Light light(int deviceId) {
        for (Light light : lights) {
            if (light.deviceId != 0 && light.deviceId == deviceId) {
                return light;
            }
        }
        return null;
    }

    static void reset() {
        lights.clear();
        lights.add(new Light("11c5e2a0-4b7d-4f13-9a6e-2d81f0b3c701", "RGB Light", 0x0011, "C0:4E:30:00:01:11", -48, 127));
        lights.add(new Light("33a1f7d2-8c4e-4b90-b5d3-61e2a7c4f902", "WW Light", 0x0033, "C0:4E:30:00:02:33", -57, 127));
        lights.add(new Light("5a0d3b6e-2f19-4c8a-a7e4-9b3c5d1e8f03", "W Light", 0x005A, "C0:4E:30:00:03:5A", -40, 126));
    }

    public static final class Light {
        public final UUID uuid;
        public final int uuidHash;
        public final String shortName;
        public final byte[] appearance;
        public final String address;
        public final int rssi;
        /** TTL its adverts arrive with: lower when heard through another light. */
        public final int ttl;
        public final long modelLow;
        /** Out of range lights neither hear nor advertise. */
        public volatile boolean inRange = true;

        /** 0 while it is not in a network. */
        public volatile int deviceId;
        volatile String networkKey;

        public volatile boolean power;
        public volatile int red, green, blue, level, temperature;
        public volatile boolean attention;
        public volatile int attentionMs;
        public volatile byte[] lastData;
        private final Map<Integer, int[]> groups = new HashMap<>();
        int attentionToken;

        Light(String uuid, String shortName, int appearance, String address, int rssi, int ttl) {
            this.uuid = UUID.fromString(uuid);
            this.uuidHash = MeshService.hash31(this.uuid);
            this.shortName = shortName;
            this.appearance = new byte[]{(byte) appearance, (byte) (appearance >> 8), 0};
            this.address = address;
            this.rssi = rssi;
            this.ttl = ttl;
            long models = 0;
            for (int model : MODELS) {
                models |= 1L << model;
                groups.put(model, new int[GROUP_SLOTS]);
            }
            this.modelLow = models;
        }

        public boolean supports(int modelNo) {
            return modelNo >= 0 && modelNo < 64 && (modelLow & (1L << modelNo)) != 0;
        }

        /** The group ids in this model's slots (0 is an empty slot), or null for a model it lacks. */
        public synchronized int[] groups(int modelNo) {
            int[] slots = groups.get(modelNo);
            return slots == null ? null : slots.clone();
        }

        synchronized boolean setGroup(int modelNo, int index, int groupId) {
            int[] slots = groups.get(modelNo);
            if (slots == null || index < 0 || index >= slots.length) {
                return false;
            }
            slots[index] = groupId;
            return true;
        }

        synchronized boolean inGroup(int modelNo, int groupId) {
            int[] slots = groups.get(modelNo);
            if (slots != null && groupId != 0) {
                for (int slot : slots) {
                    if (slot == groupId) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Leaves the network: it forgets its id, key and groups and advertises its UUID again. */
        synchronized void leaveNetwork() {
            deviceId = 0;
            networkKey = null;
            for (int[] slots : groups.values()) {
                java.util.Arrays.fill(slots, 0);
            }
        }

        /** The scan records it broadcasts now: its UUID and appearance while unassociated. */
        byte[][] adverts() {
            if (deviceId != 0) {
                return new byte[][]{advert(ADVERT_NETWORK, new byte[]{(byte) ttl})};
            }
            ByteBuffer id = ByteBuffer.allocate(17);
            id.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).put((byte) ttl);
            byte[] name = shortName.getBytes(StandardCharsets.UTF_8);
            ByteBuffer look = ByteBuffer.allocate(7 + name.length);
            look.putInt(uuidHash).put(appearance).put(name);
            return new byte[][]{advert(ADVERT_DEVICE_UUID, id.array()), advert(ADVERT_APPEARANCE, look.array())};
        }

        private static byte[] advert(byte kind, byte[] payload) {
            // flags, then service data: length, 0x16, the UUID low byte first, kind, payload
            ByteBuffer record = ByteBuffer.allocate(3 + 5 + payload.length);
            record.put(new byte[]{2, 0x01, 0x06});
            record.put((byte) (4 + payload.length)).put((byte) 0x16)
                    .put((byte) MESH_SERVICE_UUID16).put((byte) (MESH_SERVICE_UUID16 >> 8))
                    .put(kind).put(payload);
            return record.array();
        }

        /** The light sends block data to the phone (what 215 with DEVICEID and DATA). */
        public void sendBlockData(byte[] data) {
            MeshService service = MeshService.current;
            if (service != null) {
                service.fromLight(this, data);
            }
        }
    }
}
