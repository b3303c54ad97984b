/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.extractor;

import java.io.IOException;

/** Input that an extractor reads from. */
public interface ExtractorInput {

  /** Reads up to length bytes; returns the number read, or -1 at the end of the input. */
  int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

  /**
   * ExoPlayer's interface also has readFully, skip and peek; this stub has only read and
   * getPosition.
   */
  long getPosition();
}
