/*
 * A Flutter activity that sets up the Bluetooth LE layer and passes its lifecycle events to it.
 * onCreate registers the Flutter plugins, then builds a channel on the Flutter view and a
 * BtleController that uses it. Later resume, pause, activity-result and permission-result
 * callbacks reach the controller only once it exists.
 */
package ca.velvavex.sphygmo;

import android.content.Intent;
import android.os.Bundle;

import ca.velvavex.btle.BtleController;
import ca.velvavex.btle.platform.FlutterBtleChannel;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

  private BtleController btleController;
  private FlutterBtleChannel flutterBtleChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);


    // The channel needs the Flutter view, and the controller needs the channel, so this order must
    // stay.
    flutterBtleChannel = new FlutterBtleChannel(getFlutterView());
    btleController = new BtleController(this, flutterBtleChannel);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Guards against lifecycle calls arriving before onCreate has assigned the controller.
    if (btleController != null) {
      btleController.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (btleController != null) {
      btleController.onPause();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (btleController != null) {
      // Only the request code is forwarded; the result code and intent data are not passed on.
      btleController.onActivityResult(requestCode);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (btleController != null) {
      // Permission results reuse onActivityResult and forward only the request code, so the
      // controller never sees grantResults.
      btleController.onActivityResult(requestCode);
    }
  }
}
