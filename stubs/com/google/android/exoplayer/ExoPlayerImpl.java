/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/** The player that {@link ExoPlayer.Factory} makes: a playback thread that drives the renderers. */
final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {

  private static final int MSG_PREPARE = 1;
  private static final int MSG_WORK = 2;
  private static final int MSG_PLAY_WHEN_READY = 3;
  private static final int MSG_SEEK = 4;
  private static final int MSG_STOP = 5;
  private static final int MSG_RELEASE = 6;
  private static final int MSG_CUSTOM = 7;
  private static final int WORK_INTERVAL_MS = 10;
  private static final MediaCodecTrackRenderer[] NO_RENDERERS = new MediaCodecTrackRenderer[0];

  private final long minBufferUs;
  private final long minRebufferUs;
  private final HandlerThread thread;
  private final Handler handler;
  private final Handler eventHandler;
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

  // The thread that made the player.
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private volatile boolean released;

  // Written by the playback thread, read by any.
  private volatile long positionUs;
  private volatile long bufferedPositionUs = C.UNKNOWN_TIME_US;
  private volatile long durationUs = C.UNKNOWN_TIME_US;

  // The playback thread.
  private MediaCodecTrackRenderer[] renderers = NO_RENDERERS;
  private int state = STATE_IDLE;
  private boolean playing;
  private boolean rebuffering;
  private boolean clockRunning;
  private long clockBaseUs;
  private long clockBaseMs;

  ExoPlayerImpl(int minBufferMs, int minRebufferMs) {
    minBufferUs = minBufferMs * 1000L;
    minRebufferUs = minRebufferMs * 1000L;
    Looper looper = Looper.myLooper();
    eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    thread = new HandlerThread("ExoPlayer:Playback");
    thread.start();
    handler = new Handler(thread.getLooper(), this);
  }

  @Override
  public Looper getPlaybackLooper() {
    return thread.getLooper();
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void prepare(MediaCodecTrackRenderer... renderers) {
    handler.obtainMessage(MSG_PREPARE, renderers.clone()).sendToTarget();
  }

  @Override
  public void sendMessage(MediaCodecTrackRenderer target, int messageType, Object message) {
    handler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message})
        .sendToTarget();
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      handler.obtainMessage(MSG_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
      postEvent(() -> {
        for (Listener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
      });
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    if (positionMs >= 0) {
      positionUs = positionMs * 1000;
    }
    handler.obtainMessage(MSG_SEEK, positionMs).sendToTarget();
  }

  @Override
  public void stop() {
    handler.sendEmptyMessage(MSG_STOP);
  }

  @Override
  public void release() {
    released = true;
    handler.sendEmptyMessage(MSG_RELEASE);
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public long getDuration() {
    long us = durationUs;
    return us < 0 ? C.UNKNOWN_TIME_US : us / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return positionUs / 1000;
  }

  @Override
  public long getBufferedPosition() {
    long us = bufferedPositionUs;
    return us < 0 ? C.UNKNOWN_TIME_US : us / 1000;
  }

  @Override
  public int getBufferedPercentage() {
    long buffered = bufferedPositionUs;
    long duration = durationUs;
    if (buffered < 0 || duration < 0) {
      return 0;
    }
    return duration == 0 ? 100 : (int) Math.min(100, buffered * 100 / duration);
  }

  // Playback thread.

  @Override
  public boolean handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case MSG_PREPARE:
          releaseRenderers();
          renderers = (MediaCodecTrackRenderer[]) msg.obj;
          rebuffering = false;
          setState(STATE_PREPARING);
          doSomeWork();
          break;
        case MSG_WORK:
          doSomeWork();
          break;
        case MSG_PLAY_WHEN_READY:
          playing = msg.arg1 == 1;
          updateClock();
          postEvent(() -> {
            for (Listener listener : listeners) {
              listener.onPlayWhenReadyCommitted();
            }
          });
          break;
        case MSG_SEEK:
          seek((Long) msg.obj);
          break;
        case MSG_STOP:
          releaseRenderers();
          break;
        case MSG_RELEASE:
          thread.quit();
          releaseRenderers();
          break;
        case MSG_CUSTOM:
          Object[] targetAndMessage = (Object[]) msg.obj;
          ((MediaCodecTrackRenderer) targetAndMessage[0]).handleMessage(msg.arg1,
              targetAndMessage[1]);
          break;
        default:
          return false;
      }
    } catch (ExoPlaybackException e) {
      onError(e);
    } catch (RuntimeException e) {
      onError(new ExoPlaybackException(e));
    }
    return true;
  }

  private void doSomeWork() throws ExoPlaybackException {
    handler.removeMessages(MSG_WORK);
    if (state == STATE_PREPARING) {
      for (MediaCodecTrackRenderer renderer : renderers) {
        if (!renderer.prepare(positionUs)) {
          handler.sendEmptyMessageDelayed(MSG_WORK, WORK_INTERVAL_MS);
          return;
        }
      }
      long duration = 0;
      for (MediaCodecTrackRenderer renderer : renderers) {
        renderer.enable(positionUs);
        long rendererDurationUs = renderer.getDurationUs();
        duration = rendererDurationUs < 0 || duration < 0 ? C.UNKNOWN_TIME_US
            : Math.max(duration, rendererDurationUs);
      }
      durationUs = duration;
      setState(STATE_BUFFERING);
    }
    if (state != STATE_BUFFERING && state != STATE_READY) {
      return;
    }
    if (clockRunning) {
      // The position here always follows elapsed real time, unlike ExoPlayer, where a renderer
      // that is a media clock, such as the audio renderer, supplies the position.
      positionUs = clockBaseUs + (SystemClock.elapsedRealtime() - clockBaseMs) * 1000;
    }
    boolean allEnded = true;
    boolean allReady = true;
    for (MediaCodecTrackRenderer renderer : renderers) {
      renderer.doSomeWork(positionUs);
      allEnded &= renderer.isEnded();
      allReady &= renderer.isReady();
    }
    bufferedPositionUs = bufferedPositionUs();
    if (allEnded) {
      setState(STATE_ENDED);
      return;
    }
    if (state == STATE_BUFFERING && allReady && haveSufficientBuffer()) {
      setState(STATE_READY);
    } else if (state == STATE_READY && !allReady) {
      rebuffering = true;
      setState(STATE_BUFFERING);
    }
    // This stub polls every 10 ms whenever it is buffering or ready, even while paused; ExoPlayer
    // polls that often only while buffering or playing, and waits about a second between passes
    // when paused in the ready state.
    handler.sendEmptyMessageDelayed(MSG_WORK, WORK_INTERVAL_MS);
  }

  /** The least position that every playing source has buffered to, or -1 if any can't say. */
  private long bufferedPositionUs() {
    long buffered = Long.MAX_VALUE;
    for (MediaCodecTrackRenderer renderer : renderers) {
      if (!renderer.isEnded()) {
        long rendererBufferedUs = renderer.getBufferedPositionUs();
        if (rendererBufferedUs < 0) {
          return C.UNKNOWN_TIME_US;
        }
        buffered = Math.min(buffered, rendererBufferedUs);
      }
    }
    return buffered != Long.MAX_VALUE ? buffered : durationUs >= 0 ? durationUs : positionUs;
  }

  private boolean haveSufficientBuffer() {
    long minUs = rebuffering ? minRebufferUs : minBufferUs;
    long buffered = bufferedPositionUs;
    return minUs <= 0 || buffered < 0 || buffered - positionUs >= minUs
        || (durationUs >= 0 && buffered >= durationUs);
  }

  private void seek(long positionMs) {
    long bufferedUs = bufferedPositionUs;
    long targetUs = positionMs >= 0 ? positionMs * 1000 : bufferedUs >= 0 ? bufferedUs : positionUs;
    clockRunning = false;
    positionUs = targetUs;
    if (state == STATE_IDLE || state == STATE_PREPARING) {
      return;
    }
    for (MediaCodecTrackRenderer renderer : renderers) {
      renderer.seekTo(targetUs);
    }
    rebuffering = false;
    setState(STATE_BUFFERING);
    updateClock();
    handler.sendEmptyMessage(MSG_WORK);
  }

  private void onError(ExoPlaybackException e) {
    postEvent(() -> {
      for (Listener listener : listeners) {
        listener.onPlayerError(e);
      }
    });
    releaseRenderers();
  }

  private void releaseRenderers() {
    handler.removeMessages(MSG_WORK);
    MediaCodecTrackRenderer[] old = renderers;
    renderers = NO_RENDERERS;
    for (MediaCodecTrackRenderer renderer : old) {
      renderer.release();
    }
    bufferedPositionUs = C.UNKNOWN_TIME_US;
    durationUs = C.UNKNOWN_TIME_US;
    setState(STATE_IDLE);
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      updateClock();
      postEvent(() -> {
        playbackState = newState;
        for (Listener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, newState);
        }
      });
    }
  }

  /** Runs the position clock while playing in STATE_READY. */
  private void updateClock() {
    boolean run = playing && state == STATE_READY;
    if (run != clockRunning) {
      long nowMs = SystemClock.elapsedRealtime();
      if (clockRunning) {
        positionUs = clockBaseUs + (nowMs - clockBaseMs) * 1000;
      }
      clockRunning = run;
      clockBaseUs = positionUs;
      clockBaseMs = nowMs;
    }
  }

  /** Runs an event on the thread that made the player, unless the player is released by then. */
  private void postEvent(Runnable event) {
    eventHandler.post(() -> {
      if (!released) {
        event.run();
      }
    });
  }
}
