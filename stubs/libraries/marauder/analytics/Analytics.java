/* Stand-in for the marauder analytics library (see stubs/README.md). */
package libraries.marauder.analytics;

/** Holds the logger that every event's log() goes to. */
public class Analytics {
  private static volatile JNIDefaultAnalyticsLogger logger;

  public static void setLogger(JNIDefaultAnalyticsLogger logger) {
    Analytics.logger = logger;
  }

  /** Events logged before a logger is set are dropped. */
  static void log(AnalyticsEvent event) {
    JNIDefaultAnalyticsLogger current = logger;
    if (current != null) {
      current.log(event);
    }
  }
}
