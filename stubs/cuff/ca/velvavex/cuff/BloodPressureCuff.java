// Stands in for a Bluetooth LE blood-pressure cuff and for the phone's Bluetooth stack around it,
// which no registry serves: it drives Robolectric's Bluetooth shadows as a cuff would, and lets
// time pass on the phone's loopers as the Android host does. Built only with the tests and the
// example.
package ca.velvavex.cuff;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A cuff that offers the Blood Pressure service: Blood Pressure Measurement (indicate, with its
 * client configuration descriptor), Blood Pressure Feature (read) and Date Time (write).
 */
public class BloodPressureCuff {
  public static final UUID BLOOD_PRESSURE = uuid16(0x1810);
  public static final UUID MEASUREMENT = uuid16(0x2A35);
  public static final UUID FEATURE = uuid16(0x2A49);
  public static final UUID DATE_TIME = uuid16(0x2A08);
  public static final UUID CLIENT_CONFIGURATION = uuid16(0x2902);

  private static final long STEP_MILLIS = 100;
  private static final int GATT_ERROR = 133;
  private static final int UNBOND_REASON_AUTH_FAILED = 1;

  private final BluetoothDevice device;
  private final byte[] advertisement;
  private final BluetoothGattService service = new BluetoothGattService(BLOOD_PRESSURE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
  /** The phone's BLE threads, until they quit. */
  private final Set<Looper> bleLoopers = new HashSet<>();
  /** The scans that have seen the current advertisement. */
  private final Set<ShadowBluetoothLeScanner.ScanParams> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());
  private boolean advertising;
  private int rssi;
  private int bondFailures;
  private int broadcastBondState = BluetoothDevice.BOND_NONE;
  private boolean refusingConnections;
  private volatile BluetoothGatt newGatt;
  private BluetoothGatt gatt;

  /** A cuff with the given address and name; it holds {@code feature} as its feature value. */
  public BloodPressureCuff(String address, String name, byte[] feature) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setCreatedBond(true);
    shadowOf(device).setGattConnectionInterceptor(gatt -> newGatt = gatt);
    advertisement = advertisement(name);

    measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    BluetoothGattCharacteristic featureCharacteristic = new BluetoothGattCharacteristic(FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    featureCharacteristic.setValue(feature);
    service.addCharacteristic(measurement);
    service.addCharacteristic(featureCharacteristic);
    service.addCharacteristic(new BluetoothGattCharacteristic(DATE_TIME, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
  }

  public BluetoothDevice device() {
    return device;
  }

  /** Whether a phone holds a GATT connection to the cuff. */
  public boolean isConnected() {
    return gatt != null && shadowOf(gatt).isConnected();
  }

  /** The value the cuff holds for one of its characteristics. */
  public byte[] value(UUID characteristic) {
    return service.getCharacteristic(characteristic).getValue();
  }

  /** Advertises at the given signal strength, from now on to every running scan once. */
  public void advertise(int rssi) {
    this.rssi = rssi;
    advertising = true;
    seenBy.clear();
    reachScans();
  }

  public void stopAdvertising() {
    advertising = false;
  }

  /** Bonds with the phone beforehand, as a cuff that was paired earlier. */
  public void bondEarlier() {
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    broadcastBondState = BluetoothDevice.BOND_BONDED;
  }

  /** The next {@code count} bonds the phone asks for fail. */
  public void failBonds(int count) {
    bondFailures = count;
  }

  /** GATT connections fail from now on. */
  public void refuseConnections() {
    refusingConnections = true;
  }

  /** Writes on the current connection fail from now on. */
  public void refuseWrites() {
    shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
  }

  /** The link to the phone drops. */
  public void dropLink() {
    shadowOf(gatt).notifyDisconnection(device.getAddress());
  }

  /** Asks the phone to pair with the given variant, as the stack does when the cuff needs it. */
  public void requestPairing(int variant) {
    Intent intent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant);
    RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
  }

  /** Sends a measurement indication; false, and nothing sent, unless the phone subscribed. */
  public boolean indicate(byte[] value) {
    byte[] configuration = measurement.getDescriptor(CLIENT_CONFIGURATION).getValue();
    if (gatt == null || configuration == null || (configuration[0] & BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]) == 0) {
      return false;
    }
    measurement.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
    return true;
  }

  /** Lets time pass on the phone: its loopers run what falls due, and the cuff answers. */
  public void idleFor(long millis) {
    for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
      ShadowLooper.idleMainLooper(STEP_MILLIS, TimeUnit.MILLISECONDS);
      idleBackgroundLoopers();
      reachScans();
      answerBond();
      answerConnection();
      ShadowLooper.idleMainLooper();
      idleBackgroundLoopers();
    }
  }

  /**
   * Runs what is due on each BLE thread. Those threads run by themselves as well; one that quits
   * is let finish its last work.
   */
  private void idleBackgroundLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) {
        bleLoopers.add(looper);
      }
    }
    for (Looper looper : new ArrayList<>(bleLoopers)) {
      try {
        shadowOf(looper).idle();
      } catch (IllegalStateException quit) {
        try {
          looper.getThread().join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        bleLoopers.remove(looper);
      }
    }
  }

  /**
   * Each scan gets each advertise call once. On Android, a scan with CALLBACK_TYPE_ALL_MATCHES
   * reports every advertisement the cuff keeps sending.
   */
  private void reachScans() {
    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    if (!advertising || scanner == null) {
      return;
    }
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
      if (seenBy.add(scan) && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
  }

  /** The shadow bonds at once when the phone asks; the cuff then tells the phone how it went. */
  private void answerBond() {
    if (device.getBondState() != BluetoothDevice.BOND_BONDED || broadcastBondState == BluetoothDevice.BOND_BONDED) {
      return;
    }
    // Only the final bond state is broadcast, with BOND_BONDING as the previous state. Android
    // first broadcasts the move to BOND_BONDING as well.
    Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
    if (bondFailures > 0) {
      bondFailures--;
      shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
      intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
          .putExtra("android.bluetooth.device.extra.REASON", UNBOND_REASON_AUTH_FAILED);
    } else {
      broadcastBondState = BluetoothDevice.BOND_BONDED;
      intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
    }
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
  }

  private void answerConnection() {
    if (newGatt == null) {
      return;
    }
    gatt = newGatt;
    newGatt = null;
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(measurement);
    if (refusingConnections) {
      shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
    } else {
      shadowOf(gatt).notifyConnection(device.getAddress());
    }
  }

  /** Flags, the Blood Pressure service's 16-bit UUID, and the complete local name. */
  private static byte[] advertisement(String name) {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    record.write(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x10, 0x18}, 0, 7);
    record.write(nameBytes.length + 1);
    record.write(0x09);
    record.write(nameBytes, 0, nameBytes.length);
    return record.toByteArray();
  }

  private static UUID uuid16(int shortUuid) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
  }
}
