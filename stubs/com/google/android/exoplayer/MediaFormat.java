/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

/** The format of the samples a source gives. */
public final class MediaFormat {

  public static final int NO_VALUE = -1;

  public final String mimeType;
  public final int width;
  public final int height;
  public final int channelCount;
  public final int sampleRate;
  public final long durationUs;

  public MediaFormat(String mimeType, int width, int height, int channelCount, int sampleRate,
      long durationUs) {
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.durationUs = durationUs;
  }

  public static MediaFormat createVideoFormat(String mimeType, int width, int height,
      long durationUs) {
    return new MediaFormat(mimeType, width, height, NO_VALUE, NO_VALUE, durationUs);
  }

  public static MediaFormat createAudioFormat(String mimeType, int channelCount, int sampleRate,
      long durationUs) {
    return new MediaFormat(mimeType, NO_VALUE, NO_VALUE, channelCount, sampleRate, durationUs);
  }

  @Override
  public String toString() {
    return "MediaFormat(" + mimeType + ", " + width + "x" + height + ", " + channelCount + "ch, "
        + sampleRate + "Hz, " + durationUs + "us)";
  }
}
