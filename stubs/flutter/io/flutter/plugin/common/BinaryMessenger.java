// Stands in for the Flutter engine: no registry serves it. Method calls pass in process, not
// encoded, between the Java side and whoever plays the Dart side.
package io.flutter.plugin.common;

/** Carries method calls on named channels between the Java side and the Dart side. */
public interface BinaryMessenger {
  /** Sets the handler for the calls that the Dart side sends on a channel. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Delivers a call that the Java side invokes on a channel to the Dart side. */
  void send(String channel, MethodCall call);
}
