// The start: Robolectric, the Android host, starts MainActivity from the manifest's launcher entry,
// and this example plays the Dart UI over the Flutter stand-in's messenger, making a user's calls in
// order against the cuff stand-in. It prints each call with its answer, and each call the app sends
// to the Dart side. Run it with: mvn -q -Pstart test
package ca.velvavex.sphygmo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import ca.velvavex.btle.platform.BtleState;
import ca.velvavex.cuff.BloodPressureCuff;
import ca.velvavex.duo.util.HexPrinter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Every call goes out under this channel name. If no answer comes, call waits out its full 30 s
   * and prints null.
   */
  private static final String CHANNEL = "ca.velvavex.btle/btle";
  /**
   * The cuff is created with this address and connect names it as the identifier, so the two must
   * agree.
   */
  private static final String ADDRESS = "C4:7C:8D:6A:21:05";
  /**
   * Channel arguments carry UUIDs as strings; the scan filter and the GATT calls all use this
   * form.
   */
  private static final String SERVICE = BloodPressureCuff.BLOOD_PRESSURE.toString();

  private FlutterView dart;
  private BloodPressureCuff cuff;

  @Test
  public void run() {
    // The phone: Bluetooth LE hardware, Bluetooth on, location allowed.
    Application app = RuntimeEnvironment.getApplication();
    // The phone is made ready before the activity is built, so the app sees it that way from its
    // first call.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    cuff = new BloodPressureCuff(ADDRESS, "BP7000", new byte[]{0x05, 0x00});
    // The cuff must be advertising before startScan for the scan to find it.
    cuff.advertise(-61);

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through its launch lifecycle; its FlutterView is the messenger
    // used both ways.
    dart = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getFlutterView();
    // Incoming calls print as they arrive, between each outgoing "->" line and its "=" answer.
    dart.setDartReceiver((channel, call) -> System.out.println("  <- " + describe(call)));

    // The order matters. initBtle comes first, and the 1000 ms of idling lets the scan see the
    // advertisement. The scan is stopped before connect, because connect needs an idle app and a
    // device the last scan found.
    call("initBtle");
    call("startScan", "serviceUuids", List.of(SERVICE), "scanTimeout", 10000);
    cuff.idleFor(1000);
    call("stopScan");
    call("connect", "identifier", ADDRESS);
    call("getDiscoveredServices");
    // Answers with the feature bytes the cuff was built with.
    call("readCharacteristic", "serviceUuid", SERVICE, "characteristicUuid", BloodPressureCuff.FEATURE.toString());
    call("writeCharacteristic", "serviceUuid", SERVICE, "characteristicUuid", BloodPressureCuff.DATE_TIME.toString(),
        "value", new byte[]{(byte) 0xEA, 0x07, 0x0C, 0x0C, 0x09, 0x1E, 0x00});
    // The callbackIndex 3 comes back in each subscriptionCallback the app sends for this
    // subscription.
    call("subscribeCharacteristic", "serviceUuid", SERVICE, "characteristicUuid", BloodPressureCuff.MEASUREMENT.toString(),
        "notifications", false, "indications", true, "callbackIndex", 3);
    System.out.println("cuff indicates a measurement of 120/80 mmHg, mean 93");
    // Shows up as an incoming subscriptionCallback line printed by the receiver above.
    cuff.indicate(new byte[]{0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00});
    call("disconnect");
  }

  /** Sends one call and lets time pass until the app answers it. */
  private void call(String method, Object... arguments) {
    // Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < arguments.length; i += 2) {
      map.put((String) arguments[i], arguments[i + 1]);
    }
    System.out.println("-> " + method + (map.isEmpty() ? "" : " " + text(map)));
    // A one-element array, so the anonymous Result can set the answer from inside.
    Object[] answer = new Object[1];
    dart.dartCall(CHANNEL, method, map, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        // A null result still becomes the string "null", so even a null answer ends the wait
        // below.
        answer[0] = text(result);
      }

      @Override
      public void notImplemented() {
        answer[0] = "not implemented";
      }
    });
    // Lets 100 ms pass per step, for at most 300 steps.
    for (int waited = 0; answer[0] == null && waited < 30000; waited += 100) {
      cuff.idleFor(100);
    }
    System.out.println("   = " + answer[0]);
  }

  private static String describe(MethodCall call) {
    String text = call.method + " " + text(call.arguments);
    // For stateChange, the state integer indexes BtleState.values(), so 4 prints the fifth
    // constant's name.
    return call.method.equals("stateChange") ? text + " " + BtleState.values()[call.<Integer>argument("state")] : text;
  }

  private static String text(Object value) {
    if (value instanceof byte[]) {
      // Bytes print as spaced uppercase hex, e.g. 05 00 as [05 00].
      return "[" + HexPrinter.bytesToHexString((byte[]) value, ' ') + "]";
    }
    if (value instanceof Map) {
      StringBuilder text = new StringBuilder("{");
      // A TreeMap orders keys, so the printout does not depend on HashMap order.
      for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
        // A length above 1 means something already follows the opening bracket, so a separator is
        // needed; an empty map prints as {}.
        text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(text(entry.getValue()));
      }
      return text.append('}').toString();
    }
    if (value instanceof List) {
      StringBuilder text = new StringBuilder("[");
      for (Object item : (List<?>) value) {
        text.append(text.length() > 1 ? ", " : "").append(text(item));
      }
      return text.append(']').toString();
    }
    return String.valueOf(value);
  }
}
