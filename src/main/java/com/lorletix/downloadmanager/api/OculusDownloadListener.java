package com.lorletix.downloadmanager.api;

import com.lorletix.downloadmanager.downloader.OculusDownloadInfo;
import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressItem;

/**
 * Callbacks are posted to the dispatcher's Handler, so they run on that handler's thread, not on
 * the thread that raised the event.
 */
public interface OculusDownloadListener {

  /**
   * Result passed to onDownloadStateQuery.
   */
  enum DownloadState {
    UNKNOWN,
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED
  }

  /**
   * Notifies that download is succeeded.
   *
   * @param downloadInfo info about the specific download that is successful.
   */
  void onDownloadSuccess(OculusDownloadInfo downloadInfo);

  /**
   * Notifies that download is failed.
   *
   * @param downloadInfo info about the specific download that failed.
   */
  void onDownloadFail(OculusDownloadInfo downloadInfo);

  /** Progress change event */
  void onDownloadProgress(OculusDownloadProgressItem downloadProgressItem);

  /**
   * Download state query complete
   *
   * @param videoURI - The URI of the file whose download state is being queried.
   * @param downloadState - The state of the download.
   */
  void onDownloadStateQuery(String videoURI, DownloadState downloadState);

  /**
   * Notifies that a download was removed
   *
   * @param videoURI - the URI of the video.
   * @param fileRemoved - was the save file actually deleted?
   */
  void onDownloadedFileRemove(String videoURI, boolean fileRemoved);
}
