package ca.velvavex.duo.ble.connectionmanager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ca.velvavex.duo.ble.BleServiceEnumerator;
import ca.velvavex.duo.ble.BluetoothDeviceUtils;
import ca.velvavex.duo.ble.BluetoothGattUtils;
import ca.velvavex.duo.util.HexPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class responsible for connecting to a BLE device and performing service and characteristic
 * discovery. All BLE operations are run on a {@link HandlerThread} dedicated to processing them, so
 * callbacks are executed on that thread, not the UI thread. {@link Handler#post(Runnable) Posting}
 * further operations to the handler thread is supported by the class.
 *
 * @see #postOperation(Runnable)
 */
@SuppressLint("NewApi")
public class BleConnectionManager implements AutoCloseable {

    private static final String TAG = "BleConnectionManager";

    /**
     * Set on connect and never cleared, so the receivers and callbacks keep comparing against the
     * last device.
     */
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;

    private Context mContext;

    private BondStateChangedBroadcastReceiver mBondStateChangedBroadcastReceiver = new BondStateChangedBroadcastReceiver();
    private PairingRequestBroadcastReceiver mPairingRequestBroadcastReceiver = new PairingRequestBroadcastReceiver();
    /**
     * Null means no automatic PIN entry; the pairing receiver then leaves the request to the
     * system.
     */
    private String mPairingPin;

    private GattClientCallback mGattClientCallback = new GattClientCallback();

    private HandlerThread mBleHandlerThread;
    private Handler mBleHandler;

    /**
     * Starts at INIT; connect() only proceeds from INIT, so one manager serves a single connection
     * attempt.
     */
    private BleConnectionState mState = BleConnectionState.INIT;

    /**
     * Once set it is never reset, so every later connect or bond event ends in DISCONNECTED
     * instead of a new connection.
     */
    private boolean mDisconnectRequested = false;

    /**
     * Not synchronized; add and remove from the BLE thread or before connecting, because callbacks
     * iterate it there.
     */
    private List<BleConnectionListener> mListeners = new ArrayList<>();


    /**
     * Constructor.
     *
     * @param context context on which to perform Android operations such as registering receivers
     */
    public BleConnectionManager(Context context) {
        // Fail fast, because receiver registration below needs a context.
        if (context == null) {
            throw new IllegalArgumentException("Argument context must not be null.");
        }
        mContext = context;

        // Register the bonding and pairing receivers, then create and start the BLE thread. The
        // handler can only be created once the thread is started (in the call to start).
        mBondStateChangedBroadcastReceiver.register();
        mPairingRequestBroadcastReceiver.register();
        mBleHandlerThread = new HandlerThread("BleConnectionManagerHandler");
        mBleHandlerThread.start();
        // The Looper only exists after start(), so the handler must be created after the thread is
        // started.
        mBleHandler = new Handler(mBleHandlerThread.getLooper());
    }

    @Override
    public void close() {
        // Disconnect is asynchronous; the GATT is closed and the thread stopped up to 3 seconds
        // later, not when close returns.
        disconnect();
    }

    /**
     * Callback to be invoked when the application will resume.
     */
    public void onResume() {
        // Once DISCONNECTED the receivers stay unregistered, so resuming never revives a finished
        // manager.
        if (mState != BleConnectionState.DISCONNECTED) {
            mBondStateChangedBroadcastReceiver.register();
            mPairingRequestBroadcastReceiver.register();
        }
    }

    /**
     * Callback to be invoked when the application will pause.
     */
    public void onPause() {
        mBondStateChangedBroadcastReceiver.unregister();
        mPairingRequestBroadcastReceiver.unregister();
    }

    /**
     * Posts an arbitrary operation to the BLE thread.
     *
     * @param operation the operation to execute
     */
    public void postOperation(Runnable operation) {
        // After closeGatt has quit the handler thread, posted operations are not run.
        mBleHandler.post(operation);
    }

    /**
     * Adds a listener to be notified of Bluetooth events.
     *
     * @param listener the listener to add
     */
    public void addListener(BleConnectionListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes a listener from being notified of Bluetooth events.
     *
     * @param listener the listener to remove
     */
    public void removeListener(BleConnectionListener listener) {
        // Removing from inside a callback during the for-each dispatch loops can throw
        // ConcurrentModificationException.
        mListeners.remove(listener);
    }

    /**
     * Retrieves the BLE connection manager's state.
     *
     * @return the current state
     */
    public BleConnectionState getState() {
        return mState;
    }

    /**
     * Connects to the given BluetoothDevice. This call is asynchronous. A {@link
     * BluetoothDevice} object represents a physical BLE device; the device is bonded first if
     * it isn't already.
     *
     * @param device the BluetoothDevice to connect to
     */
    public void connect(BluetoothDevice device) {
        connect(device, null);
    }

    /**
     * Same as {@link #connect(BluetoothDevice)}, but allows specifying a pairing PIN to use when
     * pairing if the device requires one to complete the pairing process.
     *
     * @param device     the BluetoothDevice to connect to
     * @param pairingPin the PIN to use when pairing, if required, or null if none
     */
    public void connect(BluetoothDevice device, String pairingPin) {
        // A disconnect already requested wins over a new connect and reports DISCONNECTED without
        // touching the device.
        if (mDisconnectRequested) {
            setState(BleConnectionState.DISCONNECTED);
            return;
        }

        if (device == null) {
            throw new IllegalArgumentException("Argument device must not be null.");
        }

        String macAddress = device.getAddress();

        // A rejected call leaves the device the receivers match against as it was.
        if (mState != BleConnectionState.INIT) {
            // A connection has already been requested.
            throw new IllegalStateException("Cannot connect to device " + macAddress + ", state is already " + mState + ".");
        }
        mDevice = device;

        mPairingPin = pairingPin;

        int bondState = mDevice.getBondState();

        Log.i(TAG, "Bond state of device " + macAddress + " is " + BluetoothDeviceUtils.printBondState(bondState));

        switch (bondState) {
            // Bonding is started on the BLE thread; the bond-state receiver connects GATT once
            // BOND_BONDED arrives.
            case BluetoothDevice.BOND_NONE:
                // If it is BONDING, we will connect GATT when the bond state changes.
                Log.i(TAG, "Will bond with device " + macAddress);
                setState(BleConnectionState.BONDING);
                mBleHandler.post(() -> {
                    // No bond broadcast follows a bond that could not be started.
                    if (!mDevice.createBond()) {
                        setState(BleConnectionState.BOND_FAILED);
                    }
                });
                break;
            case BluetoothDevice.BOND_BONDING:
                // The bond receiver connects GATT once the running bond reaches BOND_BONDED.
                Log.i(TAG, "Already bonding with device " + macAddress);
                setState(BleConnectionState.BONDING);
                break;
            case BluetoothDevice.BOND_BONDED:
                connectGatt();
                break;
        }
    }

    /**
     * Disconnects from the currently connected device, if any, and unregisters all broadcast receiver
     * and destroys the GATT instance.
     */
    public void disconnect() {
        // Set first so any pending bond or connect step sees it and stops instead of opening a new
        // GATT.
        mDisconnectRequested = true;

        if (mGatt != null) {
            final BluetoothGatt gatt = mGatt;
            // Work on a local copy because mGatt is cleared before the queued disconnect and close
            // run.
            Log.i(TAG, "Will disconnect from device " + mDevice.getAddress());

            // Invoke the disconnect operation.
            mBleHandler.post(gatt::disconnect);

            mGatt = null;
            // Closing 3 seconds later gives the disconnect time to complete; closing straight away
            // would drop the disconnect callback.
            mBleHandler.postDelayed(() -> closeGatt(gatt), 3000);
        } else if (mState != BleConnectionState.DISCONNECTED) {
            // Without a GATT there is nothing to disconnect: stop the thread and drop the
            // receivers. Posted behind a pending connect, so the GATT it opens is closed too.
            mBleHandler.post(() -> closeGatt(mGatt));
        }
    }

    /**
     * Closes the provided GATT instance if it hasn't been done yet.
     *
     * @param gatt the GATT instance to close, usually mGatt, or null if none was opened
     */
    private void closeGatt(final BluetoothGatt gatt) {
        // Guards against a double close, since both the disconnect callback and disconnect()
        // schedule one for the same instance.
        if (mState != BleConnectionState.DISCONNECTED) {
            if (gatt != null) {
                gatt.close();
            }
            // Quitting the thread ends all BLE work; the manager cannot connect again after this
            // point.
            mBleHandlerThread.quit();
            setState(BleConnectionState.DISCONNECTED);
        }
    }

    /**
     * @return the current BLE GATT instance
     */
    public BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Changes the BLE connection manager's state.
     *
     * @param state the new state
     */
    private void setState(BleConnectionState state) {
        Log.d(TAG, "State change: " + mState + " -> " + state);
        mState = state;

        // Receivers are dropped on DISCONNECTED so no bond or pairing event can restart the flow.
        if (mState == BleConnectionState.DISCONNECTED) {
            mBondStateChangedBroadcastReceiver.unregister();
            mPairingRequestBroadcastReceiver.unregister();
        }

        // Indexed loop because a listener may call back into the manager during dispatch.
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onConnectionStateChanged(mState);
        }
    }

    /**
     * Performs the actual GATT connection operation.
     */
    private void connectGatt() {
        // Checked again because a delayed post after bonding may run after disconnect() was
        // called.
        if (mDisconnectRequested) {
            setState(BleConnectionState.DISCONNECTED);
            return;
        }

        setState(BleConnectionState.CONNECTING);
        Log.i(TAG, "Will connect to device " + mDevice.getAddress());

        // TRANSPORT_LE needs API 23 (M); older devices let the stack pick the transport, which may
        // be classic.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // mGatt is assigned on the BLE thread, so it reads null until this posted task has
            // run.
            mBleHandler.post(() -> mGatt = mDevice.connectGatt(mContext, false, mGattClientCallback, BluetoothDevice.TRANSPORT_LE));
        } else {
            Log.w(TAG, "Unable to specify TRANSPORT_LE in connectGatt (SDK < 23).");
            mBleHandler.post(() -> mGatt = mDevice.connectGatt(mContext, false, mGattClientCallback));
        }
    }

    /**
     * {@link BluetoothGattCallback} for the connection GATT. It logs the BLE device operations,
     * drives the connection state and forwards every event to the registered listeners.
     */
    @SuppressWarnings("NewApi")
    private class GattClientCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String address = mDevice.getAddress();

            // Build the log string before logging it. A GATT status different than GATT_SUCCESS
            // indicates an error.
            final String message = "Device " + address + " connection state changed to " +
                    BluetoothGattUtils.printConnectionState(newState) + " with status " + BluetoothGattUtils.printStatus(status) + ".";
            // Any status other than GATT_SUCCESS is logged as an error, even when the new state is
            // connected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, message);
            } else {
                Log.i(TAG, message);
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Close the GATT instance if the device disconnected.
                Log.i(TAG, "Device " + address + " disconnected, closing GATT instance.");
                // Close is queued rather than immediate so listeners below still receive this gatt
                // while it is open.
                mBleHandler.post(() -> closeGatt(gatt));

                // Clear our reference to the GATT instance immediately.
                if (mGatt != null) {
                    mGatt = null;
                }
            } else {
                // If the device isn't disconnecting, analyze the status code (GATT_SUCCESS is 0)
                // to know whether or not there was an error.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Request a disconnect.
                    disconnect();
                } else {
                    // The connection succeeded, perform service discovery.
                    Log.i(TAG, "Connected to device " + address +
                            ", performing service discovery...");

                    // State moves to DISCOVERING_SERVICES before the delay so listeners learn of
                    // the connection at once.
                    setState(BleConnectionState.DISCOVERING_SERVICES);

                    // Postpone the service discovery by 800 ms.
                    mBleHandler.postDelayed(gatt::discoverServices, 800);
                }
            }

            // Listeners are notified last, after state changes and disconnects have been
            // requested.
            for (BleConnectionListener listener : mListeners) {
                listener.onGattConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            String address = mDevice.getAddress();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + address + " service discovery failed with status " +
                        BluetoothGattUtils.printStatus(status) + ".");
            } else {
                Log.i(TAG, "Device " + address + " service discovery completed successfully.");
            }

            // A failed discovery tears the connection down, so CONNECTED is only reached with
            // services available.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Service discovery failed, request a disconnect.
                disconnect();
            } else {
                // Debugging purposes: list services and characteristics
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    // Enumeration is built only when DEBUG logging is enabled for this tag,
                    // avoiding its cost otherwise.
                    Log.d(TAG, BleServiceEnumerator.enumerateServices(gatt));
                }

                setState(BleConnectionState.CONNECTED);
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // getValue() is read only for logging; a null value would throw here when debug
            // logging is on.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Device " + mDevice.getAddress() + " characteristic " + characteristic.getUuid() + " changed." +
                        "\nValue (" + characteristic.getValue().length + " bytes): [" + HexPrinter.bytesToHexString(characteristic.getValue(), ',') + "]");
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " characteristic " + characteristic.getUuid() + " read failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " characteristic " + characteristic.getUuid() + " read successfully." +
                            "\nValue (" + characteristic.getValue().length + " bytes): [" + HexPrinter.bytesToHexString(characteristic.getValue(), ',') + "]");
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " characteristic " + characteristic.getUuid() + " write failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " characteristic " + characteristic.getUuid() + " written successfully." +
                            "\nValue (" + characteristic.getValue().length + " bytes): [" + HexPrinter.bytesToHexString(characteristic.getValue(), ',') + "]");
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " descriptor " + descriptor.getUuid() + " read failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " descriptor " + descriptor.getUuid() + " read successfully." +
                            "\nValue (" + descriptor.getValue().length + " bytes): [" + HexPrinter.bytesToHexString(descriptor.getValue(), ',') + "]");
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " descriptor " + descriptor.getUuid() + " write failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " descriptor " + descriptor.getUuid() + " written successfully." +
                            "\nValue (" + descriptor.getValue().length + " bytes): [" + HexPrinter.bytesToHexString(descriptor.getValue(), ',') + "]");
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " reliable write failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " reliable write completed successfully.");
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " read remote RSSI failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " remote RSSI read successfully." +
                            "\nRemote RSSI: " + rssi);
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Device " + mDevice.getAddress() + " MTU change failed with status " + BluetoothGattUtils.printStatus(status) + ".");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Device " + mDevice.getAddress() + " MTU changed successfully." +
                            "\nNew MTU value: " + mtu);
                }
            }

            for (BleConnectionListener listener : mListeners) {
                listener.onGattMtuChanged(gatt, mtu, status);
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} to receive events of a BLE pairing attempt.
     */
    @SuppressWarnings("NewApi")
    private class PairingRequestBroadcastReceiver extends BroadcastReceiver {

        /**
         * Tracks registration because unregistering a receiver that is not registered throws.
         */
        private boolean registered = false;

        public void register() {
            if (!registered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                // High priority so this receiver sees the pairing request before the system dialog
                // and can abort it.
                intentFilter.setPriority(999);

                registered = true;
                mContext.registerReceiver(this, intentFilter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                mContext.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

            // Only the device being connected is handled; other pairing requests pass through
            // untouched.
            if (mDevice == null || device == null || !mDevice.getAddress().equals(device.getAddress())) {
                // We're not interested in pairing requests of other devices.
                return;
            }

            if (mPairingPin == null) {
                // If no PIN is available for this device, don't bother trying anything clever.
                return;
            }

            // A PIN is only supplied for PIN pairing; other variants such as passkey are left to
            // the system.
            if (pairingVariant != BluetoothDevice.PAIRING_VARIANT_PIN) {
                Log.w(TAG, "A pairing PIN was provided for device " + device.getAddress() + ", but the device did not request a PIN (pairing type was not PAIRING_VARIANT_PIN).");
                return;
            }

            // Broadcast receivers are invoked on the main thread, but we want to perform BLE operations
            // only on the BLE thread. Post the call to setPin to the BLE thread.
            mBleHandler.post(() -> {
                Log.i(TAG, "Received PIN pairing request, automatically setting PIN.");

                // getBytes() uses the platform default charset; digit PINs encode the same either
                // way.
                if (!device.setPin(mPairingPin.getBytes())) {
                    Log.e(TAG, "Setting PIN on device " + device.getAddress() + " failed.");
                }
            });

            // This broadcast receiver receives the intent before other receivers (see its
            // priority). Aborting the broadcast prevents other receivers from processing it.
            abortBroadcast();
        }
    }

    /**
     * A {@link BroadcastReceiver} to receive events around device bonding changes. Whenever a
     * bond state change for the current device is received, the handler that processes this
     * receiver will automatically try to perform a GATT connect if we are in the BONDING
     * state.
     */
    private class BondStateChangedBroadcastReceiver extends BroadcastReceiver {

        /**
         * Same guard as the pairing receiver, so repeated register or unregister calls are
         * harmless.
         */
        private boolean registered = false;

        public void register() {
            if (!registered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

                registered = true;
                mContext.registerReceiver(this, intentFilter);
            }
        }

        public void unregister() {
            if (registered) {
                registered = false;
                mContext.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            // -1 means the extra was absent.
            int reason = intent.getIntExtra(BluetoothDeviceUtils.EXTRA_REASON, -1);

            if (mDevice == null || device == null || !mDevice.getAddress().equals(device.getAddress())) {
                // We're not interested in changes other than for the current device
                return;
            }

            Log.i(TAG, "Bond state of device " + device.getAddress() + " changed from " + BluetoothDeviceUtils.printBondState(previousBondState) + " to " + BluetoothDeviceUtils.printBondState(bondState) + ".");

            if (bondState == BluetoothDevice.BOND_NONE) {
                Log.i(TAG, "The reason the device became un-bonded is: " + BluetoothDeviceUtils.printUnboundReason(reason));
            }
            // Bond changes only drive the flow while this manager started the bond itself.
            if (mState != BleConnectionState.BONDING) {
                // We're not particularly interested in non-GATT-related bond state changes
                return;
            }

            if (mDisconnectRequested) {
                setState(BleConnectionState.DISCONNECTED);
                return;
            }

            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    // BOND_FAILED is terminal: nothing in this class leaves it except a later
                    // disconnect.
                    setState(BleConnectionState.BOND_FAILED);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // Connect GATT after a short delay.
                    mBleHandler.postDelayed(() -> connectGatt(), 500);
                    break;
            }
        }
    }
}
