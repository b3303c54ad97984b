/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.SegmentChunkSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.util.Arrays;

/**
 * Gives the chunks of one stream element of the fetcher's manifest: for the track its
 * {@link FormatEvaluator} picks among the given ones (all when null), each chunk loaded as one
 * sync sample. The index must name a stream element of the manifest, as the library's indexing
 * of it requires.
 */
public final class SmoothStreamingChunkSource extends SegmentChunkSource {

  private SmoothStreamingManifest.StreamElement streamElement;

  public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      int streamElementIndex, int[] trackIndices, DataSource dataSource,
      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {
    super(dataSource, formatEvaluator);
    // The manifest is read once here and liveEdgeLatencyMs is ignored, so a live stream never
    // gains chunks. The library's source follows the fetcher's refreshed manifests.
    streamElement = manifestFetcher.getManifest().streamElements[streamElementIndex];
    Format[] formats = new Format[trackIndices == null ? streamElement.tracks.length
        : trackIndices.length];
    for (int i = 0; i < formats.length; i++) {
      formats[i] = streamElement.tracks[trackIndices == null ? i : trackIndices[i]].format;
    }
    Arrays.sort(formats, (a, b) -> Integer.compare(b.bitrate, a.bitrate));
    setSegments(formats, streamElement.chunkTimesUs);
  }

  @Override
  protected Uri getSegmentUri(Format format, int segment) {
    return streamElement.buildRequestUri(Integer.parseInt(format.id), segment);
  }
}
