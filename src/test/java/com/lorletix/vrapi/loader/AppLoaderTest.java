/*
 * Exercises AppLoader against a host package installed into Robolectric's package manager. load
 * succeeds only when the host's signatures match the app's own, and fails when the host is absent.
 * displayErrorAndExit starts the host's PlatformActivity with a JSON failMenu command and then
 * calls System.exit. installHost must run before load, because it gives the app its signature and
 * adds the host. ExitTrap turns the exit into an exception, so the test process survives and can
 * inspect the intent that was started.
 */
package com.lorletix.vrapi.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {
  private static final String HOST = "com.lorletix.systemactivities";

  /**
   * The app's own signature; a host installed with an equal signature passes the check, and any
   * other fails it.
   */
  private static final Signature APP_SIGNATURE = new Signature("0102");

  @Test
  public void loadCallsTheHostEntryPoint() {
    Application app = RuntimeEnvironment.getApplication();
    installHost(app, APP_SIGNATURE);

    assertEquals(HOST + " 1.2.3 (api 1, sdk 4) for com.lorletix.cinema",
        AppLoader.load(app, 1, 1, 2, 3, 4));
  }

  @Test
  public void loadRefusesAHostSignedByAnother() {
    Application app = RuntimeEnvironment.getApplication();
    installHost(app, new Signature("0304"));

    RuntimeException e = assertThrows(RuntimeException.class,
        () -> AppLoader.load(app, 1, 1, 2, 3, 4));
    assertEquals("Host package isn't signed like this app", e.getMessage());
  }

  @Test
  public void loadWithoutHostFails() {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> AppLoader.load(RuntimeEnvironment.getApplication(), 1, 1, 2, 3, 4));
    assertEquals("Couldn't load host package", e.getMessage());
  }

  @Test
  public void displayErrorAndExitStartsPlatformActivityThenExits() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SecurityManager previous = System.getSecurityManager();
    // Installed only around the call; the finally block puts the previous manager back even when
    // the assertion fails, so later code can exit normally.
    System.setSecurityManager(new ExitTrap());
    try {
      ExitTrap.Exit exit = assertThrows(ExitTrap.Exit.class,
          () -> AppLoader.displayErrorAndExit(activity, "1.0.0", "Runtime too old", true));
      // Status 0 is the value displayErrorAndExit passed to System.exit.
      assertEquals(0, exit.status);
    } finally {
      System.setSecurityManager(previous);
    }

    // The shadow recorded the start before exit was attempted, so the intent is still there after
    // the Exit exception.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(new ComponentName(HOST, HOST + ".PlatformActivity"), intent.getComponent());
    assertEquals("com.lorletix.cinema", intent.getStringExtra("intent_pkg"));
    JSONObject command = new JSONObject(intent.getStringExtra("intent_cmd"));
    assertEquals("failMenu", command.getString("Command"));
    assertEquals("1.0.0", command.getString("OVRVersion"));
    assertEquals("Runtime too old", command.getJSONObject("extraData").getString("Message"));
    assertEquals("true", command.getJSONObject("extraData").getString("RequiresUpdate"));
  }

  private static void installHost(Application app, Signature signature) {
    // Gives the app's own package info signatures, which load compares with the host's.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signatures = new Signature[] {APP_SIGNATURE};
    PackageInfo host = new PackageInfo();
    host.packageName = HOST;
    host.versionName = "1.0";
    host.signatures = new Signature[] {signature};
    host.applicationInfo = new ApplicationInfo();
    host.applicationInfo.packageName = HOST;
    shadowOf(app.getPackageManager()).installPackage(host);
  }

  /** Allows everything but System.exit, which it turns into an Exit exception. */
  private static class ExitTrap extends SecurityManager {
    /**
     * A SecurityException subclass, so System.exit, which calls checkExit before exiting, throws
     * it straight to the caller with the exit status attached.
     */
    static class Exit extends SecurityException {
      final int status;

      Exit(int status) {
        this.status = status;
      }
    }

    /**
     * The empty overrides grant every permission, including the one setSecurityManager checks when
     * the finally block restores the previous manager; only checkExit refuses.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
      throw new Exit(status);
    }
  }
}
