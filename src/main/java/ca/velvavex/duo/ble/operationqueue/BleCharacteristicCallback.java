package ca.velvavex.duo.ble.operationqueue;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the outcome of a queued characteristic operation, and every notification or indication
 * for a subscribed characteristic, which arrives as SUCCESS with status 0.
 */
public interface BleCharacteristicCallback {
    /**
     * Handles BLE operation callback for a characteristic operation.
     * @param characteristic BluetoothGattCharacteristic object for the read or write operation.
     * @param result         The result of the operation.
     * @param status         The status received in the BluetoothGattCallback.
     */
    void onComplete(BluetoothGattCharacteristic characteristic, BleOperationResult result, int status);
}
