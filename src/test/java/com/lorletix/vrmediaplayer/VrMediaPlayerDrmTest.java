package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;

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
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Offline and streaming DRM of a protected DASH movie (two 1 s segments on disk), with keys from
 * the license server stand-in on loopback, through the Widevine MediaDrm shadow.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VrMediaPlayerDrmTest {

  private static final String MOVIE_ID = "movie-1";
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

  private final Controller controller = new Controller();
  private LicenseServer licenseServer;
  private VrMediaPlayer player;
  private String mpdPath;
  private File licenseFile;

  @Before
  public void setUp() throws IOException {
    licenseServer = new LicenseServer(0);
    mpdPath = write("movie.mpd", MPD.getBytes(StandardCharsets.UTF_8)).getPath();
    write("seg-1.m4s", new byte[4096]);
    write("seg-2.m4s", new byte[4096]);
    licenseFile = new File(folder.getRoot(), "movie.license");
    Context context = RuntimeEnvironment.getApplication();
    player = new VrMediaPlayer(context, controller,
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
  }

  @After
  public void tearDown() {
    player.release();
    licenseServer.close();
  }

  @Test
  public void offlineKeyRequestSavesTheLicenseAndReportsSuccess() throws Exception {
    requestOfflineKey(licenseServer.getUrl());

    assertEquals(List.of(MOVIE_ID + " true"), controller.offlineResults);
    assertEquals(1, licenseServer.getKeyRequestCount());
    String saved = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8);
    assertFalse(new JSONObject(saved).getString("keySetId").isEmpty());
    assertEquals(Collections.emptyList(), controller.errors);
  }

  @Test
  public void emptyLicenseResponseReportsFailureAndWritesNoFile() throws Exception {
    HttpServer refusing = emptyLicenseServer();
    try {
      requestOfflineKey("http://127.0.0.1:" + refusing.getAddress().getPort() + "/license");
    } finally {
      refusing.stop(0);
    }

    assertEquals(List.of(MOVIE_ID + " false"), controller.offlineResults);
    assertFalse(licenseFile.exists());
  }

  @Test
  public void playingAgainRestoresTheSavedKeySetInsteadOfRequestingOne() throws Exception {
    requestOfflineKey(licenseServer.getUrl());

    playToEnd(licenseFile.getPath(), licenseServer.getUrl());

    assertEquals(Collections.emptyList(), controller.errors);
    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(1, controller.offlineResults.size());
  }

  @Test
  public void streamingDrmPlaysWithItsKeyFromTheLicenseServer() {
    playToEnd("", licenseServer.getUrl());

    assertEquals(1, licenseServer.getKeyRequestCount());
    assertEquals(Collections.emptyList(), controller.errors);
    assertEquals(Collections.emptyList(), controller.offlineResults);
  }

  @Test
  public void streamingDrmWithARefusedLicenseFails() throws Exception {
    HttpServer refusing = emptyLicenseServer();
    try {
      start("", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/license");
      assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    } finally {
      refusing.stop(0);
    }
  }

  @Test
  public void restoringAKeySetTheDeviceNeverGaveFails() throws Exception {
    Files.write(licenseFile.toPath(),
        "{\"keySetId\":\"Ym9ndXM\"}".getBytes(StandardCharsets.UTF_8));

    start(licenseFile.getPath(), licenseServer.getUrl());

    assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    assertEquals(0, licenseServer.getKeyRequestCount());
    assertEquals(Collections.emptyList(), controller.offlineResults);
  }

  @Test
  public void offlineKeyRequestToAnUnreachableServerIsAnError() {
    String url = licenseServer.getUrl();
    licenseServer.close();

    player.requestOfflineDRMKey(licenseFile.getPath(), MOVIE_ID, mpdPath, url, "DASH", "L3");

    assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    assertEquals(Collections.emptyList(), controller.offlineResults);
    assertFalse(licenseFile.exists());
  }

  private void requestOfflineKey(String proxyUrl) {
    player.requestOfflineDRMKey(licenseFile.getPath(), MOVIE_ID, mpdPath, proxyUrl, "DASH", "L3");
    assertTrue(runUntil(() -> !controller.offlineResults.isEmpty()));
  }

  private void start(String licensePath, String proxyUrl) {
    player.startMovie(mpdPath, "DASH", licensePath, "", proxyUrl, "", true, false, "None", false,
        "", "");
  }

  /** Plays the movie to its end, and a little longer for late DRM events. */
  private void playToEnd(String licensePath, String proxyUrl) {
    start(licensePath, proxyUrl);
    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)
        || !controller.errors.isEmpty()));
    runUntil(() -> false, 20);
  }

  private boolean runUntil(BooleanSupplier done) {
    return runUntil(done, 1000);
  }

  /** Runs the loopers and the clock in 10 ms steps, at most the given number of times. */
  private boolean runUntil(BooleanSupplier done, int steps) {
    for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      Looper playbackLooper = player.getPlaybackLooper();
      if (playbackLooper != null) {
        shadowOf(playbackLooper).idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return done.getAsBoolean();
  }

  private File write(String name, byte[] data) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  /** A license server on loopback that answers every key request with an empty body. */
  private static HttpServer emptyLicenseServer() throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static final class Controller implements VrMediaPlayer.PlayerController {
    final List<Exception> errors = new CopyOnWriteArrayList<>();
    /** "id success" of each offline DRM result. */
    final List<String> offlineResults = new CopyOnWriteArrayList<>();
    final List<Integer> states = new CopyOnWriteArrayList<>();

    @Override public SurfaceTexture prepareNewVideo() {
      return new SurfaceTexture(0);
    }
    @Override public void onStateChanged(boolean playWhenReady, int playbackState) {
      states.add(playbackState);
    }
    @Override public void onError(Exception e) {
      errors.add(e);
    }
    @Override public void onOfflineDRMResult(String id, boolean success) {
      offlineResults.add(id + " " + success);
    }
    @Override public void onVideoSizeChanged(int width, int height) {}
    @Override public long getSeekPositionMsToResume() {
      return 0;
    }
    @Override public boolean AllowResolution(int w, int h) {
      return true;
    }
    @Override public boolean AllowAudioFocus() {
      return false;
    }
    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {}
    @Override public boolean isPlayWhenReady() {
      return true;
    }
    @Override public void onEncryptedMovie(String video) {}
    @Override public void onSeekComplete() {}
  }
}
