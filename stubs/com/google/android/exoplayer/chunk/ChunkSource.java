/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.List;

/** Gives a chunk sample source the chunks it loads. */
public interface ChunkSource {

  TrackInfo getTrackInfo();

  /** The format of the track before any chunk is loaded, or null. */
  MediaFormat getMediaFormat();

  void enable();

  void disable(List<? extends MediaChunk> queue);

  void continueBuffering(long playbackPositionUs);

  /**
   * Fills out with the queue size to keep and the next chunk to load (or the end of the stream).
   *
   * @param seekPositionUs the position seeked to, or -1 if there is no pending seek.
   */
  void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out);

  void maybeThrowError() throws IOException;

  void onChunkLoadError(Chunk chunk, Exception e);
}
