/*
 * Builds the ExoPlayer video and audio renderers for a DASH stream in two stages. buildRenderers
 * starts a single asynchronous manifest load, and the manifest callbacks, run on the player's main
 * looper, turn the first period into renderers. Video and audio each get their own chunk source
 * and sample source, but they share one load control and one bandwidth meter. When DRM is needed,
 * they also share one DRM session manager. Every success or failure is reported through the
 * callback stored by buildRenderers, tagged with the caller's callbackId.
 */
package com.lorletix.cinema;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSpatializedAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.Cache;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.OkHttpDataSource;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncedDashRendererBuilder
        implements SyncedMediaPlayer.RendererBuilder, ManifestFetcher.ManifestCallback<MediaPresentationDescription> {

    public static final String TAG = "SyncedDashRendererBuilder";

    /**
     * Allocation unit of 65,536 bytes. The buffer budgets below are whole multiples of it: 2000
     * video segments come to 131,072,000 bytes and 300 audio segments to 19,660,800 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int VIDEO_BUFFER_SEGMENTS = 2000;
    private static final int AUDIO_BUFFER_SEGMENTS = 300;
    private static final int LIVE_EDGE_LATENCY_MS = 30000;

    private static final int SECURITY_LEVEL_UNKNOWN = -1;
    private static final int SECURITY_LEVEL_1 = 1;
    private static final int SECURITY_LEVEL_3 = 3;
    private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";

    /**
     * Passed to the adaptive video evaluator. It moves up in quality only with at least 10 s
     * buffered and down only with under 25 s buffered, and it keeps at least 25 s when discarding
     * buffered chunks to switch up.
     */
    private static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25000;
    private static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25000;
    private static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10000;

    /**
     * Also passed to getAdaptationSetIndex as adaptation set types, so 0 and 1 must keep matching
     * the library's video and audio type codes. TYPE_VIDEO also tags the video sample source's
     * events.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int RENDERER_COUNT = 2;

    /**
     * Starting bitrate for the adaptive evaluator, used until the bandwidth meter has a
     * measurement. Non-network URLs get 2,000,000,000 bit/s, so the highest allowed format is
     * tried first, while network URLs start with formats no higher than 800,000 bit/s.
     */
    private static final int LOCAL_INITIAL_BITRATE = 2000000000;
    private static final int MAX_INITIAL_BITRATE = 800000;

    /**
     * Share of the measured bandwidth the evaluator may spend; for example, a 4,000,000 bit/s
     * estimate allows formats up to 3,000,000 bit/s.
     */
    private static final float BANDWIDTH_FRACTION = 0.75f;

    private static final int HTTP_READ_TIMEOUT_MS = 4000;
    /**
     * Cap of 536,870,912 bytes for the on-disk video chunk cache; the int product still fits
     * without overflow.
     */
    private static final long CACHE_SIZE = 512 * 1024 * 1024;

    private final SyncedMediaPlayer syncedMediaPlayer;
    private final String url;
    private final String userAgent;
    private final String contentId;
    private final String drmSecurityLevel;
    private final MediaDrmCallback drmCallback;
    private final VrMediaPlayer.PlayerController playerController;
    private final AudioTrack.Spatializer spatializerCallback;

    /**
     * Written by each buildRenderers call and read by the manifest callbacks, so buildRenderers
     * must run first. callbackId is echoed back on every report so the player can match it to its
     * request.
     */
    private SyncedMediaPlayer.RendererBuilderCallback callback;
    private int callbackId;
    private ManifestFetcher<MediaPresentationDescription> manifestFetcher;

    public SyncedDashRendererBuilder(SyncedMediaPlayer syncedMediaPlayer, String url, String drmSecurityLevel,
            MediaDrmCallback drmCallback, VrMediaPlayer.PlayerController playerController,
            AudioTrack.Spatializer spatializerCallback) {
        this.syncedMediaPlayer = syncedMediaPlayer;
        this.url = url;
        this.userAgent = "oculus.SyncedMediaPlayer";
        this.contentId = "";
        this.drmSecurityLevel = drmSecurityLevel;
        this.drmCallback = drmCallback;
        this.playerController = playerController;
        this.spatializerCallback = spatializerCallback;
    }

    @Override
    public void buildRenderers(SyncedMediaPlayer.RendererBuilderCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
        String manifestUrl = url + contentId;
        // Use the manifestUrlHash as a unique content identifier.
        String manifestUrlHash = Integer.toString(manifestUrl.hashCode());
        MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser(manifestUrlHash);
        // The manifest is fetched once and not refreshed. singleLoad delivers onSingleManifest or
        // onSingleManifestError on the main handler's looper, so renderer construction runs on
        // that thread.
        manifestFetcher = new ManifestFetcher<MediaPresentationDescription>(manifestUrl,
                new DefaultUriDataSource(syncedMediaPlayer.getContext(), userAgent), parser);
        manifestFetcher.singleLoad(syncedMediaPlayer.getMainHandler().getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException exception) {
        callback.onRenderersError(exception, callbackId);
    }

    @Override
    public void onSingleManifest(MediaPresentationDescription manifest) {
        // Any runtime failure while building, such as an empty period list, becomes a renderer
        // error instead of escaping into the looper.
        try {
            onManifestUnsafe(manifest);
        } catch (Exception e) {
            callback.onRenderersError(e, callbackId);
        }
    }

    private void onManifestUnsafe(MediaPresentationDescription manifest) {
        Period period = manifest.periods.get(0);
        Handler mainHandler = syncedMediaPlayer.getMainHandler();
        // A single load control serves both the video and audio sample sources, so their buffering
        // draws on one allocator and is managed against their combined budget.
        LoadControl loadControl = new DefaultLoadControl(
                new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // Shared by both data sources, so audio downloads also feed the estimate that drives video
        // quality. Measurements are reported to the player on the main handler.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, syncedMediaPlayer);

        boolean hasContentProtection = false;
        // Each index is -1 when the period has no set of that type. Missing either type alone is
        // allowed, but missing both is reported as an error.
        int videoAdaptationSetIndex = period.getAdaptationSetIndex(TYPE_VIDEO);
        int audioAdaptationSetIndex = period.getAdaptationSetIndex(TYPE_AUDIO);
        AdaptationSet videoAdaptationSet = null;
        AdaptationSet audioAdaptationSet = null;
        if (videoAdaptationSetIndex != -1) {
            videoAdaptationSet = period.adaptationSets.get(videoAdaptationSetIndex);
            hasContentProtection |= videoAdaptationSet.hasContentProtection();
        }
        if (audioAdaptationSetIndex != -1) {
            audioAdaptationSet = period.adaptationSets.get(audioAdaptationSetIndex);
            hasContentProtection |= audioAdaptationSet.hasContentProtection();
        }
        if (videoAdaptationSet == null && audioAdaptationSet == null) {
            callback.onRenderersError(new IllegalStateException("No video or audio adaptation sets"), callbackId);
            return;
        }

        // Check drm support if necessary.
        StreamingDrmSessionManager drmSessionManager = null;
        // DRM is set up when either set is protected or a DRM callback was given, so a callback
        // forces the DRM path even for clear content. MediaDrm needs API 18, hence the version
        // check.
        if (hasContentProtection || drmCallback != null) {
            if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                callback.onRenderersError(new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME),
                        callbackId);
                return;
            }
            try {
                drmSessionManager = StreamingDrmSessionManager.newWidevineInstance(mainHandler.getLooper(), drmCallback,
                        null, mainHandler, syncedMediaPlayer);
                // A failure to apply the requested security level is only logged, and the session
                // manager keeps its default level.
                if (!drmSecurityLevel.isEmpty()) {
                    try {
                        drmSessionManager.setPropertyString(SECURITY_LEVEL_PROPERTY, drmSecurityLevel);
                    } catch (Exception e) {
                        Log.e("SyncedDashRendererBuilder", "Failed to set securityLevel property for StreamingDrmSessionManager");
                    }
                }
                if (videoAdaptationSet != null && videoAdaptationSet.hasContentProtection()) {
                    // The returned level is currently unused.
                    getWidevineSecurityLevel(drmSessionManager);
                }
            } catch (UnsupportedDrmException e) {
                callback.onRenderersError(e, callbackId);
                return;
            }
        }

        // Build the video renderer.
        final MediaCodecVideoTrackRenderer videoRenderer;
        // Collects positions in the set's representation list for MP4 or WebM formats whose size
        // the player controller accepts. For example, with 3840x2160 MP4, 1920x1080 MP4 and
        // 1280x720 WebM, and 4K rejected, the list is [1, 2].
        List<Integer> videoRepresentationIndexList = new ArrayList<Integer>();
        if (videoAdaptationSet != null) {
            List<Representation> videoRepresentations = videoAdaptationSet.representations;
            for (int i = 0; i < videoRepresentations.size(); i++) {
                Format format = videoRepresentations.get(i).format;
                if ((format.mimeType.equals("video/mp4") || format.mimeType.equals("video/webm"))
                        && playerController.AllowResolution(format.width, format.height))
                    videoRepresentationIndexList.add(i);
            }
        }
        // If no representation passes, or there is no video set, the video renderer is null even
        // though the manifest may contain video.
        if (videoRepresentationIndexList.isEmpty()) {
            videoRenderer = null;
        } else {
            int[] videoRepresentationIndices = Util.toArray(videoRepresentationIndexList);
            // Network URIs go through the OkHttp source, while other schemes resolve through the
            // default sources; every transfer is reported to the bandwidth meter.
            DataSource videoDataSource = new DefaultUriDataSource(syncedMediaPlayer.getContext(), bandwidthMeter,
                    new OkHttpDataSource(userAgent, null /* contentTypePredicate */, bandwidthMeter,
                            8000, HTTP_READ_TIMEOUT_MS));
            // Video chunks are read through a least-recently-used disk cache in the app cache
            // directory. Reads block on the cache, and cache errors do not fall back to the
            // network.
            Cache cache = new SimpleCache(syncedMediaPlayer.getContext().getCacheDir(),
                    new LeastRecentlyUsedCacheEvictor(CACHE_SIZE), false);
            videoDataSource = new CacheDataSource(cache, videoDataSource, true, false);
            FormatEvaluator videoEvaluator;
            if (URLUtil.isNetworkUrl(url)) {
                videoEvaluator = new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter, MAX_INITIAL_BITRATE,
                        MIN_DURATION_FOR_QUALITY_INCREASE_MS, MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                        MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, BANDWIDTH_FRACTION);
            } else {
                videoEvaluator = new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter, LOCAL_INITIAL_BITRATE,
                        MIN_DURATION_FOR_QUALITY_INCREASE_MS, MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                        MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, BANDWIDTH_FRACTION);
            }
            ChunkSource videoChunkSource = new DashChunkSource(manifest, videoAdaptationSetIndex, videoRepresentationIndices,
                    videoDataSource, videoEvaluator);

            SampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                    VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, syncedMediaPlayer.getMainHandler(),
                    syncedMediaPlayer, SyncedDashRendererBuilder.TYPE_VIDEO, 3, 2000);
            // The DRM path lets clear samples play before keys arrive and allows 5000 ms to join
            // ongoing playback; the clear path allows 0 ms. Both paths report after 50 dropped
            // frames.
            if (drmSessionManager != null) {
                videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource, drmSessionManager, true,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, null, mainHandler,
                        syncedMediaPlayer, 50);
            } else {
                videoRenderer = new MediaCodecVideoTrackRenderer(videoSampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        0, mainHandler, syncedMediaPlayer, 50);
            }
        }

        // Build the audio renderer.
        final MediaCodecAudioTrackRenderer audioRenderer;
        // Audio is neither cached nor filtered by resolution. Null indices make the chunk source
        // use every representation in the set, and the fixed evaluator keeps one format instead of
        // adapting to bandwidth.
        if (audioAdaptationSetIndex < 0) {
            audioRenderer = null;
        } else {
            DataSource audioDataSource = new DefaultUriDataSource(syncedMediaPlayer.getContext(), bandwidthMeter,
                    new OkHttpDataSource(userAgent, null /* contentTypePredicate */, bandwidthMeter,
                            8000, HTTP_READ_TIMEOUT_MS));
            ChunkSource audioChunkSource = new DashChunkSource(manifest, audioAdaptationSetIndex, null, audioDataSource,
                    new FormatEvaluator.FixedEvaluator());
            SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                    AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
            if (drmSessionManager != null) {
                audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(audioSampleSource, drmSessionManager, true,
                        spatializerCallback);
            } else {
                audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(audioSampleSource, spatializerCallback);
            }
        }

        // Either renderer may be null. Both are null only when there is no audio set and the video
        // filter left no representation.
        callback.onRenderers(videoRenderer, audioRenderer, callbackId);
    }

    /**
     * Maps the session manager's security level property to a number: "L1" gives 1, "L3" gives 3,
     * and anything else, such as "L2", gives -1.
     */
    private static int getWidevineSecurityLevel(StreamingDrmSessionManager sessionManager) {
        String securityLevelProperty = sessionManager.getPropertyString(SECURITY_LEVEL_PROPERTY);
        return securityLevelProperty.equals("L1") ? SECURITY_LEVEL_1 : securityLevelProperty.equals("L3") ? SECURITY_LEVEL_3
                : SECURITY_LEVEL_UNKNOWN;
    }
}
