/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.os.Looper;

/**
 * Plays media through renderers, driven on a playback thread of its own. Positions and durations
 * are in ms; -1 means unknown.
 */
public interface ExoPlayer {

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  /** Makes players. */
  final class Factory {

    private Factory() {}

    /**
     * @param minBufferMs media that must be buffered before playback starts.
     * @param minRebufferMs media that must be buffered before playback resumes after a stall.
     */
    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      // rendererCount is ignored in this stub; ExoPlayer's factory passes it on to the player,
      // which sizes its per-renderer track state by it.
      return new ExoPlayerImpl(minBufferMs, minRebufferMs);
    }
  }

  /** Told on the thread that made the player. */
  interface Listener {

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayWhenReadyCommitted();

    /** The player is stopped (STATE_IDLE) after an error. */
    void onPlayerError(ExoPlaybackException error);
  }

  Looper getPlaybackLooper();

  void addListener(Listener listener);

  int getPlaybackState();

  void prepare(MediaCodecTrackRenderer... renderers);

  /** Delivers a message to the renderer on the playback thread. */
  void sendMessage(MediaCodecTrackRenderer target, int messageType, Object message);

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  /** Seeks; a negative position (live streams) goes to the newest media the sources hold. */
  void seekTo(long positionMs);

  /** Stops playback and releases the renderers; the player may be prepared again. */
  void stop();

  /** Stops, and ends the playback thread. */
  void release();

  long getDuration();

  long getCurrentPosition();

  long getBufferedPosition();

  /** Buffered position as a percentage of the duration, 0 when either is unknown. */
  int getBufferedPercentage();
}
