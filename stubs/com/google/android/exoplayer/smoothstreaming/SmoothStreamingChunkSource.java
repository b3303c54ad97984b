/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.util.List;

/**
 * Gives the chunks of one SmoothStreaming stream element. The stand-in loads no fragments: one
 * track of unknown duration that has no chunks.
 */
public final class SmoothStreamingChunkSource implements ChunkSource {

  public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      int streamElementIndex, int[] trackIndices, DataSource dataSource,
      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {}

  @Override
  public TrackInfo getTrackInfo() {
    return new TrackInfo("application/octet-stream", C.UNKNOWN_TIME_US);
  }

  @Override
  public MediaFormat getMediaFormat() {
    return null;
  }

  @Override
  public void enable() {}

  @Override
  public void disable(List<? extends MediaChunk> queue) {}

  @Override
  public void continueBuffering(long playbackPositionUs) {}

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    out.queueSize = queue.size();
    out.chunk = null;
    out.endOfStream = true;
  }

  @Override
  public void maybeThrowError() {}

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {}
}
