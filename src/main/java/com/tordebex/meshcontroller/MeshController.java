/*
 * Runs a dedicated handler thread that binds to MeshService, receives the service's messages on
 * that thread's looper, and turns each message into a MeshEvent posted on the shared MeshBus. The
 * constructor registers the single instance, starts the thread, creates MeshHandler on its looper
 * and only then binds the service. Once bound, the ServiceConnection gives the service that
 * handler and the shared scan callback. Device resets are queued and run one device at a time;
 * each is guarded by a per-device timeout message and, for batches, by an overall timeout
 * runnable. While isResetting is set, discovery and appearance messages are treated as reset
 * confirmations. Connected MAC addresses are tracked under a lock. The disconnect-complete message
 * unbinds the service, clears the singleton and quits the thread.
 */
package com.tordebex.meshcontroller;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.MeshService;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.events.EventType;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.events.models.Appearance;
import com.tordebex.meshcontroller.events.models.ScanInfo;
import com.tordebex.meshcontroller.exceptions.SingleInstanceException;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.listeners.MeshServiceListener;
import com.tordebex.meshcontroller.utils.BtUtils;
import com.tordebex.meshcontroller.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import rx.Subscription;

/**
 * Mesh网络管理类
 */
public class MeshController extends HandlerThread {

    /**
     * This code is sent to the same MeshHandler that receives MeshService messages, so it must not
     * equal any case value used in handleMessage.
     */
    public static final int MESSAGE_RESET_DEVICE_TIMEOUT = 10086;

    public static final int RESET_DEVICE_TIMEOUT = 10000;

    public static final int RESET_DEVICE_TIMEOUT_MAX = 15000;

    public static final int RESET_DEVICE_TIMEOUT_MIN = 3000;

    /**
     * SEND_ENABLE_EVENT, DO_NOTHING and AUTO_ENABLE_BT are the values accepted by
     * setRequestEnableBluetoothAction. They are read in the MESSAGE_REQUEST_BT case; any other
     * value behaves like DO_NOTHING.
     */
    public static final int SEND_ENABLE_EVENT = 1;

    public static final int DO_NOTHING = -1;

    public static final int AUTO_ENABLE_BT = 0;

    /**
     * A single static callback serves every controller. Its service reference is swapped on
     * connect and disconnect, not recreated.
     */
    private static final MeshLeScanCallback meshLeScanCallback = new MeshLeScanCallback();

    private static final Log log = new Log(MeshController.class.getSimpleName(), true);

    /**
     * The static field keeps the instance, and through it the Context, reachable. It is cleared
     * only in the disconnect-complete case, which also allows a new controller to be constructed.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile MeshController meshController;

    private Context context;
    private MeshServiceListener meshServiceListener;
    /**
     * This is null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private MeshService meshService;
    private MeshBus meshBus;


    /** 蓝牙开关时触发的动作,默认是AUTO_ENABLE_BT */
    private int requestEnableBluetoothAction = AUTO_ENABLE_BT;

    /** 连接的蓝牙设备 */
    private HashSet<String> mConnectedDevices = new HashSet<>(1);

    /**
     * MeshService 连接的回调
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            // The cast to LocalBinder only works when MeshService runs in this process.
            meshService = ((MeshService.LocalBinder) rawBinder).getService();

            log.i("onServiceConnected()",
                    "meshService", meshService,
                    "className", componentName,
                    "rawBinder", rawBinder);

            // The scan callback gets the service first, and the service gets the handler before
            // the listener is told. A listener that starts work at once therefore already has its
            // messages routed to meshHandler.
            if (meshService != null) {
                meshLeScanCallback.setMeshService(meshService);
                meshService.setHandler(meshHandler);
                meshService.setLeScanCallback(meshLeScanCallback);
                meshServiceListener.onConnectedMeshService(meshService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            log.i("onServiceDisconnected(): ", "classname", classname);
            // The service reference is dropped here and in the scan callback, so adverts arriving
            // after the disconnect are ignored.
            meshService = null;
            meshLeScanCallback.setMeshService(null);
            meshServiceListener.onDisconnectedMeshService();
        }
    };

    private MeshHandler meshHandler;

    /**
     * Construction order matters: the thread is started before getLooper is used, and the handler
     * exists before binding, because onServiceConnected hands meshHandler to the service.
     */
    public MeshController(Context context, MeshServiceListener meshServiceListener) {
        // The thread is named with the log tag.
        super(log.tag);
        // A second construction while an instance is still registered throws. The registration is
        // cleared only when MESSAGE_LE_DISCONNECT_COMPLETE is handled.
        if (meshController != null) {
            throw new SingleInstanceException();
        } else {
            meshController = this;
        }
        if (context == null || meshServiceListener == null) {
            throw new NullPointerException("上下文 和 MeshServiceListener 不能为空");
        }

        this.context = context;
        this.meshServiceListener = meshServiceListener;
        meshBus = MeshBus.getDefault();

        // start() must come before getLooper(). For a HandlerThread, getLooper waits until the
        // thread has prepared its looper, and returns null if the thread was never started.
        start();

        // Every MeshService message, per-device reset timeout and batch timeout runnable is
        // handled on this one thread, so they never run concurrently with each other.
        meshHandler = new MeshHandler(this, getLooper());

        // With BIND_AUTO_CREATE the service is created if needed. meshService stays null until the
        // connection callback arrives.
        context.bindService(new Intent(context, MeshService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 获得单例的MeshController
     */
    public static MeshController get() {
        return meshController;
    }

    /**
     * @see MeshBus#subscribe(IMeshObserver)
     */
    public Subscription subscribeMeshEvents(IMeshObserver<MeshEvent> meshObserver) {
        // Events reach the observer on whichever thread posts them; for service messages, that is
        // this controller's handler thread.
        return meshBus.subscribe(meshObserver);
    }

    /**
     * May return null before binding completes or after the service disconnects.
     */
    public MeshService getMeshService() {
        return meshService;
    }

    public void disconnectMeshService() {
        // meshService must be bound here; it is null before onServiceConnected.
        meshService.disconnectBridge();
    }

    public void setRequestEnableBluetoothAction(int requestEnableBluetoothAction) {
        this.requestEnableBluetoothAction = requestEnableBluetoothAction;
    }

    /**
     * Cloning under the same lock that handleMessage takes gives the caller a snapshot that later
     * connect and disconnect messages cannot change.
     */
    public HashSet<String> getConnectedDevices() {
        synchronized (mConnectedDevices) {
            return (HashSet<String>) mConnectedDevices.clone();
        }
    }

    /**
     * 配置扫描结果是否先转换成Parcelable对象（{@link ScanInfo}/{@link Appearance}）再放入{@link MeshEvent}
     */
    public void setParcelableScanInfo(boolean parcelableScanInfo) {
        // When false, which is the default, discovery and appearance events carry the service's
        // raw bundle keys unchanged.
        this.parcelableScanInfo = parcelableScanInfo;
    }

    /**
     * 一组重置设备。每个设备的重置结果通过{@link EventType#EVENT_RESET_DEVICE}回调
     */
    public boolean resetDevices(Collection<MeshDeviceInfo> devices, int timeoutMs) {
        // Only one reset, single or batch, may run at a time. A call made while isResetting is set
        // changes nothing and returns false.
        boolean ok = !isResetting;
        if (ok) {
            isResetting = true;
            resetDevices.clear();
            // The caller's collection is copied into the queue, so later changes to it do not
            // affect this batch. Example: three devices and timeoutMs 30000. The first device
            // starts with a 10000 ms per-device timeout. Each confirmation or per-device timeout
            // moves on to the next device. Whatever is still queued when 30000 ms pass is reported
            // as failed by resetDevicesTimeoutAll.
            resetDevices.addAll(devices);

            //打开设备发现过滤器
            meshService.setDeviceDiscoveryFilterEnabled(true);

            // The first device starts before the batch timer is posted. An empty batch has already
            // finished, so it gets no timer.
            if (resetNext()) {
                // The batch timer runs on meshHandler, so it is serialized with reset results.
                // resetNext cancels it when the queue empties first.
                meshHandler.postDelayed(resetDevicesTimeoutAll, timeoutMs);
            }
        }
        return ok;
    }

    /**
     * 重置设备。如果有正在重置的设备，则忽略，直接返回false
     */
    public boolean resetDevice(MeshDeviceInfo meshDevice) {
        // A single reset posts no batch timer. It ends through onResetResult calling resetNext,
        // which finds the queue empty and clears the reset state.
        boolean ok = !isResetting;
        if (ok) {
            isResetting = true;

            //打开设备发现过滤器
            meshService.setDeviceDiscoveryFilterEnabled(true);

            _resetDevice(meshDevice);
        }
        return ok;
    }

    /**
     * 对设备进行一次重置，并设置一次超时timeout超时回调。
     *
     * @param temp 被重置的设备
     */
    private void _resetDevice(MeshDeviceInfo temp) {
        // resetDevice is what onResetResult matches incoming uuid hashes against, so it is set
        // before the reset command is sent.
        this.resetDevice = temp;
        ConfigModelApi.resetDevice(temp.deviceId);

        // Removing any pending per-device timeout first keeps exactly one armed. Otherwise the
        // previous device's timeout could fire against this device.
        meshHandler.removeMessages(MESSAGE_RESET_DEVICE_TIMEOUT);
        // 设置一次超时
        meshHandler.sendEmptyMessageDelayed(MESSAGE_RESET_DEVICE_TIMEOUT,
                RESET_DEVICE_TIMEOUT);
    }

    /**
     * 重置下一组设备，如果重置缓存中有数据，重置该设备，并返回true。
     * 如果缓存中没有数据，则重置完成。返回false。
     *
     * @return true：还有设备正在重置；false表示重置完成。
     */
    private boolean resetNext() {
        boolean hasNext = false;
        // An empty queue ends the reset: the flag is cleared, both timers are cancelled, the
        // discovery filter is turned off and the current device is forgotten.
        if (resetDevices.isEmpty()) {
            // 重置结束
            isResetting = false;

            meshHandler.removeMessages(MESSAGE_RESET_DEVICE_TIMEOUT);
            meshHandler.removeCallbacks(resetDevicesTimeoutAll);

            //关闭设备发现过滤器
            meshService.setDeviceDiscoveryFilterEnabled(false);

            resetDevice = null;
        } else {
            // remove(0) takes devices in the order they were given.
            _resetDevice(resetDevices.remove(0));
            hasNext = true;
        }
        return hasNext;
    }

    /**
     * 设备重置的相关信息
     */
    private static class MeshDeviceInfo {
        /**
         * uuidhash is compared with the event's 31-bit uuid hash to recognise the device being
         * reset. deviceId is what the reset command and the result event carry.
         */
        final int uuidhash;
        final int deviceId;

        MeshDeviceInfo(int uuidhash, int deviceId) {
            this.uuidhash = uuidhash;
            this.deviceId = deviceId;
        }

    }

    /**
     * 一组需要重置的设备
     */
    private final List<MeshDeviceInfo> resetDevices = new LinkedList<>();

    /**
     * 表示当前正在重置中。
     */
    private volatile boolean isResetting;

    /** 当前正在重置的设备 */
    private MeshDeviceInfo resetDevice;

    /**
     * 一组重置设备的超时回调，超时后，无论具体是否重置成功，都将手动停止重置过程。
     * 并通过{@link  com.tordebex.meshcontroller.events.EventType#EVENT_RESET_DEVICE}通知。
     */
    private final Runnable resetDevicesTimeoutAll = new Runnable() {
        @Override
        public void run() {
            // The runnable runs on the handler thread, so no reset result can interleave with it.
            // Clearing the flag makes later discovery and appearance messages normal events again.
            isResetting = false;

            meshHandler.removeMessages(MESSAGE_RESET_DEVICE_TIMEOUT);
            meshService.setDeviceDiscoveryFilterEnabled(false);

            // Only devices still in the queue get a failure event here. The device taken by the
            // last resetNext call is not in the list.
            if (!resetDevices.isEmpty()) {
                for (MeshDeviceInfo device : resetDevices) {
                    Bundle bundle = new Bundle(2);
                    bundle.putInt("DEVICEID", device.deviceId);
                    bundle.putBoolean("RESET_DEVICE", false);
                    // Each queued device gets an EVENT_RESET_DEVICE event with its DEVICEID and
                    // RESET_DEVICE set to false.
                    meshBus.post(new MeshEvent(EventType.EVENT_RESET_DEVICE, bundle));
                }
                resetDevices.clear();
            }

        }
    };
    private boolean parcelableScanInfo;

    /**
     * 获取MeshDeviceInfo
     */
    public static MeshDeviceInfo getMeshDeviceInfo(int uuidhash, int deviceId) {
        return new MeshDeviceInfo(uuidhash, deviceId);
    }

    /**
     * 获取MeshDeviceInfo
     */
    public static MeshDeviceInfo getMeshDeviceInfo(MeshDevice device) {
        // This builds the reset entry from a stored MeshDevice's uuid hash and device ID.
        return getMeshDeviceInfo(device.getUuidHash(), device.getDeviceId());
    }

    /**
     * 把扫描到的广告包交给MeshService处理
     */
    private static class MeshLeScanCallback implements BluetoothAdapter.LeScanCallback {
        /**
         * Volatile because it is set from the service connection callbacks and from the handler
         * thread, but read inside onLeScan.
         */
        private volatile MeshService meshService;

        public void setMeshService(MeshService meshService) {
            this.meshService = meshService;
        }

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Adverts are dropped while no service is attached, for example between a disconnect
            // and the next connect.
            if (meshService != null) {
                meshService.processMeshAdvert(bluetoothDevice, scanRecord, rssi);
            }
        }
    }

    /**
     * 处理来自MeshService的消息
     */
    private static class MeshHandler extends Handler {
        /**
         * The weak reference keeps pending messages from holding the controller alive. Once it is
         * collected, handleMessage does nothing.
         */
        private WeakReference<MeshController> controller;

        public MeshHandler(MeshController controller, Looper looper) {
            super(looper);
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            MeshController meshController = controller.get();
            if (meshController != null) {
                Bundle data = msg.getData();
                // This guarantees a bundle that the cases below can read from and write into.
                if (data == null) {
                    data = new Bundle(0);
                }
                // Each message starts as an UNKNOWN event wrapping the message data. Cases that
                // never set a type, such as 212 and default, post it as UNKNOWN.
                MeshEvent meshEvent = new MeshEvent(EventType.UNKNOWN, data);
                boolean connected = false;
                String mac;
                int numConnections;
                switch (msg.what) {
                    case 101: // MESSAGE_DEVICE_DISCOVERED
                        // During a reset, discovery events are not forwarded. onResetResult posts
                        // only the one whose uuid hash matches the device being reset, as a
                        // success, and drops the rest.
                        if (meshController.isResetting) {
                            onResetResult(meshController, data, meshEvent, false);
                        } else {
                            meshEvent.setType(EventType.EVENT_DEVICE_DISCOVERED);
                            // When conversion is enabled, the bundle is emptied and refilled, so
                            // subscribers see only the SCAN_INFO parcelable and none of the
                            // original keys.
                            if (meshController.parcelableScanInfo) {
                                ParcelUuid uuid = data.getParcelable("UUID");
                                int uuidHash = data.getInt("UUIDHASH31");
                                int rssi = data.getInt("RSSI");
                                int ttl = data.getInt("TTL");
                                ScanInfo scanInfo = new ScanInfo(uuid.toString(), rssi, uuidHash, ttl);
                                data.clear();
                                data.putParcelable("SCAN_INFO", scanInfo);
                            }
                            meshController.meshBus.post(meshEvent);
                        }
                        log.i("handleMessage() MESSAGE_DEVICE_DISCOVERED", "isResetting",
                                meshController.isResetting);
                        break;
                    case 100: // MESSAGE_DEVICE_APPEARANCE
                        // Appearance messages follow the same rule during a reset: only a matching
                        // uuid hash counts, as a success.
                        if (meshController.isResetting) {
                            onResetResult(meshController, data, meshEvent, false);
                        } else {
                            meshEvent.setType(EventType.EVENT_DEVICE_APPEARANCE);
                            if (meshController.parcelableScanInfo) {
                                byte[] appearanceBytes = data.getByteArray("APPEARANCE");
                                String shortName = data.getString("SHORTNAME");
                                int uuidHash = data.getInt("UUIDHASH31");
                                Appearance appearance = new Appearance(appearanceBytes, shortName, uuidHash);
                                // After conversion the bundle holds only an Appearance parcelable,
                                // stored under the same APPEARANCE key that held the raw bytes.
                                data.clear();
                                data.putParcelable("APPEARANCE", appearance);
                            }
                            meshController.meshBus.post(meshEvent);
                        }
                        log.i("handleMessage() MESSAGE_DEVICE_APPEARANCE",
                                "isResetting", meshController.isResetting);
                        break;
                    case MESSAGE_RESET_DEVICE_TIMEOUT:
                        // A per-device timeout left over after the reset has ended is ignored.
                        // Otherwise the current device is reported as failed and the next one
                        // starts.
                        if (meshController.isResetting) {
                            onResetResult(meshController, data, meshEvent, true);
                        }
                        log.i("handleMessage() MESSAGE_RESET_DEVICE_TIMEOUT");
                        break;
                    case 1: // MESSAGE_LE_CONNECTED
                    case 2: // MESSAGE_LE_DISCONNECTED
                        // A connect adds the MAC address and a disconnect removes it. A reported
                        // connection count of zero or less then empties the whole set. Example: a
                        // disconnect with numConnections 0 leaves the set empty even if it held
                        // other addresses.
                        connected = msg.what == 1;
                        mac = meshEvent.getDeviceAddress();
                        numConnections = meshEvent.getNumConnections();

                        // This uses the same lock as getConnectedDevices, so callers never copy a
                        // half-updated set.
                        synchronized (meshController.mConnectedDevices) {
                            if (connected) {
                                meshController.mConnectedDevices.add(mac);
                            } else {
                                meshController.mConnectedDevices.remove(mac);
                            }

                            if (numConnections <= 0) {
                                meshController.mConnectedDevices.clear();
                            }
                        }
                        meshEvent.setType(connected ? EventType.EVENT_LE_CONNECTED
                                : EventType.EVENT_LE_DISCONNECTED);
                        meshController.meshBus.post(meshEvent);

                        log.i("handleMessage() MESSAGE_LE_CONNECTION",
                                "connected", connected,
                                "mac", mac,
                                "sum", numConnections);
                        break;
                    case 3: // MESSAGE_LE_DISCONNECT_COMPLETE
                        log.i("handleMessage() MESSAGE_LE_DISCONNECT_COMPLETE");
                        // The teardown order is: detach the scan callback, unbind the service,
                        // notify the listener, clear the singleton so a new controller can be
                        // built, then quit. quit() discards any messages and runnables still
                        // pending on this looper, the batch timer included.
                        meshLeScanCallback.setMeshService(null);
                        meshController.context.unbindService(meshController.mServiceConnection);
                        meshController.meshServiceListener.onDisconnectedMeshService();

                        MeshController.meshController = null;
                        meshController.quit();
                        break;
                    case 4: // MESSAGE_REQUEST_BT
                        // The action comes from setRequestEnableBluetoothAction: enable Bluetooth
                        // directly, post a REQUEST_BT event, or ignore the request.
                        switch (meshController.requestEnableBluetoothAction) {
                            case AUTO_ENABLE_BT:
                                BtUtils.requestEnableBluetooth(meshController.context);
                                break;
                            case SEND_ENABLE_EVENT:
                                meshEvent.setType(EventType.REQUEST_BT);
                                meshController.meshBus.post(meshEvent);
                                break;
                            case DO_NOTHING:
                            default:
                                break;
                        }
                        log.i("handleMessage() MESSAGE_REQUEST_BT");
                        break;
                    // config client
                    case 217: // MESSAGE_ASSOCIATING_DEVICE
                        meshEvent.setType(EventType.EVENT_ASSOCIATING_DEVICE);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_ASSOCIATING_DEVICE");
                        break;
                    case 102: // MESSAGE_DEVICE_ASSOCIATED
                        meshEvent.setType(EventType.EVENT_DEVICE_ASSOCIATED);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_DEVICE_ASSOCIATED");
                        break;
                    case 210: // MESSAGE_CONFIG_DEVICE_INFO
                        meshEvent.setType(EventType.EVENT_CONFIG_DEVICE_INFO);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_CONFIG_DEVICE_INFO");
                        break;
                    // group Model
                    case 204: // MESSAGE_GROUP_NUM_GROUPIDS
                        meshEvent.setType(EventType.EVENT_GROUP_NUM_GROUPIDS);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_GROUP_NUM_GROUPIDS");
                        break;
                    case 205: // MESSAGE_GROUP_MODEL_GROUPID
                        meshEvent.setType(EventType.EVENT_GROUP_MODEL_GROUPID);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_GROUP_MODEL_GROUPID");
                        break;
                    // Mesh Model
                    case 5: // MESSAGE_BRIDGE_CONNECT_TIMEOUT
                        meshEvent.setType(EventType.EVENT_BRIDGE_CONNECT_TIMEOUT);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_BRIDGE_CONNECT_TIMEOUT");
                        break;
                    // common
                    case 201: // MESSAGE_TIMEOUT
                        meshEvent.setType(EventType.EVENT_TIMEOUT);
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage() MESSAGE_TIMEOUT");
                        break;
                    case 212: // MESSAGE_ATTRIBUTE_ATTENTION
                        // These values are read only for the log line below; the event is posted
                        // with its type still UNKNOWN.
                        boolean attention = data.getBoolean("ATTRACTATT");
                        int deviceId = data.getInt("DEVICEID");

                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage()",
                                "attention", attention,
                                "deviceId", deviceId);
                        break;
                    case 215: // MESSAGE_RECEIVE_BLOCK_DATA
                        meshEvent.setType(EventType.EVENT_RECEIVE_BLOCK_DATA);
                        meshController.meshBus.post(meshEvent);
                        log.w("handleMessage(): MESSAGE_RECEIVE_BLOCK_DATA", "event", meshEvent);
                        break;
                    case 213: // MESSAGE_DATA_SENT
                        meshEvent.setType(EventType.EVENT_DATA_SENT);
                        meshController.meshBus.post(meshEvent);
                        log.w("handleMessage(): MESSAGE_DATA_SENT", "event", meshEvent);
                        break;
                    default:
                        // Unhandled message codes still reach subscribers, as UNKNOWN events
                        // carrying the original data.
                        meshController.meshBus.post(meshEvent);
                        log.i("handleMessage()",
                                "接收到没有处理的Mesh回馈 msg.getData()", msg.getData());
                        break;
                }

            }

        }

        /**
         * 设备重置的回调
         * @param timeout true表示重置超时。false表示没有超时。
         */
        private void onResetResult(MeshController meshController, Bundle data, MeshEvent meshEvent,
                                   boolean timeout) {
            // 验证并派发事件
            if (meshController.resetDevice != null && (timeout || meshEvent.getUuidHash31() == meshController.resetDevice.uuidhash)) {
                // A result counts only while a device is being reset, and only on timeout or when
                // the event's uuid hash matches that device. Example: resetting uuidhash 4660 with
                // deviceId 32770, an appearance carrying hash 4660 posts EVENT_RESET_DEVICE with
                // DEVICEID 32770 and RESET_DEVICE true. A timeout posts the same with false.
                data.putInt("DEVICEID", meshController.resetDevice.deviceId);
                data.putBoolean("RESET_DEVICE", !timeout);
                meshEvent.setType(EventType.EVENT_RESET_DEVICE);
                meshController.meshBus.post(meshEvent);

                // resetNext starts the next queued device, which re-arms the per-device timeout,
                // or ends the reset when the queue is empty.
                meshController.resetNext();
            }
        }
    }
}
