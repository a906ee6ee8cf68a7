/*
 * Drives the app's connect call through the Dart helper and checks two things: the answer code,
 * and the sequence of stateChange states the app sent. setUp readies the phone, starts an
 * advertising cuff and launches the app before each test. The cuff's failure switches cover a
 * failed bond followed by a rescan and retry, a refused link, a disconnect while connect is
 * pending, and a link lost after connecting.
 */
package ca.velvavex.sphygmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ca.velvavex.cuff.BloodPressureCuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  /**
   * These must equal the integers the app sends in stateChange, because they are compared with
   * dart.states().
   */
  private static final int IDLE = 0, SCANNING = 1, CONNECTING = 2, DISCOVERING_SERVICES = 3, CONNECTED = 4;
  private static final int SUCCESS = 0, STATE_NOT_IDLE = 1, NO_SUCH_DEVICE_IN_CACHED_SCAN_RESULTS = 2, CONNECTION_FAILED = 3, DISCONNECT_INVOKED = 4;

  private BloodPressureCuff cuff;
  private Dart dart;

  @Before
  public void setUp() {
    Dart.readyPhone();
    cuff = new BloodPressureCuff(Dart.ADDRESS, "BP7000", new byte[]{0x05, 0x00});
    cuff.advertise(-61);
    dart = new Dart();
  }

  @Test
  public void connectBondsConnectsAndDiscoversServices() {
    assertEquals(SUCCESS, dart.connect(cuff));
    // SCANNING comes from startScan and IDLE from stopScan; after that, connect goes through
    // CONNECTING and DISCOVERING_SERVICES to CONNECTED.
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, DISCOVERING_SERVICES, CONNECTED), dart.states());
  }

  @Test
  public void aFailedBondRescansAndTheSecondBondSucceeds() {
    // With one failed bond the state list equals the success case, so the rescan and retry send no
    // stateChange of their own.
    cuff.failBonds(1);
    assertEquals(SUCCESS, dart.connect(cuff));
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, DISCOVERING_SERVICES, CONNECTED), dart.states());
  }

  @Test
  public void aSecondFailedBondFailsTheConnect() {
    cuff.failBonds(2);
    assertEquals(CONNECTION_FAILED, dart.connect(cuff));
    assertEquals(IDLE, dart.states().get(dart.states().size() - 1));
    // The two failures are used up, and the device is still in the cached scan results, so a plain
    // connect now succeeds without another scan.
    assertEquals(SUCCESS, dart.call(cuff, "connect", "identifier", Dart.ADDRESS));
  }

  @Test
  public void aRescanThatDoesNotFindTheCuffFailsTheConnect() {
    cuff.failBonds(1);
    Dart.Reply connect = dart.startConnect(cuff);
    cuff.stopAdvertising();
    // At 4000 ms the rescan has not given up yet; by 6000 ms it has, and connect is answered
    // CONNECTION_FAILED.
    cuff.idleFor(4000);
    assertFalse(connect.answered);
    cuff.idleFor(2000);
    assertEquals(CONNECTION_FAILED, connect.value);
  }

  @Test
  public void connectNeedsAnIdleAppAndADeviceTheLastScanFound() {
    dart.call(cuff, "initBtle");
    dart.call(cuff, "startScan", "serviceUuids", List.of(Dart.SERVICE), "scanTimeout", 10000);
    assertEquals(STATE_NOT_IDLE, dart.call(cuff, "connect", "identifier", Dart.ADDRESS));
    // The app is still scanning here, yet an unknown address gets
    // NO_SUCH_DEVICE_IN_CACHED_SCAN_RESULTS rather than STATE_NOT_IDLE, so the device lookup is
    // decided first.
    assertEquals(NO_SUCH_DEVICE_IN_CACHED_SCAN_RESULTS, dart.call(cuff, "connect", "identifier", "C4:7C:8D:6A:21:06"));
  }

  @Test
  public void aFailedLinkFailsTheConnect() {
    cuff.refuseConnections();
    assertEquals(CONNECTION_FAILED, dart.connect(cuff));
    // A refused link goes from CONNECTING straight back to IDLE, without DISCOVERING_SERVICES.
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, IDLE), dart.states());
  }

  @Test
  public void aBondedCuffConnectsWithoutBonding() {
    cuff.bondEarlier();
    assertEquals(SUCCESS, dart.connect(cuff));
  }

  @Test
  public void disconnectEndsTheConnection() {
    dart.connect(cuff);
    assertTrue(cuff.isConnected());
    // disconnect answers true and sends IDLE at once, but the cuff only sees the link drop after
    // 100 ms.
    assertEquals(true, dart.call(cuff, "disconnect"));
    assertEquals(IDLE, dart.states().get(dart.states().size() - 1));
    cuff.idleFor(100);
    assertFalse(cuff.isConnected());
  }

  @Test
  public void theCuffTheLastScanFoundConnectsAgainAfterADisconnect() {
    dart.connect(cuff);
    dart.call(cuff, "disconnect");
    cuff.idleFor(100);
    assertEquals(SUCCESS, dart.call(cuff, "connect", "identifier", Dart.ADDRESS));
    assertEquals(CONNECTED, dart.states().get(dart.states().size() - 1));
  }

  @Test
  public void disconnectWithoutAConnectionLetsGoOfTheBondAndPairingReceivers() {
    dart.call(cuff, "initBtle");
    dart.call(cuff, "startScan", "serviceUuids", List.of(Dart.SERVICE), "scanTimeout", 10000);
    dart.call(cuff, "stopScan");
    dart.call(cuff, "disconnect");
    cuff.idleFor(100);
    // Even though no connection was made, disconnect must unregister every broadcast receiver the
    // app registered.
    assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
  }

  @Test
  public void disconnectAnswersAPendingConnect() {
    Dart.Reply connect = dart.startConnect(cuff);
    assertEquals(true, dart.call(cuff, "disconnect"));
    // The pending connect is answered with DISCONNECT_INVOKED, and the states go from CONNECTING
    // back to IDLE.
    assertEquals(DISCONNECT_INVOKED, connect.value);
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, IDLE), dart.states());
  }

  @Test
  public void aLinkLostAfterConnectingReturnsToIdle() {
    Dart.Reply connect = dart.startConnect(cuff);
    cuff.idleFor(2000);
    assertEquals(SUCCESS, connect.value);
    cuff.dropLink();
    cuff.idleFor(100);
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, DISCOVERING_SERVICES, CONNECTED, IDLE), dart.states());
    // Losing the link after success sends IDLE, but connect must not be answered a second time.
    assertEquals(1, connect.answers);
  }
}
