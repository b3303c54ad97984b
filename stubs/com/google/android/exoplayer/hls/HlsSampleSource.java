/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Source for an HLS stream, read by both the video and the audio renderer. The stand-in demuxes
 * nothing: as for a plain file, the video renderer gets the stream as one track, each segment of
 * the chosen variant one sync sample, and the audio renderer an empty track. It is prepared once
 * the variant's media playlist is read.
 */
public final class HlsSampleSource extends ExtractorSampleSource {

  private final HlsChunkSource chunkSource;

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {
    super(chunkSource, loadControl, bufferSizeContribution, 3);
    this.chunkSource = chunkSource;
  }

  @Override
  public boolean prepare(long positionUs) {
    // positionUs is ignored here, while the library's source starts loading from it.
    return chunkSource.prepare();
  }
}
