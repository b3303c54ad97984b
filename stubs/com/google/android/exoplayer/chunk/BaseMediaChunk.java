/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.DataTrackOutput;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.util.Map;
import java.util.UUID;

/** A {@link MediaChunk} that writes its samples to a {@link DataTrackOutput}. */
public abstract class BaseMediaChunk extends MediaChunk {

  private DataTrackOutput output;

  public BaseMediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
      long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk) {
    super(dataSource, dataSpec, trigger, format, startTimeUs, endTimeUs, chunkIndex, isLastChunk);
  }

  /** Sets where {@link #load()} writes the samples; called before the load. */
  public void init(DataTrackOutput output) {
    this.output = output;
  }

  protected final DataTrackOutput getOutput() {
    return output;
  }

  /** The format of the samples, or null if not known before the load. */
  public abstract MediaFormat getMediaFormat();

  /** The DRM init data (scheme to data) of the samples, or null. */
  public abstract Map<UUID, byte[]> getDrmInitData();
}
