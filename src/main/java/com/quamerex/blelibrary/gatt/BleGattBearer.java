/*
 * Wraps one BluetoothGatt connection with a selection cursor of service, characteristic and
 * descriptor, chosen in that order by UUID from the discovered services. Each setter needs the
 * level above it to be selected first and throws NullPointerException when a UUID is not found.
 * Making a new selection clears the levels below it, while selecting the same UUID again keeps
 * them. Read, write and notification calls act on the current selection and return the platform's
 * boolean for whether the request started; results arrive through listeners registered on the
 * shared BleGattCallback.
 */
package com.quamerex.blelibrary.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings({"MissingPermission", "WeakerAccess"})
public class BleGattBearer {

    private BleGattCallback bleGattCallback;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    // Rejects a null gatt. The callback should be the one passed to connectGatt, because events
    // arrive there and the add and remove methods forward to it.
    public BleGattBearer(BluetoothGatt gatt, BleGattCallback bleGattCallback) {
        if (gatt == null) {
            throw new NullPointerException("BluetoothGatt 不能为空");
        }
        this.gatt = gatt;
        this.bleGattCallback = bleGattCallback;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    // The selection is always cleared, even when the same object is passed, so setService must run
    // again before any read or write.
    public BleGattBearer setBluetoothGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            throw new NullPointerException();
        }
        if (this.gatt != gatt) {
            this.gatt = gatt;
        }
        this.service = null;
        this.characteristic = null;
        this.descriptor = null;
        return this;
    }

    public BleGattBearer setService(UUID uuid) {
        // Looks up a service only when none is selected or the UUID differs; a repeated call with
        // the same UUID keeps the current characteristic and descriptor.
        if (service == null || !service.getUuid().equals(uuid)) {
            this.service = gatt.getService(uuid);
            // The old characteristic and descriptor are cleared even when the service is missing.
            this.characteristic = null;
            this.descriptor = null;
            if (this.service == null) {
                throw new NullPointerException(uuid.toString() + "， 没有找到 Service");
            }
        }
        return this;
    }

    public BleGattBearer setCharacteristic(UUID uuid) {
        if (service != null) {
            if (characteristic == null || !characteristic.getUuid().equals(uuid)) {
                // On a miss the field becomes null before throwing, so setDescriptor and
                // characteristic reads and writes fail until a characteristic is found.
                this.characteristic = service.getCharacteristic(uuid);
                if (this.characteristic != null) {
                    this.descriptor = null;
                } else {
                    throw new NullPointerException(uuid.toString() + "， 没有找到 Characteristic");
                }
            }
        } else {
            throw new NullPointerException("请先设置服务");
        }
        return this;
    }

    public BleGattBearer setDescriptor(UUID uuid) {
        if (characteristic != null) {
            if (descriptor == null || !descriptor.getUuid().equals(uuid)) {
                // On a miss the descriptor is null afterwards, so descriptor reads, writes and
                // notification calls throw until a valid one is set.
                this.descriptor = characteristic.getDescriptor(uuid);
                if (this.descriptor == null) {
                    throw new NullPointerException(uuid.toString() + "， 没有找到 Descriptor ");
                }
            }
        } else {
            throw new NullPointerException("请先设置描述符");
        }
        return this;
    }


    // Every listener method forwards to the shared BleGattCallback and returns this for chaining.
    public BleGattBearer addOnConnectionCallback(OnConnectionCallback onConnectionCallback) {
        bleGattCallback.addOnConnectionCallback(onConnectionCallback);
        return this;
    }

    public BleGattBearer addOnReadRssiOrMtuCallback(OnReadRssiOrMtuCallback onReadRssiOrMtuCallback) {
        bleGattCallback.addOnReadRssiOrMtuCallback(onReadRssiOrMtuCallback);
        return this;
    }

    public BleGattBearer addOnCharacteristicCallback(OnCharacteristicCallback onCharacteristicCallback) {
        bleGattCallback.addOnCharacteristicCallback(onCharacteristicCallback);
        return this;
    }

    public BleGattBearer addOnDescriptorCallback(OnDescriptorCallback onDescriptorCallback) {
        bleGattCallback.addOnDescriptorCallback(onDescriptorCallback);
        return this;
    }


    public BleGattBearer removeOnConnectionCallback(OnConnectionCallback onConnectionCallback) {
        bleGattCallback.removeOnConnectionCallback(onConnectionCallback);
        return this;
    }

    public BleGattBearer removeOnReadRssiOrMtuCallback(OnReadRssiOrMtuCallback onReadRssiOrMtuCallback) {
        bleGattCallback.removeOnReadRssiOrMtuCallback(onReadRssiOrMtuCallback);
        return this;
    }

    public BleGattBearer removeOnCharacteristicCallback(OnCharacteristicCallback onCharacteristicCallback) {
        bleGattCallback.removeOnCharacteristicCallback(onCharacteristicCallback);
        return this;
    }

    public BleGattBearer removeOnDescriptorCallback(OnDescriptorCallback onDescriptorCallback) {
        bleGattCallback.removeOnDescriptorCallback(onDescriptorCallback);
        return this;
    }


    // CHARACTERISTIC

    public boolean readCharacteristic() {
        if (characteristic != null) {
            return gatt.readCharacteristic(characteristic);
        } else {
            throw new NullPointerException("请先设置 特征值");
        }
    }

    public boolean writeCharacteristic(byte[] bytes) {
        if (characteristic != null) {
            // setValue only stores the bytes locally; if it returns false, no write is attempted.
            // A true result means the write was started, not that it finished.
            return characteristic.setValue(bytes) && gatt.writeCharacteristic(characteristic);
        } else {
            throw new NullPointerException("请先设置 特征值");
        }
    }


    // DESCRIPTOR

    public boolean readDescriptor() {
        if (descriptor != null) {
            return gatt.readDescriptor(descriptor);
        } else {
            throw new NullPointerException("请先设置 描述符");
        }
    }

    public boolean writeDescriptor(byte[] bytes) {
        if (descriptor != null) {
            // Same short-circuit as the characteristic write: the bytes are stored locally first,
            // and the remote write starts only if storing succeeded.
            return descriptor.setValue(bytes) && gatt.writeDescriptor(descriptor);
        } else {
            throw new NullPointerException("请先设置 描述符");
        }
    }

    public boolean enableNotification() {
        return enableNotification(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean enableIndication() {
        return enableNotification(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }


    public boolean disableNotificationOrIndication() {
        return enableNotification(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    // Works on whichever descriptor is selected, so the caller must select the descriptor that
    // controls notifications first. The steps run in order and stop at the first false: store the
    // value, switch local delivery, write to the remote device. Example:
    // DISABLE_NOTIFICATION_VALUE gives enable = false, and either enable value gives true.
    private boolean enableNotification(byte[] bytes) {
        if (characteristic != null && descriptor != null) {
            // local notifications are switched off together with the descriptor value
            boolean enable = !Arrays.equals(bytes, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return descriptor.setValue(bytes)
                    && gatt.setCharacteristicNotification(characteristic, enable)
                    && gatt.writeDescriptor(descriptor);
        } else {
            throw new NullPointerException("请先设置 特征值 和 描述符");
        }
    }


    // DISCONNECT

    public void disconnect() {
        // The selection and the listeners stay in place after disconnecting.
        gatt.disconnect();
    }

}
