/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.drm;

import java.util.Map;
import java.util.UUID;

/** Manages a DRM session for a renderer. */
public interface DrmSessionManager {

  int STATE_ERROR = 0;
  int STATE_CLOSED = 1;
  int STATE_OPENING = 2;
  int STATE_OPENED = 3;
  int STATE_OPENED_WITH_KEYS = 4;

  /** Opens a session for the DRM init data (scheme to data) of the content. */
  void open(Map<UUID, byte[]> drmInitData);

  void close();

  int getState();

  /** The error that put the session into {@link #STATE_ERROR}, or null. */
  Exception getError();
}
