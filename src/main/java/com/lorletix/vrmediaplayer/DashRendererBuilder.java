/*
 * Builds the video and audio track renderers for a DASH presentation and hands them to the player
 * through a RendererBuilderCallback. buildRenderers either parses a manifest string given to the
 * constructor, or fetches the manifest once from the URL on the main looper. Both routes end in
 * onManifestUnsafe. It takes the first period's video and audio adaptation sets and sets up a DRM
 * session manager when content protection or a DRM callback is present. It then wires data
 * sources, chunk sources and sample sources into the renderers. Failures from parsing, fetching
 * and building are reported through onRenderersError with the caller's id.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSpatializedAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.adaptive.AdaptiveChunkSampleSource;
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
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.Cache;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.google.android.exoplayer.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer.upstream.cache.SimpleCache;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveDashChunkSource;
import com.lorletix.vrmediaplayer.adaptive.ViewportOptimizedEvaluator;
import com.lorletix.vrmediaplayer.drm.OfflineDrmSessionManager;
import com.lorletix.vrmediaplayer.rekall.RekallSampleSource;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ManifestCallback so the single manifest load started in buildRenderers reports
 * back here, using the callback and id stored by the latest buildRenderers call.
 */
public class DashRendererBuilder
    implements VrMediaPlayer.RendererBuilder, ManifestFetcher.ManifestCallback<MediaPresentationDescription> {

  public static final String TAG = "DashRendererBuilder";
  /**
   * Read timeout given to each OkHttpDataSource created for video and audio.
   */
  public static final int HTTP_READ_TIMEOUT_MS = 4_000;
  public static final int RENDERER_COUNT = 2;
  /**
   * TYPE_VIDEO is passed as the event source id of the video sample source so listener events for
   * video loads can be told apart.
   */
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;


  // Fraction of a GOP to play, passed to the viewport evaluator.
  private static final double GOP_FRACTION_TO_PLAY = 1.0;

  /**
   * Allocation unit of the shared DefaultAllocator; the buffer limits below are counted in these
   * units.
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  /**
   * Video buffer limit: 2000 × 65,536 = 131,072,000 bytes (125 MiB).
   */
  private static final int VIDEO_BUFFER_SEGMENTS = 2000;
  /**
   * Audio buffer limit: 300 × 65,536 = 19,660,800 bytes (18.75 MiB).
   */
  private static final int AUDIO_BUFFER_SEGMENTS = 300;

  //// dash adaptive settings
  private static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 25_000;
  /**
   * The duration thresholds here are used only by the AdaptiveEvaluator in the non-viewport video
   * path.
   */
  private static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10_000;
  private static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25_000;
  /**
   * Shared by both video evaluators, so only three quarters of the measured bandwidth counts
   * toward choosing a format.
   */
  private static final float BANDWIDTH_FRACTION = 0.75f;
  private static final int LIVE_EDGE_LATENCY_MS = 30_000;
  /**
   * Turned into bits per second for network URLs: 3.0 × 1,000,000 = 3,000,000.
   */
  private static final double MAX_INITIAL_BITRATE_MBPS = 3.0;   // max starting bitrate
  //// dash adaptive settings end

  // starting bitrate for local video
  private static final double LOCAL_INITIAL_BITRATE_MBPS = 2000.0;

  /**
   * 1,048,576 × 512 = 536,870,912 bytes (512 MiB), the limit given to the LRU evictor of the video
   * cache.
   */
  private static final long CACHE_SIZE = (1L << 20) * 512L;


  private final VrMediaPlayer vrMediaPlayer;
  private final String url;
  private final String userAgent;
  private final MediaDrmCallback drmCallback;
  /**
   * Set as the securityLevel property of a streaming DRM session when non-empty, and passed as is
   * to the offline manager.
   */
  private final String drmSecurityLevel;
  private final boolean useAdaptiveViewport;
  private final boolean isOfflineDrmMovie;
  private final AudioTrack.Spatializer spatializerCallback;
  /**
   * Manifest text; when non-empty it is parsed in place and the URL is never fetched.
   */
  private final String manifestPlaylist;

  /**
   * When enabled, video comes from a RekallSampleSource aimed at the host and port of
   * rekallBaseURI, so that URI must be set first.
   */
  private boolean useRekallProtocol = false;
  private Uri rekallBaseURI = null;

  /**
   * Stored by buildRenderers so that the asynchronous manifest callbacks can report to the right
   * caller.
   */
  private VrMediaPlayer.RendererBuilderCallback callback;
  private int callbackId;
  /**
   * Caller-supplied meter, handed to the LoggingBandwidthMeter built for each manifest; it may
   * stay null.
   */
  private BandwidthMeter bandwidthMeter;
  private ManifestFetcher<MediaPresentationDescription> manifestFetcher;
  private VrMediaPlayer.PlayerAnalytics playerAnalytics;
  private VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics;

  /**
   * Created once per builder and used only by the Rekall video path.
   */
  private OkHttpClient okHttpClient;

  public DashRendererBuilder(VrMediaPlayer vrMediaPlayer, String url, String manifestPlaylist,
      String drmSecurityLevel, MediaDrmCallback drmCallback, boolean useAdaptiveViewport,
      boolean isOfflineDrmMovie, AudioTrack.Spatializer spatializerCallback) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.url = url;
    this.manifestPlaylist = manifestPlaylist;
    userAgent = "oculus.VrMediaPlayer";
    this.drmSecurityLevel = drmSecurityLevel;
    this.drmCallback = drmCallback;
    this.useAdaptiveViewport = useAdaptiveViewport;
    this.isOfflineDrmMovie = isOfflineDrmMovie;
    this.spatializerCallback = spatializerCallback;
    this.okHttpClient = new OkHttpClient();
  }

  /**
   * The setters only store values and return this for chaining; they take effect when the manifest
   * is processed, so call them before buildRenderers.
   */
  public DashRendererBuilder setUseRekall(boolean useRekall) {
    this.useRekallProtocol = useRekall;
    return this;
  }

  public DashRendererBuilder setRekallBaseURI(Uri rekallBaseURI) {
    this.rekallBaseURI = rekallBaseURI;
    return this;
  }

  public DashRendererBuilder setPlayerAnalytics(VrMediaPlayer.PlayerAnalytics playerAnalytics) {
    this.playerAnalytics = playerAnalytics;
    return this;
  }

  public DashRendererBuilder setAdaptiveViewportAnalytics(
      VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics) {
    this.adaptiveViewportAnalytics = adaptiveViewportAnalytics;
    return this;
  }

  public DashRendererBuilder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
    this.bandwidthMeter = bandwidthMeter;
    return this;
  }

  @Override
  public void buildRenderers(VrMediaPlayer.RendererBuilderCallback callback, int callbackId) {
    this.callback = callback;
    this.callbackId = callbackId;
    // The content id is the hash of the URL, replaced by the hash of the playlist text when one is
    // supplied.
    String mpdContentId = Integer.toString(url.hashCode());
    if (!TextUtils.isEmpty(manifestPlaylist)) {
      mpdContentId = Integer.toString(manifestPlaylist.hashCode());
    }
    MediaPresentationDescriptionParser parser =
        new MediaPresentationDescriptionParser(mpdContentId);
    // Created in both modes, but loaded only when no playlist is given.
    manifestFetcher = new ManifestFetcher<>(url, new DefaultUriDataSource(vrMediaPlayer.getContext(), userAgent), parser);
    if (!TextUtils.isEmpty(manifestPlaylist)) {
      Log.d(TAG, "loading provided playlist");
      try {
        InputStream stream = new ByteArrayInputStream(manifestPlaylist.getBytes(StandardCharsets.UTF_8));
        // Parsed with an empty base URI rather than url, so relative segment URLs in the playlist
        // are not resolved against the fetch URL.
        MediaPresentationDescription mpd = parser.parse(Uri.EMPTY.toString(), stream);
        // Runs synchronously on the calling thread; anything it throws lands in the catch below.
        onManifestUnsafe(mpd);
      } catch (Exception e) {
        callback.onRenderersError(e, callbackId);
      }
    } else {
      // The result comes back through onSingleManifest or onSingleManifestError on the main
      // handler's looper.
      manifestFetcher.singleLoad(vrMediaPlayer.getMainHandler().getLooper(), this);
    }
  }

  @Override
  public void onSingleManifestError(IOException exception) {
    callback.onRenderersError(exception, callbackId);
  }

  @Override
  public void onSingleManifest(MediaPresentationDescription manifest) {
    try {
      // Any runtime failure while building, such as an empty period list, is turned into an error
      // callback here.
      onManifestUnsafe(manifest);
    } catch (Exception e) {
      callback.onRenderersError(e, callbackId);
    }
  }

  /**
   * Uses only the first period and ends by calling onRenderers, or onRenderersError and returning
   * early.
   */
  private void onManifestUnsafe(MediaPresentationDescription manifest) {

    Period period = manifest.periods.get(0);
    boolean hasContentProtection = false;
    Handler mainHandler = vrMediaPlayer.getMainHandler();
    // One LoadControl and allocator are shared by the DASH video and audio sample sources, so both
    // draw on the same buffer pool.
    LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
    // This local meter shadows the field and is the one given to every data source, evaluator and
    // the Rekall source below.
    BandwidthMeter bandwidthMeter =
        new LoggingBandwidthMeter(250L).setBandwidthMeter(this.bandwidthMeter).setHandler(mainHandler);

    // Each index is -1 when the period has no set of that type.
    int videoAdaptationSetIndex = period.getAdaptationSetIndex(AdaptationSet.TYPE_VIDEO);
    int audioAdaptationSetIndex = period.getAdaptationSetIndex(AdaptationSet.TYPE_AUDIO);

    AdaptationSet videoAdaptationSet = null;
    AdaptationSet audioAdaptationSet = null;
    if (videoAdaptationSetIndex != -1) {
      videoAdaptationSet = period.adaptationSets.get(videoAdaptationSetIndex);
      // Protection on either set is enough to take the DRM path.
      hasContentProtection |= videoAdaptationSet.hasContentProtection();
    }
    if (audioAdaptationSetIndex != -1) {
      audioAdaptationSet = period.adaptationSets.get(audioAdaptationSetIndex);
      hasContentProtection |= audioAdaptationSet.hasContentProtection();
    }

    // Check drm support if necessary.
    DrmSessionManager drmSessionManager = null;
    // Fails only when both sets are absent; a period with just video or just audio still builds.
    if (videoAdaptationSet == null && audioAdaptationSet == null) {
      callback.onRenderersError(new IllegalStateException("No video or audio adaptation sets"), callbackId);
      return;
    }

    // A supplied drmCallback enters the DRM path even for unprotected content.
    if (hasContentProtection || (drmCallback != null)) {
      // MediaDrm exists only from API 18 (JELLY_BEAN_MR2), so older devices get
      // REASON_UNSUPPORTED_SCHEME.
      if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        callback.onRenderersError(new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME), callbackId);
        return;
      }
      try {
        // The offline flag takes precedence over the streaming manager. With protection but
        // neither flag nor callback, drmSessionManager stays null and the renderers are built
        // without DRM.
        if (isOfflineDrmMovie) {
          drmSessionManager = new OfflineDrmSessionManager(VideoUtil.WIDEVINE_UUID, mainHandler.getLooper(), drmCallback, null, mainHandler, vrMediaPlayer, drmSecurityLevel);
        } else if (drmCallback != null) {
          StreamingDrmSessionManager streamingDrmSessionManager = StreamingDrmSessionManager
              .newWidevineInstance(mainHandler.getLooper(), drmCallback, null, mainHandler, vrMediaPlayer);
          if (!drmSecurityLevel.isEmpty()) {
            try {
              // A failure here is only logged, and the session keeps its default level.
              streamingDrmSessionManager.setPropertyString(SECURITY_LEVEL_PROPERTY, drmSecurityLevel);
            }
            catch (Exception e) {
              Log.e(TAG, "Failed to set securityLevel property for StreamingDrmSessionManager");
            }
          }
          if (videoAdaptationSet != null
              && videoAdaptationSet.hasContentProtection()
              && getWidevineSecurityLevel(streamingDrmSessionManager) != SECURITY_LEVEL_1) {
            // The security level is queried but not enforced.
          }
          drmSessionManager = streamingDrmSessionManager;
        }
      } catch (UnsupportedDrmException e) {
        callback.onRenderersError(e, callbackId);
        return;
      }
    }

    // Collects positions in the set's representation list whose MIME type is MP4 or WebM and whose
    // size the player allows. For example, with representations [3840×2160, 1920×1080] and 4K
    // disallowed, the list becomes [1].
    ArrayList<Integer> videoRepresentationIndexList = new ArrayList<>();
    if (videoAdaptationSet != null) {
      List<Representation> videoRepresentationList = videoAdaptationSet.representations;
      for (int i = 0; i < videoRepresentationList.size(); i++) {
        Format representationFormat = videoRepresentationList.get(i).format;
        if ((representationFormat.mimeType.equals("video/mp4") || representationFormat.mimeType.equals("video/webm")) &&
            vrMediaPlayer.isResolutionAllowed(representationFormat.width, representationFormat.height)) {
          videoRepresentationIndexList.add(i);
        }
      }
    }

    int formatEvaluatorPeriodMs = 2000;
    int [] videoRepresentationIndices = Util.toArray(videoRepresentationIndexList);
    MediaCodecVideoTrackRenderer videoRenderer = null;
    MediaCodecAudioTrackRenderer audioRenderer = null;
    // When no representation passes, the video renderer stays null and audio may still be built.
    if (videoRepresentationIndexList.isEmpty()) {
      videoRenderer = null;
    } else {
      // The Rekall path skips the cache, the evaluators and the shared LoadControl.
      if (useRekallProtocol) {
        // Initialize RekallSampleSource instead of DashChunkSource
        RekallSampleSource rekallSampleSource = new RekallSampleSource()
                                                    .setRekallEndpoint(rekallBaseURI.getHost(), rekallBaseURI.getPort())
                                                    .setOkHttpClient(okHttpClient)
                                                    .setDashConfiguration(manifest, videoAdaptationSetIndex, videoRepresentationIndices)
                                                    .setTransferListener(bandwidthMeter);
        videoRenderer = new MediaCodecVideoTrackRenderer(rekallSampleSource, drmSessionManager,
            true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, null, mainHandler, vrMediaPlayer, 50);
      } else {
        DataSource videoDataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter,
                new OkHttpDataSource(userAgent, null, bandwidthMeter, 8000, HTTP_READ_TIMEOUT_MS));

        // The network source's class name is reported before it is wrapped by the cache, so
        // analytics see the underlying source.
        if (playerAnalytics != null) {
          playerAnalytics.onDataSourceChanged(videoDataSource.getClass().getSimpleName());
        }
        if (adaptiveViewportAnalytics != null) {
          adaptiveViewportAnalytics.onDataSourceChanged(videoDataSource.getClass().getSimpleName());
        }

        final Cache cache = new SimpleCache(vrMediaPlayer.getContext().getCacheDir(), new LeastRecentlyUsedCacheEvictor(CACHE_SIZE), vrMediaPlayer.isClearCacheOnPlay());
        // Video reads go through this cache on the app's cache directory before the network
        // source; audio is not cached.
        videoDataSource = new CacheDataSource(cache, videoDataSource, true, false);

        double bw = MAX_INITIAL_BITRATE_MBPS;
        long initialResponseTimeUs = 4000 * 100L;
        // Non-network URLs start at 2000.0 × 1,000,000 = 2,000,000,000 bps, which still fits in an
        // int (max 2,147,483,647). They also start with no response time, instead of 4000 × 100 =
        // 400,000 µs.
        if (!URLUtil.isNetworkUrl(url)) {
          bw = LOCAL_INITIAL_BITRATE_MBPS;
          initialResponseTimeUs = 0;
        }
        int initialBitrate = (int) (1_000_000 * bw);
        SampleSource videoSampleSource = null;
        ChunkSource videoChunkSource = null;
        // The viewport path re-evaluates format every 50 ms instead of 2000 ms.
        if (useAdaptiveViewport) {
          formatEvaluatorPeriodMs = 50; // shorter evaluation period for viewport adaptation
          ViewportOptimizedEvaluator evaluator =
              new ViewportOptimizedEvaluator(vrMediaPlayer, bandwidthMeter, initialBitrate, BANDWIDTH_FRACTION, GOP_FRACTION_TO_PLAY, initialResponseTimeUs);
          videoChunkSource = new AdaptiveDashChunkSource(manifest, videoAdaptationSetIndex, videoRepresentationIndices, videoDataSource, evaluator);
          videoSampleSource = new AdaptiveChunkSampleSource(videoChunkSource, loadControl, VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
              vrMediaPlayer.getMainHandler(), vrMediaPlayer, TYPE_VIDEO, 3, formatEvaluatorPeriodMs, 5000);
        } else {
          // The standard path adapts by bandwidth using the duration thresholds above.
          FormatEvaluator evaluator =
              new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter, initialBitrate, MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                  MAX_DURATION_FOR_QUALITY_DECREASE_MS, MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, BANDWIDTH_FRACTION);
          videoChunkSource = new DashChunkSource(manifest, videoAdaptationSetIndex, videoRepresentationIndices, videoDataSource, evaluator);
          videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl, VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
              vrMediaPlayer.getMainHandler(), vrMediaPlayer, TYPE_VIDEO, 3, formatEvaluatorPeriodMs);
        }
        // With DRM, the renderer gets the session manager, is allowed to play clear samples before
        // keys arrive, and has a 5000 ms joining time instead of 0.
        if (drmSessionManager != null) {
          videoRenderer =
              new MediaCodecVideoTrackRenderer(
                  videoSampleSource, drmSessionManager, true,
                  MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L,
                  null, mainHandler, vrMediaPlayer, 50);
        } else {
          videoRenderer =
              new MediaCodecVideoTrackRenderer(videoSampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L,
                  mainHandler, vrMediaPlayer, 50);
        }

      }
    }

    // Build the audio renderer.
    if (audioAdaptationSetIndex >= 0) {
      // Audio uses its own uncached network source with the same meter and timeouts as video.
      DataSource audioDataSource = new DefaultUriDataSource(vrMediaPlayer.getContext(), bandwidthMeter,
              new OkHttpDataSource(userAgent, null, bandwidthMeter, 8000, HTTP_READ_TIMEOUT_MS));
      // Reported again for audio, so a listener gets two reports when both tracks exist.
      if (playerAnalytics != null) {
        playerAnalytics.onDataSourceChanged(audioDataSource.getClass().getSimpleName());
      }
      if (adaptiveViewportAnalytics != null) {
        adaptiveViewportAnalytics.onDataSourceChanged(audioDataSource.getClass().getSimpleName());
      }
      // Null indices take every representation in the set, and FixedEvaluator keeps a single
      // format instead of adapting.
      ChunkSource audioChunkSource = new DashChunkSource(manifest, audioAdaptationSetIndex, null,
              audioDataSource, new FormatEvaluator.FixedEvaluator());
      // No handler or listener is passed, so audio load events are not reported to the player.
      SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl, AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
      if (drmSessionManager != null) {
        // Audio shares the video's DRM session manager.
        audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(audioSampleSource,
                drmSessionManager, true, spatializerCallback);
      } else {
        audioRenderer = new MediaCodecSpatializedAudioTrackRenderer(audioSampleSource, spatializerCallback);
      }
    }

    // Either renderer may be null here, depending on which adaptation sets and representations
    // survived.
    callback.onRenderers(videoRenderer, audioRenderer, callbackId);
  }

  /**
   * Maps the reported property to a constant: "L1" gives 1, "L3" gives 3, and any other value
   * gives -1.
   */
  private static int getWidevineSecurityLevel(StreamingDrmSessionManager manager) {
    String level = manager.getPropertyString(SECURITY_LEVEL_PROPERTY);
    return level.equals("L1") ? SECURITY_LEVEL_1 : (level.equals("L3") ? SECURITY_LEVEL_3 : SECURITY_LEVEL_UNKNOWN);
  }

  private static final String SECURITY_LEVEL_PROPERTY = "securityLevel";
  private static final int SECURITY_LEVEL_1 = 1;
  private static final int SECURITY_LEVEL_3 = 3;
  private static final int SECURITY_LEVEL_UNKNOWN = -1;
}
