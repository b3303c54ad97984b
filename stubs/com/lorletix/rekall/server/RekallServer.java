/* Stand-in for the Rekall server (see stubs/rekall/README.md). */
package com.lorletix.rekall.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the files of a folder on loopback, in frames: a content id names the file at its path
 * (a URL's path without scheme and host). The protocol is in stubs/rekall/README.md.
 */
public final class RekallServer implements Closeable {

  public static final int PORT = 4327;
  static final int FRAME_SIZE = 16 * 1024;

  private final File folder;
  private final ServerSocket serverSocket;
  private final List<Socket> sockets = new ArrayList<>();
  private final Thread acceptThread;

  public RekallServer(File folder, int port) throws IOException {
    this.folder = folder;
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    acceptThread = start(this::accept);
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Closes the server; the port is free once this returns. */
  @Override
  public void close() throws IOException {
    serverSocket.close();
    synchronized (sockets) {
      for (Socket socket : sockets) {
        socket.close();
      }
    }
    // The listening socket is released only when the accept blocked on it returns.
    try {
      acceptThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Thread start(Runnable runnable) {
    Thread thread = new Thread(runnable, "RekallServer");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void accept() {
    try {
      while (true) {
        Socket socket = serverSocket.accept();
        synchronized (sockets) {
          sockets.add(socket);
        }
        start(() -> serve(socket));
      }
    } catch (IOException e) {
      // Closed.
    }
  }

  /** Answers each request line in turn: the content's frames, or one error frame. */
  private void serve(Socket socket) {
    try (Socket s = socket) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      String line;
      while ((line = in.readLine()) != null) {
        String contentId = URLDecoder.decode(line, "UTF-8");
        File file = new File(folder, contentId.replaceFirst("^[a-z]+://[^/]*", ""));
        if (!file.isFile()) {
          byte[] message = ("No content " + contentId).getBytes(StandardCharsets.UTF_8);
          writeFrame(out, 'E', 0, 0, message, 0, message.length);
        } else {
          byte[] data = Files.readAllBytes(file.toPath());
          int last = Math.max(0, (data.length - 1) / FRAME_SIZE);
          for (int i = 0; i <= last; i++) {
            int offset = i * FRAME_SIZE;
            writeFrame(out, 'F', i, last, data, offset, Math.min(FRAME_SIZE, data.length - offset));
          }
        }
        out.flush();
      }
    } catch (IOException e) {
      // The client went away.
    } finally {
      synchronized (sockets) {
        sockets.remove(socket);
      }
    }
  }

  private static void writeFrame(DataOutputStream out, char type, int frame, int lastFrame,
      byte[] data, int offset, int length) throws IOException {
    out.writeByte(type);
    out.writeInt(frame);
    out.writeInt(lastFrame);
    out.writeInt(length);
    out.write(data, offset, length);
  }

  /** Serves the folder args[0] on port args[1] (default {@link #PORT}) until killed. */
  public static void main(String[] args) throws Exception {
    new RekallServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
    Thread.currentThread().join();
  }
}
