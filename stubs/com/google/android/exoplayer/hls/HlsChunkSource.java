/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

/** Gives an {@link HlsSampleSource} its media. The stand-in loads none. */
public final class HlsChunkSource {

  /** Switches variants at a keyframe, splicing the new variant's samples in. */
  public static final int ADAPTIVE_MODE_SPLICE = 1;

  /** The last argument is only ever null. */
  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      BandwidthMeter bandwidthMeter, int[] allowedVariants, int adaptiveMode, Object unused) {}
}
