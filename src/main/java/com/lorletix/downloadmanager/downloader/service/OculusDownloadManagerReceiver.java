/*
 * Relays a DownloadManager completion broadcast to OculusDownloadService by starting the service
 * with a download-complete intent that carries the finished download's id. Any work happens in the
 * service, not in this receiver.
 */
package com.lorletix.downloadmanager.downloader.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OculusDownloadManagerReceiver extends BroadcastReceiver {

    private static final String TAG = OculusDownloadManagerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If the extra is missing, the id defaults to 0, and that 0 is still forwarded to the
        // service.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Log.d(TAG, "onReceive completion of downloadID: " + downloadId);
        // startService returns null when no matching service is found. In that case the completion
        // is only logged and is otherwise lost.
        ComponentName serviceName = context.startService(OculusDownloadServiceUtils.getDownloadCompleteIntent(context, downloadId));
        if (serviceName == null)
        {
            Log.e(TAG, "Failed to start Oculus Download Service.");
        }
    }

}
