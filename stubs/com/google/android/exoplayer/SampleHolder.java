/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** Holds one sample read from a source. */
public final class SampleHolder {

  public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
  public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
  public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

  public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
  public ByteBuffer data;
  public int size;
  public int flags;
  public long timeUs;
  /** The id of the chunk format the sample came from. */
  public String formatId;

  private final int bufferReplacementMode;

  public SampleHolder(int bufferReplacementMode) {
    this.bufferReplacementMode = bufferReplacementMode;
  }

  /** Replaces {@link #data} with a buffer of at least the given size; false if not allowed. */
  public boolean replaceBuffer(int capacity) {
    if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) {
      data = ByteBuffer.allocate(capacity);
      return true;
    } else if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
      data = ByteBuffer.allocateDirect(capacity);
      return true;
    }
    return false;
  }

  public boolean isEncrypted() {
    return (flags & C.SAMPLE_FLAG_ENCRYPTED) != 0;
  }

  public boolean isSyncFrame() {
    return (flags & C.SAMPLE_FLAG_SYNC) != 0;
  }

  /** Clears the data, keeping the buffer. */
  public void clearData() {
    if (data != null) {
      data.clear();
    }
  }
}
