/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.extractor.DataTrackOutput;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.upstream.Allocation;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A one-track {@link SampleSource} that loads the chunks of a {@link ChunkSource}, one at a time
 * on a loader thread, into a queue of media chunks whose samples live in allocations of the
 * {@link LoadControl}'s allocator. A chunk's samples are served once it is loaded.
 */
public class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  /** Hears of the source's loads, on its event handler. Times are media times in ms. */
  public interface EventListener {

    /** type is {@link Chunk#type}: 2 for an initialization chunk. */
    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
        int mediaStartTimeMs, int mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
        int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(int sourceId, long bytesLoaded);

    void onLoadError(int sourceId, IOException e);

    void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

    void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs);
  }

  private final ChunkSource chunkSource;
  private final LoadControl loadControl;
  private final int bufferSizeContribution;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;
  private final int minLoadableRetryCount;
  private final int formatEvaluationPeriodMs;
  private final ChunkOperationHolder operation = new ChunkOperationHolder();
  /** Loaded and loading media chunks, the one being read first. */
  private final LinkedList<BaseMediaChunk> mediaChunks = new LinkedList<>();

  private ExecutorService loader;
  private Chunk loadingChunk;
  private long loadStartTimeMs;
  private IOException loadError;
  private int errorCount;
  private long errorTimeMs;
  private long lastEvaluationTimeMs;
  private boolean enabled;
  private long downstreamPositionUs;
  /** The end of the last loaded media chunk. */
  private long bufferedPositionUs;
  private long pendingResetPositionUs = -1;
  /** The position the queue starts at while none of it has been read, else -1. */
  private long unreadStartPositionUs = -1;
  private boolean pendingDiscontinuity;
  private Format downstreamFormat;
  private MediaFormat downstreamMediaFormat;

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSize) {
    this(chunkSource, loadControl, bufferSize, null, null, 0, 3, 0);
  }

  /**
   * @param minLoadableRetryCount how many times a failed load is retried before the error is
   *     thrown to the player.
   * @param formatEvaluationPeriodMs how often the chunk source is asked again while a chunk waits
   *     to be loaded.
   */
  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSize,
      Handler eventHandler, EventListener eventListener, int sourceId, int minLoadableRetryCount,
      int formatEvaluationPeriodMs) {
    this.chunkSource = chunkSource;
    this.loadControl = loadControl;
    this.bufferSizeContribution = bufferSize;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = sourceId;
    this.minLoadableRetryCount = minLoadableRetryCount;
    this.formatEvaluationPeriodMs = formatEvaluationPeriodMs;
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return chunkSource.getTrackInfo();
  }

  @Override
  public synchronized void enable(int track, long positionUs) {
    loadControl.register(this, bufferSizeContribution);
    chunkSource.enable();
    enabled = true;
    downstreamFormat = null;
    downstreamMediaFormat = null;
    restartFrom(positionUs);
  }

  @Override
  public synchronized void disable(int track) {
    enabled = false;
    clearQueue();
    chunkSource.disable(mediaChunks);
    loadControl.unregister(this);
    loadControl.trimAllocator();
  }

  @Override
  public synchronized void seekToUs(long positionUs) {
    if (positionUs != unreadStartPositionUs) {
      restartFrom(positionUs);
    }
    pendingDiscontinuity = true;
  }

  @Override
  public synchronized boolean continueBuffering(int track, long positionUs) {
    downstreamPositionUs = positionUs;
    chunkSource.continueBuffering(positionUs);
    updateLoad();
    for (BaseMediaChunk chunk : mediaChunks) {
      if (!isReadToEnd(chunk)) {
        return output(chunk).loaded;
      }
    }
    return loadingFinished();
  }

  @Override
  public synchronized int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    downstreamPositionUs = positionUs;
    if (pendingDiscontinuity) {
      pendingDiscontinuity = false;
      return DISCONTINUITY_READ;
    }
    if (onlyReadDiscontinuity) {
      return NOTHING_READ;
    }
    // Drop the chunks read to their end, but the last one: the chunk source goes on after it.
    while (mediaChunks.size() > 1 && isReadToEnd(mediaChunks.getFirst())) {
      output(mediaChunks.removeFirst()).release();
    }
    if (mediaChunks.isEmpty() || isReadToEnd(mediaChunks.getFirst())) {
      // The last sample lasts until the end of its chunk.
      return loadingFinished() && (mediaChunks.isEmpty()
          || positionUs >= mediaChunks.getFirst().endTimeUs) ? END_OF_STREAM : NOTHING_READ;
    }
    BaseMediaChunk chunk = mediaChunks.getFirst();
    ChunkOutput output = output(chunk);
    if (!output.loaded) {
      return NOTHING_READ;
    }
    MediaFormat mediaFormat = output.format != null ? output.format : chunk.getMediaFormat();
    if (mediaFormat != downstreamMediaFormat) {
      downstreamMediaFormat = mediaFormat;
      formatHolder.format = mediaFormat;
      formatHolder.drmInitData = chunk.getDrmInitData();
      return FORMAT_READ;
    }
    if (downstreamFormat == null || !downstreamFormat.id.equals(chunk.format.id)) {
      downstreamFormat = chunk.format;
      final int trigger = chunk.trigger;
      final int mediaTimeMs = usToMs(chunk.startTimeUs);
      post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, chunk.format, trigger,
          mediaTimeMs));
    }
    output.readSample(sampleHolder);
    unreadStartPositionUs = -1;
    sampleHolder.formatId = chunk.format.id;
    return SAMPLE_READ;
  }

  @Override
  public synchronized long getBufferedPositionUs() {
    return Math.max(bufferedPositionUs, downstreamPositionUs);
  }

  @Override
  public synchronized void maybeThrowError() throws IOException {
    if (loadError != null && errorCount > minLoadableRetryCount) {
      throw loadError;
    }
    chunkSource.maybeThrowError();
  }

  @Override
  public synchronized void release() {
    enabled = false;
    clearQueue();
    if (loader != null) {
      loader.shutdownNow();
    }
  }

  /** Drops what is queued and loads again from the position. */
  private void restartFrom(long positionUs) {
    downstreamPositionUs = positionUs;
    bufferedPositionUs = positionUs;
    pendingResetPositionUs = positionUs;
    unreadStartPositionUs = positionUs;
    clearQueue();
  }

  private void clearQueue() {
    if (loadingChunk != null) {
      // Its output is released when the load ends.
      loadingChunk.cancelLoad();
    }
    for (BaseMediaChunk chunk : mediaChunks) {
      if (chunk != loadingChunk) {
        output(chunk).release();
      }
    }
    mediaChunks.clear();
    operation.chunk = null;
    operation.endOfStream = false;
    loadError = null;
    errorCount = 0;
  }

  private static boolean isReadToEnd(BaseMediaChunk chunk) {
    return output(chunk).loaded && output(chunk).samples.isEmpty();
  }

  private boolean loadingFinished() {
    return operation.endOfStream && loadingChunk == null;
  }

  /** Asks the chunk source what to load next and starts the load when the load control agrees. */
  private void updateLoad() {
    if (!enabled) {
      return;
    }
    long nowMs = monotonicMs();
    boolean loading = loadingChunk != null;
    boolean retryWaiting = loadError != null && (errorCount > minLoadableRetryCount
        || nowMs - errorTimeMs < Math.min(errorCount * 1000L, 5000L));
    if (!loading && !retryWaiting && ((operation.chunk == null && !operation.endOfStream)
        || nowMs - lastEvaluationTimeMs >= formatEvaluationPeriodMs)) {
      lastEvaluationTimeMs = nowMs;
      operation.queueSize = mediaChunks.size();
      chunkSource.getChunkOperation(mediaChunks, pendingResetPositionUs, downstreamPositionUs,
          operation);
      discardUpstream(operation.queueSize);
    }
    long nextLoadPositionUs = -1;
    if (loading) {
      nextLoadPositionUs = loadingChunk instanceof MediaChunk
          ? ((MediaChunk) loadingChunk).endTimeUs : downstreamPositionUs;
    } else if (operation.chunk instanceof MediaChunk) {
      nextLoadPositionUs = ((MediaChunk) operation.chunk).startTimeUs;
    } else if (operation.chunk != null) {
      nextLoadPositionUs = mediaChunks.isEmpty() ? downstreamPositionUs
          : mediaChunks.getLast().endTimeUs;
    }
    boolean mayLoad =
        loadControl.update(this, downstreamPositionUs, nextLoadPositionUs, loading);
    if (!loading && mayLoad && operation.chunk != null) {
      startLoading();
    }
  }

  private void discardUpstream(int queueSize) {
    if (queueSize >= mediaChunks.size()) {
      return;
    }
    final int startMs = usToMs(mediaChunks.get(queueSize).startTimeUs);
    final int endMs = usToMs(mediaChunks.getLast().endTimeUs);
    while (mediaChunks.size() > queueSize) {
      output(mediaChunks.removeLast()).release();
    }
    bufferedPositionUs = queueSize == 0 ? downstreamPositionUs : mediaChunks.getLast().endTimeUs;
    post(() -> eventListener.onUpstreamDiscarded(eventSourceId, startMs, endMs));
  }

  private void startLoading() {
    final Chunk chunk = operation.chunk;
    operation.chunk = null;
    if (chunk instanceof BaseMediaChunk) {
      BaseMediaChunk mediaChunk = (BaseMediaChunk) chunk;
      mediaChunk.init(new ChunkOutput(loadControl.getAllocator()));
      mediaChunks.add(mediaChunk);
      pendingResetPositionUs = -1;
    }
    loadingChunk = chunk;
    loadStartTimeMs = monotonicMs();
    final int startMs = mediaStartMs(chunk);
    final int endMs = mediaEndMs(chunk);
    post(() -> eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length, chunk.type,
        chunk.trigger, chunk.format, startMs, endMs));
    if (loader == null) {
      loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ChunkSampleSource:Loader");
        thread.setDaemon(true);
        return thread;
      });
    }
    loader.execute(() -> {
      IOException error = null;
      try {
        chunk.load();
      } catch (InterruptedException e) {
        chunk.cancelLoad();
      } catch (Exception e) {
        error = e instanceof IOException ? (IOException) e : new IOException(e);
      }
      onLoadFinished(chunk, error);
    });
  }

  private synchronized void onLoadFinished(final Chunk chunk, final IOException error) {
    loadingChunk = null;
    final long bytesLoaded = chunk.bytesLoaded();
    boolean queued = chunk instanceof BaseMediaChunk && mediaChunks.contains(chunk);
    if (chunk.isLoadCanceled() || error != null) {
      if (chunk instanceof BaseMediaChunk) {
        mediaChunks.remove(chunk);
        output((BaseMediaChunk) chunk).release();
      }
      if (error == null) {
        post(() -> eventListener.onLoadCanceled(eventSourceId, bytesLoaded));
        return;
      }
      loadError = error;
      errorCount++;
      errorTimeMs = monotonicMs();
      post(() -> eventListener.onLoadError(eventSourceId, error));
      chunkSource.onChunkLoadError(chunk, error);
      return;
    }
    if (queued) {
      output((BaseMediaChunk) chunk).loaded = true;
      bufferedPositionUs = ((BaseMediaChunk) chunk).endTimeUs;
    }
    loadError = null;
    errorCount = 0;
    final long nowMs = SystemClock.elapsedRealtime();
    final long loadDurationMs = monotonicMs() - loadStartTimeMs;
    final int startMs = mediaStartMs(chunk);
    final int endMs = mediaEndMs(chunk);
    post(() -> eventListener.onLoadCompleted(eventSourceId, bytesLoaded, chunk.type,
        chunk.trigger, chunk.format, startMs, endMs, nowMs, loadDurationMs));
  }

  private static ChunkOutput output(BaseMediaChunk chunk) {
    return (ChunkOutput) chunk.getOutput();
  }

  private static int mediaStartMs(Chunk chunk) {
    return chunk instanceof MediaChunk ? usToMs(((MediaChunk) chunk).startTimeUs) : -1;
  }

  private static int mediaEndMs(Chunk chunk) {
    return chunk instanceof MediaChunk ? usToMs(((MediaChunk) chunk).endTimeUs) : -1;
  }

  /** Wall time for load durations and waits (unlike SystemClock, it runs in tests too). */
  private static long monotonicMs() {
    return System.nanoTime() / 1000000;
  }

  private static int usToMs(long timeUs) {
    return timeUs == -1 ? -1 : (int) (timeUs / 1000);
  }

  private void post(Runnable event) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(event);
    }
  }

  /**
   * The samples of one media chunk. The loader thread writes it while the chunk loads; it is read
   * only once loaded.
   */
  private static final class ChunkOutput implements DataTrackOutput {

    private final Allocator allocator;
    private final int allocationLength;
    private final ArrayList<Allocation> allocations = new ArrayList<>();
    /** Each sample's time, flags, offset and size. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private int length;
    private MediaFormat format;
    private boolean loaded;

    ChunkOutput(Allocator allocator) {
      this.allocator = allocator;
      this.allocationLength = allocator.getIndividualAllocationLength();
    }

    @Override
    public void format(MediaFormat format) {
      this.format = format;
    }

    @Override
    public int sampleData(DataSource dataSource, int maxLength, boolean allowEndOfInput)
        throws IOException {
      if (length == allocations.size() * allocationLength) {
        allocations.add(allocator.allocate());
      }
      Allocation allocation = allocations.get(allocations.size() - 1);
      int offset = length % allocationLength;
      int read = dataSource.read(allocation.data, allocation.translateOffset(offset),
          Math.min(maxLength, allocationLength - offset));
      if (read == -1) {
        if (allowEndOfInput) {
          return -1;
        }
        throw new EOFException();
      }
      length += read;
      return read;
    }

    @Override
    public int sampleData(ExtractorInput input, int maxLength, boolean allowEndOfInput) {
      throw new UnsupportedOperationException("Chunks here write from their data source");
    }

    @Override
    public void sampleData(ParsableByteArray data, int maxLength) {
      throw new UnsupportedOperationException("Chunks here write from their data source");
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset,
        byte[] encryptionKey) {
      samples.add(new long[] {timeUs, flags, length - offset - size, size});
    }

    void readSample(SampleHolder holder) {
      long[] sample = samples.poll();
      int size = (int) sample[3];
      if (holder.data == null || holder.data.remaining() < size) {
        holder.replaceBuffer(size);
      }
      for (int position = (int) sample[2], end = position + size; position < end; ) {
        int offset = position % allocationLength;
        int count = Math.min(end - position, allocationLength - offset);
        Allocation allocation = allocations.get(position / allocationLength);
        holder.data.put(allocation.data, allocation.translateOffset(offset), count);
        position += count;
      }
      holder.size = size;
      holder.flags = (int) sample[1];
      holder.timeUs = sample[0];
    }

    void release() {
      for (Allocation allocation : allocations) {
        allocator.release(allocation);
      }
      allocations.clear();
      samples.clear();
    }
  }
}
