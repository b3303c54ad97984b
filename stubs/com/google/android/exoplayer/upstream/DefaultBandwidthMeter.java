/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Estimates the bitrate from the bytes moved while transfers run, and the response time from the
 * time between each request and its response. Each estimate is the mean of the last one and the
 * newest sample. At each transfer end a sample goes to the listener on the handler's thread.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {

  private final Handler eventHandler;
  private final EventListener eventListener;
  private final Map<Integer, Long> requestTimesMs = new HashMap<>();

  private int nextRequestId;
  private int streamCount;
  private long sampleStartMs;
  private long sampleBytes;
  private long bitrateEstimate = NO_ESTIMATE;
  private long responseTimeMsEstimate = NO_ESTIMATE;

  public DefaultBandwidthMeter() {
    this(null, null);
  }

  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized long getResponseTimeMsEstimate() {
    return responseTimeMsEstimate;
  }

  @Override
  public synchronized int onRequestSent() {
    int requestId = nextRequestId++;
    requestTimesMs.put(requestId, SystemClock.elapsedRealtime());
    return requestId;
  }

  @Override
  public synchronized void onResponseReceived(int requestId) {
    Long sentMs = requestTimesMs.remove(requestId);
    if (sentMs != null) {
      responseTimeMsEstimate = mean(responseTimeMsEstimate, SystemClock.elapsedRealtime() - sentMs);
    }
  }

  @Override
  public synchronized void onRequestFailed(int requestId) {
    requestTimesMs.remove(requestId);
  }

  @Override
  public synchronized void onTransferStart() {
    if (streamCount++ == 0) {
      sampleStartMs = SystemClock.elapsedRealtime();
    }
  }

  @Override
  public synchronized void onBytesTransferred(int bytesTransferred) {
    sampleBytes += bytesTransferred;
  }

  @Override
  public synchronized void onTransferEnd() {
    long nowMs = SystemClock.elapsedRealtime();
    int elapsedMs = (int) (nowMs - sampleStartMs);
    if (elapsedMs > 0) {
      // Here each new estimate is the mean of the last estimate and the new sample, so older
      // samples lose half their weight at every transfer end. The library's meter instead takes
      // the median of recent samples, each weighted by the square root of its byte count.
      bitrateEstimate = mean(bitrateEstimate, sampleBytes * 8000 / elapsedMs);
    }
    notifyBandwidthSample(elapsedMs, sampleBytes, bitrateEstimate, responseTimeMsEstimate);
    streamCount--;
    sampleStartMs = nowMs;
    sampleBytes = 0;
  }

  private static long mean(long estimate, long sample) {
    return estimate == NO_ESTIMATE ? sample : (estimate + sample) / 2;
  }

  private void notifyBandwidthSample(final int elapsedMs, final long bytes, final long bitrate,
      final long responseTimeMs) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onBandwidthSample(elapsedMs, bytes, bitrate, responseTimeMs);
        }
      });
    }
  }
}
