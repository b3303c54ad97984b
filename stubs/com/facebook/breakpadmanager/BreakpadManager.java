/* Stand-in for the Breakpad native crash handler (see stubs/README.md). */
package com.facebook.breakpadmanager;

import android.content.Context;

/** There is no native code to guard here: start only marks the handler active. */
public class BreakpadManager {
  private static volatile boolean active;

  public static void start(Context context) {
    active = true;
  }

  public static boolean isActive() {
    return active;
  }
}
