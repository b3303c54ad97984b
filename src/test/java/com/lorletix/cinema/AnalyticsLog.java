/*
 * Parses the app analytics logger's file in the application's files folder, one JSON object per
 * line, and re-reads it on every call, so events logged since the last call are seen. last scans
 * every event and keeps the final match.
 */
package com.lorletix.cinema;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import libraries.marauder.analytics.JNIDefaultAnalyticsLogger;

/** Reads the events that the app's analytics logger wrote to its files folder. */
public final class AnalyticsLog {

  /** Every event logged so far, oldest first. */
  public static List<JSONObject> events() throws IOException, JSONException {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
        JNIDefaultAnalyticsLogger.FILE_NAME);
    List<JSONObject> events = new ArrayList<>();
    // No file yet means nothing has been logged: the list is empty rather than an error.
    if (file.exists()) {
      for (String line : Files.readAllLines(file.toPath())) {
        // A line that is not a JSON object throws JSONException out to the test.
        events.add(new JSONObject(line));
      }
    }
    return events;
  }

  /** The last event whose extra "event" is eventName, or null. */
  public static JSONObject last(String eventName) throws IOException, JSONException {
    JSONObject found = null;
    for (JSONObject event : events()) {
      // An event without extras throws. optString gives "" when there is no "event" extra, so such
      // an event never matches a non-empty name.
      if (eventName.equals(event.getJSONObject("extras").optString("event"))) {
        found = event;
      }
    }
    return found;
  }
}
