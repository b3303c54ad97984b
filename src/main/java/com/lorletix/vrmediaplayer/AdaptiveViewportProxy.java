package com.lorletix.vrmediaplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class that records head orientation predictions for future playback.
 * It queries the media player to get current playback time, and
 * it implements the viewport controller interface to intercept the calls from
 * media player.
 **/
public class AdaptiveViewportProxy
    implements VrMediaPlayer.AdaptiveViewportController {
  private static final String TAG = "AdaptiveViewportProxy";
  private static final String SESSION_PREFIX = "session_";

  /**
   * The event listener interface to receive internal events.
   */
  public static interface EventListener {
    /**
     * Receives the on replay ended event.
     * This is called when the replay reaches its end or playback stops.
     */
    void onReplayEnded();
  }

  private static class NoopEventListener implements EventListener {
    @Override
      public void onReplayEnded() {}
  }

  /**
   * An immutable sample holding the head orientation at a playback position. Its text form is
   * "<ms> <yaw> <pitch>", e.g. 1500 ms, yaw 0.25 and pitch -0.1 become "1500 0.250000 -0.100000".
   */
  private static class HeadOrientationState {
    private static HeadOrientationState startState;

    public final long playbackPositionMs;
    public final float yaw;
    public final float pitch;

    public HeadOrientationState(long playbackPositionMs, float yaw,
        float pitch) {
      this.playbackPositionMs = playbackPositionMs;
      this.yaw = yaw;
      this.pitch = pitch;
    }

    /**
     * Since all fields are final, one lazily created (0, 0, 0) instance can be shared as the
     * starting state by every proxy.
     */
    public static HeadOrientationState getStartState() {
      if (startState == null) {
        startState = new HeadOrientationState(0, 0, 0);
      }
      return startState;
    }

    public static HeadOrientationState fromString(String state) {
      // Expects exactly three space-separated fields, as written by toString.
      String[] stateValues = state.split(" ");
      return new HeadOrientationState(
          Long.parseLong(stateValues[0]),
          Float.parseFloat(stateValues[1]),
          Float.parseFloat(stateValues[2])
      );
    }

    @Override
    public String toString() {
      // Locale-independent so that fromString can parse it back.
      return String.format(Locale.US, "%d %.6f %.6f", playbackPositionMs, yaw, pitch);
    }
  }

  private final VrMediaPlayer vrMediaPlayer;
  private final VrMediaPlayer.AdaptiveViewportController adaptiveViewportController;
  private final List<HeadOrientationState> headOrientationStates;
  private final File sessionDirectory;
  private String sessionName;
  private EventListener eventListener;
  private boolean isRecordingHeadOrientation;
  private boolean isReplayingHeadOrientation;
  private int currentStateIndex;
  private HeadOrientationState currentState;

  /**
   * Constructor.
   *
   * @param sessionDirectory Directory where recorded sessions are stored.
   * @param vrMediaPlayer vr media player instance.
   * @param adaptiveViewportController the original adaptive viewport controller
   *     instance.
   */
  public AdaptiveViewportProxy(File sessionDirectory, VrMediaPlayer
      vrMediaPlayer,
      VrMediaPlayer.AdaptiveViewportController adaptiveViewportController) {
    this.sessionDirectory = sessionDirectory;
    this.vrMediaPlayer = vrMediaPlayer;
    this.adaptiveViewportController = adaptiveViewportController;
    this.headOrientationStates = new ArrayList<>();

    // Initialize state.
    clear();
    // The listener starts as a no-op, so callbacks can be invoked without a null check until a
    // real one is set.
    setEventListener(new NoopEventListener());
  }

  /**
   * Intercepts the head orientation prediction call.
   *
   * @param t time delta in seconds.
   * @return head orientation (yaw, pitch, 0) while replaying, otherwise the
   *     original controller's prediction.
   **/
  @Override public synchronized float[] getHeadOrientationPrediction(double t) {
    if (!isReplayingHeadOrientation) {
      return adaptiveViewportController.getHeadOrientationPrediction(t);
    }

    // Advances to the last recorded state whose position is at or before the current playback
    // position. This relies on the states being stored in ascending position order, as recording
    // appends them. Before the first state is reached, (0, 0) is returned.
    long playbackPositionMs = vrMediaPlayer.getCurrentPosition();
    while (currentStateIndex < headOrientationStates.size()) {
      HeadOrientationState nextState = headOrientationStates.get(currentStateIndex);
      if (playbackPositionMs < nextState.playbackPositionMs) {
        break;
      }
      currentState = nextState;
      currentStateIndex++;
    }

    // Check if we've reached the end of the replay, and end it so the event fires once.
    if (currentStateIndex >= headOrientationStates.size()) {
      isReplayingHeadOrientation = false;
      eventListener.onReplayEnded();
    }

    return new float[] {currentState.yaw, currentState.pitch, 0.0f};
  }

  /**
   * Intercepts the viewport change call and forwards it to the original
   * controller.
   **/
  @Override public void onViewportChange(String type, float yaw,
      float pitch, long releaseTimeNs) {
    adaptiveViewportController
      .onViewportChange(type, yaw, pitch, releaseTimeNs);
  }

  /**
   * This callback is called when a frame is available.
   *
   * While recording, it stores the current head orientation together with
   * the current playback position.
   */
  public synchronized void onFrameAvailable() {
    if (!isRecordingHeadOrientation) {
      return;
    }

    // A time delta of 0 asks for the orientation at the current moment.
    float[] angles =
        adaptiveViewportController.getHeadOrientationPrediction(0);
    headOrientationStates.add(new HeadOrientationState(
          vrMediaPlayer.getCurrentPosition(),
          angles[0],
          angles[1]
    ));
  }

  /**
   * Called when the playback state changes.
   * @param playWhenReady boolean indicating whether we want to play.
   * @param playbackState the state.
   */
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // Playback state 1 without playWhenReady, or state 5, ends any active recording or replay.
    if ((!playWhenReady && playbackState == VrMediaPlayer.STATE_IDLE) ||
        (playbackState == VrMediaPlayer.STATE_ENDED)) {
      onStop();
      eventListener.onReplayEnded();
    }
  }

  /**
   * Starts recording head orientations to a session list.
   *
   * @param sessionName session name of the saved record.
   **/
  public synchronized void startRecording(String sessionName) {
    Log.d(TAG, "startRecording");
    clear();

    this.sessionName = sessionName;
    isRecordingHeadOrientation = true;
  }

  /**
   * Stops the recording/replaying session.
   **/
  public synchronized void onStop() {
    if (isRecordingHeadOrientation) {
      stopRecording();
    }
    if (isReplayingHeadOrientation) {
      stopReplaying();
    }
  }

  private void stopRecording() {
    Log.d(TAG, "stopRecording");

    // Writes one line per state in recorded order, which is the order replay depends on. clear
    // runs even if saving fails.
    try (PrintWriter pw = new PrintWriter(new FileWriter(getSessionFile()))) {
      for (HeadOrientationState state : headOrientationStates) {
        pw.println(state.toString());
      }
      Log.d(TAG, String.format("Saved session: %s",
            getSessionFile().getPath()));
    } catch (IOException e) {
      Log.e(TAG, String.format("Faield to save session: %s", sessionName), e);
    }

    clear();
  }

  /**
   * Starts replaying recorded head orientations from a saved session.
   *
   * @param sessionName session name.
   **/
  public synchronized void startReplaying(String sessionName) {
    Log.d(TAG, "startReplaying");
    clear();

    this.sessionName = sessionName;

    try (BufferedReader br = new BufferedReader(new FileReader(getSessionFile()))) {
      for (String line; (line = br.readLine()) != null;) {
        headOrientationStates.add(HeadOrientationState.fromString(line));
      }

      // This is set only after the whole file has been read, so a read failure leaves replay off.
      isReplayingHeadOrientation = true;
      Log.d(TAG, String.format("Loaded session: %s",
            getSessionFile().getPath()));
    } catch (IOException e) {
      Log.e(TAG, String.format("Faield to load session: %s", sessionName), e);
    }
  }

  private void stopReplaying() {
    Log.d(TAG, "stopReplaying");
    clear();
  }

  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  private void clear() {
    headOrientationStates.clear();
    currentStateIndex = 0;
    currentState = HeadOrientationState.getStartState();
    isRecordingHeadOrientation = false;
    isReplayingHeadOrientation = false;
  }

  private File getSessionFile() {
    if (!sessionDirectory.exists()) {
      try {
        sessionDirectory.mkdirs();
      } catch (Exception e) {
        Log.e(TAG, String.format("Failed to create sessions directory: %s",
            sessionDirectory.getPath()), e);
      }
    }
    // The session file is named "session_" followed by the session name, inside sessionDirectory.
    return new File(sessionDirectory, SESSION_PREFIX + sessionName);
  }
}
