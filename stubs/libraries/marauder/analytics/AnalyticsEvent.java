/* Stand-in for the marauder analytics library's event (see stubs/README.md). */
package libraries.marauder.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** An event name, the module it comes from and its extras, in the order they were added. */
public class AnalyticsEvent {
  final String name;
  final String module;
  final Map<String, Object> extras = new LinkedHashMap<>();

  public AnalyticsEvent(String name) {
    this(name, null);
  }

  public AnalyticsEvent(String name, String module) {
    this.name = name;
    this.module = module;
  }

  public AnalyticsEvent addExtra(String key, Object value) {
    extras.put(key, value);
    return this;
  }

  /** Hands the event to the logger that Analytics.setLogger set. */
  public void log() {
    Analytics.log(this);
  }
}
