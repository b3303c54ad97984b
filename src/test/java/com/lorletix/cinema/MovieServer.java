package com.lorletix.cinema;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves files held in memory over HTTP on 127.0.0.1 (404 if missing), each request on a thread of
 * its own. Requests under a held path prefix wait until released (at most 10 s), so a test can
 * choose when a load ends.
 */
final class MovieServer implements Closeable {
  /** The path of each request, in order of arrival. */
  final List<String> requests = new CopyOnWriteArrayList<>();
  /** The path of each response sent in full, in order. */
  final List<String> served = new CopyOnWriteArrayList<>();
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "MovieServer");
    thread.setDaemon(true);
    return thread;
  });
  private volatile String heldPrefix;
  private volatile CountDownLatch gate = new CountDownLatch(0);

  MovieServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
    server.setExecutor(threads);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      CountDownLatch wait = gate;
      boolean held = heldPrefix != null && path.startsWith(heldPrefix);
      requests.add(path);
      try {
        if (held) {
          wait.await(10, SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = files.get(path);
      exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
      served.add(path);
    });
    server.start();
  }

  /**
   * A DASH movie at /movie.mpd: one video (v, 1280x720) and one audio (a) adaptation set, whose
   * segments /v/n and /a/n (n from 0) last segmentSeconds each.
   */
  MovieServer dash(int seconds, int segmentSeconds) {
    String template = "<SegmentTemplate media=\"$RepresentationID$/$Number$\" startNumber=\"0\""
        + " timescale=\"1\" duration=\"" + segmentSeconds + "\"/>";
    files.put("/movie.mpd", ("<?xml version=\"1.0\"?><MPD type=\"static\""
        + " mediaPresentationDuration=\"PT" + seconds + "S\"><Period>"
        + "<AdaptationSet mimeType=\"video/mp4\">" + template + "<Representation id=\"v\""
        + " width=\"1280\" height=\"720\" bandwidth=\"1000000\"/></AdaptationSet>"
        + "<AdaptationSet mimeType=\"audio/mp4\">" + template
        + "<Representation id=\"a\" bandwidth=\"64000\"/></AdaptationSet>"
        + "</Period></MPD>").getBytes(UTF_8));
    for (int n = 0; n * segmentSeconds < seconds; n++) {
      files.put("/v/" + n, new byte[2048]);
      files.put("/a/" + n, new byte[256]);
    }
    return this;
  }

  /** Holds the requests whose path starts with the prefix from now on, until released. */
  void hold(String prefix) {
    gate = new CountDownLatch(1);
    heldPrefix = prefix;
  }

  /** Lets the held requests go; later ones are not held. */
  void release() {
    heldPrefix = null;
    gate.countDown();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    release();
    server.stop(0);
    threads.shutdownNow();
  }
}
