/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.util;

import android.os.Build;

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

  public static int[] toArray(List<Integer> list) {
    int[] array = new int[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i);
    }
    return array;
  }
}
