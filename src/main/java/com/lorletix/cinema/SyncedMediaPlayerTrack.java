/*
 * Keeps one ExoPlayer, carrying audio, video or combined media, in step with a playback time
 * supplied from outside. Each periodic call to updateTimeSyncedPlayback compares that time with
 * the player's target and buffered positions. It then resumes, pauses, or calls initiateFutureSeek
 * to jump ahead of the sync time; on reaching READY the player pauses and waits for the sync time
 * to arrive. onPlayerStateChanged feeds the latest player state into that logic, and the load
 * callbacks record chunk download times so calculateStreamingSpeed can size the seek-ahead offset.
 * The expected order is constructor, prepareForMovieStart, prepareWithRenderer, repeated updates,
 * then stop or release.
 */
package com.lorletix.cinema;

import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

import java.util.ArrayList;

// ==============================================================================================
// SyncedMediaPlayerTrack (ExoPlayer)
// ==============================================================================================
public class SyncedMediaPlayerTrack implements ExoPlayer.Listener {

    private MainActivity mainActivity;
    /**
     * One of TRACK_AUDIO, TRACK_VIDEO or TRACK_MEDIA; audio gets smaller seek offsets, and only
     * video or media tracks record chunks for speed measurement.
     */
    public final int trackType;

    public ExoPlayer player;
    public MediaCodecTrackRenderer[] trackRenderers;

    public boolean playbackFinished;
    public boolean playbackFailed;
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_VIDEO	= 2;
    public static final int TRACK_MEDIA	= 3;

    // Tracks which chunks the ExoPlayer is currently/recently working on
    public class MediaChunkInfo
    {
        /**
         * Load times are wall-clock milliseconds and media times are stream positions;
         * calculateStreamingSpeed counts a chunk only once loadEndTimeMs exceeds loadStartTimeMs.
         */
        public long loadStartTimeMs;
        public long loadEndTimeMs;
        public long mediaStartTimeMs;
        public long mediaEndTimeMs;
        MediaChunkInfo( long loadStart, long mediaStart, long mediaEnd )
        {
            super();
            this.loadStartTimeMs = 0;
            this.loadEndTimeMs = 0;
            this.mediaStartTimeMs = 0;
            this.mediaEndTimeMs = 0;
            this.loadStartTimeMs = loadStart;
            this.mediaStartTimeMs = mediaStart;
            this.mediaEndTimeMs = mediaEnd;
        }
    }
    /**
     * Holds chunks whose load started within the last 10 s; older ones are pruned on each speed
     * calculation.
     */
    private ArrayList< MediaChunkInfo > mediaChunkArray;

    // Last observed state
    private int currentPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean lastPlayWhenReady = false;
    /**
     * Starts at -1 so the first state notification always passes the change check in
     * onPlayerStateChanged.
     */
    private int lastPlaybackState = -1;

    // Tracking Stream Download Rates
    private double mediaStreamingSpeed;
    /**
     * Public, so it can be set from outside; when false, seek offsets for non-audio tracks grow
     * after buffer misses instead of relying on measured speed.
     */
    public boolean canCalcStreamingSpeed = true;

    // Syncing
    private boolean isFutureSeeking;
    /**
     * Set by each future seek and consumed on the next READY state, which pauses the player at the
     * target.
     */
    private boolean pauseToCatchUp;
    /**
     * -1 until the first non-live update arrives; initiateFutureSeek clamps any negative target to
     * 0.
     */
    private long syncPlaybackMS;
    private boolean isSocialMoviePaused;

    // Try to track if everything is synced up & ready
    public boolean isBuffering = false;
    private boolean movieJustStarted;
    private boolean didUserScrubbedMovie = false;

    // Main positions
    private long fsCurMS;
    /**
     * fsCurMS is the position the last future seek targeted, and fsInitiationMS is the sync time
     * when that seek began; both are -1 before the first seek, and getBufferingPercent measures
     * progress between them.
     */
    private long fsInitiationMS;

    // Seek offset - the longer is takes to buffer the media,
    // the more we want to buffer it ahead.
    private long fsCurSeekOffsetMS;
    /**
     * The offset actually used by the last seek, which can differ from fsCurSeekOffsetMS; the
     * update uses it as the window in which it waits instead of seeking again.
     */
    private long fsLastSeekOffsetMS;
    private final double TargetBufferLength = 10000;    // Calculate required seek offset to keep X seconds buffered ahead
    private final long MinSeekOffset = 1000;       // Closest we want to seek ahead (1 s)
    private final long MaxSeekOffset = 15000;     // Furthest we want to seek ahead (15 s)
    private final long fsBeginningOffsetMS;             // First-buffering seek offset

    // Debug
    private String debugText = "";



    public SyncedMediaPlayerTrack(MainActivity mainActivity, int trackType) {

        TAG = "SyncedMediaPlayerTrack";
        Log.i(TAG,"SyncedMediaPlayerTrack for " + trackTypeStr + "type.");

        this.mainActivity = mainActivity;
        this.player = null;
        this.trackRenderers = null;
        this.playbackFinished = false;
        this.playbackFailed = false;
        this.trackType = trackType;
        // Audio makes its first seek only 500 ms ahead, while video and media jump 6000 ms ahead
        // to leave room for buffering.
        if (trackType == TRACK_AUDIO) {
            trackTypeStr = "Audio";
            fsBeginningOffsetMS = 500;
        } else {
            if (trackType == TRACK_VIDEO) {
                trackTypeStr = "Video";
            } else if (trackType == TRACK_MEDIA) {
                trackTypeStr = "Media";
            }
            fsBeginningOffsetMS = 6000;
        }

        this.isFutureSeeking = false;
        this.pauseToCatchUp = false;
        this.syncPlaybackMS = -1;
        this.isSocialMoviePaused = false;
        this.mediaChunkArray = new ArrayList<MediaChunkInfo>();

        this.mediaStreamingSpeed = 0;
        canCalcStreamingSpeed = true;

        // 2000 ms is used until calculateStreamingSpeed has measured a download rate.
        this.fsCurSeekOffsetMS = 2000;
        this.fsLastSeekOffsetMS = this.fsCurSeekOffsetMS;
        this.fsCurMS = -1;
        this.fsInitiationMS = -1;

        this.isBuffering = false;
        this.movieJustStarted = false;
        this.didUserScrubbedMovie = false;
    }


    /**
     * Resets per-movie sync state without touching the player; the seek offset and chunk history
     * persist, so a new movie starts with the last computed offset.
     */
    public void prepareForMovieStart() {
        Log.i(TAG,"prepareForMovieStart for " + trackTypeStr + "type.");
        playbackFinished = false;
        playbackFailed = false;
        streamingFormat = "";

        // Sync
        this.pauseToCatchUp = false;
        this.syncPlaybackMS = -1;

        // Start seek
        this.fsCurMS = -1;
        this.fsInitiationMS = -1;

        this.isBuffering = false;
        this.mediaStreamingSpeed = 0;
        this.isFutureSeeking = false;
        this.movieJustStarted = false;
    }


    /**
     * Expects player to be null, so call release first when reusing this track.
     */
    public void prepareWithRenderer(MediaCodecTrackRenderer... renderers) {
        Log.i(TAG,"prepareWithRenderer for " + trackTypeStr + "type.");
        trackRenderers = renderers;
        assert player == null;

        // Zero minimum buffer durations let playback begin as soon as the renderers can play,
        // leaving buffering ahead to the seek logic here.
        this.player = ExoPlayer.Factory.newInstance(trackRenderers.length, /* minBufferMs= */ 0, /* minRebufferMs= */ 0);

        player.prepare(trackRenderers);
        player.setPlayWhenReady(true);
        player.addListener(this);

        // The next non-live update makes the initial seek with fsBeginningOffsetMS.
        this.movieJustStarted = true;
    }


    /**
     * Afterwards player is null, so every method that checks it does nothing until
     * prepareWithRenderer runs again.
     */
    public void release() {
        if ( this.player != null )
        {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Keeps the player instance but stops it and resets the sync state for a new start.
     */
    public void stop() {
        if ( this.player != null )
        {
            this.player.stop();
        }
        prepareForMovieStart();
    }

    /**
     * Forces fixed-width debug columns, e.g. "12" at width 5 becomes "12___" and "123456" becomes
     * "12345".
     */
    private String appendSpacesForSize( String inStr, int desiredSize ) {
        String outStr = inStr;
        if ( outStr.length() > desiredSize) {
            // truncate
            outStr = outStr.substring(0,desiredSize);
        } else {
            // pad end with underscores
            while ( outStr.length() < desiredSize )
            {
                outStr += "_";
            }
        }
        return outStr;
    }

    /**
     * Called periodically with the shared movie time; each call changes the player in at most one
     * way: pause, resume or one new future seek.
     */
    public void updateTimeSyncedPlayback( boolean isLiveStream, int playbackTimeInMillSecs, boolean isPaused )
    {
        if ( this.player != null )
        {
            // Live streams just follow the play/pause state
            if ( isLiveStream )
            {
                if (!isPaused && !player.getPlayWhenReady())
                {
                    player.seekTo(-1);
                }
                player.setPlayWhenReady(!isPaused);
                return;
            }

            // Retrieve state
            long fsCurMSCached = fsCurMS;
            // fsCurMSCached keeps the target from before any seek this call starts, so every
            // branch and the debug line judge the same target.
            long bufferedPosition = player.getBufferedPosition();
            // A jump of more than 1 s between consecutive sync times counts as a scrub, e.g. 5000
            // then 7500; this keeps initiateFutureSeek from growing the offset on a scrub.
            this.didUserScrubbedMovie = (!movieJustStarted) && ( Math.abs(syncPlaybackMS - playbackTimeInMillSecs) > 1000 );
            this.syncPlaybackMS = playbackTimeInMillSecs;
            this.isSocialMoviePaused = isPaused;

            // ------------------------------------------------------------------------------------------------------
            // Check the movie's playback state. (automatically updated by ExoPlayer)

            // Media still loading?
            if (   currentPlaybackState == ExoPlayer.STATE_IDLE
                || currentPlaybackState == ExoPlayer.STATE_PREPARING
                || currentPlaybackState == ExoPlayer.STATE_ENDED )
            {
                // currentPlaybackState comes from onPlayerStateChanged; no sync decision is made
                // while the player is not prepared or has ended.
                return;
            }

            // Media finished playing?
            int mediaDurationMS = (int)player.getDuration();
            // PlaybackFinished is called on the first update past the end only, and no update past
            // the end seeks.
            if ( (mediaDurationMS > 0) && (playbackTimeInMillSecs > mediaDurationMS) ) {
                // Movie is over!
                if ( !playbackFinished ) {
                    Log.i(TAG,"updateTimeSyncedPlayback::playbackFinished");
                    playbackFinished = true;
                    mainActivity.PlaybackFinished();
                }
                // Returning here also leaves the debug text as it was.
                return;
            }

            // ------------------------------------------------------------------------------------------------------
            // First update after the movie started: jump ahead to the sync position.
            if ( movieJustStarted )
            {
                // Start jumping towards where we want the movie to be
                initiateFutureSeek();

                // Streaming speed unknown? Fall back to the default seek offset
                if ( !canCalcStreamingSpeed && (trackType != TRACK_AUDIO) )
                {
                    // Affects later seeks only; the seek just issued already chose its own offset.
                    fsCurSeekOffsetMS = 2000;
                }

                // Cleared after the seek because initiateFutureSeek reads it to pick
                // fsBeginningOffsetMS, and onPlayerStateChanged ignores BUFFERING while it is
                // true.
                movieJustStarted = false;
                return;
            }
            else if ( isPaused )
            {
                // Calculating Buffer Progress Bar
                isBuffering = false;
                // Seeks to the sync time itself, not ahead of it, so data is loaded where playback
                // will resume; isBuffering stays true until the buffer covers that point.
                if ( bufferedPosition < syncPlaybackMS )
                {
                    // Seek to the current Position
                    fsCurMS = syncPlaybackMS;
                    isFutureSeeking = true;
                    player.seekTo(fsCurMS);
                    isBuffering = true;
                }

                // Social Movie is paused. Pause the local player as well.
                player.setPlayWhenReady(false);
            }
            else if ( (fsCurMSCached  <= syncPlaybackMS) && (bufferedPosition > syncPlaybackMS) )
            {
                // Here the sync time has reached the target and the buffer covers it, e.g. target
                // 12000, sync 12300, buffered 20000; while playing, drift above 200 ms starts a
                // new seek ahead.
                if ( player.getPlayWhenReady() )
                {
                    int playerTimeMS = (int) player.getCurrentPosition();
                    if ( Math.abs(playerTimeMS - syncPlaybackMS) > 200 ) {
                        // Drifted out of sync; seek ahead again
                        initiateFutureSeek();
                    }
                } else {
                    // Paused at the target: resume once READY; otherwise the data is missing, so
                    // seek ahead again.
                    int playerState = player.getPlaybackState();
                    if ( playerState == ExoPlayer.STATE_READY )
                    {
                        // Ready and in range: resume playback
                        player.setPlayWhenReady(true);
                        isBuffering = false;
                    } else {
                        initiateFutureSeek();
                    }
                }
            }
            else
            {
                // Waiting is right when the target lies ahead by at most the last offset, e.g.
                // target 12000, sync 10500, offset 2000 gives 1500, so playback holds and reports
                // buffering until the gap falls to 100 ms or less.
                boolean seekingInFuture = (fsCurMSCached > syncPlaybackMS);
                boolean waitingToCatchUp = ((fsCurMSCached - syncPlaybackMS <= fsLastSeekOffsetMS) || (syncPlaybackMS < 0));
                if ( seekingInFuture &&  waitingToCatchUp )
                {
                    // Are we there yet?
                    if ( fsCurMSCached - syncPlaybackMS > 100 )
                    {
                        // Haven't caught up yet!
                        isBuffering = true;
                    }
                    else
                    {
                        // Just caught up
                        isBuffering = false;
                    }

                    // Wait at the seek position until the sync time catches up
                    if ( player.getPlayWhenReady() )
                    {
                        // Pausing only once READY lets the seek load its data before playback
                        // holds at the target.
                        int playerState = player.getPlaybackState();
                        if ( playerState == ExoPlayer.STATE_READY )
                        {
                            player.setPlayWhenReady(false);
                        }
                    }
                }
                else
                {
                    // Things got out of sync, perhaps due to user seeking or some bad network condition
                    if ( !isFutureSeeking )
                    {
                        // Target too far ahead or behind with no seek pending, e.g. target 20000
                        // and sync 10000 with offset 2000: the 10000 ms gap exceeds 500, so it
                        // seeks again.
                        long diffMs = Math.abs(syncPlaybackMS - fsCurMSCached);
                        boolean reSync = ( diffMs > 500 );
                        if ( reSync )
                        {
                            initiateFutureSeek();
                        }
                    }
                }
            }

            // Debug
            {
                // Shows target, buffered end, player and sync positions in whole seconds, then the
                // drift in ms, the speed and the format id.
                int playTimeMS = (int)this.player.getCurrentPosition();
                debugText = "[" + this.appendSpacesForSize( "" + (fsCurMSCached / 1000), 5) + ", " + this.appendSpacesForSize( "" + (bufferedPosition / 1000), 5) + "]__" +
                        this.appendSpacesForSize( "" + (playTimeMS / 1000), 5) + "__" + this.appendSpacesForSize( "" + (syncPlaybackMS / 1000), 5) + "__" +
                        this.appendSpacesForSize( "" + (playTimeMS - syncPlaybackMS), 8) + "__" + this.appendSpacesForSize( String.format("%.2f", this.mediaStreamingSpeed), 5) + "__" +
                        this.appendSpacesForSize( this.streamingFormat, 20 );
            }
        }
    }


    // Perform single-time seek to future track
    private void initiateFutureSeek() {
        // Aims the player at the sync time plus an offset, plays until the data is READY, then
        // relies on onPlayerStateChanged to pause there.
        if ( this.player != null )
        {
            // Starting point for getBufferingPercent.
            fsInitiationMS = syncPlaybackMS;
            long newSeekOffset = fsCurSeekOffsetMS;
            // The first seek of a movie uses the per-type beginning offset instead of the measured
            // one.
            if ( this.movieJustStarted )
            {
                newSeekOffset = fsBeginningOffsetMS;
            }

            // Check how much we still have
            long bufferedStartMS = this.getBufferingStartPosition();
            long bufferedEndMS = this.getBufferingEndPosition();

            // If the sync time already lies between the target or play position and the buffered
            // end, little data is missing, so a short jump is enough.
            boolean bufferIsGood = (bufferedStartMS <= this.syncPlaybackMS) && (bufferedEndMS > this.syncPlaybackMS);
            if ( bufferIsGood )
            {
                // Sync time is still buffered; only seek a little ahead
                if ( this.trackType == TRACK_AUDIO )
                    newSeekOffset = 200;
                else
                    newSeekOffset = MinSeekOffset;
            }
            else if ( this.canCalcStreamingSpeed || this.movieJustStarted || this.didUserScrubbedMovie || (this.trackType == TRACK_AUDIO) )
            {
                // Keep the current offset
            }
            else
            {
                // Multiply it by a little more than what we just were.
                this.fsCurSeekOffsetMS = (long) Math.min(this.fsCurSeekOffsetMS * 1.7f, MaxSeekOffset);
            }
            // A grown offset applies from the next seek, since newSeekOffset was read before the
            // growth; starting at 2000 it goes to 3400, 5780, 9826, then caps at 15000.
            fsLastSeekOffsetMS = newSeekOffset;

            // e.g. sync 10000 with offset 2500 targets 12500; a negative sync time becomes a
            // target of 0 below.
            this.fsCurMS = this.syncPlaybackMS + newSeekOffset;
            this.pauseToCatchUp = true;
            this.isBuffering = true;

            // Check if the seek occurs before the beginning of the media.
            this.fsCurMS = (this.fsCurMS >= 0) ? this.fsCurMS : 0;

            this.isFutureSeeking = true;
            player.seekTo(fsCurMS);
            // Playing lets the player load and reach READY; the pauseToCatchUp flag then pauses it
            // at the target.
            player.setPlayWhenReady(true);
        }
    }


    /**
     * Reports buffering when the player itself is preparing or buffering, or when the sync logic
     * is waiting; false with no player.
     */
    public boolean isBuffering() {
        boolean retBuffering = false;
        if ( this.player != null )
        {
            int playerState = player.getPlaybackState();
            if (( playerState == ExoPlayer.STATE_BUFFERING ) || ( playerState == ExoPlayer.STATE_PREPARING ) || ( isBuffering == true )) {
                retBuffering = true;
            }
        }
        return retBuffering;
    }


    /**
     * Uses the seek target as the start of the usable range, raised to the current position while
     * playing; this is -1 before any seek.
     */
    public int getBufferingStartPosition() {
        int bufferStartMS = 0;

        if ( this.player != null )
        {
            // While playing, the buffered range starts at least at the current position
            bufferStartMS = (int)this.fsCurMS;
            if ( (currentPlaybackState == ExoPlayer.STATE_READY) )
            {
                if ( this.player.getPlayWhenReady() )
                {
                    long curPos = this.player.getCurrentPosition();
                    bufferStartMS = (int) Math.max(bufferStartMS, curPos);
                }
            }
        }
        return bufferStartMS;
    }


    /**
     * The player's buffered position, truncated to int; 0 with no player.
     */
    public int getBufferingEndPosition() {
        int bufferEndMS = 0;
        if ( this.player != null )
        {
            bufferEndMS = (int)this.player.getBufferedPosition();
        }
        return bufferEndMS;
    }


    /**
     * Progress from the seek start to its target, e.g. start 10000, target 16000, sync 13000: 3000
     * of 6000 remain, giving 50 and then 50 after flipping; sync at or past the target gives 100.
     */
    public int getBufferingPercent() {
        int bufferPercent = 0;
        if ( this.player != null )
        {
            long unbufferedAmountMS = this.fsCurMS - syncPlaybackMS;
            long totalBufferingTimeWantedMS = this.fsCurMS - this.fsInitiationMS;
            // The float division does not throw when start and target are equal; the result is
            // clamped to 0..100 like any other value.
            bufferPercent = (int)(( (float)unbufferedAmountMS * 100.0f ) / totalBufferingTimeWantedMS);
            bufferPercent = Math.min( Math.max(bufferPercent, 0), 100);
            bufferPercent = 100 - bufferPercent;		// flip it; buffering % starts at zero and goes to 100
        }
        return bufferPercent;
    }


    // ------------------------------------------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------------------------------------------
    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only flags the failure; polling playbackFailed is how it can be noticed.
        playbackFailed = true;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Repeated notifications with unchanged values are ignored.
        if ( ( lastPlayWhenReady != playWhenReady ) || ( lastPlaybackState != playbackState ) ) {
            lastPlayWhenReady = playWhenReady;
            lastPlaybackState = playbackState;
            currentPlaybackState = playbackState;

            Log.i(TAG,"onPlayerStateChanged, playWhenReady : " + playWhenReady + ", state : " + playbackState + " for " + trackTypeStr + "type.");

            if (playbackState == ExoPlayer.STATE_ENDED) {
                // Movie is over!
                Log.i(TAG, "onPlayerStateChanged::playbackFinished");
                playbackFinished = true;
                mainActivity.PlaybackFinished();

                this.isFutureSeeking = false;
                this.movieJustStarted = false;
                // The player becomes null, so later updates do nothing until a new
                // prepareWithRenderer.
                this.release();
            } else if (playbackState == ExoPlayer.STATE_READY) {
                this.isFutureSeeking = false;
                // Holds the player at the future-seek target until the sync time catches up; the
                // update loop resumes it.
                if (this.pauseToCatchUp) {
                    this.pauseToCatchUp = false;
                    player.setPlayWhenReady(false);
                }
            } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                // Buffering behind the sync time? Seek ahead again.
                if (!this.isSocialMoviePaused && !this.movieJustStarted) {
                    // Skipped while paused, where the paused branch handles seeking, and during
                    // the start, when the initial seek is pending.
                    if (this.fsCurMS < syncPlaybackMS) {
                        this.initiateFutureSeek();
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Periodic Media Download updates
    // ------------------------------------------------------------------------------------------------------
    private String streamingFormat = "";
    /**
     * formatId feeds the debug text; video and media chunks are timed from this call.
     */
    public void onLoadStarted(int sourceId, String formatId, int trigger, boolean isInitialization, int mediaStartTimeMs, int mediaEndTimeMs, long length ) {
        streamingFormat = formatId;

        // Dynamically track when the chunks are downloaded
        if ( ((trackType == TRACK_VIDEO) || (trackType == TRACK_MEDIA)) && ((mediaEndTimeMs - mediaStartTimeMs) > 0) ) {
            // Only video or media chunks spanning positive media time are recorded, as only those
            // are pruned. loadEndTimeMs stays 0 until completion.
            this.mediaChunkArray.add( new MediaChunkInfo(System.currentTimeMillis(), mediaStartTimeMs, mediaEndTimeMs) );
        }
    }


    /**
     * Stamps the completion time on every matching chunk, then recomputes speed and offset.
     */
    public void onLoadCompleted(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs, long bytesLoaded) {

        // Calculate loading duration vs final duration
        if ( (trackType == TRACK_VIDEO) || (trackType == TRACK_MEDIA) ) {

            for (int i=0; i<mediaChunkArray.size(); i++ ) {

                MediaChunkInfo chunk = mediaChunkArray.get(i);
                if ( (chunk.mediaStartTimeMs == mediaStartTimeMs) && (chunk.mediaEndTimeMs == mediaEndTimeMs) ) {
                    chunk.loadEndTimeMs = System.currentTimeMillis();
                }
            }
            calculateStreamingSpeed();
        }
    }

    /**
     * Removes only the first chunk matching the media range, so a discarded load adds no time to
     * the speed.
     */
    public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
        // Discard loading duration vs final duration (discards don't count towards download speed)
        if ( (trackType == TRACK_VIDEO) || (trackType == TRACK_MEDIA) ) {

            for (int i=0; i<mediaChunkArray.size(); i++ ) {

                MediaChunkInfo chunk = mediaChunkArray.get(i);
                if ( (chunk.mediaStartTimeMs == mediaStartTimeMs) && (chunk.mediaEndTimeMs == mediaEndTimeMs) ) {
                    // Invalidate the chunk
                    this.mediaChunkArray.remove(i);
                    break;
                }
            }
            calculateStreamingSpeed();
        }
    }

    /**
     * Only the debug text uses the format id.
     */
    public void onDownstreamFormatChanged(int sourceId, String formatId, int trigger, int mediaTimeMs) {
        streamingFormat = formatId;
    }


    // Search through recent chunks and determine the speed at which we're downloading the media.
    private void calculateStreamingSpeed(){
        // Prunes, then measures media time downloaded per wall-clock millisecond, and turns that
        // into the seek-ahead offset.
        if ( this.player != null )
        {
            long timeToConsiderFrom = System.currentTimeMillis() - 10000;
            // The index advances only when nothing is removed, so no entry is skipped after a
            // removal.
            for ( int i=0; i<mediaChunkArray.size(); ) {
                MediaChunkInfo chunk = mediaChunkArray.get(i);
                if ( chunk.loadStartTimeMs < timeToConsiderFrom )
                {
                    mediaChunkArray.remove(i);
                }
                else
                {
                    i++;
                }
            }

            // Measure Media Downloaded
            long mediaDurationDownloaded = 0;
            long totalTimeSpenDownloading = 0;
            for ( int i=0; i<mediaChunkArray.size(); i++ ) {

                MediaChunkInfo chunk = mediaChunkArray.get(i);
                if ( chunk.loadEndTimeMs > chunk.loadStartTimeMs )
                {
                    // only chunks that finished downloading count
                    mediaDurationDownloaded = mediaDurationDownloaded + (chunk.mediaEndTimeMs - chunk.mediaStartTimeMs);
                    totalTimeSpenDownloading = totalTimeSpenDownloading + (chunk.loadEndTimeMs - chunk.loadStartTimeMs);
                }
            }

            // Calculate Speed?
            if (totalTimeSpenDownloading > 0) {
                // e.g. two chunks of 4000 ms media each loaded in 1000 ms give 8000 / 2000 = 4.0.
                mediaStreamingSpeed = mediaDurationDownloaded;
                mediaStreamingSpeed = mediaStreamingSpeed / totalTimeSpenDownloading;
            } else{
                int trackTotalDuration = (int) this.player.getDuration();
                // With no finished chunk, the old speed is kept only when the buffered end is
                // within 500 ms of the duration.
                if ( Math.abs(getBufferingEndPosition() - trackTotalDuration) > 500) {
                    mediaStreamingSpeed = 0;
                }
            }

            // Replaces any growth from initiateFutureSeek with a value based on the measured
            // speed.
            fsCurSeekOffsetMS = MaxSeekOffset;
            if ( mediaStreamingSpeed > 0.01 ) {
                // Speed 4.0 gives 2500 ms ahead; speed 0.5 gives 20000, clamped below to 15000;
                // speed 20 gives 500, raised to 1000.
                fsCurSeekOffsetMS = (long)(TargetBufferLength / mediaStreamingSpeed);
            }
            else{
                fsCurSeekOffsetMS = MaxSeekOffset;
            }
            fsCurSeekOffsetMS = Math.max(fsCurSeekOffsetMS, MinSeekOffset);
            fsCurSeekOffsetMS = Math.min(fsCurSeekOffsetMS, MaxSeekOffset);
        }
    }


    /**
     * Returns the first video renderer, or null if none; trackRenderers is only set by
     * prepareWithRenderer.
     */
    public MediaCodecVideoTrackRenderer getVideoTrackRenderer() {
        MediaCodecVideoTrackRenderer retTrack = null;
        for ( int i=0; i<trackRenderers.length; i++)
        {
            if ( trackRenderers[i] instanceof MediaCodecVideoTrackRenderer ) {
                retTrack = (MediaCodecVideoTrackRenderer) trackRenderers[i];
                break;
            }
        }
        return retTrack;
    }


    /**
     * Returns the first audio renderer, or null if none; needs prepareWithRenderer to have run.
     */
    public MediaCodecAudioTrackRenderer getAudioTrackRenderer() {
        MediaCodecAudioTrackRenderer retTrack = null;
        for ( int i=0; i<trackRenderers.length; i++)
        {
            if ( trackRenderers[i] instanceof MediaCodecAudioTrackRenderer ) {
                retTrack = (MediaCodecAudioTrackRenderer) trackRenderers[i];
                break;
            }
        }
        return retTrack;
    }


    // Log debug
    private String trackTypeStr = "Unknown";
    private String TAG = "SyncedMediaPlayerTrack";

    /**
     * The text built by the last non-live update that got past the state checks.
     */
    public String getDebugText() {
        return debugText;    }
}
