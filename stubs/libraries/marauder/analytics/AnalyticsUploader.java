/* Stand-in for the marauder analytics library's uploader (see stubs/README.md). */
package libraries.marauder.analytics;

import android.content.Context;

/** Holds the app id the events are for; nothing is uploaded. */
public class AnalyticsUploader {
  final String appId;

  public AnalyticsUploader(Context noRedirectContext, String appId, String appSecret) {
    this.appId = appId;
  }
}
