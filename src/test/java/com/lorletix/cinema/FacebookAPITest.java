/*
 * Runs FacebookAPI's like, unlike and share calls against a local GraphApiServer, whose address
 * reaches the code through the "graph.api.url" system property. ShadowFacebookAPI collects the ids
 * of requests that succeeded or failed in queues. Tests poll these queues with a timeout because
 * requests finish off the test thread. Setup clears FbConnectHelper's static token and the
 * shadow's queues, so each test starts without a token unless it installs one.
 */
package com.lorletix.cinema;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graphserver.GraphApiServer;
import shadows.ShadowFacebookAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAPITest {
  private GraphApiServer graph;

  @Before
  public void startGraph() throws Exception {
    // The server accepts only "token-1"; a request with any other token fails with HTTP 400, as
    // the last test expects.
    graph = new GraphApiServer("token-1");
    System.setProperty("graph.api.url", graph.getUrl());
    // Without this, a token kept in a static field by an earlier test would let the no-token
    // test's calls succeed.
    HorizonFixture.forget();
    ShadowFacebookAPI.reset();
  }

  @After
  public void stopGraph() throws Exception {
    // Cleared before the server stops so the property never names a closed server.
    System.clearProperty("graph.api.url");
    graph.close();
  }

  @Test
  public void likeUnlikeAndShareReachGraphAndNativeLayer() throws Exception {
    HorizonFixture.install("token-1", HorizonFixture.trustedSignature());
    HorizonFixture.startFbConnect();

    // The first argument is the request id, which comes back through the shadow's queues.
    FacebookAPI.postLike(1, "42");
    // poll waits up to 10 s and gives null on timeout, which fails the equality instead of
    // hanging.
    assertEquals(Integer.valueOf(1), ShadowFacebookAPI.succeededRequests().poll(10, SECONDS));
    assertTrue(graph.isLiked("42"));
    FacebookAPI.deleteLike(2, "42");
    assertEquals(Integer.valueOf(2), ShadowFacebookAPI.succeededRequests().poll(10, SECONDS));
    assertFalse(graph.isLiked("42"));
    FacebookAPI.postShare(3, "42");
    assertEquals(Integer.valueOf(3), ShadowFacebookAPI.succeededRequests().poll(10, SECONDS));
    // A share posts a link built from the object id.
    assertEquals(Arrays.asList("https://www.facebook.com/42"),
        new ArrayList<>(graph.getPostLinks()));
    assertTrue(ShadowFacebookAPI.failedRequests().isEmpty());
  }

  @Test
  public void withoutTokenEveryCallFailsAndIsLogged() throws Exception {
    // Nothing is installed, so FbConnectHelper has no token.
    FacebookAPI.postLike(4, "42");
    FacebookAPI.deleteLike(5, "42");
    FacebookAPI.postShare(6, "42");

    // Read without waiting: with no token each failure is reported before its call returns, in
    // call order.
    assertEquals(Arrays.asList(4, 5, 6), new ArrayList<>(ShadowFacebookAPI.failedRequests()));
    List<String> results = new ArrayList<>();
    for (JSONObject event : AnalyticsLog.events()) {
      JSONObject extras = event.getJSONObject("extras");
      if (extras.getString("event").equals("FacebookAPI")) {
        assertEquals("User does not have a valid FB auth token", extras.getString("exception"));
        results.add(extras.getString("result"));
      }
    }
    // The result extra names the kind of call, one event per call, in call order.
    assertEquals(Arrays.asList("likeEvent", "deleteLikeEvent", "shareVideoEvent"), results);
    assertFalse(graph.isLiked("42"));
  }

  @Test
  public void httpErrorFailsAndIsLogged() throws Exception {
    // Installed and trusted, but the server refuses this token.
    HorizonFixture.install("expired-token", HorizonFixture.trustedSignature());
    HorizonFixture.startFbConnect();

    FacebookAPI.postLike(7, "42");
    assertEquals(Integer.valueOf(7), ShadowFacebookAPI.failedRequests().poll(10, SECONDS));
    assertFalse(graph.isLiked("42"));
    JSONObject extras = AnalyticsLog.last("FacebookAPI").getJSONObject("extras");
    assertEquals("likeEvent", extras.getString("result"));
    // The server's 400 status reaches the analytics event as the exception text.
    assertEquals("Unexpected code 400", extras.getString("exception"));
  }
}
