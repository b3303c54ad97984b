/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;
import com.google.android.exoplayer.util.Util;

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
    /** Each chunk's start time, then the end of the last one, in us. */
    public final long[] chunkTimesUs;

    private final String baseUri;
    private final String chunkTemplate;
    private final long[] chunkStartTimes;

    /**
     * @param chunkTemplate the Url attribute, with {bitrate} and {start time} in it.
     * @param chunkStartTimes each chunk's start time, then the end of the last one, in units of
     *     the time scale.
     */
    public StreamElement(int type, TrackElement[] tracks, String baseUri, String chunkTemplate,
        long[] chunkStartTimes, long timeScale) {
      this.type = type;
      this.tracks = tracks;
      this.baseUri = baseUri;
      this.chunkTemplate = chunkTemplate;
      this.chunkStartTimes = chunkStartTimes;
      chunkTimesUs = new long[chunkStartTimes.length];
      for (int i = 0; i < chunkStartTimes.length; i++) {
        chunkTimesUs[i] = chunkStartTimes[i] * 1000000 / timeScale;
      }
    }

    /** The URI of a chunk of the track. */
    public Uri buildRequestUri(int track, int chunkIndex) {
      String chunk = chunkTemplate
          .replace("{bitrate}", Integer.toString(tracks[track].format.bitrate))
          .replace("{start time}", Long.toString(chunkStartTimes[chunkIndex]));
      return Uri.parse(Util.resolve(baseUri, chunk));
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
