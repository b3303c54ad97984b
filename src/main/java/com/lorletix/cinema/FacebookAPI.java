package com.lorletix.cinema;

import android.util.Log;

import com.lorletix.cinema.analytics.OculusCinemaAnalyticsHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * This class sends like, unlike and share requests for native code. Outcomes are reported back
 * keyed by the requestID that native code created.
 */
public class FacebookAPI {
    private static final String ERROR_NO_AUTH_TOKEN =
            "User does not have a valid FB auth token";

    private static final String EVENT_LIKE = "likeEvent";
    private static final String EVENT_DELETE_LIKE = "deleteLikeEvent";
    private static final String EVENT_SHARE_VIDEO = "shareVideoEvent";

    private static final String LIKE_POST_PATTERN =
            "%s/%s/likes?access_token=%s";

    public static final String TAG = FacebookAPI.class.getSimpleName();

    /**
     * The Graph API address: the system property graph.api.url, by default the real server.
     */
    static String graphApiUrl() {
        return System.getProperty("graph.api.url", "https://graph.facebook.com");
    }

    /**
     * A single client is shared by every request.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * OkHttp rejects POST and similar methods without a body, so an empty body is sent instead.
     */
    private static RequestBody emptyRequestBody = RequestBody.create(null, new byte[0]);

    /**
     * The failure is logged and reported to analytics before native code is notified.
     */
    private static void onAPIFailure(final int requestID,
                                     final String eventType,
                                     final String errorMsg) {
        Log.d(TAG, "onAPIFailure( requestID=" + requestID + " ): " + errorMsg);
        OculusCinemaAnalyticsHelper.reportFacebookAPIErrorEvent(eventType, errorMsg);
        nativeOnAPIFailure(requestID);
    }

    private static void onAPISuccess(final int requestID, final Response response) {
        LogResponseBodyAndHeaders(requestID, response);
        nativeOnAPISuccess(requestID);
    }

    private static void LogResponseBodyAndHeaders(final int requestID, final Response response) {
        try {
            // string() consumes the body, so it can be read only once.
            final String responseText =
                    (response.body() != null ? response.body().string() : "");
            Log.d(TAG, "Response( requestID=" + requestID + " ): " + responseText);

            final Headers headers = response.headers();
            for (int i = 0; i < headers.size(); ++i) {
                Log.d(TAG, "-> " + headers.name(i) + ": " + headers.value(i));
            }
        } catch (IOException e) {
            // The response's string form carries the request URL with the access token, so only the code is logged.
            Log.d(TAG, "Failed to read response( requestID=" + requestID + " ): " + response.code());
        }
    }

    /**
     * Sends Open Graph request to post a new "like" for the specified objectID (video).
     *
     * @param requestID the unique ID for the request created on the native side
     * @param objectID Facebook object ID to post like for
     */
    public static void postLike(final int requestID, final String objectID) {
        // The token is checked up front, so a request is never built without one. In this case
        // native code gets an immediate failure.
        if (!FbConnectHelper.hasValidFbUserAuthToken()) {
            onAPIFailure(requestID, EVENT_LIKE, ERROR_NO_AUTH_TOKEN);
            return;
        }

        Log.d(TAG, "posting like for objectID=" + objectID);

        final String postURL = String.format(LIKE_POST_PATTERN, graphApiUrl(), objectID, FbConnectHelper.getFbAuthToken());
        final Request request = new Request.Builder()
            .url(postURL)
            .post(emptyRequestBody)
            .build();

        // Callbacks run on OkHttp's background threads, so the native notifications do not arrive
        // on the calling thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                onAPIFailure(requestID, EVENT_LIKE, e.toString());
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // Only 2xx codes count as success. Any other code is reported with its code as the
                // error.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onAPIFailure(requestID, EVENT_LIKE, "Unexpected code " + response.code());
                } else {
                    onAPISuccess(requestID, response);
                }
            }
        });
    }

    /**
     * Delete an existing like for the object_id given.
     *
     * @param requestID the unique ID for the request created on the native side
     * @param objectID Facebook object ID to delete existing like for
     */
    public static void deleteLike(final int requestID, final String objectID) {
        if (!FbConnectHelper.hasValidFbUserAuthToken()) {
            onAPIFailure(requestID, EVENT_DELETE_LIKE, ERROR_NO_AUTH_TOKEN);
            return;
        }

        Log.d(TAG, "delete Like for objectId=" + objectID);

        // Errors raised while building the URL or request are reported to native code as failures
        // instead of being thrown.
        try {
            final String deletePostUrl = String.format(LIKE_POST_PATTERN, graphApiUrl(), objectID, FbConnectHelper.getFbAuthToken());
            // This uses the same URL pattern as postLike. Only the HTTP method differs.
            final Request request = new Request.Builder()
                    .url(deletePostUrl)
                    .delete(emptyRequestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    onAPIFailure(requestID, EVENT_DELETE_LIKE, e.toString());
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        onAPIFailure(requestID, EVENT_DELETE_LIKE, "Unexpected code " + response.code());
                    } else {
                        onAPISuccess(requestID, response);
                    }
                }
            });
        } catch (Exception ex) {
            onAPIFailure(requestID, EVENT_DELETE_LIKE, ex.toString());
        }

    }

    /**
     * Share video on current user wall.
     *
     * @param requestID the unique ID for the request created on the native side
     * @param objectID the video object id.
     */
    public static void postShare(final int requestID, final String objectID) {
        if (!FbConnectHelper.hasValidFbUserAuthToken()) {
            onAPIFailure(requestID, EVENT_SHARE_VIDEO, ERROR_NO_AUTH_TOKEN);
            return;
        }

        Log.d(TAG, "posting share for objectID=" + objectID);

        try {
            // HttpUrl.Builder percent-encodes the query values, including the JSON privacy value
            // and the link.
            final HttpUrl url = HttpUrl.parse(graphApiUrl()).newBuilder()
                    .addPathSegment("me")
                    .addPathSegment("feed")
                    .addQueryParameter("access_token", FbConnectHelper.getFbAuthToken())
                    .addQueryParameter("privacy", "{\"value\":\"ALL_FRIENDS\"}")
                    .addQueryParameter("link", String.format("https://www.facebook.com/%s", objectID))
                    .build();

            final Request request = new Request.Builder()
                    .url(url)
                    .post(emptyRequestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    onAPIFailure(requestID, EVENT_SHARE_VIDEO, e.toString());
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        onAPIFailure(requestID, EVENT_SHARE_VIDEO, "Unexpected code " + response.code());
                    } else {
                        onAPISuccess(requestID, response);
                    }
                }
            });
        } catch (Exception ex) {
            onAPIFailure(requestID, EVENT_SHARE_VIDEO, ex.toString());
        }
    }

    /**
     * Report success on FB API request.
     *
     * @param requestID unique ID for the request which is generated on the native side
     */
    public static native void nativeOnAPISuccess(final int requestID);

    /**
     * Report failure on FB API request.
     *
     * @param requestID unique ID for the request which is generated on the native side
     */
    public static native void nativeOnAPIFailure(final int requestID);
}
