/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.FormatEvaluator.Evaluation;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.chunk.SingleSampleMediaChunk;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gives the chunks of one adaptation set of the first period of a DASH manifest: for the format
 * its {@link FormatEvaluator} picks, the representation's initialization segment (once), then its
 * media segments, each loaded as one sample.
 */
public class DashChunkSource implements ChunkSource {

  /** The range of the stream that can be seeked to; for a live stream it moves with the clock. */
  protected final SeekRange seekRange = new SeekRange();
  /** The representations, keyed by format id. */
  protected HashMap<String, RepresentationHolder> representationHolders = new HashMap<>();
  protected MediaPresentationDescription currentManifest;
  /** Whether the first seek in a live stream goes to the live edge. */
  protected boolean startAtLiveEdge;
  /** The last segment that can be loaded (for a live stream, the last one published). */
  protected int lastAvailableSegmentNum;
  /** The seek range bounds (start, end) in us, as last read. */
  protected long[] seekRangeValues = new long[2];

  private final DataSource dataSource;
  private final FormatEvaluator formatEvaluator;
  private final Evaluation evaluation = new Evaluation();
  private final Format[] formats;
  private final TrackInfo trackInfo;
  private final Map<UUID, byte[]> drmInitData;

  public DashChunkSource(MediaPresentationDescription manifest, int adaptationSetIndex,
      int[] representationIndices, DataSource dataSource, FormatEvaluator formatEvaluator) {
    this.currentManifest = manifest;
    this.dataSource = dataSource;
    this.formatEvaluator = formatEvaluator;
    AdaptationSet adaptationSet = manifest.periods.get(0).adaptationSets.get(adaptationSetIndex);
    drmInitData = adaptationSet.contentProtections == null
        || adaptationSet.contentProtections.isEmpty() ? null : adaptationSet.contentProtections;
    int count = representationIndices == null ? adaptationSet.representations.size()
        : representationIndices.length;
    formats = new Format[count];
    long durationUs =
        manifest.dynamic || manifest.durationMs == -1 ? -1 : manifest.durationMs * 1000;
    for (int i = 0; i < count; i++) {
      Representation representation = adaptationSet.representations.get(
          representationIndices == null ? i : representationIndices[i]);
      formats[i] = representation.format;
      representationHolders.put(representation.format.id,
          new RepresentationHolder(representation, durationUs));
    }
    // Evaluators take the formats by falling bitrate.
    Arrays.sort(formats, (a, b) -> Integer.compare(b.bitrate, a.bitrate));
    trackInfo = new TrackInfo(formats[0].mimeType, durationUs);
    startAtLiveEdge = manifest.dynamic;
  }

  @Override
  public TrackInfo getTrackInfo() {
    return trackInfo;
  }

  @Override
  public MediaFormat getMediaFormat() {
    return null;
  }

  @Override
  public void enable() {
    formatEvaluator.enable();
  }

  @Override
  public void disable(List<? extends MediaChunk> queue) {
    formatEvaluator.disable();
  }

  @Override
  public void continueBuffering(long playbackPositionUs) {
    // The manifest is not refreshed.
  }

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    if (out.chunk != null && !queue.isEmpty() && !forceFormatEvaluation()) {
      return;
    }
    evaluation.queueSize = queue.size();
    formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
    out.queueSize = evaluation.queueSize;
    out.chunk = null;
    out.endOfStream = false;
    if (evaluation.format == null) {
      // Nothing to load; that is the end once the kept queue ends with the last chunk.
      out.endOfStream = out.queueSize > 0 && queue.get(out.queueSize - 1).isLastChunk;
      return;
    }
    RepresentationHolder holder = representationHolders.get(evaluation.format.id);
    if (holder.format == null) {
      out.chunk = new InitializationChunk(holder, evaluation.trigger);
      return;
    }
    DashSegmentIndex segmentIndex = holder.segmentIndex;
    boolean indexUnbounded = segmentIndex.getLastSegmentNum() == -1;
    lastAvailableSegmentNum = indexUnbounded ? getLastPublishedSegmentNum(segmentIndex)
        : segmentIndex.getLastSegmentNum();
    int segmentNum = getSegmentNumberToLoad(queue, playbackPositionUs, seekPositionUs, out,
        holder, segmentIndex, indexUnbounded);
    if (segmentNum == -1 || segmentNum > lastAvailableSegmentNum) {
      // A live stream waits for the segment to be published.
      out.endOfStream = segmentNum == -1 || !indexUnbounded;
      return;
    }
    RangedUri uri = segmentIndex.getSegmentUrl(segmentNum);
    long startTimeUs = segmentIndex.getTimeUs(segmentNum);
    long durationUs = segmentIndex.getDurationUs(segmentNum);
    // Each media segment becomes one unparsed sample here, whereas ExoPlayer's DashChunkSource
    // loads media segments through a container extractor as ContainerMediaChunks and uses
    // SingleSampleMediaChunk only for single-sample text formats.
    out.chunk = new SingleSampleMediaChunk(dataSource,
        toDataSpec(uri, holder.representation.getCacheKey() + "." + segmentNum), evaluation.trigger,
        holder.representation.format, startTimeUs, durationUs == -1 ? -1 : startTimeUs + durationUs,
        segmentNum + holder.segmentNumShift, segmentNum == segmentIndex.getLastSegmentNum(),
        holder.format, drmInitData);
  }

  /**
   * The next segment to load: the one after the last kept chunk (-1 after the last chunk), or
   * the one at the seek position, or at the playback position when nothing is kept; a live stream
   * starts at its live edge.
   *
   * @param seekPositionUs the position seeked to, or -1 if there is no pending seek.
   */
  protected int getSegmentNumberToLoad(List<? extends MediaChunk> queue, long playbackPositionUs,
      long seekPositionUs, ChunkOperationHolder out, RepresentationHolder representationHolder,
      DashSegmentIndex segmentIndex, boolean indexUnbounded) {
    if (seekPositionUs == -1 && out.queueSize > 0) {
      MediaChunk previous = queue.get(out.queueSize - 1);
      return previous.isLastChunk ? -1
          : previous.chunkIndex + 1 - representationHolder.segmentNumShift;
    }
    long positionUs = seekPositionUs != -1 ? seekPositionUs : playbackPositionUs;
    if (startAtLiveEdge) {
      startAtLiveEdge = false;
      seekRangeValues = seekRange.getCurrentBoundsUs(seekRangeValues);
      positionUs = seekRangeValues[1];
    }
    int segmentNum = segmentIndex.getSegmentNum(positionUs);
    return indexUnbounded ? Math.min(segmentNum, lastAvailableSegmentNum) : segmentNum;
  }

  /** Whether every chunk operation re-evaluates the format, even with a chunk pending. */
  protected boolean forceFormatEvaluation() {
    return false;
  }

  @Override
  public void maybeThrowError() throws IOException {
    // The manifest is not refreshed, so there is nothing to fail.
  }

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {
    // The sample source retries.
  }

  /**
   * The last segment of an unbounded index that is complete by the wall clock (counted from the
   * manifest's availabilityStartTime), or the largest number if the manifest has no start time.
   */
  private int getLastPublishedSegmentNum(DashSegmentIndex segmentIndex) {
    if (currentManifest.availabilityStartTimeMs == -1) {
      return Integer.MAX_VALUE;
    }
    // Uses the device wall clock with no server time offset and no live edge latency, both of
    // which ExoPlayer's DashChunkSource takes as constructor arguments.
    long liveEdgeUs =
        (System.currentTimeMillis() - currentManifest.availabilityStartTimeMs) * 1000;
    return segmentIndex.getSegmentNum(liveEdgeUs) - 1;
  }

  /** The range of the stream that can be seeked to, in us. */
  protected final class SeekRange {

    /** Fills out (or a new array if too short) with the start and end, and returns it. */
    public long[] getCurrentBoundsUs(long[] out) {
      if (out == null || out.length < 2) {
        out = new long[2];
      }
      DashSegmentIndex segmentIndex = representationHolders.get(formats[0].id).segmentIndex;
      int last = segmentIndex.getLastSegmentNum();
      if (last == -1) {
        last = getLastPublishedSegmentNum(segmentIndex);
      }
      out[1] = Math.max(0,
          segmentIndex.getTimeUs(last) + Math.max(segmentIndex.getDurationUs(last), 0));
      long depthUs = currentManifest.timeShiftBufferDepthMs * 1000;
      out[0] = currentManifest.dynamic && depthUs >= 0 ? Math.max(0, out[1] - depthUs) : 0;
      return out;
    }
  }

  /** A representation, the format of its samples once initialized, and its segments. */
  public static final class RepresentationHolder {

    public final Representation representation;
    public final DashSegmentIndex segmentIndex;
    /** Shift from segment numbers to chunk indices. */
    public int segmentNumShift;
    /** The format of the samples; null until the initialization segment is loaded. */
    public volatile MediaFormat format;

    private final long durationUs;

    public RepresentationHolder(Representation representation, long durationUs) {
      this.representation = representation;
      // Taken from the manifest only, whereas in ExoPlayer a representation whose manifest entry
      // has no index gets one from its initialization segment, which this stub never parses.
      this.segmentIndex = representation.getIndex();
      this.durationUs = durationUs;
      if (representation.getInitializationUri() == null) {
        format = createMediaFormat();
      }
    }

    private MediaFormat createMediaFormat() {
      Format f = representation.format;
      return new MediaFormat(f.mimeType, f.width, f.height, f.numChannels, f.audioSamplingRate,
          durationUs);
    }
  }

  /** Reads a representation's initialization segment; its samples' format is then known. */
  private final class InitializationChunk extends Chunk {

    private final RepresentationHolder holder;
    private volatile long bytesLoaded;

    InitializationChunk(RepresentationHolder holder, int trigger) {
      super(DashChunkSource.this.dataSource,
          toDataSpec(holder.representation.getInitializationUri(),
              holder.representation.getCacheKey() + ".init"),
          TYPE_MEDIA_INITIALIZATION, trigger, holder.representation.format);
      this.holder = holder;
    }

    @Override
    public long bytesLoaded() {
      return bytesLoaded;
    }

    @Override
    public void load() throws IOException {
      // The bytes are read and dropped, and the format is then built from the manifest's Format
      // fields; ExoPlayer's own initialization chunk parses the segment with an extractor to get
      // the sample format.
      byte[] scratch = new byte[4096];
      try {
        dataSource.open(dataSpec);
        int read;
        while (!isLoadCanceled() && (read = dataSource.read(scratch, 0, scratch.length)) != -1) {
          bytesLoaded += read;
        }
      } finally {
        dataSource.close();
      }
      if (!isLoadCanceled()) {
        holder.format = holder.createMediaFormat();
      }
    }
  }

  private static DataSpec toDataSpec(RangedUri uri, String cacheKey) {
    return new DataSpec(uri.getUri(), uri.start, uri.length, cacheKey);
  }
}
