/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.util;

import android.os.Build;

import java.net.URI;
import java.util.List;
import java.util.Locale;

/** Small helpers. */
public final class Util {

  /** The SDK version of the device. */
  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {}

  public static String toLowerInvariant(String text) {
    return text == null ? null : text.toLowerCase(Locale.US);
  }

  /** Resolves reference against base; either may be null or empty. */
  public static String resolve(String base, String reference) {
    if (reference == null || reference.isEmpty()) {
      return base == null ? "" : base;
    }
    if (base == null || base.isEmpty()) {
      return reference;
    }
    return URI.create(base).resolve(reference).toString();
  }

  public static int[] toArray(List<Integer> list) {
    // A null list throws NullPointerException here, where ExoPlayer's Util.toArray returns null.
    int[] array = new int[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i);
    }
    return array;
  }
}
