/*
 * Plays one movie through ExoPlayer, using either one combined audio-and-video track or separate
 * audio and video tracks when the streaming type is DASH. startMovie releases earlier state, picks
 * the track layout, and asks a renderer builder chosen by streaming type to build renderers,
 * passing it a callback and the current callbackId. The renderers come back through onRenderers,
 * which attaches them to the tracks, points video output at a new Surface and reapplies the mute
 * state. Because release bumps callbackId, late results from an earlier start are dropped. Status,
 * buffering and chunk-load queries go to the video track; mute, volume and audio debug text go to
 * the audio track.
 */
package com.lorletix.cinema;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.io.IOException;

/**
 * Of the listener callbacks, only video size changes and four chunk-load events are acted on, the
 * decoder-initialized event is only logged, and the rest are empty. The object is passed as itself
 * to each renderer builder.
 */
public class SyncedMediaPlayer implements
                                  AudioManager.OnAudioFocusChangeListener,
                                  SurfaceTexture.OnFrameAvailableListener,
                                  BandwidthMeter.EventListener,
                                  MediaCodecAudioTrackRenderer.EventListener,
                                  MediaCodecVideoTrackRenderer.EventListener,
                                  StreamingDrmSessionManager.EventListener,
                                  ChunkSampleSource.EventListener
{
    private static final String TAG = "SyncedMediaPlayer";

    // Main activity for reporting callbacks to
    private MainActivity mainActivity = null;

    // Media player used when audio and video is played back together
    private SyncedMediaPlayerTrack mediaPlayer = null;

    // Media players used when audio and video is played back separately (Async playback)
    private SyncedMediaPlayerTrack audioPlayer = null;
    /**
     * Tracks are created lazily and kept across restarts; release frees their resources but leaves
     * the references set, so the next startMovie reuses them after prepareForMovieStart.
     */
    private SyncedMediaPlayerTrack videoPlayer = null;

    private final Context context;

    // A handler for the ui thread
    private final Handler mainHandler;

    // A callback class for building the renderers
    private final RendererBuilderCallback rendererBuilderCallback;

    /**
     * Passed only to the HLS and DASH builders.
     */
    private final VrMediaPlayer.PlayerController mPlayerController;
    /**
     * Passed to all three renderer builders.
     */
    private final AudioTrack.Spatializer mSpatializerCallback;

    // If a new callback is received with an older callback id
    // this callback will be discarded. Id is updated when playback
    // is released.
    private int callbackId = 0;

    // Time synchronized playback info
    private boolean isSocialMoviePaused = false;

    // Did the media player fail to initialize
    private boolean playbackFailed = false;

    // If audio & video tracks will be played back in separate ExoPlayer tracks (Async)
    private boolean hasAsyncPlaybackTracks = false;

    /**
     * The last requested mute state, kept so onRenderers can apply it once renderers exist, even
     * if setMute ran before any track was ready.
     */
    private boolean isMuted = false;
    /**
     * Volume sent while unmuted; muting sends 0 without touching this value, so unmuting restores
     * it.
     */
    private float volume = 1.0f;

    // The surface last sent to the video track, released with the tracks
    private Surface surface = null;


    /**
     * The handler is bound to the context's main looper, and one callback object is made here and
     * reused for every build.
     */
    public SyncedMediaPlayer(
            Context context,
            MainActivity main_activity,
            VrMediaPlayer.PlayerController playerController,
            AudioTrack.Spatializer spatializerCallback)
    {
        this.context = context;
        mainActivity = main_activity;
        mainHandler = new Handler(context.getMainLooper());
        rendererBuilderCallback = new InternalRendererBuilderCallback();
        mPlayerController = playerController;
        mSpatializerCallback = spatializerCallback;
    }

    /**
     * Every start runs release first, so a build still pending from the last start is ignored. For
     * example, with callbackId at 3, release raises it to 4 and the new builder gets 4. A late
     * onRenderers carrying 3 then fails the id check and does nothing.
     */
    public void startMovie(String uri, String streamingType) {
        Log.i(TAG, "Starting synced movie playback from " + uri + ", streaming type : " + streamingType);

        synchronized (this) {

            // Must run before the mode flag changes, since release frees whichever tracks exist
            // from either mode.
            release();

            isSocialMoviePaused = false;
            playbackFailed = false;
            // Only "DASH", in any letter case, splits audio and video; "HLS" and every other type
            // use the combined track.
            hasAsyncPlaybackTracks = (streamingType.compareToIgnoreCase("DASH") == 0);

            // Initialize movie playback
            if (hasAsyncPlaybackTracks)
            {
                Log.i(TAG, "playing back with async audio & video tracks");

                // We are playing back audio & video as seperate streams

                if (audioPlayer == null) {
                    audioPlayer = new SyncedMediaPlayerTrack(mainActivity, SyncedMediaPlayerTrack.TRACK_AUDIO);
                }
                if (videoPlayer == null) {
                    videoPlayer = new SyncedMediaPlayerTrack(mainActivity, SyncedMediaPlayerTrack.TRACK_VIDEO);
                }
                // Called on each start, including on track objects reused from an earlier movie.
                audioPlayer.prepareForMovieStart();
                videoPlayer.prepareForMovieStart();
            }
            else
            {
                Log.i(TAG, "playing back with audio & video in one track");

                // We are playing back audio and video in one stream
                // use the media player object which can playback both

                if (mediaPlayer == null) {
                    mediaPlayer = new SyncedMediaPlayerTrack(mainActivity, SyncedMediaPlayerTrack.TRACK_MEDIA);
                }
                mediaPlayer.prepareForMovieStart();

                // streaming speed isn't calculated for combined audio + video
                mediaPlayer.canCalcStreamingSpeed = false;
            }

            // Build the renderers, they are passed back via callback
            RendererBuilder rendererBuilder = null;

            // Matching ignores case. DASH gets the DASH builder, HLS gets the HLS builder, and any
            // other string falls through to the default builder.
            if (streamingType.compareToIgnoreCase("HLS") == 0)
            {
                rendererBuilder = new SyncedHlsRendererBuilder(this, uri, mPlayerController, mSpatializerCallback);
            }
            else
            if (streamingType.compareToIgnoreCase("DASH") == 0)
            {
                rendererBuilder = new SyncedDashRendererBuilder(this, uri, "", null, mPlayerController, mSpatializerCallback);
            }
            else
            {
                rendererBuilder = new SyncedDefaultRendererBuilder(this, uri, mSpatializerCallback);
            }

            if (rendererBuilder != null)
            {
                // The builder must echo callbackId back with its result, which may arrive later
                // through rendererBuilderCallback.
                rendererBuilder.buildRenderers(rendererBuilderCallback, callbackId);
            }

        }
    }


    /**
     * Result channel for a renderer build; callbackId is the value the build was started with and
     * is compared with the current one on return.
     */
    interface RendererBuilderCallback {
        public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer,
                                        MediaCodecAudioTrackRenderer audioRenderer, int callbackId);
        public void onRenderersError(Exception e, int callbackId);
    }

    /**
     * Implemented by the three builders startMovie picks from; each gets the callback and the id
     * to echo.
     */
    interface RendererBuilder {
        public void buildRenderers(RendererBuilderCallback callback, int callbackId);
    }

    /**
     * Package-private accessor for the handler on the main looper.
     */
    Handler getMainHandler() {
        return mainHandler;
    }


    /**
     * Bumps callbackId before freeing anything, so an in-flight build result that arrives later is
     * discarded rather than attached to released tracks.
     */
    public void release() {

        // Update the callback gen id so any outstanding callbacks will be discarded.
        callbackId++;

        if (null != audioPlayer)
            audioPlayer.release();
        if (null != videoPlayer)
            videoPlayer.release();
        if (null != mediaPlayer)
            mediaPlayer.release();
        // The surface is released last and cleared, so onRenderers can create a fresh one for the
        // next movie.
        if (null != surface) {
            surface.release();
            surface = null;
        }
    }


    /**
     * Stops each existing track before release frees it.
     */
    public void stopMovie() {
        if (null != audioPlayer)
            audioPlayer.stop();
        if (null != videoPlayer)
            videoPlayer.stop();
        if (null != mediaPlayer)
            mediaPlayer.stop();

        release();
    }

    /**
     * Acts only when callbackId matches the latest start. Both renderers must be non-null; then
     * they go to the tracks of the current mode, the video track's player gets a Surface, and
     * setMute reapplies the stored mute state and volume.
     */
    public void onRenderers(
            MediaCodecVideoTrackRenderer videoRenderer,
            MediaCodecAudioTrackRenderer audioRenderer,
             int callbackId)
    {
        Log.d(TAG, String.format("onRenderers callbackId = %d",callbackId));
        // This is a callback from building the renderers.
        // Cue up the audio and video tracks and prepare the renderer for playback
        if (this.callbackId == callbackId)
        {
            // A missing renderer, either one, is treated like a build error.
            if (videoRenderer != null && audioRenderer != null)
            {
                //Set the audio & video renderers for the video player
                if (hasAsyncPlaybackTracks && audioPlayer != null && videoPlayer != null)
                {
                    audioPlayer.prepareWithRenderer(audioRenderer);
                    videoPlayer.prepareWithRenderer(videoRenderer);
                }
                else
                if (!hasAsyncPlaybackTracks && mediaPlayer != null)
                {
                    mediaPlayer.prepareWithRenderer(audioRenderer, videoRenderer);
                }
                else
                {
                    // Reached when the expected tracks for the mode don't exist; the code still
                    // goes on to try the surface and mute steps.
                    Log.i(TAG, "Player was not setup properly, async playback : " +
                          hasAsyncPlaybackTracks + ", audioPlayer : " +
                          audioPlayer + ", videoRenderer : " + videoRenderer +
                          ", mediaPlayer : " + mediaPlayer);
                }

                MediaCodecVideoTrackRenderer videoTrackRenderer = null;
                ExoPlayer videoExoPlayer = null;

                // In combined mode this is mediaPlayer, so the surface goes to the single player's
                // video renderer.
                SyncedMediaPlayerTrack videoTrack = getVideoTrack();
                if (videoTrack != null)
                {
                    videoExoPlayer = videoTrack.player;
                    videoTrackRenderer = videoTrack.getVideoTrackRenderer();
                }
                else
                {
                    Log.i(TAG, "Player track was not setup properly - videoTrack is NULL");
                }

                // Send the movie to the selected video surface
                if (videoExoPlayer != null && videoTrackRenderer != null)
                {
                    // prepareNewVideo supplies a SurfaceTexture that the Surface wraps; the
                    // Surface is kept in the field so release can free it.
                    surface = new Surface(mainActivity.prepareNewVideo());

                    // The message is delivered through ExoPlayer to the video renderer, which then
                    // draws decoded frames to this surface.
                    videoExoPlayer.sendMessage(videoTrackRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                                          surface);
                }
                else
                {
                    Log.i(TAG, "Failed to find ExoPlayer for video track");
                }

                // Make sure the audio mute state is correct
                setMute( isMuted );
            }
            else
            {
                // Makes isPlaybackFinished and hadPlaybackError both return true.
                playbackFailed = true;
                mainActivity.PlaybackFailed();
            }
        }
    }

    /**
     * Every error is logged, but only one from the current build marks failure and notifies the
     * activity.
     */
    public void onRenderersError(Exception e, int callbackId) {
        Log.i(TAG, "Exception : " + e);
        if (this.callbackId == callbackId)
        {
            playbackFailed = true;
            mainActivity.PlaybackFailed();
        }
    }

    /**
     * Forwards the same shared time and pause state to each track of the current mode. The pause
     * flag is stored first, so isPlaying reflects it even when no track exists.
     */
    public void updateTimeSyncedPlayback(boolean isLiveStream, int playbackTimeInMillSecs, boolean isPaused) {

        isSocialMoviePaused = isPaused;

        if (hasAsyncPlaybackTracks && audioPlayer != null && videoPlayer != null) {
            audioPlayer.updateTimeSyncedPlayback(isLiveStream, playbackTimeInMillSecs, isPaused);
            videoPlayer.updateTimeSyncedPlayback(isLiveStream, playbackTimeInMillSecs, isPaused);
        }
        else
        if (!hasAsyncPlaybackTracks && mediaPlayer != null) {
            mediaPlayer.updateTimeSyncedPlayback(isLiveStream, playbackTimeInMillSecs, isPaused);
        }
    }

    /**
     * Only sets the flag read by isPlaying; no player is touched here.
     */
    public void pauseMovie() {
        isSocialMoviePaused = true;
    }

    public void resumeMovie() {
        isSocialMoviePaused = false;
    }

    /**
     * Finds the audio renderer for the current mode and sends volume 0 to mute or the stored
     * volume to unmute.
     */
    public void setMute(boolean mute) {

        ExoPlayer audioExoPlayer = null;
        MediaCodecAudioTrackRenderer audioTrackRenderer = null;

        if (hasAsyncPlaybackTracks && audioPlayer != null)
        {
            audioExoPlayer = audioPlayer.player;
            audioTrackRenderer = audioPlayer.getAudioTrackRenderer();
        }
        else
        if (!hasAsyncPlaybackTracks && mediaPlayer != null)
        {
            audioExoPlayer = mediaPlayer.player;
            audioTrackRenderer = mediaPlayer.getAudioTrackRenderer();
        }
        else
        {
            Log.i(TAG, "Failed to find ExoPlayer for audio player.");
        }

        if (audioExoPlayer != null && audioTrackRenderer != null)
        {
            if (mute) {
                audioExoPlayer.sendMessage(audioTrackRenderer,
                        MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.0F);
            } else {
                audioExoPlayer.sendMessage(audioTrackRenderer,
                        MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
            }
        }

        // Stored even when no player was found, so onRenderers applies it later.
        isMuted = mute;
    }

    Context getContext() 
    {
        return context;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Reapplies through setMute, so while muted a new volume is only stored. For example, muted at
     * 0.5, setVolume(0.8) still sends 0, and a later setMute(false) sends 0.8.
     */
    public void setVolume(float volume) {
        this.volume = volume;

        setMute(isMuted);
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Based only on the pause flag from startMovie, pause/resume and time-synced updates, not on
     * ExoPlayer state; true right after a start.
     */
    public boolean isPlaying() {
        return !isSocialMoviePaused;
    }

    /**
     * Uses the track's isBuffering() method, while isReSyncing reads its isBuffering field
     * directly.
     */
    public boolean isPlaybackBuffering() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return (videoTrack != null) && videoTrack.isBuffering();
    }

    public boolean isReSyncing() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return (videoTrack != null) && videoTrack.isBuffering;
    }

    // Can be checked to see if the movie finished or ended in error
    public boolean isPlaybackFinished() {

        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        // A failed renderer build counts as finished, as does the video track's own finished flag.
        return playbackFailed || ((videoTrack != null) && videoTrack.playbackFinished);
    }

    public boolean hadPlaybackError() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        // True if building failed here or the video track recorded its own failure.
        return playbackFailed || ((videoTrack != null) && videoTrack.playbackFailed);
    }

    /**
     * Returns 0 when no video track or player exists yet.
     */
    public long getCurrentPosition() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return ((videoTrack != null) && (videoTrack.player != null)) ?
                videoTrack.player.getCurrentPosition() : 0L;
    }

    /**
     * Returns 0 when no video track or player exists yet.
     */
    public long getDuration() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return ((videoTrack != null) && (videoTrack.player != null)) ?
                videoTrack.player.getDuration(): 0L;
    }

    // Video postion where playback was stopped to buffer more data
    public int getBufferingStartPosition() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return (videoTrack != null) ? videoTrack.getBufferingStartPosition() : 0;
    }

    // Video position playback is about to resume at
    public int getBufferingEndPosition() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return (videoTrack != null) ? videoTrack.getBufferingEndPosition() : 0;
    }

    // The percentage through buffering from start to end
    public int getBufferingPercent() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        return (videoTrack != null) ? videoTrack.getBufferingPercent() : 0;
    }

    // Text displaying bufferring info, download rates etc.
    public String getAudioDebugText() {
        SyncedMediaPlayerTrack audioTrack = getAudioTrack();
        // Returns an empty string when no audio track exists for the current mode.
        return ((audioTrack != null) ? "Audio : " + audioTrack.getDebugText() : "");
    }

    public String getVideoDebugText() {
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        // Returns an empty string when no video track exists for the current mode.
        return ((videoTrack != null) ? "Video : " + videoTrack.getDebugText() : "");
    }

    /**
     * Picks the track carrying video for the current mode: videoPlayer when split, mediaPlayer
     * when combined. Returns null if that track hasn't been created.
     */
    private SyncedMediaPlayerTrack getVideoTrack() {
        if (hasAsyncPlaybackTracks && videoPlayer != null)
            return videoPlayer;
        else
        if (!hasAsyncPlaybackTracks && mediaPlayer != null)
            return mediaPlayer;
        else
            return null;
    }

    /**
     * Picks the track carrying audio for the current mode, mirroring getVideoTrack; mediaPlayer
     * serves both in combined mode.
     */
    private SyncedMediaPlayerTrack getAudioTrack() {
        if (hasAsyncPlaybackTracks && audioPlayer != null)
            return audioPlayer;
        else
            if (!hasAsyncPlaybackTracks && mediaPlayer != null)
                return mediaPlayer;
            else
                return null;
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                     long initializationDurationMs) {
        Log.v(TAG, "onDecoderInitialized " + ((decoderName == null)? "null" : decoderName));
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Do nothing.
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate, long bytesLoaded) {
        // Do nothing.
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Do nothing.
    }

    @Override
    public void onBufferFormatIdChanged(String format, long timestampUs) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        // Do nothing.
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Do nothing.
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        // Do nothing.
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        Log.i(TAG, "onVideoSizeChanged - width : " + width + ", height : " + height);
        // Passes the new frame size to the activity.
        mainActivity.onVideoSizeChanged(width, height);
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        // Do nothing.
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Do nothing.
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                           int mediaStartTimeMs, int mediaEndTimeMs)
    {
        // Chunk events are forwarded to the video track whatever their sourceId; the format is
        // reduced to its id, and initialization chunks are flagged by comparing type with
        // TYPE_MEDIA_INITIALIZATION.
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        if (videoTrack != null)
            videoTrack.onLoadStarted(sourceId, format.id, trigger, type == Chunk.TYPE_MEDIA_INITIALIZATION, mediaStartTimeMs, mediaEndTimeMs, length);
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger,
                                              Format format, int mediaStartTimeMs,
                                              int mediaEndTimeMs, long elapsedRealtimeMs,
                                              long loadDurationMs)
    {
        // Passes the loaded time range and byte count to the video track.
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        if (videoTrack != null)
            videoTrack.onLoadCompleted(sourceId, mediaStartTimeMs, mediaEndTimeMs, bytesLoaded);
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        // Do nothing.
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        // Do nothing.
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
        // Passes the discarded time range to the video track.
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        if (videoTrack != null)
            videoTrack.onUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs) {
        // Passes only the format id and media time to the video track.
        SyncedMediaPlayerTrack videoTrack = getVideoTrack();
        if (videoTrack != null)
            videoTrack.onDownstreamFormatChanged(sourceId, format.id, trigger, mediaTimeMs);
    }
    /**
     * Forwards build results to the outer class, so the callbackId check in its methods applies to
     * every result.
     */
    private class InternalRendererBuilderCallback implements RendererBuilderCallback {

        public void onRenderers(
                MediaCodecVideoTrackRenderer videoRenderer,
                MediaCodecAudioTrackRenderer audioRenderer,
                int callbackId)
        {
            SyncedMediaPlayer.this.onRenderers(videoRenderer, audioRenderer, callbackId);
        }

        public void onRenderersError(Exception e, int callbackId) {
            SyncedMediaPlayer.this.onRenderersError(e, callbackId);
        }
    }
}
