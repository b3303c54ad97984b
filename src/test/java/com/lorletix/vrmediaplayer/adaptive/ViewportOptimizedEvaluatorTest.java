/*
 * Checks ViewportOptimizedEvaluator as AdaptiveDashChunkSource calls it, over ten 2 s segments of
 * the representations each test names. The first representation is 2 Mbit/s and the others 1
 * Mbit/s. A VrMediaPlayer with no movie hands the evaluator a head prediction that the test sets
 * through the head array. A Proxy over PlayerAnalytics records each seek the evaluator causes. The
 * tests then cover queue cuts after a head turn, the fallback to the lowest bitrate, and the
 * rewind when the queue lags playback.
 */
package com.lorletix.vrmediaplayer.adaptive;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The evaluator as AdaptiveDashChunkSource asks it, for 2 s segments: with no bandwidth estimate
 * yet it budgets 3 Mbit/s and a 0.4 s response, so a segment of 1 Mbit/s takes about 1.32 s to
 * fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewportOptimizedEvaluatorTest {

  private final List<Long> seeks = new ArrayList<>();
  private final List<MediaChunk> queue = new ArrayList<>();
  private final ChunkOperationHolder out = new ChunkOperationHolder();
  private final float[] head = new float[3];
  /**
   * The bit rate budget, in bits per second, given to the evaluator. A test must change it before
   * calling source.
   */
  private long budget = 3000000;
  private VrMediaPlayer player;

  @Before
  public void setUp() {
    // Null controller and audio manager: the player serves only as the evaluator's source of head
    // prediction and analytics.
    player = new VrMediaPlayer(RuntimeEnvironment.getApplication(), null, null);
    player.setAdaptiveViewportController(new VrMediaPlayer.AdaptiveViewportController() {
      @Override public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
        // Returns a copy, so the evaluator cannot change head. Tests change head[0] between calls.
        return head.clone();
      }
      @Override public void onViewportChange(String type, float yaw, float pitch, long timeNs) {}
    });
    // The player has no movie: a seek reaches only its analytics.
    player.setPlayerAnalytics((VrMediaPlayer.PlayerAnalytics) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {VrMediaPlayer.PlayerAnalytics.class},
        (proxy, method, args) -> {
          // Every PlayerAnalytics method shown returns void, so returning null for the others is
          // enough.
          if (method.getName().equals("onSeek")) {
            // args[0] is the boxed positionMs.
            seeks.add((Long) args[0]);
          }
          return null;
        }));
  }

  @Test
  public void aHeadTurnCutsTheQueueAtTheFirstChunkThatCanBeFetchedInTime() throws Exception {
    // y0_p0 is the 2 Mbit/s representation and y180_p0 the 1 Mbit/s one.
    AdaptiveDashChunkSource source = source("y0_p0", "y180_p0");
    for (int i = 0; i < 3; i++) {
      queue.add(next(source, 0));
    }
    assertEquals("y0_p0 y0_p0 y0_p0", formats(queue));

    // Sets the first component to -π. Per the comment below, that counts as facing behind.
    head[0] = (float) -Math.PI;
    // The chunk at 2 s is 2 s away: it is loaded again facing behind.
    MediaChunk replacement = next(source, 0);
    // The queue is cut to 1, keeping the chunk for 0-2 s. The chunk starting at 2 s is 2 s away,
    // more than the 1.32 s fetch time, so it is loaded again.
    assertEquals(1, out.queueSize);
    assertEquals("y180_p0", replacement.format.id);
    assertEquals(queue.get(1).chunkIndex, replacement.chunkIndex);
    // At 1 s it is too close; the cut moves to the chunk at 4 s.
    replacement = next(source, 1000000);
    assertEquals(2, out.queueSize);
    assertEquals(queue.get(2).chunkIndex, replacement.chunkIndex);
  }

  @Test
  public void withNoFormatFacingAnyDirectionTheLowestBitrateIsLoaded() throws Exception {
    AdaptiveDashChunkSource source = source("front", "back");

    // Neither id is expected to count as facing, so the 1 Mbit/s "back" wins on bitrate alone.
    assertEquals("back", next(source, 0).format.id);
  }

  @Test
  public void aBudgetBelowEveryFacingFormatLoadsTheLowestBitrateOfThem() throws Exception {
    // 500,000 bit/s is below every representation here. Among the two the test counts as facing,
    // y0_p0 at 1 Mbit/s is lower than the 2 Mbit/s y0_p0_w1920.
    budget = 500000;
    AdaptiveDashChunkSource source = source("y0_p0_w1920", "y0_p0", "y180_p0");

    assertEquals("y0_p0", next(source, 0).format.id);
  }

  @Test
  public void aQueueStuckBehindPlaybackRewindsThePlayerToThePosition() throws Exception {
    AdaptiveDashChunkSource source = source("y0_p0");
    // One chunk covering 0-2 s is queued, and no seek happens yet.
    queue.add(next(source, 0));
    assertEquals(List.of(), seeks);

    // The queued chunk ended at 2 s, more than 0.5 s before playback.
    next(source, 2600000);
    // The seek is reported in milliseconds: 2,600,000 µs becomes 2600.
    assertEquals(List.of(2600L), seeks);
  }

  /** A source over 2 s segments of the given representations, the first at 2 Mbit/s. */
  private AdaptiveDashChunkSource source(String... ids) throws Exception {
    // PT20S in 2 s segments gives ten segments, numbered from 1.
    StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?><MPD"
        + " xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
        + " mediaPresentationDuration=\"PT20S\"><Period><AdaptationSet mimeType=\"video/mp4\">"
        + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" timescale=\"1000\""
        + " duration=\"2000\" startNumber=\"1\"/>");
    for (int i = 0; i < ids.length; i++) {
      mpd.append("<Representation id=\"").append(ids[i]).append("\" width=\"1920\"")
          .append(" height=\"960\" bandwidth=\"").append(i == 0 ? 2000000 : 1000000)
          .append("\"/>");
    }
    mpd.append("</AdaptationSet></Period></MPD>");
    // 400,000 µs is the 0.4 s response budget. A fresh DefaultBandwidthMeter has no estimate yet,
    // so the evaluator falls back to the budget.
    ViewportOptimizedEvaluator evaluator = new ViewportOptimizedEvaluator(player,
        new DefaultBandwidthMeter(), budget, 0.75, 1.0, 400000);
    return new AdaptiveDashChunkSource(new MediaPresentationDescriptionParser("movie").parse(
        "http://media.example/movie.mpd",
        new ByteArrayInputStream(mpd.toString().getBytes(StandardCharsets.UTF_8))),
        0, null, null, evaluator);
  }

  private MediaChunk next(AdaptiveDashChunkSource source, long playbackPositionUs) {
    out.chunk = null;
    // A seekUs of -1 asks for the next chunk with no seek.
    source.getChunkOperation(queue, -1, playbackPositionUs, out);
    return (MediaChunk) out.chunk;
  }

  private static String formats(List<MediaChunk> chunks) {
    StringBuilder ids = new StringBuilder();
    for (MediaChunk chunk : chunks) {
      // Joins the format ids with single spaces and no trailing separator.
      ids.append(ids.length() > 0 ? " " : "").append(chunk.format.id);
    }
    return ids.toString();
  }
}
