/*
 * Checks how TreeTrackOutput orders chunks by index, replaces a chunk that is reloaded, discards,
 * seeks to keyframes and splices into another output. commit writes one chunk's samples and asks
 * the output to commit it. read pulls one sample and checks that its bytes encode its own time, so
 * a sample from the wrong chunk or the wrong offset fails. readAll drains until nothing is
 * readable.
 */
package com.google.android.exoplayer.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.SingleSampleMediaChunk;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The tree buffer through TreeTrackOutput: chunks written as the chunk sample source writes them
 * (a writing group per chunk, its samples, a commit), in allocations of 16 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeTrackOutputTest {

  /**
   * Larger than the 16-byte allocation, so every sample spans two allocations and a read must join
   * them.
   */
  private static final int SAMPLE_SIZE = 20;

  private final DefaultAllocator allocator = new DefaultAllocator(16);
  private final TreeTrackOutput output = new TreeTrackOutput(allocator);

  @Test
  public void chunksCommittedOutOfOrderAfterTheFirstAreReadInChunkIndexOrder() {
    // Chunk 3 is committed before chunk 2 but is read after it: order follows chunk index, not
    // commit order.
    commit(output, 1, "a", "0K 500");
    commit(output, 3, "a", "2000K 2500");
    commit(output, 2, "a", "1000K 1500");

    assertEquals("0a 500a 1000a 1500a 2000a 2500a", readAll(output));
    // Once everything is read, every allocation has been given back.
    assertEquals(0, allocator.getTotalBytesAllocated());
  }

  @Test
  public void aReloadedChunkReplacesTheQueuedOneUntilItsReadingStarted() {
    commit(output, 1, "a", "0K 500");
    commit(output, 2, "a", "1000K 1500");
    // Chunk 2 is not being read yet, so its reload replaces it, and its samples later come out as
    // "b".
    assertTrue(commit(output, 2, "b", "1000K 1500"));
    // Peeking makes chunk 1 the reading group; nothing of it is read yet.
    assertFalse(output.isEmpty());
    assertTrue(commit(output, 1, "b", "0K 500"));
    assertEquals("0b", read(output));
    // Chunk 1 is being read, and chunk 0 is behind the reader: both are dropped.
    assertFalse(commit(output, 1, "c", "0K 500"));
    assertFalse(commit(output, 0, "c", "0K"));

    // Chunk 1 continues in "b", and chunk 2 comes from the reload of the third commit.
    assertEquals("500b 1000b 1500b", readAll(output));
  }

  @Test
  public void readingStartsAtAKeyframeAgainAfterADiscardAndSkipsToTheKeyframeBeforeASeek() {
    commit(output, 1, "a", "0 500K 1000 1500 2000K");
    commit(output, 2, "a", "3000K 3500 4000K 4500");

    // Reading starts at a keyframe, so 0 is skipped and 500K comes first.
    assertEquals("500a", read(output));
    // This drops 1000, the only unread sample before 1200; reading then starts again at the next
    // keyframe, 2000, so 1500 is skipped too.
    output.discardUntil(1200);
    assertEquals("2000a", read(output));
    // The last keyframe at or before 4200 is 4000 in chunk 2, so 3000 and 3500 are skipped.
    assertTrue(output.skipToKeyframeBefore(4200));
    assertEquals("4000a", read(output));
    // 9000 is past the last queued sample, 4500: the call returns false and leaves the read
    // position where it was.
    assertFalse(output.skipToKeyframeBefore(9000));
    assertEquals("4500a", readAll(output));
  }

  @Test
  public void spliceHandsOverAtTheNextQueuesFirstKeyframeAfterTheUnreadSamples() {
    commit(output, 1, "a", "0K 1000 2000K 3000");
    assertEquals("0a", read(output));
    TreeTrackOutput next = new TreeTrackOutput(allocator);
    commit(next, 1, "b", "500K 1500 2500K 3500");

    // The first unread sample of output is 1000, and next's first keyframe after it is 2500. So
    // output yields only its samples before 2500 (1000 and 2000), and next drops 500 and 1500 and
    // starts at 2500.
    assertTrue(output.configureSpliceTo(next));
    assertEquals("1000a 2000a", readAll(output));
    assertEquals("2500b 3500b", readAll(next));
  }

  /**
   * Writes a chunk whose samples are given as times, "K" marking keyframes; each sample's bytes
   * are its time / 100, and the chunk ends 500 after its last sample. Returns what
   * maybeCommitChunk returns.
   */
  private static boolean commit(TreeTrackOutput output, int chunkIndex, String formatId,
      String samples) {
    // Times without the K marks; the chunk runs from the first time to the last time plus 500, so
    // "0K 500" spans 0 to 1000.
    String[] times = samples.replace("K", "").split(" ");
    // The format id travels with each sample, so read can tell which commit a sample came from.
    output.prepareNewWriting(new SingleSampleMediaChunk(null, null, Chunk.TRIGGER_UNSPECIFIED,
        new Format(formatId, "video/mp4", 1920, 960, -1, -1, 1000000), Long.parseLong(times[0]),
        Long.parseLong(times[times.length - 1]) + 500, chunkIndex, false, null, null));
    for (String sample : samples.split(" ")) {
      long timeUs = Long.parseLong(sample.replace("K", ""));
      byte[] data = new byte[SAMPLE_SIZE];
      // Every byte is time / 100, so 2500 gives 25; the times used here stay within a byte.
      Arrays.fill(data, (byte) (timeUs / 100));
      ParsableByteArray buffer = new ParsableByteArray(0);
      // reset points the buffer at data with its limit at 20, so sampleData takes exactly this
      // sample's bytes.
      buffer.reset(data, data.length);
      output.sampleData(buffer, data.length);
      // Metadata for the 20 bytes just written: sync flag only for K samples, and no offset from
      // the end of the written data.
      output.sampleMetadata(timeUs, sample.endsWith("K") ? C.SAMPLE_FLAG_SYNC : 0, SAMPLE_SIZE, 0,
          null);
    }
    return output.maybeCommitChunk();
  }

  /** "time formatId" of the next sample, checking its bytes, or "" if none. */
  private static String read(TreeTrackOutput output) {
    SampleHolder holder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
    // false means no sample can be read now, and the empty string ends readAll.
    if (!output.getSample(holder)) {
      return "";
    }
    byte[] expected = new byte[SAMPLE_SIZE];
    Arrays.fill(expected, (byte) (holder.timeUs / 100));
    assertEquals(SAMPLE_SIZE, holder.size);
    // Only the first 20 bytes are compared, since the holder's buffer may be larger than the
    // sample.
    assertTrue(Arrays.equals(expected, Arrays.copyOf(holder.data.array(), SAMPLE_SIZE)));
    return holder.timeUs + holder.formatId;
  }

  private static String readAll(TreeTrackOutput output) {
    StringBuilder all = new StringBuilder();
    for (String sample = read(output); !sample.isEmpty(); sample = read(output)) {
      // The separator goes only between samples, so a single sample reads as "4500a".
      all.append(all.length() > 0 ? " " : "").append(sample);
    }
    return all.toString();
  }
}
