package ca.velvavex.sphygmo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import ca.velvavex.cuff.BloodPressureCuff;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Dart UI of the app that Robolectric starts from its launcher entry: sends calls on the
 * app's channel and records the calls the app sends back.
 */
final class Dart {
  static final String CHANNEL = "ca.velvavex.btle/btle";
  static final String ADDRESS = "C4:7C:8D:6A:21:05";
  static final String SERVICE = BloodPressureCuff.BLOOD_PRESSURE.toString();

  /**
   * The activity class comes from the manifest's launcher entry; asSubclass throws
   * ClassCastException if that class is not a FlutterActivity.
   */
  final ActivityController<? extends FlutterActivity> activity;
  /**
   * Copy-on-write, so sent() can iterate while a call is being added.
   */
  final List<MethodCall> received = new CopyOnWriteArrayList<>();

  Dart() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    try {
      activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(FlutterActivity.class), launch).setup();
    } catch (ClassNotFoundException e) {
      // The constructor cannot throw the checked exception, so a missing class fails the test.
      throw new AssertionError(e);
    }
    activity.get().getFlutterView().setDartReceiver((channel, call) -> received.add(call));
  }

  /** A phone with Bluetooth LE, Bluetooth on and location allowed. */
  static void readyPhone() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /** Sends a call; arguments come as name, value, name, value. */
  Reply send(String method, Object... arguments) {
    Map<String, Object> map = new HashMap<>();
    // Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < arguments.length; i += 2) {
      map.put((String) arguments[i], arguments[i + 1]);
    }
    Reply reply = new Reply();
    activity.get().getFlutterView().dartCall(CHANNEL, method, map, reply);
    return reply;
  }

  /** Sends a call and lets up to 20 s pass until it is answered; returns the answer. */
  Object call(BloodPressureCuff cuff, String method, Object... arguments) {
    return await(cuff, method, send(method, arguments));
  }

  /** Lets up to 20 s pass until the call is answered; returns the answer. */
  static Object await(BloodPressureCuff cuff, String method, Reply reply) {
    // Waits in 100 ms steps of cuff time. Since a timeout throws, a returned null is a real answer
    // of null.
    for (int waited = 0; !reply.answered && waited < 20000; waited += 100) {
      cuff.idleFor(100);
    }
    if (!reply.answered) {
      throw new AssertionError(method + " was not answered");
    }
    return reply.value;
  }

  /** Starts the app's scan for the cuff, lets it find the cuff and asks to connect to it. */
  Reply startConnect(BloodPressureCuff cuff) {
    call(cuff, "initBtle");
    call(cuff, "startScan", "serviceUuids", List.of(SERVICE), "scanTimeout", 10000);
    // 100 ms is enough for the scan to see the advertising cuff.
    cuff.idleFor(100);
    call(cuff, "stopScan");
    // Uses send, not call, so the caller can act before connect is answered.
    return send("connect", "identifier", ADDRESS);
  }

  Object connect(BloodPressureCuff cuff) {
    return await(cuff, "connect", startConnect(cuff));
  }

  /** The arguments of each call of the given method the app sent, in order. */
  List<Object> sent(String method, String argument) {
    List<Object> values = new ArrayList<>();
    for (MethodCall call : received) {
      if (call.method.equals(method)) {
        // argument gives null for a call that lacks the named argument.
        values.add(call.argument(argument));
      }
    }
    return values;
  }

  List<Object> states() {
    return sent("stateChange", "state");
  }

  /** The reply to one call. */
  static final class Reply implements MethodChannel.Result {
    /**
     * Volatile because the answer may be set on a thread other than the test's. answers counts
     * success calls, so a test can catch a second answer; notImplemented does not count.
     */
    volatile boolean answered;
    volatile boolean notImplemented;
    volatile Object value;
    volatile int answers;

    @Override
    public void success(Object result) {
      value = result;
      // The value is set before answered, so a reader that sees answered also sees the value.
      answered = true;
      answers++;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }
  }
}
