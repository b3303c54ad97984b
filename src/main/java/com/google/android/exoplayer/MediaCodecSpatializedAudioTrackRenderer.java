package com.google.android.exoplayer;

import android.annotation.TargetApi;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * {@link MediaCodecAudioTrackRenderer} variant that uses spatialization of the audio signal.
 */
@TargetApi(16)
public class MediaCodecSpatializedAudioTrackRenderer extends MediaCodecAudioTrackRenderer {

  /**
   * @param source The upstream source from which the renderer obtains samples.
   *     <p>
   *     Note: Don't use this constructor with secure streams as it doesn't support DRM. If you
   *     use secure streams you must pass an {@link DrmSessionManager} to the constructor.
   */
  public MediaCodecSpatializedAudioTrackRenderer(SampleSource source, AudioTrack.Spatializer spatializer) {
    // No DRM session manager is passed, so the true flag for playing clear samples has no effect,
    // and no events are delivered.
    this(source, null, true, spatializer);
  }

  /**
   * @param source The upstream source from which the renderer obtains samples.
   * @param drmSessionManager For use with encrypted media. May be null if support for encrypted
   *     media is not required.
   * @param playClearSamplesWithoutKeys Encrypted media may contain clear (un-encrypted) regions.
   *     For example a media file may start with a short clear region so as to allow playback to
   *     begin in parallel with key acquisision. This parameter specifies whether the renderer is
   *     permitted to play clear regions of encrypted media files before {@code drmSessionManager}
   *     has obtained the keys necessary to decrypt encrypted regions of the media.
   */
  public MediaCodecSpatializedAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, AudioTrack.Spatializer spatializer) {
    // A null handler and listener mean no events are delivered.
    this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null, spatializer);
  }

  /**
   * @param source The upstream source from which the renderer obtains samples.
   * @param eventHandler A handler to use when delivering events to {@code eventListener}.
   * @param eventListener A listener of events. May be null if delivery of events is not required.
   *     <p>
   *     Note: Don't use this constructor with secure streams as it doesn't support DRM. If you
   *     use secure streams you must pass an {@link DrmSessionManager} to the constructor.
   */
  public MediaCodecSpatializedAudioTrackRenderer(SampleSource source, Handler eventHandler,
      EventListener eventListener, AudioTrack.Spatializer spatializer) {
    // No DRM session manager is passed, so the true flag for playing clear samples has no effect.
    this(source, null, true, eventHandler, eventListener, spatializer);
  }

  /**
   * @param source The upstream source from which the renderer obtains samples.
   * @param drmSessionManager For use with encrypted media. May be null if support for encrypted
   *     media is not required.
   * @param playClearSamplesWithoutKeys Encrypted media may contain clear (un-encrypted) regions.
   *     For example a media file may start with a short clear region so as to allow playback to
   *     begin in parallel with key acquisision. This parameter specifies whether the renderer is
   *     permitted to play clear regions of encrypted media files before {@code drmSessionManager}
   *     has obtained the keys necessary to decrypt encrypted regions of the media.
   * @param eventHandler A handler to use when delivering events to {@code eventListener}.
   * @param eventListener A listener of events. May be null if delivery of events is not required.
   */
  public MediaCodecSpatializedAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
      AudioTrack.Spatializer spatializer) {
    super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
    // Java requires super(...) to run first, so the spatializer can only be attached to the
    // inherited audioTrack after the superclass constructor has returned.
    super.audioTrack.assignSpatializer(spatializer);
  }
}
