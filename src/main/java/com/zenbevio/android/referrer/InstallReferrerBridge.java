/*
 * Fetches the install referrer string asynchronously and reports it through an
 * InstallReferrerBridgeCallback. getReferrer builds a new client on each call and starts its
 * connection. The listener then reads the raw referrer when setup succeeds, sends every failure to
 * onError, and ends the connection once setup has been handled.
 */
package com.zenbevio.android.referrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerBridge {
  public static void getReferrer(Context context, final InstallReferrerBridgeCallback callback) {

    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

    // Returns at once; results arrive only through the listener methods below.
    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        // Any response code other than OK reaches onError; the connection is closed either way.
        switch (responseCode) {
          case InstallReferrerClient.InstallReferrerResponse.OK:
            try {
              ReferrerDetails response = referrerClient.getInstallReferrer();
              String rawReferrer = response.getInstallReferrer();
              callback.onSuccess(rawReferrer);
            } catch (Exception ex) {
              // A failure while reading the details passes only the exception's message, which may
              // be null.
              callback.onError(ex.getMessage());
            }
            break;
          default:
            callback.onError("Install referrer setup failed with response code " + responseCode);
        }
        referrerClient.endConnection();
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
        callback.onDisconnected();
      }
    });
  }
}
