/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

/** Something that has a {@link Format}, such as a track of a manifest. */
public interface FormatWrapper {

  Format getFormat();
}
