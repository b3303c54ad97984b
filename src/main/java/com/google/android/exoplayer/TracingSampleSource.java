/*
 * Wraps a sample source so that each call on its reader is passed through to the wrapped reader
 * and then logged at debug level under the given tag, together with its arguments and result.
 * register() must be called first, because it fetches the wrapped reader that all the other
 * methods use. It then returns this object rather than that reader, so later calls come back
 * through the logging methods. Results and exceptions reach the caller unchanged.
 */
package com.google.android.exoplayer;

import android.util.Log;

import java.io.IOException;

/**
 * Wraps another {@link SampleSource} and its {@link SampleSourceReader} to log all method calls and their results.
 *
 */
public class TracingSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  /**
   * Null until register() runs, so calling any reader method before that throws a
   * NullPointerException.
   */
  private SampleSourceReader wrappedSampleSourceReader_;
  private String tag_;
  private SampleSource wrappedSampleSource_;

  public TracingSampleSource(String tag, SampleSource sampleSource) {
    tag_ = tag;
    wrappedSampleSource_ = sampleSource;
  }

  @Override
  public SampleSourceReader register() {
    // Calling register() again replaces the stored reader, and later calls go to the new one.
    wrappedSampleSourceReader_ = wrappedSampleSource_.register();
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    // Each method calls the wrapped reader first and logs afterwards, so a call that throws leaves
    // no log line.
    boolean ret = wrappedSampleSourceReader_.prepare(positionUs);
    Log.d(tag_, String.format("prepare(%d) -> %s", positionUs, Boolean.toString(ret)));
    return ret;
  }

  @Override
  public int getTrackCount() {
    int ret = wrappedSampleSourceReader_.getTrackCount();
    Log.d(tag_, String.format("getTrackCount() -> %d", ret));
    return ret;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    // The log reads mimeType and durationUs from the result, so this expects the wrapped reader to
    // return a non-null TrackInfo.
    TrackInfo ret = wrappedSampleSourceReader_.getTrackInfo(track);
    Log.d(tag_, String.format("getTrackInfo(%d) -> %s", track,
      String.format("TrackInfo(%s, %dus)", ret.mimeType, ret.durationUs)));
    return ret;
  }

  @Override
  public void enable(int track, long positionUs) {
    wrappedSampleSourceReader_.enable(track, positionUs);
    Log.d(tag_, String.format("enable(%d, %dus)", track, positionUs));
  }

  @Override
  public void disable(int track) {
    wrappedSampleSourceReader_.disable(track);
    Log.d(tag_, String.format("disable(%d)", track));
  }

  @Override
  public void maybeThrowError() throws IOException {
    // On failure the exception is logged with its stack trace and rethrown as is. The plain log
    // line after the try block is only reached when no exception was thrown.
    try {
      wrappedSampleSourceReader_.maybeThrowError();
    } catch (IOException ex) {
      Log.d(tag_, String.format("maybeThrowError()"), ex);
      throw ex;
    }
    Log.d(tag_, String.format("maybeThrowError()"));
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    boolean ret = wrappedSampleSourceReader_.continueBuffering(track, positionUs);
    Log.d(tag_, String.format("continueBuffering(%d, %dus) -> %s", track, positionUs,
      Boolean.toString(ret)));
    return ret;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
    SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    int ret = wrappedSampleSourceReader_.readData(track, positionUs, formatHolder, sampleHolder,
      onlyReadDiscontinuity);
    String retString;
    // Turns the known result codes into their constant names for the log. Any other value is
    // logged as its number.
    switch (ret) {
      case SampleSource.DISCONTINUITY_READ:
        retString = "DISCONTINUITY_READ";
        break;
      case SampleSource.FORMAT_READ:
        retString = "FORMAT_READ";
        break;
      case SampleSource.SAMPLE_READ:
        retString = "SAMPLE_READ";
        break;
      case SampleSource.NOTHING_READ:
        retString = "NOTHING_READ";
        break;
      case SampleSource.END_OF_STREAM:
        retString = "END_OF_STREAM";
        break;
      default:
        retString = Integer.toString(ret);
        break;
    }
    // Logging happens after the wrapped read, so the holders show the values that read wrote into
    // them. formatHolder is dereferenced directly and must not be null, while a null sampleHolder
    // or null data buffer is logged as "null". The buffer is shown as its position and limit.
    Log.d(tag_, String.format("readData(%d, %dus, %s, %s, %s) -> %s", track, positionUs,
      formatHolder.format == null ? "null" : String.format(
          "MediaFormatHolder(%s, %s, %dus, %dx%d, %dHz)",
          Boolean.toString(formatHolder.drmInitData != null),
          formatHolder.format.mimeType,
          formatHolder.format.durationUs,
          formatHolder.format.width,
          formatHolder.format.height,
          formatHolder.format.sampleRate
      ),
      sampleHolder == null ? "null" : String.format(
          "SampleHolder(%s, %s, %d, %d, %dus, %s)",
          Boolean.toString(sampleHolder.cryptoInfo != null),
          sampleHolder.data == null ? "null" :
              String.format("ByteBuffer(%d, %d)", sampleHolder.data.position(),
                  sampleHolder.data.limit()),
          sampleHolder.size,
          sampleHolder.flags,
          sampleHolder.timeUs,
          sampleHolder.formatId
      ),
      Boolean.toString(onlyReadDiscontinuity),
      retString));
    return ret;
  }

  @Override
  public void seekToUs(long positionUs) {
    wrappedSampleSourceReader_.seekToUs(positionUs);
    Log.d(tag_, String.format("seekToUs(%dus)", positionUs));
  }

  @Override
  public long getBufferedPositionUs() {
    long ret = wrappedSampleSourceReader_.getBufferedPositionUs();
    Log.d(tag_, String.format("getBufferedPositionUs() -> %dus", ret));
    return ret;
  }

  @Override
  public void release() {
    wrappedSampleSourceReader_.release();
    Log.d(tag_, String.format("release()"));
  }
}
