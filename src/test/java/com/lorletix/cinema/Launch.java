/*
 * Builds the launch intent from system properties and sets MainActivity up. Then, for the
 * wall-clock time given, it repeatedly lets threads and the paused main looper move on and prints
 * each new MainActivity log line once. printed counts the lines already printed, so nothing is
 * repeated across passes.
 */
package com.lorletix.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start under Robolectric, its host here: starts MainActivity from the manifest with the
 * movie URI in -Dmovie, the streaming type in -DstreamingType and the Rekall server's address in
 * -DrekallBaseURI, runs it for -Dseconds (10) and
 * prints what the player reports to MainActivity. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launch {

  @Test
  public void run() throws Exception {
    // With no -Dmovie the URI parses from an empty string, and the streaming type extra is always
    // set, empty when not given.
    Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(System.getProperty("movie", "")))
        .putExtra(MainActivity.EXTRA_STREAMING_TYPE, System.getProperty("streamingType", ""));
    // The base URI extra is added only when the property is set.
    if (System.getProperty("rekallBaseURI") != null) {
      intent.putExtra(MainActivity.EXTRA_REKALL_BASE_URI, System.getProperty("rekallBaseURI"));
    }
    Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Wall-clock time: -Dseconds=10 gives 10000 ms.
    long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
    int printed = 0;
    while (System.currentTimeMillis() < end) {
      // The real sleep gives background threads time to work; the SystemClock sleep moves the
      // paused looper's clock on by the same 50 ms, so delayed messages become due.
      Thread.sleep(50);
      SystemClock.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
      // printed carries over between passes, so each log line is printed exactly once.
      for (; printed < logs.size(); printed++) {
        ShadowLog.LogItem item = logs.get(printed);
        // A logged throwable is shown on the same line.
        System.out.println("MainActivity: " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
      }
    }
  }
}
