/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

/** A piece of memory within an array. */
public final class Allocation {

  public final byte[] data;
  private final int offset;

  public Allocation(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  /** Translates an offset within the allocation to one within {@link #data}. */
  public int translateOffset(int offset) {
    return this.offset + offset;
  }
}
