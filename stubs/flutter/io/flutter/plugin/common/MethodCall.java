// Stands in for the Flutter engine: no registry serves it. Method calls pass in process, not
// encoded, between the Java side and whoever plays the Dart side.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, a map from argument name to value. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** Returns the named argument, or null when there is none. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Arguments that are a JSONObject fail the cast here, unlike Flutter, which reads those too.
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
