/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * Source for a plain media file. The stand-in parses no container: it has one track of unknown
 * duration, which ends at once.
 */
public class ExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  private final String mimeType;

  public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
      int requestedBufferSize, Extractor... extractors) {
    this("application/octet-stream");
  }

  /** For the other plain sources of the stand-in, which differ only in their MIME type. */
  protected ExtractorSampleSource(String mimeType) {
    this.mimeType = mimeType;
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public void maybeThrowError() {}

  @Override
  public boolean prepare(long positionUs) {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo(mimeType, C.UNKNOWN_TIME_US);
  }

  @Override
  public void enable(int track, long positionUs) {}

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    return END_OF_STREAM;
  }

  @Override
  public void seekToUs(long positionUs) {}

  @Override
  public long getBufferedPositionUs() {
    return C.UNKNOWN_TIME_US;
  }

  @Override
  public void disable(int track) {}

  @Override
  public void release() {}
}
