/* Stand-in for the marauder analytics library's native-side event (see stubs/README.md). */
package libraries.marauder.analytics;

/** Goes to the same logger as AnalyticsEvent; there is no native side here. */
public class JNIAnalyticsEvent extends AnalyticsEvent {

  public JNIAnalyticsEvent(String name, String module) {
    super(name, module);
  }

  @Override
  public JNIAnalyticsEvent addExtra(String key, Object value) {
    super.addExtra(key, value);
    return this;
  }
}
