/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

/** Thrown when a non-recoverable playback failure occurs. */
public final class ExoPlaybackException extends Exception {

  public ExoPlaybackException(String message) {
    super(message);
  }

  public ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
