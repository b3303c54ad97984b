/*
 * Each test starts MainActivity through Robolectric with an intent and takes its vrMediaPlayer. It
 * may start more movies on that player, and it drives the player with TestMovies.run until an
 * expected line shows up in MainActivity's log. mark records how far the log has been consumed, so
 * waiting for a line that repeats, such as a second end, needs a new occurrence. Analytics are
 * checked through AnalyticsLog, and errors are expected to come after the player's release.
 * tearDown destroys the activity and closes any server.
 */
package com.lorletix.cinema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorletix.rekall.server.RekallServer;
import com.lorletix.vrmediaplayer.TestMovies;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Movies played through MainActivity, started from the manifest as the launcher starts it, and
 * the player: what MainActivity logs is what the VR layer would hear.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityPlaybackTest {

  /**
   * A fresh folder per test holds the movie files and is what TestMovies.Server serves.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set by start; still null if a test never started one, which tearDown allows for.
   */
  private ActivityController<MainActivity> activity;
  private VrMediaPlayer player;
  /**
   * Set only by tests that serve over HTTP.
   */
  private TestMovies.Server server;
  /** MainActivity's log lines before this index are done with. */
  private int mark;

  @After
  public void tearDown() {
    if (activity != null) {
      activity.destroy();
    }
    if (server != null) {
      server.close();
    }
  }

  @Test
  public void playsDashFromManifestUrlWithTheAllowedMp4VideoOnly() throws Exception {
    new TestMovies.Dash(2)
        .video("uhd", "video/mp4", 4096, 2160, 1_000_000)
        .video("flv", "video/x-flv", 1920, 1080, 2_000_000)
        .video("hd", "video/mp4", 1280, 720, 500_000)
        .audio("a", 64_000).write(folder.getRoot());
    server = new TestMovies.Server(folder.getRoot());
    String url = server.url("/movie.mpd");

    start(url, "DASH");

    // await moves the mark past the end, so the order is checked on the whole log with
    // assertInOrder instead.
    await("onStateChanged true 5");
    assertInOrder("onStateChanged true 3", "onStateChanged true 4", "onStateChanged true 5");
    assertTrue(all().contains("onVideoSizeChanged 1280x720"));
    // Segment 2 of both video and audio was fetched, so playback reached the last of the two
    // segments.
    assertTrue(server.requests.contains("/hd/2.m4s"));
    assertTrue(server.requests.contains("/a/2.m4s"));
    for (String request : server.requests) {
      // Neither the 4096x2160 representation nor the x-flv one was ever requested.
      assertFalse(request, request.startsWith("/uhd/") || request.startsWith("/flv/"));
    }
    JSONObject ready = event("on_state_changed", "playback_state", "STATE_READY");
    assertEquals(url, ready.getString("url"));
    assertEquals("DASH", ready.getString("streaming_type"));
    assertEquals("DefaultUriDataSource", ready.getString("data_source"));
    assertEquals(720, event("on_video_size_changed", "width", "1280").getInt("height"));
  }

  @Test
  public void playsWebmDashFromInlineManifestWithoutFetchingTheUrl() throws Exception {
    TestMovies.Dash dash = new TestMovies.Dash(2).video("hd", "video/webm", 1280, 720, 500_000)
        .audio("a", 64_000);
    File unfetched = dash.write(folder.getRoot());
    // The manifest file is written for its segments and then deleted, so only the inline manifest
    // string can describe the movie.
    unfetched.delete();
    start(null, null);

    startMovie(unfetched.getPath(), "DASH",
        dash.baseUrl(folder.getRoot().toURI().toString()).mpd(), false);

    await("onStateChanged true 5");
    assertInOrder("onStateChanged true 4", "onStateChanged true 5");
    assertTrue(all().contains("onVideoSizeChanged 1280x720"));
    assertFalse(all().contains("onError"));
  }

  @Test
  public void playsTheAllowedHlsVariantToTheEndOfItsPlaylist() throws Exception {
    TestMovies.hls(folder.getRoot(), "4096x2160", "1280x720");
    server = new TestMovies.Server(folder.getRoot());

    start(server.url("/master.m3u8"), "HLS");

    await("onStateChanged true 5");
    assertTrue(player.getCurrentPosition() >= 1500);
    // The exact request list shows that only one variant playlist and its two segments were
    // fetched.
    assertEquals(List.of("/master.m3u8", "/v1.m3u8", "/v1/1.ts", "/v1/2.ts"), server.requests);
    assertTrue(all().contains("onVideoSizeChanged 1280x720"));
    run(500);
    // Another 500 ms of running adds no second end line, so the end is reported once.
    assertEquals(1, Collections.frequency(all(), "onStateChanged true 5"));
  }

  @Test
  public void playsTheSelectedSmoothStreamingTrack() throws Exception {
    TestMovies.smoothStreaming(folder.getRoot(), "1280x720", "4096x2160");
    server = new TestMovies.Server(folder.getRoot());

    start(server.url("/ss"), "SmoothStreaming");

    await("onStateChanged true 5");
    assertTrue(server.requests.containsAll(List.of("/ss/q/1000000/f/0",
        "/ss/q/1000000/f/10000000", "/ss/a/0", "/ss/a/10000000")));
    // No fragment of the 2000000 quality level is ever requested.
    assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("/ss/q/2000000")));
    run(500);
    assertEquals(1, Collections.frequency(all(), "onStateChanged true 5"));
  }

  @Test
  public void playsPlainFilesAndUrlsToTheirEnd() throws Exception {
    File plain = TestMovies.write(folder.getRoot(), "movie.mp4", "not parsed");
    server = new TestMovies.Server(folder.getRoot());
    start(plain.getPath(), "");
    await("onStateChanged true 5");

    // A second movie on the same player; startMovie moves the mark, so this await needs a new end
    // line.
    startMovie(server.url("/movie.mp4"), "", "", false);
    await("onStateChanged true 5");
    // The URL is fetched once; the local file needs no server.
    assertEquals(List.of("/movie.mp4"), server.requests);
    assertFalse(all().contains("onError"));
  }

  @Test
  public void aMissingPlainFileOrUrlEndsInOnError() throws Exception {
    server = new TestMovies.Server(folder.getRoot());
    start(new File(folder.getRoot(), "missing.mp4").getPath(), "");
    // A missing local file fails with FileNotFoundException.
    assertErrorAfterRelease("FileNotFoundException");

    startMovie(server.url("/missing.mp4"), "", "", false);
    await("onError");
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
    // A missing URL fails with a throwable mentioning the 404 status, on MainActivity's last log
    // line.
    assertTrue(logs.get(logs.size() - 1).throwable.toString().contains("404"));
  }

  @Test
  public void startsARekallMovieWithTheServerFromTheIntent() throws Exception {
    new TestMovies.Dash(2).video("hd", "video/mp4", 1280, 720, 500_000).audio("a", 64_000)
        .write(folder.getRoot());
    server = new TestMovies.Server(folder.getRoot());
    // The server serves the same folder on any free port, and its port goes into the base URI
    // extra.
    try (RekallServer rekall = new RekallServer(folder.getRoot(), 0)) {
      start(new Intent(Intent.ACTION_MAIN, Uri.parse(server.url("/movie.mpd")))
          .putExtra(MainActivity.EXTRA_STREAMING_TYPE, "Rekall")
          .putExtra(MainActivity.EXTRA_REKALL_BASE_URI, "rekall://127.0.0.1:" + rekall.getPort()));
      await("onStateChanged true 5");
    }
    assertTrue(all().contains("onVideoSizeChanged 1280x720"));
    assertTrue(server.requests.contains("/a/2.m4s"));
    // Audio segments come over HTTP, but no /hd/ request reaches the HTTP server.
    assertFalse(server.requests.stream().anyMatch(request -> request.startsWith("/hd/")));
    assertFalse(all().contains("onError"));
  }

  @Test
  public void playsSixChannelDashPcmAsTheSpatializersTwoChannels() throws Exception {
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    List<Integer> channels = new ArrayList<>();
    // Records each write to the platform AudioTrack: its channel count and its bytes.
    ShadowAudioTrack.OnAudioDataWrittenListener platformTrack = (track, data, format) -> {
      channels.add(format.getChannelCount());
      played.write(data, 0, data.length);
    };
    ShadowAudioTrack.addAudioDataListener(platformTrack);
    TestMovies.Dash dash = new TestMovies.Dash(2).video("hd", "video/mp4", 1280, 720, 500_000)
        .audio("a", 64_000);
    dash.write(folder.getRoot());
    // Rewrites the manifest so the audio set is raw PCM at 48000 Hz with six channels.
    TestMovies.write(folder.getRoot(), "movie.mpd", dash.mpd().replace(
        "<AdaptationSet mimeType=\"audio/mp4\">", "<AdaptationSet mimeType=\"audio/raw\""
        + " audioSamplingRate=\"48000\"><AudioChannelConfiguration value=\"6\"/>"));
    // Two segments of 256 frames; sample c of frame f is f * 6 + c.
    ByteArrayOutputStream twoChannels = new ByteArrayOutputStream();
    for (int segment = 1; segment <= 2; segment++) {
      // 256 frames × 6 channels × 2 bytes = 3072 bytes per segment, little-endian.
      ByteBuffer pcm = ByteBuffer.allocate(256 * 6 * 2).order(ByteOrder.LITTLE_ENDIAN);
      for (int f = 0; f < 256; f++) {
        for (int c = 0; c < 6; c++) {
          // segment 1, frame 1, channel 0 gives 2000 + 6 + 0 = 2006; the largest value, 4000 +
          // 1530 + 5 = 5535, fits a short.
          pcm.putShort((short) (segment * 2000 + f * 6 + c));
          if (c < 2) {
            // Keeps the two bytes just written for channels 0 and 1 only, which is all the output
            // is expected to hold.
            twoChannels.write(pcm.array(), pcm.position() - 2, 2);
          }
        }
      }
      // Replaces the audio segments with the raw PCM.
      Files.write(new File(folder.getRoot(), "a/" + segment + ".m4s").toPath(), pcm.array());
    }
    try {
      start(new File(folder.getRoot(), "movie.mpd").getPath(), "DASH");
      await("onStateChanged true 5");
    } finally {
      // The listener is static, so it is removed even on failure to keep it out of later tests.
      ShadowAudioTrack.removeAudioDataListener(platformTrack);
    }
    assertEquals(Set.of(2), new HashSet<>(channels));
    // What was played is exactly channels 0 and 1 of every frame, in order.
    assertArrayEquals(twoChannels.toByteArray(), played.toByteArray());
  }

  @Test
  public void recordsAHeadSessionLineAndAViewportDistanceForEachFrame() throws Exception {
    TestMovies.Dash dash = new TestMovies.Dash(3).video("y0_p0_w1920", "video/mp4", 1920, 960,
        1_000_000);
    File mpd = dash.write(folder.getRoot());
    start(null, null);
    // Recording is named "walk", which names the session file read below.
    activity.get().adaptiveViewportProxy.startRecording("walk");

    player.startMovie(mpd.getPath(), "DASH", "", "", "", "", false, false, "DASH_Over_TCP", true,
        "movie-1", "");
    await("onStateChanged true 5");
    // Stopped before the checks, which depend on what stopping has written.
    player.stopMovie();

    File session = new File(activity.get().getFilesDir(), "session_walk");
    assertEquals(List.of("0 0.000000 0.000000", "1000 0.000000 0.000000",
        "2000 0.000000 0.000000"), Files.readAllLines(session.toPath()));
    JSONObject analytics = null;
    for (JSONObject event : AnalyticsLog.events()) {
      if (event.getString("name").equals("adaptive_viewport_analytics")) {
        // Keeps the last such event, so later recordings override earlier ones.
        analytics = event.getJSONObject("extras");
      }
    }
    assertEquals(3, analytics.getInt("distance_count"));
    assertEquals(0, analytics.getInt("distance_p50"));
  }

  @Test
  public void playsThroughMediaPlayer() throws Exception {
    start(null, null);

    startMediaPlayer(folder.newFile("movie.mp4").getPath());

    assertTrue(player.isPlaying());
    // 60000 is the duration that startMediaPlayer gives the shadow MediaPlayer.
    assertEquals(60_000, player.getDuration());
  }

  @Test
  public void pausesResumesSeeksLoopsAndStopsDash() throws Exception {
    File mpd = new TestMovies.Dash(3).video("hd", "video/mp4", 1280, 720, 500_000)
        .audio("a", 64_000).write(folder.getRoot());
    start(mpd.getPath(), "DASH");
    await("onStateChanged true 4");

    player.pauseMovie();
    await("onStateChanged false 4");
    player.resumeMovie();
    await("onStateChanged true 4");
    run(500);
    // A negative seek is clamped to 0.
    player.seekTo(-500);
    assertEquals(0, player.getCurrentPosition());

    player.setLooping(true);
    // With looping on, the end is followed by a restart, which is why the state line reached at
    // start appears again.
    await("onStateChanged true 5");
    await("onStateChanged true 4");
    player.setLooping(false);
    // With looping off again, playback ends normally.
    await("onStateChanged true 5");

    player.stopMovie();
    assertEquals(VrMediaPlayer.STATE_IDLE, player.getPlaybackState());
    // The release event carries the streaming type of the stopped movie.
    assertEquals("DASH", event("on_release", "event_type", "on_release")
        .getString("streaming_type"));
  }

  @Test
  public void pausesResumesSeeksClampedMutesAndStopsMediaPlayer() throws Exception {
    start(null, null);
    // Muted before any MediaPlayer exists, and the mute still applies once one is created.
    player.setMute(true);
    startMediaPlayer(folder.newFile("movie.mp4").getPath());
    MediaPlayer mediaPlayer = currentMediaPlayer();
    ShadowMediaPlayer shadow = shadowOf(mediaPlayer);
    assertEquals(0f, shadow.getLeftVolume(), 0f);

    player.setVolume(0.5f);
    // While muted, a new volume is kept but not applied.
    assertEquals(0f, shadow.getLeftVolume(), 0f);
    player.setMute(false);
    // Unmuting applies the 0.5 stored while muted.
    assertEquals(0.5f, shadow.getRightVolume(), 0f);
    player.pauseMovie();
    assertFalse(player.isPlaying());
    player.resumeMovie();
    assertTrue(player.isPlaying());
    player.seekTo(90_000);
    // A seek past the 60000 ms duration is clamped to 60000.
    assertEquals(60_000, shadow.getPendingSeek());
    player.seekTo(-500);
    assertEquals(0, shadow.getPendingSeek());
    player.setLooping(true);
    assertTrue(mediaPlayer.isLooping());

    player.stopMovie();
    // Stopping releases the MediaPlayer.
    assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    assertEquals(VrMediaPlayer.STATE_IDLE, player.getPlaybackState());
  }

  @Test
  public void aManifestThatCantBeFetchedEndsInOnErrorAfterRelease() throws Exception {
    server = new TestMovies.Server(folder.getRoot());

    start(server.url("/missing.mpd"), "DASH");

    assertErrorAfterRelease("/missing.mpd");
  }

  @Test
  public void aManifestWithNeitherVideoNorAudioEndsInOnErrorAfterRelease() throws Exception {
    // A manifest holding only a text set.
    File mpd = new TestMovies.Dash(2).text().write(folder.getRoot());

    start(mpd.getPath(), "DASH");

    assertErrorAfterRelease("No video or audio adaptation sets");
  }

  @Test
  public void aZeroVideoSizeEndsInOnErrorAfterRelease() throws Exception {
    start(null, null);
    startMediaPlayer(folder.newFile("movie.mp4").getPath());

    // What MediaPlayer tells its listener when it finds no video.
    player.onVideoSizeChanged(null, 0, 0);

    assertErrorAfterRelease("The video size is 0");
  }

  @Test
  public void dashWithoutAnAllowedVideoRepresentationFailsAndWithoutAudioPlaysVideoOnly()
      throws Exception {
    File mpd = new TestMovies.Dash(1).video("uhd", "video/mp4", 4096, 2160, 1_000_000)
        .audio("a", 64_000).write(folder.getRoot());
    start(mpd.getPath(), "DASH");
    // The only video representation is 4096x2160, which is not allowed.
    assertErrorAfterRelease("videoRenderer is null");

    mpd = new TestMovies.Dash(1).video("hd", "video/mp4", 1280, 720, 500_000)
        .write(folder.newFolder());
    startMovie(mpd.getPath(), "DASH", "", false);
    await("onStateChanged true 5");
    assertEquals("onRenderers: audioRenderer is null",
        event("on_soft_error", "event_type", "on_soft_error").getString("exception"));
  }

  @Test
  public void smoothStreamingWithoutAudioPlaysVideoOnlyAndWithoutVideoFails() throws Exception {
    TestMovies.smoothStreaming(folder.getRoot(), "1280x720");
    String both = Files.readString(new File(folder.getRoot(), "ss/Manifest").toPath());
    String streamIndex = "<StreamIndex Type=\"%s\".*?</StreamIndex>";
    // Removes the audio StreamIndex element, leaving a video-only manifest.
    TestMovies.write(folder.getRoot(), "ss/Manifest",
        both.replaceAll(String.format(streamIndex, "audio"), ""));
    server = new TestMovies.Server(folder.getRoot());
    start(server.url("/ss"), "SmoothStreaming");
    await("onStateChanged true 5");
    assertTrue(all().contains("onVideoSizeChanged 1280x720"));

    TestMovies.write(folder.getRoot(), "ss/Manifest",
        both.replaceAll(String.format(streamIndex, "video"), ""));
    startMovie(server.url("/ss"), "SmoothStreaming", "", false);
    assertErrorAfterRelease("videoRenderer is null");
  }

  @Test
  public void aRendererBuildOvertakenByANewMovieIsDropped() throws Exception {
    new TestMovies.Dash(1).video("hd", "video/mp4", 1280, 720, 500_000).write(folder.getRoot());
    File plain = TestMovies.write(folder.getRoot(), "movie.mp4", "not parsed");
    server = new TestMovies.Server(folder.getRoot());
    start(null, null);

    // The manifest comes through the main looper, so after the second start.
    startMovie(server.url("/movie.mpd"), "DASH", "", false);
    startMovie(plain.getPath(), "", "", false);

    await("onStateChanged true 5");
    // Waits up to 3000 × 10 ms for the first movie's renderer callback, so the check below follows
    // it.
    for (int i = 0; i < 3000 && !ShadowLog.getLogsForTag("VrMediaPlayer").stream()
        .anyMatch(log -> log.msg.equals("onRenderers callbackId = 1")); i++) {
      run(10);
    }
    run(500);
    // Only the manifest was fetched: no segment of the dropped movie was requested.
    assertEquals(List.of("/movie.mpd"), server.requests);
    assertFalse(all().contains("onVideoSizeChanged 1280x720"));
  }

  @Test
  public void mediaPlayerStreamsPrepareAsynchronouslyAndDropEarlySeeks() throws Exception {
    String url = "http://127.0.0.1/movie.mp4";
    // A 100 ms preparation delay keeps the player preparing long enough to seek during it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60_000, 100));
    start(null, null);
    startMovie(url, "", "", true);

    assertEquals(VrMediaPlayer.STATE_PREPARING, player.getPlaybackState());
    player.seekTo(30_000);
    // A seek while preparing is dropped: no seek reaches the MediaPlayer.
    assertEquals(-1, shadowOf(currentMediaPlayer()).getPendingSeek());
    await("onStateChanged true 4");
    assertTrue(player.isPlaying());
  }

  @Test
  public void mediaPlayerErrorsOfKnownCodesFailAndOthersEndPlayback() throws Exception {
    start(null, null);
    startMediaPlayer(folder.newFile("movie.mp4").getPath());
    // 42 is not one of the codes the player knows, so playback ends without onError.
    shadowOf(currentMediaPlayer()).invokeErrorListener(7, 42);
    await("onStateChanged false 5");
    assertFalse(all().contains("onError"));

    startMediaPlayer(folder.newFile("other.mp4").getPath());
    shadowOf(currentMediaPlayer()).invokeErrorListener(7, MediaPlayer.MEDIA_ERROR_IO);
    assertErrorAfterRelease("MEDIA_ERROR_IO");
  }

  private void start(String movie, String streamingType) {
    // A null movie gives an intent without data.
    Intent intent = new Intent(Intent.ACTION_MAIN, movie == null ? null : Uri.parse(movie));
    if (streamingType != null) {
      intent.putExtra(MainActivity.EXTRA_STREAMING_TYPE, streamingType);
    }
    start(intent);
  }

  private void start(Intent intent) {
    // setup runs the activity through create, start and resume.
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    player = activity.get().vrMediaPlayer;
  }

  private void startMovie(String url, String streamingType, String mpd, boolean mediaPlayer) {
    // Lines logged before this start are skipped, so awaits only see this movie's lines.
    mark = all().size();
    player.startMovie(url, streamingType, "", mpd, "", "", false, mediaPlayer, "", false, "", "");
  }

  /**
   * Plays a local file, one minute long to Robolectric's MediaPlayer, through MediaPlayer until
   * it is reported ready.
   */
  private void startMediaPlayer(String path) {
    // No preparation delay, so the file is ready as soon as the looper runs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(60_000, 0));
    startMovie(path, "", "", true);
    await("onStateChanged true 4");
  }

  private MediaPlayer currentMediaPlayer() throws Exception {
    // Read by reflection, since VrMediaPlayer keeps its MediaPlayer in a private field.
    Field field = VrMediaPlayer.class.getDeclaredField("mediaPlayer");
    field.setAccessible(true);
    return (MediaPlayer) field.get(player);
  }

  /** Every line MainActivity logged. */
  private static List<String> all() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
      lines.add(item.msg);
    }
    return lines;
  }

  /** MainActivity's log lines since the mark. */
  private List<String> said() {
    List<String> lines = all();
    // min keeps subList in range if the mark is past the end of the log.
    return lines.subList(Math.min(mark, lines.size()), lines.size());
  }

  /** Runs the player until MainActivity logs the line, and moves the mark past it. */
  private void await(String line) {
    // At most 3000 × 10 ms, 30 s of player time, before failing.
    for (int i = 0; i < 3000 && !said().contains(line); i++) {
      run(10);
    }
    List<String> said = said();
    assertTrue(line + " not in " + said, said.contains(line));
    // Moves the mark just past the line's first occurrence since the mark: with mark 4 and said
    // ["a", "x", "b"], awaiting "x" gives mark 6.
    mark += said.indexOf(line) + 1;
  }

  private static void assertInOrder(String... lines) {
    List<String> all = all();
    int at = -1;
    for (String line : lines) {
      // Each line is searched only after the previous match: for ["a", "b", "a"], checking "b"
      // then "a" finds index 1, then index 2.
      int next = all.subList(at + 1, all.size()).indexOf(line);
      assertTrue(line + " after " + at + " in " + all, next >= 0);
      at += next + 1;
    }
  }

  private void run(int ms) {
    TestMovies.run(player, ms);
  }

  /** MainActivity got onError with the message, after the player's release and its analytics. */
  private void assertErrorAfterRelease(String message) throws Exception {
    await("onError");
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    int error = -1;
    int release = -1;
    for (int i = 0; i < logs.size(); i++) {
      ShadowLog.LogItem item = logs.get(i);
      // error ends up at the last onError, whose throwable must hold the message.
      if (item.tag.equals("MainActivity") && item.msg.equals("onError")) {
        error = i;
        assertTrue(item.throwable.toString(), item.throwable.toString().contains(message));
      } else if (item.tag.equals("VrMediaPlayer") && item.msg.equals("release") && error == -1) {
        release = i;
      }
    }
    // A release was logged, and it came before the error.
    assertTrue(release != -1 && release < error);
    assertEquals(VrMediaPlayer.STATE_IDLE, player.getPlaybackState());
    assertTrue(event("on_error", "event_type", "on_error").getString("exception")
        .contains(message));
  }

  /** The last analytics event of the player whose extra has the value, as its extras. */
  private static JSONObject event(String type, String extra, String value) throws Exception {
    JSONObject found = null;
    for (JSONObject event : AnalyticsLog.events()) {
      JSONObject extras = event.getJSONObject("extras");
      // optString gives "" for a missing extra, so events without it never match.
      if (type.equals(extras.optString("event_type")) && value.equals(extras.optString(extra))) {
        found = extras;
      }
    }
    assertTrue(type + " " + extra + "=" + value, found != null);
    return found;
  }
}
