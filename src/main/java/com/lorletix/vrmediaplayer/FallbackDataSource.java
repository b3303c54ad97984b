/*
 * Wraps an ordered list of ExoPlayer data sources plus a final failsafe source and presents them
 * as one DataSource. open and read both work on whichever source the index currently selects. When
 * that source throws an IOException, they call skipCurrentDataSource, which closes and drops it,
 * advances the index and reports the new source's class name to any analytics set, and then they
 * retry on the next source. The spec passed to open is kept so read can reopen the next source
 * after a failure. Failures from the failsafe source itself are not caught and reach the caller.
 */
package com.lorletix.vrmediaplayer;

import android.util.Log;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * A data source that automatically switches between a sequence of data
 * sources.  When initialized, it tries to open the currently active data
 * source.  If that fails, or if a data read fails later on, it automatically
 * moves on to the next data source in its list and tries reopening that.
 */
public class FallbackDataSource implements DataSource {
  private static String TAG = "FallbackDataSource";
  private DataSource failsafeSource_;
  private DataSource[] trySources_;
  /**
   * -1 until the first open; 0 to trySources_.length - 1 selects a try source, and
   * trySources_.length selects the failsafe source, after which a further skip throws.
   */
  private int trySourcesIndex_;
  private DataSpec currentDataSpec_;
  private VrMediaPlayer.PlayerAnalytics playerAnalytics_;
  private VrMediaPlayer.AdaptiveViewportAnalytics adaptiveViewportAnalytics_;

  public FallbackDataSource(DataSource failsafeSource, DataSource... trySources) {
    failsafeSource_ = failsafeSource;
    trySources_ = trySources;
    trySourcesIndex_ = -1;
    currentDataSpec_ = null;
    playerAnalytics_ = null;
    adaptiveViewportAnalytics_ = null;
  }

  public FallbackDataSource setPlayerAnalytics(VrMediaPlayer.PlayerAnalytics pa) {
    playerAnalytics_ = pa;
    return this;
  }

  public FallbackDataSource setAdaptiveViewportAnalytics(VrMediaPlayer.AdaptiveViewportAnalytics ava) {
    adaptiveViewportAnalytics_ = ava;
    return this;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    currentDataSpec_ = dataSpec;
    // The first open moves the index from -1 to 0 and closes nothing. Example with try sources A
    // and B: A fails and then B fails, so the index goes 0, 1, 2. Since 2 equals the length, the
    // loop ends and the failsafe is opened.
    if (trySourcesIndex_ < 0) skipCurrentDataSource();
    DataSource ds = getCurrentDataSource();
    while (ds != failsafeSource_) {
      try {
        return ds.open(dataSpec);
      } catch (IOException e) {
        Log.w(TAG, "Failed to open " + ds + "; skipping", e);
        skipCurrentDataSource();
        ds = getCurrentDataSource();
      }
    }
    return failsafeSource_.open(dataSpec);
  }

  @Override
  public void close() throws IOException {
    currentDataSpec_ = null;
    if (trySourcesIndex_ >= trySources_.length) failsafeSource_.close();
    else trySources_[trySourcesIndex_].close();
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    DataSource ds = getCurrentDataSource();
    while (ds != failsafeSource_) {
      try {
        return ds.read(buffer, offset, readLength);
      } catch (IOException e) {
        Log.w(TAG, "Failed to read from " + ds + "; skipping", e);
        skipCurrentDataSource();
        open(currentDataSpec_);  // If open throws then we break out of the loop
        ds = getCurrentDataSource();
      }
    }
    return failsafeSource_.read(buffer, offset, readLength);
  }

  private DataSource getCurrentDataSource() {
    return trySourcesIndex_ < trySources_.length ? trySources_[trySourcesIndex_] : failsafeSource_;
  }

  private void skipCurrentDataSource() {
    if (trySourcesIndex_ >= trySources_.length) {
      throw new IllegalStateException("Can't skip the failsafe source!");
    }
    DataSource ds;
    if (trySourcesIndex_ >= 0) {
      ds = trySources_[trySourcesIndex_];
      try {
        ds.close();
      } catch (IOException e) {
        Log.w(TAG, "Failed to close failed " + ds, e);
      }
      trySources_[trySourcesIndex_] = null;  // Ensure that it can be GCed.
    }
    trySourcesIndex_++;
    ds = getCurrentDataSource();
    if (playerAnalytics_ != null) {
        playerAnalytics_.onDataSourceChanged(ds.getClass().getSimpleName());
    }
    if (adaptiveViewportAnalytics_ != null) {
        adaptiveViewportAnalytics_.onDataSourceChanged(ds.getClass().getSimpleName());
    }
  }
}
