/*
 * Generates test media in a folder and helps drive playback over it. Dash, hls and smoothStreaming
 * write manifests plus 1 KB zero-filled segments whose paths match the manifests' URL templates.
 * Server serves such a folder over loopback and can hold chosen requests. step and run advance a
 * player under Robolectric's paused loopers and fake clock, and Controller collects the callbacks
 * a VrMediaPlayer makes. A test typically writes a movie, starts the player on its manifest path
 * or a Server URL, then steps until the Controller shows the state it wants.
 */
package com.lorletix.vrmediaplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Movies for playback tests: DASH, HLS and SmoothStreaming movies, written to a folder, which
 * {@link Server} serves on loopback; {@link #run} to play them and a {@link Controller} that
 * records what the player says.
 */
public final class TestMovies {

  private TestMovies() {}

  /**
   * A DASH movie: one video and one audio adaptation set (each present once it has a
   * representation), optionally a text set; segments are "id/n.m4s" from n = 1, lasting
   * segmentSeconds (1 s unless given).
   */
  public static final class Dash {
    private final int seconds;
    private final int segmentSeconds;
    private final StringBuilder video = new StringBuilder();
    private final StringBuilder audio = new StringBuilder();
    /**
     * Ids of every video and audio representation; write creates a directory of segments for each.
     */
    private final List<String> ids = new ArrayList<>();
    private String baseUrl;
    private boolean text;

    public Dash(int seconds) {
      this(seconds, 1);
    }

    public Dash(int seconds, int segmentSeconds) {
      this.seconds = seconds;
      this.segmentSeconds = segmentSeconds;
    }

    public Dash video(String id, String mimeType, int width, int height, int bandwidth) {
      ids.add(id);
      // Width, height and bandwidth are only declared in the manifest; every segment file is the
      // same zero-filled 1 KB.
      video.append(String.format("<Representation id=\"%s\" mimeType=\"%s\" width=\"%d\""
          + " height=\"%d\" bandwidth=\"%d\"/>", id, mimeType, width, height, bandwidth));
      return this;
    }

    public Dash audio(String id, int bandwidth) {
      ids.add(id);
      audio.append(String.format("<Representation id=\"%s\" bandwidth=\"%d\"/>", id, bandwidth));
      return this;
    }

    /** Adds a subtitle adaptation set. */
    public Dash text() {
      text = true;
      return this;
    }

    /** The URL segments resolve against; without one, against the manifest's own URL. */
    public Dash baseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      return this;
    }

    /**
     * A static type with mediaPresentationDuration makes an on-demand presentation of the given
     * whole seconds.
     */
    public String mpd() {
      StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?><MPD"
          + " xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
          + " mediaPresentationDuration=\"PT" + seconds + "S\">");
      if (baseUrl != null) {
        // Without a BaseURL the template paths resolve against the manifest's own location, which
        // is the folder write fills.
        mpd.append("<BaseURL>").append(baseUrl).append("</BaseURL>");
      }
      mpd.append("<Period>");
      set(mpd, "video/mp4", video);
      set(mpd, "audio/mp4", audio);
      if (text) {
        mpd.append("<AdaptationSet mimeType=\"text/vtt\"><Representation id=\"t\""
            + " bandwidth=\"1000\"><BaseURL>t.vtt</BaseURL></Representation></AdaptationSet>");
      }
      return mpd.append("</Period></MPD>").toString();
    }

    /** Writes movie.mpd and the segments (1 KB each) into the folder; returns the manifest. */
    public File write(File folder) throws IOException {
      for (String id : ids) {
        new File(folder, id).mkdirs();
        // Writes ceil(seconds / segmentSeconds) segments: 8 s in 1 s segments gives 1.m4s to
        // 8.m4s, and 5 s in 2 s segments gives 1 to 3, the last covering 4-5 s.
        for (int n = 1; (n - 1) * segmentSeconds < seconds; n++) {
          Files.write(new File(folder, id + "/" + n + ".m4s").toPath(), new byte[1024]);
        }
      }
      // The manifest is written after the segments, and its File is returned for the player's
      // start path.
      return TestMovies.write(folder, "movie.mpd", mpd());
    }

    private void set(StringBuilder mpd, String mimeType, StringBuilder representations) {
      // A set with no representations is left out entirely, so a movie can be video-only or
      // audio-only.
      if (representations.length() > 0) {
        mpd.append("<AdaptationSet mimeType=\"").append(mimeType).append("\">")
            .append("<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" duration=\""
                + segmentSeconds + "\" timescale=\"1\"/>")
            .append(representations).append("</AdaptationSet>");
      }
    }
  }

  /**
   * Writes an HLS movie: master.m3u8 with a variant per "WIDTHxHEIGHT" resolution (1 Mbit/s each),
   * and variant i's media playlist vi.m3u8 of a 1 s and a 0.5 s segment, vi/1.ts and vi/2.ts.
   */
  public static void hls(File folder, String... resolutions) throws IOException {
    StringBuilder master = new StringBuilder("#EXTM3U\n");
    for (int i = 0; i < resolutions.length; i++) {
      // Every variant declares the same bandwidth, so only the resolution tells them apart.
      master.append("#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=").append(resolutions[i])
          .append("\nv").append(i).append(".m3u8\n");
      // ENDLIST marks each media playlist complete, so every variant is a finished 1.5 s movie.
      write(folder, "v" + i + ".m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nv" + i
          + "/1.ts\n#EXTINF:0.5,\nv" + i + "/2.ts\n#EXT-X-ENDLIST\n");
      segments(folder, "v" + i + "/1.ts", "v" + i + "/2.ts");
    }
    write(folder, "master.m3u8", master.toString());
  }

  /**
   * Writes a SmoothStreaming movie under ss/: its Manifest, with a video quality level per
   * "WIDTHxHEIGHT" (level i at i + 1 Mbit/s) and one audio level, and their two 1 s chunks.
   */
  public static void smoothStreaming(File folder, String... resolutions) throws IOException {
    // Smooth Streaming counts time in units of 100 ns, so a chunk's d of 10000000 is 1 s and the
    // Duration of 20000000 is 2 s.
    String chunks = "<c d=\"10000000\"/><c d=\"10000000\"/>";
    StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\"?><SmoothStreamingMedia"
        + " MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"20000000\">"
        + "<StreamIndex Type=\"video\" Url=\"q/{bitrate}/f/{start time}\">");
    for (int i = 0; i < resolutions.length; i++) {
      String[] size = resolutions[i].split("x");
      // Level 0 is 1 Mbit/s, level 1 is 2 Mbit/s, and so on; the bitrate also names the folder its
      // chunks live in.
      int bitrate = (i + 1) * 1000000;
      manifest.append("<QualityLevel Bitrate=\"").append(bitrate).append("\" MaxWidth=\"")
          .append(size[0]).append("\" MaxHeight=\"").append(size[1]).append("\"/>");
      // The URL template fills {bitrate} and {start time}: for level 0 that gives q/1000000/f/0
      // and q/1000000/f/10000000, under ss/ because they resolve against the Manifest there.
      segments(folder, "ss/q/" + bitrate + "/f/0", "ss/q/" + bitrate + "/f/10000000");
    }
    segments(folder, "ss/a/0", "ss/a/10000000");
    write(folder, "ss/Manifest", manifest.append(chunks).append("</StreamIndex>"
        + "<StreamIndex Type=\"audio\" Url=\"a/{start time}\"><QualityLevel Bitrate=\"64000\"/>")
        .append(chunks).append("</StreamIndex></SmoothStreamingMedia>").toString());
  }

  /** Writes 1 KB files at the paths under the folder. */
  private static void segments(File folder, String... paths) throws IOException {
    for (String path : paths) {
      File file = new File(folder, path);
      // Creates intermediate folders such as v0/ or ss/q/1000000/f/.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[1024]);
    }
  }

  /** Plays for ms of the fake clock, in steps of 2 ms sleep (see {@link #step}). */
  public static void run(VrMediaPlayer player, int ms) {
    // One step for each started 10 ms: 25 ms runs steps at t = 0, 10 and 20, so up to 30 ms of
    // clock.
    for (int t = 0; t < ms; t += 10) {
      step(player, 2);
    }
  }

  /**
   * Sleeps sleepMs for the player's threads, moves the clock 10 ms unless a load is transferring,
   * then runs the player's playback looper and the main looper. The bandwidth meter times
   * transfers on this clock, so a transfer that the clock moved under would count as slower than
   * it ran; the meter's lock keeps a transfer from starting while the clock moves.
   */
  public static void step(VrMediaPlayer player, int sleepMs) {
    try {
      // The real sleep lets the player's loader threads make progress, which idling the loopers
      // alone does not.
      Thread.sleep(sleepMs);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // Read by reflection, so these field names must match those in the player and the meter.
    Object meter = ReflectionHelpers.getField(player, "bandwidthMeter");
    synchronized (meter) {
      // streamCount is zero when no transfer is open, and only then may time pass.
      if ((int) ReflectionHelpers.getField(meter, "streamCount") == 0) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
      }
    }
    Looper playbackLooper = player.getPlaybackLooper();
    // getPlaybackLooper can return null; then only the main looper runs.
    if (playbackLooper != null) {
      shadowOf(playbackLooper).idle();
    }
    // The main looper runs last, so callbacks the playback thread posted in this step reach the
    // controller.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static File write(File folder, String name, String text) throws IOException {
    File file = new File(folder, name);
    Files.write(file.toPath(), text.getBytes(UTF_8));
    return file;
  }

  /**
   * Serves the files of a folder over HTTP on 127.0.0.1 (404 if missing) until closed, each request
   * on a thread of its own. Requests under a held path prefix wait until released (at most 10 s),
   * so a test can choose when a load ends.
   */
  public static final class Server implements Closeable {
    /** The path of each request, in order of arrival. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The path of each response sent in full, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * A cached pool gives each request its own thread, so a held request doesn't stall the others.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private volatile String heldPrefix;
    /**
     * Starts as a latch of count 0, which never blocks; hold swaps in a fresh latch of 1 that
     * release opens.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    public Server(File folder) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
      server.setExecutor(threads);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        CountDownLatch wait = gate;
        boolean held = heldPrefix != null && path.startsWith(heldPrefix);
        // Recorded on arrival, before any hold, so a test can see that a held request reached the
        // server.
        requests.add(path);
        try {
          if (held) {
            // Waits at most 10 s; after a timeout or an interrupt the file is served anyway.
            wait.await(10, SECONDS);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        File file = new File(folder, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        // A length of -1 tells HttpServer there is no body, which suits the 404; 200 sends the
        // file's exact length.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
          if (body != null) {
            out.write(body);
          }
        }
        // Added only after the body stream closes, so a path here was sent completely.
        served.add(path);
      });
      server.start();
    }

    /** Holds the requests whose path starts with the prefix from now on, until released. */
    public void hold(String prefix) {
      gate = new CountDownLatch(1);
      heldPrefix = prefix;
    }

    /** Lets the held requests go; later ones are not held. */
    public void release() {
      heldPrefix = null;
      gate.countDown();
    }

    public String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      // Opens the gate first, so held handler threads finish instead of waiting out their 10 s.
      // stop(0) then closes with no grace period, and shutdownNow interrupts any thread still
      // running.
      release();
      server.stop(0);
      threads.shutdownNow();
    }
  }

  /**
   * A player controller that records the states, errors, video sizes and offline DRM results it
   * is told; it plays when ready on a new SurfaceTexture, at any resolution, without audio focus.
   */
  public static final class Controller implements VrMediaPlayer.PlayerController {
    /**
     * Copy-on-write lists, because the player calls back from its own threads while the test
     * thread reads them.
     */
    public final List<Exception> errors = new CopyOnWriteArrayList<>();
    public final List<Integer> states = new CopyOnWriteArrayList<>();
    public final List<String> sizes = new CopyOnWriteArrayList<>();
    /** "id success" of each offline DRM result. */
    public final List<String> offlineResults = new CopyOnWriteArrayList<>();

    @Override public SurfaceTexture prepareNewVideo() {
      return new SurfaceTexture(0);
    }
    @Override public void onStateChanged(boolean playWhenReady, int playbackState) {
      // Every state, repeats included, in the order reported; tests search it with contains.
      states.add(playbackState);
    }
    @Override public void onError(Exception e) {
      errors.add(e);
    }
    @Override public void onOfflineDRMResult(String id, boolean success) {
      offlineResults.add(id + " " + success);
    }
    @Override public void onVideoSizeChanged(int width, int height) {
      sizes.add(width + "x" + height);
    }
    @Override public long getSeekPositionMsToResume() {
      // 0 starts playback at the beginning.
      return 0;
    }
    @Override public boolean AllowResolution(int w, int h) {
      // Accepting every resolution leaves the choice of format wholly to the player.
      return true;
    }
    @Override public boolean AllowAudioFocus() {
      return false;
    }
    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {}
    @Override public boolean isPlayWhenReady() {
      // Always true, so the player plays as soon as it is ready.
      return true;
    }
    @Override public void onEncryptedMovie(String video) {}
    @Override public void onSeekComplete() {}
  }
}
