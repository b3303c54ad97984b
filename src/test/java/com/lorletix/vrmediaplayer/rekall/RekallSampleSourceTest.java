/*
 * Plays a three-segment DASH movie with Rekall on. TestMovies.Server serves the folder over HTTP,
 * and a RekallServer serves the same folder on the port given to setRekallBaseURI. Analytics adds
 * up the bytes from every bandwidth sample in bytesReported. The tests check that only the
 * manifest and the initialization data went over HTTP, that every byte was counted, and that a
 * segment the Rekall server lacks becomes a player error rather than an end of playback.
 */
package com.lorletix.vrmediaplayer.rekall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.lorletix.rekall.server.RekallServer;
import com.lorletix.vrmediaplayer.TestMovies;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * A DASH movie played with Rekall on: the manifest and the initialization data come over HTTP,
 * the three 1 s segments from the Rekall server.
 */
@RunWith(RobolectricTestRunner.class)
public class RekallSampleSourceTest {

  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private final TestMovies.Controller controller = new TestMovies.Controller();
  private final AtomicLong bytesReported = new AtomicLong();
  private TestMovies.Server http;
  private RekallServer rekall;
  private VrMediaPlayer player;

  @Before
  public void setUp() throws IOException {
    // PT3S in 1 s segments gives segments 1 to 3, plus one initialization file per representation.
    TestMovies.write(folder.getRoot(), "movie.mpd", "<?xml version=\"1.0\"?><MPD"
        + " xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
        + " mediaPresentationDuration=\"PT3S\"><Period><AdaptationSet mimeType=\"video/mp4\">"
        + "<SegmentTemplate initialization=\"$RepresentationID$/init.mp4\""
        + " media=\"$RepresentationID$/$Number$.m4s\" duration=\"1\" timescale=\"1\"/>"
        + "<Representation id=\"v1\" width=\"640\" height=\"360\" bandwidth=\"100000\"/>"
        + "</AdaptationSet></Period></MPD>");
    new File(folder.getRoot(), "v1").mkdir();
    Files.write(new File(folder.getRoot(), "v1/init.mp4").toPath(), new byte[100]);
    for (int n = 1; n <= 3; n++) {
      // Segment n holds 1000 × n bytes, so the three sizes differ and each shows up in the byte
      // total.
      Files.write(new File(folder.getRoot(), "v1/" + n + ".m4s").toPath(), new byte[1000 * n]);
    }
    http = new TestMovies.Server(folder.getRoot());
    rekall = new RekallServer(folder.getRoot(), 0);
    Context context = RuntimeEnvironment.getApplication();
    player = new VrMediaPlayer(context, controller,
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    player.setPlayerAnalytics(new Analytics());
    // The rekall scheme and the server's own port direct segment loads to the Rekall server.
    player.setRekallBaseURI(Uri.parse("rekall://127.0.0.1:" + rekall.getPort()));
  }

  @After
  public void tearDown() throws IOException {
    player.release();
    rekall.close();
    http.close();
  }

  @Test
  public void theVideoRendererReadsTheSegmentsTheRekallServerSent() {
    // Turns Rekall on for every movie the player starts, while "DASH" stays the streaming type.
    player.setRekallActive(true);
    play("DASH");

    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)));
    // The last GOP starts at 2 s, so the renderer ends no sooner.
    assertTrue(player.getCurrentPosition() >= 2000);
    assertEquals(List.of(), controller.errors);
    assertEquals(List.of("640x360"), controller.sizes);
    // Only these two paths went over HTTP, so no segment was fetched that way.
    assertEquals(List.of("/movie.mpd", "/v1/init.mp4"), http.requests);
    // 100 + 1000 + 2000 + 3000 = 6100: the initialization file and each segment counted exactly
    // once.
    assertEquals(100 + 1000 + 2000 + 3000, bytesReported.get());
  }

  @Test
  public void aSegmentTheRekallServerLacksIsAPlayerError() {
    // Segment 2 is gone from the folder the Rekall server serves.
    new File(folder.getRoot(), "v1/2.m4s").delete();
    // The streaming type Rekall turns Rekall on for this movie alone.
    play("Rekall");

    assertTrue(runUntil(() -> !controller.errors.isEmpty()));
    // The cause is also the assertion message, so a failure shows what error came instead.
    assertTrue(String.valueOf(controller.errors.get(0).getCause()),
        controller.errors.get(0).getCause().getMessage().contains("No content"));
    assertFalse(controller.states.contains(VrMediaPlayer.STATE_ENDED));
  }

  private void play(String streamingType) {
    player.startMovie(http.url("/movie.mpd"), streamingType, "", "", "", "", false, false, "None", false,
        "movie-1", "");
  }

  /** Plays at most 2000 steps of 10 ms. */
  private boolean runUntil(BooleanSupplier done) {
    // The condition is checked only between batches of TestMovies.run, so a run may go up to one
    // batch past the point where it became true.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      TestMovies.run(player, 100);
    }
    return done.getAsBoolean();
  }

  /**
   * Only onBandwidthSample has an effect, adding each sample's totalBytes. The total is kept in an
   * AtomicLong that the test reads after playback.
   */
  private final class Analytics implements VrMediaPlayer.PlayerAnalytics {
    @Override public void onBandwidthSample(long elapsedTimeUs, long totalBytes, long bps) {
      bytesReported.addAndGet(totalBytes);
    }
    @Override public void onStateChanged(boolean playWhenReady, int playbackState) {}
    @Override public void onVideoSizeChanged(int width, int height) {}
    @Override public void onDroppedFrames(long elapsedTimeUs, long framesDropped) {}
    @Override public void onSeek(long positionMs) {}
    @Override public void onStartMovie(VideoInfo videoInfo) {}
    @Override public void onDataSourceChanged(String dataSource) {}
    @Override public void onError(Throwable throwable) {}
    @Override public void onSoftError(Throwable throwable) {}
    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onRelease() {}
  }
}
