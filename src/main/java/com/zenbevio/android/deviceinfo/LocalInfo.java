/*
 * Gathers device, app and network facts for a Unity game and serializes them as one JSON string.
 * GetLocalInfo takes the Activity from UnityPlayer.currentActivity and calls the small static
 * helpers in turn: Android ID, package version, default locale, proxy and VPN state, and an
 * emulator verdict that ORs four separate probes of the build fingerprint and the file system.
 * GetAndroidId returns the uppercased Android ID by itself. The class keeps no state beyond a log
 * tag, so its methods can be called in any order.
 */
package com.zenbevio.android.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.services.core.device.AdvertisingId;
import com.unity3d.services.core.device.Device;
import com.unity3d.services.core.device.OpenAdvertisingId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalInfo {

    public static String TAG = "LOCAL INFO";

    /**
     * Returns true only when the package manager resolves the non-empty name; the
     * GET_UNINSTALLED_PACKAGES flag also lets the lookup match packages that were uninstalled with
     * their data kept.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(
                            packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A null or empty ANDROID_ID becomes the empty string, so callers can call toUpperCase on the
     * result without a null check.
     */
    public static String getAndroidID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Returns the manifest versionName, or the empty string if the lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The long version code is read only on API 28 and later; older releases and any lookup
     * failure leave the initial 0.
     */
    public static long getVersionCode(Context context) {
        long versionCode = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.getLongVersionCode();
            }
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Returns the first entry of the default LocaleList on API 24 and later, and null on older
     * releases, so callers must handle null.
     */
    public static Locale getSysLocale() {
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = LocaleList.getDefault().get(0);
        }
        return sysLocale;
    }

    /**
     * Returns the language code of the first preferred locale. Below API 24 it returns "EN".
     */
    public static String getLanguage() {
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = LocaleList.getDefault().get(0);
        }
        if (null != sysLocale) {
            return sysLocale.getLanguage();
        }
        return "EN";
    }

    /**
     * Stops at the first probe that returns true, so later probes run only when the earlier ones
     * find nothing.
     */
    public static boolean isEmulator() {
        return checkBuild() || checkFiles() || checkQEmuDriverFile() || checkEmulatorAdbDrivers();
    }

    private static boolean checkBuild() {
        if (Build.FINGERPRINT == null) {
            return false;
        }

        // Matches when the fingerprint contains any of five fixed substrings; contains is case
        // sensitive, so a fingerprint holding "Generic" does not match "generic".
        return Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("unknown")
                || Build.FINGERPRINT.contains("google_sdk")
                || Build.FINGERPRINT.contains("vbox86p")
                || Build.FINGERPRINT.contains("sdk_gphone");
    }

    /**
     * Returns true as soon as any one of the four fixed paths exists; only existence is tested.
     */
    private static boolean checkFiles() {
        File[] fileList = {
                new File("/system/app/Superuser.apk"),
                new File("/system/xbin/busybox"),
                new File("/system/xbin/su"), new File("/system/xbin/which")};
        for (File path : fileList) {
            if (path.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file is read only when it exists and is readable, and a null result from readFromFile
     * counts as no match.
     */
    private static boolean checkQEmuDriverFile() {
        File driver_file = new File("/proc/tty/drivers");
        if (driver_file.exists() && driver_file.canRead()) {
            String driver_content = readFromFile(driver_file);
            if (driver_content != null) {
                if (driver_content.contains("goldfish")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reads the file line by line and joins the lines without separators.
    private static String readFromFile(File f) {
        StringBuilder fileData = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(f));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                fileData.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // Any I/O failure while opening or reading yields null instead of partial text.
            return null;
        }
        return fileData.toString();
    }

    /**
     * True if either of the two fixed device paths exists.
     */
    private static boolean checkEmulatorAdbDrivers() {
        String[] paths = {"/dev/socket/qemud", "/dev/qemu_pipe"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String GetLocalInfo() {

        Log.d(TAG, "getInfo: start");
        // This method depends on UnityPlayer.currentActivity being set when it runs.
        Activity act = UnityPlayer.currentActivity;

        // A JSONException stops the remaining puts, but the keys added before it are still
        // returned as JSON text.
        JSONObject obj = new JSONObject();
        try {
            // Uppercased in the same way as GetAndroidId, so both give identical text for one
            // device.
            obj.put("AndroidId", getAndroidID(act).toUpperCase());
            obj.put("_Client", "android");

            obj.put("Timezone", TimeZone.getDefault().getID());

            obj.put("Version", getVersionName(act));
            // VersionCode is stored as a number, while the boolean fields below are stored as
            // strings such as "true".
            obj.put("VersionCode", getVersionCode(act));

            obj.put("Model", Build.MODEL);

            obj.put("Simulator", String.valueOf(isEmulator()));

            // The installed check for this fixed package runs only on API 24 and later, so the key
            // is absent on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                obj.put("WechatInstall", String.valueOf(
                        LocalInfo.checkApkExist(act, "com.tencent.mm")));
            }

            Locale sysLocale = getSysLocale();
            // Language and region are added together and only when a system locale is known; for
            // the locale en_US they are "en" and "US".
            if (null != sysLocale) {
                obj.put("SystemLanguage", sysLocale.getLanguage());
                obj.put("SystemRegion", sysLocale.getCountry());
            }
            obj.put("WifiProxy", String.valueOf(LocalInfo.isWifiProxy(act)));

            obj.put("VPN", String.valueOf(LocalInfo.isVPN(act)));

            obj.put("Rooted", Device.isRooted());

            obj.put("Adid", AdvertisingId.getAdvertisingTrackingId());

            obj.put("Odid", OpenAdvertisingId.getOpenAdvertisingTrackingId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static boolean CheckSystem() {
        return true;
    }

    public static String GetAndroidId() {
        Activity act = UnityPlayer.currentActivity;
        return getAndroidID(act).toUpperCase();
    }

    public static boolean isWifiProxy(Context context) {
        // A proxy counts only when the host property is non-empty and the port property is
        // present, because a missing port becomes -1; a host with port 8080 gives true, a host
        // without a port gives false.
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
        return !TextUtils.isEmpty(proxyAddress) && (proxyPort != -1);
    }

    public static boolean isVPN(Context context) {
        // Only the active network is checked; with no capabilities returned for it, the result is
        // false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
