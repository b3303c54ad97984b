package com.lorletix.downloadmanager.downloader;

import android.app.DownloadManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lorletix.downloadmanager.api.OculusDownloadListener;
import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressItem;

import java.util.Iterator;
import java.util.Set;

/**
 * Handles management of progress, complete, and query callbacks. This class will execute listeners
 * on the Handler passed in to the constructor.
 *
 * <p>There are two kinds of download listeners -- static and dynamic. Static listeners receive
 * every event. Dynamic listeners are registered for a download URI and are removed the first time a
 * download completion event with the same download URI is dispatched.
 */
class OculusDownloadListenerDispatcher
    extends OculusListenerDispatcher<OculusDownloadListener> {

  private static final String TAG = OculusDownloadListenerDispatcher.class.getSimpleName();

  /** Handler used to post callbacks to listeners. */
  private Handler mHandler;

  public OculusDownloadListenerDispatcher(
      Handler handler,
      Set<OculusDownloadListener> listeners) {
    super(listeners);
    mHandler = handler;
  }

  /**
   * Invalid input is logged and ignored. Each dynamic listener for the URI gets exactly one
   * success or fail callback and is then unbound. Static listeners are told about every
   * completion.
   */
  void dispatchDownloadComplete(final OculusDownloadInfo downloadInfo) {
    if (null == downloadInfo || TextUtils.isEmpty(downloadInfo.downloadUri)) {
      Log.e(TAG, "dispatchDownloadComplete(" + downloadInfo + ")");
      return;
    }

    Set<OculusDownloadListener> dynamicListeners =
        getDynamicListeners(downloadInfo.downloadUri);
    // An explicit iterator is used so the listener can be removed mid-loop without a
    // ConcurrentModificationException.
    for (final Iterator<OculusDownloadListener> iterator = dynamicListeners.iterator();
        iterator.hasNext(); ) {

      final OculusDownloadListener downloadListener = iterator.next();

      // Any status other than STATUS_SUCCESSFUL, such as pending, paused or running, is reported
      // as a failure.
      if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
        // Posting defers the callback to the handler's thread. Callbacks posted without delay run
        // in the order they were posted.
        mHandler.post(
            new Runnable() {
              @Override
              public void run() {
                downloadListener.onDownloadSuccess(downloadInfo);
              }
            });
      } else {
        mHandler.post(
            new Runnable() {
              @Override
              public void run() {
                downloadListener.onDownloadFail(downloadInfo);
              }
            });
      }
      // unbind the download listener as it's done its thing!
      iterator.remove();
    }

    // Static listeners are queued after the dynamic ones, so for a single event they hear about it
    // second.
    for (final OculusDownloadListener staticListener : getStaticListeners()) {
      if (downloadInfo.status == DownloadManager.STATUS_SUCCESSFUL) {
        mHandler.post(
            new Runnable() {
              @Override
              public void run() {
                staticListener.onDownloadSuccess(downloadInfo);
              }
            });
      } else {
        mHandler.post(
            new Runnable() {
              @Override
              public void run() {
                staticListener.onDownloadFail(downloadInfo);
              }
            });
      }
    }
  }

  /**
   * Unlike completion, progress events leave every listener registered.
   */
  public void dispatchProgressEvent(final OculusDownloadProgressItem downloadProgressItem) {
    if (null == downloadProgressItem || TextUtils.isEmpty(downloadProgressItem.getDownloadURI())) {
      // Passing an exception makes the log carry a stack trace that shows the caller.
      Log.e(
          TAG,
          "",
          new IllegalArgumentException("dispatchProgressEvent(" + downloadProgressItem + ")"));
      return;
    }

    Set<OculusDownloadListener> dynamicListeners =
        getDynamicListeners(downloadProgressItem.getDownloadURI());
    for (final OculusDownloadListener downloadListener : dynamicListeners) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              downloadListener.onDownloadProgress(downloadProgressItem);
            }
          });
    }

    for (final OculusDownloadListener staticListener : getStaticListeners()) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              staticListener.onDownloadProgress(downloadProgressItem);
            }
          });
    }
  }

  /**
   * Dispatch to listeners that the download state for the file just queried for is the specified
   * downloadState parameter.
   *
   * @param localFileName - The filename of the save file for the video that was queried.
   * @param downloadURI - The URI of the source file that was queried for.
   * @param downloadState - The result of the query. See {@link
   *     OculusDownloadListener.DownloadState}.
   */
  public void dispatchDownloadQueryComplete(
      String localFileName,
      final String downloadURI,
      final OculusDownloadListener.DownloadState downloadState) {
    // localFileName is only validated and logged; listeners receive just the URI and state.
    if (TextUtils.isEmpty(localFileName) || TextUtils.isEmpty(downloadURI)) {
      Log.e(
          TAG,
          "dispatchDownloadQueryComplete(" + localFileName + ", " + downloadURI + ", " + downloadState + ")");
      return;
    }

    Set<OculusDownloadListener> dynamicListeners =
        getDynamicListeners(downloadURI);
    for (final OculusDownloadListener downloadListener : dynamicListeners) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              downloadListener.onDownloadStateQuery(downloadURI, downloadState);
            }
          });
    }

    for (final OculusDownloadListener staticListener : getStaticListeners()) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              staticListener.onDownloadStateQuery(downloadURI, downloadState);
            }
          });
    }
  }

  /**
   * Called when a download is removed.
   *
   * @param videoURI - the URI of the video.
   * @param fileRemoved - was the downloaded file deleted?
   */
  public void dispatchDownloadedFileRemove(final String videoURI, final boolean fileRemoved) {
    // Removal events reach both listener kinds and do not unregister anyone.
    if (TextUtils.isEmpty(videoURI)) {
      Log.e(TAG, "dispatchDownloadedFileRemove(" + videoURI + ", " + fileRemoved + ")");
      return;
    }

    Set<OculusDownloadListener> dynamicListeners =
        getDynamicListeners(videoURI);
    for (final OculusDownloadListener downloadListener : dynamicListeners) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              downloadListener.onDownloadedFileRemove(videoURI, fileRemoved);
            }
          });
    }

    for (final OculusDownloadListener staticListener: getStaticListeners()) {
      mHandler.post(
          new Runnable() {
            @Override
            public void run() {
              staticListener.onDownloadedFileRemove(videoURI, fileRemoved);
            }
          });
    }
  }
}
