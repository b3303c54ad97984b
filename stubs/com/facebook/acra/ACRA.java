/* Stand-in for ACRA, the crash reporter library (see stubs/README.md). */
package com.facebook.acra;

import com.facebook.acra.reporter.BaseCrashReporter;

/** Entry point: installs the error reporter as the uncaught-exception handler. */
public class ACRA {

  /**
   * The reporter's crash handler takes over from the current default handler and hands each crash
   * on to it. Reports stay in the app's files folder: nothing is uploaded to uploadUri.
   */
  public static ErrorReporter init(BaseCrashReporter reporter, String uploadUri, boolean arg3) {
    ErrorReporter errorReporter =
        new ErrorReporter(reporter.getApplication(), Thread.getDefaultUncaughtExceptionHandler());
    Thread.setDefaultUncaughtExceptionHandler(errorReporter);
    return errorReporter;
  }
}
