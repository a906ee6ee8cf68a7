/*
 * Callbacks that BleConnectionManager invokes on each entry of its listener list, in registration
 * order. One method matches each forwarded BluetoothGattCallback event, and
 * onConnectionStateChanged reports the manager's own states. Status ints come straight from the
 * Android GATT callback, where GATT_SUCCESS means success.
 */
package ca.velvavex.duo.ble.connectionmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BleConnectionListener {
    /**
     * Gets the state just stored by setState; on DISCONNECTED the manager's broadcast receivers
     * are already unregistered.
     */
    void onConnectionStateChanged(BleConnectionState newState);

    void onGattConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onGattServicesDiscovered(BluetoothGatt gatt, int status);

    void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onGattDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onGattReliableWriteCompleted(BluetoothGatt gatt, int status);
}
