// Stands in for the Flutter engine: no registry serves it. Method calls pass in process, not
// encoded, between the Java side and whoever plays the Dart side.
package io.flutter.plugin.common;

/** A named channel for method calls in both directions over a {@link BinaryMessenger}. */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.send(name, new MethodCall(method, arguments));
  }

  /** Answers the calls that the Dart side sends on a channel. */
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one call. */
  public interface Result {
    void success(Object result);

    void notImplemented();
  }
}
