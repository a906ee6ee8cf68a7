package ca.velvavex.duo.ble.operationqueue;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the outcome of a queued descriptor operation. Errors raised before the GATT call
 * completes arrive with status -1.
 */
public interface BleDescriptorCallback {
    /**
     * Handles BLE operation callback for a descriptor operation.
     * @param descriptor BluetoothGattDescriptor object for the read or write operation.
     * @param result     The result of the operation.
     * @param status     The status received in the BluetoothGattCallback.
     */
    void onComplete(BluetoothGattDescriptor descriptor, BleOperationResult result, int status);
}
