/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** A parsed DASH manifest (MPD). Times are in ms, -1 where the manifest gives none. */
public final class MediaPresentationDescription {

  /** True for type="dynamic" (live): segments become available as the clock runs. */
  public final boolean dynamic;
  public final long durationMs;
  public final long availabilityStartTimeMs;
  public final long timeShiftBufferDepthMs;
  public final List<Period> periods;

  public MediaPresentationDescription(boolean dynamic, long durationMs,
      long availabilityStartTimeMs, long timeShiftBufferDepthMs, List<Period> periods) {
    this.dynamic = dynamic;
    this.durationMs = durationMs;
    this.availabilityStartTimeMs = availabilityStartTimeMs;
    this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
    this.periods = periods;
  }
}
