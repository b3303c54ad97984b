/*
 * Checks LoggingBandwidthMeter, which ticks every 250 ms on a main-looper handler. It must log the
 * bytes an OkHttpDataSource transferred in each period, log one final zero tick after the transfer
 * closes and then stop. It must also pass the transfer on to the wrapped DefaultBandwidthMeter so
 * there is a bitrate estimate. Ending a transfer that never started throws
 * IllegalArgumentException.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggingBandwidthMeterTest {

  @Test
  public void logsTheBytesOfEachPeriodWhileTransfersRun() throws IOException {
    LoggingBandwidthMeter meter = new LoggingBandwidthMeter(250L)
        .setBandwidthMeter(new DefaultBandwidthMeter())
        .setHandler(new Handler(Looper.getMainLooper()));
    try (LoopbackHttpServer server = new LoopbackHttpServer()) {
      server.bodies.put("/movie", new byte[3000]);
      OkHttpDataSource source = new OkHttpDataSource("test", null, meter, 8000, 4000);
      source.open(new DataSpec(Uri.parse(server.url("/movie"))));
      read(source, 1000);
      // Moving the fake clock 250 ms runs one tick, which logs the 1000 bytes read so far.
      idle(250);
      read(source, 2000);
      idle(250);
      source.close();
      // The tick after the transfer ended logs the rest, and then logging stops.
      idle(1000);
    }

    assertEquals(Arrays.asList(
        "1000 bytes transferred since last tick",
        "2000 bytes transferred since last tick",
        "0 bytes transferred since last tick"),
        ShadowLog.getLogsForTag("LoggingBandwidthMeter").stream()
            .map(item -> item.msg).collect(Collectors.toList()));
    assertTrue(meter.getBitrateEstimate() > 0);
  }

  @Test(expected = IllegalArgumentException.class)
  public void transferEndWithoutStartThrows() {
    new LoggingBandwidthMeter(250L).onTransferEnd();
  }

  private static void read(OkHttpDataSource source, int length) throws IOException {
    byte[] buffer = new byte[length];
    // read may return fewer bytes than asked, so this loops until the whole length has arrived.
    for (int read = 0; read < length; ) {
      read += source.read(buffer, read, length - read);
    }
  }

  private static void idle(long ms) {
    // idleFor advances the paused main looper's clock and runs every message due by then, which is
    // what fires the meter's ticks.
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
  }
}
