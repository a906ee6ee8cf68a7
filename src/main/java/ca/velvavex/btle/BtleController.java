/*
 * Bridges a Flutter channel to Android Bluetooth LE. Flutter calls arrive through the inner
 * channel listener, which checks the controller's state and drives scanning, connecting and queued
 * characteristic operations. The scanner and connection-manager listeners feed results and state
 * changes back. A single BtleState field gates which calls are accepted and is pushed to Flutter
 * by ordinal on each change. Setup runs in order: Bluetooth LE support, then an enabled adapter,
 * then fine location permission, with at most one user prompt per step. Init and connect results
 * go back through stored callbacks that are cleared before they run.
 */
package ca.velvavex.btle;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.velvavex.btle.platform.BtleState;
import ca.velvavex.btle.platform.ConnectResult;
import ca.velvavex.btle.platform.DiscoverySerializer;
import ca.velvavex.btle.platform.FlutterBtleChannel;
import ca.velvavex.btle.platform.FlutterBtleChannelListener;
import ca.velvavex.btle.platform.InitBtleResult;
import ca.velvavex.btle.util.ResultRunnable;
import ca.velvavex.duo.ble.connectionmanager.BaseBleConnectionListener;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionManager;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionState;
import ca.velvavex.duo.ble.operationqueue.BleOperationQueue;
import ca.velvavex.duo.ble.operationqueue.BleOperationResult;
import ca.velvavex.duo.ble.scanner.BleScanResult;
import ca.velvavex.duo.ble.scanner.BleScanner;
import ca.velvavex.duo.ble.scanner.BleScannerListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BtleController {
  private static final String TAG = "BtleController";
  /**
   * Request codes passed to startActivityForResult and requestPermissions; onActivityResult
   * matches them to resume the setup chain without prompting again.
   */
  private static final int REQUEST_ENABLE_BT = 924001;
  private static final int REQUEST_FINE_LOCATION_PERMISSION = 924002;
  /**
   * Re-scan timeout in milliseconds, used instead of scanTimeout when looking for a device again
   * after a failed bond.
   */
  private static final int INTERNAL_RESCAN_TIMEOUT = 5000;
  private FlutterBtleChannelListenerImpl flutterBtleChannelListener = new FlutterBtleChannelListenerImpl();
  private BtleScannerListenerImpl btleScannerListener = new BtleScannerListenerImpl();
  private BtleConnectionListenerImpl mConnectionListener = new BtleConnectionListenerImpl();
  private FlutterBtleChannel flutterBtleChannel;
  private Activity activity;
  private BluetoothAdapter mBluetoothAdapter;
  private BleScanner btleScanner;
  private BleConnectionManager mBleConnManager;
  private BleOperationQueue mBleQueue;
  /**
   * While non-null, a failed bond may still be retried, and a scan that ends during CONNECTING
   * fails the connect. Cleared when the retry scan finds the device, or by cleanup called with
   * true.
   */
  private String rescanForDeviceAddress;
  /**
   * Devices from the scan, keyed by address; a device seen twice replaces its earlier entry. Kept
   * across re-scans and cleared only when a new user scan starts.
   */
  private Map<String, BluetoothDevice> scanResults = new HashMap<>();
  private UUID[] scanTargetServiceUuids;
  private int scanTimeout;
  private BtleState state = BtleState.IDLE;

  /**
   * Skips repeated states, so Flutter only hears real changes. The value sent is the enum ordinal,
   * so reordering BtleState changes what Flutter receives.
   */
  private void setState(BtleState state) {
    if (this.state == state) {
      return;
    }
    Log.i(TAG, "State change: " + this.state + " -> " + state);
    this.state = state;
    flutterBtleChannel.stateChange(state.ordinal());
  }

  public BtleController(Activity activity, FlutterBtleChannel flutterBtleChannel) {
    this.activity = activity;
    this.flutterBtleChannel = flutterBtleChannel;
    // Flutter calls can arrive from here on. startScan and stopScan use the scanner that initBtle
    // creates, so initBtle must have reached the adapter step first.
    this.flutterBtleChannel.setListener(flutterBtleChannelListener);
  }

  /**
   * Called by the host with the request code of a finished prompt. It re-checks with prompting
   * disabled, so a refused request reports BTLE_NOT_ENABLED or
   * FINE_LOCATION_PERMISSION_NOT_GRANTED instead of asking again. Unknown codes are ignored.
   */
  public void onActivityResult(int requestCode) {
    switch (requestCode) {
      case REQUEST_ENABLE_BT:
        enableBluetooth(false);
        break;
      case REQUEST_FINE_LOCATION_PERMISSION:
        obtainFineLocationPermission(false);
        break;
    }
  }

  /**
   * Forwards lifecycle events only while a connection manager exists, that is after a scan or
   * connect and before cleanup.
   */
  public void onPause() {
    if (mBleConnManager != null) {
      mBleConnManager.onPause();
    }
  }

  public void onResume() {
    if (mBleConnManager != null) {
      mBleConnManager.onResume();
    }
  }

  private boolean isBtleSupported() {
    final boolean supported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    if (!supported) {
      Log.w(TAG, "This device does not support Bluetooth LE!");
    }
    return supported;
  }

  private boolean isBluetoothEnabled(BluetoothAdapter bluetoothAdapter) {
    // A null adapter counts as disabled.
    final boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    Log.i(TAG, "Bluetooth is " + (enabled ? "" : "NOT ") + "enabled.");
    return enabled;
  }

  private void requestEnableBluetooth(BluetoothAdapter bluetoothAdapter) {
    // Displays a dialog requesting user permission to enable Bluetooth.
    Log.i(TAG, "Requesting for user to enable bluetooth...");
    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
  }

  private boolean hasFineLocationPermission() {
    final boolean hasPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    Log.i(TAG, "Application " + (hasPermission ? "has" : "DOES NOT HAVE") + " fine location permission.");
    return hasPermission;
  }

  private void requestFineLocationPermission() {
    // Request fine location permission.
    Log.i(TAG, "Requesting fine location permission...");
    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
  }

  /**
   * Starts the setup chain; each step either reports through the stored init callback or waits for
   * a prompt. Example: adapter on, permission missing, so permission is requested;
   * onActivityResult later reports SUCCESS or FINE_LOCATION_PERMISSION_NOT_GRANTED.
   */
  private void initBtle() {
    if (!isBtleSupported()) {
      flutterBtleChannelListener.invokeInitBtleCallback(InitBtleResult.BTLE_NOT_AVAILABLE);
      return;
    }
    enableBluetooth(true);
  }

  private void enableBluetooth(boolean requestIfDisabled) {
    // The adapter and scanner are made once and reused by later init calls and scans.
    if (mBluetoothAdapter == null) {
      BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bluetoothManager.getAdapter();
      btleScanner = new BleScanner(mBluetoothAdapter);
      btleScanner.addListener(btleScannerListener);
    }
    if (isBluetoothEnabled(mBluetoothAdapter)) {
      obtainFineLocationPermission(true);
    } else if (requestIfDisabled) {
      requestEnableBluetooth(mBluetoothAdapter);
    } else {
      flutterBtleChannelListener.invokeInitBtleCallback(InitBtleResult.BTLE_NOT_ENABLED);
    }
  }

  private void obtainFineLocationPermission(boolean requestIfDenied) {
    if (hasFineLocationPermission()) {
      flutterBtleChannelListener.invokeInitBtleCallback(InitBtleResult.SUCCESS);
    } else if (requestIfDenied) {
      requestFineLocationPermission();
    } else {
      flutterBtleChannelListener.invokeInitBtleCallback(InitBtleResult.FINE_LOCATION_PERMISSION_NOT_GRANTED);
    }
  }

  /**
   * Example: a fresh scan sets SCANNING, clears the cache and scans for the target services for
   * scanTimeout. A re-scan keeps the state and the cache and scans only for
   * rescanForDeviceAddress, for 5000 ms.
   */
  private void startScan(boolean isRescan) {
    if (!isRescan) {
      setState(BtleState.SCANNING);
    }
    // Closes any earlier manager and queue but keeps the re-scan address, which the re-scan needs.
    cleanupConnectionAndStopScan(false);
    // Each scan makes a new manager and queue, so the connect that follows starts on a fresh
    // connection.
    mBleConnManager = new BleConnectionManager(activity);
    mBleConnManager.addListener(mConnectionListener);
    mBleQueue = new BleOperationQueue(mBleConnManager);
    if (!isRescan) {
      scanResults.clear();
    }
    btleScanner.startScan(
        scanTargetServiceUuids,
        isRescan ? rescanForDeviceAddress : null,
        isRescan ? INTERNAL_RESCAN_TIMEOUT : scanTimeout);
  }

  /**
   * Closes the queue before the manager it was built on, and detaches this controller's listener
   * before closing that manager.
   */
  private void cleanupConnectionAndStopScan(boolean clearRescanAddress) {
    if (mBleQueue != null) {
      mBleQueue.close();
      mBleQueue = null;
    }
    if (mBleConnManager != null) {
      mBleConnManager.removeListener(mConnectionListener);
      mBleConnManager.close();
      mBleConnManager = null;
    }
    if (btleScanner != null) {
      btleScanner.stopScan();
    }
    if (clearRescanAddress) {
      rescanForDeviceAddress = null;
    }
  }

  /**
   * Only devices found by the most recent scan can be connected. A connection that ended closed
   * the manager that startScan created, so a fresh one is made for the next connect.
   */
  private void connect(String deviceIdentifier) {
    BluetoothDevice device = scanResults.get(deviceIdentifier);
    if (device == null) {
      Log.w(TAG, "Cannot connect to device " + deviceIdentifier + ". Could not find device with that identifier in cached scan results.");
      flutterBtleChannelListener.invokeConnectCallback(ConnectResult.NO_SUCH_DEVICE_IN_CACHED_SCAN_RESULTS);
      return;
    }
    // Remember the address so the device can be re-scanned for a second bond attempt if
    // the bond fails. The re-scan lasts up to INTERNAL_RESCAN_TIMEOUT milliseconds.
    rescanForDeviceAddress = device.getAddress();
    setState(BtleState.CONNECTING);
    if (mBleConnManager == null) {
      mBleConnManager = new BleConnectionManager(activity);
      mBleConnManager.addListener(mConnectionListener);
      mBleQueue = new BleOperationQueue(mBleConnManager);
    }
    mBleConnManager.connect(device);
  }

  private class FlutterBtleChannelListenerImpl implements FlutterBtleChannelListener {
    /**
     * Holds the Flutter callback for the pending initBtle call until a setup step reports.
     */
    private ResultRunnable<Integer> initBtleCallback;

    /**
     * Clears the field before running, so each callback fires at most once. A later report with no
     * new initBtle call is only logged.
     */
    public void invokeInitBtleCallback(InitBtleResult result) {
      ResultRunnable<Integer> initBtleCallback = this.initBtleCallback;
      this.initBtleCallback = null;
      if (initBtleCallback == null) {
        Log.w(TAG, "Called invokeInitBtleCallback, but callback was null.");
        return;
      }
      initBtleCallback.run(result.ordinal());
    }

    @Override
    public void initBtle(ResultRunnable<Integer> callback) {
      this.initBtleCallback = callback;
      BtleController.this.initBtle();
    }

    @Override
    public void startScan(List<String> targetServiceUuids, int timeout, ResultRunnable<Boolean> callback) {
      // Scans only start from IDLE, so a scan cannot begin while connecting or connected.
      if (state != BtleState.IDLE) {
        Log.e(TAG, "Cannot start scan, state is not IDLE.");
        callback.run(false);
        return;
      }
      // Each entry must be a UUID string, since UUID.fromString throws on a malformed one; an
      // empty list gives an empty array.
      scanTargetServiceUuids = new UUID[targetServiceUuids.size()];
      for (int i = 0; i < targetServiceUuids.size(); i++) {
        scanTargetServiceUuids[i] = UUID.fromString(targetServiceUuids.get(i));
      }
      scanTimeout = timeout;
      BtleController.this.startScan(false);
      callback.run(true);
    }

    @Override
    public void stopScan(ResultRunnable<Boolean> callback) {
      if (state != BtleState.SCANNING) {
        Log.e(TAG, "Cannot stop scan, state is not SCANNING.");
        callback.run(false);
        return;
      }
      // IDLE is set before stopping the scanner, so an onScanStopped that follows sees no SCANNING
      // state and reports no timeout.
      setState(BtleState.IDLE);
      btleScanner.stopScan();
      callback.run(true);
    }

    /**
     * Pending Flutter connect callback; disconnect sends DISCONNECT_INVOKED to it only if a
     * connect is still waiting.
     */
    private ResultRunnable<Integer> connectCallback;

    public void invokeConnectCallback(ConnectResult result) {
      ResultRunnable<Integer> connectCallback = this.connectCallback;
      this.connectCallback = null;
      if (connectCallback == null) {
        Log.w(TAG, "Called invokeConnectCallback, but callback was null.");
        return;
      }
      // Any failure returns the controller to IDLE before Flutter is told. SUCCESS leaves the
      // state for the CONNECTED handler to set.
      if (result != ConnectResult.SUCCESS) {
        setState(BtleState.IDLE);
      }
      connectCallback.run(result.ordinal());
    }

    @Override
    public void connect(String deviceIdentifier, ResultRunnable<Integer> callback) {
      // Stored before the state check, so even the STATE_NOT_IDLE reply goes through
      // invokeConnectCallback.
      this.connectCallback = callback;
      if (state != BtleState.IDLE) {
        Log.e(TAG, "Cannot connect to device, state is not IDLE.");
        invokeConnectCallback(ConnectResult.STATE_NOT_IDLE);
        return;
      }
      BtleController.this.connect(deviceIdentifier);
    }

    @Override
    public void disconnect(ResultRunnable<Boolean> callback) {
      // Clears the re-scan address too, so no retry follows a user disconnect. It then answers
      // true in every case.
      BtleController.this.cleanupConnectionAndStopScan(true);
      setState(BtleState.IDLE);
      if (connectCallback != null) {
        invokeConnectCallback(ConnectResult.DISCONNECT_INVOKED);
      }
      callback.run(true);
    }

    @Override
    public void getDiscoveredServices(ResultRunnable<List<Object>> callback) {
      // Reads the GATT of the current manager, so it expects a scan or connect to have created
      // one.
      callback.run(DiscoverySerializer.serializeDiscoveredServices(mBleConnManager.getGatt()));
    }

    @Override
    public void readCharacteristic(String serviceUuidString, String characteristicUuidString, ResultRunnable<byte[]> callback) {
      // Malformed UUID strings are answered with null without queueing anything. A failed
      // operation also yields null, so null covers both cases.
      final UUID serviceUuid, characteristicUuid;
      try {
        serviceUuid = UUID.fromString(serviceUuidString);
        characteristicUuid = UUID.fromString(characteristicUuidString);
      } catch (IllegalArgumentException e) {
          callback.run(null);
          return;
      }

      // Runs in queue order with the other operations; the value is taken from the finished
      // operation only on SUCCESS.
      mBleQueue.queueCharacteristicRead(
          serviceUuid,
          characteristicUuid,
          (op, result, intParam) -> {
            if (result == BleOperationResult.SUCCESS) {
              callback.run(op.getValue());
            } else {
              callback.run(null);
            }
          });
    }

    @Override
    public void writeCharacteristic(String serviceUuidString, String characteristicUuidString, byte[] value, ResultRunnable<Boolean> callback) {
      final UUID serviceUuid, characteristicUuid;
      try {
        serviceUuid = UUID.fromString(serviceUuidString);
        characteristicUuid = UUID.fromString(characteristicUuidString);
      } catch (IllegalArgumentException e) {
        callback.run(null);
        return;
      }

      // Answers true only when the queued write finishes with SUCCESS.
      mBleQueue.queueCharacteristicWrite(
          serviceUuid,
          characteristicUuid,
          value,
          (op, result, intParam) -> callback.run(result == BleOperationResult.SUCCESS));
    }

    @Override
    public void subscribeToCharacteristic(String serviceUuidString, String characteristicUuidString, boolean notify, boolean indicate, int callbackId, ResultRunnable<Boolean> callback) {
      final UUID serviceUuid, characteristicUuid;
      try {
        serviceUuid = UUID.fromString(serviceUuidString);
        characteristicUuid = UUID.fromString(characteristicUuidString);
      } catch (IllegalArgumentException e) {
        callback.run(false);
        return;
      }
      // The first callback answers the subscribe request. The second runs on each incoming value
      // and tags it with callbackId, so Flutter can route it to the matching subscriber.
      mBleQueue.queueCharacteristicSubscription(
          serviceUuid,
          characteristicUuid,
          notify,
          indicate,
          (op, result, intParam) -> callback.run(result == BleOperationResult.SUCCESS),
          (op, result, intParam) -> flutterBtleChannel.subscriptionCallback(callbackId, op.getValue()));
    }
  }

  private class BtleScannerListenerImpl implements BleScannerListener {
    @Override
    public void onScanStopped() {
      // A scan that ends while SCANNING has timed out. Both states are sent, so Flutter sees
      // SCAN_TIMED_OUT and then IDLE.
      if (state == BtleState.SCANNING) {
        Log.w(TAG, "Scan timed out.");
        setState(BtleState.SCAN_TIMED_OUT);
        setState(BtleState.IDLE);
      }
      // A re-scan that ends with the address still set found nothing. The connect fails, and
      // invokeConnectCallback returns the controller to IDLE.
      if (state == BtleState.CONNECTING && rescanForDeviceAddress != null) {
        Log.w(TAG, "Scan timed out while rescanning for second bond attempt.");
        flutterBtleChannelListener.invokeConnectCallback(ConnectResult.CONNECTION_FAILED);
      }
    }

    @Override
    public void onScanResult(BleScanResult scanResult) {
      if (state == BtleState.CONNECTING && rescanForDeviceAddress != null) {
        // We've found a device matching the re-scan criteria, try again. The address is cleared
        // first, so the onScanStopped that stopScan calls does not fail the connect.
        rescanForDeviceAddress = null;
        btleScanner.stopScan();
        try {
          mBleConnManager.connect(scanResult.getDevice());
        } catch (IllegalStateException e) {
          Log.e(TAG, "IllegalStateException during reconnect after failed bond.", e);
        }
        return;
      }
      // Results outside a user scan are dropped and not cached.
      if (state != BtleState.SCANNING) {
        return;
      }
      // Cached by address, so connect can find the device by the identifier sent to Flutter.
      scanResults.put(scanResult.getDevice().getAddress(), scanResult.getDevice());
      flutterBtleChannel.scanResult(
          scanResult.getDevice().getAddress(),
          scanResult.getDevice().getName(),
          scanResult.getRssi());
    }
  }

  /**
   * Maps connection manager states to controller states and connect replies.
   */
  private class BtleConnectionListenerImpl extends BaseBleConnectionListener {
    @Override
    public void onConnectionStateChanged(BleConnectionState connectionState) {
      switch (connectionState) {
        case BOND_FAILED:
          // The address is set by connect and cleared when the re-scan finds the device, so this
          // retries at most once per connect. Example: the first BOND_FAILED starts a re-scan and
          // reconnect; a second BOND_FAILED finds the address null and fails the connect.
          if (rescanForDeviceAddress != null) {
            Log.w(TAG, "Bond failed, will attempt to re-scan for device and bond again.");
            setState(BtleState.CONNECTING);
            startScan(true);
          } else {
            flutterBtleChannelListener.invokeConnectCallback(ConnectResult.CONNECTION_FAILED);
            cleanupConnectionAndStopScan(true);
            setState(BtleState.IDLE);
          } break;
        case CONNECTING:
          setState(BtleState.CONNECTING);
          break;
        case DISCOVERING_SERVICES:
          setState(BtleState.DISCOVERING_SERVICES);
          break;
        case CONNECTED:
          // Flutter hears SUCCESS before the CONNECTED state change.
          flutterBtleChannelListener.invokeConnectCallback(ConnectResult.SUCCESS);
          setState(BtleState.CONNECTED);
          break;
        case CONNECTION_FAILED:
        case DISCONNECTED:
          // Only a failure during connecting or discovery answers the pending connect. A drop
          // after CONNECTED just cleans up and returns to IDLE.
          if (state == BtleState.CONNECTING || state == BtleState.DISCOVERING_SERVICES) {
            flutterBtleChannelListener.invokeConnectCallback(ConnectResult.CONNECTION_FAILED);
          }
          cleanupConnectionAndStopScan(true);
          setState(BtleState.IDLE);
          break;
      }
    }
  }
}
