package ca.velvavex.duo.ble.operationqueue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import ca.velvavex.duo.ble.BluetoothUtils;
import ca.velvavex.duo.ble.connectionmanager.BaseBleConnectionListener;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionManager;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Queues BLE operations to limit attempting more than one at a time. This queue requires knowledge
 * of the Bluetooth connection state, which is tracked with a {@link BleConnectionManager}. This
 * queue is tied to a {@link BleConnectionManager} to ensure that a queue is closed if the device is
 * disconnected. Additionally, operations are posted to the BleConnectionManager so operations are
 * FIFO even if additional code after the queued read or write is performed.
 */
public class BleOperationQueue implements AutoCloseable {
    /**
     * Shares its tag with GattOperation so both classes log under one filter.
     */
    private static final String TAG = "BleOperationQueue";

    /**
     * All characteristics that have a callback have their additional descriptor written with a
     * value of 0x0001 or 0x0002 to enable notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleConnectionManager mConnectionManager;
    /**
     * Null until the connection manager reports CONNECTED and again after close; queue methods
     * dereference it once isClosed() is false, so it must be set before any queueing.
     */
    private BluetoothGatt mGatt;

    private Queue<GattOperation> queue;
    /**
     * The operation whose GATT callback is awaited. It is cleared before its callback runs, so a
     * callback that queues more work sees the queue as not yet ready.
     */
    private GattOperation mLastOperation;
    /**
     * True only when nothing is in flight and the queue is empty. It starts false, so operations
     * queued before CONNECTED wait until the connection triggers invokeNextQueued.
     */
    private boolean ready;
    /**
     * Keyed by the characteristic object returned from the Gatt, so lookups depend on the stack
     * passing the same instance back in onGattCharacteristicChanged.
     */
    private Map<BluetoothGattCharacteristic, BleCharacteristicCallback> mSubscriptions;
    private ConnectionListener mConnectionListener;

    private class ConnectionListener extends BaseBleConnectionListener {
        @Override
        public void onConnectionStateChanged(BleConnectionState state) {
            switch(state) {
                case CONNECTED:
                    // Refresh the Gatt reference on each connection, then start draining anything
                    // queued while disconnected.
                    mGatt = mConnectionManager.getGatt();
                    invokeNextQueued();
                    break;
                case DISCONNECTED:
                case CONNECTION_FAILED:
                case BOND_FAILED:
                    // Any loss of connection ends the queue for good; a new queue is needed after
                    // reconnecting.
                    close();
                    break;
            }
        }

        @Override
        public void onGattCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(isClosed()) {
                return;
            }

            // A callback with nothing in flight is logged, but the queue still advances below so
            // it cannot stall.
            if(mLastOperation == null) {
                Log.e(TAG, "Callback received was for read on " + BluetoothUtils.printCharacteristic(characteristic) + ", but there was no last operation.");
            } else {
                GattOperation operation = mLastOperation;
                mLastOperation = null;
                operation.onCharacteristicOperation(GattOperation.OpType.READ, characteristic, status);
            }
            invokeNextQueued();
        }

        @Override
        public void onGattCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(isClosed()) {
                return;
            }

            if(mLastOperation == null) {
                Log.e(TAG, "Callback received was for write on " + BluetoothUtils.printCharacteristic(characteristic) + ", but there was no last operation.");
            } else {
                GattOperation operation = mLastOperation;
                mLastOperation = null;
                operation.onCharacteristicOperation(GattOperation.OpType.WRITE, characteristic, status);
            }
            invokeNextQueued();
        }

        @Override
        public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(isClosed()) {
                return;
            }
            // Notifications bypass the queue entirely and never touch mLastOperation.
            BleCharacteristicCallback callback = mSubscriptions.get(characteristic);
            if(callback == null) {
                Log.w(TAG, "Notification or indication received for " + BluetoothUtils.printCharacteristic(characteristic) + ", but no callback was found to call.");
                return;
            }
            callback.onComplete(characteristic, BleOperationResult.SUCCESS, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onGattDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(isClosed()) {
                return;
            }

            if(mLastOperation == null) {
                Log.e(TAG, "Callback received was for read on " + BluetoothUtils.printDescriptor(descriptor) + ", but there was no last operation.");
            } else {
                GattOperation operation = mLastOperation;
                mLastOperation = null;
                operation.onDescriptorOperation(GattOperation.OpType.READ, descriptor, status);
            }
            invokeNextQueued();
        }

        @Override
        public void onGattDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(isClosed()) {
                return;
            }

            if(mLastOperation == null) {
                Log.e(TAG, "Callback received was for write on " + BluetoothUtils.printDescriptor(descriptor) + ", but there was no last operation.");
            } else {
                GattOperation operation = mLastOperation;
                mLastOperation = null;
                operation.onDescriptorOperation(GattOperation.OpType.WRITE, descriptor, status);
            }
            invokeNextQueued();
        }
    }

    /**
     * Constructor.
     * @param connectionManager BleConnectionManager object for the Bluetooth connection. A
     *                          connection does not need to exist before this queue is created, but
     *                          one must exist before operations can be queued.
     */
    public BleOperationQueue(BleConnectionManager connectionManager) {
        queue = new LinkedList<>();
        mLastOperation = null;
        ready = false;
        mSubscriptions = new HashMap<>();
        mConnectionListener = new ConnectionListener();
        mConnectionManager = connectionManager;
        mConnectionManager.addListener(mConnectionListener);
        if(mConnectionManager.getState() == BleConnectionState.CONNECTED) {
            // Assume this queue is set up after the connection manager. This will force it to
            // collect the Gatt reference.
            mConnectionListener.onConnectionStateChanged(BleConnectionState.CONNECTED);
        }
    }

    /**
     * Close the queue and release resources. All operations waiting in the queue are have their
     * error callbacks called. Operations queued after closing return QUEUE_CLOSED.
     * This queue is responsive to when the {@link BleConnectionManager} reports a DISCONNECTED,
     * BOND_FAILED, or CONNECTION_FAILED event so this call should not be necessary.
     */
    @Override
    public void close() {
        // Clearing mConnectionManager is what makes isClosed() true; every other path checks it.
        if(mConnectionManager != null) {
            mConnectionManager.removeListener(mConnectionListener);
        }
        mConnectionManager = null;
        mGatt = null;

        // The in-flight operation and every waiting one each get exactly one QUEUE_CLOSED
        // callback, in queue order after the in-flight one.
        if(mLastOperation != null) {
            mLastOperation.errorCallback(BleOperationResult.QUEUE_CLOSED);
            mLastOperation = null;
        }
        GattOperation op;
        while((op = queue.poll()) != null) {
            op.errorCallback(BleOperationResult.QUEUE_CLOSED);
        }
    }

    /**
     * Add an operation to the queue. Either invoke it right away if the queue is ready or queue the
     * operation.
     * @param operation GattOperation to add to the queue.
     */
    private void addToQueue(GattOperation operation) {
        if(isClosed()) {
            return;
        }
        // Reading and clearing ready together ensures only one caller can start an operation while
        // idle; the next one to arrive is queued.
        boolean polled = ready;
        ready = false;
        if(polled) {
            mLastOperation = operation;
            // Posting rather than running inline keeps FIFO order with work already posted to the
            // connection manager, and lets the caller finish before the GATT call starts.
            mConnectionManager.postOperation(mLastOperation::performAction);
        } else {
            queue.add(operation);
        }
    }

    /**
     * Invoke the next queued object if one exists.
     */
    private void invokeNextQueued() {
        // Called after every completed callback. Finding the queue empty flags it ready so the
        // next addToQueue starts immediately.
        GattOperation nextOp = queue.poll();
        if(nextOp != null) {
            mLastOperation = nextOp;
            mConnectionManager.postOperation(nextOp::performAction);
        } else {
            ready = true;
        }
    }

    /**
     * An operation that failed to start gets no GATT callback, so it is cleared and answered here
     * and the queue goes on, as after a callback.
     */
    private void startFailed(GattOperation operation, BleOperationResult result) {
        mLastOperation = null;
        operation.errorCallback(result);
        invokeNextQueued();
    }

    public boolean isClosed() {
        return mConnectionManager == null;
    }

    /**
     * Queues reading a characteristic.
     * @param serviceId               UUID for the service containing characteristicId.
     * @param characteristicId        UUID for the characteristic to be read.
     * @param characteristicCallback  Callback to run when the operation is complete or there is an
     *                                error before the operation can be run.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueCharacteristicRead(UUID serviceId, UUID characteristicId, BleCharacteristicCallback characteristicCallback) {
        Log.d(TAG, "Queueing read operation on characteristic " + characteristicId);
        BleOperationResult result = internalQueueCharacteristicRead(serviceId, characteristicId, characteristicCallback);
        if(result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing read operation on characteristic " + characteristicId + " failed with result " + result);
        }
        return result;
    }
    private BleOperationResult internalQueueCharacteristicRead(UUID serviceId, UUID characteristicId, BleCharacteristicCallback characteristicCallback) {
        if(isClosed()) {
            return BleOperationResult.QUEUE_CLOSED;
        }
        BluetoothGattService service = mGatt.getService(serviceId);
        if(service == null) {
            return BleOperationResult.SERVICE_DOES_NOT_EXIST;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null) {
            return BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST;
        }

        // Checked when queueing, so a missing property is reported by return value and the
        // callback is never called.
        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return BleOperationResult.CHARACTERISTIC_HAS_NO_READ_PROPERTY;
        }

        addToQueue(new GattOperation(GattOperation.OpType.READ, characteristic, characteristicCallback, operation -> {
            // The queue may have closed between posting and running; mGatt would then be null, and
            // close() has already answered this operation.
            if(isClosed()) {
                return;
            } else if(!mGatt.readCharacteristic(characteristic)) {
                startFailed(operation, BleOperationResult.INITIALIZING_OPERATION_FAILED);
            }
        }));

        return BleOperationResult.SUCCESS;
    }

    /**
     * Queues writing a characteristic.
     * @param serviceId               UUID for the service containing characteristicId.
     * @param characteristicId        UUID for the characteristic to be written.
     * @param value                   byte array to write to the characteristic.
     * @param characteristicCallback  Callback to run when the operation is complete or there is an
     *                                error before the operation can be run.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueCharacteristicWrite(UUID serviceId, UUID characteristicId, byte[] value, BleCharacteristicCallback characteristicCallback) {
        Log.d(TAG, "Queueing write operation on characteristic " + characteristicId);
        BleOperationResult result = internalQueueCharacteristicWrite(serviceId, characteristicId, value, characteristicCallback);
        if (result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing write operation on characteristic " + characteristicId + " failed with result " + result);
        }
        return result;
    }
    private BleOperationResult internalQueueCharacteristicWrite(UUID serviceId, UUID characteristicId, byte[] value, BleCharacteristicCallback characteristicCallback) {
        if(isClosed()) {
            return BleOperationResult.QUEUE_CLOSED;
        }
        BluetoothGattService service = mGatt.getService(serviceId);
        if(service == null) {
            return BleOperationResult.SERVICE_DOES_NOT_EXIST;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null) {
            return BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST;
        }

        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            return BleOperationResult.CHARACTERISTIC_HAS_NO_WRITE_PROPERTY;
        }

        addToQueue(new GattOperation(GattOperation.OpType.WRITE, characteristic, characteristicCallback, operation -> {
            if(isClosed()) {
                return;
            } else if(!characteristic.setValue(value)) {
                startFailed(operation, BleOperationResult.WRITING_VALUE_FAILED);
            } else if(!mGatt.writeCharacteristic(characteristic)) {
                startFailed(operation, BleOperationResult.INITIALIZING_OPERATION_FAILED);
            }
        }));

        return BleOperationResult.SUCCESS;
    }

    /**
     * Queues subscribing to a characteristic to get notifications or indications for it.
     * @param serviceId               UUID for the service containing characteristicId.
     * @param characteristicId        UUID for the characteristic to subscribe to.
     * @param notification            If true, enables notifications for this characteristic.
     * @param indication              If true, enables indications for this characteristic. Enabling
     *                                both notifications and indications is acceptable.
     * @param descriptorCallback      Callback to run when the setup is complete or if there is an
     *                                error before the operation can be run.
     * @param characteristicCallback  Callback to run for all notifications and indictions received
     *                                after the subscription was completed.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueCharacteristicSubscription(UUID serviceId, UUID characteristicId, boolean notification, boolean indication, BleDescriptorCallback descriptorCallback, BleCharacteristicCallback characteristicCallback) {
        // Removal uses the internal method with both false; public callers must request at least
        // one.
        if(!notification && !indication) {
            throw new IllegalArgumentException("Both notifications and indications cannot be false.");
        }
        Log.d(TAG, "Queueing subscription on characteristic " + characteristicId);
        BleOperationResult result = internalQueueCharacteristicSubscription(serviceId, characteristicId, notification, indication, descriptorCallback, characteristicCallback);
        if (result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing subscription on characteristic " + characteristicId + " failed with result " + result);
        }
        return result;
    }

    /**
     * Removes a notification or indication subscription.
     * @param serviceId          UUID for the service containing characteristicId.
     * @param characteristicId   UUID for the characteristic to unsubscribe from.
     * @param descriptorCallback Callback to run when the setup is complete or if there is an error
     *                           before the operation can be run.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueCharacteristicRemoveSubscription(UUID serviceId, UUID characteristicId, BleDescriptorCallback descriptorCallback) {
        Log.d(TAG, "Queueing subscription removal on characteristic " + characteristicId);
        BleOperationResult result = internalQueueCharacteristicSubscription(serviceId, characteristicId, false, false, descriptorCallback, null);
        if (result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing subscription removal on characteristic " + characteristicId + " failed with result " + result);
        }
        return result;
    }
    private BleOperationResult internalQueueCharacteristicSubscription(UUID serviceId, UUID characteristicId, boolean notification, boolean indication, BleDescriptorCallback descriptorCallback, BleCharacteristicCallback characteristicCallback) {
        if(isClosed()) {
            return BleOperationResult.QUEUE_CLOSED;
        }

        BluetoothGattService service = mGatt.getService(serviceId);
        if(service == null) {
            return BleOperationResult.SERVICE_DOES_NOT_EXIST;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null) {
            return BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST;
        }

        if(notification && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return BleOperationResult.CHARACTERISTIC_HAS_NO_NOTIFY_PROPERTY;
        }

        if(indication && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            return BleOperationResult.CHARACTERISTIC_HAS_NO_INDICATE_PROPERTY;
        }

        // Local notification routing is switched before the descriptor write is queued, and is
        // rolled back below if queueing fails.
        if(!mGatt.setCharacteristicNotification(characteristic, notification || indication)) {
            return BleOperationResult.INITIALIZING_OPERATION_FAILED;
        }

        // If the characteristic was subscribed to previously, put the new callback in its place.
        // If this was a new subscription, add it to the list.
        BleCharacteristicCallback oldCharacteristicCallback = mSubscriptions.get(characteristic);
        if((notification || indication) && oldCharacteristicCallback != null) {
            Log.w(TAG, "Subscription will replace previous subscription for this characteristic.");
        }
        // On removal this stores a null callback, so later notifications hit the "no callback"
        // warning.
        mSubscriptions.put(characteristic, characteristicCallback);

        // Low byte ORs the two enable flags by addition; the high byte comes from the notification
        // constant. Example: both enabled gives {0x03, 0x00}; removal gives {0x00, 0x00}.
        byte[] value = new byte[]{(byte)((notification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] : 0) + (indication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0] : 0)), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1]};
        BleOperationResult result = internalQueueDescriptorWrite(serviceId, characteristicId, CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR, value, descriptorCallback);

        // If setting up the subscription fails, set the notification back to what it was before and
        // restore the previous callback in mSubscriptions.
        if(result != BleOperationResult.SUCCESS) {
            // Restores the earlier state inferred from whether a callback was stored, not from the
            // actual prior notification setting.
            mGatt.setCharacteristicNotification(characteristic, oldCharacteristicCallback != null);
            mSubscriptions.put(characteristic, oldCharacteristicCallback);
        }

        return result;
    }

    /**
     * Queues reading a descriptor.
     * @param serviceId          UUID for the service containing characteristicId.
     * @param characteristicId   UUID for the characteristic containing descriptorId.
     * @param descriptorId       UUID for the descriptor to be read.
     * @param descriptorCallback Callback to run when the operation is complete or there is an error
     *                           before the operation can be run.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueDescriptorRead(UUID serviceId, UUID characteristicId, UUID descriptorId, BleDescriptorCallback descriptorCallback) {
        Log.d(TAG, "Queueing read operation on descriptor " + descriptorId);
        BleOperationResult result = internalQueueDescriptorRead(serviceId, characteristicId, descriptorId, descriptorCallback);
        if (result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing read operation on descriptor " + descriptorId + " failed with result " + result);
        }
        return result;
    }
    private BleOperationResult internalQueueDescriptorRead(UUID serviceId, UUID characteristicId, UUID descriptorId, BleDescriptorCallback descriptorCallback) {
        if(isClosed()) {
            return BleOperationResult.QUEUE_CLOSED;
        }

        BluetoothGattService service = mGatt.getService(serviceId);
        if(service == null) {
            return BleOperationResult.SERVICE_DOES_NOT_EXIST;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null) {
            return BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST;
        }

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorId);
        if(descriptor == null) {
            return BleOperationResult.DESCRIPTOR_DOES_NOT_EXIST;
        }

        addToQueue(new GattOperation(GattOperation.OpType.READ, descriptor, descriptorCallback, operation -> {
            if(isClosed()) {
                return;
            } else if(!mGatt.readDescriptor(descriptor)) {
                startFailed(operation, BleOperationResult.INITIALIZING_OPERATION_FAILED);
            }
        }));

        return BleOperationResult.SUCCESS;
    }

    /**
     * Queues writing to a descriptor.
     * @param serviceId          UUID for the service containing characteristicId.
     * @param characteristicId   UUID for the characteristic containing descriptorId.
     * @param descriptorId       UUID for the descriptor to be written.
     * @param value              byte array to write to the descriptor.
     * @param descriptorCallback Callback to run when the operation is complete or there is an error
     *                           before the operation can be run.
     * @return Returns SUCCESS if the operation is successfully queued. If not, it returns the
     * applicable error.
     */
    public BleOperationResult queueDescriptorWrite(UUID serviceId, UUID characteristicId, UUID descriptorId, byte[] value, BleDescriptorCallback descriptorCallback) {
        Log.d(TAG, "Queueing write operation on descriptor " + descriptorId);
        BleOperationResult result = internalQueueDescriptorWrite(serviceId, characteristicId, descriptorId, value, descriptorCallback);
        if (result != BleOperationResult.SUCCESS) {
            Log.w(TAG, "Queueing write operation on descriptor " + descriptorId + " failed with result " + result);
        }
        return result;
    }
    private BleOperationResult internalQueueDescriptorWrite(UUID serviceId, UUID characteristicId, UUID descriptorId, byte[] value, BleDescriptorCallback descriptorCallback) {
        if(isClosed()) {
            return BleOperationResult.QUEUE_CLOSED;
        }
        BluetoothGattService service = mGatt.getService(serviceId);
        if(service == null) {
            return BleOperationResult.SERVICE_DOES_NOT_EXIST;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null) {
            return BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST;
        }

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorId);
        if(descriptor == null) {
            return BleOperationResult.DESCRIPTOR_DOES_NOT_EXIST;
        }

        addToQueue(new GattOperation(GattOperation.OpType.WRITE, descriptor, descriptorCallback, operation -> {
            if(isClosed()) {
                return;
            } else if(!descriptor.setValue(value)) {
                startFailed(operation, BleOperationResult.WRITING_VALUE_FAILED);
            } else if(!mGatt.writeDescriptor(descriptor)) {
                startFailed(operation, BleOperationResult.INITIALIZING_OPERATION_FAILED);
            }
        }));

        return BleOperationResult.SUCCESS;
    }
}
