/*
 * Drives GraphQLLoader against a server named by the "graph.api.url" property. A whole load
 * returns the server's JSON, which echoes the query id and params. A cancel by query name from
 * another thread during the body makes the load return null. A token the server refuses gives an
 * empty result and a GraphQLLoading analytics event.
 */
package com.lorletix.cinema;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import graphserver.GraphApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class GraphQLLoaderTest {
  private static final String PARAMS = "{\"id\":\"42\"}";

  @After
  public void forgetServer() {
    // Each test sets the property, so it is cleared after every test, including a failed one.
    System.clearProperty("graph.api.url");
  }

  @Test
  public void loadsQueryWhole() throws Exception {
    try (GraphApiServer graph = new GraphApiServer("token-1")) {
      System.setProperty("graph.api.url", graph.getUrl());
      byte[] result = new GraphQLLoader().LoadGraphQLQuery("token-1", "feed", "123", PARAMS, true);

      JSONObject data = new JSONObject(new String(result, UTF_8)).getJSONObject("data");
      assertEquals("123", data.getString("query_id"));
      // The params string comes back unchanged, as a string value.
      assertEquals("{\"id\":\"42\"}", data.getString("query_params"));
    }
  }

  @Test
  public void cancelFromAnotherThreadMidLoadGivesNull() throws Exception {
    ExecutorService worker = Executors.newSingleThreadExecutor();
    try (GatedServer server = new GatedServer()) {
      System.setProperty("graph.api.url", server.getUrl());
      GraphQLLoader loader = new GraphQLLoader();
      // The load runs on a worker because it blocks until the server's gate opens.
      Future<byte[]> load =
          worker.submit(() -> loader.LoadGraphQLQuery("token-1", "feed", "123", "42", false));
      // Waits until half the body is out, so the cancel lands during the load.
      assertTrue(server.firstHalfSent.await(10, SECONDS));
      // The cancel names the same query, "feed", as the load.
      loader.CancelGraphQLQuery("feed");
      // Opening after the cancel lets the load finish reading, so the null comes from the cancel
      // and not from a stalled read.
      server.open();
      assertNull(load.get(10, SECONDS));
    } finally {
      // shutdownNow interrupts the worker if the load is still running.
      worker.shutdownNow();
    }
  }

  @Test
  public void failedLoadLogsGraphQLError() throws Exception {
    try (GraphApiServer graph = new GraphApiServer("token-1")) {
      System.setProperty("graph.api.url", graph.getUrl());
      byte[] result = new GraphQLLoader().LoadGraphQLQuery("expired", "feed", "123", PARAMS, true);

      // A failed load returns an empty array, not the null that a cancel gives.
      assertEquals(0, result.length);
      JSONObject extras = AnalyticsLog.last("GraphQLLoading").getJSONObject("extras");
      assertEquals("GraphQLError", extras.getString("result"));
      assertEquals("123", extras.getString("graphqlQueryId"));
      // The HTTP status reaches the exception text.
      assertTrue(extras.getString("exception"), extras.getString("exception").contains("400"));
    }
  }
}
