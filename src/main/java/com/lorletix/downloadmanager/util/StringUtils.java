/*
 * Holds a static formatter for byte counts. For example, 5242880 is divided twice, to 5.0 with
 * exponent 2, giving "5.0 MB".
 */
package com.lorletix.downloadmanager.util;

import java.util.Locale;

/**
 * Static string helpers.
 */
public class StringUtils {
    private StringUtils() {}

    /**
     * Formats a byte count in binary units, e.g. 1536 gives "1.5 KB"; below 1024 it gives "N B".
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int exp = 0;
        // The cap of six matches the six unit letters; Long.MAX_VALUE stops at exponent 6, about
        // 8.0 EB.
        while (value >= 1024 && exp < 6) {
            value /= 1024;
            exp++;
        }
        return String.format(Locale.US, "%.1f %cB", value, "KMGTPE".charAt(exp - 1));
    }
}
