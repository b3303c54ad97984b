/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

import com.google.android.exoplayer.util.Util;

/** A byte range of a URI; the URI is resolved against a base when it is made. */
public final class RangedUri {

  public final long start;
  /** The length of the range, or -1 if it runs to the end. */
  public final long length;

  private final String uri;

  public RangedUri(String baseUri, String referenceUri, long start, long length) {
    this.uri = Util.resolve(baseUri, referenceUri);
    this.start = start;
    this.length = length;
  }

  public Uri getUri() {
    return Uri.parse(uri);
  }

  /**
   * Returns one range covering this and other if they are adjacent ranges of the same URI, or
   * null.
   */
  public RangedUri attemptMerge(RangedUri other) {
    if (other == null || !uri.equals(other.uri)) {
      return null;
    }
    if (length != -1 && start + length == other.start) {
      return new RangedUri(uri, null, start, other.length == -1 ? -1 : length + other.length);
    }
    if (other.length != -1 && other.start + other.length == start) {
      return new RangedUri(uri, null, other.start, length == -1 ? -1 : other.length + length);
    }
    return null;
  }
}
