/*
 * Downloads a GraphQL query response over HTTP into a byte array, and lets each caller cancel its
 * own load by key. LoadGraphQLQuery builds the request URL from the graph API base, the token, the
 * query id and the params. It stores a true flag under the instance key and reads the stream in
 * chunks while that flag holds. CancelGraphQLQuery, called from another thread, clears the flag,
 * so the load returns null. On an error the load reports to analytics and returns an empty array.
 */
package com.lorletix.cinema;

import android.text.TextUtils;
import android.util.Log;

import com.lorletix.cinema.analytics.OculusCinemaAnalyticsHelper;
import com.lorletix.downloadmanager.util.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GraphQLLoader {
    public final String TAG = "GraphQLLoader";

    private static final String DEFAULT_AUTH_TOKEN = "YOUR_APP_ID|YOUR_CLIENT_TOKEN";
    /**
     * Maps each instance key to its running flag, and is synchronized because loads and cancels
     * run on different threads. An entry is removed only when a load ends cancelled.
     */
    private Map<String, AtomicBoolean> queryStatus;

    public GraphQLLoader() {
        queryStatus = Collections.synchronizedMap(new HashMap<String, AtomicBoolean>());
    }


    public void CancelGraphQLQuery(String instance){
        Log.d(TAG, "cancelGraphQLQuery()");
        // A key with no entry is ignored.
        if (queryStatus.containsKey(instance)) {
            queryStatus.get(instance).set(false);
        }
    }

    /**
     * Returns the full body, or null if cancelled. On an exception it returns no bytes, even when
     * part of the body was read before it.
     */
    public byte[] LoadGraphQLQuery(String authToken, String instance, String queryId, String params, boolean useCache) {
        if (TextUtils.isEmpty(authToken)) {
            authToken = DEFAULT_AUTH_TOKEN;
        }
        final String url = String.format("%s/graphql?access_token=%s&query_id=%s&query_params=%s", FacebookAPI.graphApiUrl(), authToken, queryId, params);

        byte[] returnBuffer = new byte[0];
        byte[] buffer = new byte[1024 * 1024];
        int totalLen = 0;
        // The url carries the access token, so only the query is logged
        Log.d(TAG, "LoadGraphQLQuery query_id=" + queryId + " query_params=" + params);
        try {
            queryStatus.put(instance, new AtomicBoolean(true));
            final URL requestUrl = new URL(url);
            final URLConnection conn = requestUrl.openConnection();
            if (!useCache) {
                conn.addRequestProperty("Cache-Control", "no-cache");
            }
            conn.connect();
            final InputStream is = conn.getInputStream();
            try {
                // The flag is checked only between reads, so a cancel does not interrupt a read
                // that is blocked.
                while (queryStatus.get(instance).get()) {
                    int count = is.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    // Each chunk grows the result by copying. After reads of 1000 and 500 bytes,
                    // the second pass allocates 1500 bytes, copies the first 1000 and then appends
                    // the 500.
                    final byte[] tempBuffer = new byte[totalLen + count];
                    java.lang.System.arraycopy(returnBuffer, 0, tempBuffer, 0, totalLen);
                    java.lang.System.arraycopy(buffer, 0, tempBuffer, totalLen, count);
                    totalLen += count;
                    returnBuffer = tempBuffer;
                }
            } finally {
                is.close();
            }
            // This is also true when the cancel arrives after the last read, so a complete body
            // still becomes null.
            if (!queryStatus.get(instance).get()) {
                Log.d(TAG, "LoadGraphQLQuery cancelled -returning null");
                returnBuffer = null;
                queryStatus.remove(instance);
            }
        } catch (final Exception e) {
            Log.e(TAG, "LoadGraphQLQuery exception ", e);
            OculusCinemaAnalyticsHelper.reportGraphQLErrorEvent(queryId, e.getMessage());
            returnBuffer = new byte[0];
        }

        Log.d(TAG, "totalLen: " + StringUtils.humanReadableByteCount(totalLen));
        // totalLen keeps counting bytes read before an exception, so an empty array can pass this
        // check.
        if (totalLen < 500 && returnBuffer != null) {
            Log.e(TAG, "LoadGraphQLQuery response " + new String(returnBuffer));
        }
        return returnBuffer;
    }
}
