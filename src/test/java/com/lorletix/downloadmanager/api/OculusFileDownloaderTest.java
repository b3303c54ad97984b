/*
 * Drives OculusFileDownloader end to end under Robolectric, with the test playing both the
 * background service and the system download manager. Each builder call only starts
 * OculusDownloadService. runNextService then builds that service from the started intent, drains
 * its looper and the main looper, and by then the Recorder has heard the callbacks. systemProgress
 * and systemCompletes change the ShadowDownloadManager request, then notify or broadcast as the
 * platform would. tearDown removes the listener and resets the OculusFileDownloaderInternal
 * singleton, so each test starts with a fresh instance and database.
 */
package com.lorletix.downloadmanager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import com.lorletix.downloadmanager.OculusDownloaderErrorCodes;
import com.lorletix.downloadmanager.downloader.OculusDownloadInfo;
import com.lorletix.downloadmanager.downloader.OculusFileDownloaderInternal;
import com.lorletix.downloadmanager.downloader.database.OculusSQLHelper;
import com.lorletix.downloadmanager.downloader.progress.OculusDownloadProgressItem;
import com.lorletix.downloadmanager.downloader.service.OculusDownloadService;
import com.lorletix.downloadmanager.extras.Extras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library as a caller in the app uses it, with the DownloadManager the app gets here (the
 * registered stand-in) as the system's.
 * The test plays the system's part: it moves the download's state, notifies the downloads content
 * URI and sends the completion broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class OculusFileDownloaderTest {

  private static final String URI = "https://videos.example.com/movie.mp4";
  private static final String NAME = "movie.mp4";

  private Application app;
  private File dir;
  /**
   * JUnit builds a new test object for each test method, so every test records into its own empty
   * lists.
   */
  private final Recorder listener = new Recorder();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // With earlier intents cleared, runNextService sees only the services this test started.
    shadowOf(app).clearStartedServices();
    dir = new File(app.getFilesDir(), "videos");
  }

  @After
  public void tearDown() {
    OculusFileDownloaderInternal internal =
        ReflectionHelpers.getStaticField(OculusFileDownloaderInternal.class, "INSTANCE");
    // INSTANCE is still null when a test never reached the singleton, for example when config is
    // refused, and then there is nothing to reset.
    if (internal != null) {
      internal.removeListener(listener);
      // Pending main-thread work runs before the helper's database is closed under it.
      idleMain();
      Object extras = ReflectionHelpers.getField(internal, "mExtrasManager");
      ReflectionHelpers.<OculusSQLHelper>getField(extras, "mSQLHelper").close();
      // Clearing INSTANCE makes the next test's getInstance build a new object bound to its own
      // application, not one holding this test's context and closed database.
      ReflectionHelpers.setStaticField(OculusFileDownloaderInternal.class, "INSTANCE", null);
    }
  }

  @Test
  public void downloadRenamesTheFileWhenTheSystemCompletesIt() throws Exception {
    // The cookie stored for the URI should reach the request as a Cookie header, which is checked
    // below.
    CookieManager.getInstance().setCookie(URI, "session=abc");
    downloader(0).download();
    runNextService();

    long id = onlyDownloadId();
    ShadowDownloadManager.ShadowRequest request = request(id);
    // The system writes to the final name plus DOWNLOADING_FILE_SUFFIX, so an unfinished file
    // never sits at the final name.
    File downloading = new File(dir, NAME + OculusFileDownloader.DOWNLOADING_FILE_SUFFIX);
    assertEquals(downloading.getPath(), request.getDestination().getPath());
    // Network flags of 0 give Wi-Fi only, with metered and roaming both refused.
    assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
    assertFalse(request.getAllowedOverMetered());
    assertFalse(request.getAllowedOverRoaming());
    assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));

    // The test writes the file itself, as the system would have, so the rename on completion has a
    // file to move.
    write(downloading);
    systemCompletes(id, DownloadManager.STATUS_SUCCESSFUL);

    assertEquals(1, listener.successes.size());
    String finalPath = new File(dir, NAME).getPath();
    assertEquals(finalPath, listener.successes.get(0).localFilePath);
    assertEquals(URI, listener.successes.get(0).downloadUri);
    assertTrue(new File(finalPath).isFile());
    // Success means the file was renamed: it is present at the final name and gone from the
    // downloading name.
    assertFalse(downloading.exists());
  }

  @Test
  public void networkFlagsWithMobileAllowMobileAndMetered() throws Exception {
    // With NETWORK_MOBILE among the flags, metered networks are also allowed, but roaming still is
    // not.
    downloader(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
        .download();
    runNextService();

    ShadowDownloadManager.ShadowRequest request = request(onlyDownloadId());
    assertEquals(
        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
        request.getAllowedNetworkTypes());
    assertTrue(request.getAllowedOverMetered());
    assertFalse(request.getAllowedOverRoaming());
  }

  @Test
  public void failedDownloadIsReportedAsFail() throws Exception {
    downloader(0).download();
    runNextService();

    systemCompletes(onlyDownloadId(), DownloadManager.STATUS_FAILED);

    assertTrue(listener.successes.isEmpty());
    assertEquals(1, listener.failures.size());
    assertEquals(DownloadManager.STATUS_FAILED, listener.failures.get(0).status);
    // A failure reports an empty path, not null, and leaves nothing at the final name.
    assertEquals("", listener.failures.get(0).localFilePath);
    assertFalse(new File(dir, NAME).exists());
  }

  @Test
  public void completionKeepsTheCallersExtras() throws Exception {
    // This test calls the internal API directly, without the builder or the service.
    OculusFileDownloaderInternal internal = OculusFileDownloaderInternal.getInstance(app,
        (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    // enqueue and getDownloadInfo run on a separate executor thread and are waited for, so they
    // never run on the main looper that the test idles.
    long id = offMain(
        () -> internal.enqueue(config(0), Extras.builder().putString("title", "Movie").build()));
    write(new File(dir, NAME + OculusFileDownloader.DOWNLOADING_FILE_SUFFIX));
    systemCompletes(id, DownloadManager.STATUS_SUCCESSFUL);

    OculusDownloadInfo info = offMain(() -> internal.getDownloadInfo(id));
    // The extras passed to enqueue are still in the stored info after the completion has been
    // handled.
    assertEquals("Movie", info.extras.getString("title", null));
  }

  @Test
  public void fileAlreadyAtItsFinalNameIsNotDownloadedAgain() throws Exception {
    write(new File(dir, NAME));
    downloader(0).download();
    runNextService();

    // A file already at the final name means no request ever reaches the download manager.
    assertEquals(0, downloadManager().getRequestCount());
  }

  @Test
  public void listenerHearsProgressWhileTheDownloadRuns() throws Exception {
    downloader(0).download();
    runNextService();
    long id = onlyDownloadId();

    systemProgress(id, 400, 1000);

    // The last item is read because several may arrive before the poll in systemProgress stops.
    OculusDownloadProgressItem item = listener.progress.get(listener.progress.size() - 1);
    assertEquals(id, item.getDownloadId());
    assertEquals(URI, item.getDownloadURI());
    assertEquals(400, item.getCurrentBytes());
    assertEquals(1000, item.getTotalBytes());
    assertEquals(DownloadManager.STATUS_RUNNING, item.getStatus());
  }

  @Test
  public void stateQueryGivesNotDownloadedDownloadingAndDownloaded() throws Exception {
    OculusFileDownloader.DownloadBuilder builder = downloader(0);
    // Asked before any download is enqueued, the state is NOT_DOWNLOADED.
    builder.getDownloadState();
    runNextService();
    builder.download();
    runNextService();
    long id = onlyDownloadId();
    systemProgress(id, 10, 1000);
    // While the request runs at 10 of 1000 bytes, the state is DOWNLOADING.
    builder.getDownloadState();
    runNextService();
    write(new File(dir, NAME + OculusFileDownloader.DOWNLOADING_FILE_SUFFIX));
    systemCompletes(id, DownloadManager.STATUS_SUCCESSFUL);
    // The completion drops the listener, so the caller registers it again.
    downloader(0).getDownloadState();
    runNextService();

    // Exactly three states arrive, one per query, so neither the download nor its completion
    // reports a state by itself.
    assertEquals(3, listener.states.size());
    assertEquals(OculusDownloadListener.DownloadState.NOT_DOWNLOADED, listener.states.get(0));
    assertEquals(OculusDownloadListener.DownloadState.DOWNLOADING, listener.states.get(1));
    assertEquals(OculusDownloadListener.DownloadState.DOWNLOADED, listener.states.get(2));
  }

  @Test
  public void cancelRemovesTheDownloadAndReportsUserCanceled() throws Exception {
    OculusFileDownloader.DownloadBuilder builder = downloader(0);
    builder.download();
    runNextService();
    long id = onlyDownloadId();

    builder.cancel();
    runNextService();
    // cancel removes the request from the download manager itself, not only from the library's
    // records.
    assertNull(downloadManager().getRequest(id));
    // The system reports the removed download as complete.
    systemCompletes(id, 0);

    assertEquals(1, listener.failures.size());
    OculusDownloadInfo info = listener.failures.get(0);
    // The reason is the library's own user-cancel code rather than a system status, because the
    // request is gone and its status 0 is never set.
    assertEquals(OculusDownloaderErrorCodes.ERROR_USER_CANCELED_DOWNLOAD, info.reason);
    assertEquals(URI, info.downloadUri);
  }

  @Test
  public void deleteRemovesTheFileAndReportsWhetherThereWasOne() throws Exception {
    File file = new File(dir, NAME);
    write(file);
    OculusFileDownloader.DownloadBuilder builder = downloader(0);

    // The first delete finds the file and reports true; the second finds none and reports false,
    // both for the same URI.
    builder.delete();
    runNextService();
    builder.delete();
    runNextService();

    assertFalse(file.exists());
    assertEquals(List.of(URI + " true", URI + " false"), listener.removals);
  }

  @Test
  public void serviceThatCannotStartGivesStartError() {
    // Returning null from startService is the platform's way of saying the service could not be
    // started. getApplicationContext returns the wrapper so that asking for the application
    // context still reaches the refusing startService.
    Context refusing =
        new ContextWrapper(app) {
          @Override
          public Context getApplicationContext() {
            return this;
          }

          @Override
          public ComponentName startService(Intent service) {
            return null;
          }
        };
    // No service is run here: the failure is reported during download(), with id -1 because
    // nothing was enqueued.
    OculusFileDownloader.with(refusing).config(config(0)).listener(listener).download();

    assertEquals(1, listener.failures.size());
    assertEquals(-1L, listener.failures.get(0).downloadId);
    assertEquals(
        OculusDownloaderErrorCodes.ERROR_START_DOWNLOAD_SERVICE, listener.failures.get(0).reason);
  }

  @Test
  public void invalidConfigOrMissingListenerIsRefused() {
    OculusFileDownloader.DownloadConfig noDirectory =
        new OculusFileDownloader.DownloadConfig(URI, NAME, "", null, 0, 0, null, null);
    try {
      OculusFileDownloader.with(app).config(noDirectory);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A state query without a listener is refused, since the state has nobody to go to.
      OculusFileDownloader.with(app).config(config(0)).getDownloadState();
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  // ---------- the caller ------------------------------------------------------------------

  private OculusFileDownloader.DownloadConfig config(int networks) {
    // networks goes straight into the network flags; every test uses the same URI, name and
    // directory, so all tests address the same file.
    return new OculusFileDownloader.DownloadConfig(
        URI, NAME, dir.getPath(), "video/mp4", networks,
        DownloadManager.Request.VISIBILITY_HIDDEN, "Movie", null);
  }

  private OculusFileDownloader.DownloadBuilder downloader(int networks) {
    return OculusFileDownloader.with(app).config(config(networks)).listener(listener);
  }

  /** Runs the download service for the next intent started for it, as the system would. */
  private void runNextService() throws InterruptedException {
    Intent intent = shadowOf(app).getNextStartedService();
    // This fails if the library started any service other than the download service.
    assertEquals(OculusDownloadService.class.getName(), intent.getComponent().getClassName());
    ServiceController<OculusDownloadService> controller =
        Robolectric.buildService(OculusDownloadService.class, intent).create().startCommand(0, 1);
    // The service's own looper is read by reflection and idled, which runs the work queued there
    // for the intent before the service is destroyed.
    Looper serviceLooper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    shadowOf(serviceLooper).idle();
    controller.destroy();
    // Callbacks the service posted to the main thread reach the Recorder before the method
    // returns.
    idleMain();
  }

  // ---------- the system ------------------------------------------------------------------

  private void systemProgress(long id, long bytes, long total) throws InterruptedException {
    ShadowDownloadManager.ShadowRequest request = request(id);
    request.setStatus(DownloadManager.STATUS_RUNNING);
    request.setBytesSoFar(bytes);
    request.setTotalSize(total);
    // The count is taken before notifying, so the loop waits for at least one new item.
    int heard = listener.progress.size();
    app.getContentResolver()
        .notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
    // The reaction to the change notification arrives asynchronously. The loop polls up to 500
    // times at 10 ms, about 5 seconds, and idles the main looper each round so posted callbacks
    // run.
    for (int i = 0; i < 500 && listener.progress.size() == heard; i++) {
      Thread.sleep(10);
      idleMain();
    }
    assertTrue(listener.progress.size() > heard);
  }

  /** Sets the final status (if the download is still there) and broadcasts the completion. */
  private void systemCompletes(long id, int status) throws InterruptedException {
    // After cancel the request no longer exists, so only the broadcast is sent.
    if (downloadManager().getRequest(id) != null) {
      request(id).setStatus(status);
    }
    app.sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(app.getPackageName())
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Idling delivers the broadcast; the service started in response is then run by
    // runNextService.
    idleMain();
    runNextService();
  }

  private ShadowDownloadManager downloadManager() {
    return Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  private ShadowDownloadManager.ShadowRequest request(long id) {
    return shadowOf(downloadManager().getRequest(id));
  }

  private long onlyDownloadId() {
    // Exactly one request must exist, otherwise the id read from the cursor could belong to
    // another download.
    assertEquals(1, downloadManager().getRequestCount());
    // The id is read through a DownloadManager query, the same way the library sees the download.
    Cursor cursor =
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
            .query(new DownloadManager.Query());
    assertTrue(cursor.moveToFirst());
    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
    cursor.close();
    return id;
  }

  private static <T> T offMain(Callable<T> call) throws Exception {
    // A fresh executor per call is shut down afterwards; get() blocks and rethrows failures as
    // ExecutionException.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      return executor.submit(call).get();
    } finally {
      executor.shutdown();
    }
  }

  private static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void write(File file) throws Exception {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[] {1, 2, 3});
    }
  }

  /** Records what the listener hears; callbacks come on the main thread. */
  private static class Recorder implements OculusDownloadListener {
    /**
     * Thread-safe lists let the test read sizes while polling in systemProgress without missing or
     * tearing additions.
     */
    final List<OculusDownloadInfo> successes = new CopyOnWriteArrayList<>();
    final List<OculusDownloadInfo> failures = new CopyOnWriteArrayList<>();
    final List<OculusDownloadProgressItem> progress = new CopyOnWriteArrayList<>();
    final List<DownloadState> states = new CopyOnWriteArrayList<>();
    final List<String> removals = new CopyOnWriteArrayList<>();

    @Override
    public void onDownloadSuccess(OculusDownloadInfo downloadInfo) {
      successes.add(downloadInfo);
    }

    @Override
    public void onDownloadFail(OculusDownloadInfo downloadInfo) {
      failures.add(downloadInfo);
    }

    @Override
    public void onDownloadProgress(OculusDownloadProgressItem downloadProgressItem) {
      progress.add(downloadProgressItem);
    }

    @Override
    public void onDownloadStateQuery(String videoURI, DownloadState downloadState) {
      states.add(downloadState);
    }

    @Override
    public void onDownloadedFileRemove(String videoURI, boolean fileRemoved) {
      // Each removal is stored as "uri true" or "uri false", so one list equality checks the URI,
      // the result and the order.
      removals.add(videoURI + " " + fileRemoved);
    }
  }
}
