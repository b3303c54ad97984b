/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/** Decides for several loaders that share one allocator which of them may load. */
public interface LoadControl {

  void register(Object loader, int bufferSizeContribution);

  void unregister(Object loader);

  Allocator getAllocator();

  void trimAllocator();

  /**
   * Updates a loader's state and answers whether it may load now.
   *
   * @param nextLoadPositionUs where the loader would load next, or -1 if it has nothing to load.
   */
  boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs, boolean loading);
}
