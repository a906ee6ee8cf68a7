/*
 * Exercises BleConnectionManager directly against a cuff on an enabled adapter, with no app in
 * between. setUp builds a fresh cuff and manager for each test, so nothing carries over. The tests
 * cover the manager answering pairing requests with the PIN given to connect, waiting out a bond
 * that is already under way, and logging the discovered GATT tree at debug level.
 */
package ca.velvavex.duo.ble.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import ca.velvavex.cuff.BloodPressureCuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {
  private BloodPressureCuff cuff;
  private BleConnectionManager manager;

  @Before
  public void setUp() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    cuff = new BloodPressureCuff("C4:7C:8D:6A:21:05", "BP7000", new byte[]{0x05, 0x00});
    manager = new BleConnectionManager(RuntimeEnvironment.getApplication());
  }

  @Test
  public void aPinPairingRequestOfTheDeviceIsAnsweredWithThePin() {
    // A second cuff whose address differs by one, so a request from a device the manager is not
    // connecting to can be told apart.
    BloodPressureCuff other = new BloodPressureCuff("C4:7C:8D:6A:21:06", "BP7000", new byte[]{0x05, 0x00});
    manager.connect(cuff.device(), "4071");
    // Neither a PIN request from the other device nor a passkey-confirmation request from the
    // connected one may get the PIN; both are checked as null below.
    other.requestPairing(BluetoothDevice.PAIRING_VARIANT_PIN);
    cuff.idleFor(100);
    cuff.requestPairing(BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
    cuff.idleFor(100);
    assertNull(shadowOf(other.device()).getPin());
    assertNull(shadowOf(cuff.device()).getPin());

    cuff.requestPairing(BluetoothDevice.PAIRING_VARIANT_PIN);
    cuff.idleFor(100);
    // getPin returns the bytes that were set, so they are turned back into the string given to
    // connect.
    assertEquals("4071", new String(shadowOf(cuff.device()).getPin()));
  }

  @Test
  public void aBondAlreadyUnderWayIsWaitedForAndThenConnected() {
    // The bond is already BOND_BONDING when connect is called; flipping it to BOND_BONDED
    // afterwards must let the manager go on and reach CONNECTED within 2000 ms.
    shadowOf(cuff.device()).setBondState(BluetoothDevice.BOND_BONDING);
    manager.connect(cuff.device());
    shadowOf(cuff.device()).setBondState(BluetoothDevice.BOND_BONDED);
    cuff.idleFor(2000);
    assertEquals(BleConnectionState.CONNECTED, manager.getState());
  }

  @Test
  public void theDiscoveredServicesAreLoggedAtDebug() {
    // Makes DEBUG loggable for the manager's tag so that the enumeration message is recorded by
    // ShadowLog.
    ShadowLog.setLoggable("BleConnectionManager", Log.DEBUG);
    manager.connect(cuff.device());
    cuff.idleFor(2000);
    String enumeration = ShadowLog.getLogsForTag("BleConnectionManager").stream()
        .filter(log -> log.msg.startsWith("Enumerated services"))
        .findFirst().orElseThrow().msg;
    // Each level is indented three more spaces, and every number is followed by its decoded name:
    // Permissions 17 is PERMISSION_READ (1) plus PERMISSION_WRITE (16), so both names are listed.
    assertEquals("Enumerated services for device C4:7C:8D:6A:21:05:\n"
        + "   SERVICE UUID: 00001810-0000-1000-8000-00805f9b34fb, Type: 0 (Primary), Instance ID: 0\n"
        + "      CHARACTERISTIC UUID: 00002a35-0000-1000-8000-00805f9b34fb, Instance ID: 0, Properties: 32 (Indicate), Permissions: 0 (None), Write Type: 2 (Default)\n"
        + "         DESCRIPTOR UUID: 00002902-0000-1000-8000-00805f9b34fb, Permissions: 17 (Read, Write)\n"
        + "      CHARACTERISTIC UUID: 00002a49-0000-1000-8000-00805f9b34fb, Instance ID: 0, Properties: 2 (Read), Permissions: 1 (Read), Write Type: 2 (Default)\n"
        + "      CHARACTERISTIC UUID: 00002a08-0000-1000-8000-00805f9b34fb, Instance ID: 0, Properties: 8 (Write), Permissions: 16 (Write), Write Type: 2 (Default)\n",
        enumeration);
  }
}
