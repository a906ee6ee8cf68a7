/*
 * Tests BleOperationQueue over a live BleConnectionManager connection. The connect helper builds
 * the cuff, manager and queue, connects, waits 2000 ms and keeps the resulting BluetoothGatt for
 * direct lookups and injected callbacks. The record callbacks append "name RESULT" to one shared
 * list, so each test checks both which operations completed and in what order. The cases cover
 * strictly serial execution, close answering everything still pending, a callback that does not
 * match the operation in flight, refusals decided at queue time, and descriptor reads, writes and
 * subscription removal.
 */
package ca.velvavex.duo.ble.operationqueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ca.velvavex.cuff.BloodPressureCuff;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionManager;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleOperationQueueTest {
  private static final UUID SERVICE = BloodPressureCuff.BLOOD_PRESSURE;
  private static final UUID CCCD = BloodPressureCuff.CLIENT_CONFIGURATION;
  /**
   * The value written to DATE_TIME; it is only ever compared byte for byte with what the cuff
   * holds.
   */
  private static final byte[] DATE = {(byte) 0xEA, 0x07, 0x0C, 0x0C, 0x09, 0x1E, 0x00};

  private final List<String> results = new ArrayList<>();
  private BloodPressureCuff cuff;
  private BleOperationQueue queue;
  private BluetoothGatt gatt;

  /** Connects the library to a cuff that holds the given feature value. */
  private void connect(byte[] feature) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    cuff = new BloodPressureCuff("C4:7C:8D:6A:21:05", "BP7000", feature);
    BleConnectionManager manager = new BleConnectionManager(RuntimeEnvironment.getApplication());
    queue = new BleOperationQueue(manager);
    manager.connect(cuff.device());
    cuff.idleFor(2000);
    // Fails here if the link is not up within 2000 ms, rather than later in a queue call.
    assertEquals(BleConnectionState.CONNECTED, manager.getState());
    gatt = manager.getGatt();
  }

  /**
   * The callback ignores the characteristic and status and records only the result enum's name.
   */
  private BleCharacteristicCallback record(String name) {
    return (characteristic, result, status) -> results.add(name + " " + result);
  }

  private BluetoothGattCharacteristic characteristic(UUID uuid) {
    return gatt.getService(SERVICE).getCharacteristic(uuid);
  }

  @Test
  public void operationsRunOneAtATimeInOrder() {
    connect(null);
    queue.queueCharacteristicRead(SERVICE, BloodPressureCuff.FEATURE, record("read"));
    queue.queueCharacteristicWrite(SERVICE, BloodPressureCuff.DATE_TIME, DATE, record("write"));
    // After 500 ms the read is still in flight, so the queued write has not even started: no
    // result is recorded and the cuff's DATE_TIME is still unset.
    cuff.idleFor(500);
    assertEquals(List.of(), results);
    assertNull(cuff.value(BloodPressureCuff.DATE_TIME));

    // Giving the characteristic a value and delivering a read callback completes the read; the
    // write then runs, so both results arrive in queue order.
    characteristic(BloodPressureCuff.FEATURE).setValue(new byte[]{0x05, 0x00});
    shadowOf(gatt).readIncomingCharacteristic(characteristic(BloodPressureCuff.FEATURE));
    cuff.idleFor(100);
    assertEquals(List.of("read SUCCESS", "write SUCCESS"), results);
    assertArrayEquals(DATE, cuff.value(BloodPressureCuff.DATE_TIME));
  }

  @Test
  public void closingAnswersTheOperationInFlightAndThoseWaiting() {
    connect(null);
    queue.queueCharacteristicRead(SERVICE, BloodPressureCuff.FEATURE, record("read"));
    queue.queueCharacteristicWrite(SERVICE, BloodPressureCuff.DATE_TIME, DATE, record("write"));
    cuff.idleFor(100);
    // Close is checked with no idling afterwards, so both the read in flight and the write still
    // waiting are answered with QUEUE_CLOSED during close itself, in queue order.
    queue.close();
    assertEquals(List.of("read QUEUE_CLOSED", "write QUEUE_CLOSED"), results);
    assertEquals(BleOperationResult.QUEUE_CLOSED, queue.queueCharacteristicRead(SERVICE, BloodPressureCuff.FEATURE, record("late")));
  }

  @Test
  public void aCallbackForAnotherCharacteristicFailsTheOperation() {
    connect(null);
    queue.queueCharacteristicRead(SERVICE, BloodPressureCuff.FEATURE, record("read"));
    cuff.idleFor(100);
    // A read callback for DATE_TIME arrives while the FEATURE read is in flight, so the queue
    // fails that read instead of completing it.
    shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic(BloodPressureCuff.DATE_TIME), BluetoothGatt.GATT_SUCCESS);
    assertEquals(List.of("read GATT_CALLBACK_DID_NOT_MATCH_LAST_OPERATION"), results);
  }

  @Test
  public void operationsTheCuffDoesNotOfferAreRefused() {
    // Every refusal here is returned from the queue call itself. The empty result list after
    // idling shows that none of them ever reaches a callback. MEASUREMENT only indicates, FEATURE
    // is read-only, FEATURE's UUID is no service, and FEATURE has no descriptors.
    connect(new byte[]{0x05, 0x00});
    assertEquals(BleOperationResult.CHARACTERISTIC_HAS_NO_READ_PROPERTY, queue.queueCharacteristicRead(SERVICE, BloodPressureCuff.MEASUREMENT, record("read")));
    assertEquals(BleOperationResult.CHARACTERISTIC_HAS_NO_WRITE_PROPERTY, queue.queueCharacteristicWrite(SERVICE, BloodPressureCuff.FEATURE, DATE, record("write")));
    assertEquals(BleOperationResult.CHARACTERISTIC_HAS_NO_NOTIFY_PROPERTY, queue.queueCharacteristicSubscription(SERVICE, BloodPressureCuff.MEASUREMENT, true, false, null, record("notify")));
    assertEquals(BleOperationResult.SERVICE_DOES_NOT_EXIST, queue.queueCharacteristicRead(BloodPressureCuff.FEATURE, BloodPressureCuff.FEATURE, record("read")));
    assertEquals(BleOperationResult.CHARACTERISTIC_DOES_NOT_EXIST, queue.queueCharacteristicRead(SERVICE, CCCD, record("read")));
    assertEquals(BleOperationResult.DESCRIPTOR_DOES_NOT_EXIST, queue.queueDescriptorRead(SERVICE, BloodPressureCuff.FEATURE, CCCD, null));
    cuff.idleFor(100);
    assertEquals(List.of(), results);
  }

  @Test
  public void descriptorsAreReadAndWrittenAndASubscriptionIsRemoved() {
    connect(new byte[]{0x05, 0x00});
    List<byte[]> values = new ArrayList<>();
    // Records the descriptor's value on SUCCESS and null otherwise, so each list index matches one
    // completed descriptor operation.
    BleDescriptorCallback descriptorResult = (descriptor, result, status) -> values.add(result == BleOperationResult.SUCCESS ? descriptor.getValue() : null);
    // The value 02 00 is the Bluetooth client-configuration setting that enables indications;
    // reading it back at index 1 shows that the write landed.
    queue.queueDescriptorWrite(SERVICE, BloodPressureCuff.MEASUREMENT, CCCD, new byte[]{0x02, 0x00}, descriptorResult);
    queue.queueDescriptorRead(SERVICE, BloodPressureCuff.MEASUREMENT, CCCD, descriptorResult);
    cuff.idleFor(100);
    assertArrayEquals(new byte[]{0x02, 0x00}, values.get(1));

    // The subscription's descriptor write is index 2 and the removal's is index 3. After the
    // removal the configuration reads 00 00 and the cuff's indicate reports false, so no
    // indication is delivered.
    queue.queueCharacteristicSubscription(SERVICE, BloodPressureCuff.MEASUREMENT, false, true, descriptorResult, record("indication"));
    queue.queueCharacteristicRemoveSubscription(SERVICE, BloodPressureCuff.MEASUREMENT, descriptorResult);
    cuff.idleFor(100);
    assertArrayEquals(new byte[]{0x00, 0x00}, values.get(3));
    assertFalse(cuff.indicate(new byte[]{0x00}));
    assertEquals(List.of(), results);
  }
}
