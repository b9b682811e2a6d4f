/*
 * Receives Android GATT events and passes each one on to registered listeners of four kinds:
 * connection, RSSI/MTU, characteristic and descriptor. Each platform callback compares the status
 * with GATT_SUCCESS. On success it hands the value to the listeners' success method; otherwise it
 * wraps the status in an exception and calls their onFailure instead. Listeners sit in
 * WeakHashMaps used as sets, so a listener reachable only from here can be collected and silently
 * drop out. A connect event starts service discovery, and its result reaches the same connection
 * listeners as an extra state.
 */
package com.quamerex.blelibrary.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.quamerex.blelibrary.BleManager;
import com.quamerex.blelibrary.gatt.exceptions.CallbackException;
import com.quamerex.blelibrary.gatt.exceptions.CharacteristicException;
import com.quamerex.blelibrary.gatt.exceptions.ConnectionException;
import com.quamerex.blelibrary.gatt.exceptions.DescriptorException;
import com.quamerex.blelibrary.gatt.exceptions.ReadMtuException;
import com.quamerex.blelibrary.gatt.exceptions.ReadRssiException;
import com.quamerex.blelibrary.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

public class BleGattCallback extends BluetoothGattCallback {

    /**
     * One log tag for every message from this class, so all GATT events can be filtered together.
     */
    private static final String TAG = "BleManager";

    /**
     * The maps are used only as sets of keys, so every entry maps to this single shared
     * placeholder.
     */
    private static final Object VALUE = new Object();

    /**
     * Adding the same listener twice keeps a single entry. Each notify loop runs over a copy of
     * the listeners, so a listener may add or remove listeners of its own kind (itself too) during
     * the loop; the change holds from the next event.
     */
    private WeakHashMap<OnConnectionCallback, Object> onConnectionCallbacks = new WeakHashMap<>(1);
    /**
     * These maps keep the same rules as the one above. Because keys are weak, callers must hold
     * their own reference to a listener, or it may disappear without any remove call.
     */
    private WeakHashMap<OnReadRssiOrMtuCallback, Object> onReadRssiOrMtuCallbacks = new WeakHashMap<>(1);
    private WeakHashMap<OnCharacteristicCallback, Object> onCharacteristicCallbacks = new WeakHashMap<>(1);
    private WeakHashMap<OnDescriptorCallback, Object> onDescriptorCallbacks = new WeakHashMap<>(1);

    /**
     * put only replaces the placeholder for an existing key. Returning this lets several add and
     * remove calls be chained in one expression.
     */
    public BleGattCallback addOnConnectionCallback(OnConnectionCallback onConnectionCallback) {
        onConnectionCallbacks.put(onConnectionCallback, VALUE);
        return this;
    }

    public BleGattCallback addOnReadRssiOrMtuCallback(OnReadRssiOrMtuCallback onReadRssiOrMtuCallback) {
        onReadRssiOrMtuCallbacks.put(onReadRssiOrMtuCallback, VALUE);
        return this;
    }

    public BleGattCallback addOnCharacteristicCallback(OnCharacteristicCallback onCharacteristicCallback) {
        onCharacteristicCallbacks.put(onCharacteristicCallback, VALUE);
        return this;
    }

    public BleGattCallback addOnDescriptorCallback(OnDescriptorCallback onDescriptorCallback) {
        onDescriptorCallbacks.put(onDescriptorCallback, VALUE);
        return this;
    }

    /**
     * Removing a listener that was never added, or was already collected, changes nothing.
     */
    public BleGattCallback removeOnConnectionCallback(OnConnectionCallback onConnectionCallback) {
        onConnectionCallbacks.remove(onConnectionCallback);
        return this;
    }

    public BleGattCallback removeOnReadRssiOrMtuCallback(OnReadRssiOrMtuCallback onReadRssiOrMtuCallback) {
        onReadRssiOrMtuCallbacks.remove(onReadRssiOrMtuCallback);
        return this;
    }

    public BleGattCallback removeOnCharacteristicCallback(OnCharacteristicCallback onCharacteristicCallback) {
        onCharacteristicCallbacks.remove(onCharacteristicCallback);
        return this;
    }

    public BleGattCallback removeOnDescriptorCallback(OnDescriptorCallback onDescriptorCallback) {
        onDescriptorCallbacks.remove(onDescriptorCallback);
        return this;
    }

    /**
     * The state reaches listeners only on the success path. On failure it is dropped, so a
     * listener sees only the exception, not the new state.
     */
    private void notifyOnConnectionCallback(ConnectionException e, int state) {
        // Besides allowing changes during the loop, the copy holds strong references, so no
        // listener can be collected partway through the loop.
        Iterator<OnConnectionCallback> iterator = new ArrayList<>(onConnectionCallbacks.keySet()).iterator();
        if (e == null) {
            while (iterator.hasNext()) {
                iterator.next().onConnectionStateChange(state);
            }
        } else {
            notifyFailure(iterator, e);
        }
    }

    /**
     * isRssi picks onReadRssiCallback or onMtuCallback for a success. On failure both value and
     * isRssi are ignored, and the exception type is the only way to tell them apart.
     */
    private void notifyOnReadRssiOrMtuCallback(CallbackException e, boolean isRssi, int value) {
        Iterator<OnReadRssiOrMtuCallback> iterator = new ArrayList<>(onReadRssiOrMtuCallbacks.keySet()).iterator();
        if (e == null) {
            if (isRssi) {
                while (iterator.hasNext()) {
                    iterator.next().onReadRssiCallback(value);
                }
            } else {
                while (iterator.hasNext()) {
                    iterator.next().onMtuCallback(value);
                }
            }
        } else {
            notifyFailure(iterator, e);
        }
    }

    /**
     * On failure, neither the action nor the characteristic reaches listeners; onFailure gets only
     * the exception, whose type and message carry the operation.
     */
    private void notifyOnCharacteristicCallback(CharacteristicException e, BluetoothGattCharacteristic characteristic, byte action) {
        Iterator<OnCharacteristicCallback> iterator = new ArrayList<>(onCharacteristicCallbacks.keySet()).iterator();
        if (e == null) {
            while (iterator.hasNext()) {
                iterator.next().onCharacteristicCallback(action, characteristic);
            }
        } else {
            notifyFailure(iterator, e);
        }
    }

    /**
     * Same shape as the characteristic case: the action and descriptor reach only the success
     * method.
     */
    private void notifyOnDescriptorCallback(DescriptorException e, BluetoothGattDescriptor descriptor, byte action) {
        Iterator<OnDescriptorCallback> iterator = new ArrayList<>(onDescriptorCallbacks.keySet()).iterator();
        if (e == null) {
            while (iterator.hasNext()) {
                iterator.next().onDescriptorCallback(action, descriptor);
            }
        } else {
            notifyFailure(iterator, e);
        }
    }

    /**
     * Shared by all four notify methods through the OnFailure bound. A listener that throws ends
     * the loop, so later listeners miss this event, and the caller's catch logs the exception.
     */
    private <T extends OnFailure> void notifyFailure(Iterator<T> iterator, CallbackException e) {
        while (iterator.hasNext()) {
            iterator.next().onFailure(e);
        }
    }

    /**
     * 连接状态改变（连接、断开）
     *
     * @param gatt     gatt
     * @param status   gatt 状态码
     * @param newState 新的状态码
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The device string is built only in debug mode, so release builds skip the concatenation.
        if (BleManager.DEBUG) {
            Log.d(TAG, "onConnectionStateChange() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], status = [" + status + "], newState = [" + newState + "]");
        }
        try {
            // status and newState are independent. For example, status 133 with newState 0 gives
            // listeners only onFailure, with a ConnectionException holding 133.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyOnConnectionCallback(null, newState);
            } else {
                notifyOnConnectionCallback(new ConnectionException("断开 Gatt 连接异常", status), newState);
            }
        } catch (Exception e) {
            Log.e(TAG, "onConnectionStateChange: ", e);
        }

        // Sits outside the try and does not check status, so discovery starts on any connected
        // report, even after a failure status or a throwing listener. Listeners then see
        // STATE_CONNECTED first and STATE_SERVICES_DISCOVERED later.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            gatt.discoverServices();
        }
    }

    /**
     * 发现 Ble 蓝牙服务
     *
     * @param gatt   gatt
     * @param status gatt 状态码
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onServicesDiscovered() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleManager.DEBUG) {
                    // Prints the whole service table only in debug mode, before listeners are
                    // told.
                    BluetoothUtils.printServices(gatt, TAG);
                }
                // Discovery completion is reported as the custom state 3001 through the same
                // onConnectionStateChange method as the platform states.
                notifyOnConnectionCallback(null, OnConnectionCallback.STATE_SERVICES_DISCOVERED);
            } else {
                // The STATE_DISCONNECTED argument never reaches listeners, because the failure
                // path ignores the state; they get only the ConnectionException.
                notifyOnConnectionCallback(new ConnectionException("发现 Gatt 服务异常", status), BluetoothGatt.STATE_DISCONNECTED);
            }
        } catch (Exception e) {
            // Unlike the other handlers, listener exceptions here are logged only in debug mode.
            if (BleManager.DEBUG) {
                Log.e(TAG, "onServicesDiscovered: ", e);
            }
        }
    }

    /**
     * 读取特征值（characteristic）
     *
     * @param gatt           gatt
     * @param characteristic 特征值
     * @param status         gatt 状态码
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (BleManager.DEBUG) {
            // Arrays.toString prints "null" when the characteristic has no value yet, so the log
            // line cannot throw on that.
            Log.d(TAG, "onCharacteristicRead() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], characteristic = [" + Arrays.toString(characteristic.getValue()) + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Listeners receive the platform characteristic object itself and read the bytes
                // through its getValue.
                notifyOnCharacteristicCallback(null, characteristic, OnCharacteristicCallback.CHARACTERISTIC_READ);
            } else {
                // The characteristic is passed as null here, but it goes unused, because the
                // failure path reports only the exception.
                notifyOnCharacteristicCallback(new CharacteristicException("特征值（characteristic）读取失败", status), null, OnCharacteristicCallback.CHARACTERISTIC_READ);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCharacteristicRead: ", e);
        }
    }

    /**
     * 写入特征值（characteristic）
     *
     * @param gatt           gatt
     * @param characteristic 特征值
     * @param status         gatt 状态码
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onCharacteristicWrite() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], characteristic = [" + Arrays.toString(characteristic.getValue()) + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyOnCharacteristicCallback(null, characteristic, OnCharacteristicCallback.CHARACTERISTIC_WRITE);
            } else {
                // Mirrors the read failure, with the write action code, and again reaches
                // listeners only as the exception.
                notifyOnCharacteristicCallback(new CharacteristicException("特征值（characteristic）写入失败", status), null, OnCharacteristicCallback.CHARACTERISTIC_WRITE);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCharacteristicWrite: ", e);
        }
    }

    /**
     * 特征值（characteristic）改变时，支持 Indicate 和 Notification
     *
     * @param gatt           gatt
     * @param characteristic 特征值
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onCharacteristicChanged() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], characteristic = [" + Arrays.toString(characteristic.getValue()) + "]");
        }
        try {
            // The platform gives no status for notifications or indications, so this event always
            // takes the success path with the CHARACTERISTIC_CHANGED action.
            notifyOnCharacteristicCallback(null, characteristic, OnCharacteristicCallback.CHARACTERISTIC_CHANGED);
        } catch (Exception e) {
            Log.e(TAG, "onCharacteristicChanged: ", e);
        }
    }

    /**
     * 描述符读取
     *
     * @param gatt       gatt
     * @param descriptor 描述符
     * @param status     gatt 状态码
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onDescriptorRead() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], descriptor = [" + Arrays.toString(descriptor.getValue()) + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success passes the descriptor with DESCRIPTOR_READ; listeners tell reads from
                // writes by this byte.
                notifyOnDescriptorCallback(null, descriptor, OnDescriptorCallback.DESCRIPTOR_READ);
            } else {
                // The descriptor argument is null and unused, since failures carry only the
                // exception.
                notifyOnDescriptorCallback(new DescriptorException("描述符（characteristic）读取失败", status), null, OnDescriptorCallback.DESCRIPTOR_READ);
            }
        } catch (Exception e) {
            Log.e(TAG, "onDescriptorRead: ", e);
        }
    }

    /**
     * 描述符写入
     *
     * @param gatt       gatt
     * @param descriptor 描述符
     * @param status     gatt 状态码
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onDescriptorWrite() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], descriptor = [" + Arrays.toString(descriptor.getValue()) + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyOnDescriptorCallback(null, descriptor, OnDescriptorCallback.DESCRIPTOR_WRITE);
            } else {
                // Same failure handling as the descriptor read, with the write action code.
                notifyOnDescriptorCallback(new DescriptorException("描述符（characteristic）写入失败", status), null, OnDescriptorCallback.DESCRIPTOR_WRITE);
            }
        } catch (Exception e) {
            Log.e(TAG, "onDescriptorWrite: ", e);
        }
    }

    /**
     * 可靠的写入完成时调用
     *
     * @param gatt   gatt
     * @param status gatt 状态码
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Reliable write completion is only logged; no listener kind receives it.
        if (BleManager.DEBUG) {
            Log.d(TAG, "onReliableWriteCompleted() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], status = [" + status + "]");
        }
    }

    /**
     * 读取 Rssi
     *
     * @param gatt   gatt
     * @param rssi   rssi
     * @param status gatt 状态码
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onReadRemoteRssi() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], rssi = [" + rssi + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // true routes the value to onReadRssiCallback rather than onMtuCallback.
                notifyOnReadRssiOrMtuCallback(null, true, rssi);
            } else {
                // The rssi value is passed along but dropped by the failure path; listeners get
                // only the ReadRssiException.
                notifyOnReadRssiOrMtuCallback(new ReadRssiException("读取 RSSI 失败", status), true, rssi);
            }
        } catch (Exception e) {
            Log.e(TAG, "onReadRemoteRssi: ", e);
        }
    }

    /**
     * MTU 改变
     *
     * @param gatt   gatt
     * @param mtu    mtu
     * @param status gatt 状态码
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (BleManager.DEBUG) {
            Log.d(TAG, "onMtuChanged() called with: device = [" + BluetoothUtils.bluetoothDeviceToString(gatt.getDevice()) + "], mtu = [" + mtu + "], status = [" + status + "]");
        }
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // false routes the negotiated MTU to onMtuCallback.
                notifyOnReadRssiOrMtuCallback(null, false, mtu);
            } else {
                // Passes 0 as the MTU, which the failure path ignores; only the ReadMtuException
                // reaches listeners.
                notifyOnReadRssiOrMtuCallback(new ReadMtuException("MTU 异常", status), false, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "onMtuChanged: ", e);
        }
    }
}
