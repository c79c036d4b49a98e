package com.unity3d.services.core.device;

/**
 * Stand-in for the Unity Ads SDK's open advertising id. It answers null, as on a device without
 * ad services.
 */
public class OpenAdvertisingId {
  public static String getOpenAdvertisingTrackingId() {
    return null;
  }
}
