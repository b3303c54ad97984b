/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashSegmentIndex;

/** One encoding of a stream: its format, its segments and where its initialization data is. */
public final class Representation {

  public final Format format;

  private final String contentId;
  private final RangedUri initializationUri;
  private final RangedUri indexUri;
  private final DashSegmentIndex index;

  public Representation(String contentId, Format format, RangedUri initializationUri,
      RangedUri indexUri, DashSegmentIndex index) {
    this.contentId = contentId;
    this.format = format;
    this.initializationUri = initializationUri;
    this.indexUri = indexUri;
    this.index = index;
  }

  /** The initialization segment, or null if there is none. */
  public RangedUri getInitializationUri() {
    return initializationUri;
  }

  /** The index segment (SegmentBase indexRange), or null if there is none. */
  public RangedUri getIndexUri() {
    return indexUri;
  }

  public DashSegmentIndex getIndex() {
    return index;
  }

  /** A key naming this representation's data in a cache. */
  public String getCacheKey() {
    // No revision id goes into this key, unlike ExoPlayer, whose default key is
    // contentId.formatId.revisionId.
    return contentId + "." + format.id;
  }
}
