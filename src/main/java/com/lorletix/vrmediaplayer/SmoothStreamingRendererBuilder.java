/*
 * Builds the video and audio renderers for a SmoothStreaming URL. The constructor points the URL
 * at the manifest, and buildRenderers loads the manifest once on the player's main looper; the
 * result comes back through onSingleManifest or onSingleManifestError. onManifestUnsafe picks the
 * first audio and the first video stream element. It keeps the video tracks that both suit the
 * display and pass the player's resolution check, and builds a separate chunk source and sample
 * source per type over one shared load control. The renderers, either of which may be null, go to
 * the callback with the stored id, and errors go to onRenderersError.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSpatializedAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {@link VrMediaPlayer.RendererBuilder} for SmoothStreaming.
 */
public class SmoothStreamingRendererBuilder implements VrMediaPlayer.RendererBuilder,
    ManifestFetcher.ManifestCallback<SmoothStreamingManifest> {

  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int VIDEO_BUFFER_SEGMENTS = 2000;
  /**
   * Both sample sources allocate from one load control: video may buffer 2000 x 64 KiB =
   * 131,072,000 bytes and audio 300 x 64 KiB = 19,660,800 bytes.
   */
  private static final int AUDIO_BUFFER_SEGMENTS = 300;

  /**
   * Passed to both chunk sources as the live edge latency, 30 seconds.
   */
  private static final int LIVE_EDGE_LATENCY_MS = 30000;

  private final VrMediaPlayer vrMediaPlayer;
  private final String userAgent;
  private final String url;
  private final AudioTrack.Spatializer spatializerCallback;
  private final BandwidthMeter bandwidthMeter;

  private VrMediaPlayer.RendererBuilderCallback callback;
  private int callbackId;
  /**
   * Kept as a field because both chunk sources are handed this fetcher once the manifest arrives.
   */
  private ManifestFetcher<SmoothStreamingManifest> manifestFetcher;

  public SmoothStreamingRendererBuilder(VrMediaPlayer vrMediaPlayer, String url,
      AudioTrack.Spatializer spatializerCallback, BandwidthMeter bandwidthMeter) {
    this.vrMediaPlayer = vrMediaPlayer;
    String lowerInvariantUrl = Util.toLowerInvariant(url);
    this.url = lowerInvariantUrl.endsWith("/manifest") ? url : url + "/Manifest";
    userAgent = "oculus.VrMediaPlayer";
    this.spatializerCallback = spatializerCallback;
    this.bandwidthMeter = bandwidthMeter;
  }

  @Override
  public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
    this.callback = callback;
    this.callbackId = callbackId;
    SmoothStreamingManifestParser parser = new SmoothStreamingManifestParser();
    // The manifest is fetched over plain HTTP with no content type predicate and no bandwidth
    // meter.
    manifestFetcher = new ManifestFetcher<SmoothStreamingManifest>(url,
        new DefaultHttpDataSource(userAgent, null), parser);
    manifestFetcher.singleLoad(this.vrMediaPlayer.getMainHandler().getLooper(), this);
  }

  // ManifestCallback implementation

  @Override
  public void onSingleManifestError(IOException e) {
    callback.onRenderersError(e, callbackId);
  }

  @Override
  public void onSingleManifest(SmoothStreamingManifest manifest) {
    try {
      onManifestUnsafe(manifest);
    } catch (Exception e) {
      callback.onRenderersError(e, callbackId);
    }
  }

  private void onManifestUnsafe(SmoothStreamingManifest manifest) {
    Handler mainHandler = this.vrMediaPlayer.getMainHandler();
    LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

    // Obtain stream elements for playback.
    int audioStreamElementIndex = -1;
    int videoStreamElementIndex = -1;
    // Only the first audio and the first video stream element are used. An index stays -1 when the
    // manifest has no element of that type, and no renderer is built for that type.
    for (int i = 0; i < manifest.streamElements.length; i++) {
      // Because of the else, an element already taken as audio is not also checked as video.
      if (audioStreamElementIndex == -1 && manifest.streamElements[i].type
          == SmoothStreamingManifest.StreamElement.TYPE_AUDIO) {
        audioStreamElementIndex = i;
      } else if (videoStreamElementIndex == -1 && manifest.streamElements[i].type
          == SmoothStreamingManifest.StreamElement.TYPE_VIDEO) {
        videoStreamElementIndex = i;
      }
    }

    // Keep only the video tracks whose resolution the player allows.
    ArrayList<Integer> videoTrackIndexList = new ArrayList<>();
    if (videoStreamElementIndex != -1) {
      try {
        // Null allows any container MIME type and false keeps HD formats; the returned indices
        // refer to the stream element's tracks array.
        int[] videoTrackIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
            this.vrMediaPlayer.getContext(),
            Arrays.asList(manifest.streamElements[videoStreamElementIndex].tracks), null, false);
        if (videoTrackIndices != null) {
          SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[videoStreamElementIndex];
          for (int index : videoTrackIndices) {
            SmoothStreamingManifest.TrackElement trackElement = streamElement.tracks[index];
            // Example: if the display selection returns {0, 2} and only track 2's resolution is
            // allowed, the list becomes {2}. If the selection returns null or no track is allowed,
            // the list stays empty.
            if (this.vrMediaPlayer.isResolutionAllowed(trackElement.format.width, trackElement.format.height)) {
              videoTrackIndexList.add(index);
            }
          }
        }
      } catch (MediaCodecUtil.DecoderQueryException e) {
        // A decoder query failure ends the build here, so onRenderers is not called.
        callback.onRenderersError(e, callbackId);
        return;
      }
    }

    // Build the video renderer.
    MediaCodecVideoTrackRenderer videoRenderer = null;
    if (videoStreamElementIndex != -1) {
      // Each type gets its own data source, both reporting to the same bandwidth meter that the
      // adaptive evaluator reads.
      DataSource videoDataSource = new DefaultUriDataSource(this.vrMediaPlayer.getContext(),
          bandwidthMeter, userAgent);
      ChunkSource videoChunkSource =
          new SmoothStreamingChunkSource(manifestFetcher, videoStreamElementIndex, Util.toArray(videoTrackIndexList),
              videoDataSource, new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter),
              LIVE_EDGE_LATENCY_MS);
      ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
          VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
      videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource,
          MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, mainHandler,
          this.vrMediaPlayer, 50);
    }

    // Build the audio renderer.
    MediaCodecAudioTrackRenderer audioRenderer = null;
    if (audioStreamElementIndex != -1) {
      DataSource audioDataSource = new DefaultUriDataSource(this.vrMediaPlayer.getContext(),
          bandwidthMeter, userAgent);
      // Audio passes null track indices and a fixed evaluator, so unlike video its format is not
      // chosen from the bandwidth estimate.
      ChunkSource audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
          audioStreamElementIndex, null, audioDataSource, new FormatEvaluator.FixedEvaluator(),
          LIVE_EDGE_LATENCY_MS);
      SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
          AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
      audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(
          audioSampleSource, spatializerCallback);
    }

    // videoRenderer or audioRenderer is null when the manifest had no element of that type.
    callback.onRenderers(videoRenderer, audioRenderer, callbackId);
  }

}
