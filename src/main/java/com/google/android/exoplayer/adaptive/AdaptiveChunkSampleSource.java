/*
 * Buffers one adaptive track by loading chunks of a ChunkSource on a single background thread and
 * writing them into a TreeTrackOutput keyed by chunk index. The player thread calls the
 * synchronized SampleSource methods: continueBuffering drives updateLoad, which asks the chunk
 * source for the next operation and calls startLoading; readData takes samples from the lowest
 * committed chunk. The loader thread runs Chunk.load unsynchronized, then enters onLoadFinished,
 * which commits the chunk or records the error. Resets (enable, seeks outside the buffer) go
 * through restartFrom and clearBuffer, which swap the output while a load is in flight so that the
 * loader never writes into the new buffer.
 */
package com.google.android.exoplayer.adaptive;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.MediaChunk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link SampleSource} for viewport adaptive streams. Like a chunk sample source it loads the
 * chunks of a {@link ChunkSource}, but it buffers them in a {@link TreeTrackOutput}, keyed by
 * chunk index: when the evaluation cuts the queue for a better format, the replacement chunks are
 * loaded ahead and take the place of the queued ones, which stay playable until then.
 */
public class AdaptiveChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  /**
   * Interface definition for a callback to be notified of {@link AdaptiveChunkSampleSource}
   * events. Discards are reported for queued chunks that a replacement took the place of, and for
   * replacements that came too late to be played.
   */
  public interface EventListener extends ChunkSampleSource.EventListener {
  }

  /**
   * Orders chunks by their index alone; readData and getQueue both depend on this to find the next
   * chunk to read and the last chunk queued.
   */
  private static final Comparator<MediaChunk> BY_CHUNK_INDEX = new Comparator<MediaChunk>() {
    @Override
    public int compare(MediaChunk a, MediaChunk b) {
      return Integer.compare(a.chunkIndex, b.chunkIndex);
    }
  };

  /**
   * Decides what to load; its getChunkOperation fills operation, which is reused across calls.
   */
  private final ChunkSource chunkSource;
  private final LoadControl loadControl;
  private final int bufferSizeContribution;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;
  private final int minLoadableRetryCount;
  private final int formatEvaluationPeriodMs;
  /**
   * Microseconds, compared in updateLoad against how far the next load starts beyond the playback
   * position.
   */
  private final long maxLoadAheadUs;
  private final ChunkOperationHolder operation = new ChunkOperationHolder();

  /** Replaced by a new one on a reset while a chunk loads; the loader then clears the old one. */
  private TreeTrackOutput output;
  /**
   * Created on the first load and shut down only by release.
   */
  private ExecutorService loader;
  private Chunk loadingChunk;
  /**
   * The output the in-flight chunk writes into; onLoadFinished compares it with output to detect a
   * reset during the load.
   */
  private TreeTrackOutput loadingOutput;
  private long loadStartTimeMs;
  private IOException loadError;
  /**
   * Consecutive failures, reset by a success or by clearBuffer; it sets both the retry delay and
   * when maybeThrowError throws.
   */
  private int errorCount;
  private long errorTimeMs;
  private long lastEvaluationTimeMs;
  /**
   * Forces the next updateLoad to consult the chunk source without waiting for the evaluation
   * period; set after every load and every reset.
   */
  private boolean evaluateNow;
  private boolean enabled;
  private long downstreamPositionUs;
  /** The end of the latest committed chunk. */
  private long bufferedPositionUs;
  /**
   * The reset position passed to the chunk source, or -1 once the first media chunk after the
   * reset has started loading.
   */
  private long pendingResetPositionUs = -1;
  /**
   * Set by a seek so that the next readData reports a discontinuity before any sample.
   */
  private boolean pendingDiscontinuity;
  /** The chunk of the last sample read, and the sample's time (-1 if none since the reset). */
  private BaseMediaChunk lastReadChunk;
  private long lastReadTimeUs = -1;
  private Format downstreamFormat;
  private MediaFormat downstreamMediaFormat;

  /**
   * @param minLoadableRetryCount How many times a failed load is retried before the error is
   *     thrown to the player.
   * @param formatEvaluationPeriodMs How often the chunk source is asked again while nothing loads,
   *     so that queued chunks can be replaced as the predicted viewport changes.
   * @param maxLoadAheadMs How far ahead of the playback position new chunks are loaded.
   */
  public AdaptiveChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
      int eventSourceId, int minLoadableRetryCount, int formatEvaluationPeriodMs,
      int maxLoadAheadMs) {
    this.chunkSource = chunkSource;
    this.loadControl = loadControl;
    this.bufferSizeContribution = bufferSizeContribution;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
    this.minLoadableRetryCount = minLoadableRetryCount;
    this.formatEvaluationPeriodMs = formatEvaluationPeriodMs;
    // Widened to long before multiplying; for example, 10000 ms gives 10,000,000 us.
    this.maxLoadAheadUs = maxLoadAheadMs * 1000L;
    // The buffer exists from construction, so readData and seekToUs never see a null output.
    output = new TreeTrackOutput(loadControl.getAllocator());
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
    // Registration must precede restartFrom, since later updateLoad calls report to the load
    // control as this source.
    loadControl.register(this, bufferSizeContribution);
    chunkSource.enable();
    enabled = true;
    // Clearing both formats makes the first readData after enabling report FORMAT_READ even when
    // the format matches the last session.
    downstreamFormat = null;
    downstreamMediaFormat = null;
    restartFrom(positionUs);
  }

  @Override
  public synchronized void disable(int track) {
    enabled = false;
    // The queue is taken before clearBuffer empties the output, so the chunk source still sees
    // what was buffered.
    chunkSource.disable(getQueue());
    clearBuffer();
    loadControl.unregister(this);
    loadControl.trimAllocator();
  }

  @Override
  public synchronized void seekToUs(long positionUs) {
    // The read state is reset even when the buffer is kept, so that commit does not treat chunks
    // as read past.
    downstreamPositionUs = positionUs;
    pendingDiscontinuity = true;
    lastReadChunk = null;
    lastReadTimeUs = -1;
    // A position within the buffer is reached by skipping to the keyframe before it.
    if (!output.skipToKeyframeBefore(positionUs)) {
      restartFrom(positionUs);
    }
  }

  @Override
  public synchronized boolean continueBuffering(int track, long positionUs) {
    downstreamPositionUs = positionUs;
    // The chunk source is updated before updateLoad so that an evaluation in this call uses the
    // new position.
    chunkSource.continueBuffering(positionUs);
    updateLoad();
    // True while samples are buffered, or once the stream has ended and nothing is loading, so the
    // player does not wait forever at the end.
    return !output.isEmpty() || loadingFinished();
  }

  @Override
  public synchronized int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    downstreamPositionUs = positionUs;
    // Each call returns at most one thing, in a fixed order: discontinuity, then a format change,
    // then a sample.
    if (pendingDiscontinuity) {
      pendingDiscontinuity = false;
      return DISCONTINUITY_READ;
    }
    if (onlyReadDiscontinuity) {
      return NOTHING_READ;
    }
    if (output.isEmpty()) {
      return loadingFinished() ? END_OF_STREAM : NOTHING_READ;
    }
    // Groups are read in chunk index order, so the next sample is in the lowest committed chunk.
    final BaseMediaChunk chunk = Collections.min(output.getMediaChunks(), BY_CHUNK_INDEX);
    MediaFormat mediaFormat = chunk.getMediaFormat() != null ? chunk.getMediaFormat()
        : output.getFormat();
    // Compared by identity: a new MediaFormat object is reported once, and the sample is delivered
    // on the next call.
    if (mediaFormat != null && mediaFormat != downstreamMediaFormat) {
      downstreamMediaFormat = mediaFormat;
      formatHolder.format = mediaFormat;
      formatHolder.drmInitData = chunk.getDrmInitData();
      return FORMAT_READ;
    }
    // Compared by format id, so a replacement chunk in another format triggers an event; the
    // sample is still read in this call.
    if (downstreamFormat == null || !downstreamFormat.id.equals(chunk.format.id)) {
      downstreamFormat = chunk.format;
      final int trigger = chunk.trigger;
      // Values are captured here because the runnable runs later on the handler's thread.
      final int mediaTimeMs = usToMs(chunk.startTimeUs);
      post(new Runnable() {
        @Override
        public void run() {
          eventListener.onDownstreamFormatChanged(eventSourceId, chunk.format, trigger,
              mediaTimeMs);
        }
      });
    }
    output.getSample(sampleHolder);
    // Remembered for commit, which rejects replacements at or before this chunk, and for planning
    // in updateLoad.
    lastReadChunk = chunk;
    lastReadTimeUs = sampleHolder.timeUs;
    return SAMPLE_READ;
  }

  @Override
  public synchronized long getBufferedPositionUs() {
    // After a reset bufferedPositionUs equals the reset position, and the maximum keeps the
    // reported value from falling behind playback.
    return Math.max(bufferedPositionUs, downstreamPositionUs);
  }

  @Override
  public synchronized void maybeThrowError() throws IOException {
    // Earlier failures are retried quietly; for example, with minLoadableRetryCount 3 the error is
    // thrown only after the fourth failure in a row.
    if (loadError != null && errorCount > minLoadableRetryCount) {
      throw loadError;
    }
    chunkSource.maybeThrowError();
  }

  @Override
  public synchronized void release() {
    enabled = false;
    clearBuffer();
    if (loader != null) {
      loader.shutdown();
    }
  }

  /** Drops what is buffered and loads again from the position. */
  private void restartFrom(long positionUs) {
    downstreamPositionUs = positionUs;
    bufferedPositionUs = positionUs;
    // Kept until startLoading begins a media chunk, so every chunk operation until then is planned
    // as a fresh start.
    pendingResetPositionUs = positionUs;
    lastReadChunk = null;
    lastReadTimeUs = -1;
    clearBuffer();
  }

  private void clearBuffer() {
    // The loader thread still writes into the current output, so it is given a fresh one instead
    // of being cleared; onLoadFinished clears the old one.
    if (loadingChunk != null) {
      loadingChunk.cancelLoad();
      output = new TreeTrackOutput(loadControl.getAllocator());
    } else {
      output.clear();
    }
    // Forgetting end of stream and errors lets a reset stream load again and retry at once.
    operation.chunk = null;
    operation.endOfStream = false;
    loadError = null;
    errorCount = 0;
    evaluateNow = true;
  }

  private boolean loadingFinished() {
    // End of stream comes only from the chunk source; a chunk still loading keeps the stream open.
    return operation.endOfStream && loadingChunk == null;
  }

  /**
   * The committed chunks that are not read to their end, by chunk index. When all are read, the
   * last chunk read, so that loading goes on after it.
   */
  private List<BaseMediaChunk> getQueue() {
    List<BaseMediaChunk> queue = new ArrayList<>(output.getMediaChunks());
    Collections.sort(queue, BY_CHUNK_INDEX);
    // Without this the chunk source would see an empty queue after every chunk is read and plan
    // from the start position.
    if (queue.isEmpty() && lastReadChunk != null) {
      queue.add(lastReadChunk);
    }
    return queue;
  }

  /**
   * Asks the chunk source for the next chunk operation, every evaluation period and whenever the
   * queue changed, and starts the load: a replacement of a queued chunk at once, a chunk after the
   * queue if the load control agrees and it is within reach of the playback position.
   */
  private void updateLoad() {
    if (!enabled) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    // Load control is updated on every call, even when the method returns early below.
    boolean loading = loadingChunk != null;
    List<BaseMediaChunk> queue = getQueue();
    long nextLoadPositionUs;
    if (loading) {
      // While a chunk loads, the next load would start at its end; a non-media chunk has no end
      // time, so the playback position is used.
      nextLoadPositionUs = loadingChunk instanceof MediaChunk
          ? ((MediaChunk) loadingChunk).endTimeUs : downstreamPositionUs;
    } else if (operation.endOfStream) {
      // With nothing left to load, the load control is told -1.
      nextLoadPositionUs = -1;
    } else {
      // With an empty queue, loading continues from playback; otherwise from the end of the last
      // queued chunk.
      nextLoadPositionUs = queue.isEmpty() ? downstreamPositionUs
          : queue.get(queue.size() - 1).endTimeUs;
    }
    boolean mayLoadNext =
        loadControl.update(this, downstreamPositionUs, nextLoadPositionUs, loading)
        && nextLoadPositionUs - downstreamPositionUs < maxLoadAheadUs;
    // Retry delay grows with the failures: 1 s after the first, 2 s after the second, up to 5 s
    // from the fifth on; beyond the retry limit it does not retry at all until a reset.
    boolean retryWaiting = loadError != null && (errorCount > minLoadableRetryCount
        || nowMs - errorTimeMs < Math.min(errorCount * 1000L, 5000L));
    if (loading || retryWaiting
        || (!evaluateNow && nowMs - lastEvaluationTimeMs < formatEvaluationPeriodMs)) {
      return;
    }
    evaluateNow = false;
    lastEvaluationTimeMs = nowMs;
    // Set to the current queue length so that a smaller value after the call shows that the chunk
    // source cut the queue.
    operation.queueSize = queue.size();
    operation.chunk = null;
    // The reader may be ahead of playback by what the renderer holds, and a chunk it has read
    // from can't be replaced any more, so the chunk source plans from the read position.
    chunkSource.getChunkOperation(queue, pendingResetPositionUs,
        Math.max(downstreamPositionUs, lastReadTimeUs), operation);
    // A cut queue loads its replacement even when mayLoadNext is false; for example, at 4 s with a
    // 10 s limit and a queue ending at 15 s, only replacements start.
    if (operation.chunk != null && (operation.queueSize < queue.size() || mayLoadNext)) {
      startLoading(operation.chunk);
    }
  }

  private void startLoading(final Chunk chunk) {
    // Cleared so that the operation no longer holds this chunk once it is loading.
    operation.chunk = null;
    if (chunk instanceof BaseMediaChunk) {
      BaseMediaChunk mediaChunk = (BaseMediaChunk) chunk;
      // The output is prepared for the chunk before the chunk is initialised with it, so its
      // writes land in the new entry.
      output.prepareNewWriting(mediaChunk);
      mediaChunk.init(output);
      pendingResetPositionUs = -1;
    }
    loadingChunk = chunk;
    // Recorded so that onLoadFinished can tell whether clearBuffer swapped the output during this
    // load.
    loadingOutput = output;
    loadStartTimeMs = SystemClock.elapsedRealtime();
    final int startMs = mediaStartMs(chunk);
    final int endMs = mediaEndMs(chunk);
    post(new Runnable() {
      @Override
      public void run() {
        eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length, chunk.type,
            chunk.trigger, chunk.format, startMs, endMs);
      }
    });
    if (loader == null) {
      // One thread runs loads in order; as a daemon it does not keep the process alive.
      loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AdaptiveChunkSampleSource:Loader");
        thread.setDaemon(true);
        return thread;
      });
    }
    loader.execute(new Runnable() {
      @Override
      public void run() {
        IOException error = null;
        try {
          chunk.load();
        } catch (Exception e) {
          // Any failure, including a runtime exception, is turned into an IOException so it takes
          // the retry path in onLoadFinished.
          error = e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Called on the loader thread; being synchronized, it waits for any player-thread call to
        // finish.
        onLoadFinished(chunk, error);
      }
    });
  }

  /** Runs on the loader thread: commits a loaded media chunk to the tree buffer. */
  private synchronized void onLoadFinished(final Chunk chunk, final IOException error) {
    // Read before the fields are cleared, since the reset check below needs it.
    TreeTrackOutput target = loadingOutput;
    loadingChunk = null;
    loadingOutput = null;
    // The next updateLoad evaluates at once, whether this load succeeded, failed or was canceled.
    evaluateNow = true;
    final long bytesLoaded = chunk.bytesLoaded();
    if (target != output) {
      // The buffer was reset while the chunk loaded, and the load canceled.
      target.clear();
      post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadCanceled(eventSourceId, bytesLoaded);
        }
      });
      return;
    }
    if (error != null) {
      if (chunk instanceof BaseMediaChunk) {
        // Drops the partly written sample so that the buffer holds only complete ones.
        output.cancelCurrentWritingSample();
      }
      loadError = error;
      errorCount++;
      // Starting point of the retry delay computed in updateLoad.
      errorTimeMs = SystemClock.elapsedRealtime();
      post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadError(eventSourceId, error);
        }
      });
      chunkSource.onChunkLoadError(chunk, error);
      return;
    }
    loadError = null;
    errorCount = 0;
    // Captured once so the event and the load duration agree.
    final long nowMs = SystemClock.elapsedRealtime();
    final long loadDurationMs = nowMs - loadStartTimeMs;
    post(new Runnable() {
      @Override
      public void run() {
        eventListener.onLoadCompleted(eventSourceId, bytesLoaded, chunk.type, chunk.trigger,
            chunk.format, mediaStartMs(chunk), mediaEndMs(chunk), nowMs, loadDurationMs);
      }
    });
    if (chunk instanceof BaseMediaChunk) {
      // Only media chunks carry samples; other chunks have no buffer data to commit.
      commit((BaseMediaChunk) chunk);
    }
  }

  /**
   * Commits the chunk, reporting the queued chunk it replaces, or itself if it came too late: the
   * reader is at or past its index (a chunk read to its end is no longer in the buffer).
   */
  private void commit(BaseMediaChunk chunk) {
    BaseMediaChunk replaced = null;
    // Looks for a committed chunk with the same index that is still in the buffer.
    for (BaseMediaChunk queued : output.getMediaChunks()) {
      if (queued.chunkIndex == chunk.chunkIndex) {
        replaced = queued;
      }
    }
    MediaChunk discarded = chunk;
    // Too late: the reader has reached this index and its chunk is no longer buffered, so the
    // written data is dropped. For example, a replacement for chunk 7 after chunk 7 was read to
    // its end is discarded.
    if (lastReadChunk != null && chunk.chunkIndex <= lastReadChunk.chunkIndex
        && replaced == null) {
      output.cancelCurrentWritingSample();
    } else if (output.maybeCommitChunk()) {
      bufferedPositionUs = Math.max(bufferedPositionUs, chunk.endTimeUs);
      discarded = replaced;
    }
    if (discarded != null) {
      final int startMs = usToMs(discarded.startTimeUs);
      final int endMs = usToMs(discarded.endTimeUs);
      post(new Runnable() {
        @Override
        public void run() {
          eventListener.onUpstreamDiscarded(eventSourceId, startMs, endMs);
        }
      });
    }
  }

  private static int mediaStartMs(Chunk chunk) {
    return chunk instanceof MediaChunk ? usToMs(((MediaChunk) chunk).startTimeUs) : -1;
  }

  private static int mediaEndMs(Chunk chunk) {
    return chunk instanceof MediaChunk ? usToMs(((MediaChunk) chunk).endTimeUs) : -1;
  }

  private static int usToMs(long timeUs) {
    // Keeps -1 as the marker for an unknown time instead of turning it into 0.
    return timeUs == -1 ? -1 : (int) (timeUs / 1000);
  }

  private void post(Runnable event) {
    // Events are delivered on the handler's thread, and only when both handler and listener were
    // given.
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(event);
    }
  }
}
