package com.lorletix.vrmediaplayer.adaptive;

import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DashSegmentIndex;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.upstream.DataSource;

import java.util.List;

/**
 * A {@link DashChunkSource} that extends the default implementation allowing custom
 * {@link FormatEvaluator}.
 */
public class AdaptiveDashChunkSource extends DashChunkSource {
  /**
   * Constructs a {@link DashChunkSource} for a given {@link MediaPresentationDescription}.
   *
   * @param manifest                A manifest that defines the sources.
   * @param adaptationSetIndex      The index of the adaptation set in the manifest to use.
   * @param representationIndices   A subset of the representations within the adaptation set
   *                                to use.
   * @param dataSource              A {@link DataSource} suitable for loading the media data.
   * @param formatEvaluator         A {@link FormatEvaluator}.
   */
  public AdaptiveDashChunkSource(MediaPresentationDescription manifest, int adaptationSetIndex,
      int[] representationIndices, DataSource dataSource,
      ViewportOptimizedEvaluator formatEvaluator) {
    super(manifest, adaptationSetIndex, representationIndices, dataSource, formatEvaluator);
    // The evaluator looks representation holders up by format id to read segment sizes, so it is
    // handed the superclass map once super() has built it.
    formatEvaluator.setRepresentationHolders(representationHolders);
  }

  @Override
  protected boolean forceFormatEvaluation() {
    // Forcing evaluation on every call lets the evaluator revise the format as the predicted head
    // orientation changes.
    return true;
  }

  @Override
  protected int getSegmentNumberToLoad(List<? extends MediaChunk> queue, long playbackPositionUs,
      long seekPositionUs, ChunkOperationHolder out, RepresentationHolder representationHolder,
      DashSegmentIndex segmentIndex, boolean indexUnbounded) {
    int segmentNumberToLoad;
    // A seek position of -1 means no pending seek, so loading continues from the playback position
    // and the queue.
    if (seekPositionUs != -1L) {
      if (currentManifest.dynamic) {
        // For dynamic manifests the seek is clamped into the current seekable window; the first
        // seek with startAtLiveEdge jumps to the window end, and clearing the flag makes later
        // seeks only clamp.
        seekRangeValues = seekRange.getCurrentBoundsUs(seekRangeValues);
        if (startAtLiveEdge) {
          startAtLiveEdge = false;
          seekPositionUs = seekRangeValues[1];
        } else {
          seekPositionUs = Math.max(seekPositionUs, seekRangeValues[0]);
          seekPositionUs = Math.min(seekPositionUs, seekRangeValues[1]);
        }
      }
      segmentNumberToLoad = segmentIndex.getSegmentNum(seekPositionUs);
      // An unbounded index can map the position past the last published segment, so the number is
      // capped at lastAvailableSegmentNum.
      if (indexUnbounded) {
        segmentNumberToLoad = Math.min(segmentNumberToLoad, lastAvailableSegmentNum);
      }
    } else {
      segmentNumberToLoad = segmentIndex.getSegmentNum(playbackPositionUs);
      if (!queue.isEmpty()) {
        int nextSegmentNum;
        // A queueSize below the queue length means the evaluator asked to drop chunks from that
        // index on.
        if (out.queueSize < queue.size()) {
          // The queue is being cut; continue from the first chunk that is dropped.
          MediaChunk current = queue.get(out.queueSize);
          nextSegmentNum = current.chunkIndex - representationHolder.segmentNumShift;
        } else {
          MediaChunk previous = queue.get(out.queueSize - 1);
          if (previous.isLastChunk) {
            return -1; // We've reached the end of the stream.
          }
          nextSegmentNum = previous.chunkIndex + 1 - representationHolder.segmentNumShift;
        }
        // Loading never goes back before the segment after the kept queue, so kept chunks are not
        // fetched again.
        segmentNumberToLoad = Math.max(segmentNumberToLoad, nextSegmentNum);
      }
    }
    return segmentNumberToLoad;
  }
}
