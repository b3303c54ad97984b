/*
 * Checks FallbackDataSource over sources tried in turn against the loopback server. The sources
 * after the first are tried in order, and the first constructor argument is the failsafe tried
 * last. A source that fails to open or fails mid-read is replaced by the next, which reopens the
 * same DataSpec. The source that served is kept for later opens, and the failsafe's own failures
 * reach the caller. Each switch is observed through a PlayerAnalytics proxy that records
 * onDataSourceChanged.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FallbackDataSourceTest {

  private static final String MOVIE = "0123456789abcdefghij";

  private final LoopbackHttpServer server = new LoopbackHttpServer();
  private final List<String> sourceNames = new ArrayList<>();
  private final DataSpec spec;

  /**
   * Binding the server can throw; JUnit builds a new instance per test, so each test gets its own
   * server.
   */
  public FallbackDataSourceTest() throws IOException {
    server.bodies.put("/movie", MOVIE.getBytes());
    // Position 2 and length 10 of the 20-byte body are the bytes "23456789ab", requested as range
    // 2-11.
    spec = new DataSpec(Uri.parse(server.url("/movie")), 2, 10, null);
  }

  @After
  public void tearDown() throws IOException {
    server.close();
  }

  @Test
  public void movesOnWhenOpenOrReadFailsAndReopensAtTheSameSpec() throws IOException {
    // The first source rejects the content type, the second loses its connection halfway.
    server.truncatedResponses = 2;
    FallbackDataSource source = withAnalytics(new FallbackDataSource(
        new DefaultUriDataSource(RuntimeEnvironment.getApplication(), "test"),
        new DefaultHttpDataSource("test", type -> type.startsWith("audio/")),
        new OkHttpDataSource("test", null, null, 8000, 4000)));

    assertEquals(10, source.open(spec));
    String read = readToEnd(source);
    source.close();

    // The second source gave half the span before failing; the failsafe starts it again.
    assertEquals("23456" + "23456789ab", read);
    // All three requests ask for the same range, so every reopen used the unchanged spec.
    assertEquals(Arrays.asList("/movie 2-11", "/movie 2-11", "/movie 2-11"), server.requests);
    assertEquals(
        Arrays.asList("DefaultHttpDataSource", "OkHttpDataSource", "DefaultUriDataSource"),
        sourceNames);
  }

  @Test
  public void laterOpensStayWithTheSourceThatServed() throws IOException {
    FallbackDataSource source = withAnalytics(new FallbackDataSource(
        new DefaultUriDataSource(RuntimeEnvironment.getApplication(), "test"),
        new OkHttpDataSource("test", null, null, 8000, 4000)));
    for (int i = 0; i < 2; i++) {
      source.open(spec);
      assertEquals("23456789ab", readToEnd(source));
      source.close();
    }
    // A single notification: the second open went straight to the source already in use, so there
    // was no switch to report.
    assertEquals(Arrays.asList("OkHttpDataSource"), sourceNames);
  }

  @Test
  public void failuresOfTheFailsafeReachTheCaller() throws IOException {
    FallbackDataSource source = withAnalytics(new FallbackDataSource(
        new DefaultUriDataSource(RuntimeEnvironment.getApplication(), "test"),
        new OkHttpDataSource("test", null, null, 8000, 4000)));
    try {
      source.open(new DataSpec(Uri.parse(server.url("/missing"))));
      fail("opened a missing movie");
    } catch (IOException expected) {
      // Neither source could open it.
    }
    assertEquals(Arrays.asList("OkHttpDataSource", "DefaultUriDataSource"), sourceNames);

    server.truncatedResponses = 1;
    source.open(spec);
    try {
      readToEnd(source);
      fail("read a truncated movie to its end");
    } catch (IOException expected) {
      // The failsafe has no source after it.
    }
  }

  private FallbackDataSource withAnalytics(FallbackDataSource source) {
    // Every interface method returns null, which suits void methods; a method with a primitive
    // return type would throw when called through this proxy.
    return source.setPlayerAnalytics((VrMediaPlayer.PlayerAnalytics) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {VrMediaPlayer.PlayerAnalytics.class},
        (proxy, method, args) -> {
          if (method.getName().equals("onDataSourceChanged")) {
            sourceNames.add((String) args[0]);
          }
          return null;
        }));
  }

  private static String readToEnd(DataSource source) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Four bytes at a time, so a 10-byte span takes several reads, and a cut response fails
    // between them after handing over what arrived.
    byte[] buffer = new byte[4];
    for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toString();
  }
}
