/*
 * Models pixel density for the offset cubemap by placing a projection that is uniform in solid
 * angle at distance 0.7 from the sphere's centre, then compares the density in a given direction
 * with the density straight ahead.
 */
package com.lorletix.vrmediaplayer.analytics;

/**
 * Scores how much of a format's resolution the viewer gets when looking away from the centre of
 * the viewport the format was made for.
 */
public final class QualityScoreHelper {

  public enum Projection {
    UNDEFINED,
    CUBEMAP,
    /** A cubemap rendered from a point offset 0.7 of the sphere radius towards the viewport. */
    OFFSET_Z07_CUBEMAP,
  }

  /**
   * The offset d used for OFFSET_Z07_CUBEMAP; being below 1 keeps the point inside the unit
   * sphere, so r in offsetDensity stays above 0.
   */
  private static final double OFFSET_Z07 = 0.7;

  private QualityScoreHelper() {}

  /**
   * Returns the pixel density seen at the given angles from the viewport centre, relative to the
   * density at the centre: 1 at the centre, in (0, 1] elsewhere. Plain cubemaps (and unknown
   * projections) count as uniform.
   *
   * @param phiDegrees The horizontal angle from the viewport centre.
   * @param thetaDegrees The vertical angle from the viewport centre.
   */
  public static double getScore(Projection projection, float phiDegrees, float thetaDegrees) {
    if (projection != Projection.OFFSET_Z07_CUBEMAP) {
      return 1.0;
    }
    // The angle a between the view direction and the viewport centre, seen from the sphere's
    // centre: cos(a) = cos(phi) * cos(theta).
    double cosA = Math.cos(Math.toRadians(phiDegrees)) * Math.cos(Math.toRadians(thetaDegrees));
    // Dividing by the density at cos(a) = 1 makes the centre score 1. Example: at phi 90 degrees,
    // cos(a) = 0, giving 0.550 / 11.11, about 0.049; straight behind, cos(a) = -1 gives 0.346 /
    // 11.11, about 0.031.
    return offsetDensity(OFFSET_Z07, cosA) / offsetDensity(OFFSET_Z07, 1.0);
  }

  /**
   * The pixels per solid angle seen from the centre of the unit sphere, at angle a from the
   * offset direction, of a projection uniform in solid angle around the point d along that
   * direction. A patch of the sphere at distance r from that point, tilted by b from it, spans
   * cos(b) / r^2 as much solid angle there as it does from the centre, where
   * r^2 = 1 + d^2 - 2 d cos(a) and cos(b) = (1 - d cos(a)) / r.
   */
  private static double offsetDensity(double d, double cosA) {
    double r = Math.sqrt(1 + d * d - 2 * d * cosA);
    // cos(b) / r^2 with cos(b) = (1 - d cos(a)) / r collapses to (1 - d cos(a)) / r^3; at d = 0.7
    // and cos(a) = 1, r = 0.3 and the density is 0.3 / 0.027 = 11.11.
    return (1 - d * cosA) / (r * r * r);
  }
}
