package com.zenbevio.stubs;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service: it answers each request with the
 * referrer it was given, clicked and installed when the stand-in was made.
 */
public class PlayReferrerService extends IGetInstallReferrerService.Stub {

  private final String referrer;
  private final long installSeconds = System.currentTimeMillis() / 1000;

  public PlayReferrerService(String referrer) {
    this.referrer = referrer;
  }

  @Override
  public Bundle c(Bundle request) {
    Bundle details = new Bundle();
    details.putString("install_referrer", referrer);
    details.putLong("referrer_click_timestamp_seconds", installSeconds);
    details.putLong("install_begin_timestamp_seconds", installSeconds);
    return details;
  }
}
