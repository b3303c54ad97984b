/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream.cache;

import java.io.File;

/** A {@link Cache} in a folder of its own, which it makes, and empties when told to. */
public final class SimpleCache implements Cache {

  private final File cacheDir;
  private final LeastRecentlyUsedCacheEvictor evictor;

  /**
   * Unlike ExoPlayer's SimpleCache, this keeps no index of spans and never calls the evictor.
   */
  public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor, boolean clear) {
    this.cacheDir = cacheDir;
    this.evictor = evictor;
    cacheDir.mkdirs();
    if (clear) {
      deleteContents(cacheDir);
    }
  }

  private static void deleteContents(File dir) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteContents(file);
        file.delete();
      }
    }
  }
}
