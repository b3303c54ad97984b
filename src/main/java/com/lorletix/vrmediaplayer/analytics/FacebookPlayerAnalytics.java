/*
 * Turns media-player callbacks into analytics events. Each event is sent under one event name and
 * tagged with an event type, the time since construction, the user id and any known details of the
 * current video. onStartMovie and onDataSourceChanged fill a shared VideoInfo that newEvent reads
 * for every event, and onRelease logs and then clears it. Dropped-frame and bandwidth callbacks
 * are summed until at least five seconds of reported time build up, then logged as one event.
 * Resume, pause and seek are logged for a given type only when more than five seconds have passed
 * since that type was last built.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.text.TextUtils;

import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import libraries.marauder.analytics.JNIAnalyticsEvent;

public class FacebookPlayerAnalytics implements VrMediaPlayer.PlayerAnalytics {

  private static final String EVENT_NAME = "vr_media_player_analytics";

  /**
   * 5,000,000 µs is 5 s. It is compared against the sum of the timeUs values passed to the
   * dropped-frame and bandwidth callbacks, not against wall-clock time.
   */
  private static final long MIN_ELAPSED_TIME_US_TO_LOG = 5000000;
  /**
   * 5,000,000,000 ns is 5 s, the minimum gap that canLogEvent requires between two events of the
   * same type.
   */
  private static final long MIN_TIME_BETWEEN_SAME_EVENTS_NS = 5000000000L;

  private static final String EXTRA_URL = "url";
  private static final String EXTRA_USER_ID = "userid";
  private static final String EXTRA_EXCEPTION = "exception";
  private static final String EXTRA_ELAPSED_TIME_US = "elapsed_time_us";
  private static final String EXTRA_FRAMES_COUNT = "frames_count";
  private static final String EXTRA_BANDWIDTH_BYTES_COUNT = "bandwidth_bytes_count";
  private static final String EXTRA_BANDWIDTH_BYTES_PER_SECOND = "bandwidth_bytes_per_second";
  private static final String EXTRA_WIDTH = "width";
  private static final String EXTRA_HEIGHT = "height";
  private static final String EXTRA_POSITION_MS = "position_ms";
  private static final String EXTRA_TIME_FROM_LAUNCH_NS = "time_from_launch_ns";
  private static final String EXTRA_TIME_FROM_START_MOVIE_NS = "time_from_start_movie_ns";
  private static final String EXTRA_LOADING_TIME_NS = "loading_time_ns";
  private static final String EXTRA_PLAY_WHEN_READY = "play_when_ready";
  private static final String EXTRA_PLAYBACK_STATE = "playback_state";
  private static final String EXTRA_EVENT_TYPE = "event_type";
  private static final String EXTRA_DATA_SOURCE = "data_source";
  private static final String EXTRA_STREAMING_TYPE = "streaming_type";
  private static final String EXTRA_IS_ADAPTIVE_VIEWPORT = "is_adaptive_viewport";
  private static final String EXTRA_IS_360 = "is_360";
  private static final String EXTRA_PROJECTION = "projection";
  private static final String EXTRA_UNIQUE_ID = "unique_id";
  private static final String EXTRA_CURRENT_CHANNEL = "current_channel";

  private static final String EVENT_TYPE_ON_ERROR = "on_error";
  private static final String EVENT_TYPE_ON_SOFT_ERROR = "on_soft_error";
  private static final String EVENT_TYPE_ON_DROPPED_FRAMES = "on_dropped_frames";
  private static final String EVENT_TYPE_ON_BANDWIDTH_SAMPLE = "on_bandwidth_sample";
  private static final String EVENT_TYPE_ON_VIDEO_SIZE_CHANGED = "on_video_size_changed";
  private static final String EVENT_TYPE_ON_RESUME = "on_resume";
  private static final String EVENT_TYPE_ON_PAUSE = "on_pause";
  private static final String EVENT_TYPE_ON_RELEASE = "on_release";
  private static final String EVENT_TYPE_ON_SEEK = "on_seek";
  private static final String EVENT_TYPE_ON_STATE_CHANGED = "on_state_changed";
  private static final String EVENT_TYPE_ON_START_MOVIE = "on_start_movie";

  private final String applicationName;
  private String ovrUserID;
  /**
   * Running totals since the last dropped-frame event. The long count from the callback is added
   * to an int through compound assignment, which casts it silently.
   */
  private long accamulatedDroppedFramesTimeUs = 0;
  private int accamulatedDroppedFramesCount = 0;
  private long accumulatedBandwidthSampleTimeUs = 0;
  private long accumulatedBandwidthSampleBytes = 0;
  /**
   * Sum of timeUs * bytesPerSecond. Dividing it by the summed time gives a time-weighted mean
   * rate.
   */
  private long timeWeightedBandwidthSum = 0;
  /**
   * Baseline for time_from_launch_ns on every event.
   */
  private long timeAtCreationNs = 0;
  /**
   * Zero means no idle state is waiting to be matched by a ready state.
   */
  private long timeAtIdleNs = 0;

  /**
   * Last time newEvent built an event of each type, read by canLogEvent.
   */
  private Map<String, Long> lastEventTimeNs = new HashMap<String, Long>();

  /**
   * One instance is reused for the player's whole life. Callbacks copy fields into it rather than
   * keeping the caller's object.
   */
  private VrMediaPlayer.PlayerAnalytics.VideoInfo currentVideoInfo =
      new VrMediaPlayer.PlayerAnalytics.VideoInfo();

  public FacebookPlayerAnalytics(String applicationName) {
    this.applicationName = applicationName;
    this.timeAtCreationNs = getCurrentNanoTime();
  }

  public void setOVRUserID(String id) {
    this.ovrUserID = id;
  }

  public String getOVRUserID() {
    return this.ovrUserID;
  }

  private static String getPlaybackStateString(int playbackState) {
    switch (playbackState) {
      case VrMediaPlayer.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case VrMediaPlayer.STATE_ENDED:
        return "STATE_ENDED";
      case VrMediaPlayer.STATE_IDLE:
        return "STATE_IDLE";
      case VrMediaPlayer.STATE_PREPARING:
        return "STATE_PREPARING";
      case VrMediaPlayer.STATE_READY:
        return "STATE_READY";
      default:
        return "STATE_UNKNOWN";
    }
  }

  /**
   * Also records the build time in lastEventTimeNs, so building an event restarts the throttle
   * window for its type. TextUtils.isEmpty treats null and "" alike, so unset or cleared strings
   * are left out, and the two boolean flags are sent only when a URL is present.
   */
  private JNIAnalyticsEvent newEvent(String eventType) {
    final JNIAnalyticsEvent event = new JNIAnalyticsEvent(
        FacebookPlayerAnalytics.EVENT_NAME,
        applicationName
    );
    event.addExtra(EXTRA_EVENT_TYPE, eventType);
    long currentTime = getCurrentNanoTime();
    event.addExtra(EXTRA_TIME_FROM_LAUNCH_NS, currentTime - timeAtCreationNs);
    lastEventTimeNs.put(eventType, currentTime);
    // Added unconditionally, so it is null until setOVRUserID is called.
    event.addExtra(EXTRA_USER_ID, ovrUserID);
    if(!TextUtils.isEmpty(currentVideoInfo.dataSource)) {
      event.addExtra(EXTRA_DATA_SOURCE, currentVideoInfo.dataSource);
    }
    if(!TextUtils.isEmpty(currentVideoInfo.url)) {
      event.addExtra(EXTRA_URL, currentVideoInfo.url);
      event.addExtra(EXTRA_IS_ADAPTIVE_VIEWPORT, currentVideoInfo.useAdaptiveViewport);
      event.addExtra(EXTRA_IS_360, currentVideoInfo.is360);
    }
    if(!TextUtils.isEmpty(currentVideoInfo.streamingType)) {
      event.addExtra(EXTRA_STREAMING_TYPE, currentVideoInfo.streamingType);
    }
    if(!TextUtils.isEmpty(currentVideoInfo.projection)) {
      event.addExtra(EXTRA_PROJECTION, currentVideoInfo.projection);
    }
    if(!TextUtils.isEmpty(currentVideoInfo.uniqueID)) {
        event.addExtra(EXTRA_UNIQUE_ID, currentVideoInfo.uniqueID);
    }
    if(!TextUtils.isEmpty(currentVideoInfo.channel)) {
        event.addExtra(EXTRA_CURRENT_CHANNEL, currentVideoInfo.channel);
    }
    return event;
  }

  @Override
  public void onError(Throwable exception) {
    newEvent(EVENT_TYPE_ON_ERROR)
      .addExtra(EXTRA_EXCEPTION, exception.getMessage())
      .log();
  }

  @Override
  public void onSoftError(Throwable exception) {
    newEvent(EVENT_TYPE_ON_SOFT_ERROR)
      .addExtra(EXTRA_EXCEPTION, exception.getMessage())
      .log();
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    final JNIAnalyticsEvent event = newEvent(EVENT_TYPE_ON_STATE_CHANGED);
    event.addExtra(EXTRA_PLAY_WHEN_READY, playWhenReady)
      .addExtra(EXTRA_PLAYBACK_STATE, getPlaybackStateString(playbackState));

    // 1 = idle, 4 = ready
    if(playbackState == VrMediaPlayer.STATE_IDLE) {
      // A second idle before ready overwrites this, so the loading time runs from the most recent
      // idle.
      timeAtIdleNs = getCurrentNanoTime();
    } else if(playbackState == VrMediaPlayer.STATE_READY && playWhenReady) {
      // Clearing the timestamp after use means only the first ready-with-play after an idle
      // reports loading_time_ns; a later pause and resume in READY does not.
      if(timeAtIdleNs > 0){
        event.addExtra(EXTRA_LOADING_TIME_NS, getCurrentNanoTime() - timeAtIdleNs);
        timeAtIdleNs = 0;
      }
    }
    event.log();
  }

  @Override
  public void onDroppedFrames(long timeUs, long count) {
    accamulatedDroppedFramesTimeUs += timeUs;
    accamulatedDroppedFramesCount += count;

    // Example: callbacks with 3,000,000 µs and then 2,500,000 µs give 5,500,000, which is at least
    // the threshold. One event is logged with both frame counts summed, then everything resets.
    if(accamulatedDroppedFramesTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      newEvent(EVENT_TYPE_ON_DROPPED_FRAMES)
        .addExtra(EXTRA_ELAPSED_TIME_US, accamulatedDroppedFramesTimeUs)
        .addExtra(EXTRA_FRAMES_COUNT, accamulatedDroppedFramesCount)
        .log();
      accamulatedDroppedFramesTimeUs = 0;
      accamulatedDroppedFramesCount = 0;
    }
  }

  @Override
  public void onBandwidthSample(long timeUs, long bytes, long bytesPerSecond) {
    accumulatedBandwidthSampleTimeUs += timeUs;
    accumulatedBandwidthSampleBytes += bytes;
    // Example: 2 s at 1000 B/s plus 3 s at 2000 B/s gives (2e6*1000 + 3e6*2000) / 5e6 = 1600 B/s
    // at logging time.
    timeWeightedBandwidthSum += (timeUs * bytesPerSecond);

    if(accumulatedBandwidthSampleTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      newEvent(EVENT_TYPE_ON_BANDWIDTH_SAMPLE)
        .addExtra(EXTRA_ELAPSED_TIME_US, accumulatedBandwidthSampleTimeUs)
        .addExtra(EXTRA_BANDWIDTH_BYTES_COUNT, accumulatedBandwidthSampleBytes)
        .addExtra(EXTRA_BANDWIDTH_BYTES_PER_SECOND, timeWeightedBandwidthSum/accumulatedBandwidthSampleTimeUs)
        .log();
      accumulatedBandwidthSampleTimeUs = 0;
      accumulatedBandwidthSampleBytes = 0;
      timeWeightedBandwidthSum = 0;
    }
  }

  @Override
  public void onStartMovie(VideoInfo videoInfo) {
    // dataSource is not copied, so it keeps whatever onDataSourceChanged last set.
    // startMovieTimeNs comes from this object's clock, not from the argument.
    currentVideoInfo.url = videoInfo.url;
    currentVideoInfo.streamingType = videoInfo.streamingType;
    currentVideoInfo.useAdaptiveViewport = videoInfo.useAdaptiveViewport;
    currentVideoInfo.is360 = videoInfo.is360;
    currentVideoInfo.startMovieTimeNs = getCurrentNanoTime();
    currentVideoInfo.projection = videoInfo.projection;
    currentVideoInfo.uniqueID = videoInfo.uniqueID;
    currentVideoInfo.channel = videoInfo.channel;
    // Built after the copy, so the start event already carries the new video's details.
    newEvent(EVENT_TYPE_ON_START_MOVIE).log();
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {
    newEvent(EVENT_TYPE_ON_VIDEO_SIZE_CHANGED)
      .addExtra(EXTRA_WIDTH, width)
      .addExtra(EXTRA_HEIGHT, height)
      .log();
  }

  @Override
  public void onResume() {
    // Logged only if more than 5 s have passed since the last resume event was built.
    if(canLogEvent(EVENT_TYPE_ON_RESUME)) {
      newEvent(EVENT_TYPE_ON_RESUME).log();
    }
  }

  @Override
  public void onPause() {
    if(canLogEvent(EVENT_TYPE_ON_PAUSE)) {
      newEvent(EVENT_TYPE_ON_PAUSE).log();
    }
  }

  @Override
  public void onRelease() {
    final JNIAnalyticsEvent event = newEvent(EVENT_TYPE_ON_RELEASE);
    // Positive only between onStartMovie and onRelease, so a release with no started movie omits
    // the duration.
    if(currentVideoInfo.startMovieTimeNs > 0) {
      event.addExtra(EXTRA_TIME_FROM_START_MOVIE_NS, getCurrentNanoTime() - currentVideoInfo.startMovieTimeNs);
    }
    // Logged before the reset below so the release event still carries the video's details.
    event.log();
    // Empty strings make newEvent omit these extras until the next onStartMovie or
    // onDataSourceChanged.
    currentVideoInfo.dataSource = "";
    currentVideoInfo.url = "";
    currentVideoInfo.streamingType = "";
    currentVideoInfo.useAdaptiveViewport = false;
    currentVideoInfo.is360 = false;
    currentVideoInfo.startMovieTimeNs = 0;
    currentVideoInfo.projection = "";
    currentVideoInfo.uniqueID = "";
    currentVideoInfo.channel = "";
  }

  @Override
  public void onSeek(long positionMs) {
    if(canLogEvent(EVENT_TYPE_ON_SEEK)) {
      newEvent(EVENT_TYPE_ON_SEEK)
          .addExtra(EXTRA_POSITION_MS, positionMs)
          .log();
    }
  }

  @Override
  public void onDataSourceChanged(String dataSource) {
    // Not logged by itself; it rides on every later event until onRelease clears it.
    currentVideoInfo.dataSource = dataSource;
  }

  /**
   * System.nanoTime has an arbitrary origin, so every use here is a difference between two
   * readings.
   */
  private static long getCurrentNanoTime() {
    return System.nanoTime();
  }

  private long getLastEventTimeNs(String eventType) {
    // Returns 0 for a type that has never been built.
    return lastEventTimeNs.containsKey(eventType) ?
            lastEventTimeNs.get(eventType) : 0;
  }

  private boolean canLogEvent(String eventType) {
    // The comparison is strict. With a last event at time t, a call at exactly t + 5,000,000,000
    // ns is refused and a call one nanosecond later is allowed.
    return getCurrentNanoTime() - getLastEventTimeNs(eventType) >
            MIN_TIME_BETWEEN_SAME_EVENTS_NS;
  }
}
