/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.extractor;

/** Extracts samples from a container. The stand-in parses no container. */
public interface Extractor {
}
