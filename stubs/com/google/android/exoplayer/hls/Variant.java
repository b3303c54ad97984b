/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

/** One variant of an HLS master playlist: the URL of its media playlist, and its format. */
public final class Variant {

  public final String url;
  /** Width and height are -1 when the playlist gives no RESOLUTION. */
  public final Format format;

  public Variant(String url, Format format) {
    this.url = url;
    this.format = format;
  }
}
