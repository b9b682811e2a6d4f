/*
 * Resets a queue of mesh devices one at a time. Each device taken from the queue is sent a reset
 * command, and the executor then waits for one of two outcomes: a mesh appearance or discovery
 * event carrying that device's UUID hash counts as success, and the per-device timeout firing
 * counts as failure. Either outcome is reported to the callback and the next device is taken. The
 * constructor subscribes to mesh events, so controller events reach onMeshEvent. An optional
 * overall timeout can end the run early, and onOver then reports whatever is still queued and
 * drops the subscription.
 */
package com.tordebex.meshcontroller.executors;

import android.os.Handler;
import android.util.Log;

import com.calterex.mesh.ConfigModelApi;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.model.MeshDevice;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;

import java.util.Queue;

import rx.Subscription;

/**
 * 用于复位用户选择设备
 */
@Deprecated
public class ResetDevicesExecutor implements IMeshObserver<MeshEvent> {

    /**
     * Device currently awaiting confirmation. It is volatile because the caller's first start()
     * sets it without holding the lock.
     */
    private volatile MeshDevice resetDevice;
    /**
     * Consumed with poll(), so by the end of a run it holds only devices that were never
     * attempted, and onOver passes it to onComplete as it is.
     */
    private Queue<MeshDevice>   devicesNeedReset;
    private MeshController      meshController;
    private ResetCallback       resetCallback;

    private Handler timeoutHandler;
    // 设备复位、连接超时
    private long    singleTimeout;
    // 整体复位设备时超时
    private long    totalTimeout;
    private Subscription subscription;

    private boolean started = false;

    public ResetDevicesExecutor(Queue<MeshDevice> devicesNeedReset, MeshController meshController,
                                Handler timeoutHandler, ResetCallback resetCallback,
                                long singleTimeout, long totalTimeout) {
        this.devicesNeedReset = devicesNeedReset;
        this.meshController   = meshController;
        this.timeoutHandler   = timeoutHandler;
        this.resetCallback    = resetCallback;
        this.singleTimeout    = singleTimeout;
        this.totalTimeout     = totalTimeout;
        this.subscription     = this.meshController.subscribeMeshEvents(this);
    }

    /**
     * Fires singleTimeout ms after a reset is sent if no matching event has arrived; it reports
     * the current device as failed and moves on to the next one.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("qiu", "Thread timeoutRunnable: " + Thread.currentThread().toString());
            onResult(false);
        }
    };
    /**
     * Posted once per run, and only when totalTimeout is zero or more. When it fires the run ends
     * even if devices remain queued.
     */
    private Runnable timeoverRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("qiu", "Thread timeoutRunnable: " + Thread.currentThread().toString());
            onOver();
        }
    };

    public void start() {
        Log.e("qiu", "Thread start: " + Thread.currentThread().toString());
        MeshDevice deviceNeedReset = devicesNeedReset.poll();
        resetDevice = deviceNeedReset;
        if (deviceNeedReset == null) {
            onOver();
            return;
        } else {
            // Cancels the previous device's pending timeout, so a device already confirmed by an
            // event is not later reported as failed as well.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            ConfigModelApi.resetDevice(deviceNeedReset.getDeviceId());
            timeoutHandler.postDelayed(timeoutRunnable, singleTimeout);
        }

        // Only the first call of a run arms the overall timer, because start() is re-entered after
        // every result; onOver clears the flag.
        if (!started) {
            started = true;
            if (totalTimeout >= 0) {
                timeoutHandler.postDelayed(timeoverRunnable, totalTimeout);
            }
        }
    }

    private synchronized void onResult(boolean result) {
        resetCallback.onResetResult(resetDevice, result);
        start();
    }

    private synchronized void onOver() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.removeCallbacks(timeoverRunnable);
        resetCallback.onComplete(devicesNeedReset);
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        started = false;
    }

    @Override
    public synchronized void onMeshEvent(MeshEvent meshEvent) {
        Log.e("qiu", "Thread onMeshEvent: " + Thread.currentThread().toString());
        switch (meshEvent.getType()) {
            case EVENT_DEVICE_APPEARANCE:
            case EVENT_DEVICE_DISCOVERED:
                // 检测到的设备是当前复位的设备时，视为复位成功
                if (resetDevice != null && resetDevice.getUuidHash() == meshEvent.getUuidHash31()) {
                    onResult(true);
                }
                break;
        }
    }

    public interface ResetCallback {
        void onComplete(Queue<MeshDevice> stillNeedResets);
        void onResetResult(MeshDevice device, boolean reset);
    }
}
