package com.lorletix.vrmediaplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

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

/**
 * Movies and manifests for playback tests: a DASH movie of 1 s segments, HLS master playlists and
 * SmoothStreaming manifests, written to a folder, which {@link Server} serves on loopback; and
 * {@link #run} to play them.
 */
public final class TestMovies {

  private TestMovies() {}

  /**
   * A DASH movie: one video and one audio adaptation set (each present once it has a
   * representation), optionally a text set; segments are "id/n.m4s" from n = 1.
   */
  public static final class Dash {
    private final int seconds;
    private final StringBuilder video = new StringBuilder();
    private final StringBuilder audio = new StringBuilder();
    private final List<String> ids = new ArrayList<>();
    private String baseUrl;
    private boolean text;

    public Dash(int seconds) {
      this.seconds = seconds;
    }

    public Dash video(String id, String mimeType, int width, int height, int bandwidth) {
      ids.add(id);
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

    public String mpd() {
      StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?><MPD"
          + " xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
          + " mediaPresentationDuration=\"PT" + seconds + "S\">");
      if (baseUrl != null) {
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
        for (int n = 1; n <= seconds; n++) {
          Files.write(new File(folder, id + "/" + n + ".m4s").toPath(), new byte[1024]);
        }
      }
      return TestMovies.write(folder, "movie.mpd", mpd());
    }

    private static void set(StringBuilder mpd, String mimeType, StringBuilder representations) {
      if (representations.length() > 0) {
        mpd.append("<AdaptationSet mimeType=\"").append(mimeType).append("\">")
            .append("<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" duration=\"1\""
                + " timescale=\"1\"/>")
            .append(representations).append("</AdaptationSet>");
      }
    }
  }

  /** An HLS master playlist with a variant per "WIDTHxHEIGHT" resolution, 1 Mbit/s each. */
  public static String hlsMaster(String... resolutions) {
    StringBuilder playlist = new StringBuilder("#EXTM3U\n");
    for (int i = 0; i < resolutions.length; i++) {
      playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=").append(resolutions[i])
          .append("\nv").append(i).append(".m3u8\n");
    }
    return playlist.toString();
  }

  /** A SmoothStreaming manifest with a video quality level per "WIDTHxHEIGHT" and one audio. */
  public static String smoothStreamingManifest(String... resolutions) {
    StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\"?><SmoothStreamingMedia"
        + " MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"20000000\">"
        + "<StreamIndex Type=\"video\" Url=\"q/{bitrate}/f/{start time}\">");
    for (String resolution : resolutions) {
      String[] size = resolution.split("x");
      manifest.append("<QualityLevel Bitrate=\"1000000\" MaxWidth=\"").append(size[0])
          .append("\" MaxHeight=\"").append(size[1]).append("\"/>");
    }
    return manifest.append("</StreamIndex><StreamIndex Type=\"audio\" Url=\"a/{start time}\">"
        + "<QualityLevel Bitrate=\"64000\"/></StreamIndex></SmoothStreamingMedia>").toString();
  }

  /**
   * Plays for ms of the fake clock, in 10 ms steps, running the main looper and the player's
   * playback looper.
   */
  public static void run(VrMediaPlayer player, int ms) {
    for (int t = 0; t < ms; t += 10) {
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      Looper playbackLooper = player.getPlaybackLooper();
      if (playbackLooper != null) {
        shadowOf(playbackLooper).idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  public static File write(File folder, String name, String text) throws IOException {
    File file = new File(folder, name);
    Files.write(file.toPath(), text.getBytes(UTF_8));
    return file;
  }

  /** Serves the files of a folder over HTTP on 127.0.0.1 (404 if missing) until closed. */
  public static final class Server implements Closeable {
    /** The path of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Server(File folder) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(folder, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
          if (body != null) {
            out.write(body);
          }
        }
      });
      server.start();
    }

    public String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }
}
