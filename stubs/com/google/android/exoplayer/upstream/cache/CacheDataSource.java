/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream.cache;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/** A {@link DataSource} in front of a {@link Cache}; the stand-in reads through its upstream. */
public final class CacheDataSource implements DataSource {

  private final Cache cache;
  private final DataSource upstream;

  /**
   * Both flags are ignored and the cache is never used; ExoPlayer's CacheDataSource reads from it
   * and fills it.
   */
  public CacheDataSource(Cache cache, DataSource upstream, boolean blockOnCache,
      boolean ignoreCacheOnError) {
    this.cache = cache;
    this.upstream = upstream;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    return upstream.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    return upstream.read(buffer, offset, readLength);
  }

  @Override
  public void close() throws IOException {
    upstream.close();
  }
}
