/*
 * Checks the answers of the initBtle call on a phone readied by Dart.readyPhone, and how it waits
 * when Bluetooth is off or fine location is denied. Each test reads the request the activity
 * started from Robolectric's shadows, feeds a result back, then expects the pending reply to hold
 * a code. A second call, answered positively, ends in success.
 */
package ca.velvavex.sphygmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InitBtleTest {
  private static final int SUCCESS = 0, BTLE_NOT_ENABLED = 2, FINE_LOCATION_PERMISSION_NOT_GRANTED = 3;

  private Dart dart;
  private Activity activity;

  @Before
  public void setUp() {
    Dart.readyPhone();
    dart = new Dart();
    activity = dart.activity.get();
  }

  @Test
  public void initBtleSucceedsWithBluetoothOnAndLocationAllowed() {
    assertEquals(SUCCESS, dart.send("initBtle").value);
  }

  @Test
  public void bluetoothOffAsksTheUserToTurnItOn() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    Dart.Reply refused = dart.send("initBtle");
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
    assertEquals(924001, request.requestCode);
    // The reply stays open while the system request is pending; it is answered only once the
    // result comes back to the activity.
    assertFalse(refused.answered);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertEquals(BTLE_NOT_ENABLED, refused.value);

    Dart.Reply accepted = dart.send("initBtle");
    request = shadowOf(activity).getNextStartedActivityForResult();
    // The adapter is switched on before RESULT_OK arrives, as happens when the user agrees, and
    // the reply then holds SUCCESS.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(SUCCESS, accepted.value);
  }

  @Test
  public void withoutLocationPermissionItIsRequested() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Dart.Reply denied = dart.send("initBtle");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    assertEquals(924002, request.requestCode);
    assertFalse(denied.answered);
    answerPermissionRequest(PackageManager.PERMISSION_DENIED);
    assertEquals(FINE_LOCATION_PERMISSION_NOT_GRANTED, denied.value);

    // The permission is still denied here, so this call sends a second request, which the helper
    // below answers.
    Dart.Reply granted = dart.send("initBtle");
    // Granting in the shadow application before the answer keeps later permission checks in step
    // with the granted result.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
    assertEquals(SUCCESS, granted.value);
  }

  /** Android answers the permission dialog that the activity started. */
  private void answerPermissionRequest(int grant) {
    // Robolectric shows the permission request as an activity started for result; its intent is
    // taken so the answer goes back to that same request.
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
  }
}
