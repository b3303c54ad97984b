/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.util;

import java.io.IOException;
import java.io.InputStream;

/** Parses a manifest that {@link ManifestFetcher} loaded. */
public interface ManifestParser<T> {

  T parse(String connectionUrl, InputStream inputStream) throws IOException;
}
