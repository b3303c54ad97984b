/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

/** A parsed SmoothStreaming manifest: its stream elements and their tracks (quality levels). */
public final class SmoothStreamingManifest {

  public final StreamElement[] streamElements;

  public SmoothStreamingManifest(StreamElement[] streamElements) {
    this.streamElements = streamElements;
  }

  /** A StreamIndex: the tracks of one type. */
  public static final class StreamElement {

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;

    /** TYPE_AUDIO, TYPE_VIDEO, or -1 for any other type. */
    public final int type;
    public final TrackElement[] tracks;

    public StreamElement(int type, TrackElement[] tracks) {
      this.type = type;
      this.tracks = tracks;
    }
  }

  /** A QualityLevel: one encoding of a stream element. */
  public static final class TrackElement implements FormatWrapper {

    public final Format format;

    public TrackElement(Format format) {
      this.format = format;
    }

    @Override
    public Format getFormat() {
      return format;
    }
  }
}
