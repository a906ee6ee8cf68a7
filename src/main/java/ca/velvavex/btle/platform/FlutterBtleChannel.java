package ca.velvavex.btle.platform;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides bidirectional communication between platform specific Android Bluetooth Low-Energy and
 * the Flutter layer.
 */
public class FlutterBtleChannel {
  /**
   * Must match the channel name used on the Dart side, or no calls arrive in either direction.
   */
  private static final String CHANNEL = "ca.velvavex.btle/btle";

  private MethodChannel methodChannel;
  private FlutterBtleChannelListener listener;

  /**
   * @param binaryMessenger Needed on this instance to establish the channel of communication for
   *     sending data back and forth.
   */
  public FlutterBtleChannel(BinaryMessenger binaryMessenger) {
    methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
    // Incoming calls go to the handler, which forwards them to the listener. setListener must be
    // called before Dart sends any call, or the handler hits a null listener.
    methodChannel.setMethodCallHandler(new PlatformBtleMethodCallHandler());
  }

  /**
   * Method to set the Listener.
   * @param listener A listener for the callbacks from the platform.
   */
  public void setListener(FlutterBtleChannelListener listener) {
    this.listener = listener;
  }

  /**
   * Method to notify plugin of state change on platform.
   *
   * @param state The state which the btle part of the app transitioned to.
   */
  public void stateChange(int state) {
    Map<String, Object> arguments = new HashMap<String, Object>(1);
    arguments.put("state", state);

    // The state is sent as an int, not a BtleState, so the Dart side must map it with the same
    // ordering.
    methodChannel.invokeMethod("stateChange", arguments);
  }

  /**
   * Call back from platform for each new scan up-date.
   *
   * @param identifier The identifier of the scanned Bluetooth device.
   * @param name The name of the advertised Bluetooth device. Could be null.
   * @param rssi The RSSI value for this scan result.
   * @see https://developer.android.com/reference/android/bluetooth/le/ScanResult
   */
  public void scanResult(String identifier, String name, int rssi) {
    Map<String, Object> arguments = new HashMap<String, Object>(3);
    arguments.put("identifier", identifier);
    // The name may be null; it is put into the map as it is and reaches Dart as null.
    arguments.put("name", name);
    arguments.put("rssi", rssi);

    methodChannel.invokeMethod("scanResult", arguments);
  }

  /**
   * Method to tell the Dart layer that the subscription value has changed.
   *
   * @param callbackIndex The dart index for the stream to add the events to.
   * @param receivedData The data to be handled by the data handler.
   */
  public void subscriptionCallback(int callbackIndex, byte[] receivedData) {
    Map<String, Object> arguments = new HashMap<String, Object>(2);
    arguments.put("callbackIndex", callbackIndex);
    // Standard message codec sends byte[] as a typed byte list on the Dart side.
    arguments.put("value", receivedData);
    methodChannel.invokeMethod("subscriptionCallback", arguments);
  }

  /**
   * Every branch except default hands result::success to the listener, so each call is answered
   * only when the listener runs its callback; a callback that never runs leaves the Dart future
   * pending.
   */
  private class PlatformBtleMethodCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Deal with a MethodCall on the plugin's MethodChannel.
     *
     * @param methodCall call object containing arguments for method.
     * @param result {@link MethodChannel.Result} object that can be used to send back the result of
     *     the MethodCall.
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
      switch (methodCall.method) {
        case "initBtle":
          listener.initBtle(result::success);
          break;
        case "startScan":
          List<String> serviceUuids = methodCall.argument("serviceUuids");
          Integer scanTimeout = methodCall.argument("scanTimeout");
          // A missing timeout becomes 0; the listener decides what 0 means.
          int scanTimeoutInt = scanTimeout != null ? scanTimeout.intValue() : 0;
          listener.startScan(serviceUuids, scanTimeoutInt, result::success);
          break;
        case "stopScan":
          listener.stopScan(result::success);
          break;
        case "connect":
          String connectIdentifier = methodCall.argument("identifier");
          listener.connect(connectIdentifier, result::success);
          break;
        case "disconnect":
          listener.disconnect(result::success);
          break;
        case "getDiscoveredServices":
          listener.getDiscoveredServices(result::success);
          break;
        case "readCharacteristic":
          String readServiceUuid = methodCall.argument("serviceUuid");
          String readCharacteristicUuid = methodCall.argument("characteristicUuid");
          listener.readCharacteristic(readServiceUuid, readCharacteristicUuid, result::success);
          break;
        case "writeCharacteristic":
          String writeServiceUuid = methodCall.argument("serviceUuid");
          String writeCharacteristicUuid = methodCall.argument("characteristicUuid");
          byte[] writeData = methodCall.argument("value");
          listener.writeCharacteristic(
              writeServiceUuid,
              writeCharacteristicUuid,
              writeData,
              result::success);
          break;
        case "subscribeCharacteristic":
          String subscribeServiceUuid = methodCall.argument("serviceUuid");
          String subscribeCharacteristicUuid = methodCall.argument("characteristicUuid");
          // Missing or non-true flags count as false, so a call with neither flag asks for neither
          // notifications nor indications.
          boolean notifications = Boolean.TRUE.equals(methodCall.argument("notifications"));
          boolean indications = Boolean.TRUE.equals(methodCall.argument("indications"));
          Integer callbackIndexWrapper = methodCall.argument("callbackIndex");
          // A missing index falls back to 0, which would route data to the stream at index 0.
          int callbackIndex = callbackIndexWrapper != null ? callbackIndexWrapper.intValue() : 0;
          listener.subscribeToCharacteristic(
              subscribeServiceUuid,
              subscribeCharacteristicUuid,
              notifications,
              indications,
              callbackIndex,
              result::success);
          break;
        default:
          // Unknown method names are reported back rather than left unanswered.
          result.notImplemented();
          break;
      }
    }
  }
}
