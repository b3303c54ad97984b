/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A set of interchangeable representations of one stream. */
public final class AdaptationSet {

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_TEXT = 2;

  public final int type;
  public final List<Representation> representations;
  /**
   * The DRM init data (scheme UUID to pssh box) of the ContentProtection elements, or null if the
   * set has none. It may be empty when the elements give no UUID scheme with a pssh box.
   */
  public final Map<UUID, byte[]> contentProtections;

  public AdaptationSet(int type, List<Representation> representations,
      Map<UUID, byte[]> contentProtections) {
    this.type = type;
    this.representations = representations;
    this.contentProtections = contentProtections;
  }

  /**
   * This gives true even when the map is empty, unlike ExoPlayer, which tests for a non-empty
   * list.
   */
  public boolean hasContentProtection() {
    return contentProtections != null;
  }
}
