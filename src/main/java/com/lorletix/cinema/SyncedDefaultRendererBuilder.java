/*
 * Builds video and audio renderers for a single progressive media URL synchronously, so the result
 * or any exception reaches the callback before buildRenderers returns. One extractor sample source
 * reads the container and feeds both renderers, and no DRM is used.
 */
package com.lorletix.cinema;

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

public class SyncedDefaultRendererBuilder implements SyncedMediaPlayer.RendererBuilder {

    private final SyncedMediaPlayer syncedMediaPlayer;

    private final String streamingVideoURL;

    private final String userAgent;

    private final AudioTrack.Spatializer spatializerCallback;

    /**
     * Buffer budget for the shared sample source: 2000 segments of 65,536 bytes, or 131,072,000
     * bytes in all.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 2000;

    public SyncedDefaultRendererBuilder(SyncedMediaPlayer syncedMediaPlayer, String streamingVideoURL, AudioTrack.Spatializer spatializerCallback) {
        this.syncedMediaPlayer = syncedMediaPlayer;
        this.streamingVideoURL = streamingVideoURL;
        this.userAgent = "oculus.SyncedMediaPlayer";
        this.spatializerCallback = spatializerCallback;
    }

    @Override
    public void buildRenderers(SyncedMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        try {
            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            // The meter has no listener, so bandwidth estimates are not reported to the player.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(syncedMediaPlayer.getMainHandler(), null /* listener */);
            DataSource dataSource = new DefaultUriDataSource(syncedMediaPlayer.getContext(), bandwidthMeter, userAgent);
            // An empty extractor array leaves the choice of container extractor to the library's
            // default set, which sniffs the stream. This same source instance serves both
            // renderers.
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(streamingVideoURL), dataSource, allocator,
                    (BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE), new Extractor[0]);

            // Allows 0 ms to join ongoing playback and reports after 50 dropped frames.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0,
                    syncedMediaPlayer.getMainHandler(), syncedMediaPlayer, 50);

            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(sampleSource, null /* drmSessionManager */, true,
                    syncedMediaPlayer.getMainHandler(), syncedMediaPlayer, spatializerCallback);

            callback.onRenderers(videoRenderer, audioRenderer, callbackId);
        } catch (Exception e) {
            // Construction errors are reported with the same callbackId instead of being thrown to
            // the caller.
            callback.onRenderersError(e, callbackId);
        }
    }
}
