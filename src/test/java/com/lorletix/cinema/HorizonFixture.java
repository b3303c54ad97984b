/*
 * install registers a package under FbConnectHelper's Horizon package name with the given
 * signatures in the shadow package manager. It then creates AccountProvider under the authority of
 * its account URI and writes the token through the content resolver. startFbConnect must follow
 * install for the helper to see the package, and forget clears the helper's static state so the
 * next start begins fresh.
 */
package com.lorletix.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.lorletix.horizon.fbconnect.AccountProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Installs the Horizon stand-in and restarts FbConnectHelper the way the app's start does. */
final class HorizonFixture {

  /** Horizon with the given signatures, its provider holding token. */
  static void install(String token, Signature... signatures) {
    PackageInfo horizon = new PackageInfo();
    horizon.packageName = FbConnectHelper.HORIZON_PACKAGE_NAME;
    // Kept in the given order, since the helper checks only the first signature.
    horizon.signatures = signatures;
    horizon.applicationInfo = new ApplicationInfo();
    horizon.applicationInfo.packageName = horizon.packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(horizon);
    ProviderInfo info = new ProviderInfo();
    // Registered under ACCOUNT_URI's authority, so resolver calls on that URI reach this provider.
    info.authority = AccountProvider.ACCOUNT_URI.getAuthority();
    info.packageName = horizon.packageName;
    Robolectric.buildContentProvider(AccountProvider.class).create(info);
    // Written through the resolver, the same path the app reads from.
    setToken(token);
  }

  static void setToken(String token) {
    ContentValues values = new ContentValues();
    values.put(AccountProvider.COLUMN_ACCESS_TOKEN, token);
    RuntimeEnvironment.getApplication().getContentResolver()
        .update(AccountProvider.ACCOUNT_URI, values, null, null);
  }

  /** The trusted release signature the app ships with. */
  static Signature trustedSignature() throws ReflectiveOperationException {
    Field field = Class.forName("com.lorletix.cinema.trustedpackages.OculusTrustedCertificates")
        .getField("OCULUS_HORIZON_RELEASE_SIGNATURE");
    field.setAccessible(true);
    // A static field, so it is read with a null receiver; a missing class or field throws
    // ReflectiveOperationException to the test.
    return (Signature) field.get(null);
  }

  /**
   * FbConnectHelper keeps its first context in static fields, which outlive one test's app:
   * forget them, then create it and query Horizon as CinemaApplication.onCreate does.
   */
  static FbConnectHelper startFbConnect() throws ReflectiveOperationException {
    // Forgetting first makes getInstance build a new helper with this test's application instead
    // of returning an older one.
    forget();
    FbConnectHelper helper = FbConnectHelper.getInstance(RuntimeEnvironment.getApplication());
    FbConnectHelper.queryFbAuthTokenFromHorizon();
    return helper;
  }

  static void forget() throws ReflectiveOperationException {
    // Both the helper and its cached token are set to null.
    for (String name : new String[] {"sFbConnectHelper", "sFbAuthToken"}) {
      Field field = FbConnectHelper.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }
}
