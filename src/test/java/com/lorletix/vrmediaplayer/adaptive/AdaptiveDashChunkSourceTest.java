/*
 * Feeds AdaptiveDashChunkSource a manifest of 2 s segments parsed from a string, then asks it for
 * chunks one call at a time through getChunkOperation. Each returned chunk is appended to the
 * queue, as a renderer would. CuttingEvaluator fixes the format choice and can shrink the queue.
 * That lets the tests isolate segment numbering, the end of the stream, queue cuts and seeking in
 * a dynamic manifest.
 */
package com.lorletix.vrmediaplayer.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The segment numbers AdaptiveDashChunkSource gives through DashChunkSource.getChunkOperation,
 * for a manifest of 2 s segments numbered from 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveDashChunkSourceTest {

  /** Picks the only format and, when cut is set, keeps that many queued chunks. */
  private static final class CuttingEvaluator extends ViewportOptimizedEvaluator {
    /**
     * -1 leaves queueSize as the source set it, and 0 or more keeps only that many queued chunks.
     */
    int cut = -1;

    CuttingEvaluator() {
      // evaluate below never calls the superclass, so these nulls and zeros are not read by it.
      super(null, null, 0, 0, 0, 0);
    }

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
        Format[] formats, Evaluation evaluation) {
      // The manifest has a single representation, so formats[0] is always it.
      evaluation.format = formats[0];
      if (cut >= 0) {
        evaluation.queueSize = cut;
      }
    }
  }

  private final CuttingEvaluator evaluator = new CuttingEvaluator();
  private final ChunkOperationHolder out = new ChunkOperationHolder();
  private final List<MediaChunk> queue = new ArrayList<>();
  private AdaptiveDashChunkSource source;

  private void load(String mpdAttributes) throws Exception {
    String mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" "
        + mpdAttributes + "><Period><AdaptationSet mimeType=\"video/mp4\">"
        + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" timescale=\"1000\""
        + " duration=\"2000\" startNumber=\"1\"/>"
        + "<Representation id=\"v\" width=\"1920\" height=\"960\" bandwidth=\"2000000\"/>"
        + "</AdaptationSet></Period></MPD>";
    // The manifest URI is the base that segment URLs resolve against, giving .../movie/v/3.m4s for
    // segment 3.
    MediaPresentationDescription manifest = new MediaPresentationDescriptionParser("movie")
        .parse("http://media.example/movie/manifest.mpd",
            new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));
    source = new AdaptiveDashChunkSource(manifest, 0, null, null, evaluator);
  }

  /** The next media chunk (null if none), with seekUs -1 for no seek. */
  private MediaChunk next(long seekUs, long playbackUs) {
    // Cleared first so a call that sets no chunk returns null rather than the previous one.
    out.chunk = null;
    source.getChunkOperation(queue, seekUs, playbackUs, out);
    return (MediaChunk) out.chunk;
  }

  /** Queues the next chunk and returns its index. */
  private int queueNext(long playbackUs) {
    MediaChunk chunk = next(-1, playbackUs);
    // Assumes a chunk was returned, and fails with a NullPointerException when the stream has
    // ended.
    queue.add(chunk);
    return chunk.chunkIndex;
  }

  @Test
  public void queueContinuesAfterLastChunkAndEndsAfterTheLastSegment() throws Exception {
    // PT8S in 2 s segments gives segments 1 to 4.
    load("type=\"static\" mediaPresentationDuration=\"PT8S\"");
    assertEquals(1, queueNext(0));
    assertEquals(2, queueNext(0));
    MediaChunk third = next(-1, 0);
    assertEquals("http://media.example/movie/v/3.m4s", third.dataSpec.uri.toString());
    // Segment 3 starts at (3 - 1) × 2 s = 4 s, which is 4,000,000 µs.
    assertEquals(4000000, third.startTimeUs);
    queue.add(third);
    assertEquals(4, queueNext(0));
    assertTrue(queue.get(3).isLastChunk);
    // After the last chunk the segment number is -1: the end of the stream.
    assertNull(next(-1, 0));
    assertTrue(out.endOfStream);
  }

  @Test
  public void queueCutContinuesFromFirstDroppedChunkButNotBeforePlayback() throws Exception {
    load("type=\"static\" mediaPresentationDuration=\"PT8S\"");
    queueNext(0);
    queueNext(0);
    queueNext(0);
    // The queue holds segments 1 to 3. A cut of 1 keeps only segment 1, so the next chunk is
    // segment 2 and queueSize reports 1.
    evaluator.cut = 1;
    assertEquals(2, next(-1, 0).chunkIndex);
    assertEquals(1, out.queueSize);
    // Playback already in segment 3 (4-6 s): the dropped segment 2 is not loaded again.
    assertEquals(3, next(-1, 4500000).chunkIndex);
  }

  @Test
  public void seekOnDynamicManifestJumpsToLiveEdgeFirstThenClampsToSeekRange()
      throws Exception {
    // Published for 100.5 s: segments 1 to 50 (up to 100 s) are complete, and the last 20 s
    // (80 to 100 s) can be seeked to.
    String start = Instant.ofEpochMilli(System.currentTimeMillis() - 100500).toString();
    // Published 100.5 s ago, so 100.5 / 2 gives 50 complete segments.
    load("type=\"dynamic\" availabilityStartTime=\"" + start
        + "\" timeShiftBufferDepth=\"PT20S\"");
    // The first seek on a dynamic manifest goes to the live edge, segment 50, whatever position is
    // asked for.
    assertEquals(50, next(0, 0).chunkIndex);
    // Later seeks are clamped into the range: past the end to the last published segment,
    // before the start to the segment at 80 s.
    assertEquals(50, next(300000000, 0).chunkIndex);
    // 10 s lies before the window start at 80 s, so it clamps to segment 80 / 2 + 1 = 41.
    assertEquals(41, next(10000000, 0).chunkIndex);
    // 90 s is inside the window: segment 90 / 2 + 1 = 46.
    assertEquals(46, next(90000000, 0).chunkIndex);
  }
}
