package ca.velvavex.sphygmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsTheAppAndItsChannelAnswersDart() {
    Dart dart = new Dart();
    assertEquals(MainActivity.class, dart.activity.get().getClass());
    assertEquals(1, dart.send("initBtle").value);
    assertTrue(dart.send("noSuchMethod").notImplemented);
  }
}
