/*
 * Connects the app to the cuff through the Dart helper, then checks the answers to the GATT calls:
 * the services map, reads, writes and subscriptions. The cases include null answers for UUIDs the
 * app cannot resolve, a read cut off by a dropped link, a read racing a disconnect, and a failed
 * write that must not stall the calls after it. Each test builds its own cuff with the feature
 * value it needs.
 */
package ca.velvavex.sphygmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import ca.velvavex.cuff.BloodPressureCuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GattTest {
  private static final String MEASUREMENT = BloodPressureCuff.MEASUREMENT.toString();
  private static final String FEATURE = BloodPressureCuff.FEATURE.toString();
  private static final String DATE_TIME = BloodPressureCuff.DATE_TIME.toString();
  /**
   * Written to DATE_TIME and compared byte for byte with what the cuff then holds.
   */
  private static final byte[] DATE = {(byte) 0xEA, 0x07, 0x0C, 0x0C, 0x09, 0x1E, 0x00};

  private BloodPressureCuff cuff;
  private Dart dart;

  @Before
  public void setUp() {
    Dart.readyPhone();
    dart = new Dart();
  }

  private void connect(byte[] feature) {
    cuff = new BloodPressureCuff(Dart.ADDRESS, "BP7000", feature);
    cuff.advertise(-61);
    // 0 is the SUCCESS code for connect.
    assertEquals(0, dart.connect(cuff));
  }

  @Test
  public void getDiscoveredServicesDescribesTheCuffsServices() {
    connect(new byte[]{0x05, 0x00});
    // Map and List equality ignore the order in which keys were put, but they do compare the order
    // of the characteristics, so this list must follow the cuff's order. The int constants compare
    // as boxed Integers.
    Map<String, Object> descriptor = Map.of("uuid", BloodPressureCuff.CLIENT_CONFIGURATION.toString(),
        "permissions", BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    List<Object> characteristics = List.of(
        characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0, List.of(descriptor)),
        characteristic(FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ, List.of()),
        characteristic(DATE_TIME, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE, List.of()));
    assertEquals(List.of(Map.of("uuid", Dart.SERVICE, "isPrimary", true, "characteristics", characteristics)),
        dart.call(cuff, "getDiscoveredServices"));
  }

  private static Map<String, Object> characteristic(String uuid, int properties, int permissions, List<Object> descriptors) {
    return Map.of("uuid", uuid, "properties", properties, "permissions", permissions,
        "writeType", BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, "descriptors", descriptors);
  }

  @Test
  public void readCharacteristicAnswersTheCuffsValue() {
    connect(new byte[]{0x05, 0x00});
    assertArrayEquals(new byte[]{0x05, 0x00}, (byte[]) dart.call(cuff, "readCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", FEATURE));
    // A short form such as "1810" is not resolved to the service, so the read is answered with
    // null; the same holds for "2a08" in the write test.
    assertNull(dart.call(cuff, "readCharacteristic", "serviceUuid", "1810", "characteristicUuid", FEATURE));
  }

  @Test
  public void aReadThatTheLinkDropsAnswersNull() {
    connect(null);
    // With a null feature the read stays in flight, and only the dropped link answers it, with
    // null.
    Dart.Reply read = dart.send("readCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", FEATURE);
    cuff.idleFor(1000);
    assertFalse(read.answered);
    cuff.dropLink();
    cuff.idleFor(100);
    assertTrue(read.answered);
    assertNull(read.value);
  }

  @Test
  public void aReadSentJustBeforeDisconnectIsAnsweredOnce() {
    connect(null);
    // Holding the BLE thread keeps the read's posted action waiting until disconnect has closed
    // the queue.
    List<ShadowLooper> bleThreads = ShadowLooper.getAllLoopers().stream()
        .filter(looper -> looper != Looper.getMainLooper() && looper.getThread().isAlive())
        .map(Shadows::shadowOf).collect(Collectors.toList());
    bleThreads.forEach(ShadowLooper::pause);
    Dart.Reply read = dart.send("readCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", FEATURE);
    // disconnect answers during send, so its value can be read without waiting.
    assertEquals(true, dart.send("disconnect").value);
    bleThreads.forEach(ShadowLooper::unPause);
    cuff.idleFor(100);
    // Once the threads resume, the posted read runs against the closed queue, yet it is still
    // answered exactly once, with null.
    assertEquals(1, read.answers);
    assertNull(read.value);
  }

  @Test
  public void writeCharacteristicWritesTheCuff() {
    connect(new byte[]{0x05, 0x00});
    assertEquals(true, dart.call(cuff, "writeCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", DATE_TIME, "value", DATE));
    assertArrayEquals(DATE, cuff.value(BloodPressureCuff.DATE_TIME));
    assertNull(dart.call(cuff, "writeCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", "2a08", "value", DATE));
  }

  @Test
  public void aWriteThatFailsToStartIsAnsweredOnceAndTheQueueGoesOn() {
    connect(new byte[]{0x05, 0x00});
    // The write fails to start and is answered false. The following read still succeeds, so the
    // queue moved past the failed write, and closing the queue at disconnect does not answer the
    // write again.
    cuff.refuseWrites();
    Dart.Reply write = dart.send("writeCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", DATE_TIME, "value", DATE);
    assertEquals(false, Dart.await(cuff, "writeCharacteristic", write));
    assertArrayEquals(new byte[]{0x05, 0x00}, (byte[]) dart.call(cuff, "readCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", FEATURE));
    assertEquals(true, dart.call(cuff, "disconnect"));
    assertEquals(1, write.answers);
  }

  @Test
  public void subscribeCharacteristicPassesIndicationsToDart() {
    connect(new byte[]{0x05, 0x00});
    // An unresolved short UUID gives false here, where a read or write gives null.
    assertEquals(false, subscribe("2a35"));
    assertEquals(true, subscribe(MEASUREMENT));
    assertTrue(cuff.indicate(new byte[]{0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00}));
    // The callbackIndex from the subscribe call is sent back with each indication, together with
    // the indicated bytes.
    assertEquals(List.of(3), dart.sent("subscriptionCallback", "callbackIndex"));
    assertArrayEquals(new byte[]{0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00}, (byte[]) dart.sent("subscriptionCallback", "value").get(0));
  }

  /**
   * Asks for indications only, the one property that MEASUREMENT offers.
   */
  private Object subscribe(String characteristic) {
    return dart.call(cuff, "subscribeCharacteristic", "serviceUuid", Dart.SERVICE, "characteristicUuid", characteristic,
        "notifications", false, "indications", true, "callbackIndex", 3);
  }
}
