/* Stand-in for the Graph API server (see stubs/README.md). */
package graphserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * HTTP/1.1 on loopback, on a free port, one request per connection. Every request must carry the
 * access token given to the constructor, else it gets 400 with an OAuth error. POST /{id}/likes
 * adds a like to the object and DELETE removes it; POST /me/feed creates a post of the link
 * parameter and answers its id; GET /graphql answers JSON built from query_id and query_params.
 * Other requests get 404. Like the real server, it takes query values that are not escaped.
 */
public class GraphApiServer implements Closeable {
  private final String accessToken;
  private final ServerSocket serverSocket;
  private final Set<String> likedObjects = ConcurrentHashMap.newKeySet();
  private final Map<String, String> postLinks = new ConcurrentHashMap<>();
  private final AtomicLong lastPostId = new AtomicLong();

  public GraphApiServer(String accessToken) throws IOException {
    this.accessToken = accessToken;
    serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::serve, "GraphApiServer");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** The base address, without a trailing slash. */
  public String getUrl() {
    return "http://127.0.0.1:" + serverSocket.getLocalPort();
  }

  public boolean isLiked(String objectId) {
    return likedObjects.contains(objectId);
  }

  /** The links of the posts made so far. */
  public Collection<String> getPostLinks() {
    return postLinks.values();
  }

  /** Stops accepting; the serving thread ends. */
  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  private void serve() {
    while (!serverSocket.isClosed()) {
      try (Socket socket = serverSocket.accept()) {
        socket.setSoTimeout(10000);
        respond(socket);
      } catch (IOException | RuntimeException e) {
        // Closed, or a client that broke off or sent no valid request: go on with the next one.
      }
    }
  }

  private void respond(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
    String[] requestLine = in.readLine().split(" ");
    long contentLength = 0;
    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
      if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
        contentLength = Long.parseLong(header.substring("content-length:".length()).trim());
      }
    }
    // The request body is skipped, so parameters are read only from the query string; the real
    // Graph API also reads them from a form-encoded POST body and accepts the token in an
    // Authorization header.
    in.skip(contentLength);

    String method = requestLine[0];
    String target = requestLine[1];
    int queryStart = target.indexOf('?');
    String path = queryStart < 0 ? target : target.substring(0, queryStart);
    Map<String, String> params = parseQuery(queryStart < 0 ? "" : target.substring(queryStart + 1));
    String[] segments = path.substring(1).split("/");
    int code = 200;
    String body;
    if (!accessToken.equals(params.get("access_token"))) {
      code = 400;
      body = error("OAuthException", "Invalid OAuth access token.");
    } else if (segments.length == 2 && segments[1].equals("likes") && method.equals("POST")) {
      likedObjects.add(segments[0]);
      body = "{\"success\":true}";
    } else if (segments.length == 2 && segments[1].equals("likes") && method.equals("DELETE")) {
      likedObjects.remove(segments[0]);
      body = "{\"success\":true}";
    } else if (path.equals("/me/feed") && method.equals("POST")) {
      String id = Long.toString(lastPostId.incrementAndGet());
      postLinks.put(id, String.valueOf(params.get("link")));
      body = "{\"id\":" + JSONObject.quote(id) + "}";
    } else if (path.equals("/graphql") && method.equals("GET")) {
      // This echoes query_id and query_params back instead of running the query, which the real
      // endpoint does.
      body = "{\"data\":{\"query_id\":" + JSONObject.quote(params.get("query_id"))
          + ",\"query_params\":" + JSONObject.quote(params.get("query_params")) + "}}";
    } else {
      code = 404;
      body = error("GraphMethodException", "Unsupported " + method + " request " + path);
    }

    byte[] bytes = body.getBytes(UTF_8);
    OutputStream out = socket.getOutputStream();
    out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 400 ? " Bad Request" : " Not Found")
        + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
        + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
    out.write(bytes);
    out.flush();
  }

  /**
   * Errors carry only message and type; the real Graph API's error object also has a numeric code.
   */
  private static String error(String type, String message) {
    return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type + "\"}}";
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new HashMap<>();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), UTF_8));
      }
    }
    return params;
  }
}
