/*
 * Independent static helpers for Android Bluetooth with no shared state. One starts the system
 * request to turn Bluetooth on, and one logs the attribute tree of a connected GATT. Another
 * formats a device as text. Two reach framework methods by reflection; they log any reflection
 * failure and do not rethrow it.
 */
package com.quamerex.blelibrary.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class BluetoothUtils {

	/**
	 * The user's answer comes back through the activity's onActivityResult with this same
	 * requestCode. Nothing here checks whether Bluetooth is already on.
	 */
	public static void enableBluetooth(Activity activity, int requestCode){
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Logs each level at a lower priority: services at info, characteristics at debug and
	 * descriptors at verbose, so a log filter can hide the deeper levels. Printed values are those
	 * each object already holds; nothing is read from the device.
	 */
	public static void printServices(BluetoothGatt bluetoothGatt, String tag) {
		if(bluetoothGatt == null) return;
		// A null tag falls back to this class's simple name.
		if(tag == null){
			tag = BluetoothUtils.class.getSimpleName();
		}
		List<BluetoothGattService> services = bluetoothGatt.getServices();
		for (BluetoothGattService service : services){
			Log.i(tag, "Service:            "+ service.getUuid());
			List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : gattCharacteristics){
				Log.d(tag, "----Characteristic: "+characteristic.getUuid()+" value: "+ Arrays.toString(characteristic.getValue()));
				List<BluetoothGattDescriptor> gattDescriptors = characteristic.getDescriptors();
				for(BluetoothGattDescriptor descriptor: gattDescriptors){
					Log.v(tag, "--------Descriptor: "+ descriptor.getUuid() + " value: "+ Arrays.toString(descriptor.getValue()));
				}
			}
		}
	}

    /**
     * device must be non-null; a device with no name prints as "null".
     */
    public static String bluetoothDeviceToString(BluetoothDevice device) {
        return "name=["+device.getName()+"], address=["+device.getAddress()+"]";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static ScanRecord parseScanRecordFromBytes(byte[] scanRecord){
		try {
			// parseFromBytes is looked up as a declared method and invoked with a null receiver,
			// so it is called as static. A failed lookup, a failed access or an exception inside
			// the call returns null, so callers must handle null.
			Method m = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
			m.setAccessible(true);
			return (ScanRecord) m.invoke(null, scanRecord);
		} catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			Log.e("BleManager", "parseScanRecordFromBytes: ", e);
			return null;
		}
	}

	private void unpairDevice(BluetoothDevice device) {
		try {
			// removeBond is fetched as a public method with no arguments on the device's runtime
			// class. Any failure is only logged.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {Log.e("BleManager", e.getMessage(), e);}
	}
}
