/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * Audio renderer: plays samples of type audio/raw (16-bit PCM) through its {@link AudioTrack}, and
 * drops others (nothing is decoded).
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

  /** Told on the event handler. */
  public interface EventListener {

    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
        long initializationDurationMs);

    void onDecoderInitializationError(DecoderInitializationException e);

    void onCryptoError(MediaCodec.CryptoException e);

    void onAudioTrackInitializationError(AudioTrack.InitializationException e);

    void onAudioTrackWriteError(AudioTrack.WriteException e);
  }

  /** Message type whose payload is the Float volume. */
  public static final int MSG_SET_VOLUME = 1;

  protected final AudioTrack audioTrack = new AudioTrack();

  /**
   * Only AudioTrack errors ever reach this listener in the stub; ExoPlayer's audio renderer also
   * tells it of decoder initialization, decoder initialization failures and crypto errors.
   */
  private final EventListener eventListener;
  private boolean pcm;

  public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
    super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler);
    this.eventListener = eventListener;
  }

  @Override
  void onFormat(MediaFormat format) throws ExoPlaybackException {
    pcm = "audio/raw".equals(format.mimeType);
    if (pcm) {
      try {
        audioTrack.configure(format.channelCount, format.sampleRate);
      } catch (AudioTrack.InitializationException e) {
        if (eventHandler != null && eventListener != null) {
          eventHandler.post(() -> eventListener.onAudioTrackInitializationError(e));
        }
        throw new ExoPlaybackException(e);
      }
    }
  }

  @Override
  void onSample(SampleHolder sample, long positionUs) throws ExoPlaybackException {
    if (pcm) {
      ByteBuffer data = sample.data.duplicate();
      data.position(0).limit(sample.size);
      try {
        audioTrack.handleBuffer(data);
      } catch (AudioTrack.WriteException e) {
        throw writeError(e);
      }
    }
  }

  @Override
  void onEnded() throws ExoPlaybackException {
    try {
      audioTrack.handleEndOfStream();
    } catch (AudioTrack.WriteException e) {
      throw writeError(e);
    }
  }

  private ExoPlaybackException writeError(AudioTrack.WriteException e) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onAudioTrackWriteError(e));
    }
    return new ExoPlaybackException(e);
  }

  @Override
  void handleMessage(int messageType, Object message) {
    if (messageType == MSG_SET_VOLUME) {
      audioTrack.setVolume((Float) message);
    }
  }

  @Override
  void onSeek() {
    audioTrack.reset();
  }

  @Override
  void onReleased() {
    audioTrack.release();
  }
}
