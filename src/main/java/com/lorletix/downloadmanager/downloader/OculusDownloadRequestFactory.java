/*
 * Builds a DownloadManager request for a URI, adds the WebView cookie store's cookies for that URI
 * as a Cookie header, and hides the notification through the utils object.
 */
package com.lorletix.downloadmanager.downloader;

import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * Builds DownloadManager requests that carry the app's cookies for the download URI.
 */
public class OculusDownloadRequestFactory {

    private final OculusDownloadManagerUtils mDownloadManagerUtils;

    public OculusDownloadRequestFactory(OculusDownloadManagerUtils downloadManagerUtils) {
        mDownloadManagerUtils = downloadManagerUtils;
    }

    /**
     * The request for an http(s) URI, with a Cookie header when the app holds cookies for it and
     * no notification by default.
     */
    public DownloadManager.Request createAuthenticatedRequestWithDefaultConfig(String downloadUri) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUri));
        String cookies = CookieManager.getInstance().getCookie(downloadUri);
        // With no cookies stored for the URI, the lookup gives null or an empty string and no
        // header is added.
        if (!TextUtils.isEmpty(cookies)) {
            request.addRequestHeader("Cookie", cookies);
        }
        mDownloadManagerUtils.setNotificationVisibility(request, DownloadManager.Request.VISIBILITY_HIDDEN);
        return request;
    }
}
