package com.google.android.exoplayer.adaptive;

import android.util.Log;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.upstream.Allocation;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Sample buffer that uses a treemap keyed by chunk index to store the allocation groups, so
 * multiple media chunks can be loaded ahead of time and chunks may be loaded out of order.
 *
 */
final class TreeSampleBuffer {

  private static final String TAG = "TreeSampleBuffer";

  /**
   * If there isn't a reading {@link AllocationGroup}, one is popped from the first
   * value in the {@link #dataQueue} map and used as the currentReadingGroup.
   */
  private final TreeMap<Integer, AllocationGroup> dataQueue;

  /**
   * The list of {@link BaseMediaChunk} that were added and are considered already loaded.
   */
  private final LinkedList<BaseMediaChunk> mediaChunks;

  /**
   * Read-only wrapper for mediaChunks.
   */
  private final List<BaseMediaChunk> readOnlyMediaChunks;

  private final Allocator allocator;

  /**
   * Length of a single allocation.
   */
  private final int allocationLength;

  private final SampleExtrasHolder extrasHolder;

  private int index = 0;

  public TreeSampleBuffer(Allocator allocator) {
    this.allocator = allocator;
    this.allocationLength = allocator.getIndividualAllocationLength();

    // Keys are chunk indices, so pollFirstEntry always yields the lowest index. Chunks loaded out
    // of order are still read in index order.
    dataQueue = new TreeMap<>();

    extrasHolder = new SampleExtrasHolder();
    scratch = new ParsableByteArray(INITIAL_SCRATCH_SIZE);

    mediaChunks = new LinkedList<>();
    readOnlyMediaChunks = Collections.unmodifiableList(mediaChunks);
  }

  public List<BaseMediaChunk> getMediaChunks() {
    return readOnlyMediaChunks;
  }

  public synchronized void clear() {
    // Releasing a group also drops its chunk from mediaChunks. The writing group is released under
    // writingLock, taken after this monitor as maybeCommitChunk does.
    while (!dataQueue.isEmpty()) {
      releaseAllocationGroup(dataQueue.pollFirstEntry().getValue());
    }

    releaseAllocationGroup(currentReadingGroup);
    currentReadingGroup = null;

    cancelCurrentWritingSample();
  }

  /**
   * Obtains the sample at the head of the queue as a {@link SampleHolder}, but without actually
   * removing it from the queue.
   */
  public boolean peekSample(SampleHolder holder) {
    Sample sample = internalPeekSample();
    if (sample == null) {
      return false;
    }
    fillSampleHolder(holder, sample);
    return true;
  }

  private void fillSampleHolder(SampleHolder holder, Sample sample) {
    holder.timeUs = sample.timeUs;
    holder.size = sample.size;
    holder.flags = sample.sampleFlags;
    holder.formatId = sample.group.chunk.format.id;
    // The data offset and key go to extrasHolder, which readSample uses to locate the bytes.
    // peekSample overwrites it too.
    extrasHolder.offset = sample.offset;
    extrasHolder.encryptionKeyId = sample.encryptionKey;
  }

  public void skipSample() {
    internalPollSample();
  }

  public synchronized Sample internalPollSample() {
    // Peeking first swaps an exhausted reading group for the next queued one, so the poll removes
    // the right sample.
    Sample sample = internalPeekSample();
    if (currentReadingGroup != null) {
      currentReadingGroup.samples.poll();
      // Once any sample has been taken, maybeCommitChunk will no longer replace this group.
      currentReadingGroup.startedReading = true;
    }
    return sample;
  }

  private synchronized Sample internalPeekSample() {
    while (true) {
      // Groups with no samples are released and skipped until one with samples is found or the
      // queue is empty.
      if (currentReadingGroup == null || currentReadingGroup.samples.isEmpty()) {
        if (currentReadingGroup != null) {
          releaseAllocationGroup(currentReadingGroup);
          currentReadingGroup = null;
        }

        if (dataQueue.isEmpty()) {
          return null;
        }

        currentReadingGroup = dataQueue.pollFirstEntry().getValue();
        Log.d(TAG, "Pulled currentReadingGroup at " + currentReadingGroup.chunk.chunkIndex);
      } else {
        break;
      }
    }
    return currentReadingGroup.samples.peek();
  }

  private void releaseAllocationGroup(AllocationGroup ag) {
    if (ag == null) {
      return;
    }
    for (Allocation allocation : ag.data) {
      allocator.release(allocation);
    }
    // Clearing data afterwards means releasing the same group twice returns nothing to the
    // allocator a second time.
    mediaChunks.remove(ag.chunk);
    ag.lastAllocation = null;
    ag.data.clear();
  }

  public synchronized boolean skipToKeyframeBefore(long timeUs) {
    // If the target lies beyond the end of the last queued chunk, it is not buffered, so nothing
    // is skipped.
    if (!dataQueue.isEmpty() && dataQueue.lastEntry().getValue().chunk.endTimeUs < timeUs) {
      return false;
    }

    long result = -1;
    if (currentReadingGroup != null) {
      // With nothing queued, only the reading group can contain the target.
      if (dataQueue.isEmpty() && currentReadingGroup.chunk.endTimeUs < timeUs) {
        return false;
      }
      result = findMaxKeyframeTimeUsBefore(currentReadingGroup, timeUs);
    }

    for (AllocationGroup ag : dataQueue.values()) {
      result = Math.max(result, findMaxKeyframeTimeUsBefore(ag, timeUs));
    }

    // -1 means no sync sample at or before timeUs exists in any group.
    if (result == -1) {
      return false;
    }

    // Relies on timestamps rising through the queue. The chosen keyframe is still queued, so
    // skipping stops on it before the queue empties.
    Sample sample = internalPeekSample();
    while (sample.timeUs < result) {
      skipSample();
      sample = internalPeekSample();
    }

    return true;
  }

  private long findMaxKeyframeTimeUsBefore(AllocationGroup ag, long timeUs) {
    long result = -1;
    for (Sample s : ag.samples) {
      // Assumes samples in a group are in time order. A keyframe exactly at timeUs still counts.
      if (s.timeUs > timeUs) {
        break;
      }
      if ((s.sampleFlags & C.SAMPLE_FLAG_SYNC) != 0) {
        result = s.timeUs;
      }
    }
    return result;
  }

  /**
   * Reads the sample at the head of the queue into a {@link SampleHolder}, removing it from the
   * queue.
   * <p>
   * This method holds this monitor until the copy is done, so a commit cannot release or swap the
   * reading group in between.
   *
   * @param sampleHolder The holder into which the sample should be read. Its {@link ByteBuffer}
   *     is replaced if it is null or too small for the sample.
   * @return True if a sample was read. False otherwise.
   */
  public synchronized boolean readSample(SampleHolder sampleHolder) {
    Sample sample = internalPollSample();
    if (sample == null) {
      return false;
    }

    fillSampleHolder(sampleHolder, sample);

    // Must run before the copy, because it advances extrasHolder.offset past the encryption header
    // and shrinks size to the payload.
    if (sampleHolder.isEncrypted()) {
      readEncryptionData(sampleHolder, extrasHolder);
    }

    if (sampleHolder.data == null || sampleHolder.data.capacity() < sampleHolder.size) {
      sampleHolder.replaceBuffer(sampleHolder.size);
    }

    // If data is still null or smaller than the sample after replaceBuffer, the frame is truncated
    // rather than overflowing. With null data, only metadata is filled.
    if (sampleHolder.data != null) {
      if (sampleHolder.size > sampleHolder.data.capacity()) {
        Log.w(TAG, "Sample size " + sampleHolder.size + " is larger than the current buffer"
          + " capacity " + sampleHolder.data.capacity() + ". Going to truncate the frame.");
        sampleHolder.size = sampleHolder.data.capacity();
      }
      readData(extrasHolder.offset, sampleHolder.data, sampleHolder.size);
    }

    return true;
  }

  private void readEncryptionData(SampleHolder sampleHolder, SampleExtrasHolder extrasHolder) {
    long offset = extrasHolder.offset;

    // Read the signal byte.
    readData(offset, scratch.data, 1);
    offset++;
    byte signalByte = scratch.data[0];
    // Bit 7 of the signal byte marks subsample encryption, and bits 0-6 give the IV length. For
    // example, 0x88 means subsamples with an 8-byte IV.
    boolean subsampleEncryption = (signalByte & 0x80) != 0;
    int ivSize = signalByte & 0x7F;

    // Read the initialization vector.
    if (sampleHolder.cryptoInfo.iv == null) {
      sampleHolder.cryptoInfo.iv = new byte[16];
    }
    readData(offset, sampleHolder.cryptoInfo.iv, ivSize);
    offset += ivSize;

    // Read the subsample count, if present.
    int subsampleCount;
    if (subsampleEncryption) {
      readData(offset, scratch.data, 2);
      offset += 2;
      scratch.setPosition(0);
      subsampleCount = scratch.readUnsignedShort();
    } else {
      subsampleCount = 1;
    }

    // Write the clear and encrypted subsample counts if necessary.
    if (sampleHolder.cryptoInfo.numBytesOfClearData == null
      || sampleHolder.cryptoInfo.numBytesOfClearData.length < subsampleCount) {
      sampleHolder.cryptoInfo.numBytesOfClearData = new int[subsampleCount];
    }
    if (sampleHolder.cryptoInfo.numBytesOfEncryptedData == null
      || sampleHolder.cryptoInfo.numBytesOfEncryptedData.length < subsampleCount) {
      sampleHolder.cryptoInfo.numBytesOfEncryptedData = new int[subsampleCount];
    }

    int[] clearDataSizes = sampleHolder.cryptoInfo.numBytesOfClearData;
    int[] encryptedDataSizes = sampleHolder.cryptoInfo.numBytesOfEncryptedData;

    if (subsampleEncryption) {
      // Read the clear/encrypted subsample counts.
      int subsampleDataLength = 6 * subsampleCount;
      ensureCapacity(scratch, subsampleDataLength);
      readData(offset, scratch.data, subsampleDataLength);
      offset += subsampleDataLength;

      scratch.setPosition(0);
      for (int i = 0; i < subsampleCount; i++) {
        clearDataSizes[i] = scratch.readUnsignedShort();
        encryptedDataSizes[i] = scratch.readUnsignedIntToInt();
      }
    } else {
      clearDataSizes[0] = 0;
      // Without subsamples, everything after the header is encrypted. For example, size 1000 with
      // an 8-byte IV gives 1000 - (1 + 8) = 991.
      encryptedDataSizes[0] = sampleHolder.size - (int) (offset - extrasHolder.offset);
    }

    // Populate the cryptoInfo.
    sampleHolder.cryptoInfo.set(subsampleCount, clearDataSizes, encryptedDataSizes,
      extrasHolder.encryptionKeyId, sampleHolder.cryptoInfo.iv, C.CRYPTO_MODE_AES_CTR);

    // Adjust the offset and size to take into account the bytes read.
    int bytesRead = (int) (offset - extrasHolder.offset);
    // readSample then copies only the media payload that follows the header.
    extrasHolder.offset += bytesRead;
    sampleHolder.size -= bytesRead;
  }

  private void readData(long absolutePosition, int length, ByteBuffer target, byte[] targetArray) {
    // Positions address only the reading group's allocations, so a peek or poll must have made
    // that group current.
    Assertions.checkNotNull(currentReadingGroup);

    int bytesRead = 0;
    while (bytesRead < length) {
      // Positions are relative to the group's first allocation. With allocationLength 65536,
      // position 70000 is allocation 1, offset 4464.
      int positionInAllocation = (int) (absolutePosition % allocationLength);
      int allocationIndex = (int) (absolutePosition / allocationLength);

      // Each copy stops at an allocation boundary, and the loop continues in the next allocation.
      int toCopy = Math.min(length - bytesRead, allocationLength - positionInAllocation);
      Allocation allocation = currentReadingGroup.data.get(allocationIndex);

      if (target != null) {
        // The ByteBuffer path advances the buffer's position. The array path writes from
        // targetArray[bytesRead].
        target.put(allocation.data, allocation.translateOffset(positionInAllocation), toCopy);
      } else {
        System.arraycopy(allocation.data, allocation.translateOffset(positionInAllocation),
          targetArray, bytesRead, toCopy);
      }
      bytesRead += toCopy;
      absolutePosition += toCopy;
    }
  }

  /**
   * Reads data from the allocations of the current reading group.
   *
   * @param absolutePosition The position in the current reading group to read from.
   * @param target The buffer into which the read data should be written.
   * @param length The number of bytes to read.
   */
  private void readData(long absolutePosition, ByteBuffer target, int length) {
    readData(absolutePosition, length, target, null);
  }

  /**
   * Reads data from the allocations of the current reading group.
   *
   * @param absolutePosition The position in the current reading group to read from.
   * @param target The array into which the read data should be written.
   * @param length The number of bytes to read.
   */
  private void readData(long absolutePosition, byte[] target, int length) {
    readData(absolutePosition, length, null, target);
  }

  /**
   * Ensures that the passed {@link ParsableByteArray} has a limit of at least {@code limit}
   * bytes, allocating a larger array if needed.
   *
   * @param byteArray The array to ensure.
   * @param limit The minimum limit required.
   */
  private static void ensureCapacity(ParsableByteArray byteArray, int limit) {
    if (byteArray.limit() < limit) {
      // Existing contents are discarded, so call this only before overwriting scratch.
      byteArray.reset(new byte[limit], limit);
    }
  }

  /**
   * The allocation group currently being written.
   */
  private AllocationGroup currentWritingGroup;
  /**
   * The allocation group currently being read.
   */
  private AllocationGroup currentReadingGroup;

  /**
   * Guards currentWritingGroup so the loading side can append without holding this monitor.
   * maybeCommitChunk takes this first, then writingLock, and any method taking both must keep that
   * order.
   */
  private final Object writingLock = new Object();

  /**
   * Attempts to read {@code length} bytes from {@code dataSource} and write them into the
   * current writing group. If the data source fails to read {@code length} bytes, and
   * {@code allowEndOfInput} is false, an {@link java.io.EOFException} is thrown.
   *
   * @param dataSource The {@link DataSource} to read from.
   * @param length The maximum number of bytes to read.
   * @param allowEndOfInput True if encountering the end of the input having read no data is
   *     allowed, and should result in -1 being returned. False if it should be considered an
   *     error, causing an {@link java.io.EOFException} to be thrown.
   * @return The number of bytes written, or -1 if the end of the input was encountered.
   * @throws IOException If an error occurs reading from the input, or if the end of the input is
   *     encountered and {@code allowEndOfInput} is false.
   */
  public int appendData(DataSource dataSource, int length, boolean allowEndOfInput)
    throws IOException {
    synchronized (writingLock) {
      // Clipped to the space left in the current allocation, so one read never crosses a boundary.
      // Callers may get fewer bytes and call again.
      length = prepareForAppend(length);
      int bytesAppended = dataSource.read(currentWritingGroup.lastAllocation.data,
        currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
        length);
      // On end of input, nothing is written and the counters are unchanged.
      if (bytesAppended == C.RESULT_END_OF_INPUT) {
        if (allowEndOfInput) {
          return C.RESULT_END_OF_INPUT;
        }
        throw new EOFException();
      }

      currentWritingGroup.lastAllocationOffset += bytesAppended;
      currentWritingGroup.totalBytesWritten += bytesAppended;
      return bytesAppended;
    }
  }

  public void cancelCurrentWritingSample() {
    synchronized (writingLock) {
      releaseAllocationGroup(currentWritingGroup);
      currentWritingGroup = null;
    }
  }

  /**
   * Attempts to read {@code length} bytes from {@code input} and write them into the
   * sampleBuffer.
   *
   * @param input The {@link ExtractorInput} to read from.
   * @param length The maximum number of bytes to read.
   * @param allowEndOfInput True if encountering the end of the input having read no data is
   *     allowed, and should result in -1 being returned. False if it should be considered an
   *     error, causing an {@link java.io.EOFException} to be thrown.
   * @return The number of bytes written, or -1 if the end of the input was encountered.
   * @throws IOException If an error occurs reading from the input, or if the end of the input is
   *     encountered and {@code allowEndOfInput} is false.
   * @throws InterruptedException If the thread is interrupted.
   */
  public int appendData(ExtractorInput input, int length, boolean allowEndOfInput)
    throws IOException, InterruptedException {
    synchronized (writingLock) {
      length = prepareForAppend(length);
      int bytesAppended = input.read(currentWritingGroup.lastAllocation.data,
        currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
        length);
      if (bytesAppended == C.RESULT_END_OF_INPUT) {
        if (allowEndOfInput) {
          return C.RESULT_END_OF_INPUT;
        }
        throw new EOFException();
      }

      currentWritingGroup.lastAllocationOffset += bytesAppended;
      currentWritingGroup.totalBytesWritten += bytesAppended;
      return bytesAppended;
    }
  }

  /**
   * Reads {@code length} bytes from {@code buffer} and writes them into the sampleBuffer.
   *
   * @param buffer The {@link ParsableByteArray} to read from.
   * @param length The number of bytes to read.
   */
  public void appendData(ParsableByteArray buffer, int length) {
    synchronized (writingLock) {
      // Each pass fills at most the rest of one allocation. For example, 100 bytes with 30 left
      // are written as 30, then 70.
      while (length > 0) {
        int thisAppendLength = prepareForAppend(length);
        buffer.readBytes(currentWritingGroup.lastAllocation.data,
          currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
          thisAppendLength);
        currentWritingGroup.lastAllocationOffset += thisAppendLength;
        currentWritingGroup.totalBytesWritten += thisAppendLength;
        length -= thisAppendLength;
      }
    }
  }

  public synchronized boolean maybeCommitChunk() {
    Log.d(TAG, "maybeCommitChunk");
    synchronized (writingLock) {
      Assertions.checkNotNull(currentWritingGroup);

      Sample sample = internalPeekSample();
      // The reader is already at or past this chunk's index, so the new data either replaces the
      // reading group or is dropped.
      if (sample != null && sample.group.chunk.chunkIndex >= currentWritingGroup.chunk.chunkIndex) {
        // Only a group with the same index and no sample taken is replaced, so a reader never
        // mixes two copies of a chunk. Its chunk goes to the front of mediaChunks.
        if(sample.group.chunk.chunkIndex <= currentWritingGroup.chunk.chunkIndex && !sample.group.startedReading) {
          Log.d(TAG, "replaced current reading group");
          releaseAllocationGroup(currentReadingGroup);
          mediaChunks.add(0, currentWritingGroup.chunk);
          currentReadingGroup = currentWritingGroup;
          currentWritingGroup = null;
          return true;
        }

        Log.d(TAG, "canceled current chunk, because " + sample.group.chunk.chunkIndex + " >= " +
            currentWritingGroup.chunk.chunkIndex);
        cancelCurrentWritingSample();
        return false;
      }

      // put returns any earlier group for the same index, so a reloaded chunk replaces it.
      AllocationGroup oldAllocationGroup = dataQueue.put(currentWritingGroup.chunk.chunkIndex, currentWritingGroup);
      if (oldAllocationGroup != null) {
        Log.d(TAG, "replacedChunk");
        // The position is taken before release, which removes the old chunk from the list, so the
        // new chunk keeps the old place.
        int pos = mediaChunks.indexOf(oldAllocationGroup.chunk);
        releaseAllocationGroup(oldAllocationGroup);
        mediaChunks.add(pos, currentWritingGroup.chunk);
      } else {
        mediaChunks.add(currentWritingGroup.chunk);
      }

      currentWritingGroup = null;
      return true;
    }
  }

  public void prepareNewWriting(BaseMediaChunk chunk) {
    Log.d(TAG, "prepareNewWriting " + chunk.chunkIndex + " " + chunk.format.id);
    synchronized (writingLock) {
      // Only one chunk is written at a time, so the previous one must be committed or cancelled
      // first.
      Assertions.checkState(currentWritingGroup == null);
      currentWritingGroup = new AllocationGroup(chunk);
    }
  }

  /**
   * Indicates that a sample has been written ending {@code endOffset} bytes before the current
   * write position.
   *
   * @param timeUs The sample timestamp.
   * @param sampleFlags The sample flags.
   * @param endOffset The number of bytes written after the end of the sample.
   * @param size The size of the sample data.
   * @param encryptionKey The encryption key to associate with the sample, or null.
   */
  public void commitSample(long timeUs, int sampleFlags, long endOffset, int size,
    byte[] encryptionKey) {
    synchronized (writingLock) {
      Assertions.checkNotNull(currentWritingGroup);

      Sample sample = new Sample();
      sample.timeUs = timeUs;
      sample.sampleFlags = sampleFlags;
      // For example, 5000 bytes written, endOffset 200 and size 800 give offset 4000.
      sample.offset = currentWritingGroup.totalBytesWritten - endOffset - size;
      sample.size = size;
      sample.encryptionKey = encryptionKey;
      sample.group = currentWritingGroup;
      currentWritingGroup.samples.add(sample);
    }
  }

  /**
   * Prepares for an append, returning the maximum number of bytes that can actually be appended.
   */
  private int prepareForAppend(int length) {
    Assertions.checkNotNull(currentWritingGroup);
    // -1 means nothing is allocated yet, and allocationLength means the allocation is full. Either
    // way, writing starts at offset 0 of a new allocation.
    if (currentWritingGroup.lastAllocationOffset < 0 ||
        currentWritingGroup.lastAllocationOffset == allocationLength) {
      currentWritingGroup.lastAllocationOffset = 0;
      currentWritingGroup.lastAllocation = allocator.allocate();
      currentWritingGroup.data.add(currentWritingGroup.lastAllocation);
    }
    return Math.min(length, allocationLength - currentWritingGroup.lastAllocationOffset);
  }

  private final ParsableByteArray scratch;

  private static final class Sample {
    /**
     * The sample timestamp, in microseconds.
     */
    public long timeUs;
    /**
     * The sample offset in the data of its allocation group.
     */
    public long offset;
    /**
     * The sample size in bytes.
     */
    public int size;
    /**
     * The sample flags.
     */
    public int sampleFlags;
    /**
     * The sample encryption key, or null.
     */
    public byte[] encryptionKey;

    public AllocationGroup group;
  }

  private static final class SampleExtrasHolder {
    public long offset;
    public byte[] encryptionKeyId;
  }


  /**
   * Many samples may be written into the same Allocation. This class represents one media chunk
   * and holds references to all allocations it uses (where the samples are written to). The first
   * allocation of this group is the allocation at which the first sample is written, or when no
   * samples have been written yet, the allocation that will be written to when adding a new sample.
   *
   * This class keeps a queue of samples and can then be retrieved using the read* methods in this
   * sample buffer.
   */
  private static final class AllocationGroup {
    /**
     * List of all allocations used by this group
     */
    public final List<Allocation> data;
    /**
     * Queue of samples that belong to this allocation group. Each sample points to the allocation
     * group.
     */
    public final Queue<Sample> samples;
    /**
     * Allocation currently being written to, or null before the first append. It is replaced
     * when it is full and new data is appended.
     */
    public Allocation lastAllocation;
    /**
     * Offset in lastAllocation where the next write should occur, or -1 if none was allocated yet.
     */
    public int lastAllocationOffset = -1;
    /**
     * Total number of bytes written to this group.
     */
    public int totalBytesWritten = 0;

    /**
     * Set on the first poll. After that, maybeCommitChunk will not replace the group.
     */
    public boolean startedReading = false;

    public final BaseMediaChunk chunk;

    /**
     * Constructs the allocation group.
     */
    public AllocationGroup(BaseMediaChunk chunk) {
      Assertions.checkNotNull(chunk);
      data = new ArrayList<>();
      samples = new LinkedList<>();
      this.chunk = chunk;
    }
  }


  /**
   * 32 bytes hold up to five 6-byte subsample entries. Larger counts grow the array via
   * ensureCapacity.
   */
  private static final int INITIAL_SCRATCH_SIZE = 32;
}
