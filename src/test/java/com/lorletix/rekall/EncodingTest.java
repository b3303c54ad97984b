/*
 * Checks that a content id encoded for a content-id URL holds only unreserved URL characters and
 * percent escapes and decodes back unchanged. Also checks that GOPIDs built from encoded ids are
 * equal for the same id, differ for another, and print as 0x followed by sixteen lowercase hex
 * digits.
 */
package com.lorletix.rekall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Content id encoding and GOP ids. Run by Robolectric so that the rekall library is loaded by the
 * same class loader as in RekallSampleSourceTest: a JVM loads a native library into one only.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {

  static {
    System.loadLibrary("rekall");
  }

  @Test
  public void encodingIsUrlSafeAndRoundTrips() {
    // Mixes a space, query separators, a plus, a lone percent sign and non-ASCII characters, each
    // of which must come out escaped for the pattern below to match.
    String contentId = "http://media.test/v 1/seg?n=2&k=a+b%/\u00e9\u2603";
    String encoded = Encoding.encodeForContentIDURL(contentId);
    assertTrue(encoded, encoded.matches("[A-Za-z0-9._~%-]+"));
    assertEquals(contentId, Encoding.decodeFromContentIDURL(encoded));
  }

  @Test
  public void gopIdComesFromTheEncodedContentId() {
    GOPID gopId = new GOPID(Encoding.encodeForContentIDURL("movie/1.m4s"));
    assertEquals(gopId, new GOPID(Encoding.encodeForContentIDURL("movie/1.m4s")));
    assertNotEquals(gopId, new GOPID(Encoding.encodeForContentIDURL("movie/2.m4s")));
    // Eighteen characters is "0x" plus sixteen hex digits; the -1 case shows that a negative value
    // prints as its unsigned bit pattern, with no minus sign.
    assertEquals(18, gopId.toString().length());
    assertEquals("0x00000000000000ff", new GOPID(255L).toString());
    assertEquals("0xffffffffffffffff", new GOPID(-1L).toString());
  }
}
