/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, giving the model alone
 * when it already starts with the manufacturer, and upper-casing only the first letter of the
 * result.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.os.Build;

public class FacebookAnalyticsHelper {

    /**
     * This avoids repeating the manufacturer. For example, "acme" with model "acme X1" gives "Acme
     * X1", and "acme" with model "X1" also gives "Acme X1". startsWith is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * null or empty input returns "". Only the first character is changed, and the rest is left as
     * is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // For example, "x1" gives "X1"; a string that already starts with an upper-case letter
            // is returned unchanged.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
