/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Video renderer: tells its listener the video size and the format id of the samples it releases.
 * Nothing is decoded or drawn, but a sample released to a surface made from a
 * {@link SurfaceTexture} signals a new frame on that texture (through Robolectric's shadow of the
 * surface), as a decoder drawing to it would.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  /** Told on the event handler. */
  public interface EventListener {

    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
        long initializationDurationMs);

    void onDecoderInitializationError(DecoderInitializationException e);

    void onCryptoError(MediaCodec.CryptoException e);

    void onDrawnToSurface(Surface surface);

    void onDroppedFrames(int count, long elapsed);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    /** The format id of the released samples changed; releaseTimeNs is on System.nanoTime(). */
    void onBufferFormatIdChanged(String formatId, long releaseTimeNs);
  }

  /** Message type whose payload is the {@link Surface} to render to. */
  public static final int MSG_SET_SURFACE = 1;

  private final EventListener eventListener;
  private Surface surface;
  private int width = MediaFormat.NO_VALUE;
  private int height = MediaFormat.NO_VALUE;
  private String formatId;

  /**
   * The scaling mode, joining time, frame timing and dropped-frame count only matter to
   * decoding and drawing, which the stand-in doesn't do.
   */
  public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, int videoScalingMode, long joiningTimeMs,
      Object frameTiming, Handler eventHandler, EventListener eventListener,
      int droppedFrameCountToNotify) {
    super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler);
    this.eventListener = eventListener;
  }

  public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
      long joiningTimeMs, Handler eventHandler, EventListener eventListener,
      int droppedFrameCountToNotify) {
    this(source, null, true, videoScalingMode, joiningTimeMs, null, eventHandler, eventListener,
        droppedFrameCountToNotify);
  }

  @Override
  void onFormat(MediaFormat format) {
    if (format.width > 0 && format.height > 0
        && (format.width != width || format.height != height)) {
      width = format.width;
      height = format.height;
      int w = width;
      int h = height;
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(() -> eventListener.onVideoSizeChanged(w, h, 1f));
      }
    }
  }

  @Override
  void onSample(SampleHolder sample, long positionUs) {
    String id = sample.formatId;
    if (id != null && !id.equals(formatId)) {
      formatId = id;
      long releaseTimeNs = System.nanoTime() + (sample.timeUs - positionUs) * 1000;
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(() -> eventListener.onBufferFormatIdChanged(id, releaseTimeNs));
      }
    }
    SurfaceTexture texture = surface == null ? null
        : ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
    if (texture != null) {
      try {
        // What the texture's native side calls when a frame is queued to it.
        Method postEvent =
            SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        postEvent.setAccessible(true);
        postEvent.invoke(null, new WeakReference<>(texture));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  void handleMessage(int messageType, Object message) {
    if (messageType == MSG_SET_SURFACE) {
      surface = (Surface) message;
    }
  }

  @Override
  void onReleased() {
    width = height = MediaFormat.NO_VALUE;
    formatId = null;
  }
}
