/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** An HLS media playlist: the segments of a variant, in order. */
public final class HlsMediaPlaylist extends HlsPlaylist {

  /** One #EXTINF segment: its URL, relative to the playlist, and its length. */
  public static final class Segment {

    public final String url;
    public final long durationUs;

    public Segment(String url, long durationUs) {
      this.url = url;
      this.durationUs = durationUs;
    }
  }

  public final List<Segment> segments;

  public HlsMediaPlaylist(String baseUri, List<Segment> segments) {
    super(baseUri);
    this.segments = Collections.unmodifiableList(segments);
  }
}
