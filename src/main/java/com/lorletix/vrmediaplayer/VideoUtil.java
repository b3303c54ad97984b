/*
 * Static helpers that read a stream to its end and send an HTTP POST. executePost writes the
 * optional body, collects the response through readFully, and always disconnects the connection,
 * even when a step throws.
 */
package com.lorletix.vrmediaplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers for the video players.
 */
public final class VideoUtil {

  /** The DRM scheme UUID of Widevine. */
  public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  /**
   * No instances; every member is static.
   */
  private VideoUtil() {}

  /** Reads the stream to its end as UTF-8 text; the caller closes it. */
  public static String convertInputStreamToString(InputStream in) throws IOException {
    return new String(readFully(in), StandardCharsets.UTF_8);
  }

  /**
   * Posts data (none if null) to url with the given request properties (may be null), and gives
   * the response body. An error response is thrown as an IOException.
   */
  public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod("POST");
      // Output is enabled only when there is a body, so a null data sends a POST without one.
      connection.setDoOutput(data != null);
      if (requestProperties != null) {
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
          connection.setRequestProperty(property.getKey(), property.getValue());
        }
      }
      if (data != null) {
        try (OutputStream out = connection.getOutputStream()) {
          out.write(data);
        }
      }
      // HttpURLConnection.getInputStream throws an IOException for an error status, which is how
      // an error response reaches the caller.
      try (InputStream in = connection.getInputStream()) {
        return readFully(in);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Copies the stream in 4096-byte chunks until read returns -1; an empty stream gives an empty
   * array, and the stream is left open.
   */
  private static byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
}
