/*
 * Maps GATT status codes and profile connection states to short labels for log messages. Each
 * switch falls back to a string that includes the raw value, so printConnectionState(7) gives
 * "Unknown (state=7)".
 */
package ca.velvavex.duo.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public class BluetoothGattUtils {
  private BluetoothGattUtils() {}

  public static String printStatus(int status) {
    switch(status) {
      case BluetoothGatt.GATT_SUCCESS: return "Success";
      case BluetoothGatt.GATT_FAILURE: return "Failure";
      // Generic GATT error status (0x85), not exposed in the public SDK.
      case 133: return "Error";
      case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "Connection congested";
      case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "Insufficient encryption";
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "Insufficient authentication";
      case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "Invalid attribute length";
      case BluetoothGatt.GATT_INVALID_OFFSET: return "Invalid offset";
      case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "Read not permitted";
      case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "Request not supported";
      case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "Write not permitted";
      // Any status not listed above is reported with its number, so the log still records the
      // exact code.
      default: return "Unknown (status=" + status + ")";
    }
  }

  /**
   * Covers the four BluetoothProfile connection states; any other int takes the default branch.
   */
  public static String printConnectionState(int state) {
    switch (state) {
      case BluetoothProfile.STATE_CONNECTING: return "Connecting";
      case BluetoothProfile.STATE_CONNECTED: return "Connected";
      case BluetoothProfile.STATE_DISCONNECTING: return "Disconnecting";
      case BluetoothProfile.STATE_DISCONNECTED: return "Disconnected";
      default: return "Unknown (state=" + state + ")";
    }
  }
}
