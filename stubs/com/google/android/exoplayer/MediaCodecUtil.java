/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

/** Decoder queries. The stand-in has no decoders to query; only the failure type is used. */
public final class MediaCodecUtil {

  /** Thrown when the decoders can't be queried. */
  public static class DecoderQueryException extends Exception {

    public DecoderQueryException(Throwable cause) {
      super(cause);
    }
  }

  private MediaCodecUtil() {}
}
