/*
 * Opens one HTTP request for a DataSpec and serves its body through read until close. open sends a
 * Range header when the spec starts later or has a length, rejects error responses or content
 * types the predicate turns down, and works out how many bytes to skip and to read. read first
 * discards the skip bytes and then enforces the expected length; close releases the response and
 * ends the transfer. Calls follow DataSource order, open then read then close, and the optional
 * listener hears of each step.
 */
package com.lorletix.vrmediaplayer;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * An http(s) {@link DataSource} on OkHttp. It asks for the range of the {@link DataSpec}, reports
 * the request and the transfer to its listener, and gives failed requests and error responses as
 * IOExceptions.
 */
public class OkHttpDataSource implements DataSource {

  private final OkHttpClient client;
  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener listener;

  /**
   * Set by open and cleared by closeResponse; read expects open to have succeeded.
   */
  private Response response;
  private InputStream responseStream;
  private boolean opened;
  /**
   * Bytes still to be discarded from the body before the requested data starts.
   */
  private long bytesToSkip;
  /**
   * Expected length of the data, or -1 when it is unknown.
   */
  private long bytesToRead;
  private long bytesRead;

  /**
   * @param contentTypePredicate rejects a response by its content type; null accepts all.
   * @param listener hears of requests and transfers; may be null.
   */
  public OkHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener, int connectTimeoutMs, int readTimeoutMs) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
    client = new OkHttpClient();
    client.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
    client.setReadTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    Request.Builder request = new Request.Builder().url(dataSpec.uri.toString())
        .header("User-Agent", userAgent);
    // For example, position 100 with length 50 sends "bytes=100-149"; with length -1 it sends
    // "bytes=100-"; a whole-resource spec sends no Range header.
    if (dataSpec.position != 0 || dataSpec.length != -1) {
      String end =
          dataSpec.length != -1 ? Long.toString(dataSpec.position + dataSpec.length - 1) : "";
      request.header("Range", "bytes=" + dataSpec.position + "-" + end);
    }
    // The id links this request's later listener calls; -1 when there is no listener.
    int requestId = listener != null ? listener.onRequestSent() : -1;
    try {
      response = client.newCall(request.build()).execute();
    } catch (IOException e) {
      if (listener != null) {
        listener.onRequestFailed(requestId);
      }
      throw new IOException("Unable to connect to " + dataSpec.uri, e);
    }
    String contentType = response.header("Content-Type");
    // A missing Content-Type header is passed to the predicate as null.
    if (!response.isSuccessful()
        || (contentTypePredicate != null && !contentTypePredicate.test(contentType))) {
      int code = response.code();
      // The response is closed before throwing, so a rejected request leaves nothing open.
      closeResponse();
      if (listener != null) {
        listener.onRequestFailed(requestId);
      }
      throw new IOException("Response " + code + " (" + contentType + ") for " + dataSpec.uri);
    }
    if (listener != null) {
      listener.onResponseReceived(requestId);
    }
    // A server that ignores the range answers 200 from the start of the resource.
    bytesToSkip = response.code() == 200 ? dataSpec.position : 0;
    long contentLength = response.body().contentLength();
    // For example, a 200 response of 1000 bytes for position 100 with no length gives 900 bytes to
    // read after skipping 100.
    bytesToRead = dataSpec.length != -1 ? dataSpec.length
        : contentLength != -1 ? contentLength - bytesToSkip : -1;
    bytesRead = 0;
    responseStream = response.body().byteStream();
    // Set only after every check passes, so close reports a transfer end only for an open that
    // succeeded.
    opened = true;
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    while (bytesToSkip > 0) {
      // Skipped bytes are read into the caller's buffer and later overwritten; a stream that ends
      // while skipping means the range start was past the data.
      int skipped = responseStream.read(buffer, offset, (int) Math.min(bytesToSkip, readLength));
      if (skipped == -1) {
        throw new EOFException();
      }
      bytesToSkip -= skipped;
    }
    if (bytesToRead != -1) {
      // Once the expected length is reached, end of input is reported without touching the stream.
      if (bytesRead == bytesToRead) {
        return -1;
      }
      // Caps the read so that no bytes beyond the requested range are returned.
      readLength = (int) Math.min(readLength, bytesToRead - bytesRead);
    }
    int read = responseStream.read(buffer, offset, readLength);
    if (read == -1) {
      if (bytesToRead != -1) {
        // With a known length, an early end is an error rather than a normal end of input.
        throw new EOFException("Ended after " + bytesRead + " of " + bytesToRead + " bytes");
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
    // The finally block reports the transfer end even if closing the body throws.
    try {
      closeResponse();
    } finally {
      if (opened) {
        opened = false;
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    }
  }

  private void closeResponse() throws IOException {
    // The fields are cleared before the body is closed, so a throwing close still leaves no stale
    // response, and a second call does nothing.
    responseStream = null;
    if (response != null) {
      Response closing = response;
      response = null;
      closing.body().close();
    }
  }
}
