/*
 * Gathers playback measurements for one movie from player callbacks and sends them as a single
 * analytics event when the movie stops, ends or is released. onStartMovie resets the state and
 * starts recording. Later callbacks fill a PlaybackStats object with buffering spells, format and
 * size changes, bandwidth samples, and per-frame samples: viewport distance, effective resolution,
 * bitrate and quality score. onStopMovieOrRelease stamps the total time, calls sendEvent, which
 * turns the lists into counts, threshold counts, percentiles and averages, and then resets again.
 * Only the data source survives a reset.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.util.Log;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.Assertions;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libraries.marauder.analytics.AnalyticsEvent;

public class FacebookAdaptiveViewportAnalytics implements VrMediaPlayer.AdaptiveViewportAnalytics {
    private static final String TAG = "FacebookAdaptiveViewportAnalytics";

    private static final String EVENT_NAME = "adaptive_viewport_analytics";

    private static final String EXTRA_DEVICE_NAME = "device_name";
    private static final String EXTRA_TEST_NAME = "test_name";
    private static final String EXTRA_UNIQUE_ID = "unique_id";
    private static final String EXTRA_MOVIE_URL = "movie_url";
    private static final String EXTRA_PROJECTION = "projection";
    private static final String EXTRA_START_TIME = "start_time";
    private static final String EXTRA_DATA_SOURCE = "data_source";

    private static final String EXTRA_PLAYBACK_TIME_MS = "playback_time_ms";
    private static final String EXTRA_TOTAL_TIME_SPENT_MS = "total_time_spent_ms";

    private static final String EXTRA_FORMAT_CHANGES = "format_changes";
    private static final String EXTRA_VIDEO_SIZE_CHANGES = "video_size_changes";
    private static final String EXTRA_FORMAT_DOWNLOAD_CHANGES = "format_download_changes";

    private static final String EXTRA_INITIAL_BUFFERING_TIME_MS = "initial_buffering_ms";
    /**
     * Joined with each value in BUFFERING_ABOVE_MS, giving keys such as count_buffering_above_250.
     */
    private static final String EXTRA_BUFFERING_COUNT_ABOVE_PREFIX = "count_buffering_above_";

    /**
     * The suffixes are appended to the EXTRA_PREFIX_ values below, giving keys such as
     * distance_p50, bandwidth_count or buffering_sum.
     */
    private static final String EXTRA_SUFFIX_PERCENTILE_PREFIX = "p";
    private static final String EXTRA_SUFFIX_SUM = "sum";
    private static final String EXTRA_SUFFIX_COUNT = "count";
    private static final String EXTRA_SUFFIX_AVERAGE = "average";

    private static final String EXTRA_PREFIX_BUFFERING = "buffering_";
    private static final String EXTRA_PREFIX_DISTANCE = "distance_";
    private static final String EXTRA_PREFIX_BANDWIDTH = "bandwidth_";
    private static final String EXTRA_PREFIX_EFFECTIVE_RESOLUTION = "effective_resolution_";
    private static final String EXTRA_PREFIX_BITRATE = "bitrate_";
    private static final String EXTRA_PREFIX_SCORE = "score_";
    private static final String EXTRA_PREFIX_RESPONSE_TIME = "response_time_ms_";

    private static final String PROJECTION_CUBEMAP_32 = "CUBEMAP_32";
    private static final String PROJECTION_UNPADDED_CUBEMAP_32 = "UNPADDED_CUBEMAP_32";
    private static final String PROJECTION_OFFSET_CUBEMAP_23 = "OFFSET_CUBEMAP_23";

    /**
     * Counters and raw samples for one movie. reset replaces the instance each time and copies
     * over only dataSource.
     */
    private static class PlaybackStats {
        public String movieUrl;
        public String projectionName;
        public String dataSource;
        public String uniqueID;
        /**
         * Wall-clock start time in whole seconds since the epoch.
         */
        public long movieStartTime;
        public long playbackTimeNs;
        public long totalTimeSpentNs;

        public int formatChangeCount;
        public int videoSizeChangeCount;
        public int formatDownloadChangeCount;

        /**
         * The first entry is reported separately as the initial buffering time; the rest are the
         * later rebuffering spells.
         */
        public List<Long> bufferingTimeMs = new ArrayList<Long>();
        public List<Integer> angularDistanceFromViewport = new ArrayList<Integer>();
        public List<Long> bandwidth = new ArrayList<Long>();
        public List<Long> effectiveResolution = new ArrayList<Long>();
        public List<Long> bitrate = new ArrayList<Long>();
        public List<Long> qualityScore = new ArrayList<Long>();
        public List<Long> responseTimeMs = new ArrayList<Long>();

        private static final int[] BUFFERING_PERCENTILES = { 25, 50, 75, };
        private static final int[] DISTANCE_PERCENTILES = { 25, 50, 75, 90, 95, 97, 99, };
        private static final int[] BANDWIDTH_PERCENTILES = { 5, 10, 25, 50, 75, 90, 95, };
        private static final int[] QUALITY_PERCENTILES = { 5, 10, 25, 50, 75, 90, 95, };
        /**
         * Must stay ascending, because the counting loop in sendEvent stops at the first threshold
         * a spell does not reach.
         */
        private static final int[] BUFFERING_ABOVE_MS = { 100, 250, 500, 1000, 2000, };

        /**
         * Alters the lists it reads, since it removes the first buffering entry and sorts each
         * list, so it is meant to run once per stats object.
         */
        public void sendEvent(String applicationName, String deviceName, String testName) {
            AnalyticsEvent event = new AnalyticsEvent(EVENT_NAME, applicationName);

            event.addExtra(EXTRA_DEVICE_NAME, deviceName);
            event.addExtra(EXTRA_TEST_NAME, testName);
            event.addExtra(EXTRA_UNIQUE_ID, uniqueID);
            event.addExtra(EXTRA_MOVIE_URL, movieUrl);
            event.addExtra(EXTRA_PROJECTION, projectionName);
            event.addExtra(EXTRA_START_TIME, movieStartTime);
            event.addExtra(EXTRA_PLAYBACK_TIME_MS, nanoToMs(playbackTimeNs));
            event.addExtra(EXTRA_TOTAL_TIME_SPENT_MS, nanoToMs(totalTimeSpentNs));
            event.addExtra(EXTRA_FORMAT_CHANGES, formatChangeCount);
            event.addExtra(EXTRA_VIDEO_SIZE_CHANGES, videoSizeChangeCount);
            event.addExtra(EXTRA_FORMAT_DOWNLOAD_CHANGES, formatDownloadChangeCount);

            if (dataSource != null) {
                event.addExtra(EXTRA_DATA_SOURCE, dataSource);
            }

            // set initial, then remove so we don't track
            if (!bufferingTimeMs.isEmpty()) {
                event.addExtra(EXTRA_INITIAL_BUFFERING_TIME_MS, bufferingTimeMs.get(0).longValue());
                bufferingTimeMs.remove(0);
            }

            // Counts are cumulative. A 600 ms spell adds one to the 100, 250 and 500 slots and
            // stops at 1000, so a spell counts toward every threshold it meets.
            final int[] bufferingCountsAboveMs = new int[BUFFERING_ABOVE_MS.length];

            for (Long timeMs : bufferingTimeMs) {
                for (int i = 0; i < BUFFERING_ABOVE_MS.length && timeMs >= BUFFERING_ABOVE_MS[i]; i++) {
                    bufferingCountsAboveMs[i]++;
                }
            }

            for (int i = 0; i < BUFFERING_ABOVE_MS.length; i++) {
                event.addExtra(EXTRA_BUFFERING_COUNT_ABOVE_PREFIX + BUFFERING_ABOVE_MS[i], bufferingCountsAboveMs[i]);
            }

            logPercentileExtras(event, bufferingTimeMs, EXTRA_PREFIX_BUFFERING, BUFFERING_PERCENTILES, true);

            logPercentileExtras(event, angularDistanceFromViewport, EXTRA_PREFIX_DISTANCE, DISTANCE_PERCENTILES, false);

            logPercentileExtras(event, bandwidth, EXTRA_PREFIX_BANDWIDTH, BANDWIDTH_PERCENTILES, false);

            logPercentileExtras(event, effectiveResolution, EXTRA_PREFIX_EFFECTIVE_RESOLUTION, QUALITY_PERCENTILES, false);

            logPercentileExtras(event, bitrate, EXTRA_PREFIX_BITRATE, BANDWIDTH_PERCENTILES, false);

            logPercentileExtras(event, qualityScore, EXTRA_PREFIX_SCORE, QUALITY_PERCENTILES, false);

            logPercentileExtras(event, responseTimeMs, EXTRA_PREFIX_RESPONSE_TIME, BANDWIDTH_PERCENTILES, false);

            Log.d(TAG, "Event " + event.toString());

            event.log();
        }

        /**
         * Sorts the list in place and emits nearest-rank percentiles at index floor(size * p /
         * 100). With 10 values, p25 is index 2 and p50 is index 5. For an empty list only the
         * count, plus the sum when requested, is added.
         */
        private static <T extends Number & Comparable<T>> void logPercentileExtras(
                AnalyticsEvent event, List<? extends T> values, String prefix, int[] percentiles,
                boolean needSum) {
            event.addExtra(prefix + EXTRA_SUFFIX_COUNT, values.size());

            Collections.sort(values);

            long valuesSum = 0;

            int index = 0;
            int percentileIndex = 0;

            for (T val : values) {
                valuesSum += val.longValue();

                // percentileIndex carries over between values. Percentiles whose index is still
                // ahead wait for a later value, and several percentiles that map to the same index
                // are all taken from that value. This relies on the percentile array being
                // ascending.
                for (; percentileIndex < percentiles.length; percentileIndex++) {
                    final int percentile = percentiles[percentileIndex];
                    final int pIndex = (int) (values.size() * (percentile / 100.0));
                    if (index != pIndex) {
                        break;
                    }
                    event.addExtra(prefix + EXTRA_SUFFIX_PERCENTILE_PREFIX + percentile, val.longValue());
                }
                index++;
            }

            if (needSum) {
                event.addExtra(prefix + EXTRA_SUFFIX_SUM, valuesSum);
            }

            if (!values.isEmpty()) {
                // Integer division truncates, so the values 1 and 2 average to 1.
                event.addExtra(prefix + EXTRA_SUFFIX_AVERAGE, valuesSum / values.size());
            }
        }
    }

    /**
     * Formats keyed by id, filled by onDownstreamFormatChanged and read by onViewportChange to
     * find the active bitrate. Cleared on every reset.
     */
    private final VrMediaPlayer vrMediaPlayer;
    private final Map<String, Format> formats;

    private String testName;
    private final String applicationName;

    private final String deviceName;

    /**
     * Makes the stop path send at most one event per onStartMovie, because the stop path resets
     * this flag.
     */
    private boolean isRecording;

    /**
     * Monotonic clock reading, used only for the total-time difference.
     */
    private long movieStartTimeNs;

    private boolean wasBuffering;

    private long startBufferingTimeNs;

    private VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo;
    private int currentWidth;
    private int currentHeight;
    private int currentPixelArea;
    private int currentBitrate;
    /**
     * Yaw and pitch of the current viewport. Differences from the head orientation are passed
     * through Math.toDegrees, so they are treated as radians.
     */
    private float[] currentViewportAngles;

    private QualityScoreHelper.Projection currentProjection;

    private Format currentFormat;

    private PlaybackStats playbackStats;

    /**
     * formats is created before reset runs, because reset clears it and builds the first
     * PlaybackStats.
     */
    public FacebookAdaptiveViewportAnalytics(VrMediaPlayer vrMediaPlayer, String applicationName) {
        this.vrMediaPlayer = vrMediaPlayer;
        this.applicationName = applicationName;
        deviceName = FacebookAnalyticsHelper.getDeviceName();
        formats = new HashMap<String, Format>();

        reset();
    }

    @Override
    public void onStartMovie(VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo) {
        // Any stats left from a previous movie that never stopped are discarded without being
        // sent.
        reset();

        isRecording = true;

        this.videoInfo = videoInfo;

        playbackStats.movieUrl = videoInfo.url;
        playbackStats.projectionName = videoInfo.projection;
        playbackStats.uniqueID = videoInfo.uniqueID;
        currentProjection = parseProjection(videoInfo.projection);

        // Wall-clock seconds for the report, while the nanoTime reading below measures the
        // duration.
        playbackStats.movieStartTime = System.currentTimeMillis() / 1000;

        movieStartTimeNs = getCurrentNanoTime();
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    @Override
    public void onStopMovieOrRelease() {
        if (isRecording) {
            // Total time is measured from onStartMovie to now, including pauses and buffering.
            playbackStats.totalTimeSpentNs = getCurrentNanoTime() - movieStartTimeNs;
            playbackStats.sendEvent(applicationName, deviceName, testName);
            reset();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // States 2 and 3 count as buffering; 1 is idle, 5 is ended.
        if (playbackState == VrMediaPlayer.STATE_BUFFERING ||
                playbackState == VrMediaPlayer.STATE_PREPARING) {
            // Only the first buffering or preparing callback of a spell sets the start, so
            // repeated callbacks do not shorten the measured spell.
            if (!wasBuffering) {
                wasBuffering = true;
                startBufferingTimeNs = getCurrentNanoTime();
            }
            // Returning here keeps the stop check below from running while buffering.
            return;
        } else if (wasBuffering) {
            // A spell ends at the first non-buffering state. A start at 1,000,000,000 ns and an
            // end at 1,350,000,000 ns records 350 ms.
            playbackStats.bufferingTimeMs.add(nanoToMs(getCurrentNanoTime() - startBufferingTimeNs));
            wasBuffering = false;
        }

        // Idle only ends the movie when playback is not requested, while ended always does. Both
        // go through the isRecording guard.
        if ((!playWhenReady && playbackState == VrMediaPlayer.STATE_IDLE)
                || playbackState == VrMediaPlayer.STATE_ENDED) {
            onStopMovieOrRelease();
        }
    }

    @Override
    public void onViewportChange(String formatId) {
        // Extract viewport yaw and pitch from the format id.
        if (videoInfo.useAdaptiveViewport) {
            // Only adaptive-viewport movies take their angles from the format id. Otherwise the
            // angles keep the value set by reset, which is 0, 0.
            currentViewportAngles = AdaptiveViewportMath.extractYawAndPitchFromFormatId(formatId);
        }
        // If extraction yields null, the viewport falls back to yaw 0 and pitch 0, so the later
        // subtractions always have two entries.
        if (currentViewportAngles == null) {
            currentViewportAngles = new float[]{0, 0};
        }

        playbackStats.formatChangeCount++;
        // The format is looked up among those recorded by onDownstreamFormatChanged for this
        // movie.
        currentFormat = formats.get(formatId);
        Assertions.checkNotNull(formats.containsKey(formatId));
        // This bitrate drives the bitrate and quality-score samples taken in onFrameAvailable.
        currentBitrate = currentFormat.bitrate;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        currentWidth = width;
        currentHeight = height;
        // An int product; a 3840 x 1920 frame gives 7,372,800 pixels.
        currentPixelArea = width * height;
        playbackStats.videoSizeChangeCount++;
    }

    @Override
    public void onFrameAvailable() {
        float[] currentHeadOrientation = vrMediaPlayer.getHeadOrientationPrediction(0.0);

        currentHeadOrientation[0] *= -1; // Yaw rotation is reverse

        if (videoInfo.useAdaptiveViewport) {
            double distance = AdaptiveViewportMath.angularDistance(currentViewportAngles, currentHeadOrientation);
            // The angular distance is converted from radians to whole degrees, so 0.5 rad is
            // stored as 29.
            playbackStats.angularDistanceFromViewport.add((int) Math.round(Math.toDegrees(distance)));
        }

        // The position in ms times 1,000,000 gives ns. It is overwritten on every frame, so the
        // report holds the last frame's position.
        playbackStats.playbackTimeNs = vrMediaPlayer.getCurrentPosition() * 1000000;

        // phi and theta are the head's offset from the viewport centre in degrees. For
        // non-adaptive movies the viewport stays at 0, 0, so they equal the head orientation.
        final float phi = (float) Math.toDegrees(currentHeadOrientation[0] - currentViewportAngles[0]);
        final float theta = (float) Math.toDegrees(currentHeadOrientation[1] - currentViewportAngles[1]);
        final double qualityScore = QualityScoreHelper.getScore(currentProjection, phi, theta);
        // Effective resolution is sqrt(area x score). An area of 7,372,800 with a score of 0.5
        // gives sqrt(3,686,400), which is 1920.
        final double effectiveResolutionSq = currentPixelArea * qualityScore;
        final double effectiveResolution = Math.sqrt(effectiveResolutionSq);
        playbackStats.effectiveResolution.add((long)effectiveResolution);
        // Until a format with a positive bitrate is active, frames add effective resolution
        // samples but no bitrate or quality-score samples.
        if (currentBitrate > 0) {
            playbackStats.bitrate.add((long)currentBitrate);
            // Effective pixel area per bit per second, scaled by 1,000,000. With 3,686,400 and a
            // bitrate of 10,000,000, the score is 368,640.
            playbackStats.qualityScore.add((long)(effectiveResolutionSq * 1000000 / currentBitrate));
        }
    }

    @Override
    public void onDownstreamFormatChanged(Format format) {
        playbackStats.formatDownloadChangeCount++;
        // A later format with the same id replaces the earlier entry.
        formats.put(format.id, format);
    }

    @Override
    public void onBandwidthSample(long elapsedTimeUs,
            long bytes, long bandwidthBitsPerSecond, long responseTimeMs) {
        playbackStats.bandwidth.add(bandwidthBitsPerSecond);
        // Bandwidth is always sampled, but a negative response time is skipped, so the two lists
        // can differ in length.
        if (responseTimeMs >= 0) {
            playbackStats.responseTimeMs.add(responseTimeMs);
        }
    }

    @Override
    public void onDataSourceChanged(String dataSource) {
        // Stored on the current stats object; reset copies it forward, so it persists across
        // movies until changed.
        playbackStats.dataSource = dataSource;
    }

    /**
     * Clears per-movie state. It runs at construction, at each movie start and after each sent
     * event.
     */
    private void reset() {
        isRecording = false;

        wasBuffering = false;
        movieStartTimeNs = 0;
        startBufferingTimeNs = 0;

        currentWidth = 0;
        currentHeight = 0;
        currentPixelArea = 0;
        currentBitrate = 0;
        currentViewportAngles = new float[]{0, 0};
        currentProjection = QualityScoreHelper.Projection.UNDEFINED;
        formats.clear();

        currentFormat = null;
        // The new stats object inherits only dataSource from the old one; all counters and sample
        // lists start empty.
        if (playbackStats != null) {
            PlaybackStats newPlaybackStats = new PlaybackStats();
            newPlaybackStats.dataSource = playbackStats.dataSource;
            playbackStats = newPlaybackStats;
        } else {
            playbackStats = new PlaybackStats();
        }
    }

    private static long getCurrentNanoTime() {
        return System.nanoTime();
    }

    private static long nanoToMs(long ns) {
        // Truncates toward zero, so 1,999,999 ns becomes 1 ms.
        return ns / 1000000;
    }

    /**
     * Matching ignores case. Null or unknown names give UNDEFINED, since equalsIgnoreCase returns
     * false for null.
     */
    private static QualityScoreHelper.Projection parseProjection(String projection) {
        if (PROJECTION_CUBEMAP_32.equalsIgnoreCase(projection) ||
            PROJECTION_UNPADDED_CUBEMAP_32.equalsIgnoreCase(projection)) {
            return QualityScoreHelper.Projection.CUBEMAP;
        }

        if (PROJECTION_OFFSET_CUBEMAP_23.equalsIgnoreCase(projection)) {
            return QualityScoreHelper.Projection.OFFSET_Z07_CUBEMAP;
        }

        return QualityScoreHelper.Projection.UNDEFINED;
    }
}
