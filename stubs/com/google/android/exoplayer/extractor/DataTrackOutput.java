/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;

/** Receives the format, data and metadata of a track's samples. */
public interface DataTrackOutput {

  void format(MediaFormat format);

  int sampleData(DataSource dataSource, int length, boolean allowEndOfInput) throws IOException;

  int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void sampleData(ParsableByteArray data, int length);

  void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
