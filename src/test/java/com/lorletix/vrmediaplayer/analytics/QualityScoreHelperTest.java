/*
 * Checks QualityScoreHelper.getScore for angles in degrees: undefined and plain cubemap
 * projections score exactly 1 everywhere. The offset cubemap scores 1 at its centre and falls
 * strictly as the angle from the centre grows to 180°. It depends only on that angle, not its sign
 * or whether it is in yaw or pitch.
 */
package com.lorletix.vrmediaplayer.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletix.vrmediaplayer.analytics.QualityScoreHelper.Projection;

import org.junit.Test;

public class QualityScoreHelperTest {

  @Test
  public void plainCubemapsAndUnknownProjectionsScoreOneEverywhere() {
    for (Projection projection : new Projection[] {Projection.UNDEFINED, Projection.CUBEMAP}) {
      // A delta of 0 demands exactly 1.0.
      assertEquals(1.0, QualityScoreHelper.getScore(projection, 0, 0), 0);
      assertEquals(1.0, QualityScoreHelper.getScore(projection, 90, 45), 0);
      assertEquals(1.0, QualityScoreHelper.getScore(projection, 180, 0), 0);
    }
  }

  @Test
  public void offsetCubemapScoresOneAtTheCentreAndFallsAwayFromIt() {
    Projection offset = Projection.OFFSET_Z07_CUBEMAP;
    assertEquals(1.0, QualityScoreHelper.getScore(offset, 0, 0), 1e-9);
    double previous = 1.0;
    // Ten-degree steps from 10° to 180°: each score must stay above 0 and below the one before.
    for (int degrees = 10; degrees <= 180; degrees += 10) {
      double score = QualityScoreHelper.getScore(offset, degrees, 0);
      assertTrue(degrees + " degrees", score > 0 && score < previous);
      previous = score;
    }
    // Seen from 0.7 of the radius ahead: 0.09 / 1.49^1.5 of the centre at the side, and
    // (0.3 / 1.7)^2 behind.
    assertEquals(0.09 / Math.pow(1.49, 1.5), QualityScoreHelper.getScore(offset, 90, 0), 1e-6);
    assertEquals(Math.pow(0.3 / 1.7, 2), QualityScoreHelper.getScore(offset, 180, 0), 1e-6);
    // Only the angle from the centre counts, not its direction.
    assertEquals(QualityScoreHelper.getScore(offset, 40, 0),
        QualityScoreHelper.getScore(offset, -40, 0), 1e-9);
    // The same 40° taken in pitch instead of yaw must give the same score.
    assertEquals(QualityScoreHelper.getScore(offset, 40, 0),
        QualityScoreHelper.getScore(offset, 0, -40), 1e-9);
  }
}
