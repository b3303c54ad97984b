/*
 * Java handle on a native client. The constructor runs native init with an EventBase, connect
 * registers a callback that receives frame bytes or errors, and transfer requests a list of
 * content IDs. cpp_ and cppCB_ are set by native code; no Java method here reads or writes them.
 */
package com.lorletix.rekall;

import java.net.InetAddress;
import java.util.List;

/**
 * Rekall client.
 */
public class Client {
  // Hold pointer, private to the native layer.
  private long cpp_, cppCB_;

  public static interface ClientCallback {
    public void onClientFrameAvailable(
        long gopID, long frame, long lastFrame, byte[] frameBuffer, boolean flush);
    public void onClientError(Exception ex);
  }

  public Client(final EventBase evb) {
    init(evb);
  }

  private native void init(final EventBase evb);
  public native void connect(ClientCallback callback, InetAddress address, int port);
  public native void transfer(List<String> contentIDs);
  public native void close();
}
