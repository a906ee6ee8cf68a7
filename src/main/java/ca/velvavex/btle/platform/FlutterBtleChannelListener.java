package ca.velvavex.btle.platform;

import ca.velvavex.btle.util.ResultRunnable;

import java.util.List;

/**
 * Callbacks from the platform core to the plugin.
 */
public interface FlutterBtleChannelListener {
  /**
   * Method to initialise the Btle (check for compatibility etc.).
   *
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void initBtle(ResultRunnable<Integer> callback);


  /**
   * Method to start Bluetooth scanning.
   *
   * @param serviceUuids The serviceUUID to scan for.
   * @param scanTimeout How long the scan should go on for.
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void startScan(List<String> serviceUuids, int scanTimeout, ResultRunnable<Boolean> callback);

  /**
   * Method to stop the Bluetooth scanning.
   *
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void stopScan(ResultRunnable<Boolean> callback);

  /**
   * Method to connect to the given Bluetooth device.
   *
   * @param bluetoothDeviceId The Bluetooth device ID to connect to
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void connect(String bluetoothDeviceId, ResultRunnable<Integer> callback);

  /**
   * Method to disconnect from the currently connected Btle device.
   *
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void disconnect(ResultRunnable<Boolean> callback);

  /**
   * Method to get the services discovered by BluetoothGatt.
   *
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void getDiscoveredServices(ResultRunnable<List<Object>> callback);

  /**
   * @param serviceUuid service to read from
   * @param characteristic characteristic to read from
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void readCharacteristic(
      String serviceUuid,
      String characteristic,
      ResultRunnable<byte[]> callback);

  /**
   * @param serviceUuid service to write to
   * @param characteristic characteristic to write to
   * @param bytesToWrite Data to write
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void writeCharacteristic(
      String serviceUuid,
      String characteristic,
      byte[] bytesToWrite,
      ResultRunnable<Boolean> callback);

  /**
   * @param serviceUuid service to subscribe to
   * @param characteristic characteristic to subscribe to
   * @param enableNotifications should we enable notifications
   * @param enableIndications should we enable indications
   * @param callbackIndex the callback index for the data handler on the Dart side.
   * @param callback A callback which will return the result of the method call, allowing an async
   *     call.
   */
  void subscribeToCharacteristic(
      String serviceUuid,
      String characteristic,
      boolean enableNotifications,
      boolean enableIndications,
      int callbackIndex,
      ResultRunnable<Boolean> callback);
}
