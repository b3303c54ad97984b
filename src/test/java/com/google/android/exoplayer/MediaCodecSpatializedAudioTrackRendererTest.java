/*
 * Plays 6-channel PCM from PcmMovie through MediaCodecSpatializedAudioTrackRenderer under
 * Robolectric, captures what the shadow platform AudioTrack is given, and checks the stereo
 * output. The other tests call the spatializers' process directly on buffers to check mono
 * duplication and the logging of undersized buffers.
 */
package com.google.android.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.util.Log;

import com.google.android.exoplayer.audio.AudioTrack;
import com.lorletix.cinema.AudioSpatializer;
import com.lorletix.vrmediaplayer.DefaultAudioSpatializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecSpatializedAudioTrackRendererTest {

  /**
   * Grows across every write to the platform track during one test.
   */
  private final ByteArrayOutputStream played = new ByteArrayOutputStream();
  private final ShadowAudioTrack.OnAudioDataWrittenListener platformTrack = this::onWritten;
  private int playedChannels;

  private void onWritten(android.media.AudioTrack track, byte[] data,
      AudioFormat format) {
    // Only the channel count of the latest write is kept.
    playedChannels = format.getChannelCount();
    played.write(data, 0, data.length);
  }

  @Before
  public void listen() {
    ShadowAudioTrack.addAudioDataListener(platformTrack);
  }

  @After
  public void stopListening() {
    ShadowAudioTrack.removeAudioDataListener(platformTrack);
  }

  /** Plays 6-channel PCM through the spatializer to the end; returns what the platform played. */
  private byte[] playSixChannels(AudioTrack.Spatializer spatializer) {
    // Two samples of 256 frames each, so 512 frames from start to end.
    PcmMovie movie = new PcmMovie(6, 2);
    Recorder recorder = new Recorder();
    PcmMovie.play(recorder, () -> recorder.ended,
        new MediaCodecSpatializedAudioTrackRenderer(movie, spatializer));
    assertEquals(2, playedChannels);
    return played.toByteArray();
  }

  @Test
  public void defaultSpatializerPlaysFirstTwoChannelsOfEachFrame() {
    byte[] played = playSixChannels(new DefaultAudioSpatializer());
    // Channels 0 and 1 of frame f carry f * 16 and f * 16 + 1, which is exactly what pcm(2, ...)
    // builds for all 512 frames.
    assertArrayEquals(PcmMovie.pcm(2, 2 * PcmMovie.FRAMES), played);
  }

  @Test
  public void defaultSpatializerPlaysMonoOnBothChannels() {
    DefaultAudioSpatializer spatializer = new DefaultAudioSpatializer();
    spatializer.reconfigure(1, PcmMovie.RATE, PcmMovie.FRAMES);
    // Stereo 16-bit output takes 4 bytes per frame.
    ByteBuffer out = ByteBuffer.allocate(PcmMovie.FRAMES * 4);
    spatializer.process(ByteBuffer.wrap(PcmMovie.pcm(1, PcmMovie.FRAMES)), out);
    for (int f = 0; f < PcmMovie.FRAMES; f++) {
      assertEquals(out.getShort(4 * f), out.getShort(4 * f + 2));
      // The buffer reads big-endian by default while pcm writes little-endian, so the bytes are
      // swapped back; channel 0 of frame f is f * 16.
      assertEquals(f * 16, Short.reverseBytes(out.getShort(4 * f)));
    }
  }

  @Test
  public void audioSpatializerPlaysThroughItsNativeProcess() {
    byte[] played = playSixChannels(new AudioSpatializer(42L));
    assertArrayEquals(PcmMovie.pcm(2, 2 * PcmMovie.FRAMES), played);
  }

  @Test
  public void audioSpatializerOnlyLogsUndersizedBuffers() {
    AudioSpatializer spatializer = new AudioSpatializer(42L);
    // The logged minimums are frames times channels: 256 × 6 = 1536 for the input and 256 × 2 =
    // 512 for the output.
    spatializer.reconfigure(6, PcmMovie.RATE, 256);
    ByteBuffer out = ByteBuffer.allocateDirect(1024);
    spatializer.process(ByteBuffer.allocateDirect(1000), out);
    spatializer.process(ByteBuffer.wrap(PcmMovie.pcm(6, 256)), ByteBuffer.allocateDirect(400));
    // Equality with a fresh zeroed 1024-byte buffer shows that nothing was written to out.
    assertEquals(ByteBuffer.allocateDirect(1024), out);
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AudioSpatializer").get(0).type);
    assertEquals("Error bad intput buffer 1000 < 1536",
        ShadowLog.getLogsForTag("AudioSpatializer").get(0).msg);
    assertEquals("Error bad output buffer 400 < 512",
        ShadowLog.getLogsForTag("AudioSpatializer").get(1).msg);
  }

  /** Records what the player reports. */
  static final class Recorder implements ExoPlayer.Listener {
    volatile boolean ended;
    volatile ExoPlaybackException error;

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Or-ing keeps ended true once STATE_ENDED has been seen.
      ended |= playbackState == ExoPlayer.STATE_ENDED;
    }

    @Override
    public void onPlayWhenReadyCommitted() {}

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      this.error = error;
    }
  }
}
