/*
 * Acts as both the SampleSource and its reader, making each sample on demand from the formula in
 * pcm, so a test can rebuild its expected output with the same method. play drives an ExoPlayer
 * under Robolectric by idling its loopers until a condition holds.
 */
package com.google.android.exoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A movie whose one track is 16-bit PCM (audio/raw) at 48 kHz, in samples of 256 frames; sample
 * {@code c} of frame {@code f} is {@code f * 16 + c}. Also plays renderers through a player.
 */
final class PcmMovie implements SampleSource, SampleSource.SampleSourceReader {

  static final int RATE = 48000;
  static final int FRAMES = 256;

  final int channels;
  final int sampleCount;
  /** Thrown by maybeThrowError when set. */
  IOException error;
  private boolean formatRead;
  private int next;

  PcmMovie(int channels, int sampleCount) {
    this.channels = channels;
    this.sampleCount = sampleCount;
  }

  long durationUs() {
    // For example, 2 samples give 2 * 256 * 1000000 / 48000 = 10666 microseconds after integer
    // division.
    return sampleCount * FRAMES * 1000000L / RATE;
  }

  /** Little-endian PCM of the first frames of the movie, as the given number of channels. */
  static byte[] pcm(int channels, int frames) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int f = 0; f < frames; f++) {
      for (int c = 0; c < channels; c++) {
        // ByteArrayOutputStream.write keeps the low 8 bits, so this writes the low byte and then
        // the high byte; f 1, c 2 gives 18 as 0x12, 0x00.
        out.write(f * 16 + c);
        out.write((f * 16 + c) >> 8);
      }
    }
    return out.toByteArray();
  }

  /** Prepares and plays the renderers, advancing the clock until done() (at most 5 s). */
  static void play(ExoPlayer.Listener listener, BooleanSupplier done,
      MediaCodecTrackRenderer... renderers) {
    ExoPlayer player = ExoPlayer.Factory.newInstance(renderers.length, 0, 0);
    player.addListener(listener);
    player.prepare(renderers);
    player.setPlayWhenReady(true);
    // 500 rounds of 10 ms bound the run at 5 s of clock time.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      // Runs pending playback-thread work, then moves the main looper's clock on by 10 ms.
      shadowOf(player.getPlaybackLooper()).idle();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    player.release();
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public void maybeThrowError() throws IOException {
    if (error != null) {
      throw error;
    }
  }

  @Override
  public boolean prepare(long positionUs) {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo("audio/raw", durationUs());
  }

  @Override
  public void enable(int track, long positionUs) {
    seekToUs(positionUs);
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    // Every sample is made on demand, so buffering is never waited for.
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    if (!formatRead) {
      formatHolder.format = MediaFormat.createAudioFormat("audio/raw", channels, RATE,
          durationUs());
      formatRead = true;
      return FORMAT_READ;
    }
    if (next == sampleCount) {
      return END_OF_STREAM;
    }
    // Builds the PCM up to the end of sample next and copies its last FRAMES frames; for 6
    // channels and next 1, all is 6144 bytes and the copy starts at 3072.
    byte[] all = pcm(channels, (next + 1) * FRAMES);
    sampleHolder.size = FRAMES * channels * 2;
    if (sampleHolder.data == null || sampleHolder.data.capacity() < sampleHolder.size) {
      sampleHolder.replaceBuffer(sampleHolder.size);
    }
    sampleHolder.data.put(all, all.length - sampleHolder.size, sampleHolder.size);
    // next 1 gives 256 * 1000000 / 48000 = 5333 microseconds.
    sampleHolder.timeUs = next * FRAMES * 1000000L / RATE;
    sampleHolder.flags = C.SAMPLE_FLAG_SYNC;
    next++;
    return SAMPLE_READ;
  }

  @Override
  public void seekToUs(long positionUs) {
    // Turns the timestamp back into a sample index, truncating; 16000 microseconds gives 768
    // frames, so sample 3.
    next = (int) (positionUs * RATE / 1000000L / FRAMES);
    // The format is sent again after each seek or enable.
    formatRead = false;
  }

  @Override
  public long getBufferedPositionUs() {
    return durationUs();
  }

  @Override
  public void disable(int track) {}

  @Override
  public void release() {}
}
