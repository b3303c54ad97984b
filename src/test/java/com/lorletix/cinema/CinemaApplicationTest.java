/*
 * Checks what the application sets up when Robolectric starts it from the manifest: the crash
 * handlers, and an analytics event for its Horizon provider query, which fails because no such
 * package is installed here. The second test hands an exception to the default uncaught handler
 * directly and checks that exactly one crash report is written to the files folder, with its
 * header lines first.
 */
package com.lorletix.cinema;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.facebook.acra.ErrorReporter;
import com.facebook.breakpadmanager.BreakpadManager;
import com.lorletix.vrmediaplayer.analytics.FacebookAnalyticsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CinemaApplicationTest {

  @Test
  public void startsFromManifestAndReportsMissingHorizon() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof CinemaApplication);
    assertTrue(BreakpadManager.isActive());
    // The default handler is an ErrorReporter, which the second test relies on to write its
    // report.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

    // Nothing provides the Horizon account here, so the query made at start is logged as an error.
    JSONObject event = AnalyticsLog.last("FbConnectContentProvider");
    assertEquals("error", event.getJSONObject("extras").getString("result"));
    assertEquals("1.0", event.getString("app_version"));
    assertEquals("1", event.getString("app_build"));
    assertEquals(FacebookAnalyticsHelper.getDeviceName(), event.getString("device_name"));
  }

  @Test
  public void uncaughtExceptionOnMainThreadWritesReport() throws Exception {
    // The handler is called as if the main thread had died, without anything actually being thrown
    // in the test.
    Thread.getDefaultUncaughtExceptionHandler()
        .uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));

    // Reports are found by their "crash_" prefix; any other file in the folder is ignored.
    File[] reports = RuntimeEnvironment.getApplication().getFilesDir()
        .listFiles((dir, name) -> name.startsWith("crash_"));
    assertEquals(1, reports.length);
    String report = new String(Files.readAllBytes(reports[0].toPath()), UTF_8);
    // The report is passed as the message, so a failure shows its whole text.
    assertTrue(report, report.startsWith("app=OculusVideo\nfb_app_id=YOUR_FB_APP_ID\n"));
    assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
  }
}
