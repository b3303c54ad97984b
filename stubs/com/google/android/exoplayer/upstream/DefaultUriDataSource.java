/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads file paths and file:// URIs itself, and every other URI through its http source. File
 * transfers are reported to the bandwidth meter; the http source reports its own.
 */
public final class DefaultUriDataSource implements UriDataSource {

  private final TransferListener listener;
  private final DataSource httpDataSource;

  private RandomAccessFile file;
  private long bytesRemaining;
  private DataSource openHttpSource;
  private String uri;

  public DefaultUriDataSource(Context context, String userAgent) {
    this(context, null, userAgent);
  }

  public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
    this(context, bandwidthMeter, new DefaultHttpDataSource(userAgent, null, bandwidthMeter));
  }

  public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter,
      DataSource httpDataSource) {
    this.listener = bandwidthMeter;
    this.httpDataSource = httpDataSource;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri.toString();
    String scheme = dataSpec.uri.getScheme();
    // Every scheme other than file, asset and content included, goes to the http source here;
    // ExoPlayer's DefaultUriDataSource reads asset and content URIs, and /android_asset/ paths,
    // through its own asset and content sources.
    if (scheme != null && !scheme.equals("file")) {
      openHttpSource = httpDataSource;
      return httpDataSource.open(dataSpec);
    }
    file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
    file.seek(dataSpec.position);
    bytesRemaining = dataSpec.length != -1 ? dataSpec.length : file.length() - dataSpec.position;
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (openHttpSource != null) {
      return openHttpSource.read(buffer, offset, readLength);
    }
    if (bytesRemaining == 0) {
      return -1;
    }
    int read = file.read(buffer, offset, (int) Math.min(readLength, bytesRemaining));
    if (read > 0) {
      bytesRemaining -= read;
      if (listener != null) {
        listener.onBytesTransferred(read);
      }
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    uri = null;
    if (openHttpSource != null) {
      DataSource closing = openHttpSource;
      openHttpSource = null;
      closing.close();
    } else if (file != null) {
      RandomAccessFile closing = file;
      file = null;
      try {
        closing.close();
      } finally {
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    }
  }

  @Override
  public String getUri() {
    return uri;
  }
}
