/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

/** A {@link DataSource} that knows the URI it has open. */
public interface UriDataSource extends DataSource {

  /** The URI of the open source, or null. */
  String getUri();
}
