/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** An HLS master playlist: the variants of a stream. */
public final class HlsMasterPlaylist extends HlsPlaylist {

  public final List<Variant> variants;

  public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
    super(baseUri);
    this.variants = Collections.unmodifiableList(variants);
  }
}
