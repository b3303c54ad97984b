/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.SegmentChunkSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * Source for a plain media file, read by both the video and the audio renderer. The stand-in
 * parses no container: the video renderer gets the file as one track of unknown duration whose
 * whole content is one sync sample, the audio renderer an empty track. An open or read error goes
 * to the player at once.
 */
public class ExtractorSampleSource extends ChunkSampleSource {

  private final LoadControl loadControl;

  public ExtractorSampleSource(final Uri uri, DataSource dataSource, Allocator allocator,
      int requestedBufferSize, Extractor... extractors) {
    // The extractors are ignored and no container is parsed, while ExoPlayer's class sniffs the
    // file with them and splits it into tracks.
    this(new SegmentChunkSource(dataSource, new FormatEvaluator.FixedEvaluator()) {
      {
        Format format = new Format("0", "application/octet-stream", -1, -1, -1, -1, -1);
        setSegments(new Format[] {format}, new long[] {0, C.UNKNOWN_TIME_US});
      }

      @Override
      protected Uri getSegmentUri(Format format, int segment) {
        return uri;
      }
    }, new DefaultLoadControl(allocator), requestedBufferSize, 0);
  }

  /** For the other shared sources of the stand-in, which differ in their chunk source. */
  protected ExtractorSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSize, int minLoadableRetryCount) {
    super(chunkSource, loadControl, bufferSize, null, null, 0, minLoadableRetryCount, 0);
    this.loadControl = loadControl;
  }

  /** A video reader gets the stream; any other reader an empty track. */
  public SampleSourceReader register(boolean video) {
    if (video) {
      return this;
    }
    SegmentChunkSource empty = new SegmentChunkSource(null, new FormatEvaluator.FixedEvaluator()) {
      @Override
      protected Uri getSegmentUri(Format format, int segment) {
        return null;
      }
    };
    return new ChunkSampleSource(empty, loadControl, 0);
  }
}
