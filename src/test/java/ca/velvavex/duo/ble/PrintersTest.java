/*
 * Checks the static printer helpers and the bond helpers. The printers are expected to give a name
 * for a known code and "Unknown (field=value)" for any other, and to print a null characteristic
 * or descriptor without failing. The bond helpers are driven through Robolectric's device shadow,
 * which sets the bond state before each call and is read back afterwards.
 */
package ca.velvavex.duo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
  /**
   * Used only to build a characteristic and a descriptor; the printers are expected to print the
   * kind, a space, then this UUID.
   */
  private static final UUID FEATURE = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");

  @Test
  public void printersNameKnownValuesAndShowOthersRaw() {
    assertEquals("Bonded", BluetoothDeviceUtils.printBondState(BluetoothDevice.BOND_BONDED));
    assertEquals("Unknown (bondState=42)", BluetoothDeviceUtils.printBondState(42));
    assertEquals("Revoked", BluetoothDeviceUtils.printUnboundReason(BluetoothDeviceUtils.UNBOND_REASON_REMOVED));
    assertEquals("Unknown (reason=-1)", BluetoothDeviceUtils.printUnboundReason(-1));
    // Status 133 has a name in the printer's table, while 200 has none and falls to the raw form
    // with its field name.
    assertEquals("Error", BluetoothGattUtils.printStatus(133));
    assertEquals("Unknown (status=200)", BluetoothGattUtils.printStatus(200));
    assertEquals("Disconnecting", BluetoothGattUtils.printConnectionState(BluetoothProfile.STATE_DISCONNECTING));
    assertEquals("Unknown (state=9)", BluetoothGattUtils.printConnectionState(9));
    assertEquals("characteristic " + FEATURE, BluetoothUtils.printCharacteristic(new BluetoothGattCharacteristic(FEATURE, 0, 0)));
    assertEquals("null characteristic", BluetoothUtils.printCharacteristic(null));
    assertEquals("descriptor " + FEATURE, BluetoothUtils.printDescriptor(new BluetoothGattDescriptor(FEATURE, 0)));
    assertEquals("null descriptor", BluetoothUtils.printDescriptor(null));
  }

  @Test
  public void bondHelpersCancelAndRemoveABond() {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:21:05");
    // With no bond under way there is nothing to cancel, so the helper answers false; once the
    // shadow reports BOND_BONDING it answers true and the state drops to BOND_NONE.
    assertFalse(BluetoothDeviceUtils.cancelBondProcess(device));
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
    assertTrue(BluetoothDeviceUtils.cancelBondProcess(device));
    assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

    // Makes the shadow's createBond report success, so removeBond has a bond to remove.
    shadowOf(device).setCreatedBond(true);
    device.createBond();
    assertTrue(BluetoothDeviceUtils.removeBond(device));
    assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
  }
}
