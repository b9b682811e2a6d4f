/*
 * Associates a list of devices with the mesh one at a time, and mesh events drive each attempt.
 * The constructor queues the hashes and subscribes to events, and start() polls the first hash and
 * calls associateDevice. An association event triggers a MODEL_LOW info request. The info reply
 * reports success and starts the next hash, while a timeout on expected message 102 or 210 reports
 * failure and moves on. over() runs once, when the queue empties, the last connection drops or
 * stop() is called; it reports leftover hashes as failed and then calls onOver. A static flag
 * allows only one live instance at a time.
 */
package com.tordebex.meshcontroller.executors;

import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.MeshService;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.exceptions.SingleInstanceException;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;

import java.util.LinkedList;
import java.util.Queue;

import rx.Subscription;

public class AssociationExecutor implements IMeshObserver<MeshEvent> {

    private static final Log log = new Log("AssociationExecutor", true);

    /**
     * Shared by all instances. The constructor sets it and only over() clears it, so constructing
     * a second instance before the first run ends throws SingleInstanceException.
     */
    private static volatile boolean singleton = false;

    private volatile boolean started = false;
    /**
     * Device ID reported for the current attempt. It is cleared before each associateDevice call,
     * and stop() reads it to decide whether to reset a device.
     */
    private volatile int associatedDeviceId = 0;
    private volatile boolean over = false;

    private MeshService meshService;
    private AssociationCallback callback;
    private Integer uuidHash;
    /**
     * Hashes not yet attempted. Whatever is still queued when over() runs is reported through
     * onFailed.
     */
    private Queue<Integer> failed;
    private Subscription subscription;



    public AssociationExecutor(MeshController controller, AssociationCallback callback, int... uuidHashList){
        this(uuidHashList,controller,callback);
    }

    public AssociationExecutor(int[] uuidHashList, MeshController controller, AssociationCallback callback) {
        if(singleton){
            throw new SingleInstanceException("在第一个使用完（Over()）之前，不要创建第二个实例");
        }
        singleton = true;

        meshService = controller.getMeshService();
        this.callback = callback;

        failed = new LinkedList<>();
        for(int uuidHash:uuidHashList){
            failed.add(uuidHash);
        }

        // Events are received from construction on, not only after start().
        subscription = controller.subscribeMeshEvents(this);
    }


    public void start(){
        // Guarded so that a second call cannot start a second attempt in parallel.
        if(!started) {
            started = true;

            startNext();
        }
    }

    public void stop(){
        // Non-zero only between EVENT_DEVICE_ASSOCIATED and the next startNext, so only that
        // device is reset. over() then reports the in-progress and queued hashes as failed.
        if(associatedDeviceId != 0){
            ConfigModelApi.resetDevice(associatedDeviceId);
        }
        over();
    }

    private void startNext(){
        if(!over){
            uuidHash = failed.poll();
            // An empty queue ends the run, and uuidHash stays null, so over() reports no extra
            // failure.
            if(uuidHash == null){
                over();
            }else {
                associatedDeviceId = 0;
                meshService.associateDevice(uuidHash, 0l, false);
            }
        }
    }

    /**
     * The body runs once. Clearing the singleton flag lets a new instance be created. The hash in
     * progress, if any, and every unattempted hash are reported as failed before onOver.
     */
    private synchronized void over(){
        if(!over) {
            over = true;
            singleton = false;
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            // uuidHash is cleared once the queue runs out, so it is set only while its attempt is
            // in progress.
            if (uuidHash != null) {
                callback.onFailed(uuidHash);
            }
            if (!failed.isEmpty()) {
                for (Integer h : failed) {
                    callback.onFailed(h);
                }
            }
            callback.onOver();
        }
    }

    @Override
    public void onMeshEvent(MeshEvent event) {
        if(!over) {
            switch (event.getType()) {
                case EVENT_LE_DISCONNECTED:
                    // Only the loss of the last connection ends the run; a drop while other
                    // connections remain is ignored.
                    if (event.getNumConnections() <= 0) {
                        over();
                    }
                    break;
                case EVENT_ASSOCIATING_DEVICE:
                    callback.onAssociating(uuidHash, event.getAssociatingProgress());
                    break;
                case EVENT_DEVICE_ASSOCIATED:
                    // Association alone is not reported as success. MODEL_LOW info is requested
                    // first, and progress is held at 99 until the EVENT_CONFIG_DEVICE_INFO reply
                    // arrives.
                    ConfigModelApi.getInfo(event.getDeviceId(), ConfigModelApi.DeviceInfo.MODEL_LOW);
                    associatedDeviceId = event.getDeviceId();
                    callback.onAssociating(uuidHash, 99);
                    break;
                case EVENT_CONFIG_DEVICE_INFO:
                    // The event carries the info type as an ordinal of DeviceInfo, and replies of
                    // any other type are ignored.
                    ConfigModelApi.DeviceInfo infoType = ConfigModelApi.DeviceInfo.values()[event.getDeviceInfoType()];
                    if (infoType == ConfigModelApi.DeviceInfo.MODEL_LOW) {
                        AssociationInfo info = new AssociationInfo();
                        info.deviceId = event.getDeviceId();
                        info.modelLow = event.getData().getLong("DEVICEINFORMATION");
                        // Callback exceptions are only logged, and the finally block still starts
                        // the next hash, so one failing callback does not stall the queue.
                        try {
                            callback.onSuccess(uuidHash, info);
                        } catch (Exception e) {
                            log.e(e);
                        } finally {
                            startNext();
                        }
                    }
                    break;
                case EVENT_TIMEOUT:
                    switch (event.getExpectedMsg()) {
                        // Only timeouts for expected messages 102 and 210 fail the current hash;
                        // any other timeout leaves the attempt waiting.
                        case 102:
                        case 210:
                            try {
                                callback.onFailed(uuidHash);
                            } catch (Exception e) {
                                log.e(e);
                            } finally {
                                startNext();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Result of one association, filled in by the executor and read through the getters.
     */
    public static class AssociationInfo{
        private long modelLow;
        private int deviceId;

        public long getModelLow() {
            return modelLow;
        }

        public int getDeviceId() {
            return deviceId;
        }
    }


    /**
     * Receives progress, success and failure per hash. onOver comes after the final onFailed calls
     * made in over().
     */
    public interface AssociationCallback{

        void onAssociating(int uuidHash, int progress);

        void onSuccess(int uuidHash, AssociationInfo info);

        void onFailed(int uuidHash);

        void onOver();
    }
}
