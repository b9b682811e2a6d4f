/*
 * Writes one alarm to a queue of mesh devices, one device at a time, with up to two sends each.
 * For each device it picks a clock ID from the fixed alarmIds map or from the Realm database,
 * sends the alarm bytes and arms a three-second timeout on the mesh controller's looper. A reply
 * from the current device or the timeout decides between success and a resend, and a second
 * failure reports the device and moves on. Mesh events are watched from construction until doOver,
 * which reports the devices in eQueue as failed and then calls onOver.
 */
package com.tordebex.blelight.clock;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.clock.AlarmClock;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.db.MeshDB;
import com.tordebex.meshcontroller.db.MeshDBHelper;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.executors.QueueExecutor;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;
import com.tordebex.meshcontroller.utils.Log;

import io.realm.Realm;

import java.util.Queue;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

/**
 * 专用于设置时钟的执行者<br/>
 * 时钟ID自动计算<br/>
 * 设置时钟延时3s判断为失败<br/>
 * 如有失败会再重发1次(Plus)<br/>
 */
public class SetClockExecutor extends QueueExecutor<Integer> implements IMeshObserver<MeshEvent> {
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(3);// Goowi时钟延时为3s

    private Subscription subscription;
    private AlarmClock alarmClock;
    private AlarmData alarmData;
    private byte failedCount = 0;

    private OnSetClockListener onSetClockListener;
    private Handler handler;
    private SparseIntArray alarmIds;//固定ID 用于回滚

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            doFailed();
        }
    };

    public SetClockExecutor(Queue<Integer> deviceIds, AlarmClock alarmClock, MeshController mesh, OnSetClockListener onSetClockListener, SparseIntArray alarmIds) {
        super(deviceIds);
        // The subscription starts in the constructor, so events are observed even before start;
        // doOver ends it.
        this.subscription = mesh.subscribeMeshEvents(this);
        this.alarmClock = alarmClock;
        this.alarmData = new AlarmData(alarmClock.realmGet$alarmData());
        this.onSetClockListener = onSetClockListener;
        handler = new Handler(mesh.getLooper());
        this.alarmIds = alarmIds;
    }

    public void start() {
        startNext();
    }

    @Override
    protected void doNext(@NonNull Integer device) {
        // Each device starts with a clean failure count, so a resend for an earlier device does
        // not shorten its retries.
        failedCount = 0;
        byte clockId;
        if (alarmIds == null) {
            Realm mRealm = MeshDB.newRealm();
            clockId = (byte) MeshDBHelper.minLessAlarmId(mRealm, device);
            mRealm.close();
            // A looked-up ID above MAX_INDEX_OF_CLOCK stops the run with an exception instead of
            // sending.
            if (clockId > AlarmData.MAX_INDEX_OF_CLOCK) {
                throw new RuntimeException("不应该存在 8 以上的闹钟ID");
            }
        } else {
            // SparseIntArray.get returns 0 for a device missing from the map, so such a device
            // gets clock ID 0.
            clockId = (byte) alarmIds.get(device);
        }
        alarmData.setClockId(clockId);
        sendData();
    }

    private void sendData() {
        DataModelApi.sendData(current, alarmData.getData(), false);
        // Removing before posting keeps a single timeout pending, and a resend restarts the full
        // three seconds.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT);
    }

    @Override
    protected void doOver() {
        // Unsubscribing first stops further events and removing the timeout stops a pending
        // resend; onOver runs in finally even if a failure report throws.
        subscription.unsubscribe();
        handler.removeCallbacks(timeout);
        try {
            if (!eQueue.isEmpty()) {
                for (Integer device : eQueue) {
                    onSetClockListener.onFailed(device);
                }
            }
        } catch (Exception e) {
            Log.E("SetClockExecutor", e);
        } finally {
            onSetClockListener.onOver();
        }
    }

    @Override
    public void onMeshEvent(MeshEvent meshEvent) {
        if (!isOver) {
            switch (meshEvent.getType()) {
                case EVENT_LE_DISCONNECTED:
                    over(); //MeshLib 断开之后需结束
                    break;
                case EVENT_DATA_SENT:
                case EVENT_RECEIVE_BLOCK_DATA:
                    byte[] data = meshEvent.getExtraData();
                    if (data == null) {
                    } else if (data.length > 2) {
                        // Replies from other devices are ignored, and the timeout is cancelled
                        // only for the current device.
                        if (meshEvent.getDeviceId() == current) {
                            handler.removeCallbacks(timeout);
                            if (AlarmData.isReturnSuccessful(data) == 1) {
                                doSuccess();
                            } else {
                                doFailed();
                            }
                        }
                    } else if (data.length == 2 && data[1] == AlarmData.BLOCK_CMDID_REQUEST_TIME) {
                        MeshAlarmApi.syncTime(meshEvent.getDeviceId(), false, true);
                    }
            }
        }
    }

    private void doSuccess() {
        onSetClockListener.onSuccess(current, alarmData);
        startNext();
    }

    private void doFailed() {
        // Example: a timeout or a bad reply sets failedCount from 0 to 1 and resends; the next
        // failure reports onFailed and advances, so no device gets more than two sends.
        if (failedCount < 1) {
            sendData();
            failedCount++;
        } else {
            failedCount = 0;
            onSetClockListener.onFailed(current);
            startNext();
        }
    }

    public interface OnSetClockListener {
        void onSuccess(int did, AlarmData data);

        void onFailed(int did);

        void onOver();
    }
}
