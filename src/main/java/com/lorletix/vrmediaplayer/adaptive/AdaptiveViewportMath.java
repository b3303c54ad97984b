package com.lorletix.vrmediaplayer.adaptive;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides methods for extracting information about content from MP4 format id.
 */
public final class AdaptiveViewportMath {
  private static final String TAG = "AdaptiveViewportMath";

  private static class ParsedFormat {
    /**
     * The first pattern captures width, yaw and pitch as groups 1, 2 and 3; the second captures
     * yaw, pitch and an optional width. Yaw and pitch may be negative or fractional.
     */
    private static final Pattern FACEBOOK_YAW_PITCH_WIDTH_PATTERN = Pattern.compile(
        "dash_qf_(\\d+)w_.+?_p\\d+_([\\.\\d\\-]+)yaw_([\\.\\d\\-]+)pitch.*");
    private static final Pattern YAW_PITCH_WIDTH_PATTERN = Pattern.compile(
        "y([\\.\\d\\-]+)_p([\\.\\d\\-]+)(?:_w(\\d+))?");
    public final float yaw;
    public final float pitch;
    public final int width;

    private ParsedFormat(float yaw, float pitch, int width) {
      this.yaw = yaw;
      this.pitch = pitch;
      this.width = width;
    }

    /**
     * Tries to extract yaw, pitch, and width from the format id. Returns null if no information
     * can be found.
     */
    public static ParsedFormat parse(String formatId) {
      Matcher matcher = FACEBOOK_YAW_PITCH_WIDTH_PATTERN.matcher(formatId);
      if (matcher.matches()) {
        // The group order differs between the two patterns, so each call passes them as yaw,
        // pitch, width.
        return parseStrings(matcher.group(2), matcher.group(3), matcher.group(1));
      } else {
        matcher = YAW_PITCH_WIDTH_PATTERN.matcher(formatId);
        if (matcher.matches()) {
          return parseStrings(matcher.group(1), matcher.group(2), matcher.group(3));
        } else {
          return null;
        }
      }
    }

    /**
     * Degrees are converted to radians, and a missing width gives 0. The character class also
     * admits text such as "1.2.3", which fails parseFloat and yields null. Example: "y90_p-45"
     * gives yaw π/2, pitch -π/4, width 0.
     */
    private static ParsedFormat parseStrings(String yaw, String pitch, String width) {
      try {
        return new ParsedFormat(
            (float) Math.toRadians(Float.parseFloat(yaw)),
            (float) Math.toRadians(Float.parseFloat(pitch)),
            width != null ? Integer.parseInt(width) : 0);
      } catch (NumberFormatException e) {
        Log.w(TAG, "Can't parse a format", e);
        return null;
      }
    }
  }

  /**
   * Returns yaw and pitch extracted from format id. Returns null if no information could be
   * found.
   */
  public static float[] extractYawAndPitchFromFormatId(String formatId) {
    float[] result = null;
    ParsedFormat parsedFormat = ParsedFormat.parse(formatId);
    if (parsedFormat != null) {
      result = new float[] {parsedFormat.yaw, parsedFormat.pitch};
    } else {
      Log.w(TAG, "Format " + formatId + " doesn't match the yaw and pitch pattern");
    }
    return result;
  }

  /** Returns video width extracted from format id, or 0 if it can't be found. */
  public static int extractWidthFromFormatId(String formatId) {
    int result = 0;
    ParsedFormat parsedFormat = ParsedFormat.parse(formatId);
    if (parsedFormat != null) {
      result = parsedFormat.width;
    } else {
      Log.w(TAG, "Format " + formatId + " doesn't match the width pattern");
    }
    return result;
  }

  /**
   * Returns the square of distance on the sphere from the angle given as a pair (longitude,
   * latitude). Angles given in radians in range [-pi; pi].
   */
  public static double relativeAngleDistance(float[] angle1, float[] angle2) {
    // Each angle is mapped to a unit vector, and the squared chord length between them is
    // returned: 0 for the same direction, 4 for opposite ones. It grows with the arc angle, so it
    // ranks candidates the same way angularDistance would.
    double x = Math.cos(angle1[0]) * Math.cos(angle1[1]) - Math.cos(angle2[0]) * Math.cos(angle2[1]);
    double y = Math.sin(angle1[1]) - Math.sin(angle2[1]);
    double z = Math.sin(angle1[0]) * Math.cos(angle1[1]) - Math.sin(angle2[0]) * Math.cos(angle2[1]);
    return x * x + y * y + z * z;
  }

  /**
   * Returns angular distance between two angles given as a pair (longitude, latitude). Angles given
   * in radians in range [-pi; pi].
   */
  public static double angularDistance(float[] angle1, float[] angle2) {
    // Haversine form. Example: (0, 0) to (π/2, 0) gives tmp 0.5 and a result of π/2.
    double tmp = Math.pow(Math.sin((angle2[1] - angle1[1]) / 2), 2) +
        Math.cos(angle1[1]) * Math.cos(angle2[1]) * Math.pow(Math.sin((angle2[0] - angle1[0]) / 2),
        2);
    return 2 * Math.atan2(Math.sqrt(tmp), Math.sqrt(1 - tmp));
  }
}
