/*
 * Wraps the two DownloadManager.Request setters the library uses and turns DownloadManager status
 * and reason codes into names for logs. The instance methods only forward to the request; the
 * static methods are plain switches.
 */
package com.lorletix.downloadmanager.downloader;

import android.app.DownloadManager;
import android.content.Context;

import com.lorletix.downloadmanager.OculusDownloaderErrorCodes;

/**
 * Request settings and readable names for DownloadManager values.
 */
public class OculusDownloadManagerUtils {

    /**
     * Every setter used here exists on the API levels this library runs on, so the context is not
     * needed.
     */
    public OculusDownloadManagerUtils(Context context) {}

    public void setAllowedOverMetered(DownloadManager.Request request, boolean allowed) {
        // Passes the flag to the request unchanged.
        request.setAllowedOverMetered(allowed);
    }

    /**
     * Takes a DownloadManager.Request VISIBILITY_* value.
     */
    public void setNotificationVisibility(DownloadManager.Request request, int visibility) {
        request.setNotificationVisibility(visibility);
    }

    public static String stringifyStatus(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "STATUS_PENDING";
            case DownloadManager.STATUS_RUNNING:
                return "STATUS_RUNNING";
            case DownloadManager.STATUS_PAUSED:
                return "STATUS_PAUSED";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "STATUS_SUCCESSFUL";
            case DownloadManager.STATUS_FAILED:
                return "STATUS_FAILED";
            default:
                // An unlisted code keeps its number; for example, 99 gives "STATUS_UNKNOWN(99)".
                return "STATUS_UNKNOWN(" + status + ")";
        }
    }

    /**
     * Names DownloadManager PAUSED_* and ERROR_* reasons and the library's own error codes; any
     * other value (such as an HTTP status) is given as its number.
     */
    public static String stringifyReason(int reason) {
        // Because case labels must differ, the library's codes cannot share a value with any
        // DownloadManager constant listed here, or the class would not compile.
        switch (reason) {
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI";
            case DownloadManager.PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN";
            case DownloadManager.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case DownloadManager.ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "ERROR_FILE_ALREADY_EXISTS";
            case OculusDownloaderErrorCodes.ERROR_START_DOWNLOAD_SERVICE:
                return "ERROR_START_DOWNLOAD_SERVICE";
            case OculusDownloaderErrorCodes.ERROR_USER_CANCELED_DOWNLOAD:
                return "ERROR_USER_CANCELED_DOWNLOAD";
            case OculusDownloaderErrorCodes.ERROR_UNKNOWN:
                // Named with a suffix so it can be told apart from DownloadManager's ERROR_UNKNOWN
                // in logs.
                return "ERROR_UNKNOWN_OCULUS";
            default:
                // For example, 404 gives "404".
                return Integer.toString(reason);
        }
    }
}
