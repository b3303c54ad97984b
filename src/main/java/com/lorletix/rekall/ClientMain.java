/*
 * Command-line client that takes "request" followed by content IDs. It connects to a server on the
 * loopback address at port 4327, requests the IDs and runs the event loop, writing each frame's
 * bytes to standard output. An error closes the client. The constructor connects before transfer
 * is called, and transfer queues the request before looping.
 */
package com.lorletix.rekall;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ClientMain implements Client.ClientCallback {
  static final int SERVER_PORT = 4327;
  static { System.loadLibrary("rekall"); }

  private final EventBase evb_;
  private final Client client_;

  public static void main(final String[] args) throws IOException {
    if (args.length == 0) {
      System.err.println("Usage: ClientMain request <content ID>...");
      return;
    }
    // The connection is opened before the command word is checked, so an unknown command still
    // connects.
    final ClientMain cm = new ClientMain(InetAddress.getLoopbackAddress(), SERVER_PORT);
    if (args[0].equals("request")) {
      final List<String> contentIDs = new ArrayList<>();
      // Starts at 1 to skip the "request" word: "request a b" asks for a and b.
      for (int i = 1; i < args.length; i++) {
        contentIDs.add(args[i]);
      }
      cm.transfer(contentIDs);
    } else {
      System.err.println("Unknown command: " + args[0]);
    }
  }

  @Override
  public void onClientFrameAvailable(
      final long gopID,
      final long frameN,
      final long lastFrameN,
      final byte[] mediaData,
      final boolean flush) {
    // Only the raw bytes are written; the group id, frame numbers and flush flag are not used.
    System.out.write(mediaData, 0, mediaData.length);
  }

  @Override
  public void onClientError(final Exception ex) {
    System.err.println("Java onClientError()!");
    client_.close();
  }

  private ClientMain(final InetAddress serverAddress, final int serverPort) {
    evb_ = new EventBase();
    client_ = new Client(evb_);
    client_.connect(this, serverAddress, serverPort);
  }

  private void transfer(final List<String> contentIDs) {
    client_.transfer(contentIDs);
    // The event loop runs after the request is queued, which drives the connection and delivers
    // frame callbacks to this object.
    evb_.loop();
  }
}
