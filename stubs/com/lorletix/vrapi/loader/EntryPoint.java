/* Stand-in for the VR runtime's entry point in the host package com.lorletix.systemactivities (see stubs/README.md). */
package com.lorletix.vrapi.loader;

import android.content.Context;

/** Answers the app's loader with the runtime's version string, built from what it was given. */
public class EntryPoint {

  public static String load(Context appContext, Context hostContext, int sdkApiVersion,
      int apiVersionMajor, int apiVersionMinor, int apiVersionPatch, int sdkVersion) {
    return hostContext.getPackageName() + " " + apiVersionMajor + "." + apiVersionMinor + "."
        + apiVersionPatch + " (api " + sdkApiVersion + ", sdk " + sdkVersion + ") for "
        + appContext.getPackageName();
  }
}
