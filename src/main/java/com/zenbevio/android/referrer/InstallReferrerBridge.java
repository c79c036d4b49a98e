package com.zenbevio.android.referrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Runs asynchronously; results reach the caller only through the callback.
 */
public class InstallReferrerBridge {
  public static void getReferrer(Context context, final InstallReferrerBridgeCallback callback) {

    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK is handled; any other response code invokes no callback.
        switch (responseCode) {
          case InstallReferrerClient.InstallReferrerResponse.OK:
            try {
              ReferrerDetails response = referrerClient.getInstallReferrer();
              String rawReferrer = response.getInstallReferrer();
              callback.onSuccess(rawReferrer);
              // Runs only after onSuccess returns; if onSuccess throws, onError fires and this
              // close is skipped.
              referrerClient.endConnection();
            } catch (Exception ex) {
              callback.onError(ex.getMessage());
            }
        }
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
        callback.onDisconnected();
      }
    });
  }
}
