/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

/** Performs the key and provisioning requests of a MediaDrm. */
public interface MediaDrmCallback {

  byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

  byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
