package com.unity3d.services.core.device;

/**
 * Stand-in for the Unity Ads SDK's advertising id. It answers null, as on a device without ad
 * services.
 */
public class AdvertisingId {
  public static String getAdvertisingTrackingId() {
    return null;
  }
}
