// Stands in for the Flutter engine's build, whose Flutter tool writes this class from the app's
// plug-in list. No plug-in is known, so it registers none.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

/** Registers the app's Flutter plug-ins with the activity. */
public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(FlutterActivity registry) {}
}
