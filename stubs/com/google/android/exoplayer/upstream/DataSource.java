/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** A source of bytes. */
public interface DataSource {

  /** Opens the source for the spec; returns the number of bytes that can be read, or -1. */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to readLength bytes; returns the number read, or -1 at the end of the input. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  void close() throws IOException;
}
