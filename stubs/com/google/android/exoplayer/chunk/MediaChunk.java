/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

/** A chunk of media samples spanning a time range. */
public abstract class MediaChunk extends Chunk {

  public final long startTimeUs;
  public final long endTimeUs;
  /** The index of the segment the chunk holds, counting the shift of its representation. */
  public final int chunkIndex;
  public final boolean isLastChunk;

  public MediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
      long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk) {
    super(dataSource, dataSpec, TYPE_MEDIA, trigger, format);
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
    this.chunkIndex = chunkIndex;
    this.isLastChunk = isLastChunk;
  }
}
