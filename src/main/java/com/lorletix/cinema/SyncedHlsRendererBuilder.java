/*
 * Builds video and audio renderers for an HLS stream. buildRenderers starts a single asynchronous
 * playlist load, and the callback, run on the player's main looper, limits which variants may play
 * and creates one sample source shared by both renderers. Results and errors go to the callback
 * stored by buildRenderers, tagged with its callbackId. No DRM is set up on this path.
 */
package com.lorletix.cinema;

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
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncedHlsRendererBuilder implements SyncedMediaPlayer.RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private static final String TAG = "SyncedHlsRendererBuilder";

    /**
     * Buffer budget of 500 segments of 262,144 bytes, or 131,072,000 bytes. MAX_HEIGHT excludes
     * variants taller than 720 px.
     */
    private static final int BUFFER_SEGMENTS = 500;
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    private static final int MAX_HEIGHT = 720;

    private final SyncedMediaPlayer syncedMediaPlayer;
    private final String url;
    private final String userAgent;
    private final String contentId;
    private final VrMediaPlayer.PlayerController playerController;
    private final AudioTrack.Spatializer spatializerCallback;

    /**
     * Written by buildRenderers and read by the playlist callbacks, which therefore must come
     * after it.
     */
    private SyncedMediaPlayer.RendererBuilderCallback callback;
    private int callbackId;

    public SyncedHlsRendererBuilder(SyncedMediaPlayer syncedMediaPlayer, String url, VrMediaPlayer.PlayerController playerController, AudioTrack.Spatializer spatializerCallback) {
        this.syncedMediaPlayer = syncedMediaPlayer;
        this.url = url;
        userAgent = "oculus.SyncedMediaPlayer";
        contentId = "";

        this.playerController = playerController;
        this.spatializerCallback = spatializerCallback;
    }

    @Override
    public void buildRenderers(SyncedMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
        HlsPlaylistParser parser = new HlsPlaylistParser();
        // The playlist is fetched once and not refreshed. The result arrives through
        // onSingleManifest or onSingleManifestError on the main handler's looper.
        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(url + contentId,
                new DefaultUriDataSource(syncedMediaPlayer.getContext(), userAgent), parser);
        playlistFetcher.singleLoad(syncedMediaPlayer.getMainHandler().getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException exception) {
        callback.onRenderersError(exception, callbackId);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // Any exception while building renderers is reported through the callback instead of being
        // thrown into the looper.
        try {
            onManifestUnsafe(manifest);
        } catch (Exception e) {
            callback.onRenderersError(e, callbackId);
        }
    }

    private void onManifestUnsafe(HlsPlaylist manifest) {
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // Stays null for a media playlist or a master playlist with no variants; null lets the
        // chunk source consider all variants.
        int[] allowedVariants = null;
        if (manifest instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
            int variantCount = masterPlaylist.variants.size();
            if (variantCount > 0) {
                List<Integer> allowedVariantIndexList = new ArrayList<Integer>();
                // A variant is kept only if the player controller accepts its size and its height
                // is at most 720. For example, 1920x1080, 1280x720 and 640x360, all accepted by
                // the controller, give [1, 2].
                for (int i = 0; i < variantCount; i++) {
                    Variant variant = masterPlaylist.variants.get(i);
                    if (!playerController.AllowResolution(variant.format.width, variant.format.height)) {
                        Log.i(TAG,
                                "Ignoring representation with resolution " + variant.format.width + "x" + variant.format.height + ", bandwidth: " + variant.format.bitrate
                                        + ". Not allowed by player controller.");
                        continue;
                    }
                    if (variant.format.height > MAX_HEIGHT) {
                        Log.i(TAG,
                                "Ignoring representation with resolution " + variant.format.width + "x" + variant.format.height + ", bandwidth: " + variant.format.bitrate
                                        + ". The height is larger than " + MAX_HEIGHT + "px.");
                        continue;
                    }
                    Log.i(TAG, "Including representation with resolution " + variant.format.width + "x" + variant.format.height + ", bandwidth: " + variant.format.bitrate);
                    allowedVariantIndexList.add(i);
                }
                // Index 0 is used even though it failed the checks, so the chunk source still has
                // one variant.
                if (allowedVariantIndexList.size() <= 0) {
                    // No variant was allowed, so fall back to the first one
                    Log.i(TAG, "Didnt find any representation that is supported so picking top one");
                    allowedVariantIndexList.add(0);
                }

                // Copies the boxed indices, in order, into the int array the chunk source expects.
                allowedVariants = new int[allowedVariantIndexList.size()];
                for (int i = 0; i < allowedVariants.length; i++) {
                    allowedVariants[i] = allowedVariantIndexList.get(i);
                }
            }
        } else {
            Log.i(TAG, "Is NOT HlsMasterPlaylist");
        }
        // This meter has no handler or listener, so its estimates are used only by the chunk
        // source and are not reported to the player.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(syncedMediaPlayer.getContext(), bandwidthMeter, userAgent);
        // url is the base for resolving relative playlist and segment URIs. Splice mode lets the
        // source switch variants adaptively during playback.
        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter, allowedVariants, HlsChunkSource.ADAPTIVE_MODE_SPLICE, null);
        // One sample source carries both the video and audio tracks, so both renderers read from
        // it and share its 131,072,000-byte budget.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
        // Both renderers are always created here. The video renderer allows 0 ms to join and
        // reports after 50 dropped frames, and the audio renderer uses the spatializer callback.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0,
                syncedMediaPlayer.getMainHandler(), syncedMediaPlayer, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(sampleSource, spatializerCallback);
        callback.onRenderers(videoRenderer, audioRenderer, callbackId);
    }

}
