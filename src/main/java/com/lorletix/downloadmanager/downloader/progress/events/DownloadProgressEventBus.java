/*
 * A process-wide Otto Bus whose postToUIThread hands events to the UI thread before dispatching
 * them, so subscribers always run on that thread. The tracker posts through the shared instance,
 * and listeners register on the same instance.
 */
package com.lorletix.downloadmanager.downloader.progress.events;

import com.lorletix.downloadmanager.util.ThreadUtils;
import com.squareup.otto.Bus;

/**
 * This class is responsible for providing the Otto Bus to deliver periodic download event details to the UI thread.
 */
public class DownloadProgressEventBus extends Bus
{
    private static DownloadProgressEventBus sInstance;

    private DownloadProgressEventBus()
    {
        // private constructor
    }

    /**
     * The instance is created lazily on first use. The method is synchronized so that concurrent
     * first calls still share one bus.
     */
    public static synchronized DownloadProgressEventBus getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new DownloadProgressEventBus();
        }
        return sInstance;
    }

    /**
     * Posts the event to be dispatched on the UI thread.
     */
    public void postToUIThread(final DownloadProgressEvent event)
    {
        // Each event is posted separately on the UI thread, so events arrive in the order the
        // ThreadUtils UI runner executes them.
        ThreadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                post(event);
            }
        });
    }
}
