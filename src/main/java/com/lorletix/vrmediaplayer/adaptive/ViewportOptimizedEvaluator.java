package com.lorletix.vrmediaplayer.adaptive;

import android.util.Log;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An {@link FormatEvaluator} which tries to selet an optimal viewport dependent format
 * based on current head prediction information.
 */
public class ViewportOptimizedEvaluator implements FormatEvaluator {
  private static final String TAG = "ViewportOptimizedEvaluator";

  private static final double EVALUTION_TIME_SECONDS = 0.05;
  public static final int EVALUTION_TIME_MS = (int) (EVALUTION_TIME_SECONDS * 1000);

  public static final long INITIAL_RESPONSE_TIME_US = 400000;

  /**
   * The VR media player.
   */
  private final VrMediaPlayer vrMediaPlayer;

  /**
   * The bandwidth meter.
   */
  private final BandwidthMeter bandwidthMeter;

  /**
   * The maximum initial bitrate.
   */
  private final long maxInitialBitrate;

  /**
   * The fraction of the estimated bitrate that is used.
   */
  private final double bandwidthFraction;

  /**
   * The fraction of a GOP that if media is available we could continue decoding.
   */
  private final double gopFractionToPlay;

  /**
   * Initial response time used instead of an estimated one if a bandwidth meter wasn't able to
   * collect data to estimate it.
   */
  private final long initialReponseTimeUs;

  /**
   * Keyed by Format.id. It must be set before the first evaluate and hold an entry for every
   * format id passed in.
   */
  private HashMap<String, DashChunkSource.RepresentationHolder> representationHolders;

  public ViewportOptimizedEvaluator(VrMediaPlayer vrMediaPlayer, BandwidthMeter bandwidthMeter,
      long maxInitialBitrate, double bandwidthFraction, double gopFractionToPlay,
      long initialReponseTimeUs) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.bandwidthMeter = bandwidthMeter;
    this.maxInitialBitrate = maxInitialBitrate;
    this.bandwidthFraction = bandwidthFraction;
    this.gopFractionToPlay = gopFractionToPlay;
    this.initialReponseTimeUs = initialReponseTimeUs;
  }

  public void setRepresentationHolders(
      HashMap<String, DashChunkSource.RepresentationHolder> representationHolders) {
    this.representationHolders = representationHolders;
  }

  @Override
  public void enable() {
    // Do nothing.
  }

  @Override
  public void disable() {
    // Do nothing.
  }

  @Override
  public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
      Evaluation evaluation) {
    Format current = evaluation.format;
    long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
    // A value of -1 means the meter has no estimate yet. Otherwise only bandwidthFraction of the
    // measured rate is budgeted. The response time is converted from ms to µs to match
    // initialReponseTimeUs.
    long effectiveBitrate = bitrateEstimate == BandwidthMeter.NO_ESTIMATE ?
        maxInitialBitrate : (long) (bitrateEstimate * bandwidthFraction);
    long responseTimeMsEstimate = bandwidthMeter.getResponseTimeMsEstimate();
    long effectiveResponseTimeUs = responseTimeMsEstimate == BandwidthMeter.NO_ESTIMATE ?
        initialReponseTimeUs : responseTimeMsEstimate * 1000;
    double gopSizeSeconds = getTimeTillNextGopSeconds(queue, playbackPositionUs);
    List<Format> bestFormats = selectBestFormats(formats, gopSizeSeconds);
    if (bestFormats.isEmpty()) {
      Log.w(TAG, "No supported formats available, selecting one with the lowest bitrate.");
      // formats must be non-empty; the last entry is taken as the lowest-bitrate one.
      evaluation.format = formats[formats.length - 1];
    } else {
      if (!queue.isEmpty()) {
        selectIdealFormatAndQueueSize(evaluation, queue, playbackPositionUs, bestFormats,
            effectiveBitrate, effectiveResponseTimeUs);
      } else {
        // With an empty queue, the first best format within the budget is chosen, or the lowest
        // bitrate one if none fits.
        evaluation.format = selectFormatBelowBitrate(bestFormats, effectiveBitrate);
      }
      // The trigger is set only when the choice changes, including a change to null.
      if (evaluation.format != current) {
        evaluation.trigger = 10001;
        if (evaluation.format != null) {
          Log.d(TAG, "New ideal format: " + evaluation.format.id + " bitrate: " +
              evaluation.format.bitrate);
        }
      }
    }
  }

  /**
   * Returns estimated bitrate limited format from the list of formats with sorted by bitrate as
   * long as its bitrate is less of equal to the given bitrate. Returns the last, lowest bitrate, one
   * if no formats with bitrate less or equal to the given bitrate present.
   */
  private Format selectFormatBelowBitrate(List<Format> bestFormats, long effectiveBitrate) {
    // bestFormats keeps the order of the formats array, so the first fitting entry wins.
    for (Format format : bestFormats) {
      if (format.bitrate <= effectiveBitrate) {
        return format;
      }
    }
    return bestFormats.get(bestFormats.size() - 1);
  }

  private FormatAndEstimatedTime selectBestFormatForDeadline(double deadlineTime,
      List<Format> bestFormats, MediaChunk baseChunk, double gopSizeSeconds, long effectiveBitrate,
      long effectiveResponseTimeUs) {
    // If no format meets both the deadline and the bitrate, the last one and its estimate are
    // returned, so callers must compare estimatedTime again. An empty list gives a null format and
    // 0.0.
    int i = 0;
    Format format = null;
    double estimatedTime = 0.0;
    for (; i < bestFormats.size(); ++i) {
      format = bestFormats.get(i);
      estimatedTime = estimateTimeToPlay(
          format, baseChunk, gopSizeSeconds, effectiveBitrate, effectiveResponseTimeUs);
      if (estimatedTime < deadlineTime && format.bitrate <= effectiveBitrate) {
        break;
      }
    }
    return new FormatAndEstimatedTime(format, estimatedTime);
  }

  private boolean isFormatBetter(
      Format newFormat, Format currentFormat, List<Format> bestFormats) {
    // An unparsed id gives width 0 and counts as the lowest resolution.
    int newWidth = AdaptiveViewportMath.extractWidthFromFormatId(newFormat.id);
    int currentWidth = AdaptiveViewportMath.extractWidthFromFormatId(currentFormat.id);
    // At equal or higher width, the new format wins if the current one no longer faces the
    // predicted view or has a lower bitrate.
    if (currentWidth > newWidth) {
      // currentFormat is for the higher resolution.
      float[] angle = AdaptiveViewportMath.extractYawAndPitchFromFormatId(currentFormat.id);
      if (angle != null) {
        float[] newAngle = AdaptiveViewportMath.extractYawAndPitchFromFormatId(newFormat.id);
        if (newAngle == null) {
          return false;
        } else {
          double angularDistance = AdaptiveViewportMath.angularDistance(newAngle, angle);
          final double PI_OVER_4 = Math.PI / 4.0;
          // Example: at half the width and a distance of π, 0.5·(π−π/4) ≈ 1.18 and the format
          // switches; at π/2 the result is 0.39 and the current format is kept.
          return (newWidth / (double) currentWidth) * (angularDistance - PI_OVER_4) > 1;
        }
      }
    } else {
      // The selectedFormat has lower or the same resolution so condition on the bitrate.
      return !bestFormats.contains(currentFormat) || newFormat.bitrate > currentFormat.bitrate;
    }
    return true;
  }

  private void selectIdealFormatAndQueueSize(Evaluation evaluation,
      List<? extends MediaChunk> queue, long playbackPositionUs,
      List<Format> bestFormats, long effectiveBitrate, long effectiveResponseTimeUs) {
    MediaChunk currentChunk = queue.iterator().next();
    double gopSizeSeconds = usToSeconds(currentChunk.endTimeUs - currentChunk.startTimeUs);
    // TODO: Find out why queue can have GOPs from the past.
    final long SAFETY_GOP_TIME_US = 500000;
    // Planning runs only if the first queued chunk ended at most 0.5 s before the playback
    // position. Otherwise a seek to the current position, in ms, is issued instead.
    if (currentChunk.endTimeUs + SAFETY_GOP_TIME_US >= playbackPositionUs) {
      for (int queueIndex = 0; queueIndex < queue.size(); ++queueIndex) {
        MediaChunk chunk = queue.get(queueIndex);
        // This is negative once the chunk has started, so no estimate can meet the deadline.
        double durationBeforeThisGop = usToSeconds(chunk.startTimeUs - playbackPositionUs);
        FormatAndEstimatedTime best = selectBestFormatForDeadline(durationBeforeThisGop,
            bestFormats, chunk, gopSizeSeconds, effectiveBitrate, effectiveResponseTimeUs);
        // The earliest chunk that a better format can reach before its start becomes the cut
        // point. queueSize keeps only the chunks before it.
        if (durationBeforeThisGop >= best.estimatedTime
            && isFormatBetter(best.format, chunk.format, bestFormats)) {
          Log.d(TAG, String.format("Cut the queue at position #%d\n" +
              "Time to fetch is %.3f out of %.3f before this GOP. Old format %s, " +
                  "new format %s. Current position %d. Chunk start time %d. Chunk index %d.",
              queueIndex, best.estimatedTime, durationBeforeThisGop,
              chunk.format.id, best.format.id, playbackPositionUs, chunk.startTimeUs,
              chunk.chunkIndex));
          evaluation.format = best.format;
          evaluation.queueSize = queueIndex;
          return;
        }
      }
      MediaChunk lastChunk = queue.get(queue.size() - 1);
      // No more chunks in the future.
      if (lastChunk.isLastChunk) {
        // Do not append anything more.
        evaluation.format = null;
      } else {
        // Only if player has stopped we should try to set a low bitrate.
        if (vrMediaPlayer.getPlaybackState() != VrMediaPlayer.STATE_READY) {
          evaluation.format = selectFormatBelowBitrate(bestFormats, effectiveBitrate);
        } else {
          double durationBeforeLastGop = usToSeconds(lastChunk.endTimeUs - playbackPositionUs);
          FormatAndEstimatedTime best = selectBestFormatForDeadline(durationBeforeLastGop,
              bestFormats, null, gopSizeSeconds, effectiveBitrate, effectiveResponseTimeUs);
          // The base chunk is null, so the estimate uses bitrate times GOP length rather than an
          // exact segment size.
          evaluation.format = best.format;
        }
      }
    } else {
      // Decoder queue has stuck, we should rewind.
      Log.w(TAG, "Seems decoder queue has stuck. Rewinding...");
      vrMediaPlayer.seekTo(playbackPositionUs/1000);
    }
  }

  private static double estimateTimeToFetchInitChunks(
      DashChunkSource.RepresentationHolder representationHolder, long effectiveBitrate,
      long effectiveResponseTimeUs) {
    RangedUri initializationUri = null;
    RangedUri indexUri = null;
    if (representationHolder.format == null) {
      initializationUri = representationHolder.representation.getInitializationUri();
    }
    if (representationHolder.segmentIndex == null) {
      indexUri = representationHolder.representation.getIndexUri();
    }
    if (initializationUri == null && indexUri == null) {
      return 0.0;
    } else {
      // Index is requested first, and then the init. chunk. We can possibly merge them if they are
      // continuous.
      double time = 0.0;
      int numRequests = 0;
      if (indexUri != null) {
        ++numRequests;
        // Bytes × 8 / bitrate gives seconds, and a negative length counts as 0. Example: 4000
        // bytes at 2,000,000 gives 0.016 s.
        time += (double) Math.max(indexUri.length, 0) * 8 / effectiveBitrate;
      }
      if (initializationUri != null) {
        ++numRequests;
        time += (double) Math.max(initializationUri.length, 0) * 8 / effectiveBitrate;
        // Contiguous init and index ranges merge into one request, saving one response time.
        if (initializationUri.attemptMerge(indexUri) != null) {
          // This is a nice case, we can fetch them in a batch and do one less request.
          --numRequests;
        }
      }
      return time + numRequests * usToSeconds(effectiveResponseTimeUs);
    }
  }

  private double estimateTimeToPlay(Format format, MediaChunk baseChunk, double gopSizeSeconds,
      long effectiveBitrate, long effectiveResponseTimeUs) {
    // Estimate the chunk size from the format bitrate.
    double chunkSizeBytes = format.bitrate * gopSizeSeconds / 8.0;
    DashChunkSource.RepresentationHolder representationHolder =
        representationHolders.get(format.id);
    // The exact segment byte length replaces the bitrate estimate only when the index is loaded
    // and a chunk is given. Example estimate: bitrate 2,000,000 over a 1 s GOP is 250,000 bytes.
    if (representationHolder.segmentIndex != null && baseChunk != null) {
      int nextSegmentNum = baseChunk.chunkIndex - representationHolder.segmentNumShift;
      RangedUri segmentUri = representationHolder.segmentIndex.getSegmentUrl(nextSegmentNum);
      if (segmentUri.length > 0) {
        // Now we know the exact chunk size so use it instead.
        chunkSizeBytes = segmentUri.length;
      }
    }
    double time = 0.0;
    // Response time for the segment chunk.
    time += usToSeconds(effectiveResponseTimeUs);
    // Response time for the initialization and the index chunks.
    time += estimateTimeToFetchInitChunks(representationHolder, effectiveBitrate,
        effectiveResponseTimeUs);
    // Only gopFractionToPlay of the segment must arrive before decoding can continue. A fixed 0.25
    // s margin follows.
    double transferTime = 8.0 * chunkSizeBytes * gopFractionToPlay / effectiveBitrate;
    time += transferTime;
    time += usToSeconds(250000);
    return time;
  }

  private List<Format> selectBestFormats(Format[] formats, double timeTillNextGopSeconds) {
    float[] eAngles = vrMediaPlayer.getHeadOrientationPrediction(timeTillNextGopSeconds);
    // Yaw is negated before it is compared with yaws parsed from format ids.
    eAngles[0] *= -1; // Revert horizontal head movements
    // This exceeds the maximum squared chord of 4, so the first format always starts the list.
    double bestDistance = 1000.0;
    List<Format> bestFormats = new ArrayList<Format>();
    for (int formatIndex = 0; formatIndex < formats.length; ++formatIndex) {
      Format format = formats[formatIndex];
      float[] selected = AdaptiveViewportMath.extractYawAndPitchFromFormatId(format.id);
      if (selected != null) {
        double currentDistance = AdaptiveViewportMath.relativeAngleDistance(selected, eAngles);
        // Distances within 1e-9 count as ties, so every format facing the same direction is kept
        // in array order. Unparsed ids are left out.
        if (currentDistance < bestDistance - 1e-9) {
          // If it's a new minimum than previous minima - create a new array.
          bestFormats.clear();
          bestFormats.add(format);
          bestDistance = currentDistance;
        } else if (currentDistance <= bestDistance + 1e-9) {
          // If it's a minimum value similar to previous ones - append it to the list.
          bestFormats.add(format);
        }
      }
    }
    return bestFormats;
  }

  private static double getTimeTillNextGopSeconds(List<? extends MediaChunk> queue,
      long playbackPositionUs) {
    // This stays 0 when no chunk ends after the playback position, and the max then turns the
    // negative result into 0.
    long currentGopEndTimeUs = 0L;
    for (MediaChunk chunk : queue) {
      if (chunk.endTimeUs > playbackPositionUs) {
        currentGopEndTimeUs = chunk.endTimeUs;
        break;
      }
    }
    return Math.max(0.0, usToSeconds(currentGopEndTimeUs - playbackPositionUs));
  }

  private static class FormatAndEstimatedTime {
    public final Format format;
    public final double estimatedTime;

    public FormatAndEstimatedTime(Format format, double estimatedTime) {
      this.format = format;
      this.estimatedTime = estimatedTime;
    }
  }

  private static double usToSeconds(long timeUs) {
    return ((double) timeUs) / 1e6;
  }
}
