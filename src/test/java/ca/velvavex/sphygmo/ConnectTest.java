package ca.velvavex.sphygmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.velvavex.cuff.BloodPressureCuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  private static final int IDLE = 0, SCANNING = 1, CONNECTING = 2, DISCOVERING_SERVICES = 3, CONNECTED = 4;
  private static final int SUCCESS = 0, CONNECTION_FAILED = 3;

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
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, DISCOVERING_SERVICES, CONNECTED), dart.states());
  }

  @Test
  public void aFailedBondRescansAndTheSecondBondSucceeds() {
    cuff.failBonds(1);
    assertEquals(SUCCESS, dart.connect(cuff));
    assertEquals(List.of(SCANNING, IDLE, CONNECTING, DISCOVERING_SERVICES, CONNECTED), dart.states());
  }

  @Test
  public void aSecondFailedBondFailsTheConnect() {
    cuff.failBonds(2);
    assertEquals(CONNECTION_FAILED, dart.connect(cuff));
    assertEquals(IDLE, dart.states().get(dart.states().size() - 1));
  }

  @Test
  public void aRescanThatDoesNotFindTheCuffFailsTheConnect() {
    cuff.failBonds(1);
    Dart.Reply connect = startConnect();
    cuff.stopAdvertising();
    cuff.idleFor(4000);
    assertFalse(connect.answered);
    cuff.idleFor(2000);
    assertEquals(CONNECTION_FAILED, connect.value);
  }

  private Dart.Reply startConnect() {
    dart.call(cuff, "initBtle");
    dart.call(cuff, "startScan", "serviceUuids", List.of(Dart.SERVICE), "scanTimeout", 10000);
    cuff.idleFor(100);
    dart.call(cuff, "stopScan");
    return dart.send("connect", "identifier", Dart.ADDRESS);
  }
}
