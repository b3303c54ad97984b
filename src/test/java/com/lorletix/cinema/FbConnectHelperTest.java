/*
 * Checks how FbConnectHelper gets its auth token from the Horizon account provider and when it
 * counts Horizon as able to do FB connect. The token is read at start and again when the
 * provider's value changes. It is refused when the package's first signature is not the trusted
 * one. Support needs a LINK activity carrying the protocol category inside the Horizon package.
 * HorizonFixture installs the package and provider and restarts the helper for each test.
 */
package com.lorletix.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FbConnectHelperTest {
  /**
   * A signature other than the trusted one.
   */
  private static final Signature OTHER_SIGNATURE = new Signature("0123456789abcdef");

  @Test
  public void trustedHorizonTokenIsReadAtStartAndAgainOnChange() throws Exception {
    HorizonFixture.install("token-1", HorizonFixture.trustedSignature());
    HorizonFixture.startFbConnect();
    assertEquals("token-1", FbConnectHelper.getFbAuthToken());
    // The query made at start logs its outcome as an analytics event.
    assertEquals("success",
        AnalyticsLog.last("FbConnectContentProvider").getJSONObject("extras").getString("result"));

    // The new token goes through the content resolver; idling the main looper delivers the change,
    // and the helper then reads the token again.
    HorizonFixture.setToken("token-2");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("token-2", FbConnectHelper.getFbAuthToken());
  }

  @Test
  public void horizonSignedOtherwiseIsRefused() throws Exception {
    // Only the first signature counts, so a trusted second one doesn't help.
    HorizonFixture.install("token-1", OTHER_SIGNATURE, HorizonFixture.trustedSignature());
    HorizonFixture.startFbConnect();

    // A refused package leaves the helper with no token.
    assertFalse(FbConnectHelper.hasValidFbUserAuthToken());
    JSONObject extras = AnalyticsLog.last("FbConnectContentProvider").getJSONObject("extras");
    assertEquals("error", extras.getString("result"));
    assertEquals("Horizon is not verified, build certificate doesn't match.",
        extras.getString("exception"));
  }

  @Test
  public void horizonSupportsFbConnectOnlyWithLinkActivityOfTheProtocol() throws Exception {
    // No Horizon package is installed here; only the activities added below matter.
    FbConnectHelper helper = HorizonFixture.startFbConnect();
    ShadowPackageManager packageManager =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    IntentFilter link = new IntentFilter("com.lorletix.horizon.fbconnect.action.LINK");
    link.addCategory(Intent.CATEGORY_DEFAULT);
    // A copy of the plain LINK filter plus the protocol category, so matching it needs both
    // categories.
    IntentFilter linkOfProtocol = new IntentFilter(link);
    linkOfProtocol.addCategory(FbConnectHelper.HORIZON_CATEGORY_PROTOCOL_VER_20160302);

    // In the Horizon package, but its filter lacks the protocol category.
    ComponentName oldLink = new ComponentName(FbConnectHelper.HORIZON_PACKAGE_NAME, "OldLink");
    packageManager.addActivityIfNotPresent(oldLink);
    packageManager.addIntentFilterForActivity(oldLink, link);
    // The right filter, but in another package.
    ComponentName elsewhere = new ComponentName("com.example.other", "Link");
    packageManager.addActivityIfNotPresent(elsewhere);
    packageManager.addIntentFilterForActivity(elsewhere, linkOfProtocol);
    // Neither half alone is enough.
    assertFalse(helper.doesHorizonSupportFbConnect());

    ComponentName newLink = new ComponentName(FbConnectHelper.HORIZON_PACKAGE_NAME, "Link");
    packageManager.addActivityIfNotPresent(newLink);
    packageManager.addIntentFilterForActivity(newLink, linkOfProtocol);
    // Support needs the protocol filter on an activity of the Horizon package itself.
    assertTrue(helper.doesHorizonSupportFbConnect());
  }
}
