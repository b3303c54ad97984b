/* Stand-in for ACRA's BaseCrashReporter (see stubs/README.md). */
package com.facebook.acra.reporter;

import android.app.Application;

/** The app a crash reporter reports for; subclasses choose the upload's SSL check. */
public class BaseCrashReporter {
  private final Application application;

  public BaseCrashReporter(Application application) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public boolean checkSSLCertsOnCrashReport() {
    return true;
  }
}
