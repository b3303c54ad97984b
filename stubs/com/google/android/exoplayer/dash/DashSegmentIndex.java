/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.RangedUri;

/**
 * The segments of a representation: equal-length segments named by a SegmentTemplate media
 * pattern ($Number$, $RepresentationID$), or one segment, the whole of the base URL.
 */
public final class DashSegmentIndex {

  private final String baseUrl;
  private final String mediaTemplate;
  private final String representationId;
  private final int firstSegmentNum;
  private final long segmentDurationUs;
  private final long totalDurationUs;

  /**
   * @param mediaTemplate the media pattern, or null for one segment at baseUrl.
   * @param segmentDurationUs the length of a segment (ignored for one segment).
   * @param totalDurationUs the length of the period, or -1 if unbounded (live).
   */
  public DashSegmentIndex(String baseUrl, String mediaTemplate, String representationId,
      int firstSegmentNum, long segmentDurationUs, long totalDurationUs) {
    this.baseUrl = baseUrl;
    this.mediaTemplate = mediaTemplate;
    this.representationId = representationId;
    this.firstSegmentNum = firstSegmentNum;
    this.segmentDurationUs = mediaTemplate == null ? totalDurationUs : segmentDurationUs;
    this.totalDurationUs = totalDurationUs;
  }

  public int getFirstSegmentNum() {
    return firstSegmentNum;
  }

  /** The number of the last segment, or -1 if the index is unbounded. */
  public int getLastSegmentNum() {
    if (totalDurationUs == -1) {
      return mediaTemplate == null ? firstSegmentNum : -1;
    }
    return firstSegmentNum + (int) ((totalDurationUs + segmentDurationUs - 1) / segmentDurationUs)
        - 1;
  }

  /** The number of the segment holding the time, kept within the index. */
  public int getSegmentNum(long timeUs) {
    int segmentNum = firstSegmentNum;
    if (segmentDurationUs > 0 && timeUs > 0) {
      segmentNum += (int) (timeUs / segmentDurationUs);
    }
    int last = getLastSegmentNum();
    return last == -1 ? segmentNum : Math.min(segmentNum, last);
  }

  public long getTimeUs(int segmentNum) {
    return (segmentNum - firstSegmentNum) * Math.max(segmentDurationUs, 0);
  }

  /** The length of the segment, or -1 if unknown. */
  public long getDurationUs(int segmentNum) {
    if (totalDurationUs == -1) {
      return mediaTemplate == null ? -1 : segmentDurationUs;
    }
    return Math.min(segmentDurationUs, totalDurationUs - getTimeUs(segmentNum));
  }

  /**
   * Only $RepresentationID$, $Number$ and $$ are replaced here, and a width format such as
   * $Number%05d$ is left as it stands; ExoPlayer's UrlTemplate also fills $Bandwidth$ and $Time$
   * and applies such formats.
   */
  public RangedUri getSegmentUrl(int segmentNum) {
    if (mediaTemplate == null) {
      return new RangedUri(baseUrl, null, 0, -1);
    }
    String name = mediaTemplate.replace("$RepresentationID$", representationId)
        .replace("$Number$", Integer.toString(segmentNum)).replace("$$", "$");
    return new RangedUri(baseUrl, name, 0, -1);
  }
}
