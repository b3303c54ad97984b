/*
 * Checks that each of the two launch-report calls on OculusCinemaAnalyticsHelper writes two
 * entries to AnalyticsLog, in call order: a general cinema event with its result, then an
 * account-link event. The account-link event carries the session id on success and the exception
 * name on error.
 */
package com.lorletix.cinema.analytics;

import static org.junit.Assert.assertEquals;

import com.lorletix.cinema.AnalyticsLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OculusCinemaAnalyticsHelperTest {

  @Test
  public void horizonLaunchReportsLogBothEvents() throws Exception {
    OculusCinemaAnalyticsHelper.reportFbConnectLaunchHorizonSuccessEvent("session-1");
    OculusCinemaAnalyticsHelper.reportFbConnectLaunchHorizonErrorEvent("ActivityNotFoundException");

    List<JSONObject> events = AnalyticsLog.events();
    // Only the last four entries are checked, two per report call with success first, so entries
    // logged before this test do not affect it.
    List<JSONObject> launches = events.subList(events.size() - 4, events.size());
    assertEvent("oculus_cinema_events", "oculus_videos",
        "{\"event\":\"FbConnectHorizonLaunchEvent\",\"result\":\"success\"}", launches.get(0));
    assertEvent("moonlight_account_link", null,
        "{\"account_link_type\":\"link_account_facebook\",\"account_link_event\":\"launch_from_video\","
            + "\"account_link_external_session_id\":\"session-1\"}", launches.get(1));
    assertEvent("oculus_cinema_events", "oculus_videos",
        "{\"event\":\"FbConnectHorizonLaunchEvent\",\"result\":\"error\"}", launches.get(2));
    assertEvent("moonlight_account_link", null,
        "{\"account_link_type\":\"link_account_facebook\",\"account_link_event\":\"launch_from_video_failed\","
            + "\"exception\":\"ActivityNotFoundException\"}", launches.get(3));
  }

  private static void assertEvent(String name, String module, String extras, JSONObject event)
      throws Exception {
    assertEquals(name, event.getString("name"));
    // The null fallback makes a missing "module" key read as null, which is what the account-link
    // events are expected to have.
    assertEquals(module, event.optString("module", null));
    // The comparison is on the serialized string, so the key order of the logged extras must match
    // as well as their values.
    assertEquals(extras, event.getJSONObject("extras").toString());
  }
}
