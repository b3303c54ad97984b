/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

/**
 * Reads http(s) URIs with {@link HttpURLConnection}, asking for the spec's range, and reports
 * the request and the transfer to its listener.
 */
public class DefaultHttpDataSource implements UriDataSource {

  public static final int DEFAULT_TIMEOUT_MS = 8000;

  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener listener;

  private HttpURLConnection connection;
  private InputStream inputStream;
  private boolean opened;
  private long bytesToSkip;
  private long bytesToRead;
  private long bytesRead;

  /** @param contentTypePredicate rejects a response by its content type; may be null. */
  public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
    this(userAgent, contentTypePredicate, null);
  }

  public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    int requestId = listener != null ? listener.onRequestSent() : -1;
    int responseCode;
    try {
      connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
      connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
      connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
      connection.setRequestProperty("User-Agent", userAgent);
      if (dataSpec.position != 0 || dataSpec.length != -1) {
        String end =
            dataSpec.length != -1 ? Long.toString(dataSpec.position + dataSpec.length - 1) : "";
        connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
      }
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      closeConnection();
      if (listener != null) {
        listener.onRequestFailed(requestId);
      }
      throw new IOException("Unable to connect to " + dataSpec.uri, e);
    }
    String contentType = connection.getContentType();
    if (responseCode < 200 || responseCode > 299
        || (contentTypePredicate != null && !contentTypePredicate.test(contentType))) {
      closeConnection();
      if (listener != null) {
        listener.onRequestFailed(requestId);
      }
      // Every failure here is a plain IOException. The library throws its own HTTP data source
      // exception types, such as one for an invalid response code or content type, and these carry
      // the response details.
      throw new IOException(
          "Response " + responseCode + " (" + contentType + ") for " + dataSpec.uri);
    }
    if (listener != null) {
      listener.onResponseReceived(requestId);
    }
    // A server that ignores the range answers 200 from the start of the resource.
    bytesToSkip = responseCode == 200 ? dataSpec.position : 0;
    // The length comes only from Content-Length here. The library's source also reads the
    // Content-Range header and uses it when Content-Length is absent or disagrees with it.
    long contentLength = connection.getContentLengthLong();
    bytesToRead = dataSpec.length != -1 ? dataSpec.length
        : contentLength != -1 ? contentLength - bytesToSkip : -1;
    bytesRead = 0;
    inputStream = connection.getInputStream();
    opened = true;
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    while (bytesToSkip > 0) {
      int skipped = inputStream.read(buffer, offset, (int) Math.min(bytesToSkip, readLength));
      if (skipped == -1) {
        throw new EOFException();
      }
      bytesToSkip -= skipped;
    }
    if (bytesToRead != -1) {
      if (bytesRead == bytesToRead) {
        return -1;
      }
      readLength = (int) Math.min(readLength, bytesToRead - bytesRead);
    }
    int read = inputStream.read(buffer, offset, readLength);
    if (read == -1) {
      if (bytesToRead != -1) {
        throw new EOFException();
      }
      return -1;
    }
    bytesRead += read;
    if (listener != null) {
      listener.onBytesTransferred(read);
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } finally {
      inputStream = null;
      closeConnection();
      if (opened) {
        opened = false;
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    }
  }

  @Override
  public String getUri() {
    return connection == null ? null : connection.getURL().toString();
  }

  private void closeConnection() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }
}
