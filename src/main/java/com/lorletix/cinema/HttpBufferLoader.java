/*
 * Downloads a URL into a byte array, with a single cancel flag shared by the whole instance. Each
 * LoadHttpUrl sets the flag true and then reads chunks while it holds. cancelHttpLoad clears the
 * flag, so the load that is running returns null. Because only one flag exists, a cancel affects
 * whatever load is current.
 */
package com.lorletix.cinema;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpBufferLoader {
    public final String TAG = "HttpBufferLoader";
    /**
     * AtomicBoolean makes a cancel from another thread visible to the reading loop.
     */
    private AtomicBoolean performHttpLoad;

    public HttpBufferLoader() {
        performHttpLoad = new AtomicBoolean(true);
    }

    /**
        Interrupt any pending http load. the current LoadHttpUrl will return
        null.
    */
    public void cancelHttpLoad() {
        Log.d(TAG, "cancelHttpLoad()");
        performHttpLoad.set(false);
    }

    /**
        Returns a byte array of data loaded from url
    */
    public byte[] LoadHttpUrl(String url, boolean useCache) {

        // Empty if the request fails, even after part of the data arrived.
        byte[] returnBuffer = new byte[0];
        byte[] buffer = new byte[1024 * 1024];
        int totalLen = 0;
        Log.d(TAG, "LoadHttpUrl " + url);
        try {
            // This resets any earlier cancel, so a cancel issued before this call has no effect.
            performHttpLoad.set(true);
            final URL requestUrl = new URL(url);
            final URLConnection conn = requestUrl.openConnection();
            if (!useCache) {
                conn.addRequestProperty("Cache-Control", "no-cache");
            }
            conn.connect();
            final InputStream is = conn.getInputStream();
            try {
                // The flag is checked only between reads, so a blocked read finishes before the
                // cancel is seen.
                while (performHttpLoad.get()) {
                    int count = is.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    final byte[] tempBuffer = new byte[totalLen + count];
                    java.lang.System.arraycopy(returnBuffer, 0, tempBuffer, 0, totalLen);
                    java.lang.System.arraycopy(buffer, 0, tempBuffer, totalLen, count);
                    totalLen += count;
                    returnBuffer = tempBuffer;
                }
            } finally {
                is.close();
            }
            // A cancel that arrives after the last read still discards a complete body.
            if (!performHttpLoad.get()) {
                Log.d(TAG, "LoadHttpUrl cancelled -returning null");
                returnBuffer = null;
            }
        } catch (final Exception e) {
            Log.e(TAG, "LoadHttpUrl exception ", e);
            returnBuffer = new byte[0];
        }
        Log.d(TAG, "totalLen " + totalLen);
        return returnBuffer;
    }
}
