/*
 * Checks that getErrorUploadURI percent-encodes the app id, so "1/2" becomes the single escaped
 * segment "1%2F2" rather than two path segments.
 */
package com.lorletix.crashreporter;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OculusCrashReporterTest {

  @Test
  public void uploadUriKeepsAppIdAsOneEscapedSegment() {
    Uri uri = OculusCrashReporter.getErrorUploadURI("1/2");

    assertEquals("https://www.facebook.com/mobile/generic_android_crash_logs/1%2F2", uri.toString());
    // Decoding the last segment gives back the exact id.
    assertEquals("1/2", uri.getLastPathSegment());
  }
}
