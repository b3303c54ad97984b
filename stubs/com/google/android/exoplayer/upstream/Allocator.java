/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

/** Hands out fixed-size {@link Allocation}s. */
public interface Allocator {

  Allocation allocate();

  void release(Allocation allocation);

  /** Frees what is no longer needed to hold the target size. */
  void trim(int targetSize);

  int getTotalBytesAllocated();

  int getIndividualAllocationLength();
}
