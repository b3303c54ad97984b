/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.drm;

/** Thrown when the requested DRM scheme can't be used on this device. */
public final class UnsupportedDrmException extends Exception {

  /** The device has no MediaDrm for the scheme. */
  public static final int REASON_UNSUPPORTED_SCHEME = 1;

  /**
   * The reason only goes into the message, while ExoPlayer keeps it in a public reason field.
   */
  public UnsupportedDrmException(int reason) {
    super("Unsupported DRM, reason " + reason);
  }
}
