/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Source for an HLS stream, read by both the video and the audio renderer. The stand-in demuxes
 * nothing: it has one track of unknown duration, which ends at once.
 */
public final class HlsSampleSource extends ExtractorSampleSource {

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {
    super("application/x-mpegURL");
  }
}
