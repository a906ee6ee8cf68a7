/*
 * Turns Bluetooth bonding codes into log-friendly text and reaches two bonding operations through
 * reflection. The printers are plain switches that fall back to a string containing the raw code.
 * The reflective helpers look up a method by name on BluetoothDevice, invoke it on the given
 * device and return false when the lookup or the invocation throws.
 */
package ca.velvavex.duo.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothDeviceUtils {
  /**
   * Key string for reading a reason code from an intent's extras; the value is used as given.
   */
  public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";

  public static final int BOND_SUCCESS = 0;

  /**
   * Reason codes matched by printUnboundReason, defined locally as plain ints.
   */
  public static final int UNBOND_REASON_AUTH_FAILED = 1;
  public static final int UNBOND_REASON_AUTH_REJECTED = 2;
  public static final int UNBOND_REASON_AUTH_CANCELED = 3;
  public static final int UNBOND_REASON_REMOTE_DEVICE_DOWN = 4;
  public static final int UNBOND_REASON_DISCOVERY_IN_PROGRESS = 5;
  public static final int UNBOND_REASON_AUTH_TIMEOUT = 6;
  public static final int UNBOND_REASON_REPEATED_ATTEMPTS = 7;
  public static final int UNBOND_REASON_REMOTE_AUTH_CANCELED = 8;
  public static final int UNBOND_REASON_REMOVED = 9;

  private static final String TAG = "BluetoothDeviceUtils";

  private BluetoothDeviceUtils() {}

  public static String printBondState(int bondState) {
    switch(bondState) {
      case BluetoothDevice.BOND_BONDING: return "Bonding";
      case BluetoothDevice.BOND_BONDED: return "Bonded";
      case BluetoothDevice.BOND_NONE: return "None";
      // Unknown values keep the raw code, so 42 gives "Unknown (bondState=42)".
      default: return "Unknown (bondState=" + bondState + ")";
    }
  }

  public static String printUnboundReason(int reason) {
    switch (reason) {
      // Zero shares this switch with the failure reasons, so a successful bond reports "Bond
      // success".
      case BOND_SUCCESS: return "Bond success";
      case UNBOND_REASON_AUTH_FAILED: return "Authentication failed";
      case UNBOND_REASON_AUTH_REJECTED: return "Authentication rejected";
      case UNBOND_REASON_AUTH_CANCELED: return "Authentication cancelled";
      case UNBOND_REASON_REMOTE_DEVICE_DOWN: return "Remote device down";
      case UNBOND_REASON_DISCOVERY_IN_PROGRESS: return "Discovery in progress";
      case UNBOND_REASON_AUTH_TIMEOUT: return "Authentication timeout";
      case UNBOND_REASON_REPEATED_ATTEMPTS: return "Repeated attempts";
      case UNBOND_REASON_REMOTE_AUTH_CANCELED: return "Remote authentication cancelled";
      case UNBOND_REASON_REMOVED: return "Revoked";
      default: return "Unknown (reason=" + reason + ")";
    }
  }

  /** Invokes the hidden BluetoothDevice.cancelBondProcess method via reflection. */
  public static boolean cancelBondProcess(BluetoothDevice bluetoothDevice) {
    try {
      // getMethod finds only public methods, here one taking no arguments. The returned Object is
      // cast to Boolean and unboxed to the boolean result.
      Method bluetoothDevice_cancelBondProcess =
          BluetoothDevice.class.getMethod("cancelBondProcess");
      return (Boolean) bluetoothDevice_cancelBondProcess.invoke(bluetoothDevice);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      // Lookup and invocation failures are logged, not rethrown, and execution falls through to
      // return false.
      Log.e(TAG, "Failed to invoke BluetoothDevice.cancelBondProcess", e);
    }
    return false;
  }

  /** Invokes the hidden BluetoothDevice.removeBond method via reflection. */
  public static boolean removeBond(BluetoothDevice bluetoothDevice) {
    // Starts as false so that every caught failure path returns false.
    boolean result = false;
    try {
      Method removeBond = BluetoothDevice.class.getMethod("removeBond");
      result = (Boolean) removeBond.invoke(bluetoothDevice);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      Log.e(TAG, "Failed to invoke BluetoothDevice.removeBond", e);
    }
    return result;
  }
}
