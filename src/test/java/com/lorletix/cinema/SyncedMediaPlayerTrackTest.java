/*
 * Exercises one SyncedMediaPlayerTrack on its own, with a MediaCodecVideoTrackRenderer that reads
 * the Movie SampleSource defined here, whose readiness, preparation, end and error the test flips
 * between updates. start builds the track on MainActivity, and update and follow feed
 * updateTimeSyncedPlayback, while run idles the player's looper and moves the paused main looper
 * 10 ms per step. Assertions read the track's buffering target, percent and flags together with
 * the player's position and play-when-ready. tearDown releases any track before it destroys the
 * activity.
 */
package com.lorletix.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The branches of SyncedMediaPlayerTrack's sync logic, on the stand-in player over a movie whose
 * buffer and readiness the test sets. The social clock moves with the fake clock.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncedMediaPlayerTrackTest {

  private ActivityController<MainActivity> activity;
  /**
   * JUnit creates a new instance for each test, so every test starts with the defaults of a fresh
   * Movie.
   */
  private final Movie movie = new Movie();
  private SyncedMediaPlayerTrack track;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @After
  public void tearDown() {
    // Tests that fail before start leave the track null.
    if (track != null) {
      track.release();
    }
    activity.destroy();
  }

  @Test
  public void aDriftOver200MsSeeksOneSecondAheadWhileTheBufferHoldsTheClock() {
    playInSync(SyncedMediaPlayerTrack.TRACK_VIDEO, 10_000);

    // A drift of 150 ms is tolerated, and the position stays at 10 000 ± 20.
    update(10_150);
    assertEquals(10_000, track.player.getCurrentPosition(), 20);

    // A drift of 500 ms is over the limit, so the track seeks to 10 500 + 1 000 = 11 500 and marks
    // itself as buffering.
    update(10_500);
    assertEquals(11_500, track.getBufferingStartPosition());
    assertTrue(track.isBuffering);
    // The player stays paused at 11 500 until the clock reaches it.
    follow(10_500, 11_490);
    assertFalse(track.player.getPlayWhenReady());
    assertEquals(11_500, track.player.getCurrentPosition(), 20);
    follow(11_490, 11_600);
    assertTrue(track.player.getPlayWhenReady());
    assertFalse(track.isBuffering());
  }

  @Test
  public void aScrubPastTheBufferSeeksAheadByTheSeekOffset() {
    playInSync(SyncedMediaPlayerTrack.TRACK_VIDEO, 10_000);

    // A clock of 40 000 is beyond the buffer, which ends at 10 000 + 10 s = 20 000; the track
    // seeks at once to 40 000 + 2 000 = 42 000.
    update(40_000);

    assertEquals(42_000, track.getBufferingStartPosition());
    assertEquals(42_000, track.player.getCurrentPosition());
  }

  @Test
  public void waitsAheadUntilTheClockCatchesUpAndReseeksOnAScrubBack() {
    start(SyncedMediaPlayerTrack.TRACK_VIDEO);
    update(10_000);
    movie.ready = true;
    follow(10_000, 13_000);

    // The first update at 10 000 aimed 6 s ahead, at 16 000; a clock of 13 000 is halfway there,
    // which gives 50.
    assertEquals(16_000, track.getBufferingStartPosition());
    assertEquals(50, track.getBufferingPercent());
    assertTrue(track.isBuffering);
    // Buffering clears before 16 000, but the player stays paused until the clock reaches the
    // target.
    follow(13_000, 15_910);
    assertFalse(track.isBuffering);
    assertFalse(track.player.getPlayWhenReady());

    // A scrub back to 9 000 seeks again, to 9 000 + 2 000.
    update(9_000);
    assertEquals(11_000, track.getBufferingStartPosition());
  }

  @Test
  public void aRebufferBehindTheClockSeeksAheadGrowingTheOffsetOnlyForACombinedTrack() {
    // A video track keeps an offset of 2 000 on both rebuffers, while a combined track grows it to
    // 3 400 on the second one.
    assertEquals(List.of(2_000L, 2_000L), rebufferSeekOffsets(SyncedMediaPlayerTrack.TRACK_VIDEO));
    // The first track's player is released before a second track is built.
    track.release();
    assertEquals(List.of(2_000L, 3_400L), rebufferSeekOffsets(SyncedMediaPlayerTrack.TRACK_MEDIA));
  }

  @Test
  public void outOfSyncWithoutBufferWaitsUpTo500MsBeforeReseeking() {
    start(SyncedMediaPlayerTrack.TRACK_VIDEO);
    update(10_000);
    movie.ready = true;
    run(50);
    movie.ready = false;
    run(50);

    // The clock is 300 ms past the target of 16 000, which is within 500, so the target stands.
    update(16_300);
    assertEquals(16_000, track.getBufferingStartPosition());
    // At 600 ms past the target, the track seeks again, to 16 600 + 2 000.
    update(16_600);
    assertEquals(18_600, track.getBufferingStartPosition());
  }

  @Test
  public void aPauseHoldsThroughARebufferAndSeeksToAClockPastTheBuffer() {
    playInSync(SyncedMediaPlayerTrack.TRACK_VIDEO, 10_000);
    follow(10_000, 12_000, true);
    assertFalse(track.player.getPlayWhenReady());
    assertEquals(10_000, track.player.getCurrentPosition(), 20);

    // When the buffer stalls during a pause, the state becomes BUFFERING, but the player stays
    // paused at its position.
    movie.ready = false;
    run(100);
    assertEquals(ExoPlayer.STATE_BUFFERING, track.player.getPlaybackState());
    assertFalse(track.player.getPlayWhenReady());
    assertEquals(10_000, track.player.getCurrentPosition(), 20);

    // With the movie not ready, the buffer ends at the position, so the paused scrub seeks exactly
    // to 30 000 with no offset.
    update(30_000, true);
    assertEquals(30_000, track.player.getCurrentPosition());
    assertTrue(track.isBuffering);
    assertFalse(track.player.getPlayWhenReady());
  }

  @Test
  public void aLiveStreamOnlyFollowsPlayAndPause() {
    start(SyncedMediaPlayerTrack.TRACK_MEDIA);
    movie.ready = true;
    // For a live stream the clock value is ignored; only paused is honoured.
    track.updateTimeSyncedPlayback(true, 5_000, true);
    run(100);
    assertFalse(track.player.getPlayWhenReady());
    assertEquals(0, track.player.getCurrentPosition());

    track.updateTimeSyncedPlayback(true, 5_000, false);
    run(100);
    assertTrue(track.player.getPlayWhenReady());
    // The position does not follow the clock of 5 000, and a clock of 90 000 later only lets it
    // move on by the 100 ms that run advanced.
    assertEquals(10_100, track.player.getCurrentPosition(), 20);
    track.updateTimeSyncedPlayback(true, 90_000, false);
    run(100);
    assertEquals(10_200, track.player.getCurrentPosition(), 20);
  }

  @Test
  public void updatesWaitForThePreparedPlayerAndTheEndCallsPlaybackFinished() {
    // prepare returns false, so the player stays unprepared and updates leave the target at -1.
    movie.prepared = false;
    start(SyncedMediaPlayerTrack.TRACK_VIDEO);
    update(10_000);
    assertEquals(-1, track.getBufferingStartPosition());

    movie.prepared = true;
    run(50);
    update(10_000);
    assertEquals(16_000, track.getBufferingStartPosition());

    // A clock just past the 60 s duration reported by getTrackInfo marks playback as finished and
    // calls PlaybackFinished once.
    update(60_001);
    assertTrue(track.playbackFinished);
    assertEquals(1, finishedCalls());
    // readData now returns END_OF_STREAM, so the player's own end calls PlaybackFinished again and
    // the track drops its player.
    movie.ended = true;
    run(50);
    assertEquals(2, finishedCalls());
    assertNull(track.player);
  }

  @Test
  public void aPlayerErrorMarksTheTrackFailed() {
    start(SyncedMediaPlayerTrack.TRACK_VIDEO);
    assertFalse(track.playbackFailed);

    // maybeThrowError now throws on the player's thread, which the track records as
    // playbackFailed.
    movie.error = new IOException("Segment gone");
    run(50);

    assertTrue(track.playbackFailed);
  }

  /**
   * Seek offsets of two rebuffers while following the clock from 10 s; the rebuffer is seen with
   * the clock 150 ms past the stalled position.
   */
  private List<Long> rebufferSeekOffsets(int trackType) {
    playInSync(trackType, 10_000);
    List<Long> offsets = new ArrayList<>();
    // The stall is seen at 10 150 and then at 20 150, because each pass follows the clock for 9
    // 850 ms after the stall.
    for (int at = 10_150; offsets.size() < 2; at += 10_000) {
      movie.ready = false;
      update(at);
      run(30);
      // The offset is the seek target minus the clock at the stall.
      offsets.add(track.getBufferingStartPosition() - (long) at);
      movie.ready = true;
      follow(at, at + 9_850);
    }
    return offsets;
  }

  /** Starts the track, lets the first update see no buffer, and follows the clock from 0 to ms. */
  private void playInSync(int trackType, int ms) {
    start(trackType);
    // The movie is not yet ready, so this first update sees no buffer.
    update(0);
    movie.ready = true;
    follow(0, ms);
    assertTrue(track.player.getPlayWhenReady());
    assertEquals(ms, track.player.getCurrentPosition(), 30);
  }

  /** Starts the track on the movie, not yet ready. */
  private void start(int trackType) {
    movie.ready = false;
    track = new SyncedMediaPlayerTrack(activity.get(), trackType);
    track.prepareForMovieStart();
    // The streaming speed is measured only on separate audio or video tracks, not on a combined
    // one.
    track.canCalcStreamingSpeed = trackType != SyncedMediaPlayerTrack.TRACK_MEDIA;
    movie.positionUs = 0;
    track.prepareWithRenderer(new MediaCodecVideoTrackRenderer(movie,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0, null, null, 0));
    // Lets the player thread prepare the renderer before the first update.
    run(50);
  }

  private void update(int clockMs) {
    update(clockMs, false);
  }

  private void update(int clockMs, boolean paused) {
    track.updateTimeSyncedPlayback(false, clockMs, paused);
  }

  private void follow(int fromMs, int toMs) {
    follow(fromMs, toMs, false);
  }

  /** Updates the track with the clock from fromMs, in 10 ms steps of the fake clock, to toMs. */
  private void follow(int fromMs, int toMs, boolean paused) {
    for (int clock = fromMs; clock < toMs; clock += 10) {
      update(clock, paused);
      run(10);
    }
    update(toMs, paused);
  }

  private void run(int ms) {
    for (int t = 0; t < ms; t += 10) {
      // The player is null once the track has ended.
      if (track.player != null) {
        shadowOf(track.player.getPlaybackLooper()).idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private static long finishedCalls() {
    return ShadowLog.getLogsForTag("MainActivity").stream()
        .filter(log -> log.msg.equals("PlaybackFinished")).count();
  }

  /** A 60 s video track whose buffer reaches aheadUs past the position while it is ready. */
  private static final class Movie implements SampleSource, SampleSource.SampleSourceReader {
    /**
     * Volatile because the test thread writes these fields while the player thread reads them.
     */
    volatile boolean prepared = true;
    volatile boolean ready = true;
    volatile boolean ended;
    volatile IOException error;
    volatile long aheadUs = 10_000_000;
    volatile long positionUs;

    @Override
    public SampleSourceReader register() {
      return this;
    }

    @Override
    public void maybeThrowError() throws IOException {
      if (error != null) {
        throw error;
      }
    }

    @Override
    public boolean prepare(long positionUs) {
      return prepared;
    }

    @Override
    public int getTrackCount() {
      return 1;
    }

    @Override
    public TrackInfo getTrackInfo(int track) {
      return new TrackInfo("video/mp4", 60_000_000);
    }

    @Override
    public void enable(int track, long positionUs) {
      this.positionUs = positionUs;
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
      this.positionUs = positionUs;
      // While not ready, the renderer keeps the player in BUFFERING.
      return ready;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
        SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
      // Never delivers a sample; setting ended turns every read into END_OF_STREAM.
      return ended ? END_OF_STREAM : NOTHING_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
      this.positionUs = positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
      // While ready, the buffer reaches 10 s ahead, capped at 60 s; for example, at 10 s it
      // reaches 20 s. While not ready, the buffer ends at the position.
      return ready ? Math.min(60_000_000, positionUs + aheadUs) : positionUs;
    }

    @Override
    public void disable(int track) {}

    @Override
    public void release() {}
  }
}
