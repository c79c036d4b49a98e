package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player: only the activity that the plug-ins read, which the host
 * sets.
 */
public class UnityPlayer {
  public static Activity currentActivity;
}
