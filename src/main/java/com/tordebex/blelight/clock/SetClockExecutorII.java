/*
 * Writes one alarm to many mesh devices at once, each under its own clock ID from a fixed
 * device-to-ID map, and waits for all replies under a single timeout. start sends every device its
 * bytes and arms the timeout. Each matching reply removes that device from the map and reports
 * success or failure. The run ends when the map is empty, on disconnect or at the timeout, and
 * doOver reports every device still in the map as failed before calling onOver.
 */
package com.tordebex.blelight.clock;

import android.os.Handler;
import android.util.SparseIntArray;

import com.calterex.mesh.DataModelApi;
import com.tordebex.meshcontroller.MeshController;
import com.tordebex.meshcontroller.events.MeshEvent;
import com.tordebex.meshcontroller.interfaces.IMeshObserver;

import java.util.Arrays;

import rx.Subscription;

/**
 * 专用于批量设置时钟的执行者<br/>
 * 时钟ID由固定表进行映射
 */
public class SetClockExecutorII implements IMeshObserver<MeshEvent> {
    private Subscription subscription;
    private boolean isOver = false;

    private SetClockExecutor.OnSetClockListener onSetClockListener;
    private Handler handler;
    /**
     * Emptied as replies arrive, so the caller's map is consumed; whatever remains at the end is
     * the failed set.
     */
    private SparseIntArray dids;//固定ID
    /**
     * In milliseconds, as passed to postDelayed, and it covers the whole batch rather than each
     * device.
     */
    private int timeout;
    private AlarmData alarmData;

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            doOver();
        }
    };

    /**
     * @param mesh
     * @param dids  固定映射表
     * @param timeout
     * @param alarmData 只需要传入除了flag和闹钟ID之外的其它所有参数，框架会自动加上flag和闹钟ID
     * @param onSetClockListener
     */
    public SetClockExecutorII(MeshController mesh, SparseIntArray dids, int timeout, AlarmData alarmData, SetClockExecutor.OnSetClockListener onSetClockListener) {
        this.subscription = mesh.subscribeMeshEvents(this);
        handler = new Handler(mesh.getLooper());
        this.dids = dids;
        this.timeout = timeout;
        this.alarmData = alarmData;
        this.onSetClockListener = onSetClockListener;
    }

    public void start() {
        for (int i = 0; i < dids.size(); i++) {
            alarmData.setClockId((byte) dids.valueAt(i));
            // Each device gets its own copy, cut or padded to DATA_LENGTH, made right after its
            // clock ID is set.
            DataModelApi.sendData(dids.keyAt(i), Arrays.copyOf(alarmData.getData(), AlarmData.DATA_LENGTH), false);
        }
        // There is no resend: this one timeout covers all devices.
        handler.postDelayed(timeoutRunnable, timeout);
    }

    @Override
    public void onMeshEvent(MeshEvent meshEvent) {
        if (!isOver) {
            switch (meshEvent.getType()) {
                case EVENT_LE_DISCONNECTED:
                    doOver(); //MeshLib 断开之后需结束
                    break;
                case EVENT_DATA_SENT:
                case EVENT_RECEIVE_BLOCK_DATA:
                    byte[] data = meshEvent.getExtraData();
                    if (data == null) {
                    } else if (data.length > 2) {
                        // Only replies with this header from a device still awaited are counted;
                        // other data is ignored.
                        if (data[0] == AlarmData.KEY_SERVICE_CODE && data[1] == AlarmData.BLOCK_CMDID_RETURN_SET && dids.indexOfKey(meshEvent.getDeviceId()) >= 0) {//设置返回
                            int did = meshEvent.getDeviceId();
                            if (AlarmData.isReturnSuccessful(data) == 1) {
                                // Locking on this, like doOver, keeps a reply's map change and end
                                // check from interleaving with the timeout.
                                synchronized (SetClockExecutorII.this) {
                                    // The clock ID is set back to this device's value before the
                                    // shared alarmData is passed to onSuccess.
                                    alarmData.setClockId((byte) dids.get(did));
                                    dids.delete(did);
                                    onSetClockListener.onSuccess(did, alarmData);
                                    if (dids.size() == 0) doOver();
                                }
                            } else {
                                synchronized (SetClockExecutorII.this) {
                                    dids.delete(did);
                                    onSetClockListener.onFailed(did);
                                    if (dids.size() == 0) doOver();
                                }
                            }
                        }
                    } else if (data.length == 2 && data[1] == AlarmData.BLOCK_CMDID_REQUEST_TIME) {
                        MeshAlarmApi.syncTime(meshEvent.getDeviceId(), false, true);
                    }
            }
        }
    }

    /**
     * 执行结束方法
     */
    private synchronized void doOver() {
        // A second call (the timeout already dispatched as the last reply arrives) does nothing.
        if (isOver) return;
        isOver = true;
        handler.removeCallbacks(timeoutRunnable);
        if (dids.size() > 0) {
            for (int i = 0; i < dids.size(); i++) {
                onSetClockListener.onFailed(dids.keyAt(i));
            }
        }
        onSetClockListener.onOver();
        // Unsubscribing comes last, so the listener calls above run while still subscribed; isOver
        // already blocks further events.
        subscription.unsubscribe();
    }
}
