/*
 * A thread-safe holder for one download's state as last read from the system DownloadManager: id,
 * status, reason, byte counts, local and remote URIs, title and description. One writer replaces
 * all fields together through setState, and readers use the per-field getters. Because setState
 * and the getters share the object's monitor, a single getter never sees a half-applied update.
 * Two successive getter calls can still straddle a setState, so a caller may pair, for example,
 * currentBytes from one update with totalBytes from the next.
 */
package com.lorletix.downloadmanager.downloader.progress;

import com.lorletix.downloadmanager.downloader.OculusDownloadManagerUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class contains information about a tracked download.
 */
public class OculusDownloadProgressItem
{
    /**
     * Each field is atomic, so a read outside the monitor, as toString does, still sees a fully
     * written value of that one field.
     */
    private final AtomicLong mDownloadId = new AtomicLong();
    private final AtomicInteger mStatus = new AtomicInteger();
    private final AtomicInteger mReason = new AtomicInteger();
    private final AtomicLong mTotalBytes = new AtomicLong();
    private final AtomicLong mCurrentBytes = new AtomicLong();
    private final AtomicReference<String> mLocalFileURI = new AtomicReference<String>();
    private final AtomicReference<String> mDownloadURI = new AtomicReference<String>();
    private final AtomicReference<String> mTitle = new AtomicReference<String>();
    private final AtomicReference<String> mDescription = new AtomicReference<String>();

    /**
     * Replaces every field in one locked step. Callers pass the whole row each time, so any
     * argument left null or zero overwrites the old value rather than keeping it.
     */
    public synchronized void setState(
            long downloadId,
            int status,
            int reason,
            long totalBytes,
            long currentBytes,
            String localFileURI,
            String remoteFileURI,
            String title,
            String description)
    {
        mDownloadId.set(downloadId);
        mStatus.set(status);
        mReason.set(reason);
        mTotalBytes.set(totalBytes);
        mCurrentBytes.set(currentBytes);
        mLocalFileURI.set(localFileURI);
        mDownloadURI.set(remoteFileURI);
        mTitle.set(title);
        mDescription.set(description);
    }

    /**
     * All getters take the same monitor as setState, so none of them can run while an update is
     * half done.
     */
    public synchronized long getDownloadId()
    {
        return mDownloadId.get();
    }

    public synchronized int getStatus()
    {
        return mStatus.get();
    }

    public synchronized int getReason()
    {
        return mReason.get();
    }

    public synchronized long getTotalBytes()
    {
        return mTotalBytes.get();
    }

    public synchronized long getCurrentBytes()
    {
        return mCurrentBytes.get();
    }

    public synchronized String getLocalFileURI()
    {
        return mLocalFileURI.get();
    }

    public synchronized String getDownloadURI()
    {
        return mDownloadURI.get();
    }

    public synchronized String getTitle()
    {
        return mTitle.get();
    }

    public synchronized String getDescription()
    {
        return mDescription.get();
    }

    /**
     * Reads the atomics without the object's monitor, so the printed values can come from two
     * different setState calls. Status and reason are turned into text by
     * OculusDownloadManagerUtils. mLocalFileURI is appended as the reference object, and its
     * toString prints the string it holds.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(OculusDownloadProgressItem.class.getSimpleName())
                .append("id ")
                .append(mDownloadId.get())
                .append("status ")
                .append(OculusDownloadManagerUtils.stringifyStatus(mStatus.get()))
                .append("reason ")
                .append(OculusDownloadManagerUtils.stringifyReason(mReason.get()))
                .append("currentBytes ")
                .append(mCurrentBytes.get())
                .append("totalBytes ")
                .append(mTotalBytes.get())
                .append("localFilePath ")
                .append(mLocalFileURI);
        return builder.toString();
    }
}
