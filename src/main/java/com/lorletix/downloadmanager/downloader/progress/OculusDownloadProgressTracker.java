/*
 * Mirrors the system DownloadManager's unfinished downloads into an in-memory map keyed by remote
 * download URI, and tells UI listeners when that map changes. startTrackingChanges registers a
 * content observer on a dedicated HandlerThread and runs one initial fetch on a single-thread
 * executor. From then on, every change notification re-runs fetchDownloads on the handler thread.
 * Each fetch queries all downloads, updates or creates one item per unfinished row, drops every
 * other entry, and posts one event per remaining item through DownloadProgressEventBus. mSync
 * guards the tracking flag and the map. The items themselves are updated outside that lock and
 * rely on their own synchronization.
 */
package com.lorletix.downloadmanager.downloader.progress;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.lorletix.downloadmanager.downloader.progress.events.DownloadProgressEvent;
import com.lorletix.downloadmanager.downloader.progress.events.DownloadProgressEventBus;
import com.lorletix.downloadmanager.util.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public class OculusDownloadProgressTracker
{
    private final DownloadManager mDownloadManager;

    private static final String DOWNLOADS_OBSERVE_THREAD = "downloads_observe_thread";
    /**
     * Registered with notifyForDescendants set to true, so a change to any download row under this
     * URI triggers a full refetch.
     */
    private static final Uri DOWNLOADS_CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private Context mContext;
    private HandlerThread mDownloadsObserveThread;
    private ExecutorService mBackgroundExecutor;
    private ContentObserver mDownloadsObserver;
    private ContentResolver mContentResolver;
    private final Object mSync = new Object();

    @GuardedBy("mSync")
    private boolean mIsTrackingChanges;

    @GuardedBy("mSync")
    private final Map<String, OculusDownloadProgressItem> mDownloads = new HashMap<>();

    public OculusDownloadProgressTracker(Context context)
    {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Starts monitoring changes to downloads. Note this will also query any initial state of active downloads.
     */
    public void startTrackingChanges()
    {
        synchronized (mSync)
        {
            if (!mIsTrackingChanges)
            {
                mIsTrackingChanges = true;

                // A stop nulls the thread, so a later start creates a fresh HandlerThread, because
                // a quit Looper cannot be reused.
                if (mDownloadsObserveThread == null)
                {
                    mDownloadsObserveThread = new HandlerThread(DOWNLOADS_OBSERVE_THREAD);
                    mDownloadsObserveThread.start();
                }
                Handler handler = new Handler(mDownloadsObserveThread.getLooper());
                mDownloadsObserver = new DownloadsObserver(handler);
                mContentResolver.registerContentObserver(DOWNLOADS_CONTENT_URI, true, mDownloadsObserver);

                // A new executor is built on every start, because stopTrackingChanges shuts the
                // previous one down and nulls it.
                mBackgroundExecutor = Executors.newSingleThreadExecutor();
                mBackgroundExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fetchDownloads();
                    }
                });
            }
        }
    }

    /**
     * Stops monitoring changes to downloads.
     */
    public void stopTrackingChanges()
    {
        synchronized (mSync)
        {
            if (mIsTrackingChanges)
            {
                mIsTrackingChanges = false;
                // Unregistering first keeps new change notifications from being queued on the
                // thread that is about to quit.
                mContentResolver.unregisterContentObserver(mDownloadsObserver);

                if (mDownloadsObserveThread != null)
                {
                    mDownloadsObserveThread.quit();
                    mDownloadsObserveThread = null;
                }

                if (mBackgroundExecutor != null)
                {
                    // shutdown does not interrupt an initial fetch already running. That fetch can
                    // still update the map, but postDownloadsProgress posts nothing once the flag
                    // is false.
                    mBackgroundExecutor.shutdown();
                    mBackgroundExecutor = null;
                }
            }
        }
    }

    /**
     * Returns {@code true} if specified file is downloading, {@code false} otherwise.
     */
    public boolean isDownloadingFile(String downloadURI)
    {
        synchronized (mSync)
        {
            return mDownloads.keySet().contains(downloadURI);
        }
    }

    /**
     * Returns the current state of specified file's download, or null.
     */
    @Nullable
    public OculusDownloadProgressItem getDownloadProgress(String downloadURI)
    {
        synchronized (mSync)
        {
            return mDownloads.get(downloadURI);
        }
    }

    /**
     * Runs on the executor for the first fetch and on the observer's handler thread afterwards, so
     * two fetches can overlap. Only the map access is locked. The cursor read and the setState
     * calls happen outside mSync.
     */
    private void fetchDownloads()
    {
        ThreadUtils.assertOnNonUiThread();

        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = mDownloadManager.query(query);

        // With no cursor, or with an empty one below, the map is cleared but no event is posted,
        // so listeners get no notice that entries were dropped.
        if (cursor == null)
        {
            synchronized (mSync)
            {
                mDownloads.clear();
            }
            return;
        }

        if (!cursor.moveToFirst())
        {
            synchronized (mSync)
            {
                mDownloads.clear();
            }
            cursor.close();
            return;
        }

        Set<String> fetchedDownloads = new HashSet<>();

        int idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int totalBytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        int currentBytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int descriptionIdx = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
        int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        int downloadUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_URI);

        while (!cursor.isAfterLast())
        {
            long id = cursor.getLong(idIdx);
            int status = cursor.getInt(statusIdx);
            int reason = cursor.getInt(reasonIdx);
            long totalBytes = cursor.getLong(totalBytesIdx);
            long currentBytes = cursor.getLong(currentBytesIdx);
            String localURI = cursor.getString(localUriIdx);
            String downloadURI = cursor.getString(downloadUriIdx);
            String title = cursor.getString(titleIdx);
            String description = cursor.getString(descriptionIdx);

            // Rows with STATUS_SUCCESSFUL or STATUS_FAILED are skipped. They are left out of
            // fetchedDownloads, so retainAll below removes any item still held for them.
            if (!isDownloadComplete(status))
            {
                // Gets or creates the item under mSync, then fills it outside the lock. A reader
                // can briefly see a new item whose fields are all zero or null.
                OculusDownloadProgressItem downloadProgressItem = getDownloadProgressItem(downloadURI);
                downloadProgressItem.setState(id, status, reason, totalBytes, currentBytes, localURI, downloadURI, title, description);

                fetchedDownloads.add(downloadURI);
            }

            cursor.moveToNext();
        }
        cursor.close();

        synchronized (mSync)
        {
            // remove entries that downloadmanager hasn't updated
            mDownloads.keySet().retainAll(fetchedDownloads);
        }

        // Only runs after a non-empty query. It sends one event for every remaining tracked item,
        // whether or not that item changed.
        postDownloadsProgress();
    }

    private OculusDownloadProgressItem getDownloadProgressItem(String downloadURI)
    {
        synchronized (mSync)
        {
            OculusDownloadProgressItem downloadProgressItem = mDownloads.get(downloadURI);
            if (downloadProgressItem == null)
            {
                downloadProgressItem = new OculusDownloadProgressItem();
                mDownloads.put(downloadURI, downloadProgressItem);
            }
            return downloadProgressItem;
        }
    }

    /**
     * Posts while holding mSync. Delivery itself happens later on the UI thread, and each event
     * carries the shared item, so a listener reads whatever state that item has when the event is
     * dispatched.
     */
    private void postDownloadsProgress()
    {
        synchronized (mSync)
        {
            if (mIsTrackingChanges)
            {
                for (OculusDownloadProgressItem downloadProgressItem : mDownloads.values())
                {
                    DownloadProgressEventBus.getInstance()
                            .postToUIThread(new DownloadProgressEvent(downloadProgressItem));
                }
            }
        }
    }

    /**
     * Every status other than failed or successful, such as pending, running or paused, counts as
     * unfinished and stays tracked.
     */
    private boolean isDownloadComplete(int status)
    {
        return (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL); // All others are "in progress"
    }

    public boolean isTrackingChanges()
    {
        synchronized (mSync)
        {
            return mIsTrackingChanges;
        }
    }

    // Handler that receives ContentProvider change events, and fetches downloads.
    private class DownloadsObserver extends ContentObserver
    {
        public DownloadsObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Forwards the older callback to the two-argument form. The URI is ignored either way,
            // and every change causes a full query.
            onChange(selfChange, null /* uri */);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            fetchDownloads();
        }
    }
}
