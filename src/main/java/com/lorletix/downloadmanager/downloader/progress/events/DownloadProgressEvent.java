/*
 * Wraps one live OculusDownloadProgressItem for bus delivery. Subscribers read the item's current
 * state, not a copy taken when the event was posted.
 */
package com.lorletix.downloadmanager.downloader.progress.events;

import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressItem;

/**
 * Periodic download state progress event.
 * This event will be posted to the UI thread.
 */
public class DownloadProgressEvent
{
    public final OculusDownloadProgressItem downloadProgressItem;

    public DownloadProgressEvent(OculusDownloadProgressItem downloadProgressItem)
    {
        this.downloadProgressItem = downloadProgressItem;
    }
}
