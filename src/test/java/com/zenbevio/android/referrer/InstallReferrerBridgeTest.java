/*
 * Tests that InstallReferrerBridge passes the Play Store's referrer to the Unity callback, or
 * passes an error when no Play Store is installed. The callback records each call as a string in
 * calls, so the tests compare both the order and the count of calls.
 */
package com.zenbevio.android.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenbevio.DeviceHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerBridgeTest {

  private final Application application = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<>();

  private final InstallReferrerBridgeCallback callback = new InstallReferrerBridgeCallback() {
    @Override
    public void onSuccess(String referrer) {
      calls.add("success:" + referrer);
    }

    @Override
    public void onError(String message) {
      calls.add("error:" + message);
    }

    @Override
    public void onDisconnected() {
      calls.add("disconnected");
    }
  };

  @Test
  public void unityGetsTheReferrerThePlayStoreHolds() {
    DeviceHost.installPlayStore(application, "utm_source=a&utm_medium=b");

    InstallReferrerBridge.getReferrer(application, callback);
    // Idling runs the work queued on the main looper, so the bind and its callbacks finish before
    // the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("success:utm_source=a&utm_medium=b"), calls);
    // Exactly one unbound connection shows that the bridge unbinds after delivering the referrer.
    assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
  }

  @Test
  public void unityHearsOfAMissingPlayStore() {
    // No DeviceHost.installPlayStore here, so nothing answers the bind. The failure must reach
    // onError, not onDisconnected.
    InstallReferrerBridge.getReferrer(application, callback);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("error:Install referrer setup failed with response code 2"), calls);
  }
}
