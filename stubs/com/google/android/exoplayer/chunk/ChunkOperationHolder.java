/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

/** What a {@link ChunkSource} asks of its sample source: a queue size, and a chunk or the end. */
public final class ChunkOperationHolder {

  /** How many of the queued chunks to keep. */
  public int queueSize;
  /** The next chunk to load, or null. */
  public Chunk chunk;
  /** True when there is nothing more to load. */
  public boolean endOfStream;
}
