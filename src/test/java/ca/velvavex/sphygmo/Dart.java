package ca.velvavex.sphygmo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the Dart UI: sends calls on the app's channel and records the calls the app sends back. */
final class Dart {
  static final String CHANNEL = "ca.velvavex.btle/btle";

  final List<MethodCall> received = new CopyOnWriteArrayList<>();
  private final FlutterView view;

  Dart(FlutterView view) {
    this.view = view;
    view.setDartReceiver((channel, call) -> received.add(call));
  }

  /** Sends a call; arguments come as name, value, name, value. */
  Reply send(String method, Object... arguments) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < arguments.length; i += 2) {
      map.put((String) arguments[i], arguments[i + 1]);
    }
    Reply reply = new Reply();
    view.dartCall(CHANNEL, method, map, reply);
    return reply;
  }

  /** The states the app sent, in order. */
  List<Integer> states() {
    List<Integer> states = new CopyOnWriteArrayList<>();
    for (MethodCall call : received) {
      if (call.method.equals("stateChange")) {
        states.add(call.argument("state"));
      }
    }
    return states;
  }

  /** The reply to one call. */
  static final class Reply implements MethodChannel.Result {
    volatile boolean answered;
    volatile boolean notImplemented;
    volatile Object value;

    @Override
    public void success(Object result) {
      value = result;
      answered = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }
  }
}
