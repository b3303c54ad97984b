/* Stand-in for the Parse SDK's push service (see stubs/README.md). */
package com.parse;

import android.content.Context;

/** Marks the push service started; no push messages arrive. */
public class PushService {
  private static volatile boolean started;

  /** The push service needs Parse.initialize to have run first. */
  public static void startServiceIfRequired(Context context) {
    if (!Parse.isInitialized()) {
      throw new IllegalStateException("Parse.initialize must be called first");
    }
    started = true;
  }
}
