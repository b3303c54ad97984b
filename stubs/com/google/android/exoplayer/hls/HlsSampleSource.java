/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

/**
 * Source for an HLS stream, read by both the video and the audio renderer. The stand-in demuxes
 * nothing: it has one track of unknown duration, which ends at once.
 */
public final class HlsSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {}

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
    return new TrackInfo("application/x-mpegURL", C.UNKNOWN_TIME_US);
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
