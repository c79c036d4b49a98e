package com.zenbevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.zenbevio.android.deviceinfo.LocalInfo;
import com.zenbevio.android.referrer.InstallReferrerBridge;
import com.zenbevio.android.referrer.InstallReferrerBridgeCallback;
import com.zenbevio.google.auth.GoogleLoginActivity;
import com.zenbevio.google.auth.ILoginCallback;
import com.zenbevio.keystoreplugin.AndroidKeystorePlugin;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity player's part: it calls each plug-in as the game's scripts do and prints what
 * comes back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    Settings.Secure.putString(
        activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be27d40c8");
    DeviceHost.installKeystore();

    System.out.println("GetLocalInfo: " + LocalInfo.GetLocalInfo());
    System.out.println("GetAndroidId: " + LocalInfo.GetAndroidId());

    System.out.println("unityGetPublicKey: " + AndroidKeystorePlugin.unityGetPublicKey("player"));
    String signature = AndroidKeystorePlugin.unitySignString("player", "score=42");
    System.out.println("unitySignString: " + signature);
    System.out.println("unityVerify: " + AndroidKeystorePlugin.unityVerify("player", "score=42", signature));

    CountDownLatch signedIn = new CountDownLatch(1);
    GoogleLoginActivity.start(activity, "web-client-id", new ILoginCallback() {
      @Override
      public void onSuccess(String token) {
        System.out.println("sign-in onSuccess: " + token);
        signedIn.countDown();
      }

      @Override
      public void onError(String error) {
        System.out.println("sign-in onError: " + error);
        signedIn.countDown();
      }
    });
    Intent signIn = shadowOf(activity).getNextStartedActivity();
    Robolectric.buildActivity(GoogleLoginActivity.class, signIn).setup();

    // The callbacks arrive on the main thread, which Unity's player keeps running.
    for (int i = 0; i < 200 && signedIn.getCount() > 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    // A Play Store makes Play services' missing-service error resolvable, which shows a dialog
    // built from Play services' own resources; so the referrer comes after the sign-in.
    DeviceHost.installPlayStore(activity.getApplication(), "utm_source=unity&utm_medium=example");
    InstallReferrerBridge.getReferrer(activity, new InstallReferrerBridgeCallback() {
      @Override
      public void onSuccess(String referrer) {
        System.out.println("referrer onSuccess: " + referrer);
      }

      @Override
      public void onError(String message) {
        System.out.println("referrer onError: " + message);
      }

      @Override
      public void onDisconnected() {
        System.out.println("referrer onDisconnected");
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
  }
}
