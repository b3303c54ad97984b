/*
 * Builds the video and audio renderers for an HLS URL. buildRenderers stores the callback and its
 * id, then loads the playlist once on the looper of the player's main handler, and the fetcher
 * answers through onSingleManifest or onSingleManifestError. On success, onManifestUnsafe narrows
 * a master playlist to the variants the player allows. It then builds one chunk source and one
 * sample source, shared by a video renderer and a spatialized audio renderer, and passes both
 * renderers to the callback. Fetch errors and any exception thrown while building are reported to
 * the callback with the same id.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.util.Log;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSpatializedAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link VrMediaPlayer.RendererBuilder} for HLS.
 */
public class HlsRendererBuilder implements VrMediaPlayer.RendererBuilder,
    ManifestFetcher.ManifestCallback<HlsPlaylist> {

  public static final String TAG = "HlsRendererBuilder";
  private static final int BUFFER_SEGMENTS = 500;
  /**
   * Both renderers draw from one sample source, so its buffer limit is 500 segments of 256 KiB
   * each, 131,072,000 bytes in total.
   */
  private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;

  private final VrMediaPlayer vrMediaPlayer;
  private final String userAgent;
  private final String url;
  private final String contentId;
  private final AudioTrack.Spatializer spatializerCallback;
  private final BandwidthMeter bandwidthMeter;

  private VrMediaPlayer.RendererBuilderCallback callback;
  private int callbackId;

  public HlsRendererBuilder(VrMediaPlayer vrMediaPlayer, String url,
      AudioTrack.Spatializer spatializerCallback, BandwidthMeter bandwidthMeter) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.url = url;
    userAgent = "oculus.VrMediaPlayer";
    contentId = "";
    this.spatializerCallback = spatializerCallback;
    this.bandwidthMeter = bandwidthMeter;
  }

  @Override
  public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
    // The manifest callbacks use these to report back to the caller.
    this.callback = callback;
    this.callbackId = callbackId;
    HlsPlaylistParser parser = new HlsPlaylistParser();
    // The playlist is fetched without the bandwidth meter, so only the chunk downloads set up
    // later feed its estimate.
    ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(
        url, new DefaultUriDataSource(this.vrMediaPlayer.getContext(), userAgent), parser);
    playlistFetcher.singleLoad(this.vrMediaPlayer.getMainHandler().getLooper(), this);
  }

  // ManifestCallback implementation

  @Override
  public void onSingleManifestError(IOException e) {
    callback.onRenderersError(e, callbackId);
  }

  @Override
  public void onSingleManifest(HlsPlaylist manifest) {
    // Any exception from building, not only IOException, is turned into an error callback instead
    // of escaping into the fetcher's callback.
    try {
      onManifestUnsafe(manifest);
    } catch (Exception e) {
      callback.onRenderersError(e, callbackId);
    }
  }

  private void onManifestUnsafe(HlsPlaylist manifest) {
    LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
    // Stays null for a media playlist or for a master playlist with no variants; otherwise it
    // holds indices into the variant list.
    int[] allowedVariants = null;
    if (manifest instanceof HlsMasterPlaylist) {
      // Collect and log the variants the player allows; the chunk source below is restricted
      // to them.
      HlsMasterPlaylist masterPlayList = (HlsMasterPlaylist) manifest;
      int variantsCount = masterPlayList.variants.size();
      if (variantsCount > 0) {
        List<Integer> variants = new ArrayList<>();
        int i;
        for (i = 0; i < variantsCount; i++) {
          Variant variant = masterPlayList.variants.get(i);
          if (!this.vrMediaPlayer.isResolutionAllowed(variant.format.width, variant.format.height)) {
            Log.i(TAG, "Ignoring representation with resolution " + variant.format.width + "x"
                + variant.format.height + ", bitrate: " + variant.format.bitrate
                + ". Not allowed by player controller.");
            continue;
          }

          Log.i(TAG, "Including representation with resolution " + variant.format.width + "x"
              + variant.format.height + ", bitrate: " + variant.format.bitrate);
          variants.add(i);
        }
        // Example: with variants 1920x1080 and 3840x2160 where neither is allowed, the list is
        // empty, so index 0, the first listed variant, is used anyway. If only the first were
        // allowed, the result would be {0}.
        if (!(variants.size() > 0)) {
          Log.i(TAG, "Didnt find any representation that is supported so picking top one");
          variants.add(0);
        }
        allowedVariants = new int[variants.size()];
        for (i = 0; i < allowedVariants.length; i++) {
          allowedVariants[i] = variants.get(i);
        }
      }
    } else {
      Log.i(TAG, "Is NOT HlsMasterPlaylist");
    }

    DataSource dataSource = new DefaultUriDataSource(this.vrMediaPlayer.getContext(),
        bandwidthMeter, userAgent);
    // The chunk data source reports to the bandwidth meter, which the chunk source also receives
    // for choosing among the allowed variants in splice adaptive mode.
    HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter,
        allowedVariants, HlsChunkSource.ADAPTIVE_MODE_SPLICE, null);
    HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
        BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS);

    // 0L allows no joining time, the main handler delivers events to the player as listener, and
    // 50 is the dropped-frame count at which the player is notified.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L,
        this.vrMediaPlayer.getMainHandler(), this.vrMediaPlayer, 50);
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(
        sampleSource, spatializerCallback);


    callback.onRenderers(videoRenderer, audioRenderer, callbackId);
  }
}
