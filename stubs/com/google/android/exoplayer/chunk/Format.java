/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

/** The format of the media in a chunk: one representation of a stream. */
public class Format {

  /** An id that tells the format apart from the others of its stream. */
  public final String id;
  public final String mimeType;
  /** -1 where unknown. */
  public final int width;
  public final int height;
  public final int numChannels;
  public final int audioSamplingRate;
  /** The average bandwidth in bits per second. */
  public final int bitrate;

  public Format(String id, String mimeType, int width, int height, int numChannels,
      int audioSamplingRate, int bitrate) {
    this.id = id;
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.numChannels = numChannels;
    this.audioSamplingRate = audioSamplingRate;
    this.bitrate = bitrate;
  }

  /**
   * Unlike ExoPlayer's Format, whose equals and hashCode go by id alone, this stub keeps Object
   * identity.
   */
  @Override
  public String toString() {
    return "Format(" + id + ", " + mimeType + ", " + width + "x" + height + ", " + bitrate + ")";
  }
}
