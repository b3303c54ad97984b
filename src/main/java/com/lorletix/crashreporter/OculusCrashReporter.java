/*
 * Crash reporter subclass that always requires SSL certificate checks when sending reports, and
 * builds an upload URI for each application ID.
 */
package com.lorletix.crashreporter;

import android.app.Application;
import android.net.Uri;

import com.facebook.acra.reporter.BaseCrashReporter;

public class OculusCrashReporter extends BaseCrashReporter {

  private static final boolean VERIFY_SSL_CERTS = true;
  public static final String URI_UPLOAD_CRASH =
      "https://www.facebook.com/mobile/generic_android_crash_logs/";

  public OculusCrashReporter(Application application) {
    super(application);
  }

  @Override
  public boolean checkSSLCertsOnCrashReport() {
    return VERIFY_SSL_CERTS;
  }

  public static Uri getErrorUploadURI(String appID) {
    // appendPath adds the ID as one encoded path segment after the base path.
    return Uri.parse(URI_UPLOAD_CRASH).buildUpon().appendPath(appID).build();
  }
}
