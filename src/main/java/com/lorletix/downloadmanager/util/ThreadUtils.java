package com.lorletix.downloadmanager.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Static methods to help thread related check.
 */
public class ThreadUtils {
    private ThreadUtils() {}

    public static void assertOnUiThread(String errorMessage) {
        checkState(isUiThread(), errorMessage);
    }

    public static void assertOnUiThread() {
        assertOnUiThread("This operation must be run on UI thread.");
    }

    public static void assertOnNonUiThread(String errorMessage) {
        checkState(!isUiThread(), errorMessage);
    }

    public static void assertOnNonUiThread() {
        assertOnNonUiThread("This operation can't be run on UI thread.");
    }

    public static boolean isUiThread() {
        // The UI thread is the one owning the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * If the caller is running on UI thread, execute the runnable simply. Otherwise, post
     * the runnable to UI thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the UI thread the runnable finishes before this returns. Otherwise it is queued and
        // runs later, so callers can't rely on its effects on return.
        if (isUiThread()) {
            runnable.run();
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
}
