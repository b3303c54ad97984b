/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/** Picks the format of the next chunk to load. */
public interface FormatEvaluator {

  void enable();

  void disable();

  /**
   * Updates the evaluation: the format to load next, how many queued chunks to keep, and why.
   */
  void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
      Evaluation evaluation);

  /** The result of an evaluation. */
  final class Evaluation {

    public int queueSize;
    public int trigger;
    public Format format;

    public Evaluation() {
      trigger = Chunk.TRIGGER_INITIAL;
    }
  }

  /** Always picks the first format. */
  final class FixedEvaluator implements FormatEvaluator {

    @Override
    public void enable() {}

    @Override
    public void disable() {}

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
        Format[] formats, Evaluation evaluation) {
      evaluation.format = formats[0];
    }
  }

  /**
   * Picks the best format within a fraction of the measured bandwidth (formats come by falling
   * bitrate). It switches up only with enough media buffered, and down only while the buffer is
   * short; switching up with a long buffer, it drops the queued chunks of lower bitrate past the
   * duration to retain so they are loaded again in the better format.
   */
  final class AdaptiveEvaluator implements FormatEvaluator {

    private final BandwidthMeter bandwidthMeter;
    private final int initialBitrate;
    private final long minDurationForQualityIncreaseUs;
    private final long maxDurationForQualityDecreaseUs;
    private final long minDurationToRetainAfterDiscardUs;
    private final float bandwidthFraction;

    public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
      this(bandwidthMeter, 800000, 10000, 25000, 25000, 0.75f);
    }

    public AdaptiveEvaluator(BandwidthMeter bandwidthMeter, int initialBitrate,
        int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
        int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
      this.bandwidthMeter = bandwidthMeter;
      this.initialBitrate = initialBitrate;
      this.minDurationForQualityIncreaseUs = minDurationForQualityIncreaseMs * 1000L;
      this.maxDurationForQualityDecreaseUs = maxDurationForQualityDecreaseMs * 1000L;
      this.minDurationToRetainAfterDiscardUs = minDurationToRetainAfterDiscardMs * 1000L;
      this.bandwidthFraction = bandwidthFraction;
    }

    @Override
    public void enable() {}

    @Override
    public void disable() {}

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
        Format[] formats, Evaluation evaluation) {
      long estimate = bandwidthMeter.getBitrateEstimate();
      long budget = estimate == BandwidthMeter.NO_ESTIMATE ? initialBitrate
          : (long) (estimate * bandwidthFraction);
      Format ideal = formats[formats.length - 1];
      for (Format format : formats) {
        if (format.bitrate <= budget) {
          ideal = format;
          break;
        }
      }
      Format current = evaluation.format;
      long bufferedUs = queue.isEmpty() ? 0
          : queue.get(queue.size() - 1).endTimeUs - playbackPositionUs;
      if (current != null && ideal != current) {
        // Unlike ExoPlayer's AdaptiveEvaluator, which holds a switch back only when the bitrate
        // strictly rises or falls, a different format of equal bitrate counts here as a step down.
        boolean up = ideal.bitrate > current.bitrate;
        if (up ? bufferedUs < minDurationForQualityIncreaseUs
            : bufferedUs >= maxDurationForQualityDecreaseUs) {
          ideal = current;
        } else if (up && bufferedUs >= minDurationToRetainAfterDiscardUs) {
          for (int i = 1; i < queue.size(); i++) {
            MediaChunk chunk = queue.get(i);
            // Before discarding, ExoPlayer's AdaptiveEvaluator also requires the chunk to be lower
            // in height than the ideal format, under 720 lines high and under 1280 pixels wide;
            // this stub checks only the bitrate.
            if (chunk.startTimeUs - playbackPositionUs >= minDurationToRetainAfterDiscardUs
                && chunk.format.bitrate < ideal.bitrate) {
              evaluation.queueSize = i;
              break;
            }
          }
        }
        if (ideal != current) {
          evaluation.trigger = Chunk.TRIGGER_ADAPTIVE;
        }
      }
      evaluation.format = ideal;
    }
  }
}
