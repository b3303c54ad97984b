/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.SegmentChunkSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * Gives an {@link HlsSampleSource} its media: the segments of one allowed variant of a master
 * playlist (or of the media playlist it was given), each loaded as one sync sample whose format is
 * the variant's. The variant is chosen once, when the source is prepared: the one of the highest
 * bitrate within the bandwidth estimate, or the first allowed.
 */
public final class HlsChunkSource extends SegmentChunkSource {

  /** Switches variants at a keyframe, splicing the new variant's samples in. */
  public static final int ADAPTIVE_MODE_SPLICE = 1;

  /**
   * The playlist URL, the adaptive mode and the last argument are ignored here, and the fixed
   * evaluator keeps the one variant that prepare() picks for the whole stream. The library's
   * source can switch variants between segments as the bandwidth estimate changes, and it reloads
   * a live stream's media playlist, which this stub reads only once.
   */
  private final HlsPlaylist playlist;
  private final BandwidthMeter bandwidthMeter;
  private final int[] allowedVariants;
  private HlsMediaPlaylist mediaPlaylist;
  private IOException error;

  /** The last argument is only ever null. */
  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      BandwidthMeter bandwidthMeter, int[] allowedVariants, int adaptiveMode, Object unused) {
    super(dataSource, new FormatEvaluator.FixedEvaluator());
    this.playlist = playlist;
    this.bandwidthMeter = bandwidthMeter;
    this.allowedVariants = allowedVariants;
  }

  /**
   * Chooses the variant and reads its media playlist, on the first call; false if that failed
   * (the error is then thrown by {@link #maybeThrowError()}).
   */
  boolean prepare() {
    if (mediaPlaylist == null && error == null) {
      try {
        Format format = new Format("0", "application/x-mpegURL", -1, -1, -1, -1, -1);
        if (playlist instanceof HlsMasterPlaylist) {
          Variant variant = chooseVariant(((HlsMasterPlaylist) playlist).variants);
          format = variant.format;
          HlsPlaylist loaded = new ManifestFetcher<>(Util.resolve(playlist.baseUri, variant.url),
              dataSource, new HlsPlaylistParser()).load();
          if (!(loaded instanceof HlsMediaPlaylist)) {
            throw new IOException("Not a media playlist: " + loaded.baseUri);
          }
          mediaPlaylist = (HlsMediaPlaylist) loaded;
        } else {
          mediaPlaylist = (HlsMediaPlaylist) playlist;
        }
        long[] segmentTimesUs = new long[mediaPlaylist.segments.size() + 1];
        for (int i = 0; i < mediaPlaylist.segments.size(); i++) {
          segmentTimesUs[i + 1] = segmentTimesUs[i] + mediaPlaylist.segments.get(i).durationUs;
        }
        setSegments(new Format[] {format}, segmentTimesUs);
      } catch (IOException e) {
        error = e;
      }
    }
    return error == null;
  }

  private Variant chooseVariant(List<Variant> variants) {
    long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE
        : bandwidthMeter.getBitrateEstimate();
    int count = allowedVariants == null ? variants.size() : allowedVariants.length;
    Variant chosen = variants.get(allowedVariants == null ? 0 : allowedVariants[0]);
    for (int i = 1; i < count; i++) {
      Variant variant = variants.get(allowedVariants == null ? i : allowedVariants[i]);
      int bitrate = variant.format.bitrate;
      if (estimate != BandwidthMeter.NO_ESTIMATE && bitrate <= estimate
          && (chosen.format.bitrate > estimate || bitrate > chosen.format.bitrate)) {
        chosen = variant;
      }
    }
    return chosen;
  }

  @Override
  protected Uri getSegmentUri(Format format, int segment) {
    return Uri.parse(Util.resolve(mediaPlaylist.baseUri, mediaPlaylist.segments.get(segment).url));
  }

  @Override
  public void maybeThrowError() throws IOException {
    if (error != null) {
      throw error;
    }
  }
}
