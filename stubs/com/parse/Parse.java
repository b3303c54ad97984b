/* Stand-in for the Parse SDK (see stubs/README.md). */
package com.parse;

import android.content.Context;

/** Holds the app's Parse keys; nothing talks to a Parse server. */
public class Parse {
  private static volatile String applicationId;

  /**
   * clientKey and context are ignored here, unlike Parse's initialize.
   */
  public static void initialize(Context context, String applicationId, String clientKey) {
    Parse.applicationId = applicationId;
  }

  static boolean isInitialized() {
    return applicationId != null;
  }
}
