/*
 * Drives AdaptiveViewportProxy with a player whose position is a test field and a controller whose
 * prediction is the head array. startRecording followed by onFrameAvailable stores the head at
 * each position, and STATE_ENDED closes the recording. startReplaying later answers
 * getHeadOrientationPrediction from the stored frames by position, and the event listener counts
 * each time a replay ends.
 */
package com.lorletix.vrmediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session recorded while frames arrive, then replayed by playback position. The player's
 * position is set by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveViewportProxyTest {

  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  private final float[] head = new float[3];
  private long positionMs;
  private int replayEnds;
  private AdaptiveViewportProxy proxy;

  @Before
  public void setUp() {
    VrMediaPlayer player = new VrMediaPlayer(RuntimeEnvironment.getApplication(), null, null) {
      @Override public long getCurrentPosition() {
        return positionMs;
      }
    };
    proxy = new AdaptiveViewportProxy(folder.getRoot(), player,
        new VrMediaPlayer.AdaptiveViewportController() {
          @Override public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
            // A copy, so frames already handed to the proxy don't change when the test rewrites
            // head.
            return head.clone();
          }
          @Override public void onViewportChange(String type, float yaw, float pitch,
              long timeNs) {}
        });
    proxy.setEventListener(() -> replayEnds++);
  }

  @Test
  public void aRecordedSessionIsReplayedByPlaybackPositionToItsEnd() {
    proxy.startRecording("walk");
    frameAt(1000, 0.1f, 0.2f);
    frameAt(2000, 0.3f, 0.4f);
    frameAt(3000, 0.5f, 0.6f);
    proxy.onStateChanged(true, VrMediaPlayer.STATE_ENDED);
    // 9 marks the controller's own predictions, telling them apart from replayed frames.
    head[0] = 9f;
    replayEnds = 0;

    proxy.startReplaying("walk");
    // Before the first recorded frame the head looks straight ahead.
    assertArrayEquals(new float[] {0f, 0f, 0f}, predictionAt(500), 0);
    // 2500 ms falls between the frames at 2000 and 3000 ms and gets the earlier frame unchanged,
    // not a blend.
    assertArrayEquals(new float[] {0.3f, 0.4f, 0f}, predictionAt(2500), 0);
    assertEquals(0, replayEnds);
    assertArrayEquals(new float[] {0.5f, 0.6f, 0f}, predictionAt(3000), 0);
    // Reaching the last frame's position ends the replay exactly once.
    assertEquals(1, replayEnds);

    // Stopping ends the replay, and the controller predicts again.
    proxy.onStateChanged(false, VrMediaPlayer.STATE_IDLE);
    assertEquals(2, replayEnds);
    // Back to the controller: yaw 9 from the line above, and pitch 0.6 still left in head from the
    // last recorded frame.
    assertArrayEquals(new float[] {9f, 0.6f, 0f}, predictionAt(3000), 0);
  }

  @Test
  public void replayingASessionNeverRecordedKeepsTheControllersPredictions() {
    head[0] = 0.7f;
    proxy.startReplaying("missing");

    // A session that was never recorded has no frames, so the controller's value passes through.
    assertArrayEquals(new float[] {0.7f, 0f, 0f}, predictionAt(1000), 0);
  }

  /** A frame of the movie surface, which the app hands to the proxy. */
  private void frameAt(long positionMs, float yaw, float pitch) {
    this.positionMs = positionMs;
    head[0] = yaw;
    head[1] = pitch;
    proxy.onFrameAvailable();
  }

  private float[] predictionAt(long positionMs) {
    this.positionMs = positionMs;
    return proxy.getHeadOrientationPrediction(1.0);
  }
}
