// Stands in for the Flutter engine: no registry serves it. Method calls pass in process, not
// encoded, between the Java side and whoever plays the Dart side.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * The messenger between the Java side and the Dart side. Whoever plays the Dart side sends calls
 * with {@link #dartCall} and receives the Java side's calls through {@link #setDartReceiver}.
 */
public class FlutterView implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private volatile BiConsumer<String, MethodCall> dartReceiver = (channel, call) -> {};

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    // A null handler throws NullPointerException here, because ConcurrentHashMap holds no nulls.
    // Flutter's messenger clears the channel's handler instead.
    handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call) {
    dartReceiver.accept(channel, call);
  }

  /** Dart side: sends a call on a channel; the reply arrives through {@code reply}. */
  public void dartCall(String channel, String method, Map<String, Object> arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    handler.onMethodCall(new MethodCall(method, arguments), reply);
  }

  /** Dart side: receives every call that the Java side invokes, with its channel's name. */
  public void setDartReceiver(BiConsumer<String, MethodCall> receiver) {
    dartReceiver = receiver;
  }
}
