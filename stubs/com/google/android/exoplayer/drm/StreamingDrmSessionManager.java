/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link DrmSessionManager} for streaming keys. Sessions are opened and keys provided on the
 * looper given at creation; the key request itself runs on a thread of its own.
 */
public class StreamingDrmSessionManager implements DrmSessionManager {

  /** Hears of failures, on the event handler. */
  public interface EventListener {
    void onDrmSessionManagerError(Exception e);
  }

  private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  private final UUID uuid;
  private final MediaDrm mediaDrm;
  private final MediaDrmCallback callback;
  private final HashMap<String, String> optionalKeyRequestParameters;
  private final Handler handler;
  private final Handler eventHandler;
  private final EventListener eventListener;

  private int openCount;
  private volatile int state = STATE_CLOSED;
  private volatile Exception lastError;
  private byte[] sessionId;

  /** A manager for Widevine; optionalKeyRequestParameters may be null. */
  public static StreamingDrmSessionManager newWidevineInstance(Looper playbackLooper,
      MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
      Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
    return new StreamingDrmSessionManager(WIDEVINE_UUID, playbackLooper, callback,
        optionalKeyRequestParameters, eventHandler, eventListener);
  }

  private StreamingDrmSessionManager(UUID uuid, Looper playbackLooper, MediaDrmCallback callback,
      HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
      EventListener eventListener) throws UnsupportedDrmException {
    this.uuid = uuid;
    this.callback = callback;
    this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    this.handler = new Handler(playbackLooper);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    try {
      mediaDrm = new MediaDrm(uuid);
    } catch (UnsupportedSchemeException e) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
  }

  public final String getPropertyString(String key) {
    return mediaDrm.getPropertyString(key);
  }

  public final void setPropertyString(String key, String value) {
    mediaDrm.setPropertyString(key, value);
  }

  @Override
  public synchronized void open(final Map<UUID, byte[]> drmInitData) {
    if (++openCount != 1) {
      return;
    }
    state = STATE_OPENING;
    handler.post(new Runnable() {
      @Override
      public void run() {
        openInternal(drmInitData);
      }
    });
  }

  @Override
  public synchronized void close() {
    if (--openCount != 0) {
      return;
    }
    state = STATE_CLOSED;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (state == STATE_CLOSED && sessionId != null) {
          mediaDrm.closeSession(sessionId);
          sessionId = null;
        }
      }
    });
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public Exception getError() {
    return state == STATE_ERROR ? lastError : null;
  }

  private void openInternal(Map<UUID, byte[]> drmInitData) {
    if (state != STATE_OPENING) {
      return;
    }
    try {
      byte[] initData = drmInitData.get(uuid);
      if (initData == null) {
        throw new IllegalStateException("No DRM init data for " + uuid);
      }
      // A device that needs provisioning fails here and goes to onError, because
      // executeProvisionRequest is never called; ExoPlayer's manager runs the provision request
      // and then retries the open.
      sessionId = mediaDrm.openSession();
      // No MediaCrypto is made for the session, while ExoPlayer creates one here for the decoders.
      state = STATE_OPENED;
      final MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, initData, "video/mp4",
          MediaDrm.KEY_TYPE_STREAMING, optionalKeyRequestParameters);
      new Thread("StreamingDrmSessionManager:key") {
        @Override
        public void run() {
          try {
            final byte[] response = callback.executeKeyRequest(uuid, request);
            handler.post(new Runnable() {
              @Override
              public void run() {
                onKeyResponse(response);
              }
            });
          } catch (final Exception e) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                onError(e);
              }
            });
          }
        }
      }.start();
    } catch (Exception e) {
      onError(e);
    }
  }

  private void onKeyResponse(byte[] response) {
    if (state != STATE_OPENED) {
      return;
    }
    try {
      mediaDrm.provideKeyResponse(sessionId, response);
      state = STATE_OPENED_WITH_KEYS;
    } catch (Exception e) {
      onError(e);
    }
  }

  private void onError(final Exception e) {
    if (state == STATE_CLOSED) {
      return;
    }
    lastError = e;
    state = STATE_ERROR;
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onDrmSessionManagerError(e);
        }
      });
    }
  }
}
