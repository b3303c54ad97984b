/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets loaders load while the shared buffer has room: fewer bytes allocated than the loaders'
 * contributions add up to, and less than {@link #MAX_BUFFER_US} loaded ahead of playback.
 */
public final class DefaultLoadControl implements LoadControl {

  public static final long MAX_BUFFER_US = 30_000_000L;

  private final Allocator allocator;
  private final Map<Object, Integer> contributions = new HashMap<>();
  private int targetBufferSize;

  public DefaultLoadControl(Allocator allocator) {
    this.allocator = allocator;
  }

  @Override
  public synchronized void register(Object loader, int bufferSizeContribution) {
    contributions.put(loader, bufferSizeContribution);
    targetBufferSize += bufferSizeContribution;
  }

  @Override
  public synchronized void unregister(Object loader) {
    Integer contribution = contributions.remove(loader);
    if (contribution != null) {
      targetBufferSize -= contribution;
    }
  }

  @Override
  public Allocator getAllocator() {
    return allocator;
  }

  @Override
  public synchronized void trimAllocator() {
    allocator.trim(targetBufferSize);
  }

  @Override
  public synchronized boolean update(Object loader, long playbackPositionUs,
      long nextLoadPositionUs, boolean loading) {
    // Loader and loading are ignored here and one fixed cap applies; ExoPlayer's
    // DefaultLoadControl tracks every loader's state and switches between low and high buffer
    // watermarks.
    return nextLoadPositionUs != -1
        && nextLoadPositionUs - playbackPositionUs < MAX_BUFFER_US
        && allocator.getTotalBytesAllocated() < targetBufferSize;
  }
}
