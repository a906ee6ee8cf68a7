/*
 * Checks the startScan and stopScan calls against a simulated cuff that advertises at chosen
 * signal strengths. Each test scans after initBtle, moves time with cuff.idleFor, and compares the
 * scanResult arguments and the states that Dart recorded from the channel.
 */
package ca.velvavex.sphygmo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import ca.velvavex.cuff.BloodPressureCuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private static final int IDLE = 0, SCANNING = 1, SCAN_TIMED_OUT = 5;

  private BloodPressureCuff cuff;
  private Dart dart;

  @Before
  public void setUp() {
    Dart.readyPhone();
    cuff = new BloodPressureCuff(Dart.ADDRESS, "BP7000", new byte[]{0x05, 0x00});
    dart = new Dart();
    dart.call(cuff, "initBtle");
  }

  @Test
  public void startScanReportsTheCuffUntilTheTimeout() {
    assertEquals(true, startScan(Dart.SERVICE, 10000));
    cuff.advertise(-61);
    assertEquals(List.of(Dart.ADDRESS), dart.sent("scanResult", "identifier"));
    assertEquals(List.of("BP7000"), dart.sent("scanResult", "name"));
    assertEquals(List.of(-61), dart.sent("scanResult", "rssi"));
    // A second startScan while one is running answers false.
    assertEquals(false, startScan(Dart.SERVICE, 10000));

    // idleFor runs in 100 ms steps, so after 10000 ms the scan's timeout has fallen due and the
    // state passes through SCAN_TIMED_OUT to IDLE.
    cuff.idleFor(10000);
    assertEquals(List.of(SCANNING, SCAN_TIMED_OUT, IDLE), dart.states());
  }

  @Test
  public void stopScanEndsTheScanOnlyWhileScanning() {
    assertEquals(false, dart.call(cuff, "stopScan"));
    startScan(Dart.SERVICE, 10000);
    assertEquals(true, dart.call(cuff, "stopScan"));
    assertEquals(List.of(SCANNING, IDLE), dart.states());
  }

  @Test
  public void eachScanLastsItsOwnTimeout() {
    startScan(Dart.SERVICE, 10000);
    cuff.idleFor(3000);
    dart.call(cuff, "stopScan");
    startScan(Dart.SERVICE, 10000);
    // The first scan started 12000 ms ago here; still SCANNING shows its old timeout did not end
    // the second scan, which runs its own 10000 ms.
    cuff.idleFor(9000);
    assertEquals(List.of(SCANNING, IDLE, SCANNING), dart.states());
    cuff.idleFor(1000);
    assertEquals(List.of(SCANNING, IDLE, SCANNING, SCAN_TIMED_OUT, IDLE), dart.states());
  }

  @Test
  public void aScanThatBluetoothWasTurnedOffForStillEndsAtItsTimeout() {
    startScan(Dart.SERVICE, 10000);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    cuff.idleFor(10000);
    assertEquals(List.of(SCANNING, SCAN_TIMED_OUT, IDLE), dart.states());
  }

  @Test
  public void onlyDevicesOfferingARequestedServiceAreReported() {
    // A service UUID the cuff does not advertise, so the scan filter drops its results.
    startScan("0000180d-0000-1000-8000-00805f9b34fb", 10000);
    cuff.advertise(-61);
    assertEquals(List.of(), dart.sent("scanResult", "identifier"));
  }

  @Test
  public void aRepeatedAdvertisementIsReportedAgain() {
    startScan(Dart.SERVICE, 10000);
    cuff.advertise(-61);
    // Each advertise call reaches every running scan once again, so both signal strengths are
    // reported, in order.
    cuff.advertise(-48);
    assertEquals(List.of(-61, -48), dart.sent("scanResult", "rssi"));
  }

  private Object startScan(String service, int timeout) {
    return dart.call(cuff, "startScan", "serviceUuids", List.of(service), "scanTimeout", timeout);
  }
}
