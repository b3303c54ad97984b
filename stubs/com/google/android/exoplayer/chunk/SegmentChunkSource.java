/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.FormatEvaluator.Evaluation;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the segments of a stream in order, each loaded as one sync sample in the format its
 * {@link FormatEvaluator} picks: how the stand-in's HLS, SmoothStreaming and plain sources read.
 * A subclass sets the formats and the segment times once it knows them, and names each segment.
 */
public abstract class SegmentChunkSource implements ChunkSource {

  /** Where the segments, and anything else the subclass reads, come from. */
  protected final DataSource dataSource;
  private final FormatEvaluator formatEvaluator;
  private final Evaluation evaluation = new Evaluation();
  /** One media format a format id, so that the renderer reads a format once. */
  private final Map<String, MediaFormat> mediaFormats = new HashMap<>();
  private Format[] formats = new Format[0];
  /** Each segment's start time, then the end of the last one (-1 if unknown). */
  private long[] segmentTimesUs = {0};

  protected SegmentChunkSource(DataSource dataSource, FormatEvaluator formatEvaluator) {
    this.dataSource = dataSource;
    this.formatEvaluator = formatEvaluator;
  }

  /**
   * @param formats by falling bitrate.
   * @param segmentTimesUs each segment's start time, then the end of the last one (-1 if unknown).
   */
  protected final void setSegments(Format[] formats, long[] segmentTimesUs) {
    this.formats = formats;
    this.segmentTimesUs = segmentTimesUs;
  }

  /** The URI of the segment in the format. */
  protected abstract Uri getSegmentUri(Format format, int segment);

  @Override
  public TrackInfo getTrackInfo() {
    return new TrackInfo(formats.length == 0 ? "application/octet-stream" : formats[0].mimeType,
        segmentTimesUs[segmentTimesUs.length - 1]);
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
  public void continueBuffering(long playbackPositionUs) {}

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    int segmentCount = segmentTimesUs.length - 1;
    out.chunk = null;
    out.queueSize = queue.size();
    out.endOfStream = formats.length == 0 || segmentCount == 0;
    if (out.endOfStream) {
      return;
    }
    evaluation.queueSize = queue.size();
    formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
    out.queueSize = evaluation.queueSize;
    int segment = 0;
    if (out.queueSize > 0) {
      segment = queue.get(out.queueSize - 1).chunkIndex + 1;
    } else {
      long positionUs = seekPositionUs != -1 ? seekPositionUs : playbackPositionUs;
      while (segment + 1 < segmentCount && segmentTimesUs[segment + 1] <= positionUs) {
        segment++;
      }
    }
    out.endOfStream = segment == segmentCount;
    if (out.endOfStream) {
      return;
    }
    Format format = evaluation.format;
    MediaFormat mediaFormat = mediaFormats.get(format.id);
    if (mediaFormat == null) {
      mediaFormat = new MediaFormat(format.mimeType, format.width, format.height,
          format.numChannels, format.audioSamplingRate, segmentTimesUs[segmentCount]);
      mediaFormats.put(format.id, mediaFormat);
    }
    out.chunk = new SingleSampleMediaChunk(dataSource,
        new DataSpec(getSegmentUri(format, segment)), evaluation.trigger, format,
        segmentTimesUs[segment], segmentTimesUs[segment + 1], segment,
        segment == segmentCount - 1, mediaFormat, null);
  }

  @Override
  public void maybeThrowError() throws IOException {}

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {
    // The sample source retries.
  }
}
