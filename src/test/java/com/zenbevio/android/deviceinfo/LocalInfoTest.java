/*
 * Tests, under Robolectric, the device facts that LocalInfo hands to Unity: the JSON from
 * GetLocalInfo, the Android id, package lookup, language, emulator detection, and the proxy and
 * VPN checks. Before each test, setUp builds a fresh activity and stores it in
 * UnityPlayer.currentActivity, the static field of the Unity stub. The test then changes one piece
 * of device or JVM state and asserts what LocalInfo reports. Any JVM-wide state a test changes is
 * restored in a finally block.
 */
package com.zenbevio.android.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class LocalInfoTest {

  private Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
  }

  @Test
  public void unityGetsDeviceFactsAndUpperCasedAndroidId() throws Exception {
    // The id is stored in lower case so that the checks below prove it comes back upper-cased,
    // "a1b2c3d4e5f6" becoming "A1B2C3D4E5F6", both in the JSON and from GetAndroidId.
    Settings.Secure.putString(
        activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");

    JSONObject info = new JSONObject(LocalInfo.GetLocalInfo());

    assertEquals("A1B2C3D4E5F6", info.getString("AndroidId"));
    assertEquals("android", info.getString("_Client"));
    assertEquals("1.0", info.getString("Version"));
    assertEquals(1, info.getLong("VersionCode"));
    // WechatInstall and VPN must be the strings "false", not JSON booleans, while Rooted below
    // must be a real Boolean.
    assertEquals("false", info.getString("WechatInstall"));
    assertEquals(Locale.getDefault().getLanguage(), info.getString("SystemLanguage"));
    assertEquals("false", info.getString("VPN"));
    // Only the type is checked, because the Device stub looks for an su file in the host's PATH,
    // so the value depends on the machine running the test.
    assertTrue(info.get("Rooted") instanceof Boolean);
    // The advertising id stubs answer null, and the JSON must then leave out these keys
    // altogether.
    assertFalse(info.has("Adid") || info.has("Odid"));
    assertEquals("A1B2C3D4E5F6", LocalInfo.GetAndroidId());
    assertTrue(LocalInfo.CheckSystem());
  }

  @Test
  public void checkApkExistFindsOnlyInstalledPackages() {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    shadowOf(activity.getPackageManager()).installPackage(wechat);

    assertTrue(LocalInfo.checkApkExist(activity, "com.tencent.mm"));
    assertFalse(LocalInfo.checkApkExist(activity, "com.example.absent"));
    // An empty package name must give false rather than throw.
    assertFalse(LocalInfo.checkApkExist(activity, ""));
  }

  @Test
  public void getLanguageAnswersTheLocaleLanguage() {
    Locale before = Locale.getDefault();
    // The default locale is JVM-wide, so it is put back in finally. Canada French must give only
    // the language, "fr", without the country.
    Locale.setDefault(Locale.CANADA_FRENCH);
    try {
      assertEquals("fr", LocalInfo.getLanguage());
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void isEmulatorReadsTheBuildFingerprint() {
    // The first fingerprint is an emulator build and the second a phone build. Only the
    // fingerprint differs between the two assertions.
    ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:15/AP3A/1:user/release-keys");
    assertTrue(LocalInfo.isEmulator());
    ShadowBuild.setFingerprint("google/oriole/oriole:15/AP3A/1:user/release-keys");
    assertFalse(LocalInfo.isEmulator());
  }

  @Test
  public void networkChecksSeeProxyAndVpn() {
    // No proxy properties are set yet, so this must be false. The properties set next are JVM-wide
    // and are cleared in finally.
    assertFalse(LocalInfo.isWifiProxy(activity));
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "8080");
    try {
      assertTrue(LocalInfo.isWifiProxy(activity));
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }

    ConnectivityManager connectivity =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The VPN transport is attached to the active network's capabilities, which is the network
    // that isVPN is expected to inspect.
    NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
    assertTrue(LocalInfo.isVPN(activity));
  }
}
