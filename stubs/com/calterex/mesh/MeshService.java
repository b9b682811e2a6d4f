// Stand-in for the mesh library's MeshService (a device SDK over Bluetooth).
package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Runs the mesh over the lights of {@link SimulatedMesh}: it hears their adverts while it scans,
 * connects a bridge, associates lights, carries the model APIs' messages to the lights they address
 * and answers the app's Handler with the what codes and Bundle keys the controller reads. Timing
 * (advert ticks, timeouts) runs on the main looper.
 */
public class MeshService extends Service {

    static final int MESSAGE_LE_CONNECTED = 1, MESSAGE_LE_DISCONNECTED = 2,
            MESSAGE_LE_DISCONNECT_COMPLETE = 3, MESSAGE_BRIDGE_CONNECT_TIMEOUT = 5,
            MESSAGE_DEVICE_APPEARANCE = 100, MESSAGE_DEVICE_DISCOVERED = 101,
            MESSAGE_DEVICE_ASSOCIATED = 102, MESSAGE_TIMEOUT = 201,
            MESSAGE_GROUP_NUM_GROUPIDS = 204, MESSAGE_GROUP_MODEL_GROUPID = 205,
            MESSAGE_CONFIG_DEVICE_INFO = 210, MESSAGE_DATA_SENT = 213,
            MESSAGE_RECEIVE_BLOCK_DATA = 215, MESSAGE_ASSOCIATING_DEVICE = 217;

    /** How often the lights in range advertise while the service scans. */
    static final long ADVERT_INTERVAL_MS = 1100;
    /** The phone's own id in the mesh. */
    static final int OWN_DEVICE_ID = 0x8000;

    static volatile MeshService current;

    private final Object lock = new Object();
    private Handler timer;
    private Handler appHandler;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private final Set<String> bridges = new LinkedHashSet<>();
    private int wantedConnections;
    private boolean connecting;
    private boolean discovering;

    private int nextDeviceId = 0x8001;
    private String passPhrase;
    private int retryCount = 3;
    private int resendInterval = 1000;
    private int ttl = 127;
    private int requestId;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Handler(Looper.getMainLooper());
        SimulatedMesh.reset();
        current = this;
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void setHandler(Handler handler) {
        this.appHandler = handler;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        this.leScanCallback = callback;
    }

    public void setNextDeviceId(int deviceId) {
        synchronized (lock) {
            nextDeviceId = deviceId;
        }
    }

    /** The network key: lights associated under another pass phrase no longer hear the phone. */
    public void setNetworkPassPhrase(String passPhrase) {
        synchronized (lock) {
            this.passPhrase = passPhrase;
        }
    }

    /** The simulated radio always notifies and scans, so the listening mode changes nothing. */
    public void setMeshListeningMode(boolean notifications, boolean scanning) {
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setResendInterval(int resendInterval) {
        this.resendInterval = resendInterval;
    }

    public void setTTL(int ttl) {
        this.ttl = ttl;
    }

    /** Checks a mesh address (MeshApi's id check). */
    public static void b(int deviceId) {
        if (deviceId < 0 || deviceId > 0xFFFF) {
            throw new IllegalArgumentException("device id range is 0 to 65535");
        }
    }

    /**
     * Scans until numConnections bridges are connected or timeoutMs passes (then what 5). The last
     * two arguments tune a real radio's scan windows; the simulated one needs neither.
     */
    public void autoConnect(int numConnections, long timeoutMs, long scanDelay, int scanMode) {
        synchronized (lock) {
            wantedConnections = numConnections;
            connecting = bridges.size() < numConnections;
            if (connecting) {
                timer.removeCallbacks(connectTimeout);
                timer.postDelayed(connectTimeout, timeoutMs);
                startTicks();
            }
        }
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (connecting) {
                    connecting = false;
                    post(MESSAGE_BRIDGE_CONNECT_TIMEOUT, new Bundle());
                }
            }
        }
    };

    /** Drops every bridge (what 2 each, with the links left), then what 3. */
    public void disconnectBridge() {
        synchronized (lock) {
            connecting = false;
            discovering = false;
            timer.removeCallbacksAndMessages(null);
            for (String address : new ArrayList<>(bridges)) {
                bridges.remove(address);
                Bundle data = new Bundle();
                data.putInt("NUMCONNECTIONS", bridges.size());
                data.putString("DEVICEADDRESS", address);
                post(MESSAGE_LE_DISCONNECTED, data);
            }
            post(MESSAGE_LE_DISCONNECT_COMPLETE, new Bundle());
        }
    }

    /** While on, each unassociated light in range is reported (what 101 and 100) as it advertises. */
    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        synchronized (lock) {
            discovering = enabled;
            if (enabled) {
                startTicks();
            }
        }
    }

    /** The scan hears the lights at once, then at each advert interval. */
    private void startTicks() {
        timer.removeCallbacks(advertTick);
        timer.post(advertTick);
    }

    /** The lights advertise; what the scan hears goes to the app's scan callback, as a radio's would. */
    private final Runnable advertTick = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (!connecting && !discovering) {
                    return;
                }
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (SimulatedMesh.Light light : SimulatedMesh.lights()) {
                if (!light.inRange) {
                    continue;
                }
                BluetoothDevice device = adapter.getRemoteDevice(light.address);
                for (byte[] advert : light.adverts()) {
                    BluetoothAdapter.LeScanCallback callback = leScanCallback;
                    if (callback != null) {
                        callback.onLeScan(device, light.rssi, advert);
                    } else {
                        processMeshAdvert(device, advert, light.rssi);
                    }
                }
            }
            timer.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /**
     * Reads a scan record: true when it carries mesh service data. A mesh advert connects a bridge
     * while autoConnect scans, and an unassociated light's UUID and appearance adverts are reported
     * while discovery is on.
     */
    public boolean processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
        byte[] mesh = meshServiceData(scanRecord);
        if (mesh == null || mesh.length == 0) {
            return false;
        }
        synchronized (lock) {
            if (discovering) {
                ByteBuffer in = ByteBuffer.wrap(mesh, 1, mesh.length - 1);
                if (mesh[0] == SimulatedMesh.ADVERT_DEVICE_UUID && mesh.length >= 18) {
                    UUID uuid = new UUID(in.getLong(), in.getLong());
                    Bundle data = new Bundle();
                    data.putParcelable("UUID", new ParcelUuid(uuid));
                    data.putInt("UUIDHASH31", hash31(uuid));
                    data.putInt("RSSI", rssi);
                    data.putInt("TTL", in.get() & 0xFF);
                    post(MESSAGE_DEVICE_DISCOVERED, data);
                } else if (mesh[0] == SimulatedMesh.ADVERT_APPEARANCE && mesh.length >= 8) {
                    Bundle data = new Bundle();
                    data.putInt("UUIDHASH31", in.getInt());
                    byte[] appearance = new byte[3];
                    in.get(appearance);
                    data.putByteArray("APPEARANCE", appearance);
                    data.putString("SHORTNAME", new String(mesh, 8, mesh.length - 8, StandardCharsets.UTF_8));
                    post(MESSAGE_DEVICE_APPEARANCE, data);
                }
            }
            if (connecting && device != null && !bridges.contains(device.getAddress())) {
                bridges.add(device.getAddress());
                connecting = bridges.size() < wantedConnections;
                if (!connecting) {
                    timer.removeCallbacks(connectTimeout);
                }
                Bundle data = new Bundle();
                data.putInt("NUMCONNECTIONS", bridges.size());
                data.putString("DEVICEADDRESS", device.getAddress());
                post(MESSAGE_LE_CONNECTED, data);
            }
        }
        return true;
    }

    /** The payload of the mesh service's data in a scan record, or null. */
    private static byte[] meshServiceData(byte[] record) {
        int i = 0;
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int length = record[i] & 0xFF;
            if (i + length >= record.length) {
                return null;
            }
            if (record[i + 1] == 0x16 && length >= 3
                    && ((record[i + 2] & 0xFF) | (record[i + 3] & 0xFF) << 8) == SimulatedMesh.MESH_SERVICE_UUID16) {
                return Arrays.copyOfRange(record, i + 4, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }

    /** Joins the light with this UUID hash to the network (what 217, then 102 with its new id). */
    public void associateDevice(int uuidHash, long authorisationCode, boolean withCode) {
        synchronized (lock) {
            for (SimulatedMesh.Light light : SimulatedMesh.lights()) {
                if (!bridges.isEmpty() && light.inRange && light.deviceId == 0 && light.uuidHash == uuidHash) {
                    for (int progress = 25; progress < 100; progress += 25) {
                        Bundle data = new Bundle();
                        data.putInt("PROGRESSINFO", progress);
                        data.putInt("UUIDHASH31", uuidHash);
                        post(MESSAGE_ASSOCIATING_DEVICE, data);
                    }
                    light.deviceId = nextDeviceId++;
                    light.networkKey = passPhrase;
                    Bundle data = new Bundle();
                    data.putInt("DEVICEID", light.deviceId);
                    data.putInt("UUIDHASH31", uuidHash);
                    post(MESSAGE_DEVICE_ASSOCIATED, data);
                    return;
                }
            }
            timeout(MESSAGE_DEVICE_ASSOCIATED, 0, ++requestId);
        }
    }

    // ---- the models' messages, sent by the model APIs ----

    /** The associated lights in range that hear id: their device id, a group of this model, or 0 for all. */
    List<SimulatedMesh.Light> reached(int id, int modelNo) {
        List<SimulatedMesh.Light> reached = new ArrayList<>();
        synchronized (lock) {
            if (bridges.isEmpty()) {
                return reached;
            }
            for (SimulatedMesh.Light light : SimulatedMesh.lights()) {
                boolean inNetwork = light.inRange && light.deviceId != 0
                        && Objects.equals(light.networkKey, passPhrase);
                if (inNetwork && (modelNo < 0 || light.supports(modelNo))
                        && (id == 0 || id == light.deviceId || light.inGroup(modelNo, id))) {
                    reached.add(light);
                }
            }
        }
        return reached;
    }

    /** The one light configured through its device id, or null. */
    SimulatedMesh.Light device(int deviceId) {
        for (SimulatedMesh.Light light : reached(deviceId, -1)) {
            if (light.deviceId == deviceId) {
                return light;
            }
        }
        return null;
    }

    int nextRequestId() {
        synchronized (lock) {
            return ++requestId;
        }
    }

    int ttl() {
        return ttl;
    }

    /** No light answered: what 201 naming the expected message, after the retries' time. */
    void timeout(final int expectedMessage, final int deviceId, final int meshRequestId) {
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putInt("EXPECTEDMESSAGE", expectedMessage);
                data.putInt("DEVICEID", deviceId);
                data.putInt("MESHREQUESTID", meshRequestId);
                post(MESSAGE_TIMEOUT, data);
            }
        }, (long) (retryCount + 1) * resendInterval);
    }

    /** Ends a light's attention after ms, unless it was set again meanwhile. */
    void endAttention(final SimulatedMesh.Light light, int ms) {
        final int token = ++light.attentionToken;
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (light.attentionToken == token) {
                    light.attention = false;
                }
            }
        }, ms);
    }

    void fromLight(SimulatedMesh.Light light, byte[] data) {
        if (light.inRange && reached(light.deviceId, -1).contains(light)) {
            Bundle bundle = new Bundle();
            bundle.putInt("DEVICEID", light.deviceId);
            bundle.putByteArray("DATA", data.clone());
            post(MESSAGE_RECEIVE_BLOCK_DATA, bundle);
        }
    }

    void post(int what, Bundle data) {
        Handler handler = appHandler;
        if (handler != null) {
            android.os.Message message = handler.obtainMessage(what);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    /** The low 31 bits of the UUID's SHA-256 digest. */
    static int hash31(UUID uuid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
            return ByteBuffer.wrap(digest, digest.length - 4, 4).getInt() & 0x7FFFFFFF;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
