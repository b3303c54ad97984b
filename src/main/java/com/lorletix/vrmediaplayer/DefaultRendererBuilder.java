/*
 * Builds renderers for a single progressive stream at a URL, with no manifest and no DRM. One
 * ExtractorSampleSource reads the stream through a DefaultUriDataSource metered by a
 * DefaultBandwidthMeter. That same source feeds both the video renderer and the spatialized audio
 * renderer, which therefore share one buffer. Any exception during construction is reported
 * through onRenderersError with the caller's id instead of being thrown.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSpatializedAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class DefaultRendererBuilder implements VrMediaPlayer.RendererBuilder {

  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENT_COUNT = 2000; // 2000 segments of 64 KiB, 125 MiB

  private final VrMediaPlayer vrMediaPlayer;
  private final String userAgent;
  private final String streamingVideoURL;
  private final AudioTrack.Spatializer spatializerCallback;

  public DefaultRendererBuilder(VrMediaPlayer vrMediaPlayer, String streamingVideoURL,
      AudioTrack.Spatializer spatializerCallback) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.streamingVideoURL = streamingVideoURL;
    this.userAgent = "oculus.VrMediaPlayer";
    this.spatializerCallback = spatializerCallback;
  }

  @Override
  public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
    try {
      Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
      // The listener is null, so bandwidth is measured for the data source but reported to nobody.
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(vrMediaPlayer.getMainHandler(), null);
      DataSource dataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter, userAgent);
      ExtractorSampleSource sampleSource = new ExtractorSampleSource(
          Uri.parse(streamingVideoURL), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
          MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, vrMediaPlayer.getMainHandler(), vrMediaPlayer, 50);
      // The DRM session manager is null here. Unlike the DASH audio renderer, this one gets the
      // main handler and the player as its event listener.
      MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(sampleSource, null, true,
          vrMediaPlayer.getMainHandler(), vrMediaPlayer, spatializerCallback);
      // Both renderers are always non-null on this path.
      callback.onRenderers(videoRenderer, audioRenderer, callbackId);
    } catch (Exception e) {
      callback.onRenderersError(e, callbackId);
    }
  }
}
