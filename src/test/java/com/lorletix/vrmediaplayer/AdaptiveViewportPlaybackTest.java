/*
 * Plays a generated DASH movie with the adaptive viewport on and checks, through the changes the
 * Viewport controller records, three things. It checks which representation the player picks for a
 * predicted head orientation, that turning the head reloads buffered segments in the format now
 * faced, and that stopping logs a single analytics event with the expected figures. Each test
 * writes its movie to a temporary folder through play, then drives the paused loopers and the fake
 * clock with runUntil. setUp and tearDown give every test its own player and release it
 * afterwards.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lorletix.cinema.AnalyticsLog;
import com.lorletix.vrmediaplayer.analytics.FacebookAdaptiveViewportAnalytics;
import com.lorletix.vrmediaplayer.analytics.QualityScoreHelper;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A 360 DASH movie on disk played with the adaptive viewport (DASH_Over_TCP): eight 1 s segments
 * in representations whose ids carry the yaw and pitch they face.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdaptiveViewportPlaybackTest {

  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private final TestMovies.Controller controller = new TestMovies.Controller();
  private final Viewport viewport = new Viewport();
  private VrMediaPlayer player;

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    player = new VrMediaPlayer(context, controller,
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    player.setAdaptiveViewportController(viewport);
  }

  @After
  public void tearDown() {
    player.release();
  }

  @Test
  public void playsTheFormatFacingThePredictedHeadOrientation() throws IOException {
    // Looking 90 degrees to the side (the controller's yaw is the negated format yaw).
    viewport.yaw = (float) -Math.PI / 2;
    play("y0_p0_w1920", "y90_p0_w1920", "y180_p0_w1920");

    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)));
    assertEquals(List.of(), controller.errors);
    // Only one change is reported: the format facing 90 degrees is picked first and never
    // replaced. The expected text casts to float so that its printed digits match the player's.
    assertEquals(List.of("oriented " + (float) -Math.toRadians(90) + " 0.0"), viewport.changes);
  }

  @Test
  public void aFormatIdWithoutAnglesIsReportedAsTheDefaultViewport() throws IOException {
    play("plain");

    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)));
    // An id the player can't read angles from yields a "default" change with yaw and pitch zero.
    assertEquals(List.of("default 0.0 0.0"), viewport.changes);
  }

  @Test
  public void turningTheHeadReplacesQueuedChunksWithTheFormatFacingIt() throws IOException {
    Loads loads = new Loads();
    player.setVideoChunkSourceListener(loads);
    play("y0_p0_w1920", "y180_p0_w1920");
    // A request for the segment starting at 3000 ms shows the player has buffered ahead in the
    // forward-facing format before the head turns.
    assertTrue(runUntil(() -> loads.started.contains("y0_p0_w1920@3000")));

    viewport.yaw = (float) -Math.PI;
    assertTrue(runUntil(() -> controller.states.contains(VrMediaPlayer.STATE_ENDED)));

    // Segment 4 (3-4 s) was loaded facing ahead, then again facing behind, and played so.
    assertTrue(loads.started.contains("y180_p0_w1920@3000"));
    // The first change prints -0.0 because the y0 format's yaw of zero is reported negated, and
    // negating a float zero gives negative zero.
    assertEquals(List.of("oriented -0.0 0.0", "oriented " + (float) -Math.PI + " 0.0"),
        viewport.changes);
  }

  @Test
  public void stoppingTheMovieLogsOneAdaptiveViewportAnalyticsEvent() throws Exception {
    player.setAdaptiveViewportAnalytics(new FacebookAdaptiveViewportAnalytics(player, "cinema"));
    // The only format faces ahead while the head looks 90 degrees to the side.
    viewport.yaw = (float) -Math.PI / 2;
    play("y0_p0_w1920");
    // The first buffering ends with READY, which the analytics report as the initial buffering.
    assertTrue(runUntil(() -> !viewport.changes.isEmpty()
        && controller.states.contains(VrMediaPlayer.STATE_READY)));
    player.stopMovie();
    player.release();

    List<JSONObject> events = new ArrayList<>();
    for (JSONObject event : AnalyticsLog.events()) {
      if (event.getString("name").equals("adaptive_viewport_analytics")) {
        events.add(event);
      }
    }
    assertEquals(1, events.size());
    JSONObject extras = events.get(0).getJSONObject("extras");
    assertEquals("OFFSET_CUBEMAP_23", extras.getString("projection"));
    assertEquals(1, extras.getInt("format_changes"));
    assertEquals(1, extras.getInt("format_download_changes"));
    assertTrue(extras.has("initial_buffering_ms"));
    // The first segment's frame, released at once.
    assertEquals(1, extras.getInt("distance_count"));
    // 90 is the angle in degrees between the only format, which faces ahead, and the head looking
    // to the side.
    assertEquals(90, extras.getInt("distance_p50"));
    // The p95 bitrate is the declared bandwidth of 1,000,000 of the one representation played.
    assertEquals(1000000, extras.getInt("bitrate_p95"));
    // 1920x960 pixels seen at 90 degrees from an offset cubemap's viewport.
    assertEquals((long) Math.sqrt(1920 * 960 * QualityScoreHelper.getScore(
        QualityScoreHelper.Projection.OFFSET_Z07_CUBEMAP, 90, 0)),
        extras.getLong("effective_resolution_p50"));
  }

  private void play(String... representationIds) throws IOException {
    TestMovies.Dash movie = new TestMovies.Dash(8);
    for (String id : representationIds) {
      // Every representation has the same size and bandwidth, so only the angles in its id tell
      // them apart.
      movie.video(id, "video/mp4", 1920, 960, 1_000_000);
    }
    player.startMovie(movie.write(folder.getRoot()).getPath(), "DASH", "", "", "", "", false,
        false, "DASH_Over_TCP", true, "movie-1", "");
  }

  /** Runs the loopers and the clock in 10 ms steps (see {@link TestMovies#step}), at most 2000. */
  private boolean runUntil(BooleanSupplier done) {
    // 2000 steps of 10 ms cap the wait at 20 s of fake clock, and each step also sleeps 2 ms of
    // real time for the player's threads.
    for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
      TestMovies.step(player, 2);
    }
    // Checked again after the loop, so a timeout returns false and the caller's assertTrue fails
    // instead of hanging.
    return done.getAsBoolean();
  }

  /** Records "formatId@startMs" of each media chunk load started. */
  private static final class Loads implements VrMediaPlayer.ChunkSourceListener {
    /**
     * Copy-on-write because the player reports loads from its own threads while the test thread
     * reads the list.
     */
    final List<String> started = new CopyOnWriteArrayList<>();

    @Override public void onLoadStarted(int sourceId, String formatId, int trigger,
        boolean isInit, int mediaStartTimeMs, int mediaEndTimeMs, long totalBytes) {
      started.add(formatId + "@" + mediaStartTimeMs);
    }
    @Override public void onLoadCompleted(int sourceId, int mediaStartTimeMs,
        int mediaEndTimeMs, long bytesLoaded) {}
    @Override public void onDownstreamDiscarded(int sourceId, int stage, int durationMs,
        long totalDurationMs, long totalBytes) {}
    @Override public void onDownstreamFormatChanged(int sourceId, String formatId, int trigger,
        int bufferMs) {}
  }

  /** Predicts a fixed head orientation and records each viewport change. */
  private static final class Viewport implements VrMediaPlayer.AdaptiveViewportController {
    /**
     * Volatile because the test changes the orientation mid-playback while the player's threads
     * read it.
     */
    volatile float yaw;
    volatile float pitch;
    final List<String> changes = new CopyOnWriteArrayList<>();

    @Override public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
      // Each call hands back a fresh array whose third element stays zero.
      return new float[] {yaw, pitch, 0};
    }
    @Override public void onViewportChange(String type, float yaw, float pitch, long timeNs) {
      changes.add(type + " " + yaw + " " + pitch);
    }
  }
}
