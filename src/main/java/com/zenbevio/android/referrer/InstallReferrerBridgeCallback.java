/*
 * Receives the outcome of one referrer lookup started by InstallReferrerBridge.
 */
package com.zenbevio.android.referrer;

public interface InstallReferrerBridgeCallback {
  void onSuccess(String referrer);
  void onError(String message);
  void onDisconnected();
}
