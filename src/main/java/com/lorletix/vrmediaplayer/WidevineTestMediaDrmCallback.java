/*
 * Sends Widevine provisioning and key requests by HTTP POST through VideoUtil.executePost and
 * returns the response bytes to MediaDrm.
 */
package com.lorletix.vrmediaplayer;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

/**
 * A {@link MediaDrmCallback} for Widevine test content.
 * <p>
 * Key requests without a default URL are sent to the URL given at construction.
 */
@TargetApi(18)
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

  public static final String TAG = "OfflineDrmSessionManager";

  private final String defaultUri;

  public WidevineTestMediaDrmCallback(String defaultUrl) {
    this.defaultUri = defaultUrl;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws ClientProtocolException, IOException {
    Log.d(TAG, "ProvisionRequest: " + request.toString());
    // The request data is appended as text after "&signedRequest=", so the default URL is expected
    // to already carry a query string; the POST body is null.
    String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
    return VideoUtil.executePost(url, null, null);
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
    String url = request.getDefaultUrl();
    // TextUtils.isEmpty treats null and "" alike, so a key request with either one uses the
    // constructor URL.
    if (TextUtils.isEmpty(url)) {
      url = defaultUri;
    }
    Log.d(TAG, "KeyRequest: " + Arrays.toString(request.getData()));
    return VideoUtil.executePost(url, request.getData(), null);
  }

}
