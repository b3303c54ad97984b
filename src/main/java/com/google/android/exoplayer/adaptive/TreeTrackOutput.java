package com.google.android.exoplayer.adaptive;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.extractor.DataTrackOutput;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;
import java.util.List;

/**
 * A queue of media samples and chunks.
 * <p>
 * Samples are retained until explicitly discarded through a call to {@link #discardUntil}.
 */
public class TreeTrackOutput implements DataTrackOutput {


    /**
     * The TreeSampleBuffer holds both the sample data and the committed media chunks. Every method
     * here delegates to it.
     */
    private final TreeSampleBuffer treeBuffer;
    /**
     * This is a scratch holder used only to peek at sample metadata, so peeking never writes into
     * a caller's holder. configureSpliceTo also uses it to peek into the next queue's buffer.
     */
    private final SampleHolder sampleInfoHolder;

    /**
     * This is true after construction, clear() and any discard, so the next read skips ahead to a
     * sync frame.
     */
    private boolean needKeyframe;
    /**
     * Long.MIN_VALUE means no sample has been read since construction, clear() or discardUntil().
     * configureSpliceTo uses this value as a fallback splice time.
     */
    private long lastReadTimeUs;
    /**
     * Long.MIN_VALUE means no splice is configured. Once set, samples at or after this time are
     * withheld from readers.
     */
    private long spliceOutTimeUs;
    /**
     * These two fields are volatile so that a getter on another thread sees the latest value
     * written by the extractor-side methods.
     */
    private volatile long largestParsedTimestampUs;
    private volatile MediaFormat format;

    /**
     * @param allocator An {@link Allocator} from which allocations for sample data can be made.
     */
    public TreeTrackOutput(Allocator allocator) {
        treeBuffer = new TreeSampleBuffer(allocator);
        sampleInfoHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DIRECT);
        needKeyframe = true;
        lastReadTimeUs = Long.MIN_VALUE;
        spliceOutTimeUs = Long.MIN_VALUE;
        largestParsedTimestampUs = Long.MIN_VALUE;
    }

    /**
     * This restores the constructor state, except that the last format is kept.
     */
    public void clear() {
        treeBuffer.clear();
        needKeyframe = true;
        lastReadTimeUs = Long.MIN_VALUE;
        spliceOutTimeUs = Long.MIN_VALUE;
        largestParsedTimestampUs = Long.MIN_VALUE;
    }

    /**
     * Calls {@link TreeSampleBuffer#cancelCurrentWritingSample} on the {@link TreeSampleBuffer}.
     */
    public void cancelCurrentWritingSample() {
        treeBuffer.cancelCurrentWritingSample();
    }

    public boolean hasFormat() {
        return format != null;
    }

    /**
     * Returns the format of the samples contained within the queue.
     */
    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Returns the largest sample timestamp that has been passed to {@link #sampleMetadata}.
     */
    public long getLargestParsedTimestampUs() {
        return largestParsedTimestampUs;
    }

    /**
     * Indicates whether the queue has any remaining samples.
     */
    public boolean isEmpty() {
        // This has side effects: when a keyframe is needed, it permanently skips leading non-sync
        // samples.
        return !advanceToEligibleSample();
    }

    /**
     * Retrieves the next eligible sample, writing it into the {@link SampleHolder} provided.
     *
     * @param holder A {@link SampleHolder} into which the sample should be read.
     * @return True if a sample was read. False otherwise.
     */
    public boolean getSample(SampleHolder holder) {
        boolean foundEligibleSample = advanceToEligibleSample();
        if (foundEligibleSample) {
            treeBuffer.readSample(holder);
            // After the first successful read, later samples are returned in order without needing
            // sync frames.
            needKeyframe = false;
            lastReadTimeUs = holder.timeUs;
        }
        return foundEligibleSample;
    }

    /**
     * Discards all samples whose timestamps lie before the specified time.
     *
     * @param timeUs The time to discard to.
     */
    public void discardUntil(long timeUs) {
        // The loop stops at the first sample at or after timeUs. Any earlier-stamped samples
        // queued behind that sample are kept.
        while (treeBuffer.peekSample(sampleInfoHolder)
                && sampleInfoHolder.timeUs < timeUs) {
            treeBuffer.skipSample();
            // Dropping any sample means the next read must start again from a sync frame.
            needKeyframe = true;
        }
        // This clears the read time so configureSpliceTo does not splice relative to a sample from
        // before the discard.
        lastReadTimeUs = Long.MIN_VALUE;
    }

    /**
     * Skips forward in the queue until the sample immediately preceding the next synchronization
     * frame on or after the specified time, provided that said time lies between the first buffered
     * timestamp and last buffered timestamp inclusive.
     *
     * @param timeUs The time to skip to.
     * @return True if skipping was performed. False otherwise.
     */
    public boolean skipToKeyframeBefore(long timeUs) {
        return treeBuffer.skipToKeyframeBefore(timeUs);
    }

    /**
     * Sets a splice from this queue to the next.
     * <p>
     * On success, true is returned if the splice was configured. False is returned if the splice
     * could not be performed.
     *
     * @param nextQueue The splice target.
     * @return True on success, false otherwise.
     */
    public boolean configureSpliceTo(TreeTrackOutput nextQueue) {
        // Repeat calls are no-ops once a splice time is set.
        if (spliceOutTimeUs != Long.MIN_VALUE) {
            // We've already configured the splice.
            return true;
        }
        long firstPossibleSpliceTime;
        if (treeBuffer.peekSample(sampleInfoHolder)) {
            firstPossibleSpliceTime = sampleInfoHolder.timeUs;
        } else {
            // With nothing buffered, the splice must come after the last sample returned. For
            // example, a last read at 1000 gives 1001. If nothing was read yet, MIN_VALUE + 1 lets
            // any keyframe qualify.
            firstPossibleSpliceTime = lastReadTimeUs + 1;
        }
        TreeSampleBuffer nextTreeBuffer = nextQueue.treeBuffer;
        // Samples skipped here are removed permanently from nextQueue, even if no splice point is
        // found.
        while (nextTreeBuffer.peekSample(sampleInfoHolder)
                && (sampleInfoHolder.timeUs < firstPossibleSpliceTime
                || !sampleInfoHolder.isSyncFrame())) {
            // Discard samples from the next queue for as long as they are before the earliest
            // possible splice time, or not keyframes.
            nextTreeBuffer.skipSample();
        }
        if (nextTreeBuffer.peekSample(sampleInfoHolder)) {
            // We've found a keyframe in the next queue that can serve as the splice point. Set the
            // splice point now.
            spliceOutTimeUs = sampleInfoHolder.timeUs;
            return true;
        }
        // spliceOutTimeUs stays unset, so a later call can retry once more samples arrive in
        // nextQueue.
        return false;
    }

    /**
     * Advances {@link #treeBuffer} to the first sample that should be returned: skips to the next
     * keyframe if one is needed, and reports whether that sample lies before {@link #spliceOutTimeUs}.
     */
    private boolean advanceToEligibleSample() {
        boolean haveNext = treeBuffer.peekSample(sampleInfoHolder);
        if (needKeyframe) {
            while (haveNext && !sampleInfoHolder.isSyncFrame()) {
                treeBuffer.skipSample();
                haveNext = treeBuffer.peekSample(sampleInfoHolder);
            }
        }
        // The comparison is strictly less than, so the sample exactly at the splice time is left
        // for the next queue.
        return haveNext && (spliceOutTimeUs == Long.MIN_VALUE
                || sampleInfoHolder.timeUs < spliceOutTimeUs);
    }

    // DataTrackOutput implementation.

    @Override
    public int sampleData(DataSource dataSource, int length, boolean allowEndOfInput) throws IOException
    {
        return treeBuffer.appendData(dataSource, length, allowEndOfInput);
    }

    @Override
    public void format(MediaFormat format) {
        this.format = format;
    }

    @Override
    public int sampleData(ExtractorInput extractorInput, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        return treeBuffer.appendData(extractorInput, length, allowEndOfInput);
    }

    @Override
    public void sampleData(ParsableByteArray buffer, int length) {
        treeBuffer.appendData(buffer, length);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset,
                               byte[] encryptionKey) {
        // This keeps the maximum, so an out-of-order earlier timestamp does not lower it.
        largestParsedTimestampUs = Math.max(largestParsedTimestampUs, timeUs);
        // commitSample takes offset before size, which is the reverse of this method's parameter
        // order.
        treeBuffer.commitSample(timeUs, flags, offset, size, encryptionKey);
    }

    /**
     * Prepares the queue for a new media chunk to be written.
     */
    public void prepareNewWriting(BaseMediaChunk chunk) {
        treeBuffer.prepareNewWriting(chunk);
    }

    /**
     * Commits the current media chunk.
     *
     * @return True if a media chunk was committed successfully, meaning it can be retrieved by
     * calling {@link #getMediaChunks()}. False otherwise.
     */
    public boolean maybeCommitChunk() {
        return treeBuffer.maybeCommitChunk();
    }

    /**
     * Gets a list of committed media chunks that can be used to resume reading of the queue from the
     * point at which it was last read.
     */
    public List<BaseMediaChunk> getMediaChunks() {
        return treeBuffer.getMediaChunks();
    }

}
