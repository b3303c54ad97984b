/* Stand-in for the DRM license server behind the player's proxy URL (see stubs/README.md). */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP on loopback. A POST of a key request is answered with a license computed from it (the
 * SHA-256 digest of the request body). Start it with {@code java licenseserver.LicenseServer [port]}.
 */
public final class LicenseServer implements Closeable {

  private final HttpServer server;
  private final AtomicInteger keyRequestCount = new AtomicInteger();

  /** Listens on 127.0.0.1 at port (0 for any free port). */
  public LicenseServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The URL to give the player as its proxy URL. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
  }

  /** How many key requests were answered with a license. */
  public int getKeyRequestCount() {
    return keyRequestCount.get();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      byte[] request = exchange.getRequestBody().readAllBytes();
      byte[] license = MessageDigest.getInstance("SHA-256").digest(request);
      keyRequestCount.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, license.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(license);
      }
    } catch (NoSuchAlgorithmException e) {
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  public static void main(String[] args) throws IOException {
    LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("License server at " + server.getUrl());
  }
}
