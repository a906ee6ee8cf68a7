/*
 * Checks that MainActivity starts as the launcher activity, that its channel answers Dart's calls,
 * and that pausing and resuming it remove and restore the broadcast receivers of
 * BleConnectionManager.
 */
package ca.velvavex.sphygmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ca.velvavex.cuff.BloodPressureCuff;
import ca.velvavex.duo.ble.connectionmanager.BleConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsTheAppAndItsChannelAnswersDart() {
    Dart dart = new Dart();
    assertEquals(MainActivity.class, dart.activity.get().getClass());
    // No Dart.readyPhone here, so initBtle answers 1 rather than the 0 it answers on a readied
    // phone.
    assertEquals(1, dart.send("initBtle").value);
  }

  @Test
  public void anUnknownMethodIsNotImplemented() {
    assertTrue(new Dart().send("calibrate").notImplemented);
  }

  @Test
  public void pauseAndResumeReachTheConnectionManagersReceivers() {
    Dart.readyPhone();
    BloodPressureCuff cuff = new BloodPressureCuff(Dart.ADDRESS, "BP7000", new byte[]{0x05, 0x00});
    Dart dart = new Dart();
    dart.call(cuff, "initBtle");
    dart.call(cuff, "startScan", "serviceUuids", List.of(Dart.SERVICE), "scanTimeout", 10000);
    // The initBtle and startScan calls leave two such receivers registered; pausing unregisters
    // both and resuming registers them again.
    assertEquals(2, connectionManagerReceivers());
    dart.activity.pause();
    assertEquals(0, connectionManagerReceivers());
    dart.activity.resume();
    assertEquals(2, connectionManagerReceivers());
  }

  private static long connectionManagerReceivers() {
    // Counts only receivers whose class is nested in BleConnectionManager, so other receivers in
    // the application do not change the count.
    return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .filter(wrapper -> wrapper.broadcastReceiver.getClass().getEnclosingClass() == BleConnectionManager.class)
        .count();
  }
}
