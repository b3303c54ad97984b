/*
 * Immutable record of one download's ID, status, reason, source URI, local path and extras, passed
 * to listener callbacks; toString turns status and reason into readable text.
 */
package com.lorletix.downloadmanager.downloader;

import com.lorletix.downloadmanager.extras.Extras;

import javax.annotation.concurrent.Immutable;

/** Provides information about downloads to the download progress callback. */
@Immutable
public class OculusDownloadInfo {

  // ---------- MEMBERS ------------------------------------------------------------------
  public final long downloadId;
  /**
   * The dispatcher compares this with DownloadManager.STATUS_SUCCESSFUL to pick the success or
   * fail callback.
   */
  public final int status;
  /**
   * Holds either a download manager reason or an OculusDownloaderErrorCodes value, such as 1055
   * when the service failed to start.
   */
  public final int reason;
  public final String downloadUri;
  public final String localFilePath;
  public final Extras extras;

  // ---------- CTOR ---------------------------------------------------------------------

  public OculusDownloadInfo(
      long downloadId,
      int status,
      int reason,
      String downloadUri,
      String localFilePath,
      Extras extras) {
    // The service start failure path passes -1 here and null extras.
    this.downloadId = downloadId;
    this.status = status;
    this.reason = reason;
    this.downloadUri = downloadUri;
    this.localFilePath = localFilePath;
    this.extras = extras;
  }

  // ---------- Overrides ----------------------------------------------------------------

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(OculusDownloadInfo.class.getSimpleName()).append(" ");
    sb.append("download_id ").append(downloadId).append(" ");
    sb.append("status ").append(OculusDownloadManagerUtils.stringifyStatus(status)).append(" ");
    sb.append("reason ").append(OculusDownloadManagerUtils.stringifyReason(reason)).append(" ");
    sb.append("downloadUri ").append(downloadUri).append(" ");
    sb.append("localFilePath ").append(localFilePath).append(" ");
    // A null extras is appended as the text "null".
    sb.append("extras ").append(extras);
    return sb.toString();
  }
}
