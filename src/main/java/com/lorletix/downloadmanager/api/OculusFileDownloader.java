package com.lorletix.downloadmanager.api;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lorletix.downloadmanager.OculusDownloaderErrorCodes;
import com.lorletix.downloadmanager.downloader.OculusDownloadInfo;
import com.lorletix.downloadmanager.downloader.OculusFileDownloaderInternal;
import com.lorletix.downloadmanager.downloader.service.OculusDownloadServiceUtils;
import com.lorletix.downloadmanager.util.Preconditions;

import javax.annotation.Nullable;

/** Wrapper that provides a simplified API to the complex download manager. */
public class OculusFileDownloader {

  public static final String DOWNLOADING_FILE_SUFFIX = ".oculus-downloading";
  /**
   * Built once when the class loads, e.g. "<external storage
   * root>/Download/oculus_downloaded_videos".
   */
  public static final String EXTERNAL_DOWNLOAD_SUB_DIRECTORY =
      Environment.getExternalStorageDirectory()
          + "/"
          + Environment.DIRECTORY_DOWNLOADS
          + "/oculus_downloaded_videos";

  /**
   * Only static members and nested classes are used; with(context) is the entry point.
   */
  private OculusFileDownloader() {}

  public static DownloadBuilder with(Context context) {
    Preconditions.checkNotNull(context);
    return new DownloadBuilder(context);
  }

  public static class DownloadConfig {

    public final String downloadURI;
    public final String localFileName;
    public final String downloadDirectory;
    @Nullable public final String title;
    @Nullable public final String description;
    @Nullable public final String fileMimeType;
    public final int networks;
    public final int visibility;

    public DownloadConfig(
        String downloadURI,
        String localFileName,
        String downloadDirectory,
        @Nullable String fileMimeType,
        int networks,
        int visibility,
        @Nullable String title,
        @Nullable String description) {
      // Only these two are null-checked here; config() also rejects an empty or null
      // downloadDirectory.
      Preconditions.checkNotNull(downloadURI);
      Preconditions.checkNotNull(localFileName);
      this.downloadURI = downloadURI;
      this.localFileName = localFileName;
      this.downloadDirectory = downloadDirectory;
      this.fileMimeType = fileMimeType;
      this.networks = networks;
      this.visibility = visibility;
      this.title = title;
      this.description = description;
    }
  }

  public static class DownloadBuilder {

    private Context mContext;
    private DownloadConfig mDownloadConfig;
    private OculusDownloadListener mListener;

    public DownloadBuilder(Context context) {
      // Keeps the application context, so a builder made from an Activity does not hold that
      // Activity.
      mContext = context.getApplicationContext();
    }

    /**
     * The listener is registered for the download URI only if config() ran first. config() does
     * not register it, so calling listener() first leaves it unregistered.
     */
    public DownloadBuilder listener(OculusDownloadListener listener) {
      Preconditions.checkNotNull(listener);
      mListener = listener;
      addListener();
      return this;
    }

    public DownloadBuilder config(DownloadConfig downloadConfig) {
      if (null == downloadConfig
          || TextUtils.isEmpty(downloadConfig.downloadURI)
          || TextUtils.isEmpty(downloadConfig.localFileName)
          || TextUtils.isEmpty(downloadConfig.downloadDirectory)) {
        throw new IllegalArgumentException("Must specify a valid DownloadConfig.");
      }
      mDownloadConfig = downloadConfig;
      return this;
    }

    public void download() {
      // No listener is required here. Without one, a failed service start is dropped silently
      // because handleStartServiceError returns early.
      if (null == mDownloadConfig
          || TextUtils.isEmpty(mDownloadConfig.downloadURI)
          || TextUtils.isEmpty(mDownloadConfig.localFileName)
          || TextUtils.isEmpty(mDownloadConfig.downloadDirectory)) {
        throw new IllegalStateException("Must specify a valid DownloadConfig.");
      }

      // startService returns null when no matching service is found, so a null result means
      // nothing was started.
      ComponentName serviceStartStatus =
          mContext.startService(
              OculusDownloadServiceUtils.getStartDownloadIntent(mContext, mDownloadConfig));
      if (null == serviceStartStatus) {
        // the service could not be started, so report the failure to the listener.
        handleStartServiceError();
      }
    }

    /**
     * Starts the download service with an intent to query the download state. The result is
     * dispatched to the listener registered for the download URI.
     *
     * @throws IllegalStateException - If invalid parameters are present in {@code DownloadConfig} or
     *     listener is invalid.
     */
    public void getDownloadState() {
      // A listener is required because the query result only comes back through listener
      // callbacks.
      if (null == mDownloadConfig
          || TextUtils.isEmpty(mDownloadConfig.downloadURI)
          || TextUtils.isEmpty(mDownloadConfig.localFileName)
          || TextUtils.isEmpty(mDownloadConfig.downloadDirectory)
          || null == mListener) {
        throw new IllegalStateException(
            "DownloadConfig, downloadURI, localFileName, downloadDirectory, or listener is invalid.");
      }
      ComponentName componentName =
          mContext.startService(
              OculusDownloadServiceUtils.getDownloadStateIntent(
                  mContext,
                  mDownloadConfig.localFileName,
                  mDownloadConfig.downloadDirectory,
                  mDownloadConfig.downloadURI));

      if (null == componentName) {
        // the service could not be started, so report the failure to the listener.
        handleStartServiceError();
      }
    }

    /**
     * Removes the download. This may remove locally saved files.
     *
     * @throws IllegalStateException - If invalid parameters are present in {@code DownloadConfig}.
     */
    public void delete() {
      if (null == mDownloadConfig
          || TextUtils.isEmpty(mDownloadConfig.localFileName)
          || TextUtils.isEmpty(mDownloadConfig.downloadDirectory)
          || TextUtils.isEmpty(mDownloadConfig.downloadURI)) {
        throw new IllegalStateException(
            "DownloadConfig, localFileName, downloadDirectory, or downloadURI is invalid.");
      }
      ComponentName serviceStartStatus =
          mContext.startService(
              OculusDownloadServiceUtils.getRemoveDownloadIntent(
                  mContext,
                  mDownloadConfig.localFileName,
                  mDownloadConfig.downloadDirectory,
                  mDownloadConfig.downloadURI));
      if (null == serviceStartStatus) {
        // If service is failed to start, we'll route an error and remove the listener.
        handleStartServiceError();
      }
    }

    /**
     * Cancel download.
     *
     * @throws IllegalStateException If invalid parameters are present in {@code DownloadConfig}.
     */
    public void cancel() {
      if (null == mDownloadConfig
          || TextUtils.isEmpty(mDownloadConfig.downloadURI)
          || TextUtils.isEmpty(mDownloadConfig.downloadDirectory)
          || TextUtils.isEmpty(mDownloadConfig.localFileName)) {
        throw new IllegalStateException(
            "DownloadConfig, downloadURI, downloadDirectory, and/or localFileName are invalid.");
      }
      // The cancel intent carries only the URI and file name; downloadDirectory is validated but
      // not sent.
      ComponentName serviceStartStatus =
          mContext.startService(
              OculusDownloadServiceUtils.getCancelDownloadIntent(
                  mContext, mDownloadConfig.downloadURI, mDownloadConfig.localFileName));
      if (null == serviceStartStatus) {
        // If service is failed to start, we'll route an error and remove the listener.
        handleStartServiceError();
      }
    }

    /**
     * Listeners are keyed by downloadURI. The dispatcher drops such a listener after the first
     * completion event for that URI.
     */
    private void addListener() {
      if (null != mListener && null != mDownloadConfig) {
        OculusFileDownloaderInternal downloader = getDownloader();
        downloader.addListener(mDownloadConfig.downloadURI, mListener);
      }
    }

    /** Called when the download service could not be started. */
    private void handleStartServiceError() {
      // Without a listener, URI and file name, there is nothing to report to or identify, so the
      // failure is dropped.
      if (null == mListener
          || null == mDownloadConfig
          || TextUtils.isEmpty(mDownloadConfig.downloadURI)
          || TextUtils.isEmpty(mDownloadConfig.localFileName)) {
        return;
      }
      // whatever the case, the download never started, so tell the listener about it...
      mListener.onDownloadFail(
          new OculusDownloadInfo(
              -1L,
              DownloadManager.STATUS_FAILED,
              OculusDownloaderErrorCodes.ERROR_START_DOWNLOAD_SERVICE,
              mDownloadConfig.downloadURI,
              mDownloadConfig.localFileName,
              null));

      // ...and remove the listener from the downloader.
      OculusFileDownloaderInternal downloader = getDownloader();
      // Unregisters the listener after the failure report, since no completion event will ever
      // arrive to remove it.
      downloader.removeListener(mListener);
    }

    /**
     * Looks up the system DownloadManager on every call and passes it to the shared internal
     * instance.
     */
    private OculusFileDownloaderInternal getDownloader() {
      return OculusFileDownloaderInternal.getInstance(
          mContext, (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
    }
  }
}
