/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import java.util.ArrayDeque;

/** Hands out arrays of one fixed size, and keeps released ones for reuse. */
public final class DefaultAllocator implements Allocator {

  private final int individualAllocationSize;
  private final ArrayDeque<Allocation> available = new ArrayDeque<>();
  private int allocatedCount;

  public DefaultAllocator(int individualAllocationSize) {
    this.individualAllocationSize = individualAllocationSize;
  }

  @Override
  public synchronized Allocation allocate() {
    allocatedCount++;
    Allocation allocation = available.poll();
    return allocation != null ? allocation
        : new Allocation(new byte[individualAllocationSize], 0);
  }

  @Override
  public synchronized void release(Allocation allocation) {
    // Any allocation is taken back here, whatever the size of its array; the library's allocator
    // rejects one that is not of the individual size.
    allocatedCount--;
    available.push(allocation);
  }

  @Override
  public synchronized void trim(int targetSize) {
    int targetCount = (targetSize + individualAllocationSize - 1) / individualAllocationSize;
    int keep = Math.max(0, targetCount - allocatedCount);
    while (available.size() > keep) {
      available.pop();
    }
  }

  @Override
  public synchronized int getTotalBytesAllocated() {
    return allocatedCount * individualAllocationSize;
  }

  @Override
  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
