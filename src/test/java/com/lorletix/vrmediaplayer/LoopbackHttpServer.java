/*
 * A minimal HTTP/1.1 server on one background thread. serve accepts connections one at a time, and
 * respond parses the request line and headers, records the request, and writes a 404 or a 200/206
 * slice of the body. Tests fill bodies before making requests. They may set truncatedResponses so
 * that the next responses end early while still promising the full length, which a data source
 * sees as a broken transfer.
 */
package com.lorletix.vrmediaplayer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HTTP on 127.0.0.1 for the data source tests: one response per connection, byte ranges
 * honoured, 404 for unknown paths. It stops when closed or after 20 s without a request.
 */
final class LoopbackHttpServer implements Closeable {

  /** "path range" of each request; the range is empty when none was asked for. */
  final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Body served for each exact request path; a path missing here is answered with 404.
   */
  final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
  /** How many of the next responses stop halfway through their body. */
  volatile int truncatedResponses;
  private final ServerSocket serverSocket;

  LoopbackHttpServer() throws IOException {
    // Port 0 picks any free port, which url reports; the socket is bound to loopback only, with a
    // backlog of 8.
    serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    // accept gives up after 20 s without a connection by throwing SocketTimeoutException, which
    // serve treats as the end.
    serverSocket.setSoTimeout(20_000);
    Thread thread = new Thread(this::serve, "LoopbackHttpServer");
    // Daemon, so a server that is never closed doesn't keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  private void serve() {
    while (!serverSocket.isClosed()) {
      try (Socket socket = serverSocket.accept()) {
        respond(socket);
      } catch (SocketTimeoutException e) {
        return;
      } catch (IOException e) {
        // Closed, or the client went away: the loop condition decides.
      }
    }
  }

  private void respond(Socket socket) throws IOException {
    BufferedReader in =
        new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
    String requestLine = in.readLine();
    if (requestLine == null) {
      return;
    }
    // For "GET /movie HTTP/1.1" the second token is /movie, query string included.
    String path = requestLine.split(" ")[1];
    String range = "";
    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
      // Header names are case-insensitive, so the line is lowercased before matching; if several
      // Range lines come, the last one wins.
      if (line.toLowerCase(Locale.US).startsWith("range: bytes=")) {
        range = line.substring("range: bytes=".length());
      }
    }
    requests.add(path + " " + range);
    OutputStream out = socket.getOutputStream();
    byte[] body = bodies.get(path);
    // 404 returns before the truncation check, so it never uses up a truncated response.
    if (body == null) {
      out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
          .getBytes(ISO_8859_1));
      return;
    }
    int start = 0;
    int end = body.length - 1;
    String status = "200 OK";
    if (!range.isEmpty()) {
      // The -1 limit keeps the empty end of an open range: "2-" gives start 2 and, below, an end
      // at the last byte.
      String[] bounds = range.split("-", -1);
      start = Integer.parseInt(bounds[0]);
      // For a 20-byte body and range 2-11: start 2, end min(19, 11) = 11, length 10.
      end = bounds[1].isEmpty() ? end : Math.min(end, Integer.parseInt(bounds[1]));
      status = "206 Partial Content";
    }
    int length = end + 1 - start;
    int sent = length;
    if (truncatedResponses > 0) {
      truncatedResponses--;
      // Content-Length still states the full length, say 10 while 5 are sent, so the client sees
      // the stream end early when the socket closes.
      sent = length / 2;
    }
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: video/mp4\r\nContent-Length: " + length
        + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
    out.write(body, start, sent);
    out.flush();
  }
}
