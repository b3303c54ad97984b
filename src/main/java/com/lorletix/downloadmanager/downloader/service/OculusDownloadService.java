/*
 * An IntentService that carries out download commands sent as intents, using the action and extra
 * keys defined in Contract. Each intent is handled on the service's worker thread and is routed by
 * action to a handler. That handler checks its required extras, then calls the shared
 * OculusFileDownloaderInternal to enqueue, cancel, remove or query a download, or to process a
 * completion id. Intents with missing extras or unknown actions are logged and dropped.
 */
package com.lorletix.downloadmanager.downloader.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorletix.downloadmanager.api.OculusFileDownloader;
import com.lorletix.downloadmanager.downloader.OculusFileDownloaderInternal;
import com.lorletix.downloadmanager.extras.Extras;
import com.lorletix.downloadmanager.util.ThreadUtils;

public class OculusDownloadService extends IntentService
{
    private static final String TAG = OculusDownloadService.class.getSimpleName();
    /**
     * Created on the first intent, so it is null until onHandleIntent has run once.
     */
    private OculusFileDownloaderInternal mOculusFileDownloader;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // The lookup waits until the first intent because the service's Context is needed to reach
        // the DownloadManager system service.
        if (mOculusFileDownloader == null)
        {
            mOculusFileDownloader = OculusFileDownloaderInternal.getInstance(this, (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));
        }

        doHandleIntent(intent);
    }

    public OculusDownloadService()
    {
        super(TAG);
    }

    protected void doHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, String.format("doHandleIntent(%s)", action));
        // Actions are compared as exact strings against the Contract constants. A null action
        // matches none of them and ends in the error branch.
        if (Contract.ACTION_START_DOWNLOAD.equals(action))
        {
            onStartDownload(intent);
        }
        else if (Contract.ACTION_CANCEL_DOWNLOAD.equals(action))
        {
            onCancelDownload(intent);
        }
        else if (Contract.ACTION_REMOVE_DOWNLOAD.equals(action))
        {
            onRemoveDownload(intent);
        }
        else if (Contract.ACTION_DOWNLOAD_STATE_QUERY.equals(action))
        {
            onDownloadStateQuery(intent);
        }
        else if (Contract.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            onDownloadComplete(intent);
        }
        else
        {
            Log.e(TAG, "  Unrecognized action: " + action);
        }
    }

    private void onStartDownload(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // Only the target URI and the local file name are required. Directory, MIME type, title
        // and description may be absent and are passed on as null.
        if (!intent.hasExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI) || !intent.hasExtra(Contract.EXTRA_LOCAL_FILE_NAME))
        {
            String errorMsg = String.format("InstallerService on start download action missing target url: %s or display title: %s.",
                    intent.getStringExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI),
                    intent.getStringExtra(Contract.EXTRA_FILE_TITLE));
            Log.e(TAG, errorMsg);
            return;
        }

        OculusFileDownloader.DownloadConfig config = new OculusFileDownloader.DownloadConfig(intent.getStringExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI),
                    intent.getStringExtra(Contract.EXTRA_LOCAL_FILE_NAME),
                    intent.getStringExtra(Contract.EXTRA_DOWNLOAD_DIRECTORY),
                    intent.getStringExtra(Contract.EXTRA_FILE_MIME_TYPE),
                    intent.getIntExtra(Contract.EXTRA_NETWORK_FLAGS, DownloadManager.Request.NETWORK_WIFI),
                    intent.getIntExtra(Contract.EXTRA_NOTIFICATION_FLAGS, DownloadManager.Request.VISIBILITY_HIDDEN),
                    intent.getStringExtra(Contract.EXTRA_FILE_TITLE),
                    intent.getStringExtra(Contract.EXTRA_FILE_DESCRIPTION));
        doDownload(config);
    }

    private void onCancelDownload(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // hasExtra only checks that the keys are present. doCancelDownload also rejects values
        // that are null or empty, so an extra set to "" passes here but is refused there.
        if (!intent.hasExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI) || !intent.hasExtra(Contract.EXTRA_LOCAL_FILE_NAME))
        {
            Log.e(TAG, "cancel intent received without EXTRA_DOWNLOAD_TARGET_URI or EXTRA_LOCAL_FILE_NAME");
            return;
        }

        doCancelDownload(intent.getStringExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI), intent.getStringExtra(Contract.EXTRA_LOCAL_FILE_NAME));
    }

    private void onRemoveDownload(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // The download directory is optional and is passed as null when it is absent.
        if (!intent.hasExtra(Contract.EXTRA_LOCAL_FILE_NAME) || !intent.hasExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI))
        {
            Log.e(TAG, "remove intent received without EXTRA_LOCAL_FILE_NAME");
            return;
        }

        mOculusFileDownloader.removeDownloadedFile(intent.getStringExtra(Contract.EXTRA_LOCAL_FILE_NAME), intent.getStringExtra(Contract.EXTRA_DOWNLOAD_DIRECTORY), intent.getStringExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI));
    }

    private void onDownloadStateQuery(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // Like removal, the query needs the file name and the target URI, and the directory may be
        // null.
        if (!intent.hasExtra(Contract.EXTRA_LOCAL_FILE_NAME) || !intent.hasExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI))
        {
            Log.e(TAG, "DOWNLOADED_QUERY intent received without EXTRA_LOCAL_FILE_NAME or EXTRA_DOWNLOAD_TARGET_URI");
            return;
        }

        mOculusFileDownloader.downloadStateQuery(intent.getStringExtra(Contract.EXTRA_LOCAL_FILE_NAME), intent.getStringExtra(Contract.EXTRA_DOWNLOAD_DIRECTORY), intent.getStringExtra(Contract.EXTRA_DOWNLOAD_TARGET_URI));
    }

    private void onDownloadComplete(Intent intent)
    {
        ThreadUtils.assertOnNonUiThread();

        // Extract the download ID broadcast from DownloadManager.
        if (!intent.hasExtra(Contract.EXTRA_DOWNLOAD_ID))
        {
            Log.e(TAG, "  No download_id in intent");
            return;
        }

        // The default 0 is only returned when the extra holds no long value, because its presence
        // was checked above.
        long downloadId = intent.getLongExtra(Contract.EXTRA_DOWNLOAD_ID, 0);
        mOculusFileDownloader.onDownloadComplete(downloadId);
    }

    private void doDownload(OculusFileDownloader.DownloadConfig downloadConfig)
    {
        ThreadUtils.assertOnNonUiThread();

        // If a non-empty path comes back, the enqueue is skipped. A file already stored under the
        // same directory and name therefore blocks a new download, even if it came from a
        // different URI.
        String filePathIfExists = OculusFileDownloaderInternal.getExternalFilePathIfExists(downloadConfig.downloadDirectory, downloadConfig.localFileName);
        if (!TextUtils.isEmpty(filePathIfExists))
        {
            // Only log that the file was downloaded previously.
            String debugMsg = String.format("Found previously downloaded file: %s.", filePathIfExists);
            Log.d(TAG, debugMsg);
            return;
        }

        // Each enqueue gets a new, empty Extras.
        mOculusFileDownloader.enqueue(downloadConfig, new Extras());
    }


    private void doCancelDownload(String downloadTargetUrl, String fileName)
    {
        ThreadUtils.assertOnNonUiThread();

        if (TextUtils.isEmpty(downloadTargetUrl) || TextUtils.isEmpty(fileName))
        {
            Log.e(TAG, "cancel intent received without valid EXTRA_DOWNLOAD_TARGET_URI or EXTRA_LOCAL_FILE_NAME");
            return;
        }

        // The download is found by both the target URL and the file name, and both must be
        // non-empty.
        mOculusFileDownloader.removeDownload(downloadTargetUrl, fileName);
    }

    /**
     * Contract between this service and its client.
     */
    public static class Contract
    {
        /**
         * Clients must use these exact action strings and extra keys when building intents for
         * this service. The three *_FLAGS and text extras are optional, and all the other keys are
         * read as required by the handlers that use them.
         */
        public static String ACTION_START_DOWNLOAD = "start_download";
        public static String ACTION_CANCEL_DOWNLOAD = "cancel_download";
        public static String ACTION_DOWNLOAD_COMPLETE = "download_complete";
        public static String ACTION_DOWNLOAD_STATE_QUERY = "downloaded_query";
        public static String ACTION_REMOVE_DOWNLOAD = "remove_download";
        public static String EXTRA_DOWNLOAD_ID = "download_id";
        public static String EXTRA_DOWNLOAD_TARGET_URI = "target_url";
        public static String EXTRA_LOCAL_FILE_NAME = "file_name";
        public static String EXTRA_DOWNLOAD_DIRECTORY = "download_directory";
        public static String EXTRA_FILE_MIME_TYPE = "mime_type";
        public static String EXTRA_NETWORK_FLAGS = "network_flags";
        public static String EXTRA_NOTIFICATION_FLAGS = "notification_flags";
        public static String EXTRA_FILE_TITLE = "notification_title";
        public static String EXTRA_FILE_DESCRIPTION = "notification_description";
    }
}
