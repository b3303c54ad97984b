/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/** Where and what to read: a URI, a position in it and a length (-1 for all). */
public final class DataSpec {

  public final Uri uri;
  public final long absoluteStreamPosition;
  public final long position;
  public final long length;
  public final String key;

  public DataSpec(Uri uri) {
    this(uri, 0, -1, null);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
    this(uri, absoluteStreamPosition, absoluteStreamPosition, length, key);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length, String key) {
    this.uri = uri;
    this.absoluteStreamPosition = absoluteStreamPosition;
    this.position = position;
    this.length = length;
    this.key = key;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + absoluteStreamPosition + ", " + position + ", " + length
        + ", " + key + "]";
  }
}
