/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream.cache;

/** Evicts the least recently used data once a cache holds more than its maximum size. */
public final class LeastRecentlyUsedCacheEvictor {

  private final long maxBytes;

  /**
   * Nothing is evicted here, unlike ExoPlayer's evictor.
   */
  public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    this.maxBytes = maxBytes;
  }
}
