/*
 * Loads code from a separate host package into this process and hands control to it. load builds a
 * host package context that includes its code, after checking that both packages are signed alike.
 * It then loads the host's entry class through that context's class loader and reflectively calls
 * its static load method, returning the String that method gives back. displayErrorAndExit instead
 * sends a failure command to a host activity and ends the process. Each failure on the load path
 * is rethrown as a RuntimeException with its cause attached.
 */
package com.lorletix.vrapi.loader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AppLoader {

  private static final String TAG = "VrApiLoader";
  private static final String HOST_PACKAGE = "com.lorletix.systemactivities";
  private static final String HOST_LOADER_CLASS = "com.lorletix.vrapi.loader.EntryPoint";
  private static final String HOST_ACTIVITY_CLASS = "com.lorletix.systemactivities.PlatformActivity";

  /**
   * Returns a context whose class loader can load the host's classes; throws if the host package
   * is not installed or its signature does not match this app's.
   */
  private static Context getHostContext(final Application app) {
    try {
      PackageManager pm = app.getPackageManager();
      PackageInfo info = pm.getPackageInfo(HOST_PACKAGE, 0 /* flags */);
      Log.i(TAG, "Loading " + info.packageName + " version " + info.versionName + " code " + info.versionCode);
      // The host's code runs in this process, so it has to be signed like this app.
      if (pm.checkSignatures(app.getPackageName(), HOST_PACKAGE) != PackageManager.SIGNATURE_MATCH) {
        throw new RuntimeException("Host package isn't signed like this app");
      }
      return app.createPackageContext(HOST_PACKAGE,
                                      Context.CONTEXT_INCLUDE_CODE |
                                          Context.CONTEXT_IGNORE_SECURITY);
    } catch (final PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Couldn't load host package", e);
    }
  }

  /**
   * Passing true for initialize runs the class's static initializers before load is looked up.
   */
  private static Class getLoaderClass(final Context hostContext) {
    final ClassLoader classLoader = hostContext.getClassLoader();
    try {
      return Class.forName(HOST_LOADER_CLASS, true /* initialize */, classLoader);
    } catch (final ClassNotFoundException e) {
      throw new RuntimeException("Couldn't find target class", e);
    }
  }

  /**
   * getMethod finds only public methods, and the parameter types must match exactly: two Contexts
   * followed by five ints, in the order load passes them.
   */
  private static Method getLoaderMethod(final Context hostContext) {
    final Class hostLoader = getLoaderClass(hostContext);
    try {
      return hostLoader.getMethod("load",
                                  Context.class, Context.class,
                                  int.class, int.class, int.class, int.class, int.class);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Couldn't find target method", e);
    }
  }

  /**
   * Once System.exit runs, this method does not return to its caller.
   */
  static void displayErrorAndExit(final Activity activity, final String ovrVersion, final String errorMessage, final boolean requiresUpdate) {
    Log.e(TAG, errorMessage);

    final Intent intent = new Intent();
    final ComponentName cname = new ComponentName(HOST_PACKAGE, HOST_ACTIVITY_CLASS);
    intent.setComponent(cname);
    // JSONObject.quote escapes the error message, so quotes or newlines in it keep the JSON valid;
    // ovrVersion is inserted as given.
    final String intentCmd =
        "{\n" +
            "  \"Command\":     \"failMenu\",\n" +
            "  \"OVRVersion\":  \"" + ovrVersion + "\",\n" +
            "  \"extraData\": {\n" +
            "    \"Reason\":  \"" + /* reason */ "" + "\",\n" +
            "    \"Tag\":     \"" + TAG + "\",\n" +
            "    \"Message\": " + JSONObject.quote(errorMessage) + ",\n" +
            "    \"RequiresUpdate\": \"" + (requiresUpdate ? "true" : "false") + "\"\n" +
            "\t}\n" +
        "}\n";

    intent.putExtra("intent_cmd", intentCmd);
    intent.putExtra("intent_pkg", activity.getApplicationContext().getPackageName());
    // FLAG_ACTIVITY_NO_ANIMATION is used together with overridePendingTransition below.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivity(intent);

    // Hide immediate transition to Platform UI.
    activity.overridePendingTransition(0, 0);
    // Terminate the process right away.
    System.exit(0);
  }

  static String load(final Context context,
                     final int sdkApiVersion,
                     final int apiVersionMajor, final int apiVersionMinor, final int apiVersionPatch,
                     final int sdkVersion) {
    // The Application is passed to the host as the first Context argument and hostContext as the
    // second.
    final Application app = (Application) context.getApplicationContext();
    final Context hostContext = getHostContext(app);
    final Method loaderMethod = getLoaderMethod(hostContext);
    try {
      // The receiver is null because the method is static, and invoke autoboxes the int arguments.
      // If the host's load throws, the exception arrives wrapped in InvocationTargetException, so
      // the real error is further down the cause chain.
      return (String) loaderMethod.invoke(null /* static */,
                                          app, hostContext,
                                          sdkApiVersion,
                                          apiVersionMajor, apiVersionMinor, apiVersionPatch,
                                          sdkVersion);
    } catch (final IllegalAccessException e) {
      throw new RuntimeException("Couldn't invoke method", e);
    } catch (final InvocationTargetException e) {
      throw new RuntimeException("Couldn't invoke method", e);
    }
  }
}
