/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

/** Constants shared by the player and its sources. */
public final class C {

  public static final long UNKNOWN_TIME_US = -1L;
  public static final long MATCH_LONGEST_US = -2L;
  public static final int LENGTH_UNBOUNDED = -1;
  public static final int RESULT_END_OF_INPUT = -1;

  /** Equal to MediaExtractor.SAMPLE_FLAG_SYNC. */
  public static final int SAMPLE_FLAG_SYNC = 1;
  /** Equal to MediaExtractor.SAMPLE_FLAG_ENCRYPTED. */
  public static final int SAMPLE_FLAG_ENCRYPTED = 2;
  /** Equal to MediaCodec.CRYPTO_MODE_AES_CTR. */
  public static final int CRYPTO_MODE_AES_CTR = 1;

  private C() {}
}
