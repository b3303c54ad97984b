/*
 * Runs ClientMain in a separate JVM, with this test's class path and native library path, against
 * a RekallServer that serves files from a temporary folder. The tests store each content as a file
 * named by its id. run starts the child with the given arguments, waits at most 60 seconds, and
 * captures stdout as raw bytes and stderr as text for the assertions.
 */
package com.lorletix.rekall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletix.rekall.server.RekallServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ClientMain as the README starts it, a java process, against the Rekall server. */
public class ClientMainTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private RekallServer server;
  private byte[] stdout;
  private String stderr;

  @Before
  public void setUp() throws Exception {
    // The server listens on ClientMain.SERVER_PORT, the port the client connects to, and serves
    // this test's own folder.
    server = new RekallServer(folder.getRoot(), ClientMain.SERVER_PORT);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  private void run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        ClientMain.class.getName()));
    command.addAll(Arrays.asList(args));
    File out = folder.newFile();
    File err = folder.newFile();
    // Output goes to files rather than pipes, so a large stdout cannot fill a pipe buffer and
    // block the child.
    Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
    boolean exited = process.waitFor(60, TimeUnit.SECONDS);
    // The child is always killed, so one that hangs cannot outlive the test.
    process.destroyForcibly();
    stdout = Files.readAllBytes(out.toPath());
    stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    // The exit check comes after reading the output, so a timeout message includes what the child
    // printed to stderr.
    assertTrue("ClientMain did not end: " + stderr, exited);
  }

  @Test
  public void requestWritesEachContentToStdoutInOrder() throws Exception {
    byte[] first = "the first content".getBytes(StandardCharsets.UTF_8);
    // Large enough to come in several frames.
    byte[] second = new byte[50_000];
    new Random(7).nextBytes(second);
    Files.write(new File(folder.getRoot(), "id1").toPath(), first);
    Files.write(new File(folder.getRoot(), "id2").toPath(), second);

    // The ids are requested in reverse of how they were written: stdout must hold the second
    // content, then the first, joined with no separator.
    run("request", "id2", "id1");

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(second);
    expected.write(first);
    assertArrayEquals(expected.toByteArray(), stdout);
  }

  @Test
  public void unknownCommandIsReported() throws Exception {
    run("frob");
    assertEquals("Unknown command: frob", stderr.trim());
  }

  @Test
  public void contentTheServerLacksReachesOnClientError() throws Exception {
    run("request", "missing");
    assertTrue(stderr, stderr.contains("Java onClientError()!"));
    // Missing content produces no bytes on stdout, only the error report.
    assertEquals(0, stdout.length);
  }

  @Test
  public void unreachableServerReachesOnClientError() throws Exception {
    // With the server closed before the child starts, the connection fails, and that failure must
    // also reach onClientError.
    server.close();
    run("request", "id1");
    assertTrue(stderr, stderr.contains("Java onClientError()!"));
  }
}
