/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream.cache;

/** A cache of media data on disk. */
public interface Cache {
}
