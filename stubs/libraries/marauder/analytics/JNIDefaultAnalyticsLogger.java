/* Stand-in for the marauder analytics library's logger (see stubs/README.md). */
package libraries.marauder.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes each event as one JSON line (name, module, extras, and the device and app fields given
 * here; null fields are left out) to FILE_NAME in the app's files folder and to logcat.
 */
public class JNIDefaultAnalyticsLogger {
  public static final String FILE_NAME = "analytics.jsonl";
  private static final String TAG = "Analytics";

  private final File file;
  private final String deviceId;
  private final String versionName;
  private final String versionCode;
  private final String fbAppId;
  private final String oculusUserId;
  private final String fbUserId;
  private final String deviceName;

  public JNIDefaultAnalyticsLogger(Context deviceProperties, String deviceId, String versionName,
      String versionCode, String fbAppId, AnalyticsUploader uploader, String oculusUserId,
      String fbUserId, String deviceName) {
    this.file = new File(deviceProperties.getFilesDir(), FILE_NAME);
    this.deviceId = deviceId;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.fbAppId = fbAppId;
    this.oculusUserId = oculusUserId;
    this.fbUserId = fbUserId;
    this.deviceName = deviceName;
  }

  synchronized void log(AnalyticsEvent event) {
    try {
      JSONObject extras = new JSONObject();
      for (Map.Entry<String, Object> extra : event.extras.entrySet()) {
        extras.put(extra.getKey(), JSONObject.wrap(extra.getValue()));
      }
      String line = new JSONObject()
          .put("name", event.name)
          .put("module", event.module)
          .put("extras", extras)
          .put("device_id", deviceId)
          .put("app_version", versionName)
          .put("app_build", versionCode)
          .put("fb_app_id", fbAppId)
          .put("oculus_user_id", oculusUserId)
          .put("fb_user_id", fbUserId)
          .put("device_name", deviceName)
          .toString();
      Log.i(TAG, line);
      try (Writer out = new FileWriter(file, true)) {
        out.write(line + "\n");
      }
    } catch (JSONException | IOException e) {
      Log.e(TAG, "Couldn't log event " + event.name, e);
    }
  }
}
