/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Loads a manifest through a {@link DataSource} and parses it. */
public class ManifestFetcher<T> {

  /** Hears of the outcome of {@link #singleLoad}. */
  public interface ManifestCallback<T> {

    void onSingleManifest(T manifest);

    void onSingleManifestError(IOException e);
  }

  private final String manifestUrl;
  private final DataSource dataSource;
  private final ManifestParser<T> parser;
  private volatile T manifest;

  public ManifestFetcher(String manifestUrl, DataSource dataSource, ManifestParser<T> parser) {
    this.manifestUrl = manifestUrl;
    this.dataSource = dataSource;
    this.parser = parser;
  }

  /** Loads and parses the manifest on a thread of its own, and calls back on the looper. */
  public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
    final Handler handler = new Handler(callbackLooper);
    new Thread("ManifestFetcher") {
      @Override
      public void run() {
        try {
          final T manifest = load();
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onSingleManifest(manifest);
            }
          });
        } catch (IOException | RuntimeException e) {
          final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onSingleManifestError(error);
            }
          });
        }
      }
    }.start();
  }

  /** The manifest last loaded, or null. */
  public T getManifest() {
    return manifest;
  }

  /** Loads and parses the manifest on the calling thread. */
  public T load() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      dataSource.open(new DataSpec(Uri.parse(manifestUrl)));
      byte[] buffer = new byte[4096];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
        bytes.write(buffer, 0, read);
      }
    } finally {
      dataSource.close();
    }
    manifest = parser.parse(manifestUrl, new ByteArrayInputStream(bytes.toByteArray()));
    return manifest;
  }
}
