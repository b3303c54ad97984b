/*
 * Wraps Android's DownloadManager so callers work with a (download URI, local file name) pair
 * instead of raw download ids. enqueue builds the request, points it at a file carrying the
 * downloading suffix, stores the caller's extras under the new id, and records the pair in
 * mActiveDownloads. onDownloadComplete reads the row back through getDownloadInfo, renames the
 * file to drop the suffix, and notifies listeners once. It then writes a notification-sent flag
 * into the extras, so a repeat completion is ignored. removeDownload marks the extras as
 * user-cancelled before removing the row, so a later completion that finds no row is reported as a
 * cancel. Progress events come from the event bus, which this object joins when listeners are
 * added and leaves when the last dynamic listener is removed.
 */
package com.lorletix.downloadmanager.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lorletix.downloadmanager.OculusDownloaderErrorCodes;
import com.lorletix.downloadmanager.api.OculusDownloadListener;
import com.lorletix.downloadmanager.api.OculusFileDownloader;
import com.lorletix.downloadmanager.downloader.database.OculusSQLHelper;
import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressItem;
import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressTracker;
import com.lorletix.downloadmanager.downloader.progress.events.DownloadProgressEvent;
import com.lorletix.downloadmanager.downloader.progress.events.DownloadProgressEventBus;
import com.lorletix.downloadmanager.extras.Extras;
import com.lorletix.downloadmanager.extras.ExtrasBuilder;
import com.lorletix.downloadmanager.util.ThreadUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 The main implementation class for File Downloader library; shared download state is guarded by mExtrasLock
 since it is accessed from several threads.
 */
public class OculusFileDownloaderInternal {
    private static final String TAG = OculusFileDownloaderInternal.class.getSimpleName();
    private static final String ACCEPT_BINARY_STREAM = "application/octet-stream";
    /**
     * Extras key written by removeDownload; onDownloadComplete reads any non-empty value under it
     * as a user cancel and reports that value as the download URI.
     */
    private static final String KEY_USER_CANCELED = "key_user_cancelled";

    /**
     * Created lazily by getInstance; only the arguments of the first call are used.
     */
    private static OculusFileDownloaderInternal INSTANCE;
    private final DownloadManager mDownloadManager;
    private final OculusDownloadExtras mExtrasManager;
    private final OculusDownloadRequestFactory mDownloadRequestFactory;
    private final OculusDownloadProgressTracker mDownloadProgressTracker;
    private final OculusDownloadManagerUtils mDownloadManagerUtils;
    private final OculusDownloadListenerDispatcher mListenerDispatcher;
    /**
     * Maps (download URI, local file name without suffix) to a DownloadManager id. enqueue and
     * downloadStateQuery add entries; removeDownload and onDownloadComplete drop them.
     * Re-enqueueing the same pair overwrites the earlier id.
     */
    private Map<Pair<String, String>, Long> mActiveDownloads;
    /**
     * Runs on the main looper: event bus registration, unregistration and the delayed remove calls
     * are all posted here.
     */
    private final Handler mHandler;
    private final Object mExtrasLock = new Object(); /* Object used to synchronize access to mActiveDownloads */

    private OculusFileDownloaderInternal(DownloadManager downloadManager,
                                         OculusDownloadRequestFactory downloadRequestFactory,
                                         OculusDownloadExtras extrasManager,
                                         OculusDownloadManagerUtils downloadManagerUtils,
                                         OculusDownloadProgressTracker progressTracker,
                                         OculusDownloadListenerDispatcher dispatcher) {
        mDownloadManager = downloadManager;
        mExtrasManager = extrasManager;
        mDownloadRequestFactory = downloadRequestFactory;
        mDownloadManagerUtils = downloadManagerUtils;
        mListenerDispatcher = dispatcher;
        mDownloadProgressTracker = progressTracker;
        mActiveDownloads = new HashMap<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Because the method is static synchronized, concurrent first calls build only one instance.
     * Later calls return it unchanged, whatever context or manager they pass. The dispatcher
     * starts with an empty listener set, so it has no static listeners and every listener comes
     * through addListener.
     */
    public static synchronized OculusFileDownloaderInternal getInstance(Context context,
                                                                        DownloadManager downloadManager) {
        if (INSTANCE == null) {
            OculusDownloadManagerUtils downloadManagerUtils = new OculusDownloadManagerUtils(context);
            Set<OculusDownloadListener> listeners = new HashSet<>();
            INSTANCE = new OculusFileDownloaderInternal(downloadManager,
                    new OculusDownloadRequestFactory(downloadManagerUtils),
                    new OculusDownloadExtras(new OculusSQLHelper(context, null)),
                    downloadManagerUtils,
                    new OculusDownloadProgressTracker(context),
                    new OculusDownloadListenerDispatcher(new Handler(context.getMainLooper()), listeners));
        }
        return INSTANCE;
    }

    /**
     * The tracking check must run before startTrackingChanges, so bus registration happens only on
     * the transition from not tracking to tracking. It is posted to the main looper, the thread
     * onDownloadProgressEvent asserts it runs on.
     */
    public void addListener(String downloadURI, final OculusDownloadListener listener) {
        if (!mDownloadProgressTracker.isTrackingChanges()) {
            final OculusFileDownloaderInternal internal = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //this will allow us to receive progress notifications
                    DownloadProgressEventBus.getInstance().register(internal);
                }
            });
        }
        mDownloadProgressTracker.startTrackingChanges();
        mListenerDispatcher.addListener(downloadURI, listener);
    }

    /**
     * Only dynamic listeners are counted. Once none remain, bus unregistration is posted to the
     * main looper and tracking stops at once, so the next addListener registers again.
     */
    public void removeListener(final OculusDownloadListener listener) {
        mListenerDispatcher.removeListener(listener);
        if (mListenerDispatcher.getDynamicListenersCount() == 0 && mDownloadProgressTracker.isTrackingChanges()) {
            final OculusFileDownloaderInternal internal = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadProgressEventBus.getInstance().unregister(internal);
                }
            });
            mDownloadProgressTracker.stopTrackingChanges();
        }
    }

    /**
     * Static and dynamic listeners are merged into one set, so a listener registered under several
     * URIs counts once.
     */
    public int getListenerCount() {
        return mListenerDispatcher.getAllListeners().size();
    }

    /**
     * Must be called off the UI thread. Returns the DownloadManager id, which also keys the stored
     * extras.
     */
    public long enqueue(OculusFileDownloader.DownloadConfig config,
                        Extras extras) {
        ThreadUtils.assertOnNonUiThread();
        Log.d(TAG, String.format("OculusFileDownloader.enqueue(%s, %s)",
                config, extras));

        DownloadManager.Request request =
                mDownloadRequestFactory.createAuthenticatedRequestWithDefaultConfig(config.downloadURI);
        request.addRequestHeader("Accept", ACCEPT_BINARY_STREAM);
        // The default is Wi-Fi only, no roaming and no metered networks. Only the NETWORK_MOBILE
        // bit of config.networks widens this. For example, networks = NETWORK_WIFI keeps Wi-Fi
        // only, while NETWORK_WIFI | NETWORK_MOBILE allows both and permits metered use. Other
        // bits in config.networks have no effect.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        mDownloadManagerUtils.setAllowedOverMetered(request, false);
        if ((config.networks & DownloadManager.Request.NETWORK_MOBILE) != 0) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            mDownloadManagerUtils.setAllowedOverMetered(request, true);
        }

        mDownloadManagerUtils.setNotificationVisibility(request, config.visibility);
        // Null or empty optional fields leave the request's defaults in place.
        if (!TextUtils.isEmpty(config.fileMimeType)) {
            request.setMimeType(config.fileMimeType);
        }
        if (!TextUtils.isEmpty(config.title)) {
            request.setTitle(config.title);
        }
        if (!TextUtils.isEmpty(config.description)) {
            request.setDescription(config.description);
        }

        File sharedExternalDownloadDir = new File(config.downloadDirectory);
        // The file is written as localFileName plus DOWNLOADING_FILE_SUFFIX inside
        // downloadDirectory. removeDownloadingSuffix strips the suffix on completion, and
        // getExternalFilePathIfExists only finds the unsuffixed name, so an unfinished file never
        // counts as downloaded.
        File externalFile = new File(sharedExternalDownloadDir, config.localFileName + OculusFileDownloader.DOWNLOADING_FILE_SUFFIX);

        File externalDir = externalFile.getParentFile();
        // The return value of mkdirs is not checked; an existing directory is simply left as it
        // is.
        externalDir.mkdirs();
        request.setDestinationUri(Uri.fromFile(externalFile));

        long downloadId;
        // Enqueue, extras storage and map insertion happen under one lock. If a completion arrives
        // in between, getDownloadInfo blocks on the same lock until the extras exist.
        synchronized (mExtrasLock) {
            downloadId = mDownloadManager.enqueue(request);
            mExtrasManager.setExtras(downloadId, extras);
            mActiveDownloads.put(new Pair<>(config.downloadURI, config.localFileName), downloadId);
        }
        Log.d(TAG, String.format("OculusFileDownloader scheduled downloadId: %d", downloadId));
        return downloadId;
    }

    /**
     * Must be called off the UI thread. An unknown pair is only logged; nothing is dispatched.
     */
    public void removeDownload(String downloadURI, String localFileName) {
        ThreadUtils.assertOnNonUiThread();
        final Pair<String, String> downloadPair = new Pair<>(downloadURI, localFileName);

        synchronized (mExtrasLock) {
            if (!mActiveDownloads.containsKey(downloadPair)) {
                Log.e(TAG, "remove(" + downloadURI + ", " + localFileName + ") could not find active download");
            } else {
                final long downloadId = mActiveDownloads.get(downloadPair);
                Log.d(TAG, String.format("Download remove request: %d", downloadId));
                Extras extras = mExtrasManager.getExtras(downloadId);
                // The cancel marker is saved before the row is removed, because after removal
                // getDownloadInfo returns null. onDownloadComplete then reports
                // ERROR_USER_CANCELED_DOWNLOAD only if this marker is present. No marker is
                // written when the id has no stored extras.
                if (extras != null) {
                    ExtrasBuilder builder = extras.buildUpon();
                    builder.putString(KEY_USER_CANCELED, downloadURI);
                    mExtrasManager.setExtras(downloadId, builder.build());
                }
                int numRemoved = mDownloadManager.remove(downloadId);
                Log.d(TAG, "number of downloads removed: " + numRemoved);
                // The same removal of the captured id is posted again to the main looper after one
                // second and after five seconds, in addition to the immediate call.
                Runnable delayedRemove = new Runnable() {
                    @Override
                    public void run() {
                        mDownloadManager.remove(downloadId);
                    }
                };
                mHandler.postDelayed(delayedRemove, TimeUnit.SECONDS.toMillis(1));
                mHandler.postDelayed(delayedRemove, TimeUnit.SECONDS.toMillis(5));
                // The pair is dropped immediately, so a second removeDownload for it only logs
                // "could not find active download".
                mActiveDownloads.remove(downloadPair);
            }
        }
    }

    public void onDownloadComplete(long downloadId) {
        ThreadUtils.assertOnNonUiThread();

        OculusDownloadInfo optInfo = getDownloadInfo(downloadId);
        // A null result means DownloadManager returned no cursor or no row for the id, as happens
        // after removeDownload. The download is reported as STATUS_FAILED with an empty local
        // path. Its reason is ERROR_USER_CANCELED_DOWNLOAD when the cancel marker is set,
        // otherwise ERROR_UNKNOWN.
        if (optInfo == null) {
            Log.w(TAG, String.format("Download optInfo not found: %d", downloadId));
            Extras extras = mExtrasManager.getExtras(downloadId);
            String canceledDownloadURL = extras.getString(KEY_USER_CANCELED, "");
            boolean isCanceled = !TextUtils.isEmpty(canceledDownloadURL);

            int reason = isCanceled ? OculusDownloaderErrorCodes.ERROR_USER_CANCELED_DOWNLOAD
                    : OculusDownloaderErrorCodes.ERROR_UNKNOWN;
            mListenerDispatcher.dispatchDownloadComplete(
                    new OculusDownloadInfo(downloadId, DownloadManager.STATUS_FAILED, reason,
                            canceledDownloadURL, "", extras));


        } else {
            // The flag persisted in the extras makes dispatch happen once per id. Pending, running
            // or paused statuses fall through without any action, and later calls after a dispatch
            // do nothing.
            DownloadStateInternal state = getInternalDownloadState(optInfo.extras);
            // We should only notify if it wasn't already notified and the download either succeeded or failed.
            if (!state.isNotificationSent &&
                    (optInfo.status == DownloadManager.STATUS_SUCCESSFUL
                            || optInfo.status == DownloadManager.STATUS_FAILED)) {
                synchronized (mExtrasLock) {
                    // The rename happens before dispatch, so listeners receive the final path
                    // without the suffix. A download that failed before its file was created has
                    // no local path, and is reported with an empty one.
                    String renamedLocalFilePath = removeDownloadingSuffix(
                            optInfo.localFilePath == null ? "" : optInfo.localFilePath);
                    mListenerDispatcher.dispatchDownloadComplete(
                            new OculusDownloadInfo(optInfo.downloadId,
                                    optInfo.status,
                                    optInfo.reason,
                                    optInfo.downloadUri,
                                    renamedLocalFilePath,
                                    optInfo.extras));

                    state.isNotificationSent = true;
                    // downloadedTimestamp is stored under the EXPIRATION_TIMESTAMP key through
                    // putDownloadState.
                    state.downloadedTimestamp = System.currentTimeMillis();
                    // The builder starts from the stored extras, so the caller's keys are kept
                    // next to the two private state keys.
                    ExtrasBuilder extrasBuilder = optInfo.extras.buildUpon();
                    putDownloadState(state, extrasBuilder);
                    mExtrasManager.setExtras(downloadId, extrasBuilder.build());

                    // The name comes from the renamed path, so it matches the unsuffixed
                    // localFileName given to enqueue. For example, dir/a.bin plus the suffix
                    // becomes dir/a.bin, giving the name a.bin. The entry is removed only if the
                    // DownloadManager URI equals the URI passed to enqueue. An empty path yields
                    // an empty name, so nothing is removed.
                    File downloadedFile = new File(renamedLocalFilePath);
                    String localFileName = downloadedFile.getName();
                    mActiveDownloads.remove(new Pair(optInfo.downloadUri, localFileName));
                }
            }
        }
    }

    /**
     * Missing keys default to false and 0, so a download with fresh extras counts as not yet
     * notified.
     */
    private DownloadStateInternal getInternalDownloadState(Extras extras) {
        DownloadStateInternal state = new DownloadStateInternal();
        state.isNotificationSent = extras.getBoolean(DownloadStateInternal.IS_NOTIFICATION_SENT_KEY, false);
        state.downloadedTimestamp = extras.getLong(DownloadStateInternal.EXPIRATION_TIMESTAMP, 0);
        return state;
    }

    private void putDownloadState(DownloadStateInternal state, ExtrasBuilder builder) {
        builder.putBoolean(DownloadStateInternal.IS_NOTIFICATION_SENT_KEY, state.isNotificationSent)
                .putLong(DownloadStateInternal.EXPIRATION_TIMESTAMP, state.downloadedTimestamp);
    }

    /**
     * Must be called off the UI thread. Returns null when the query gives no cursor or an empty
     * one, and the cursor is closed on every path. The row is read and the extras fetched under
     * mExtrasLock, so enqueue cannot interleave between the two.
     */
    public OculusDownloadInfo getDownloadInfo(long downloadId) {
        ThreadUtils.assertOnNonUiThread();
        int downloadStatus;
        int reasonCode;
        String downloadUri;
        String localFilePath;
        Extras extras;
        synchronized (mExtrasLock) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            try {
                int columnStatusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int columnFailedReasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int columnUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                int columnFilePathIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                downloadStatus = cursor.getInt(columnStatusIdx);
                reasonCode = cursor.getInt(columnFailedReasonIdx);
                downloadUri = cursor.getString(columnUriIdx);
                localFilePath = cursor.getString(columnFilePathIdx);
            } finally {
                cursor.close();
            }
            extras = mExtrasManager.getExtras(downloadId);
        }
        return new OculusDownloadInfo(downloadId, downloadStatus, reasonCode, downloadUri, localFilePath, extras);
    }

    public OculusDownloadProgressItem getDownloadProgress(final String downloadURI) {
        return mDownloadProgressTracker.getDownloadProgress(downloadURI);
    }

    /**
     * The rename happens only when the path exists, is a regular file and ends with the suffix;
     * otherwise the input is returned unchanged, so "" comes back as "". When the rename fails,
     * the suffixed file is deleted and the stripped path is still returned.
     */
    private String removeDownloadingSuffix(String localFilePath) {
        ThreadUtils.assertOnNonUiThread();
        File downloadingFile = new File(localFilePath);
        if (downloadingFile.exists() &&
                !downloadingFile.isDirectory() &&
                localFilePath.endsWith(OculusFileDownloader.DOWNLOADING_FILE_SUFFIX)) {
            localFilePath = localFilePath.substring(0, localFilePath.indexOf(OculusFileDownloader.DOWNLOADING_FILE_SUFFIX));
            File downloadedFile = new File(localFilePath);
            Log.d(TAG, String.format("Download Completed: renaming %s to %s.",
                        downloadingFile.getName(),
                        downloadedFile.getName()));
            boolean result = downloadingFile.renameTo(downloadedFile);
            if (!result) {
                Log.e(TAG, String.format("Failed to rename %s to %s. Deleting.",
                        downloadingFile.getName(),
                        downloadedFile.getName()));
                if (!downloadingFile.delete()) {
                    Log.e(TAG, String.format("Failed to delete %s.", downloadingFile.getName()));
                }
            }
        }
        return localFilePath;
    }

    /**
     * Bus callback, reached only while this instance is registered through addListener. It
     * forwards the progress item to the dispatcher.
     */
    @Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent downloadProgressEvent) {
        // This is expected to be called on the main thread.
        ThreadUtils.assertOnUiThread();
        mListenerDispatcher.dispatchProgressEvent(downloadProgressEvent.downloadProgressItem);
    }

    /**
     * Must be called off the UI thread. Returns the path only for an existing regular file, and
     * null for a missing file or a directory.
     */
    public static String getExternalFilePathIfExists(String downloadDirectory, String fileName) {
        ThreadUtils.assertOnNonUiThread();
        File externalDownloadDir = new File(downloadDirectory);
        File file = new File(externalDownloadDir, fileName);
        if (file.exists() && !file.isDirectory()) {
            return file.toString();
        }
        return null;
    }

    /**
     * The outcome is always dispatched: false for a missing file or a failed delete, true once the
     * file is deleted.
     */
    public void removeDownloadedFile(final String localFileName, String downloadDirectory, String downloadURI) {
        ThreadUtils.assertOnNonUiThread();
        String filePath = getExternalFilePathIfExists(downloadDirectory, localFileName);

        if (filePath == null) {
            Log.e(TAG, "removeDownloadedFile(" + localFileName + ") file not found");
            mListenerDispatcher.dispatchDownloadedFileRemove(downloadURI, false);
        } else {
            File downloadedFile = new File(filePath);
            boolean deleted = downloadedFile.delete();
            if (!deleted) {
                Log.e(TAG, "removeDownloadedFile(" + localFileName + ") failed to delete file.");
            }
            mListenerDispatcher.dispatchDownloadedFileRemove(downloadURI, deleted);
        }
    }

    /**
     * A file on disk wins: it gives DOWNLOADED even if the tracker still reports a transfer.
     * Failing that, a tracked URI gives DOWNLOADING, and its id is written into mActiveDownloads
     * so that removeDownload can find it even though enqueue never recorded it. Otherwise the
     * state is NOT_DOWNLOADED. getExternalFilePathIfExists makes this an off-UI-thread call.
     */
    public void downloadStateQuery(String localFileName, String downloadDirectory, String downloadURI) {
        OculusDownloadListener.DownloadState state =
                OculusDownloadListener.DownloadState.NOT_DOWNLOADED;
        String filePath = getExternalFilePathIfExists(downloadDirectory, localFileName);
        if (!TextUtils.isEmpty(filePath)) {
            state = OculusDownloadListener.DownloadState.DOWNLOADED;
        } else if (mDownloadProgressTracker.isDownloadingFile(downloadURI)) {
            state = OculusDownloadListener.DownloadState.DOWNLOADING;
            OculusDownloadProgressItem progressItem = mDownloadProgressTracker.getDownloadProgress(downloadURI);
            if (progressItem != null) {
                Log.d(TAG, "adding active download in progress: " + downloadURI + " downloadId: " + progressItem.getDownloadId());
                synchronized (mExtrasLock) {
                    mActiveDownloads.put(new Pair<>(downloadURI, localFileName), progressItem.getDownloadId());
                }
            }
        }
        mListenerDispatcher.dispatchDownloadQueryComplete(localFileName, downloadURI, state);
    }

    /**
     * Holds two values saved inside each download's extras under the "private_state_" keys, next
     * to the caller's own keys: whether completion was dispatched, and when.
     */
    private static class DownloadStateInternal {
        static String KEY_PREFIX = "private_state_";
        static String IS_NOTIFICATION_SENT_KEY = KEY_PREFIX + "is_notification_sent";
        static String EXPIRATION_TIMESTAMP = KEY_PREFIX + "expiration_timestamp";

        boolean isNotificationSent;
        long downloadedTimestamp;
    }
}
