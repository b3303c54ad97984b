/*
 * Checks Extras as a store of string values only. A Bundle holding any non-string value is
 * refused, built Extras do not change with their builder, and the typed getters parse the stored
 * text. The number getters fall back to the default when the key is missing or the text does not
 * parse.
 */
package com.lorletix.downloadmanager.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

  @Test
  public void bundleWithNonStringValueIsRefused() {
    Bundle bundle = new Bundle();
    bundle.putString("title", "Movie");
    assertEquals("Movie", new Extras(bundle).getString("title", null));

    bundle.putInt("size", 3);
    try {
      // Adding a single int makes the same Bundle, accepted a moment earlier, be refused.
      new Extras(bundle);
      fail();
    } catch (ClassCastException expected) {
    }
  }

  @Test
  public void builtExtrasDoNotChangeWithTheirBuilder() {
    ExtrasBuilder builder = Extras.builder().putString("title", "Movie");
    Extras extras = builder.build();
    builder.putString("title", "Other");

    // build() keeps the value current at that time, so a later put on the builder does not reach
    // existing Extras.
    assertEquals("Movie", extras.getString("title", null));
  }

  @Test
  public void typedGettersGiveTheDefaultForMissingOrUnparsableValues() {
    Extras extras =
        Extras.builder()
            .putString("bad", "12a")
            .putString("big", "3000000000")
            .putString("flag", "yes")
            .build();

    assertEquals(7L, extras.getLong("missing", 7L));
    assertEquals(7L, extras.getLong("bad", 7L));
    assertEquals(3000000000L, extras.getLong("big", 7L));
    // "3000000000" is beyond int range, so getInt gives the default 7 even though getLong parses
    // it.
    assertEquals(7, extras.getInt("big", 7));
    assertEquals(7, extras.getInt("bad", 7));
    assertTrue(extras.getBoolean("missing", true));
    // "yes" reads as false, not the default true: unlike the number getters, getBoolean does not
    // fall back on text it does not recognise.
    assertFalse(extras.getBoolean("flag", true));
  }
}
