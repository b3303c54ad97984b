/*
 * Checks OkHttpDataSource against the loopback server. An open with a position and length sends
 * the matching Range request and reads just those bytes. The TransferListener hears of each
 * request, then its response or failure, then the transfer's start, byte counts and end, in that
 * order. RecordingListener writes every callback into events and hands out request ids 0, 1 and so
 * on from onRequestSent, which the source echoes back.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpDataSourceTest {

  private final LoopbackHttpServer server = new LoopbackHttpServer();
  private final List<String> events = new ArrayList<>();
  private final OkHttpDataSource source =
      new OkHttpDataSource("test", null, new RecordingListener(), 8000, 4000);

  public OkHttpDataSourceTest() throws IOException {}

  @After
  public void tearDown() throws IOException {
    server.close();
  }

  @Test
  public void readsTheRangeOfTheSpecAndReportsTheTransfer() throws IOException {
    server.bodies.put("/movie", "0123456789".getBytes());

    // Position 3 and length 4 of "0123456789" ask for bytes 3-6, which are "3456"; open returns
    // the length, 4.
    assertEquals(4, source.open(new DataSpec(Uri.parse(server.url("/movie")), 3, 4, null)));
    byte[] buffer = new byte[10];
    int read = 0;
    // Reads until -1; the buffer has room for 10, so ending at 4 bytes shows that the source stops
    // at the spec's length.
    for (int n; (n = source.read(buffer, read, buffer.length - read)) != -1; ) {
      read += n;
    }
    source.close();

    assertEquals("3456", new String(buffer, 0, read));
    assertEquals(Arrays.asList("/movie 3-6"), server.requests);
    assertEquals("sent", events.get(0));
    assertEquals("response 0", events.get(1));
    assertEquals("start", events.get(2));
    assertEquals("end", events.get(events.size() - 1));
    assertEquals(read, events.stream().filter(e -> e.startsWith("bytes"))
        .mapToInt(e -> Integer.parseInt(e.substring(6))).sum());
  }

  @Test
  public void errorResponsesAndRefusedConnectionsAreIoExceptions() throws IOException {
    assertOpenFails(server.url("/missing"));
    int closedPort;
    // Bound and closed at once, leaving a loopback port nothing listens on, so the later
    // connection is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      closedPort = socket.getLocalPort();
    }
    assertOpenFails("http://127.0.0.1:" + closedPort + "/movie");
    source.close();

    // Each failed request is reported once, and no transfer starts or ends.
    assertEquals(Arrays.asList("sent", "failed 0", "sent", "failed 1"), events);
  }

  private void assertOpenFails(String url) {
    try {
      source.open(new DataSpec(Uri.parse(url)));
      fail("opened " + url);
    } catch (IOException expected) {
      // The request failed as it should.
    }
  }

  private final class RecordingListener implements TransferListener {
    private int nextId;

    @Override
    public void onTransferStart() {
      events.add("start");
    }

    @Override
    public void onBytesTransferred(int bytesTransferred) {
      events.add("bytes " + bytesTransferred);
    }

    @Override
    public void onTransferEnd() {
      events.add("end");
    }

    @Override
    public int onRequestSent() {
      events.add("sent");
      // Ids count up from 0 in each test, since every test has a new listener: the first request
      // gets 0, the second 1.
      return nextId++;
    }

    @Override
    public void onResponseReceived(int requestId) {
      events.add("response " + requestId);
    }

    @Override
    public void onRequestFailed(int requestId) {
      events.add("failed " + requestId);
    }
  }
}
