package com.zenbevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.zenbevio.stubs.AndroidKeyStoreProvider;
import com.zenbevio.stubs.PlayReferrerService;

import java.security.Security;

import org.robolectric.shadows.ShadowPackageManager;

/** The device's part under Robolectric: it installs the keystore and Play Store stand-ins. */
public final class DeviceHost {

  private static final String BIND_REFERRER =
      "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

  private DeviceHost() {}

  /** Must run before AndroidKeystorePlugin is first loaded. */
  public static void installKeystore() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  /** Installs a Play Store whose referrer service answers with the given referrer. */
  public static void installPlayStore(Application application, String referrer) {
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = "com.android.vending";
    playStore.setLongVersionCode(80837300);
    ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
    packageManager.installPackage(playStore);
    ComponentName service = new ComponentName("com.android.vending",
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    packageManager.addServiceIfNotPresent(service);
    packageManager.addIntentFilterForService(service, new IntentFilter(BIND_REFERRER));
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(BIND_REFERRER).setComponent(service), service,
        new PlayReferrerService(referrer));
    // As on a device, unbinding does not report a disconnection.
    shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
  }
}
