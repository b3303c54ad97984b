/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays 16-bit PCM through a platform {@link android.media.AudioTrack}. With a {@link Spatializer}
 * assigned, the PCM goes to it in blocks of {@link #BLOCK_FRAMES} frames, and the 2-channel
 * blocks it gives back are played.
 */
public final class AudioTrack {

  /** Turns multichannel PCM into 2-channel PCM, one block at a time. */
  public interface Spatializer {

    /** The input has this layout from now on; blockSize is the number of frames in a block. */
    void reconfigure(int channelCount, int sampleRate, int blockSize);

    /** Turns one block of input frames into as many 2-channel frames, filling the output. */
    void process(ByteBuffer input, ByteBuffer output);
  }

  /** Thrown when the platform track can't be set up. */
  public static final class InitializationException extends Exception {

    public InitializationException(String message) {
      super(message);
    }
  }

  /** Thrown when the platform track refuses data. */
  public static final class WriteException extends Exception {

    public final int errorCode;

    public WriteException(int errorCode) {
      super("AudioTrack write failed: " + errorCode);
      this.errorCode = errorCode;
    }
  }

  public static final int BLOCK_FRAMES = 256;

  private Spatializer spatializer;
  private android.media.AudioTrack track;
  private ByteBuffer block;
  private ByteBuffer output;
  private int channelCount;
  private int sampleRate;
  private float volume = 1f;

  public void assignSpatializer(Spatializer spatializer) {
    this.spatializer = spatializer;
  }

  /** Sets up for PCM of this layout, unless already set up for it. */
  public void configure(int channelCount, int sampleRate) throws InitializationException {
    if (track != null && channelCount == this.channelCount && sampleRate == this.sampleRate) {
      return;
    }
    release();
    int outputChannels = channelCount;
    if (spatializer != null) {
      spatializer.reconfigure(channelCount, sampleRate, BLOCK_FRAMES);
      block = ByteBuffer.allocateDirect(BLOCK_FRAMES * channelCount * 2)
          .order(ByteOrder.LITTLE_ENDIAN);
      output = ByteBuffer.allocateDirect(BLOCK_FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN);
      outputChannels = 2;
    }
    int channelMask = outputChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO
        : outputChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
        : outputChannels == 6 ? AudioFormat.CHANNEL_OUT_5POINT1
        : outputChannels == 8 ? AudioFormat.CHANNEL_OUT_7POINT1_SURROUND : 0;
    if (channelMask == 0) {
      throw new InitializationException("Unsupported channel count " + outputChannels);
    }
    int bufferSize = Math.max(BLOCK_FRAMES * outputChannels * 2, android.media.AudioTrack
        .getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT));
    try {
      track = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
          AudioFormat.ENCODING_PCM_16BIT, bufferSize, android.media.AudioTrack.MODE_STREAM);
    } catch (IllegalArgumentException e) {
      throw new InitializationException(e.getMessage());
    }
    if (track.getState() != android.media.AudioTrack.STATE_INITIALIZED) {
      release();
      throw new InitializationException("AudioTrack not initialized");
    }
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    track.setVolume(volume);
    track.play();
  }

  /** Plays the remaining bytes of the buffer. */
  public void handleBuffer(ByteBuffer pcm) throws WriteException {
    if (track == null) {
      return;
    }
    if (spatializer == null) {
      write(pcm);
      return;
    }
    while (pcm.hasRemaining()) {
      ByteBuffer part = pcm.duplicate();
      part.limit(part.position() + Math.min(block.remaining(), part.remaining()));
      block.put(part);
      pcm.position(part.position());
      if (!block.hasRemaining()) {
        processBlock();
      }
    }
  }

  /** Plays a partly filled block, padded with silence. */
  public void handleEndOfStream() throws WriteException {
    if (track != null && block != null && block.position() > 0) {
      while (block.hasRemaining()) {
        block.put((byte) 0);
      }
      processBlock();
    }
  }

  /** Drops a partly filled block. */
  public void reset() {
    if (block != null) {
      block.clear();
    }
  }

  public void setVolume(float volume) {
    this.volume = volume;
    if (track != null) {
      track.setVolume(volume);
    }
  }

  public void release() {
    if (track != null) {
      track.release();
      track = null;
    }
  }

  private void processBlock() throws WriteException {
    block.flip();
    output.clear();
    spatializer.process(block, output);
    output.clear();
    block.clear();
    write(output);
  }

  private void write(ByteBuffer data) throws WriteException {
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    int result = track.write(bytes, 0, bytes.length);
    if (result < 0) {
      throw new WriteException(result);
    }
  }
}
