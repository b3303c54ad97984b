/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

/** A parsed HLS playlist: a media playlist, or the base of {@link HlsMasterPlaylist}. */
public class HlsPlaylist {

  /** The URL the playlist was loaded from; relative URIs in it resolve against it. */
  public final String baseUri;

  public HlsPlaylist(String baseUri) {
    this.baseUri = baseUri;
  }
}
