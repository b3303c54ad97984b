/*
 * Drives VrMediaPlayer through offline key requests and DRM playback of a two-segment DASH movie
 * kept in a temporary folder, then checks what reached the TestMovies.Controller and how many key
 * requests the LicenseServer counted. Each test starts with setUp, which starts the LicenseServer,
 * writes the manifest and the segments, names the license file and builds the player. tearDown
 * releases the player and then closes the server. Because the looper is paused, nothing happens
 * until runUntil steps the player, so every asynchronous outcome is awaited by polling a
 * condition. emptyLicenseServer builds servers that answer with a bare status, for the failure
 * tests.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.sun.net.httpserver.HttpServer;

import licenseserver.LicenseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Offline and streaming DRM of a protected DASH movie (two 1 s segments on disk), with keys from
 * the license server stand-in on loopback, through the Widevine MediaDrm shadow.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VrMediaPlayerDrmTest {

  private static final String MOVIE_ID = "movie-1";
  /**
   * A static 2 s presentation whose segment template has duration 1 and timescale 1, so it names
   * exactly seg-1.m4s and seg-2.m4s beside the manifest. These are the two files setUp writes. The
   * ContentProtection element carries the pssh the DRM session starts from.
   */
  private static final String MPD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
      + " type=\"static\" mediaPresentationDuration=\"PT2S\">\n"
      + " <Period>\n"
      + "  <AdaptationSet mimeType=\"video/mp4\">\n"
      + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">\n"
      + "    <cenc:pssh>cHNzaC1tb3ZpZS0x</cenc:pssh>\n"
      + "   </ContentProtection>\n"
      + "   <SegmentTemplate media=\"seg-$Number$.m4s\" duration=\"1\" timescale=\"1\"/>\n"
      + "   <Representation id=\"v1\" width=\"640\" height=\"360\" bandwidth=\"500000\"/>\n"
      + "  </AdaptationSet>\n"
      + " </Period>\n"
      + "</MPD>\n";

  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Collects offline results as "<movie id> <true|false>" strings, player errors and playback
   * states. Every test asserts on these lists.
   */
  private final TestMovies.Controller controller = new TestMovies.Controller();
  private LicenseServer licenseServer;
  private VrMediaPlayer player;
  private String mpdPath;
  private File licenseFile;

  @Before
  public void setUp() throws IOException {
    licenseServer = new LicenseServer(0);
    mpdPath = TestMovies.write(folder.getRoot(), "movie.mpd", MPD).getPath();
    for (int n = 1; n <= 2; n++) {
      // Each segment is 4096 zero bytes. Its name must match the template's seg-$Number$.m4s or
      // playback cannot load it.
      Files.write(new File(folder.getRoot(), "seg-" + n + ".m4s").toPath(), new byte[4096]);
    }
    // Only a path: the file is never created here, so its existence afterwards shows whether a key
    // request saved a license.
    licenseFile = new File(folder.getRoot(), "movie.license");
    Context context = RuntimeEnvironment.getApplication();
    player = new VrMediaPlayer(context, controller,
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
  }

  @After
  public void tearDown() {
    player.release();
    // This also runs after offlineKeyRequestToAnUnreachableServerReportsFailure has already closed
    // the server itself, so that test closes it twice.
    licenseServer.close();
  }

  @Test
  public void offlineKeyRequestSavesTheLicenseAndReportsSuccess() throws Exception {
    requestOfflineKey(licenseServer.getUrl());

    assertEquals(List.of(MOVIE_ID + " true"), controller.offlineResults);
    assertEquals(1, licenseServer.getKeyRequestCount());
    String saved = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8);
    // The saved license is JSON, and a non-empty keySetId is what a later playback restores from.
    assertFalse(new JSONObject(saved).getString("keySetId").isEmpty());
    assertEquals(Collections.emptyList(), controller.errors);
  }

  @Test
  public void emptyLicenseResponseReportsFailureAndWritesNoFile() throws Exception {
    // A 200 response with no body, so the license exchange "succeeds" at the HTTP level but yields
    // zero bytes of license.
    HttpServer refusing = emptyLicenseServer(200);
    try {
      requestOfflineKey("http://127.0.0.1:" + refusing.getAddress().getPort() + "/license");
    } finally {
      // Stopped in finally so the server shuts down even when the wait in requestOfflineKey fails
      // its assertion.
      refusing.stop(0);
    }

    assertEquals(List.of(MOVIE_ID + " false"), controller.offlineResults);
    assertFalse(licenseFile.exists());
  }

  @Test
  public void playingAgainRestoresTheSavedKeySetInsteadOfRequestingOne() throws Exception {
    requestOfflineKey(licenseServer.getUrl());

    // Plays with the saved license path. The key request count staying at 1 afterwards shows the
    // key set was restored rather than fetched again.
    playToEnd(licenseFile.getPath(), licenseServer.getUrl());

    assertEquals(Collections.emptyList(), controller.errors);
    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(1, controller.offlineResults.size());
  }

  @Test
  public void streamingDrmPlaysWithItsKeyFromTheLicenseServer() {
    // An empty license path makes playback fetch its key while streaming. That gives one key
    // request and no offline result.
    playToEnd("", licenseServer.getUrl());

    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(Collections.emptyList(), controller.errors);
    assertEquals(Collections.emptyList(), controller.offlineResults);
  }

  @Test
  public void streamingDrmWithARefusedLicenseFails() throws Exception {
    HttpServer refusing = emptyLicenseServer(200);
    try {
      start("", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/license");
      assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    } finally {
      refusing.stop(0);
    }
  }

  @Test
  public void restoringAKeySetTheDeviceNeverGaveFails() throws Exception {
    // A keySetId the DRM shadow never issued. Restoring it must fail before any key request, so
    // the count stays 0.
    Files.write(licenseFile.toPath(),
        "{\"keySetId\":\"Ym9ndXM\"}".getBytes(StandardCharsets.UTF_8));

    start(licenseFile.getPath(), licenseServer.getUrl());

    assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    assertEquals(0, licenseServer.getKeyRequestCount());
    assertEquals(Collections.emptyList(), controller.offlineResults);
  }

  @Test
  public void offlineKeyRequestToAnUnreachableServerReportsFailure() {
    String url = licenseServer.getUrl();
    // Closing before the request leaves the URL pointing at a port nothing answers on.
    licenseServer.close();

    requestOfflineKey(url);

    assertEquals(List.of(MOVIE_ID + " false"), controller.offlineResults);
    assertFalse(licenseFile.exists());
  }

  @Test
  public void failedOfflineKeyRequestReportsFailureAndLeavesAnotherSavedLicenseToRestore()
      throws Exception {
    requestOfflineKey(licenseServer.getUrl());
    File otherLicense = new File(folder.getRoot(), "other.license");
    // A 500 status with no body, for the second request only.
    HttpServer failing = emptyLicenseServer(500);
    try {
      player.requestOfflineDRMKey(otherLicense.getPath(), "movie-2", mpdPath,
          "http://127.0.0.1:" + failing.getAddress().getPort() + "/license", "DASH", "L3");
      // Waits for both results: the earlier "movie-1 true" and this request's outcome.
      assertTrue(runUntil(() -> controller.offlineResults.size() == 2));
    } finally {
      failing.stop(0);
    }

    // The first saved license must still restore after a later request failed.
    playToEnd(licenseFile.getPath(), licenseServer.getUrl());

    assertEquals(List.of(MOVIE_ID + " true", "movie-2 false"), controller.offlineResults);
    assertFalse(otherLicense.exists());
    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(Collections.emptyList(), controller.errors);
  }

  @Test
  public void offlineKeyRequestWhoseMovieFailsLeavesTheSavedLicenseToRestore() throws Exception {
    requestOfflineKey(licenseServer.getUrl());
    // The manifest path does not exist. This failure is reported through errors, not as an offline
    // result, so offlineResults keeps only the first entry.
    player.requestOfflineDRMKey(new File(folder.getRoot(), "other.license").getPath(), "movie-2",
        new File(folder.getRoot(), "missing.mpd").getPath(), licenseServer.getUrl(), "DASH", "L3");
    assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    // Cleared so the assertion after playToEnd sees only errors from that playback.
    controller.errors.clear();

    playToEnd(licenseFile.getPath(), licenseServer.getUrl());

    assertEquals(Collections.emptyList(), controller.errors);
    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(List.of(MOVIE_ID + " true"), controller.offlineResults);
  }

  private void requestOfflineKey(String proxyUrl) {
    player.requestOfflineDRMKey(licenseFile.getPath(), MOVIE_ID, mpdPath, proxyUrl, "DASH", "L3");
    // Waits for the first offline result only. Callers that expect a second one wait for it
    // themselves.
    assertTrue(runUntil(() -> !controller.offlineResults.isEmpty()));
  }

  private void start(String licensePath, String proxyUrl) {
    // Passes the manifest, "DASH", the license path and the proxy URL. An empty license path means
    // streaming DRM.
    player.startMovie(mpdPath, "DASH", licensePath, "", proxyUrl, "", true, false, "None", false,
        "", "");
  }

  /** Plays the movie to its end, and a little longer for late DRM events. */
  private void playToEnd(String licensePath, String proxyUrl) {
    start(licensePath, proxyUrl);
    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)
        || !controller.errors.isEmpty()));
    // The condition is never true, so this always runs all 20 steps, and its result is ignored.
    runUntil(() -> false, 20);
  }

  private boolean runUntil(BooleanSupplier done) {
    // Caps the wait at 1000 steps.
    return runUntil(done, 1000);
  }

  /** Runs the loopers and the clock in 10 ms steps, at most the given number of times. */
  private boolean runUntil(BooleanSupplier done, int steps) {
    // The condition is checked before each step, so one already true costs no steps.
    for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
      TestMovies.step(player, 5);
    }
    // Re-checked after the loop so the caller's assertTrue fails when the step cap runs out.
    return done.getAsBoolean();
  }

  /** A license server on loopback that answers every key request with the status, no body. */
  private static HttpServer emptyLicenseServer(int status) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", exchange -> {
      // A length of -1 tells HttpServer that no response body follows.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }
}
