// Stands in for the Flutter engine: no registry serves it. Method calls pass in process, not
// encoded, between the Java side and whoever plays the Dart side.
package io.flutter.app;

import android.app.Activity;

import io.flutter.view.FlutterView;

/** An activity that shows the Flutter UI; here it holds only the view that carries its calls. */
public class FlutterActivity extends Activity {
  /**
   * Unlike Flutter's, this activity starts no engine and shows no UI.
   */
  private final FlutterView flutterView = new FlutterView();

  public FlutterView getFlutterView() {
    return flutterView;
  }
}
