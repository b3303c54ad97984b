/*
 * Shares one MediaDrm session among the renderers through a reference count, and moves it through
 * STATE_OPENING, then STATE_OPENED or STATE_OPENED_WITH_KEYS, or STATE_ERROR. open and close only
 * change the count and state under the lock and post the real work to the looper. Every later step
 * on the looper checks the state again, so work posted before a close does nothing. The volatile
 * state lets getState and getError be read from any thread.
 */
package com.lorletix.vrmediaplayer.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A {@link DrmSessionManager} for offline licenses. When a renderer opens it, it either restores
 * the key set its listener saved, or requests a key of the type its listener asks for and hands
 * the key set id of the answer back to the listener, which saves it. MediaDrm is used on the
 * looper given at construction; the key request itself runs on a thread of its own. Listener
 * callbacks arrive on the event handler, except the two queries, which run on the looper.
 */
@TargetApi(18)
public class OfflineDrmSessionManager implements DrmSessionManager {

  public interface EventListener {
    /**
     * A requested key was provided. keySetId restores it later; it is null when the key request
     * failed or the license server's answer was refused, and empty for a streaming key.
     */
    void onDrmKeyResponse(byte[] keySetId);
    /** The MediaDrm key type (KEY_TYPE_STREAMING or KEY_TYPE_OFFLINE) to request. */
    int onDrmPostKeyRequestType();
    /** The key set id to restore, or null to request a new key. */
    byte[] onRestoreDrmSession();
    /** The session failed; it is in STATE_ERROR. */
    void onDrmSessionManagerError(Exception e);
  }

  /**
   * Also names the key request thread.
   */
  private static final String TAG = "OfflineDrmSessionManager";
  private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";
  private static final String MIME_TYPE = "video/mp4";

  private final UUID uuid;
  private final MediaDrm mediaDrm;
  private final MediaDrmCallback callback;
  private final HashMap<String, String> optionalKeyRequestParameters;
  private final Handler handler;
  private final Handler eventHandler;
  private final EventListener eventListener;

  /**
   * Counts opens minus closes; changed only in the synchronized open and close.
   */
  private int openCount;
  /**
   * Written by the caller of open and close and on the looper, and read from any thread.
   */
  private volatile int state = STATE_CLOSED;
  /**
   * Kept past the error, but getError reports it only while the state is STATE_ERROR.
   */
  private volatile Exception lastError;
  // Used on the looper only.
  private byte[] sessionId;

  /**
   * @param optionalKeyRequestParameters Passed to every key request; may be null.
   * @param securityLevel The MediaDrm "securityLevel" to set ("L1" or "L3"); empty or null keeps
   *     the device's.
   */
  public OfflineDrmSessionManager(UUID uuid, Looper looper, MediaDrmCallback callback,
      HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
      EventListener eventListener, String securityLevel) throws UnsupportedDrmException {
    this.uuid = uuid;
    this.callback = callback;
    this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    // All MediaDrm session calls and the handling of key responses run on this handler's looper.
    this.handler = new Handler(looper);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    try {
      mediaDrm = new MediaDrm(uuid);
    } catch (UnsupportedSchemeException e) {
      // A device without the scheme fails here, before any session exists.
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
    // TextUtils.isEmpty covers both null and the empty string.
    if (!TextUtils.isEmpty(securityLevel)) {
      mediaDrm.setPropertyString(SECURITY_LEVEL_PROPERTY, securityLevel);
    }
  }

  @Override
  public synchronized void open(final Map<UUID, byte[]> drmInitData) {
    // The audio and video renderers share one manager, and so one session.
    if (++openCount != 1) {
      return;
    }
    // Set before posting so getState shows the opening at once, and so a close that comes before
    // openInternal runs can stop it.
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
    // Setting CLOSED first makes pending key responses and errors on the looper drop themselves.
    state = STATE_CLOSED;
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Checked again on the looper, since an open after this close makes the state OPENING
        // again and this close is then skipped.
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
    // A close that came before this ran leaves the state CLOSED, and nothing is opened.
    if (state != STATE_OPENING) {
      return;
    }
    try {
      sessionId = mediaDrm.openSession();
      byte[] keySetId = eventListener.onRestoreDrmSession();
      if (keySetId != null) {
        Log.d(TAG, "restoring keySetId: " + Arrays.toString(keySetId));
        mediaDrm.restoreKeys(sessionId, keySetId);
        // Restored keys need no license request, so the session is ready at once.
        state = STATE_OPENED_WITH_KEYS;
        return;
      }
      // Set before the request so that onKeyResponse, which accepts answers only in STATE_OPENED,
      // will take the answer.
      state = STATE_OPENED;
      byte[] initData = drmInitData.get(uuid);
      if (initData == null) {
        // Thrown inside the try, so missing init data ends in onError with the session already
        // opened.
        throw new IllegalStateException("No DRM init data for " + uuid);
      }
      final MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, initData, MIME_TYPE,
          eventListener.onDrmPostKeyRequestType(), optionalKeyRequestParameters);
      // The blocking license request runs off the looper; both outcomes are posted back so that
      // MediaDrm is again used only there.
      new Thread(TAG + ":key") {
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
          } catch (Exception e) {
            Log.w(TAG, "key request failed", e);
            handler.post(new Runnable() {
              @Override
              public void run() {
                onKeyResponse(null);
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
    // Drops an answer that arrives after a close or an error.
    if (state != STATE_OPENED) {
      return;
    }
    byte[] keySetId = null;
    try {
      // A failed key request (a null response) or a refused license leaves the session without
      // keys; the listener hears of it as a null key set id.
      if (response != null) {
        keySetId = mediaDrm.provideKeyResponse(sessionId, response);
        state = STATE_OPENED_WITH_KEYS;
      }
    } catch (DeniedByServerException e) {
      Log.w(TAG, "key response denied", e);
    } catch (Exception e) {
      // Any other failure moves to STATE_ERROR, and the listener gets no key response.
      onError(e);
      return;
    }
    final byte[] result = keySetId;
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        eventListener.onDrmKeyResponse(result);
      }
    });
  }

  private void onError(final Exception e) {
    // Errors after the last close are not reported.
    if (state == STATE_CLOSED) {
      return;
    }
    lastError = e;
    state = STATE_ERROR;
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        eventListener.onDrmSessionManagerError(e);
      }
    });
  }
}
