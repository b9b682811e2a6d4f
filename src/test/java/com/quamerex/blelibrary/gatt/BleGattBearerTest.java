/*
 * Drives BleGattBearer through Robolectric's shadow GATT and checks what reaches its listeners.
 * setUp builds one service holding a readable, writable, notifying characteristic with a
 * descriptor, plus a property-less PLAIN characteristic. It then opens a connection through
 * BleManager with recorder as the listener for every kind of callback, and offers the service to
 * discovery. Each test calls connect(), which raises the connection and selects service,
 * characteristic and descriptor, then compares recorder.events, a list of strings in arrival
 * order, with the expected events.
 */
package com.quamerex.blelibrary.gatt;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.quamerex.blelibrary.BleManager;
import com.quamerex.blelibrary.gatt.exceptions.CallbackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleGattBearerTest {

    private static final UUID SERVICE = uuid(0xfff0);
    private static final UUID MISSING = uuid(0xfff8);
    private static final UUID CHARACTERISTIC = uuid(0xfff1);
    private static final UUID PLAIN = uuid(0xfff2);
    private static final UUID CCCD = uuid(0x2902);

    private static UUID uuid(int id) {
        // Places a 16-bit id in the Bluetooth base UUID, e.g. 0x2902 gives
        // "00002902-0000-1000-8000-00805f9b34fb".
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Held here, since the callback keeps its listeners only weakly. */
    private final Recorder recorder = new Recorder();
    private BleManager manager;
    private BluetoothDevice device;
    private BleGattBearer bearer;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;

    @Before
    public void setUp() {
        manager = BleManager.getBleManager().init(RuntimeEnvironment.getApplication());
        device = manager.getBluetoothAdapter().getRemoteDevice("11:22:33:44:55:66");

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        descriptor = new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        // Has no properties, permissions or descriptors, so selectionRules can select a
        // characteristic that has no descriptor.
        service.addCharacteristic(new BluetoothGattCharacteristic(PLAIN, 0, 0));

        bearer = manager.connectBluetoothDevice(device, false, recorder)
                .addOnReadRssiOrMtuCallback(recorder)
                .addOnCharacteristicCallback(recorder)
                .addOnDescriptorCallback(recorder);
        gatt = bearer.getBluetoothGatt();
        shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
    }

    @After
    public void tearDown() {
        manager.destroy();
    }

    private void connect() {
        shadowGatt.notifyConnection(device.getAddress());
        // Selection goes service, then characteristic, then descriptor. Each is looked up in the
        // one before, and selectionRules expects a NullPointerException when the one before is
        // missing.
        bearer.setService(SERVICE).setCharacteristic(CHARACTERISTIC).setDescriptor(CCCD);
    }

    @Test
    public void connectReadWriteNotifyAndReadRssiAndMtu() {
        // connecting starts service discovery, reported as its own state (3001)
        connect();

        characteristic.setValue(new byte[]{7});
        assertTrue(bearer.readCharacteristic());
        assertTrue(bearer.writeCharacteristic(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, shadowGatt.getLatestWrittenBytes());

        shadowGatt.allowCharacteristicNotification(characteristic);
        assertTrue(bearer.enableNotification());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());
        characteristic.setValue(new byte[]{9});
        // Calls the GATT callback directly, as the platform would on a notification, with the
        // value the characteristic now holds.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{9});

        shadowGatt.setRssi(-60);
        // RSSI and MTU are requested on the BluetoothGatt itself, not through the bearer, yet the
        // expected events show their results reaching recorder.
        assertTrue(gatt.readRemoteRssi());
        assertTrue(gatt.requestMtu(185));
        bearer.disconnect();

        // The recorded actions are 0 for a read, 1 for a write and 2 for a change. [1, 0] is the
        // platform's enable-notification value written to the descriptor, and states 2 and 0 are
        // the platform's connected and disconnected values.
        assertEquals(Arrays.asList("state 2", "state 3001", "characteristic 0 [7]", "characteristic 1 [1, 2]",
                "descriptor 1 [1, 0]", "characteristic 2 [9]", "rssi -60", "mtu 185", "state 0"), recorder.events);
    }

    @Test
    public void oneShotListenersRemovingThemselvesLeaveTheOthersNotified() {
        // each of these removes itself at its first event
        List<Recorder> once = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            once.add(new Recorder() {
                @Override
                public void onConnectionStateChange(int state) {
                    super.onConnectionStateChange(state);
                    // Removes itself from inside the dispatch of the very event it is handling.
                    bearer.removeOnConnectionCallback(this);
                }
            });
            bearer.addOnConnectionCallback(once.get(i));
        }
        connect();
        // recorder, added in setUp, still sees both events, so a removal during dispatch must not
        // skip or disturb the listeners that remain.
        assertEquals(Arrays.asList("state 2", "state 3001"), recorder.events);
        for (Recorder r : once) {
            // Each one-shot listener got only the first state, which shows its removal took effect
            // before discovery was reported.
            assertEquals(Arrays.asList("state 2"), r.events);
        }
    }

    @Test
    public void failedStatusesReachOnlyOnFailure() {
        connect();
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        // Each callback below gets a non-success status. The expected list holds only onFailure
        // entries for them, named by exception class and carrying that status, with none of the
        // usual success events.
        callback.onServicesDiscovered(gatt, 129);
        callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
        callback.onReadRemoteRssi(gatt, -50, 133);
        callback.onMtuChanged(gatt, 23, 134);
        // A disconnect with a failing status is expected as a ConnectionException with that
        // status, not as "state 0".
        shadowOf(device).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);

        // 2 and 257 are the platform's GATT_READ_NOT_PERMITTED and GATT_FAILURE values.
        assertEquals(Arrays.asList("state 2", "state 3001", "ConnectionException 129", "CharacteristicException 2",
                "DescriptorException 257", "ReadRssiException 133",
                "ReadMtuException 134", "ConnectionException 133"), recorder.events);
    }

    @Test
    public void refusedRequestsSendNothingFurther() {
        connect();
        shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertFalse(bearer.writeCharacteristic(new byte[]{1}));
        // notification not allowed locally: the descriptor is not written
        assertFalse(bearer.enableNotification());
        // Nothing reached the shadow at all: neither the refused characteristic value nor the
        // descriptor was written.
        assertNull(shadowGatt.getLatestWrittenBytes());
        // Only the two connection states from connect() are recorded, so refused requests report
        // no failure to the listener.
        assertEquals(2, recorder.events.size());
    }

    @Test
    public void selectionRules() {
        connect();
        // the same service again keeps the characteristic and descriptor
        bearer.setService(SERVICE);
        // Succeeding here shows that the descriptor selected in connect() survived the repeated
        // setService.
        assertTrue(bearer.writeDescriptor(new byte[]{1}));
        // another characteristic clears the descriptor
        bearer.setCharacteristic(PLAIN);
        // With no descriptor selected, enabling indication fails with a NullPointerException.
        assertThrows(NullPointerException.class, bearer::enableIndication);
        // PLAIN has no descriptors, so CCCD cannot be found under it.
        assertThrows(NullPointerException.class, () -> bearer.setDescriptor(CCCD));
        assertThrows(NullPointerException.class, () -> bearer.setService(MISSING));
        assertThrows(NullPointerException.class,
                () -> new BleGattBearer(gatt, new BleGattCallback()).setCharacteristic(CHARACTERISTIC));
    }

    private static class Recorder implements OnConnectionCallback, OnReadRssiOrMtuCallback,
            OnCharacteristicCallback, OnDescriptorCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnectionStateChange(int state) {
            events.add("state " + state);
        }

        @Override
        public void onReadRssiCallback(int rssi) {
            events.add("rssi " + rssi);
        }

        @Override
        public void onMtuCallback(int mtu) {
            events.add("mtu " + mtu);
        }

        @Override
        public void onCharacteristicCallback(byte action, BluetoothGattCharacteristic c) {
            events.add("characteristic " + action + " " + Arrays.toString(c.getValue()));
        }

        @Override
        public void onDescriptorCallback(byte action, BluetoothGattDescriptor d) {
            events.add("descriptor " + action + " " + Arrays.toString(d.getValue()));
        }

        @Override
        public void onFailure(CallbackException e) {
            events.add(e.getClass().getSimpleName() + " " + e.status);
        }
    }
}
