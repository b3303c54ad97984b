/*
 * Loads from a GatedServer through HttpBufferLoader: with the gate open, the whole body comes back
 * byte for byte. A cancel from another thread while the body is half sent makes the load return
 * null.
 */
package com.lorletix.cinema;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HttpBufferLoaderTest {

  @Test
  public void loadsUrlWhole() throws Exception {
    try (GatedServer server = new GatedServer()) {
      // The gate is opened before loading, so the server sends the whole body without pausing.
      server.open();
      assertArrayEquals(server.body, new HttpBufferLoader().LoadHttpUrl(server.getUrl(), true));
    }
  }

  @Test
  public void cancelFromAnotherThreadMidLoadGivesNull() throws Exception {
    ExecutorService worker = Executors.newSingleThreadExecutor();
    try (GatedServer server = new GatedServer()) {
      HttpBufferLoader loader = new HttpBufferLoader();
      // The load runs on a worker because it blocks until the gate opens.
      Future<byte[]> load = worker.submit(() -> loader.LoadHttpUrl(server.getUrl(), false));
      assertTrue(server.firstHalfSent.await(10, SECONDS));
      // No name is passed: the cancel applies to this loader's current load.
      loader.cancelHttpLoad();
      server.open();
      // The timeout ends the wait if the load never returns.
      assertNull(load.get(10, SECONDS));
    } finally {
      // shutdownNow interrupts the worker if the load is still running.
      worker.shutdownNow();
    }
  }
}
