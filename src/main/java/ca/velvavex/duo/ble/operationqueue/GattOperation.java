/*
 * Holds one queued GATT request: whether it is a read or a write, the characteristic or descriptor
 * it targets, the caller's callback and the action that starts it. Each constructor sets only one
 * of the two target and callback pairs. The queue calls performAction to start the request, then
 * hands the matching GATT callback to onCharacteristicOperation or onDescriptorOperation. These
 * check that the target and kind match before turning the status into a result. errorCallback
 * reports failures that produced no GATT status.
 */
package ca.velvavex.duo.ble.operationqueue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import ca.velvavex.duo.ble.BluetoothUtils;

class GattOperation {
    /**
     * Uses the same tag string as BleOperationQueue, so log lines from both come under one tag.
     */
    private static final String TAG = "BleOperationQueue";

    enum OpType {READ, WRITE}
    interface GattAction {
        /**
         * Perform the BLE operation.
         * @param operation Object containing the operation to perform.
         */
        void perform(GattOperation operation);
    }

    private OpType op;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    private BleCharacteristicCallback characteristicCallback;
    private BleDescriptorCallback descriptorCallback;
    /**
     * Receives this operation when run, so a failed start can be reported against it and the queue
     * can move on.
     */
    private GattAction action;

    /**
     * Constructor for characteristic operation. No error will be returned for a null characteristic
     * provided here - an error will occur when onXOperation is called if the object does not match
     * or the op type is different.
     */
    GattOperation(OpType op, BluetoothGattCharacteristic characteristic, BleCharacteristicCallback callback, GattAction action) {
        this.op = op;
        this.characteristic = characteristic;
        this.characteristicCallback = callback;
        this.action = action;
    }

    /**
     * Constructor for descriptor operation. No error will be returned for a null descriptor
     * provided here - an error will occur when onXOperation is called if the object does not match
     * or the op type is different.
     */
    GattOperation(OpType op, BluetoothGattDescriptor descriptor, BleDescriptorCallback callback, GattAction action) {
        this.op = op;
        this.descriptor = descriptor;
        this.descriptorCallback = callback;
        this.action = action;
    }

    /**
     * With a null action nothing is started and no callback fires.
     */
    void performAction() {
        if(action != null) {
            action.perform(this);
        }
    }

    void onCharacteristicOperation(OpType op, BluetoothGattCharacteristic characteristic, int status) {
        // The check is by reference, so the callback must carry the same object that was queued; a
        // different object with the same UUID counts as a mismatch.
        if(this.characteristic != characteristic) {
            Log.e(TAG, "Last operation was for " + printGattObject() +
                    ", but callback received was for " +
                    BluetoothUtils.printCharacteristic(characteristic) + ".");
            errorCallback(BleOperationResult.GATT_CALLBACK_DID_NOT_MATCH_LAST_OPERATION);
            return;
        }
        if(this.op != op) {
            Log.e(TAG, "Last operation was " + this.op + ", but callback received was for a " + op + " operation.");
            errorCallback(BleOperationResult.GATT_CALLBACK_DID_NOT_MATCH_LAST_OPERATION);
            return;
        }

        // With no callback, no result is built, so a failed status is not logged either.
        if(characteristicCallback != null) {
            // GATT_SUCCESS (0) gives SUCCESS; any other status, such as 133, gives
            // GATT_OPERATION_NOT_SUCCESSFUL, and the raw status is still passed on.
            BleOperationResult result = status == BluetoothGatt.GATT_SUCCESS ? BleOperationResult.SUCCESS : BleOperationResult.GATT_OPERATION_NOT_SUCCESSFUL;
            if(result != BleOperationResult.SUCCESS) {
                Log.e(TAG, this.op + " operation on " + printGattObject() + " failed with result " + result);
            }
            characteristicCallback.onComplete(characteristic, result, status);
        }
    }

    void onDescriptorOperation(OpType op, BluetoothGattDescriptor descriptor, int status) {
        if(this.descriptor != descriptor) {
            Log.e(TAG, "Last operation was for " + printGattObject() +
                    ", but callback received was for " +
                    BluetoothUtils.printDescriptor(descriptor) + ".");
            errorCallback(BleOperationResult.GATT_CALLBACK_DID_NOT_MATCH_LAST_OPERATION);
            return;
        }
        if(this.op != op) {
            Log.e(TAG, "Last operation was " + this.op + ", but callback received was for a " + op + " operation.");
            errorCallback(BleOperationResult.GATT_CALLBACK_DID_NOT_MATCH_LAST_OPERATION);
            return;
        }

        if(descriptorCallback != null) {
            BleOperationResult result = status == BluetoothGatt.GATT_SUCCESS ? BleOperationResult.SUCCESS : BleOperationResult.GATT_OPERATION_NOT_SUCCESSFUL;
            if(result != BleOperationResult.SUCCESS) {
                Log.e(TAG, this.op + " operation on " + printGattObject() + " failed with result " + result);
            }
            descriptorCallback.onComplete(descriptor, result, status);
        }
    }

    /**
     * Tries the characteristic first; a descriptor operation never sets the characteristic, so
     * whichever target was given is named.
     */
    private String printGattObject() {
        if(characteristic != null) {
            return "characteristic " + characteristic.getUuid().toString();
        } else if(descriptor != null) {
            return "descriptor " + descriptor.getUuid().toString();
        } else {
            return "NULL";
        }
    }

    /**
     * Passes -1 as the status because no GATT status exists for these failures. It calls whichever
     * callback is set; if neither is set, the failure is only logged.
     */
    void errorCallback(BleOperationResult result) {
        Log.e(TAG, this.op + " operation on " + printGattObject() + " failed with result " + result);
        if(characteristicCallback != null) {
            characteristicCallback.onComplete(characteristic, result, -1);
        }
        if(descriptorCallback != null) {
            descriptorCallback.onComplete(descriptor, result, -1);
        }
    }
}
