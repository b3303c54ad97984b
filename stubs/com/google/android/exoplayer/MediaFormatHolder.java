/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import java.util.Map;
import java.util.UUID;

/** Holds a format read from a source, and the DRM init data (scheme to data) that goes with it. */
public final class MediaFormatHolder {

  public MediaFormat format;
  public Map<UUID, byte[]> drmInitData;
}
