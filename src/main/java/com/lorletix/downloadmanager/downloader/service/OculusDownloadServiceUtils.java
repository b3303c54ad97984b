/*
 * Builds explicit Intents aimed at OculusDownloadService, one per operation: start, completion
 * notice, cancel, state query and removal. Each method sets an action constant from the service's
 * Contract and stores its arguments under the Contract's extra keys, so the service reads them
 * back by the same keys. The component is named by class, so Android delivers the intent to that
 * service only.
 */
package com.lorletix.downloadmanager.downloader.service;

import android.content.Context;
import android.content.Intent;

import com.lorletix.downloadmanager.api.OculusFileDownloader;

/**
 * Helper class for accessing download service API.
 */
public class OculusDownloadServiceUtils {

    public static Intent getStartDownloadIntent(
            Context context, final OculusFileDownloader.DownloadConfig downloadConfig) {
        // The application context supplies the package for the component name, so any Context the
        // caller holds gives the same target.
        Intent intent = new Intent(context.getApplicationContext(), OculusDownloadService.class);
        intent.setAction(OculusDownloadService.Contract.ACTION_START_DOWNLOAD);
        // Copies eight fields of the config into extras, one key each; a field the service does
        // not read is simply carried along.
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_DOWNLOAD_TARGET_URI,
                downloadConfig.downloadURI);
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_LOCAL_FILE_NAME, downloadConfig.localFileName);
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_DOWNLOAD_DIRECTORY,
                downloadConfig.downloadDirectory);
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_FILE_MIME_TYPE, downloadConfig.fileMimeType);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_NETWORK_FLAGS, downloadConfig.networks);
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_NOTIFICATION_FLAGS, downloadConfig.visibility);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_FILE_TITLE, downloadConfig.title);
        intent.putExtra(
                OculusDownloadService.Contract.EXTRA_FILE_DESCRIPTION, downloadConfig.description);
        return intent;
    }

    /**
     * A completion notice carries only the numeric download id as a long extra, with no file name
     * or URI.
     */
    public static Intent getDownloadCompleteIntent(Context context, long downloadID) {
        Intent intent = new Intent(context.getApplicationContext(), OculusDownloadService.class);
        intent.setAction(OculusDownloadService.Contract.ACTION_DOWNLOAD_COMPLETE);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_ID, downloadID);
        return intent;
    }

    /**
     * Cancel identifies the download by target URI and local file name only, unlike the state and
     * remove requests, which also send the directory.
     */
    public static Intent getCancelDownloadIntent(
            Context context, String downloadURI, String localFileName) {
        Intent intent = new Intent(context.getApplicationContext(), OculusDownloadService.class);
        intent.setAction(OculusDownloadService.Contract.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_TARGET_URI, downloadURI);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_LOCAL_FILE_NAME, localFileName);
        return intent;
    }

    /**
     * The state query and getRemoveDownloadIntent use the same three keys, so a download is
     * matched the same way whether it is queried or removed.
     */
    public static Intent getDownloadStateIntent(
            Context context, String localFileName, String downloadDirectory, String targetURI) {
        Intent intent = new Intent(context.getApplicationContext(), OculusDownloadService.class);
        intent.setAction(OculusDownloadService.Contract.ACTION_DOWNLOAD_STATE_QUERY);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_LOCAL_FILE_NAME, localFileName);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_DIRECTORY, downloadDirectory);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_TARGET_URI, targetURI);
        return intent;
    }

    public static Intent getRemoveDownloadIntent(
            Context context, String localFileName, String downloadDirectory, String targetURI) {
        Intent intent = new Intent(context.getApplicationContext(), OculusDownloadService.class);
        intent.setAction(OculusDownloadService.Contract.ACTION_REMOVE_DOWNLOAD);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_LOCAL_FILE_NAME, localFileName);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_DIRECTORY, downloadDirectory);
        intent.putExtra(OculusDownloadService.Contract.EXTRA_DOWNLOAD_TARGET_URI, targetURI);
        return intent;
    }
}
