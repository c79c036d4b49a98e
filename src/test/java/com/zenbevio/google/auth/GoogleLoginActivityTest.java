/*
 * Drives GoogleLoginActivity the way Unity does. start only records an intent on the calling
 * activity, so the test launches that intent itself. Results are then fed to onActivityResult
 * through reflection. Robolectric has no working Play services, so every sign-in first ends in an
 * error, and signIn waits for that error. The second test clears that first report and checks how
 * later results are routed by request code and result code.
 */
package com.zenbevio.google.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

  /**
   * Filled by the callback in call order and read by the asserts.
   */
  private final List<String> calls = new ArrayList<>();

  /** Starts sign-in as Unity does, launches the recorded intent and waits for its first report. */
  private GoogleLoginActivity signIn() throws InterruptedException {
    Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
    GoogleLoginActivity.start(unity, "web-client-id", new ILoginCallback() {
      @Override
      public void onSuccess(String token) {
        calls.add("success:" + token);
      }

      @Override
      public void onError(String error) {
        calls.add("error:" + error);
      }
    });
    // Robolectric does not start the activity on startActivity. The recorded intent is read back,
    // checked for its target and its web_client_id extra, and launched by hand.
    Intent intent = shadowOf(unity).getNextStartedActivity();
    assertEquals(GoogleLoginActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("web-client-id", intent.getStringExtra("web_client_id"));

    GoogleLoginActivity activity =
        Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
    // Up to 100 rounds of 50 ms, about five seconds, ending at the first report. The sleep gives
    // time to work off the main thread, and idle runs what was posted to the main looper.
    for (int i = 0; i < 100 && calls.isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity;
  }

  private void deliver(GoogleLoginActivity activity, int requestCode, int resultCode, Intent data) {
    // onActivityResult is protected in Activity, so the test reaches it through reflection.
    ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
        ClassParameter.from(int.class, requestCode),
        ClassParameter.from(int.class, resultCode),
        ClassParameter.from(Intent.class, data));
  }

  @Test
  public void unitySignInReportsTheMissingPlayServicesAndFinishes() throws Exception {
    GoogleLoginActivity activity = signIn();

    assertEquals(1, calls.size());
    // The message must start with this exact prefix and code. Only one report may arrive, and
    // afterwards the activity must be finishing.
    assertTrue(calls.get(0), calls.get(0).startsWith("error:Google Sign In Failure: 17"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void signInResultsReachTheCallback() throws Exception {
    GoogleLoginActivity activity = signIn();
    // Drops the Play services failure from signIn, so only the results delivered below are
    // counted.
    calls.clear();
    // SignInCredential has no public constructor, so it is built by reflection. Its id is the
    // address and its id token is "id-token", with every other field null.
    SignInCredential credential = ReflectionHelpers.callConstructor(SignInCredential.class,
        ClassParameter.from(String.class, "player@example.com"),
        ClassParameter.from(String.class, null),
        ClassParameter.from(String.class, null),
        ClassParameter.from(String.class, null),
        ClassParameter.from(android.net.Uri.class, null),
        ClassParameter.from(String.class, null),
        ClassParameter.from(String.class, "id-token"),
        ClassParameter.from(String.class, null),
        ClassParameter.from(
            com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class, null));
    Intent data = new Intent();
    // The credential and status are written as safe-parcelable extras, so the activity can read
    // them as it would from a real Play services result.
    SafeParcelableSerializer.serializeToIntentExtra(credential, data, "sign_in_credential");
    SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");

    // 1234 is not the activity's request code, so this result must be ignored and leave calls
    // empty.
    deliver(activity, 1234, Activity.RESULT_OK, data);
    assertTrue(calls.isEmpty());
    // With the handled request code, a success result gives the token "id-token", and a cancel
    // with no data gives an error.
    deliver(activity, 9005, Activity.RESULT_OK, data);
    deliver(activity, 9005, Activity.RESULT_CANCELED, null);

    // Two calls for two handled results show that each result is reported once.
    assertEquals(2, calls.size());
    assertEquals("success:id-token", calls.get(0));
    assertTrue(calls.get(1), calls.get(1).startsWith("error:"));
  }
}
