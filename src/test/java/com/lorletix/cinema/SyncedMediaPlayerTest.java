/*
 * Drives MainActivity's synced player end to end against movies that TestMovies writes to a
 * temporary folder and serves, checking which tracks and renderers each kind of movie gets, how
 * the position follows clocks passed to updateTimeSyncedPlayback, and what MainActivity logs.
 * Tests advance time only through run or idleFor, which idle every player's playback looper and
 * then move the paused main looper, so player threads and the fake clock move together. Private
 * tracks, renderers and chunk records are read by reflection, and log lines are counted through
 * ShadowLog. tearDown destroys the activity before it closes the server.
 */
package com.lorletix.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.lorletix.vrmediaplayer.TestMovies;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Social synced playback through MainActivity's synced player, on movies served on loopback; the
 * social clock is given by the test. What MainActivity logs is what the VR layer would hear.
 * SyncedMediaPlayerTrack times chunk loads on Robolectric's clock (robolectric.properties
 * instruments it), so a load takes as long as the test moves the clock while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncedMediaPlayerTest {

  /**
   * Gives each test a fresh directory, which setUp fills and the server serves.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * The DASH movie behind /movie.mpd, with video representation "v" at 1280x720 and audio
   * representation "a"; the failure test also edits its mpd() text into broken manifests.
   */
  private final TestMovies.Dash movie = new TestMovies.Dash(120, 8)
      .video("v", "video/mp4", 1280, 720, 1_000_000).audio("a", 64_000);
  private ActivityController<MainActivity> activity;
  private SyncedMediaPlayer synced;
  private TestMovies.Server server;

  @Before
  public void setUp() throws Exception {
    // setup() takes the activity through create, start and resume, so syncedMediaPlayer exists
    // before it is read.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    synced = activity.get().syncedMediaPlayer;
    movie.write(folder.getRoot());
    // Not media, yet enough for the plain-URL cases, which only look at the renderers built for it
    // or use it to supersede other starts.
    TestMovies.write(folder.getRoot(), "movie.mp4", "not parsed");
    server = new TestMovies.Server(folder.getRoot());
  }

  @After
  public void tearDown() {
    activity.destroy();
    server.close();
  }

  @Test
  public void playsDashAsSeparateAudioAndVideoTracksAndHlsAndPlainUrlsAsOneTrack()
      throws Exception {
    startDash();
    MediaCodecTrackRenderer[] video = track("videoPlayer").trackRenderers;
    assertEquals(1, video.length);
    assertTrue(video[0] instanceof MediaCodecVideoTrackRenderer);
    MediaCodecTrackRenderer[] audio = track("audioPlayer").trackRenderers;
    assertEquals(1, audio.length);
    assertTrue(audio[0] instanceof MediaCodecAudioTrackRenderer);
    // Audio and video of a DASH movie run on two separate ExoPlayer instances.
    assertNotSame(track("videoPlayer").player, track("audioPlayer").player);
    // The combined track is created only for HLS and plain URLs.
    assertNull(track("mediaPlayer"));
    assertEquals(1, logged("MainActivity", "onVideoSizeChanged 1280x720"));
    assertSurfaceFromPrepareNewVideo((MediaCodecVideoTrackRenderer) video[0]);

    TestMovies.hls(folder.getRoot(), "1280x720");
    synced.startMovie(server.url("/master.m3u8"), "HLS");
    // The track is checked for null first, so the condition cannot throw while the field is still
    // unset.
    await(() -> track("mediaPlayer") != null && track("mediaPlayer").trackRenderers != null);
    MediaCodecTrackRenderer[] hls = assertOneTrackForAudioAndVideo();
    // Starting HLS leaves the DASH track fields in place but drops their players.
    assertNull(track("videoPlayer").player);
    assertNull(track("audioPlayer").player);

    // There is no wait here: the renderers for a plain URL are read right after startMovie
    // returns, and assertNotSame shows that a new pair replaced the HLS pair.
    synced.startMovie(server.url("/movie.mp4"), "");
    assertNotSame(hls[0], assertOneTrackForAudioAndVideo()[0]);
  }

  @Test
  public void followsTheSocialClockAndCallsPlaybackFinishedAtTheEnd() {
    startDash();
    run(500);

    // The first clock of 0 puts the video 6 s ahead, at 6 000 ms, and marks it as buffering.
    synced.updateTimeSyncedPlayback(false, 0, false);
    assertEquals(6_000, synced.getCurrentPosition());
    assertTrue(synced.isPlaybackBuffering());
    awaitHeld();
    // While the clock runs from 0 to 5 000, the video stays paused at 6 000 ± 20.
    follow(0, 5_000, false);
    assertEquals(6_000, synced.getCurrentPosition(), 20);
    assertTrue(synced.isReSyncing());
    // Once the clock passes 6 000, playback resumes and tracks the clock within 30 ms.
    follow(5_000, 6_500, false);
    assertEquals(6_500, synced.getCurrentPosition(), 30);
    assertFalse(synced.isPlaybackBuffering());

    // A jump from 6 500 to 6 800 gives the target 6 800 + 1 000 = 7 800.
    synced.updateTimeSyncedPlayback(false, 6_800, false);
    assertEquals(7_800, synced.getBufferingStartPosition());
    awaitHeld();
    follow(6_800, 8_000, false);
    // With paused set, the position stays at 8 000 while the clock moves on to 9 000.
    follow(8_000, 9_000, true);
    assertFalse(synced.isPlaying());
    assertEquals(8_000, synced.getCurrentPosition(), 30);

    assertEquals(0, logged("MainActivity", "PlaybackFinished"));
    // A clock just past the movie's end makes MainActivity log PlaybackFinished.
    synced.updateTimeSyncedPlayback(false, 120_001, false);
    assertTrue(logged("MainActivity", "PlaybackFinished") > 0);
    assertTrue(synced.isPlaybackFinished());
  }

  @Test
  public void chunkLoadsOfTheDashVideoSetTheStreamingSpeedAndTheSeekOffset() throws Exception {
    startDash();
    run(500);
    synced.updateTimeSyncedPlayback(false, 0, false);
    // Held 6 s ahead, the video loads up to 30 s past that; then its loads measured so far fall
    // out of the 10 s window.
    await(() -> track("videoPlayer").player.getBufferedPosition() == 40_000);
    // The clock moves 10 s in one step, not in run's 10 ms steps.
    idleFor(10_000);

    // A scrub past the buffer loads 8 s of video, which takes 4 s.
    server.hold("/v/");
    // Only requests made after the scrub count, so awaitPath starts its search at this index.
    int requests = server.requests.size();
    synced.updateTimeSyncedPlayback(false, 50_000, false);
    String segment = awaitPath(server.requests, requests, "/v/");
    // Lets the main looper take in the start of the load while the fake clock is still at its
    // current time.
    shadowOf(Looper.getMainLooper()).idle();
    // The held request spans 4 s of fake time, so the measured load takes 4 s.
    idleFor(4_000);
    int served = server.served.size();
    server.release();
    // Holding /v/ again stops later segments from loading and adding further measurements.
    server.hold("/v/");
    awaitPath(server.served, served, segment);
    // The end of the load comes from the loader thread; it is taken in before the clock moves.
    long startMs = (Integer.parseInt(segment.substring(3, segment.indexOf('.'))) - 1) * 8_000L;
    // Polls for up to 500 sleeps of 10 ms of real time, idling the main looper without moving the
    // fake clock, so the recorded load still lasts 4 s.
    for (int i = 0; i < 500 && !videoLoadEnded(startMs); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(videoLoadEnded(startMs));
    run(200);

    // After 8 s was loaded in 4 s, a scrub to 100 000 seeks to 105 000, which is 5 s ahead.
    synced.updateTimeSyncedPlayback(false, 100_000, false);
    assertEquals(105_000, synced.getBufferingStartPosition());
    // The debug text is read after a second, identical update; it must show the 105 target, a
    // speed of 2.00 and representation v.
    synced.updateTimeSyncedPlayback(false, 100_000, false);
    assertTrue(synced.getVideoDebugText(),
        synced.getVideoDebugText().matches("Video : \\[105__.*__2\\.00___v_+"));
  }

  @Test
  public void mutesAndSetsTheVolumeOfTheAudioTrackAndReportsBuffering() {
    // Muted before the renderers exist.
    synced.setMute(true);
    startDash();
    run(500);
    MediaCodecTrackRenderer audio = track("audioPlayer").trackRenderers[0];
    // With mute set before startDash, the renderers are created at volume 0.
    assertEquals(0f, volume(audio), 0f);
    // While muted, the new volume is stored but not applied, so the audio stays at 0 until
    // setMute(false).
    synced.setVolume(0.5f);
    run(20);
    assertEquals(0f, volume(audio), 0f);
    synced.setMute(false);
    run(20);
    assertEquals(0.5f, volume(audio), 0f);
    assertEquals(0.5f, synced.getVolume(), 0f);

    // Waits until more than 10 s is buffered, so the jump to 10 000 lands inside the buffer.
    await(() -> track("videoPlayer").player.getBufferedPosition() > 10_000);
    synced.updateTimeSyncedPlayback(false, 10_000, false);
    assertEquals(11_000, synced.getBufferingStartPosition());
    awaitHeld();
    follow(10_000, 10_500, false);
    assertTrue(synced.getBufferingEndPosition() > 11_000);
    // Halfway from the clock 10 000 to the target 11 000 gives 50; at 11 000 it reads 100.
    assertEquals(50, synced.getBufferingPercent());
    follow(10_500, 11_000, false);
    assertEquals(100, synced.getBufferingPercent());
  }

  @Test
  public void failedRendererBuildsCallPlaybackFailedUnlessSuperseded() throws Exception {
    // A missing manifest logs PlaybackFailed once and sets both the error flag and the finished
    // flag.
    synced.startMovie(server.url("/missing.mpd"), "DASH");
    await(() -> logged("MainActivity", "PlaybackFailed") == 1);
    assertTrue(synced.hadPlaybackError());
    assertTrue(synced.isPlaybackFinished());
    String mpd = movie.mpd();
    // With every AdaptationSet removed, the manifest has no tracks, which gives the second
    // failure.
    TestMovies.write(folder.getRoot(), "empty.mpd",
        mpd.replaceAll("<AdaptationSet.*</AdaptationSet>", ""));
    synced.startMovie(server.url("/empty.mpd"), "DASH");
    await(() -> logged("MainActivity", "PlaybackFailed") == 2);
    // A manifest with video only gives the third failure, so a DASH start needs both audio and
    // video.
    TestMovies.write(folder.getRoot(), "video.mpd",
        mpd.replaceAll("<AdaptationSet mimeType=\"audio.*</AdaptationSet>", ""));
    synced.startMovie(server.url("/video.mpd"), "DASH");
    await(() -> logged("MainActivity", "PlaybackFailed") == 3);

    // Builds overtaken by a new start: a failure (start 4) and renderers (start 6).
    synced.startMovie(server.url("/missing.mpd"), "DASH");
    synced.startMovie(server.url("/movie.mp4"), "");
    synced.startMovie(server.url("/movie.mpd"), "DASH");
    synced.startMovie(server.url("/movie.mp4"), "");
    // Start numbers are counted from the first startMovie of this test, so callbackId 6 is the
    // DASH start that was overtaken.
    await(() -> logged("SyncedMediaPlayer", "Exception : ") == 3
        && logged("SyncedMediaPlayer", "onRenderers callbackId = 6") == 1);
    // Overtaken builds still log in SyncedMediaPlayer, but they add no PlaybackFailed and leave
    // the error flag clear.
    assertEquals(3, logged("MainActivity", "PlaybackFailed"));
    assertFalse(synced.hadPlaybackError());
    // The renderers of the overtaken DASH start are never attached.
    assertNull(track("videoPlayer").player);

    // A plain URL that is missing fails when the player opens it.
    synced.startMovie(server.url("/missing.mp4"), "");
    // This failure is seen only through hadPlaybackError; the count of PlaybackFailed lines is not
    // checked.
    await(() -> synced.hadPlaybackError());
  }

  private void startDash() {
    synced.startMovie(server.url("/movie.mpd"), "DASH");
    // Null checks come first because the tracks and players appear only after the asynchronous
    // renderer build.
    await(() -> track("videoPlayer") != null && track("videoPlayer").player != null
        && track("videoPlayer").player.getPlaybackState() == ExoPlayer.STATE_READY
        && track("audioPlayer").player.getPlaybackState() == ExoPlayer.STATE_READY);
  }

  /** Runs the players until the video holds at its seek target. */
  private void awaitHeld() {
    // Captured once, so the condition keeps checking the player that is holding.
    ExoPlayer player = track("videoPlayer").player;
    await(() -> player.getPlaybackState() == ExoPlayer.STATE_READY && !player.getPlayWhenReady());
  }

  /** The combined track has one player for an audio and a video renderer, with the surface. */
  private MediaCodecTrackRenderer[] assertOneTrackForAudioAndVideo() {
    MediaCodecTrackRenderer[] renderers = track("mediaPlayer").trackRenderers;
    assertEquals(2, renderers.length);
    assertTrue(renderers[0] instanceof MediaCodecAudioTrackRenderer);
    assertTrue(renderers[1] instanceof MediaCodecVideoTrackRenderer);
    // Lets the surface reach the video renderer before reflection reads it.
    run(20);
    assertSurfaceFromPrepareNewVideo((MediaCodecVideoTrackRenderer) renderers[1]);
    return renderers;
  }

  /** The renderer got a surface on the SurfaceTexture of MainActivity.prepareNewVideo(). */
  private static void assertSurfaceFromPrepareNewVideo(MediaCodecVideoTrackRenderer renderer) {
    Surface surface = ReflectionHelpers.getField(renderer, "surface");
    assertTrue(shadowOf(surface).getSurfaceTexture() != null);
  }

  private static float volume(MediaCodecTrackRenderer audio) {
    return ReflectionHelpers.getField(ReflectionHelpers.getField(audio, "audioTrack"), "volume");
  }

  /** Whether the video track took in the end of a load of the chunk starting at startMs. */
  private boolean videoLoadEnded(long startMs) {
    // A loadEndTimeMs of 0 means the load of that chunk has not yet ended.
    List<SyncedMediaPlayerTrack.MediaChunkInfo> chunks =
        ReflectionHelpers.getField(track("videoPlayer"), "mediaChunkArray");
    return chunks.stream().anyMatch(c -> c.mediaStartTimeMs == startMs && c.loadEndTimeMs != 0);
  }

  private SyncedMediaPlayerTrack track(String name) {
    // Reads the private field by name; the result is null when that track was never created.
    return ReflectionHelpers.getField(synced, name);
  }

  /** How many lines the tag logged that start with the text. */
  private static long logged(String tag, String text) {
    // Uses a prefix match, so lines with extra text after the prefix are counted too.
    return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(text)).count();
  }

  /** Updates the synced player with the clock from fromMs, in 10 ms steps, to toMs. */
  private void follow(int fromMs, int toMs, boolean paused) {
    // Both the social clock and the fake clock advance 10 ms per step; the last update lands
    // exactly on toMs even when the span is not a multiple of 10.
    for (int clock = fromMs; clock < toMs; clock += 10) {
      synced.updateTimeSyncedPlayback(false, clock, paused);
      run(10);
    }
    synced.updateTimeSyncedPlayback(false, toMs, paused);
  }

  /** Runs the players until the condition holds (at most 3000 steps of 10 ms). */
  private void await(BooleanSupplier condition) {
    // Allows at most 30 s of fake time; the final assertTrue fails the test if the condition never
    // held.
    for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
      run(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Waits, running the main looper with the fake clock still, for a path in paths at or after
   * index from that starts with the prefix; returns it.
   */
  private static String awaitPath(List<String> paths, int from, String prefix)
      throws InterruptedException {
    // Waits about 5 s of real time in all; idle() runs only tasks already due, so the fake clock
    // stays still.
    for (int i = 0; i < 500; i++) {
      for (int at = from; at < paths.size(); at++) {
        if (paths.get(at).startsWith(prefix)) {
          return paths.get(at);
        }
      }
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    throw new AssertionError("Nothing for " + prefix + " in " + paths);
  }

  /** Moves the fake clock in one step and lets the players' threads do their due work. */
  private void idleFor(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    idlePlayers();
  }

  private void run(int ms) {
    for (int t = 0; t < ms; t += 10) {
      try {
        // The short real sleep gives the loader threads time to run between steps.
        Thread.sleep(1);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      // Player loopers go first, so their posted results reach the main looper before its clock
      // moves.
      idlePlayers();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private void idlePlayers() {
    // Any of these tracks may be null or lack a player, depending on the kind of movie.
    for (String name : new String[] {"audioPlayer", "videoPlayer", "mediaPlayer"}) {
      SyncedMediaPlayerTrack track = track(name);
      ExoPlayer player = track != null ? track.player : null;
      if (player != null) {
        shadowOf(player.getPlaybackLooper()).idle();
      }
    }
  }
}
