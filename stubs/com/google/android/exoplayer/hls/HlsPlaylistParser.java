/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses HLS playlists. A master playlist (one with #EXT-X-STREAM-INF tags) gives an
 * {@link HlsMasterPlaylist} with a variant per tag; any other playlist an {@link HlsMediaPlaylist}
 * with a segment per #EXTINF tag.
 */
public final class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

  private static final String STREAM_INF_TAG = "#EXT-X-STREAM-INF:";
  private static final String INF_TAG = "#EXTINF:";
  private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
  private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");

  @Override
  public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    String line = reader.readLine();
    if (line == null || !line.trim().startsWith("#EXTM3U")) {
      throw new IOException("Not an HLS playlist: " + connectionUrl);
    }
    List<Variant> variants = new ArrayList<>();
    List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
    boolean master = false;
    String streamInf = null;
    long segmentDurationUs = -1;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.startsWith(STREAM_INF_TAG)) {
        master = true;
        streamInf = line.substring(STREAM_INF_TAG.length());
      } else if (line.startsWith(INF_TAG)) {
        String duration = line.substring(INF_TAG.length()).split(",")[0].trim();
        segmentDurationUs = (long) (Double.parseDouble(duration) * 1000000);
      } else if (line.isEmpty() || line.startsWith("#")) {
        continue;
      } else if (streamInf != null) {
        variants.add(new Variant(line, parseFormat(Integer.toString(variants.size()), streamInf)));
        streamInf = null;
      } else if (segmentDurationUs != -1) {
        segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs));
        segmentDurationUs = -1;
      }
    }
    return master ? new HlsMasterPlaylist(connectionUrl, variants)
        : new HlsMediaPlaylist(connectionUrl, segments);
  }

  private static Format parseFormat(String id, String attributes) throws IOException {
    Matcher bandwidth = BANDWIDTH.matcher(attributes);
    if (!bandwidth.find()) {
      throw new IOException("#EXT-X-STREAM-INF without BANDWIDTH: " + attributes);
    }
    int width = -1;
    int height = -1;
    Matcher resolution = RESOLUTION.matcher(attributes);
    if (resolution.find()) {
      width = Integer.parseInt(resolution.group(1));
      height = Integer.parseInt(resolution.group(2));
    }
    // This stub ignores the CODECS attribute, unlike ExoPlayer's parser, which keeps it in the
    // variant's format.
    return new Format(id, "application/x-mpegURL", width, height, -1, -1,
        Integer.parseInt(bandwidth.group(1)));
  }
}
