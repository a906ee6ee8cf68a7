/*
 * Gives one-line labels for a characteristic or descriptor for log text, and handles a null object
 * or a null UUID.
 */
package ca.velvavex.duo.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BluetoothUtils {
  private BluetoothUtils() {}

  public static String printCharacteristic(BluetoothGattCharacteristic characteristic) {
    // The object is checked before its UUID, so toString is only called on a non-null UUID; a
    // missing UUID yields "characteristic (null UUID)".
    if (characteristic == null) {
      return "null characteristic";
    }
    if (characteristic.getUuid() == null) {
      return "characteristic (null UUID)";
    }
    return "characteristic " + characteristic.getUuid().toString();
  }

  public static String printDescriptor(BluetoothGattDescriptor descriptor) {
    if (descriptor == null) {
      return "null descriptor";
    }
    // Uses the same order of null checks as printCharacteristic.
    if (descriptor.getUuid() == null) {
      return "descriptor (null UUID)";
    }
    return "descriptor " + descriptor.getUuid().toString();
  }
}
