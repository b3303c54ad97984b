/*
 * A test blocks on firstHalfSent to learn that a load is under way, does its action, then calls
 * open so the handler sends the rest. close opens the gate first, so a handler still waiting does
 * not hold up stop for its 10 s.
 */
package com.lorletix.cinema;

import static java.util.concurrent.TimeUnit.SECONDS;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Serves one body on loopback at every path: the first half, then the rest once the gate is open
 * (at most 10 s later), so a test can act while a load is under way.
 */
final class GatedServer implements Closeable {
  /**
   * 3 MiB, so the first half is 1.5 MiB; the test reads it directly to compare with what a loader
   * returns.
   */
  final byte[] body = new byte[3 * 1024 * 1024];
  final CountDownLatch firstHalfSent = new CountDownLatch(1);
  private final CountDownLatch gate = new CountDownLatch(1);
  private final HttpServer server;

  GatedServer() throws IOException {
    // A fixed seed gives the same bytes on every run.
    new Random(7).nextBytes(body);
    // Port 0 takes any free port, which getUrl then reads back; backlog 0 leaves the system
    // default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The full length is announced, so the client waits for the second half rather than seeing
      // the end of the body.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, 0, body.length / 2);
        out.flush();
        firstHalfSent.countDown();
        // The await result is ignored: after 10 s the rest is sent even if the gate never opened.
        gate.await(10, SECONDS);
        out.write(body, body.length / 2, body.length - body.length / 2);
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the second half is not sent.
        Thread.currentThread().interrupt();
      }
    });
    server.start();
  }

  String getUrl() {
    // The same loopback address the server is bound to.
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  void open() {
    gate.countDown();
  }

  @Override
  public void close() {
    // Opening before stopping lets a handler that is still waiting finish at once.
    open();
    server.stop(0);
  }
}
