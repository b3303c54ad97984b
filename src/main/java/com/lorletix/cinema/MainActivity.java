/*
 * Starts playback with no VR runtime: it builds the media player with this activity as its player
 * controller, attaches the analytics objects, and puts an AdaptiveViewportProxy between the player
 * and this activity's fixed head orientation. It also creates a SyncedMediaPlayer, starts the
 * movie named by the launch intent, and releases both players on destroy. Most callbacks only log;
 * state changes and new frames are also forwarded to the proxy.
 */
package com.lorletix.cinema;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorletix.vrmediaplayer.AdaptiveViewportProxy;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.analytics.FacebookAdaptiveViewportAnalytics;
import com.lorletix.vrmediaplayer.analytics.FacebookPlayerAnalytics;

/**
 * The app's start. It creates the players that the VR layer drives and reports their calls to
 * logcat. Started with a movie URI as the intent's data, it plays that movie; the extra
 * {@link #EXTRA_STREAMING_TYPE} gives the streaming type, empty for a plain file or URL, and
 * {@link #EXTRA_REKALL_BASE_URI} the Rekall server's address for the type Rekall.
 */
public class MainActivity extends Activity
        implements VrMediaPlayer.PlayerController, VrMediaPlayer.AdaptiveViewportController {

    public static final String EXTRA_STREAMING_TYPE = "streamingType";
    public static final String EXTRA_REKALL_BASE_URI = "rekallBaseURI";
    private static final String TAG = "MainActivity";
    /**
     * With MAX_HEIGHT, these set the largest video AllowResolution accepts; for example, 4096x2048
     * is refused because of its width.
     */
    private static final int MAX_WIDTH = 3840;
    private static final int MAX_HEIGHT = 2160;

    VrMediaPlayer vrMediaPlayer;
    AdaptiveViewportProxy adaptiveViewportProxy;
    SyncedMediaPlayer syncedMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vrMediaPlayer = new VrMediaPlayer(this, this, audioManager);
        vrMediaPlayer.setPlayerAnalytics(new FacebookPlayerAnalytics(getPackageName()));
        vrMediaPlayer.setAdaptiveViewportAnalytics(
                new FacebookAdaptiveViewportAnalytics(vrMediaPlayer, getPackageName()));
        // With no VR runtime the head looks straight ahead; the proxy records and replays it.
        adaptiveViewportProxy = new AdaptiveViewportProxy(getFilesDir(), vrMediaPlayer, this);
        // The player now sends viewport calls to the proxy rather than to this activity.
        vrMediaPlayer.setAdaptiveViewportController(adaptiveViewportProxy);
        syncedMediaPlayer = new SyncedMediaPlayer(this, this, this, new AudioSpatializer(0));

        Uri movie = getIntent().getData();
        if (movie != null) {
            String streamingType = getIntent().getStringExtra(EXTRA_STREAMING_TYPE);
            String rekallBaseUri = getIntent().getStringExtra(EXTRA_REKALL_BASE_URI);
            if (rekallBaseUri != null) {
                vrMediaPlayer.setRekallBaseURI(Uri.parse(rekallBaseUri));
            }
            // A missing streaming type is passed as an empty string.
            vrMediaPlayer.startMovie(movie.toString(), streamingType == null ? "" : streamingType,
                    "", "", "", "", false, false, "", false, "", "");
        }
    }

    @Override
    protected void onDestroy() {
        vrMediaPlayer.release();
        // Both players are released before the activity itself is torn down.
        syncedMediaPlayer.release();
        super.onDestroy();
    }

    public void PlaybackFailed() {
        Log.e(TAG, "PlaybackFailed");
    }

    public void PlaybackFinished() {
        Log.i(TAG, "PlaybackFinished");
    }

    // VrMediaPlayer.PlayerController

    @Override
    public SurfaceTexture prepareNewVideo() {
        return new SurfaceTexture(0);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.i(TAG, "onStateChanged " + playWhenReady + " " + playbackState);
        // The proxy sees every state change, in the order the player reports them.
        adaptiveViewportProxy.onStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError", e);
    }

    @Override
    public void onOfflineDRMResult(String id, boolean success) {
        Log.i(TAG, "onOfflineDRMResult " + id + " " + success);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.i(TAG, "onVideoSizeChanged " + width + "x" + height);
    }

    @Override
    public long getSeekPositionMsToResume() {
        // Always 0, so every movie starts from its beginning.
        return 0;
    }

    @Override
    public boolean AllowResolution(int w, int h) {
        // Both bounds are inclusive, so exactly 3840x2160 is allowed.
        return w <= MAX_WIDTH && h <= MAX_HEIGHT;
    }

    @Override
    public boolean AllowAudioFocus() {
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The texture argument is unused; the proxy only learns that a frame arrived.
        adaptiveViewportProxy.onFrameAvailable();
    }

    @Override
    public boolean isPlayWhenReady() {
        // Always true, so playback starts as soon as the player is ready.
        return true;
    }

    @Override
    public void onEncryptedMovie(String video) {
        Log.i(TAG, "onEncryptedMovie " + video);
    }

    @Override
    public void onSeekComplete() {
        Log.i(TAG, "onSeekComplete");
    }

    // VrMediaPlayer.AdaptiveViewportController

    @Override
    public float[] getHeadOrientationPrediction(double timeDeltaSeconds) {
        // The same three zeros for any time delta, so the prediction never changes.
        return new float[] {0.0f, 0.0f, 0.0f};
    }

    @Override
    public void onViewportChange(String type, float yaw, float pitch, long releaseTimeNs) {
        Log.i(TAG, "onViewportChange " + type + " " + yaw + " " + pitch + " " + releaseTimeNs);
    }
}
