/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

/** Estimates the bandwidth and the response time from the transfers it hears of. */
public interface BandwidthMeter extends TransferListener {

  long NO_ESTIMATE = -1;

  /** The estimated bitrate in bits per second, or {@link #NO_ESTIMATE}. */
  long getBitrateEstimate();

  /** The estimated time from request to response in ms, or {@link #NO_ESTIMATE}. */
  long getResponseTimeMsEstimate();

  /** Hears of bandwidth samples. */
  interface EventListener {

    void onBandwidthSample(int elapsedMs, long bytes, long bitrate, long responseTimeMs);
  }
}
