/*
 * Checks that TracingSampleSource logs each call made on the source it wraps under the given tag,
 * with the arguments and the result. A PcmMovie is played through a
 * MediaCodecSpatializedAudioTrackRenderer until the Recorder reports the end or an error. The log
 * for tag "movie" is then read back as the trace. One test checks the format and order of the
 * calls in a normal playback. The other checks that a source IOException is logged with its
 * throwable and reaches the player as the cause of its ExoPlaybackException.
 */
package com.google.android.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorletix.vrmediaplayer.DefaultAudioSpatializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracingSampleSourceTest {

  /**
   * Keeps only the messages, oldest first, and drops each item's throwable, so the error test
   * reads the throwable from ShadowLog itself.
   */
  private static List<String> trace() {
    List<String> lines = new ArrayList<>();
    for (LogItem item : ShadowLog.getLogsForTag("movie")) {
      lines.add(item.msg);
    }
    return lines;
  }

  private static MediaCodecSpatializedAudioTrackRendererTest.Recorder play(SampleSource movie) {
    MediaCodecSpatializedAudioTrackRendererTest.Recorder recorder =
        new MediaCodecSpatializedAudioTrackRendererTest.Recorder();
    // The stop condition is true on either the end or an error, so the same helper also serves the
    // movie whose source fails.
    PcmMovie.play(recorder, () -> recorder.ended || recorder.error != null,
        new MediaCodecSpatializedAudioTrackRenderer(new TracingSampleSource("movie", movie),
            new DefaultAudioSpatializer()));
    return recorder;
  }

  @Test
  public void logsEachCallOfAPlayedMovieWithItsResult() {
    assertTrue(play(new PcmMovie(2, 2)).ended);
    List<String> trace = trace();
    // prepare is always the first call, so it is checked by position; the other calls are only
    // checked for presence because their order depends on how the renderer polls.
    assertEquals("prepare(0) -> true", trace.get(0));
    assertTrue(trace.contains("getTrackCount() -> 1"));
    assertTrue(trace.contains("enable(0, 0us)"));
    assertTrue(trace.contains("getTrackInfo(0) -> TrackInfo(audio/raw, 10666us)"));
    assertTrue(trace.contains("continueBuffering(0, 0us) -> true"));
    assertTrue(trace.contains("readData(0, 0us, MediaFormatHolder(false, audio/raw, 10666us, "
        + "-1x-1, 48000Hz), SampleHolder(true, null, 0, 0, 0us, null), false) -> FORMAT_READ"));
    // Only the tail is matched, since the head of the line holds the MediaFormatHolder state at
    // that read.
    assertTrue(trace.stream().anyMatch(line -> line.endsWith("SampleHolder(true, "
        + "ByteBuffer(1024, 1024), 1024, 1, 5333us, null), false) -> SAMPLE_READ")));
    assertTrue(trace.stream().anyMatch(line -> line.endsWith(" -> END_OF_STREAM")));
    assertTrue(trace.contains("getBufferedPositionUs() -> 10666us"));
    // disable then release are the last two calls, whatever was logged before them.
    assertEquals(List.of("disable(0)", "release()"), trace.subList(trace.size() - 2, trace.size()));
  }

  @Test
  public void logsAndRethrowsTheSourceErrorThatStopsThePlayer() {
    PcmMovie movie = new PcmMovie(2, 2);
    movie.error = new IOException("unreachable");
    ExoPlaybackException error = play(movie).error;
    // The source's IOException is not replaced: the very same instance is the cause of the
    // player's error.
    assertSame(movie.error, error.getCause());
    LogItem logged = ShadowLog.getLogsForTag("movie").stream()
        .filter(item -> item.msg.equals("maybeThrowError()")).findFirst().get();
    assertSame(movie.error, logged.throwable);
    // trace() re-reads the log on each call; nothing logs between the three calls, so they agree.
    assertEquals(List.of("disable(0)", "release()"), trace().subList(trace().size() - 2,
        trace().size()));
  }
}
