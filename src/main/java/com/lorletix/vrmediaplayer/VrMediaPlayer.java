/*
 * Plays one movie at a time through either an ExoPlayer built from track renderers or the platform
 * MediaPlayer, chosen per movie by startMovie's useMediaPlayer argument. startMovie first releases
 * the previous movie. On the ExoPlayer path it then picks a renderer builder by streaming type,
 * and the builder answers through onRenderers, which creates the player, hands it a fresh Surface
 * from the controller and applies mute, play intent and resume position. Callbacks from both
 * engines funnel into onPlayerStateChanged or onError, which report to the PlayerController and to
 * analytics sinks that default to no-op objects. Offline DRM keys are obtained by running a
 * playback whose key response is saved as a JSON file and read back later through
 * onRestoreDrmSession.
 */
package com.lorletix.vrmediaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.webkit.URLUtil;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.adaptive.AdaptiveChunkSampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.drm.OfflineDrmSessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements every listener itself, so one object receives bandwidth, renderer, DRM, frame, chunk
 * and MediaPlayer events; most handlers either forward to the analytics sinks or turn a failure
 * into the fatal onError path.
 */
public class VrMediaPlayer implements
        AudioManager.OnAudioFocusChangeListener,
        BandwidthMeter.EventListener,
        ExoPlayer.Listener,
        MediaCodecAudioTrackRenderer.EventListener,
        MediaCodecVideoTrackRenderer.EventListener,
        StreamingDrmSessionManager.EventListener,
        OfflineDrmSessionManager.EventListener,
        SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        AdaptiveChunkSampleSource.EventListener,
        ChunkSampleSource.EventListener {

    private static final String TAG = "VrMediaPlayer";

    /**
     * getPlaybackState returns exoPlayer's state unchanged and compares the MediaPlayer states
     * against these, so these values share ExoPlayer's state numbering.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public static final String VIEWPORT_TYPE_DEFAULT = "default";
    public static final String VIEWPORT_TYPE_ORIENTED = "oriented";

    /**
     * Used both to encode in saveOfflineLicense and to decode in loadOfflineLicense, so a saved
     * keySetId reads back byte for byte without padding or line breaks.
     */
    private static final int BASE64_FLAGS = Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * True from startMovie until onRenderers or onPrepared. While it is set, getPlaybackState
     * reports STATE_PREPARING, and MediaPlayer position queries and seeks are skipped.
     */
    private boolean isPreparingMedia = false;

    /**
     * Applied on the ExoPlayer path by the ENDED branch of onPlayerStateChanged; MediaPlayer gets
     * it through setLooping instead.
     */
    private boolean loopPlayback = false;

    /**
     * Selects the engine that every control and query method talks to; startMovie sets it and
     * release() leaves it as it is.
     */
    private boolean useMediaPlayer = false;

    /**
     * Last percentage from onBufferingUpdate, returned by getBufferedPercentage on the MediaPlayer
     * path.
     */
    private int mediaPlayerBufferingPercentage = 0;
    /**
     * Set and cleared by onInfo; while true it takes precedence over mediaPlayerState in
     * getPlaybackState.
     */
    private boolean mediaPlayerIsBuffering = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * Last state passed to onPlayerStateChanged while the MediaPlayer path is active.
     */
    private int mediaPlayerState = STATE_IDLE;

    /**
     * Generation counter. release() increments it and builders receive the current value, so late
     * answers are dropped. Example: the first startMovie releases (value 1) and builds with 1; a
     * second startMovie releases (value 2) and builds with 2; a late reply tagged 1 is then
     * ignored.
     */
    private int callbackId = 0;

    // Same as ExoPlayer.getPlayWhenReady(), this value represents user's intent.
    private boolean lastReportedPlayWhenReady = false;
    // Same as ExoPlayer.getPlaybackState()
    private int lastReportedPlaybackState = -1;

    /**
     * The MediaPlayer data source, and the value getCurrentMovieFilename returns; release() resets
     * it to "".
     */
    private String currentMovieFilename = "";
    /**
     * True only on the ExoPlayer path when a non-empty streamingType was given.
     */
    private boolean isOnlineStreamingVideo = false;

    private final Context context;

    private final PlayerController playerController;

    private final AudioManager audioManager;
    private final AudioTrack.Spatializer spatializerCallback;

    /**
     * Built on the context's main looper; the bandwidth meter delivers its samples through it, and
     * builders can reach it through getMainHandler.
     */
    private final Handler mainHandler;
    private final RendererBuilderCallback rendererBuilderCallback;

    /**
     * The setters below replace these sinks and the controller; the constructor fills each with a
     * no-op object, so handlers call them without null checks.
     */
    private PlayerAnalytics analytics;
    private ChunkSourceListener videoChunkSourceListener;

    /**
     * One meter for the player's whole lifetime, shared by the DASH, SmoothStreaming and HLS
     * builders and reporting to onBandwidthSample.
     */
    private final BandwidthMeter bandwidthMeter;

    private ExoPlayer exoPlayer;
    /**
     * Kept from onRenderers so setMute can address the audio renderer by message; audioRenderer
     * stays null for a movie without audio.
     */
    private MediaCodecVideoTrackRenderer videoRenderer;
    private MediaCodecAudioTrackRenderer audioRenderer;
    // The surface last handed to a player, released with it
    private Surface movieSurface;
    /**
     * Read only when onRenderers creates the ExoPlayer, so changes made by the setters take effect
     * from the next movie on.
     */
    private int minBufferingTimeMs = 2500;
    private int minRebufferingTimeMs = 5000;
    /**
     * Shorter buffering thresholds used instead of the two above when the movie uses the adaptive
     * viewport.
     */
    private static final int ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING = 1000; // 1 sec
    private int adaptiveViewportMinBufferingTimeMs = ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING;
    private int adaptiveViewportMinRebufferingTimeMs = ADAPTIVE_VIEWPORT_MIN_BUFFERING_REBUFFERING;

    /**
     * volume is kept apart from isMuted so that unmuting restores the last volume instead of full
     * volume.
     */
    private boolean isMuted = false;
    private float volume = 1.0f;
    /**
     * Gates MediaPlayer.getDuration in getDuration; set once onPrepared runs or a video size
     * arrives.
     */
    private boolean mediaPlayerFileFormatReady = false;
    private boolean clearCacheOnPlay = false;
    private boolean is360 = false;

    /**
     * Set by startMovie only for 360 movies of type DASH; every direct adaptiveViewportAnalytics
     * call made here checks it first.
     */
    private boolean reportViewportAnalytics = false;
    private AdaptiveViewportController adaptiveViewportController;
    private boolean useAdaptiveViewport = false;

    /**
     * When set, any network URL uses the Rekall protocol whatever its streaming type, although a
     * proxy URL on the DASH path turns the protocol off again for that movie.
     */
    private boolean rekallActive = false;
    private boolean useRekallProtocol;
    private Uri rekallBaseURI = null;
    private AdaptiveViewportAnalytics adaptiveViewportAnalytics;

    /**
     * Holds the path a license is saved to during a key request, and the path it is loaded from
     * during offline playback; requestingOfflineKey tells onRestoreDrmSession which of the two
     * applies.
     */
    private String offlineDrmSavePath;
    private String downloadUrl;
    private boolean requestingOfflineKey = false;

    /**
     * Creates the main-thread handler before the bandwidth meter, because the meter posts its
     * samples to this object through that handler.
     */
    public VrMediaPlayer(Context context,
        PlayerController playerController,
        AudioManager audioManager,
        AudioTrack.Spatializer spatializerCallback) {
        this.context = context;
        this.playerController = playerController;
        this.audioManager = audioManager;
        this.spatializerCallback = spatializerCallback;
        this.mainHandler = new Handler(context.getMainLooper());
        this.rendererBuilderCallback = new InternalRendererBuilderCallback();
        this.analytics = new NoopPlayerAnalytics();
        this.videoChunkSourceListener = new NoopChunkSourceListener();
        this.adaptiveViewportController = new NoopAdaptiveViewportController();
        this.adaptiveViewportAnalytics = new NoopAdaptiveViewportAnalytics();

        this.bandwidthMeter = new DefaultBandwidthMeter(mainHandler, this);
    }

    /**
     * Uses DefaultAudioSpatializer as the spatializer handed to every renderer builder.
     */
    public VrMediaPlayer(Context context, PlayerController playerController,
            AudioManager audioManager) {
        this(context, playerController, audioManager, new DefaultAudioSpatializer());
    }

    public void setPlayerAnalytics(PlayerAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setVideoChunkSourceListener(ChunkSourceListener listener) {
        this.videoChunkSourceListener = listener;
    }

    public void setAdaptiveViewportController(AdaptiveViewportController controller) {
        this.adaptiveViewportController = controller;
    }

    public void setAdaptiveViewportAnalytics(AdaptiveViewportAnalytics analytics) {
        this.adaptiveViewportAnalytics = analytics;
    }

    /**
     * elapsedMs is scaled to microseconds for the sinks. Sizes in the log are divided by 1 << 20,
     * so 3145728 bytes prints as 3.00MB.
     */
    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bps, long responseTimeMs) {
        Log.v(TAG, String.format(
                "onBandwidthSample %.2fMB %dms = %.2fMB/s, response time %dms, buffered %dms",
                bytes / (double) (1 << 20),
                elapsedMs,
                bps / (double) (1 << 20),
                responseTimeMs,
                getBufferedPosition() - getCurrentPosition()));
        analytics.onBandwidthSample(elapsedMs * 1000L, bytes, bps);
        if (reportViewportAnalytics) {
            adaptiveViewportAnalytics.onBandwidthSample(elapsedMs * 1000L, bytes, bps,
                    responseTimeMs);
        }
    }

    /**
     * The elapsed time is converted from ms to µs and passed first, ahead of the frame count,
     * matching the order of PlayerAnalytics.onDroppedFrames.
     */
    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.d(TAG, String.format("onDroppedFrames count = %d\t\telapsed = %d ms",
                count, elapsed));
        analytics.onDroppedFrames(1000 * elapsed, count);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        onVideoSizeChanged(width, height);
    }

    /**
     * Shared by both engines' size callbacks. A zero dimension counts as fatal and goes through
     * onError, which releases the player; only a non-zero size reaches the controller. Marking the
     * format ready also lets getDuration query the MediaPlayer.
     */
    private void onVideoSizeChanged(final int width, final int height) {
        mediaPlayerFileFormatReady = true;
        analytics.onVideoSizeChanged(width, height);
        if (reportViewportAnalytics) {
            adaptiveViewportAnalytics.onVideoSizeChanged(width, height);
        }
        Log.d(TAG, String.format("onVideoSizeChanged: %dx%d", width, height));
        if ((width == 0) || (height == 0)) {
            onError(new IllegalArgumentException("The video size is 0. Could be because there was no video, no display surface was set,or the value was not determined yet."));
        } else {
            playerController.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Each resource is checked for null and cleared after its release, so a second call only bumps
     * callbackId, abandons focus again and reports onRelease again. useMediaPlayer, loopPlayback,
     * volume, isMuted and the offline request fields survive it.
     */
    public void release() {
        Log.d(TAG, "release");
        // Increment the callbackId, any onRenderers callback with a different callbackId will be ignored.
        callbackId++;
        // Captured before the flag is cleared below, so the stop notification at the end still
        // goes out for a movie that was reporting.
        boolean wasReportingViewportAnalytics = reportViewportAnalytics;
        mediaPlayerBufferingPercentage = 0;
        isPreparingMedia = false;
        is360 = false;
        reportViewportAnalytics = false;
        mediaPlayerIsBuffering = false;
        currentMovieFilename = "";
        isOnlineStreamingVideo = false;
        mediaPlayerFileFormatReady = false;
        useAdaptiveViewport = false;

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            // The field is cleared before mp.release(), so onPrepared and onError, which compare
            // mp with mediaPlayer, ignore this instance from here on.
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
            mediaPlayerState = STATE_IDLE;
        }
        if (movieSurface != null) {
            movieSurface.release();
            movieSurface = null;
        }

        releaseAudioFocus();
        if (wasReportingViewportAnalytics) {
            adaptiveViewportAnalytics.onStopMovieOrRelease();
        }
        analytics.onRelease();
    }

    /**
     * Fatal path: it logs, reports, tears everything down through release() and only then tells
     * the controller. Callers return right after it because the player objects are gone.
     */
    private void onError(Exception e) {
        Log.e(TAG, e.getMessage(), e);
        analytics.onError(e);
        // An offline key request that fails ends here, so later movies restore their saved keys.
        requestingOfflineKey = false;
        release();
        playerController.onError(e);
    }

    /**
     * Non-fatal path: it only logs and reports, and playback goes on.
     */
    private void onSoftError(Throwable throwable) {
        Log.w(TAG, throwable.getMessage(), throwable);
        analytics.onSoftError(throwable);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        Log.v(TAG, "onDrawnToSurface");
    }

    /**
     * Forwards to maybeReportViewportChange, which decodes the viewport orientation from the
     * format id.
     */
    @Override
    public void onBufferFormatIdChanged(String formatId, long releaseTimeNs) {
        maybeReportViewportChange(formatId, releaseTimeNs);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.v(TAG, "onDecoderInitialized " + ((decoderName == null) ? "null" : decoderName));
    }

    /**
     * Decoder, crypto, DRM and audio track failures all end the movie through onError.
     */
    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        onError(e);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        onError(e);
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
      onError(e);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        onError(e);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        onError(e);
    }

    /**
     * Package-level accessors for the renderer builders; getPlaybackLooper returns null until
     * onRenderers has created the ExoPlayer.
     */
    Handler getMainHandler() {
        return mainHandler;
    }

    Context getContext() {
        return context;
    }

    Looper getPlaybackLooper() {
        return (exoPlayer != null) ? exoPlayer.getPlaybackLooper() : null;
    }

    /**
     * Runs only when the controller allows it. The result is only logged, so playback starts
     * whether or not focus was granted.
     */
    void requestAudioFocus() {
        if (playerController.AllowAudioFocus() == true) {
            int audioFocusResult = audioManager.requestAudioFocus(this,
                                                                  AudioManager.STREAM_MUSIC,
                                                                  AudioManager.AUDIOFOCUS_GAIN);
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.v(TAG, "startMovie(): GRANTED audio focus");
            } else if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.v(TAG, "startMovie(): FAILED to gain audio focus");
            }
        }
    }

    private void releaseAudioFocus() {
        if (playerController.AllowAudioFocus() == true) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Only logs the change; losing focus neither pauses nor ducks playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (playerController.AllowAudioFocus() == true) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.v(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_GAIN");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered on each new SurfaceTexture by prepareMovieSurface; every frame goes to the
     * controller, and to viewport analytics only for 360 DASH movies.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        playerController.onFrameAvailable(surfaceTexture);
        if (reportViewportAnalytics) {
            adaptiveViewportAnalytics.onFrameAvailable();
        }
    }

    /**
     * Second half of startMovie on the ExoPlayer path, reached through
     * InternalRendererBuilderCallback when a builder finishes.
     */
    public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, int callbackId) {
        Log.d(TAG, String.format("onRenderers callbackId = %d", callbackId));
        // A reply tagged with an older callbackId belongs to a movie that was released since, so
        // it is dropped without touching the current state.
        if (this.callbackId != callbackId) {
            return;
        }
        // A movie without video is fatal, while a missing audio renderer is only a soft error and
        // the movie plays silent.
        if (videoRenderer == null) {
            onError(new IllegalStateException("onRenderers: videoRenderer is null"));
            return;
        }
        if (audioRenderer == null) {
            onSoftError(new IllegalStateException("onRenderers: audioRenderer is null"));
        }

        isPreparingMedia = false;
        this.videoRenderer = videoRenderer;
        this.audioRenderer = audioRenderer;

        // The renderer count given to the factory must match the renderers passed to prepare
        // below.
        int numRenderers = (audioRenderer != null) ? 2 : 1;

        // startMovie's call to release() has cleared exoPlayer before the build began, so a fresh
        // player is created here.
        assert(exoPlayer == null);
        exoPlayer = ExoPlayer.Factory.newInstance(numRenderers,
                (useAdaptiveViewport) ? adaptiveViewportMinBufferingTimeMs : minBufferingTimeMs,
                (useAdaptiveViewport) ? adaptiveViewportMinRebufferingTimeMs : minRebufferingTimeMs);
        exoPlayer.addListener(this);

        // Prepare exoPlayer's internal handler
        if (audioRenderer != null) {
            exoPlayer.prepare(videoRenderer, audioRenderer);
        } else {
            // This is a silent movie, thank you.
            exoPlayer.prepare(videoRenderer);
        }

        // Hand the video surface to the video renderer
        exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, prepareMovieSurface());

        // setMute() uses volume but could also be used before onRenderers()
        setMute(isMuted);

        // Start Playback by matching the client's intent
        exoPlayer.setPlayWhenReady(playerController.isPlayWhenReady());
        // If there is a seek position restoring from a semi-persisted state, seek to that position
        seekTo(playerController.getSeekPositionMsToResume());
    }

    /**
     * Uses the same stale-id filter as onRenderers, so a failed build from a released movie does
     * not tear down the current one.
     */
    public void onRenderersError(final Exception e, int callbackId) {
        Log.d(TAG, String.format("onRenderersError callbackId = %d", callbackId));
        if (this.callbackId != callbackId) {
            return;
        }
        onError(e);
    }

    public void setClearCacheOnPlay(boolean clearCache) {
        clearCacheOnPlay = clearCache;
    }

    public boolean isClearCacheOnPlay() {
        return clearCacheOnPlay;
    }

    /**
     * Playback state is not changed here directly; the engines report it through
     * onPlayerStateChanged. A failing MediaPlayer.pause is only a soft error.
     */
    public void pauseMovie() {
        Log.d(TAG, "pauseMovie()");
        analytics.onPause();
        if (useMediaPlayer) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.pause();
                }
                catch (Exception exception) {
                    onSoftError(exception);
                }
            }
        } else {
            if (exoPlayer != null) {
             exoPlayer.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Mute is applied again after restarting so the current isMuted and volume hold for the
     * resumed audio.
     */
    public void resumeMovie() {
        Log.d(TAG, "resumeMovie()");
        analytics.onResume();
        if (useMediaPlayer) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                }
                catch (Exception exception) {
                    onSoftError(exception);
                }
                setMute(isMuted);
            }
        } else {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                setMute(isMuted);
            }
        }
    }

    /**
     * A failing MediaPlayer.stop goes to onError, which already releases, hence the early return;
     * otherwise release() follows the stop of either engine.
     */
    public void stopMovie() {
        Log.d(TAG, "stopMovie()");

        if (useMediaPlayer) {
            if (mediaPlayer != null) {
                try {
                    Log.d(TAG, "movie stopped");
                    mediaPlayer.stop();
                }
                catch (Exception exception) {
                    onError(exception);
                    return;
                }
            }
        } else {
            if (exoPlayer != null) {
                Log.d(TAG, "movie stopped");
                exoPlayer.stop();
            }
        }

        release();
    }

    /**
     * streamingType, offlineLicensePath, streamingVideoProxyURL and adaptiveViewportType are
     * dereferenced without null checks, so callers pass "" for none; dashVideoManifestPlaylist may
     * be empty or null.
     */
    public void startMovie(
            String streamingVideoURL,
            String streamingType,
            String offlineLicensePath,
            String dashVideoManifestPlaylist,
            String streamingVideoProxyURL,
            String streamingSecuritylvl,
            boolean isEncrypted,
            boolean useMediaPlayer,
            String adaptiveViewportType,
            boolean is360,
            String uniqueID,
            String channel) {
        Log.d(TAG, "startMovie " + streamingVideoURL + " streamingType " +
                streamingType + " offlineLicensePath " + offlineLicensePath + " securityLevel " +
                streamingSecuritylvl + " is360 " + is360 + " ID " + uniqueID + " channel: " + channel);

        if (TextUtils.isEmpty(dashVideoManifestPlaylist) == false)
        {
            Log.d(TAG, "dashVideoManifestPlaylist available");
        }

        // Held across release and setup so that a concurrent startMovie or requestOfflineDRMKey
        // cannot interleave with this one.
        synchronized (this) {
            // Releasing first bumps callbackId and clears every per-movie flag before the new
            // values are set below.
            release();
            requestAudioFocus();

            if (isEncrypted == true) {
                playerController.onEncryptedMovie(streamingVideoURL);
            }

            currentMovieFilename = streamingVideoURL;

            // This test reads the useMediaPlayer argument; the field still holds the previous
            // movie's value until the assignment below.
            if (useMediaPlayer) {
                onPlayerStateChanged(true, STATE_IDLE);
            }

            // Set before any builder runs, so queries made while renderers are being built report
            // STATE_PREPARING.
            isPreparingMedia = true;

            boolean isNetworkUrl = URLUtil.isNetworkUrl(streamingVideoURL);
            this.useMediaPlayer = useMediaPlayer;
            this.is360 = is360;
            // Only the type "DASH_Over_TCP", compared ignoring case, turns the adaptive viewport
            // on; any other value, such as "None", turns it off.
            this.useAdaptiveViewport =
                    adaptiveViewportType.equalsIgnoreCase("DASH_Over_TCP");
            // Rekall applies only to network URLs, requested either by streaming type or by the
            // rekallActive switch.
            this.useRekallProtocol = isNetworkUrl &&
                    (streamingType.equalsIgnoreCase("Rekall") || rekallActive);
            // Sources that are not network URLs are reported to analytics as the literal "LOCAL"
            // instead of their path.
            final String url = isNetworkUrl ? streamingVideoURL : "LOCAL";
            PlayerAnalytics.VideoInfo info = new PlayerAnalytics.VideoInfo();
            info.url = url;
            info.streamingType = streamingType;
            info.useAdaptiveViewport = useAdaptiveViewport;
            info.is360 = is360;
            info.uniqueID = uniqueID;
            info.channel = channel;
            if (is360) {
                info.projection = this.useAdaptiveViewport ? "OFFSET_CUBEMAP_23" : "CUBEMAP_32";
            }
            // reportViewportAnalytics was cleared by release() above, so only a 360 movie whose
            // type is DASH, ignoring case, reports viewport analytics; a 360 Rekall movie does
            // not.
            if (is360 && "DASH".equalsIgnoreCase(streamingType)) {
                reportViewportAnalytics = true;
            }
            analytics.onStartMovie(info);
            if (reportViewportAnalytics) {
                adaptiveViewportAnalytics.onStartMovie(info);
            }
            if (useMediaPlayer) {

                // release() above nulled the previous MediaPlayer, so a new one is built here.
                assert(mediaPlayer == null);

                mediaPlayer = new MediaPlayer();

                // All MediaPlayer listeners are this object; their callbacks feed the same state
                // and error paths that ExoPlayer uses.
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnInfoListener(this);

                // set the surface for displaying video
                mediaPlayer.setSurface(prepareMovieSurface());

                // A data source that cannot be set is fatal, and each catch returns because
                // onError has released the new MediaPlayer.
                try {
                    Log.v(TAG, "mediaPlayer.setDataSource()");
                    mediaPlayer.setDataSource(currentMovieFilename);
                }
                catch (IllegalArgumentException exception) {
                    onError(exception);
                    return;
                }
                catch (IllegalStateException exception) {
                    onError(exception);
                    return;
                }
                catch (IOException exception) {
                    onError(exception);
                    return;
                }

                try {
                    // Sources that start with "http" (which includes https) are prepared
                    // asynchronously and reach onPrepared later; anything else is prepared on this
                    // thread.
                    if (currentMovieFilename.startsWith("http")) {
                        Log.v(TAG, "mediaPlayer.prepareAsync()");
                        mediaPlayer.prepareAsync();
                    }
                    else {
                        Log.v(TAG, "mediaPlayer.prepare()");
                        mediaPlayer.prepare();
                    }
                }
                catch (IllegalStateException e) {
                    onError(e);
                }
                catch (IOException e) {
                    onError(e);
                }
            }
            else {
                // An empty offlineLicensePath means online or clear playback; a non-empty one both
                // sets isOfflineDRM for the builder and gives onRestoreDrmSession a file to read.
                this.isOnlineStreamingVideo = streamingType.length() > 0;
                offlineDrmSavePath = (offlineLicensePath.length() > 0) ? offlineLicensePath : null;
                boolean isOfflineDRM = (offlineDrmSavePath != null);

                Log.d(TAG, "Is offline drm: " + isOfflineDRM);

                RendererBuilder builder = null;

                // DASH and Rekall both go through DashRendererBuilder; the Rekall protocol itself
                // is switched by setUseRekall from useRekallProtocol.
                if (streamingType.compareToIgnoreCase("DASH") == 0
                        || streamingType.compareToIgnoreCase("Rekall") == 0) {
                    MediaDrmCallback drmCallback = null;
                    // A proxy URL supplies the DRM callback and disables the Rekall protocol for
                    // this movie, even when Rekall was requested.
                    if (streamingVideoProxyURL.length() > 0) {
                        Log.d(TAG, "Proxy URL : " + streamingVideoProxyURL);
                        drmCallback = new WidevineTestMediaDrmCallback(streamingVideoProxyURL);
                        useRekallProtocol = false;
                    }

                    if (TextUtils.isEmpty(dashVideoManifestPlaylist) == true) {
                        Log.d(TAG, "DASH Streaming from URL : " + streamingVideoURL);
                    } else {
                        Log.d(TAG, "DASH Streaming from provided manifest playlist of length " +
                                dashVideoManifestPlaylist.length());
                    }

                    builder = new DashRendererBuilder(
                            this,
                            streamingVideoURL,
                            dashVideoManifestPlaylist,
                            streamingSecuritylvl,
                            drmCallback,
                            useAdaptiveViewport,
                            isOfflineDRM,
                            spatializerCallback)
                            .setUseRekall(useRekallProtocol)
                            .setRekallBaseURI(rekallBaseURI)
                            .setPlayerAnalytics(analytics)
                            .setAdaptiveViewportAnalytics(adaptiveViewportAnalytics)
                            .setBandwidthMeter(bandwidthMeter);
                } else if (streamingType.compareToIgnoreCase("SmoothStreaming") == 0) {
                    Log.d(TAG, "Smooth Streaming from URL : " + streamingVideoURL);
                    builder = new SmoothStreamingRendererBuilder(
                            this, streamingVideoURL, spatializerCallback, bandwidthMeter);
                } else if (streamingType.compareToIgnoreCase("HLS") == 0) {
                     Log.d(TAG, "HLS Streaming from URL : " + streamingVideoURL);
                    builder = new HlsRendererBuilder(
                            this, streamingVideoURL, spatializerCallback, bandwidthMeter);
                } else {
                    // Any other streaming type, including an empty one, plays the URL or file
                    // directly.
                    Log.d(TAG, "Direct url or ondisk video : " + streamingVideoURL);
                    builder = new DefaultRendererBuilder(this, streamingVideoURL, spatializerCallback);
                }

                // Tagged with the callbackId set by release() above; the result comes back through
                // rendererBuilderCallback to onRenderers or onRenderersError.
                builder.buildRenderers(rendererBuilderCallback, callbackId);
            }
        }
    }

    /**
     * Used for logging; any value outside the five states maps to "Unknown", including the -1 that
     * lastReportedPlaybackState starts with.
     */
    public static String getPlaybackStateString(int playbackState) {
        String text;
        switch (playbackState) {
            case STATE_IDLE:
                text = "STATE_IDLE";
                break;
            case STATE_PREPARING:
                text = "STATE_PREPARING";
                break;
            case STATE_BUFFERING:
                text = "STATE_BUFFERING";
                break;
            case STATE_READY:
                text = "STATE_READY";
                break;
            case STATE_ENDED:
                text = "STATE_ENDED";
                break;
            default:
                text = "Unknown";
                break;
        }
        return text;
    }

    /**
     * ExoPlayer calls this directly, and the MediaPlayer callbacks call it with states they set
     * themselves.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, String.format("onPlayerStateChanged: %b %s", playWhenReady, getPlaybackStateString(playbackState)));
        if (playbackState == STATE_BUFFERING || playbackState == STATE_READY) {
          Log.d(TAG, String.format("Current available buffer %dms", getBufferedPosition() - getCurrentPosition()));
        }

        // ExoPlayer looping is done here by seeking to 0 and resuming; MediaPlayer loops by itself
        // once setLooping has been called, so it is excluded.
        if (playbackState == STATE_ENDED) {
            boolean repeatMovie = (!useMediaPlayer && loopPlayback);
            if (repeatMovie) {
                seekTo(0);
                resumeMovie();
            }
        }

        // Stores the state that getPlaybackState returns on the MediaPlayer path when it is not
        // buffering.
        if (useMediaPlayer) {
            mediaPlayerState = playbackState;
        }

        // The state reported out is recomputed from isPlaying and getPlaybackState instead of
        // being taken from the arguments.
        maybeReportPlayerState();
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Log.v(TAG, "onPlayWhenReadyCommitted");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        onError(error);
    }

    /**
     * Precedence: preparing beats everything, then the MediaPlayer buffering flag, then the stored
     * or live engine state; with no ExoPlayer the result is STATE_IDLE.
     */
    public int getPlaybackState() {
        if (isPreparingMedia) {
            return STATE_PREPARING;
        }
        if (useMediaPlayer) {
            if (mediaPlayerIsBuffering) {
                return STATE_BUFFERING;
            } else {
                return mediaPlayerState;
            }
        } else {
            return exoPlayer != null ? exoPlayer.getPlaybackState() : STATE_IDLE;
        }
    }

    /**
     * Treats preparing as buffering, so callers can show a spinner from startMovie until the first
     * READY.
     */
    public boolean isPlaybackBuffering() {
        int playbackState = getPlaybackState();
        return playbackState == STATE_PREPARING || playbackState == STATE_BUFFERING;
    }

    /**
     * On the ExoPlayer path this is the play-when-ready intent, so it stays true while buffering;
     * MediaPlayer is asked directly, and an IllegalStateException from it yields false.
     */
    public boolean isPlaying () {
        boolean playing = false;

        if (useMediaPlayer) {
            if ((mediaPlayer == null) || (isPreparingMedia == true)) {
                playing = false;
            } else {
                try {
                    playing = mediaPlayer.isPlaying();
                }
                catch (IllegalStateException exception) {
                    onSoftError(exception);
                }
            }
        } else {
            if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Returns 0 with no player or while preparing; an IllegalStateException from MediaPlayer is a
     * soft error and also yields 0.
     */
    public long getCurrentPosition() {
        long positionMs = 0;

        if (useMediaPlayer) {
            if ((mediaPlayer == null) || (isPreparingMedia == true)) {
                positionMs = 0;
            } else {
                try {
                    positionMs = mediaPlayer.getCurrentPosition();
                }
                catch (IllegalStateException ise) {
                    onSoftError(ise);
                }
            }
        } else {
            if (exoPlayer != null) {
                positionMs = exoPlayer.getCurrentPosition();
            }
        }

        return positionMs;
    }

    /**
     * With the default no-op controller this is a zeroed float[3].
     */
    public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
        return adaptiveViewportController.getHeadOrientationPrediction(timeDeltaSeconds);
    }

    /**
     * The MediaPlayer path returns 0 until the format is ready, which also keeps the seekTo clamp
     * at 0 until then.
     */
    public long getDuration() {
        long durationMs = 0;

        if (useMediaPlayer) {
            if ((mediaPlayer == null) || (mediaPlayerFileFormatReady == false)) {
                durationMs = 0;
            } else {
                try {
                    durationMs = mediaPlayer.getDuration();
                }
                catch (IllegalStateException ise) {
                    onSoftError(ise);
                }
            }
        } else {
            if (exoPlayer != null) {
                durationMs = exoPlayer.getDuration();
            }
        }

        return durationMs;
    }

    /**
     * The MediaPlayer path tracks no buffered position and returns 0.
     */
    public long getBufferedPosition() {
        if (useMediaPlayer) {
            return 0;
        } else {
            return (exoPlayer != null) ? exoPlayer.getBufferedPosition() : 0;
        }
    }

    /**
     * MediaPlayer reports its percentage through onBufferingUpdate; ExoPlayer computes its own.
     */
    public int getBufferedPercentage() {
        if (useMediaPlayer) {
            return mediaPlayerBufferingPercentage;
        } else {
            return (exoPlayer != null) ? exoPlayer.getBufferedPercentage() : 0;
        }
    }

    /**
     * MediaPlayer seeks are clamped to [0, duration]: on a 60000 ms movie seekTo(90000) goes to
     * 60000 and seekTo(-5) to 0. ExoPlayer is only clamped at 0. Analytics receives the requested
     * value, even when the seek is skipped.
     */
    public void seekTo(long positionMs) {
        Log.d(TAG, "seekTo " + positionMs);

        if (useMediaPlayer) {
            // Skipped while preparing; onPrepared later seeks to the controller's resume position.
            if ((mediaPlayer == null) || (isPreparingMedia == true)) {
                // do nothing until we are prepared
            } else {
                try {
                    long clampedMs = Math.max(0, positionMs);
                    clampedMs = Math.min(clampedMs, getDuration());
                    mediaPlayer.seekTo((int) clampedMs);
                }
                catch (IllegalStateException ise) {
                    onSoftError(ise);
                }
            }
        } else {
          if (exoPlayer != null) {
              exoPlayer.seekTo(Math.max(0, positionMs));
          }
        }
        analytics.onSeek(positionMs);
    }

    /**
     * Notifies only on a change of either value: two BUFFERING callbacks in a row report once.
     * lastReportedPlaybackState starts at -1, so the first call always reports.
     */
    private void maybeReportPlayerState() {
        boolean playWhenReady = isPlaying();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady ||
                lastReportedPlaybackState != playbackState) {
            analytics.onStateChanged(playWhenReady, playbackState);
            if (reportViewportAnalytics) {
                adaptiveViewportAnalytics.onStateChanged(playWhenReady, playbackState);
            }
            playerController.onStateChanged(playWhenReady, playbackState);
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    public String getCurrentMovieFilename() {
        return currentMovieFilename;
    }

    public boolean isOnlineStreamingVideo() {
        return isOnlineStreamingVideo;
    }

    /**
     * Takes effect at the next onRenderers, since the values are only read when the ExoPlayer is
     * created.
     */
    public void setBufferingTime(int minBufferingTimeMs, int minRebufferingTimeMs) {
        this.minBufferingTimeMs = minBufferingTimeMs;
        this.minRebufferingTimeMs = minRebufferingTimeMs;
    }

    public void setAdaptiveViewportBufferingTime(int minBufferingTimeMs, int minRebufferingTimeMs) {
        this.adaptiveViewportMinBufferingTimeMs = minBufferingTimeMs;
        this.adaptiveViewportMinRebufferingTimeMs = minRebufferingTimeMs;
    }

    /**
     * On the ExoPlayer path only the flag is stored, and onPlayerStateChanged acts on it at ENDED.
     */
    public void setLooping (boolean needsToLoop) {
        loopPlayback = needsToLoop;
        if (useMediaPlayer) {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(needsToLoop);
            }
        }
    }

    // Implement MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "mediaPlayer.onCompletion");
        // Reports ENDED with playWhenReady false; the loop branch in onPlayerStateChanged skips
        // MediaPlayer, which loops on its own.
        onPlayerStateChanged(false, STATE_ENDED);
    }

    // Implement MediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.v(TAG, "mediaPlayer.onSeekComplete");
        // Only the controller is told; no state change is reported for a seek.
        playerController.onSeekComplete();
    }

    // Implement MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "mediaPlayer.onPrepared");
        // A callback from a MediaPlayer that release() has already dropped fails this check and is
        // ignored.
        if (mp == mediaPlayer) {
            isPreparingMedia = false;
            mediaPlayerFileFormatReady = true;

            // Mute and the resume position are applied before start, and READY is reported only
            // after start succeeds; a failing start is fatal.
            setMute(isMuted);
            seekTo(playerController.getSeekPositionMsToResume());

            try {
                mediaPlayer.start();
            } catch (Exception exception) {
                onError(exception);
                return;
            }
            onPlayerStateChanged(true, STATE_READY);
        }
    }

    // Implement MediaPlayer.OnVideoSizeChangedListener
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        onVideoSizeChanged(width, height);
    }

    // Implement MediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is stored as given and read back by getBufferedPercentage.
        mediaPlayerBufferingPercentage = percent;
    }

    // Implement MediaPlayer.OnInfoListener
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns false for every event, reporting none as handled; only buffering start and end
        // are acted on, mapped to BUFFERING and READY.
        boolean handled = false;

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mediaPlayerIsBuffering = true;
            onPlayerStateChanged(true, STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mediaPlayerIsBuffering = false;
            onPlayerStateChanged(true, STATE_READY);
        }

        return handled;
    }

    // MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean errorHandled = false;

        if (mp == mediaPlayer) {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:        // -1004
                    onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_IO"));
                    errorHandled = true;
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED: // -1007
                    onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_MALFORMED"));
                    errorHandled = true;
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT: // -110
                    onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_TIMED_OUT"));
                    errorHandled = true;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: // -1010
                    onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_UNSUPPORTED"));
                    errorHandled = true;
                    break;
                default:
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED: // 100
                            onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_SERVER_DIED"));
                            errorHandled = true;
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN: /* 1 */
                            onError(new Exception("MediaPlayer.onError: MEDIA_ERROR_UNKNOWN"));
                            errorHandled = true;
                            break;
                        default:
                            onSoftError(new IllegalArgumentException("MediaPlayer.onError: unknown arguments"));
                            break;
                    }
                    break;
            }
        }

        return errorHandled;
    }

    /**
     * isMuted is stored even with no player, so onRenderers and onPrepared can apply it later.
     * Example: setVolume(0.5f) while muted keeps the audio silent, and setMute(false) then plays
     * at 0.5.
     */
    public void setMute (boolean toMute) {
        if (useMediaPlayer) {
            if (mediaPlayer != null) {
                if (toMute) {
                    mediaPlayer.setVolume(0, 0);
                } else {
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        } else {
            if (exoPlayer != null && audioRenderer != null) {
                if (toMute) {
                    exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0f);
                } else {
                    exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
                }
            }
        }

        isMuted = toMute;
    }

    /**
     * Goes through setMute so a new volume is not applied while muted.
     */
    public void setVolume(float v) {
        volume = v;
        setMute(isMuted);
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Read by startMovie, so the switch affects the next movie only.
     */
    public void setRekallActive(boolean rekallActive) {
        this.rekallActive = rekallActive;
    }

    public void setRekallBaseURI(Uri rekallBaseURI) {
        this.rekallBaseURI = rekallBaseURI;
    }

    /**
     * Called once per movie, by onRenderers and by startMovie's MediaPlayer branch, after
     * release() has cleared the previous surface.
     */
    protected Surface prepareMovieSurface() {
        // Each call asks the controller for a new SurfaceTexture and wraps it in a new Surface,
        // which release() releases. Registering this listener routes its frames through
        // onFrameAvailable to the controller.
        SurfaceTexture texture = playerController.prepareNewVideo();
        texture.setOnFrameAvailableListener(this);

        movieSurface = new Surface(texture);
        return movieSurface;
    }

    /**
     * The viewport is decoded from the format id. Example: a yaw and pitch of {30, -10} reach the
     * controller as yaw -30 and pitch -10. An id with no orientation gives the default viewport at
     * 0, 0.
     */
    private void maybeReportViewportChange(String formatId, long releaseTimeNs) {
        if (reportViewportAnalytics) {
            adaptiveViewportAnalytics.onViewportChange(formatId);
        }

        if (useAdaptiveViewport) {
            float[] yawPitch = AdaptiveViewportMath.extractYawAndPitchFromFormatId(formatId);
            if (yawPitch != null) {
                this.adaptiveViewportController.onViewportChange(
                        VIEWPORT_TYPE_ORIENTED,
                        -yawPitch[0],
                        yawPitch[1],
                        releaseTimeNs);
            } else {
                this.adaptiveViewportController.onViewportChange(
                        VIEWPORT_TYPE_DEFAULT,
                        0f, 0f, releaseTimeNs);
            }
        }
    }

    /**
     * Package-level hook that defers to the controller's AllowResolution.
     */
    boolean isResolutionAllowed(int w, int h) {
        return playerController.AllowResolution(w, h);
    }

    /**
     * Reads a JSON file whose "keySetId" holds the Base64 key set id. A missing path, a directory,
     * an unreadable file or bad JSON is only logged and returns null.
     */
    private byte[] loadOfflineLicense(String licensePath)
    {
        Log.d(TAG, "loadOfflineLicense from " + licensePath);

        try {
            File licenseFile = new File(licensePath);

            if (licenseFile.exists() && !licenseFile.isDirectory()) {
                FileInputStream fi = new FileInputStream(licenseFile);
                String licenseJsonStr;
                try {
                    licenseJsonStr = VideoUtil.convertInputStreamToString(fi);
                }
                finally {
                    // Closed in finally so the stream is released even when reading fails.
                    fi.close();
                }
                JSONObject licenseJsonObject = new JSONObject(licenseJsonStr);
                String savedKeySetIdStr = licenseJsonObject.getString("keySetId");
                return Base64.decode(savedKeySetIdStr, BASE64_FLAGS);
            }
        }
        catch (IOException e) {
            Log.d(TAG, "sessionRestored IOException: " + e.toString());
        }
        catch(Exception e) {
            Log.d(TAG, "sessionRestored Exception: " + e.toString());
        }

        return null;
    }

    private boolean saveOfflineLicense(byte[] keySetId, String licensePath)
    {
        // A null or empty path writes nothing. Failures are only logged, and false is returned
        // unless the license was written.
        Log.d(TAG, "saveOfflineLicense" );

        if (licensePath == null || licensePath.isEmpty()) {
            Log.d(TAG, "saveOfflineLicense empty licensePath" );
            return false;
        }

        try {
            // Encoded with the same flags loadOfflineLicense decodes with.
            String keySetIdStr = Base64.encodeToString(keySetId, 0, keySetId.length, BASE64_FLAGS);

            JSONObject licenseObject = new JSONObject();
            licenseObject.put("keySetId", keySetIdStr);

            Log.d(TAG, "SAVING - savedKeySet: " + Arrays.toString(keySetId));

            // FileWriter replaces any existing file at the path.
            FileWriter file = new FileWriter(licensePath);

            try {
                file.write(licenseObject.toString());
                Log.d(TAG, "Saved " + licensePath);
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            finally {
                // A failure in flush or close escapes this finally and is caught below, which also
                // returns false.
                file.flush();
                file.close();
            }
            return true;
        }
        catch (Exception e) {
            Log.d(TAG, "saveOfflineLicense error - " + e.toString());
        }
        return false;
    }

    // OfflineDrmSessionManager.EventListener
    @Override
    public void onDrmKeyResponse(byte[] keySetId) {
        // The playback that produced the key is stopped first. keyResult needs a non-empty
        // keySetId that saveOfflineLicense wrote. The request fields are cleared only after the
        // controller has been told.
        Log.d(TAG, "onDrmKeyResponse keySetId: " + Arrays.toString(keySetId));

        // release() inside stopMovie does not clear offlineDrmSavePath or downloadUrl, so both are
        // still set for the save and the report below.
        stopMovie();

        assert((offlineDrmSavePath != null) && (offlineDrmSavePath.length() > 2));

        boolean keyResult = false;

        // A null or empty keySetId is reported to the controller as a failure without writing a
        // file.
        if ((keySetId != null) && (keySetId.length > 0)) {
            keyResult = saveOfflineLicense(keySetId, offlineDrmSavePath);
        }

        playerController.onOfflineDRMResult(downloadUrl, keyResult);

        // reset the offline request state
        offlineDrmSavePath = null;
        downloadUrl = null;
        requestingOfflineKey = false;
    }

    // OfflineDrmSessionManager.EventListener
    @Override
    public int onDrmPostKeyRequestType() {
        // Every key request made through the offline session manager asks for an offline key, so
        // the response carries a keySetId that can be saved.
        return MediaDrm.KEY_TYPE_OFFLINE;
    }

    // OfflineDrmSessionManager.EventListener
    @Override
    public byte[] onRestoreDrmSession() {
        byte[] savedKeySetId = null;

        if (requestingOfflineKey == true) {
            // ignore
        } else if ((offlineDrmSavePath != null) && (offlineDrmSavePath.length() > 2)) {
            savedKeySetId = loadOfflineLicense(offlineDrmSavePath);
            offlineDrmSavePath = null;
        }

        return savedKeySetId;
    }

    /**
     * Runs a DASH-style playback on the ExoPlayer path only to obtain a key. It ends in
     * onDrmKeyResponse, which saves and reports, or in onError, which clears requestingOfflineKey.
     */
    public void requestOfflineDRMKey(
            String saveLicensePath,         // path to save the key file to
            String downloadUrl_,            // the url we are requesting a key for
            String mpdPath,                 // the remote mpd path
            String streamingVideoProxyURL,
            String streamingType,
            String streamingSecuritylvl) {

        Log.d(TAG, "requestOfflineDRMKey " + saveLicensePath + " " + mpdPath + " " +
                streamingVideoProxyURL + " " + streamingType + " " + streamingSecuritylvl);

        // Set before startMovie, whose release() leaves these fields alone; startMovie sets
        // offlineDrmSavePath again from saveLicensePath and so marks the movie as offline DRM.
        offlineDrmSavePath = saveLicensePath;
        downloadUrl = downloadUrl_;
        requestingOfflineKey = true;

        // Java monitors are reentrant, so startMovie can lock this object again inside this block.
        synchronized (this) {
            startMovie(mpdPath, streamingType, saveLicensePath, "", streamingVideoProxyURL,
                    streamingSecuritylvl, true, false, "None", false, "", "");
        }
    }

    // RendererBuilderCallback
    private class InternalRendererBuilderCallback implements RendererBuilderCallback {

        /**
         * Forwards both results to the outer player, where the callbackId check takes place.
         */
        @Override
        public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, int callbackId) {
            VrMediaPlayer.this.onRenderers(videoRenderer, audioRenderer, callbackId);
        }

        @Override
        public void onRenderersError(Exception e, int callbackId) {
            VrMediaPlayer.this.onRenderersError(e, callbackId);
        }
    }

    /**
     * An implementation must answer with one of the callback methods and the callbackId it was
     * given; until it does, isPreparingMedia stays set.
     */
    interface RendererBuilder {
        void buildRenderers(RendererBuilderCallback callback, int callbackId);
    }

    /**
     * The callbackId has to be echoed back unchanged so that stale results can be told apart.
     */
    interface RendererBuilderCallback {
        void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, int callbackId);
        void onRenderersError(Exception e, int callbackId);
    }

    // AdaptiveChunkSampleSource.EventListener & ChunkSampleSource.EventListener

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger,
                              Format format, int mediaStartTimeMs, int mediaEndTimeMs) {
        // Reduces the chunk event to its format id and marks initialization chunks through the
        // chunk type.
        videoChunkSourceListener.onLoadStarted(
                sourceId, format.id, trigger, type == Chunk.TYPE_MEDIA_INITIALIZATION,
                mediaStartTimeMs, mediaEndTimeMs, length);
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger,
                                Format format, int mediaStartTimeMs, int mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs) {
        // Only the time range and the byte count are passed on; the timing arguments are dropped.
        videoChunkSourceListener.onLoadCompleted(
                sourceId, mediaStartTimeMs, mediaEndTimeMs, bytesLoaded);
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        // Not interested
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        // Not interested
    }

    @Override
    public void onUpstreamDiscarded(
            int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
        // Not interested
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger,
                                          int mediaTimeMs) {
        // Forwarded to the chunk listener in all cases, and to viewport analytics only when that
        // reporting is on.
        videoChunkSourceListener.onDownstreamFormatChanged(
                sourceId, format.id, trigger, mediaTimeMs);
        if (reportViewportAnalytics) {
            adaptiveViewportAnalytics.onDownstreamFormatChanged(format);
        }
    }

    /**
     * prepareNewVideo is called once per movie, and isPlayWhenReady and getSeekPositionMsToResume
     * are read when an engine becomes ready, so the controller must answer them for the new movie
     * by then.
     */
    public static interface PlayerController {
        SurfaceTexture prepareNewVideo();
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onOfflineDRMResult(String id, boolean success);
        void onVideoSizeChanged(int width, int height);
        long getSeekPositionMsToResume();
        boolean AllowResolution(int w, int h);
        boolean AllowAudioFocus();
        void onFrameAvailable(SurfaceTexture surfaceTexture);
        boolean isPlayWhenReady();
        void onEncryptedMovie(String video);
        void onSeekComplete();
    }

    /**
     * Receives every event for every movie; the viewport-specific sink below is used only for 360
     * DASH movies.
     */
    public static interface PlayerAnalytics {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onVideoSizeChanged(int width, int height);
        void onDroppedFrames(long elapsedTimeUs, long framesDropped);
        void onBandwidthSample(long elapsedTimeUs, long totalBytes, long bytesPerSecond);
        void onSeek(long positionMs);
        void onStartMovie(PlayerAnalytics.VideoInfo videoInfo);
        void onDataSourceChanged(String dataSource);
        void onError(Throwable throwable);
        void onSoftError(Throwable throwable);
        void onResume();
        void onPause();
        void onRelease();

        /**
         * startMovie fills url, streamingType, the two flags, uniqueID, channel and, for 360
         * movies, projection; startMovieTimeNs and dataSource are left at their defaults here.
         */
        class VideoInfo {
            public String url;
            public long startMovieTimeNs;
            public String streamingType;
            public boolean is360;
            public boolean useAdaptiveViewport;
            public String dataSource;
            public String projection;
            public String channel;
            public String uniqueID;
        }
    }

    /**
     * Every method is called only while reportViewportAnalytics is set, except that
     * DashRendererBuilder receives this sink for each DASH movie.
     */
    public static interface AdaptiveViewportAnalytics {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onBandwidthSample(
                long elapsedTimeUs, long totalBytes, long bytesPerSecond, long responseTimeMs);
        void onStopMovieOrRelease();
        void onStartMovie(VrMediaPlayer.PlayerAnalytics.VideoInfo info);
        void onVideoSizeChanged(int width, int height);
        void onDataSourceChanged(String dataSource);
        void onViewportChange(String formatId);
        void onFrameAvailable();
        void onDownstreamFormatChanged(Format format);
    }

    /**
     * Fed by the chunk callbacks above; onDownstreamDiscarded is not called from this class.
     */
    public static interface ChunkSourceListener {
        void onLoadStarted(int sourceId, String formatId, int trigger,
                           boolean isInit, int mediaStartTimeMs, int mediaEndTimeMs,
                           long totalBytes);
        void onLoadCompleted(int sourceId, int mediaStartTimeMs,
                             int mediaEndTimeMs, long bytesLoaded);
        void onDownstreamDiscarded(int sourceId, int stage, int durationMs,
                                   long totalDurationMs, long totalBytes);
        void onDownstreamFormatChanged(int sourceId, String formatId,
                                       int trigger, int bufferMs);
    }

    /**
     * getHeadOrientationPrediction is forwarded from getHeadOrientationPrediction;
     * onViewportChange receives yaw already negated.
     */
    public static interface AdaptiveViewportController {
        float[] getHeadOrientationPrediction(double timeDeltaSeconds);
        void onViewportChange(String type, float yaw, float pitch, long releaseTimeNs);
    }

    /**
     * Default sink that lets the player run without any analytics attached.
     */
    private static class NoopPlayerAnalytics implements PlayerAnalytics {
        @Override public void onStateChanged(boolean playWhenReady, int playbackState) {}
        @Override public void onVideoSizeChanged(int width, int height) {}
        @Override public void onDroppedFrames(long elapsedTimeUs, long framesDropped) {}
        @Override
        public void onBandwidthSample(long elapsedTimeUs, long totalBytes, long bytesPerSecond) {}
        @Override public void onSeek(long position) {}
        @Override public void onStartMovie(final VideoInfo videoInfo) {}
        @Override public void onDataSourceChanged(String dataSource) {}
        @Override public void onError(Throwable throwable) {}
        @Override public void onSoftError(Throwable throwable) {}
        @Override public void onResume() {}
        @Override public void onPause() {}
        @Override public void onRelease() {}
    }

    private static class NoopAdaptiveViewportAnalytics implements AdaptiveViewportAnalytics {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {}
        @Override public void onBandwidthSample(long elapsedTimeUs, long totalBytes, long bytesPerSecond, long responseTimeMs) {}
        @Override public void onStopMovieOrRelease() {}
        @Override public void onStartMovie(PlayerAnalytics.VideoInfo info) {}
        @Override public void onVideoSizeChanged(int width, int height) {}
        @Override public void onDataSourceChanged(String dataSource) {}
        @Override public void onViewportChange(String formatId) {}
        @Override public void onFrameAvailable() {}
        @Override public void onDownstreamFormatChanged(Format format) {}
    }

    private static class NoopChunkSourceListener implements ChunkSourceListener {
        @Override
        public void onLoadStarted(int sourceId, String formatId, int trigger,
                                  boolean isInit, int mediaStartTimeMs, int mediaEndTimeMs, long totalBytes) { }
        @Override
        public void onLoadCompleted(int sourceId, int mediaStartTimeMs,
                                    int mediaEndTimeMs, long bytesLoaded) { }
        @Override
        public void onDownstreamDiscarded(int sourceId, int stage,
                                          int durationMs, long totalDurationMs, long totalBytes) { }
        @Override public void onDownstreamFormatChanged(int sourceId, String formatId,
                                                        int trigger, int bufferMs) { }
    }

    /**
     * Returns a new zeroed array on each call, so callers may modify it.
     */
    private static class NoopAdaptiveViewportController implements AdaptiveViewportController {
        @Override
        public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
            return new float[3];
        }
        @Override public void onViewportChange(String type, float yaw, float pitch, long timeNs) { }
    }
}
