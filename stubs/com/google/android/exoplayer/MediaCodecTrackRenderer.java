/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;

/**
 * Renders track 0 of a {@link SampleSource}, driven by the player on its playback thread. Each
 * sample is handed on when the playback position reaches it; nothing is decoded.
 */
public abstract class MediaCodecTrackRenderer {

  /** Thrown when a decoder can't be set up. */
  public static class DecoderInitializationException extends Exception {

    public DecoderInitializationException(String message) {
      super(message);
    }
  }

  /** Where events for the listener of the subclass go; may be null. */
  final Handler eventHandler;

  private final SampleSource source;
  private final DrmSessionManager drmSessionManager;
  private final boolean playClearSamplesWithoutKeys;
  private final MediaFormatHolder formatHolder = new MediaFormatHolder();
  private final SampleHolder sampleHolder =
      new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
  private SampleSource.SampleSourceReader reader;
  private boolean enabled;
  private boolean drmOpened;
  private boolean sourceReady;
  private boolean samplePending;
  private boolean waitingForKeys;
  private boolean ended;

  MediaCodecTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler) {
    this.source = source;
    this.drmSessionManager = drmSessionManager;
    this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
    this.eventHandler = eventHandler;
  }

  /** A new format was read. */
  abstract void onFormat(MediaFormat format) throws ExoPlaybackException;

  /** The playback position reached a sample; its data is [0, size) of sample.data. */
  abstract void onSample(SampleHolder sample, long positionUs) throws ExoPlaybackException;

  /** A message sent through {@link ExoPlayer#sendMessage}. */
  abstract void handleMessage(int messageType, Object message);

  /** The source is at its end. */
  void onEnded() throws ExoPlaybackException {}

  /** Playback jumped. */
  void onSeek() {}

  void onReleased() {}

  // Called by the player on its playback thread.

  /** Registers with the source on the first call; true once the source is prepared. */
  final boolean prepare(long positionUs) throws ExoPlaybackException {
    if (reader == null) {
      // A stream that is not demuxed goes to the video renderer.
      reader = source instanceof ExtractorSampleSource
          ? ((ExtractorSampleSource) source).register(this instanceof MediaCodecVideoTrackRenderer)
          : source.register();
    }
    if (reader.prepare(positionUs)) {
      return true;
    }
    maybeThrowError();
    return false;
  }

  /** Enables track 0; a source without tracks leaves the renderer ended. */
  final void enable(long positionUs) {
    enabled = reader.getTrackCount() > 0;
    if (enabled) {
      reader.enable(0, positionUs);
    }
    ended = !enabled;
  }

  /** The duration of the enabled track, -1 if unknown, 0 without a track. */
  final long getDurationUs() {
    return enabled ? reader.getTrackInfo(0).durationUs : 0;
  }

  final long getBufferedPositionUs() {
    return reader.getBufferedPositionUs();
  }

  final boolean isEnded() {
    return ended;
  }

  /** True when the renderer can go on at the position of the last {@link #doSomeWork}. */
  final boolean isReady() {
    return !waitingForKeys && (ended || samplePending || sourceReady);
  }

  private void maybeThrowError() throws ExoPlaybackException {
    try {
      reader.maybeThrowError();
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
  }

  /** Reads what the source has, and hands on the samples that the position has reached. */
  final void doSomeWork(long positionUs) throws ExoPlaybackException {
    if (!enabled) {
      return;
    }
    maybeThrowError();
    sourceReady = reader.continueBuffering(0, positionUs);
    while (!ended) {
      if (!samplePending) {
        sampleHolder.clearData();
        int result = reader.readData(0, positionUs, formatHolder, sampleHolder, false);
        if (result == SampleSource.FORMAT_READ) {
          if (drmSessionManager != null && formatHolder.drmInitData != null && !drmOpened) {
            drmSessionManager.open(formatHolder.drmInitData);
            drmOpened = true;
          }
          onFormat(formatHolder.format);
          continue;
        } else if (result == SampleSource.END_OF_STREAM) {
          ended = true;
          onEnded();
          return;
        } else if (result == SampleSource.DISCONTINUITY_READ) {
          continue;
        } else if (result != SampleSource.SAMPLE_READ) {
          return;
        }
        samplePending = true;
      }
      waitingForKeys = !haveKeysFor(sampleHolder);
      if (waitingForKeys || sampleHolder.timeUs > positionUs) {
        return;
      }
      samplePending = false;
      onSample(sampleHolder, positionUs);
    }
  }

  /** Whether the sample may be released: protected samples wait for the session's keys. */
  private boolean haveKeysFor(SampleHolder sample) throws ExoPlaybackException {
    if (!drmOpened) {
      return true;
    }
    int state = drmSessionManager.getState();
    if (state == DrmSessionManager.STATE_ERROR) {
      throw new ExoPlaybackException(drmSessionManager.getError());
    }
    return state == DrmSessionManager.STATE_OPENED_WITH_KEYS
        || (playClearSamplesWithoutKeys && !sample.isEncrypted());
  }

  final void seekTo(long positionUs) {
    if (!enabled) {
      return;
    }
    reader.seekToUs(positionUs);
    samplePending = waitingForKeys = false;
    ended = false;
    onSeek();
  }

  /** Releases the reader and the DRM session; the renderer may be prepared again. */
  final void release() {
    if (reader != null) {
      if (enabled) {
        reader.disable(0);
      }
      reader.release();
    }
    if (drmOpened) {
      drmSessionManager.close();
    }
    reader = null;
    enabled = drmOpened = sourceReady = samplePending = waitingForKeys = ended = false;
    onReleased();
  }
}
