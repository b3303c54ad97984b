/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import java.io.IOException;

/** A source of media samples, read by a renderer through the reader it registers. */
public interface SampleSource {

  int NOTHING_READ = -2;
  int SAMPLE_READ = -3;
  int FORMAT_READ = -4;
  int END_OF_STREAM = -1;
  int DISCONTINUITY_READ = -5;

  /** Registers a renderer as a reader of this source. */
  SampleSourceReader register();

  /** What a renderer calls on its source. */
  interface SampleSourceReader {

    void maybeThrowError() throws IOException;

    boolean prepare(long positionUs);

    int getTrackCount();

    TrackInfo getTrackInfo(int track);

    void enable(int track, long positionUs);

    boolean continueBuffering(int track, long positionUs);

    int readData(int track, long positionUs, MediaFormatHolder formatHolder,
        SampleHolder sampleHolder, boolean onlyReadDiscontinuity);

    void seekToUs(long positionUs);

    long getBufferedPositionUs();

    void disable(int track);

    void release();
  }
}
