/* Stand-in for ACRA's ErrorReporter (see stubs/README.md). */
package com.facebook.acra;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a report of each uncaught exception (the custom data, then the stack trace) to a file
 * crash_TIME.txt in the app's files folder, then hands the crash on to the previous handler.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "ErrorReporter";

  private final Context context;
  private final Thread.UncaughtExceptionHandler previousHandler;
  private final Map<String, String> customData = new LinkedHashMap<>();

  ErrorReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
    this.context = context;
    this.previousHandler = previousHandler;
  }

  /** Adds a key=value line to every later report. */
  public synchronized void putCustomData(String key, String value) {
    customData.put(key, value);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    try {
      writeReport(thread, e);
    } catch (IOException | RuntimeException writeError) {
      Log.e(TAG, "Couldn't write the crash report", writeError);
    }
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, e);
    }
  }

  private synchronized void writeReport(Thread thread, Throwable e) throws IOException {
    File report = new File(context.getFilesDir(), "crash_" + System.currentTimeMillis() + ".txt");
    try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
      for (Map.Entry<String, String> entry : customData.entrySet()) {
        out.println(entry.getKey() + "=" + entry.getValue());
      }
      out.println("thread=" + thread.getName());
      e.printStackTrace(out);
    }
    Log.e(TAG, "Crash report written to " + report, e);
  }
}
