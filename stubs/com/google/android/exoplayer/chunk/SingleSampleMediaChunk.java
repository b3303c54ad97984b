/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.DataTrackOutput;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * A media chunk whose whole segment is one sync sample at its start time. The segment's bytes are
 * not parsed (so no sample carries encryption data; the DRM init data goes with the format).
 */
public final class SingleSampleMediaChunk extends BaseMediaChunk {

  private final MediaFormat mediaFormat;
  private final Map<UUID, byte[]> drmInitData;
  private volatile long bytesLoaded;

  public SingleSampleMediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger,
      Format format, long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk,
      MediaFormat mediaFormat, Map<UUID, byte[]> drmInitData) {
    super(dataSource, dataSpec, trigger, format, startTimeUs, endTimeUs, chunkIndex,
        isLastChunk);
    this.mediaFormat = mediaFormat;
    this.drmInitData = drmInitData;
  }

  @Override
  public MediaFormat getMediaFormat() {
    return mediaFormat;
  }

  @Override
  public Map<UUID, byte[]> getDrmInitData() {
    return drmInitData;
  }

  @Override
  public long bytesLoaded() {
    return bytesLoaded;
  }

  @Override
  public void load() throws IOException {
    DataTrackOutput output = getOutput();
    output.format(mediaFormat);
    try {
      // Opens the whole segment on every load, unlike ExoPlayer's SingleSampleMediaChunk, which on
      // a retry opens only the remainder after the bytes already loaded.
      dataSource.open(dataSpec);
      int read = 0;
      while (read != C.RESULT_END_OF_INPUT && !isLoadCanceled()) {
        read = output.sampleData(dataSource, Integer.MAX_VALUE, true);
        if (read > 0) {
          bytesLoaded += read;
        }
      }
    } finally {
      dataSource.close();
    }
    if (!isLoadCanceled()) {
      output.sampleMetadata(startTimeUs, C.SAMPLE_FLAG_SYNC, (int) bytesLoaded, 0, null);
    }
  }
}
