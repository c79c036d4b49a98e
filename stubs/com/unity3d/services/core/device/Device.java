package com.unity3d.services.core.device;

import java.io.File;

/**
 * Stand-in for the Unity Ads SDK's device facts: only the root check that LocalInfo calls.
 */
public class Device {

  /**
   * True when an executable named su stands in one of the folders of PATH.
   */
  public static boolean isRooted() {
    String path = System.getenv("PATH");
    if (path == null) {
      return false;
    }
    for (String folder : path.split(File.pathSeparator)) {
      if (!folder.isEmpty() && new File(folder, "su").isFile()) {
        return true;
      }
    }
    return false;
  }
}
