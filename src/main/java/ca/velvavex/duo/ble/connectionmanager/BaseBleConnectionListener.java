/*
 * Gives every BleConnectionListener callback an empty body, so a subclass passed to
 * BleConnectionManager.addListener can override only the events it handles. The manager calls
 * onConnectionStateChanged from setState after storing the new state. It forwards each GATT
 * callback only after its own logging and state handling. An override of onGattServicesDiscovered
 * with a success status therefore runs after the listener has already been told CONNECTED.
 */
package ca.velvavex.duo.ble.connectionmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Base abstract implementation of the {@link BleConnectionListener} interface, providing default
 * (empty) responses for all callbacks. Implementations of this class need only override the
 * methods they are interested in processing.
 */
public abstract class BaseBleConnectionListener implements BleConnectionListener {

    @Override
    public void onConnectionStateChanged(BleConnectionState newState) {

    }

    /**
     * Also forwarded on failure. A disconnect has already posted closeGatt, and a non-success
     * status while still connected has already called disconnect.
     */
    @Override
    public void onGattConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Unlike the other GATT callbacks this one has no status argument.
     */
    @Override
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onGattDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    public void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onGattReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }
}
