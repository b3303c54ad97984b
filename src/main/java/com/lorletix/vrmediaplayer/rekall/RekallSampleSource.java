/*
 * Serves one video track to the player from Rekall GOPs. The setters must run before prepare,
 * which resolves the host, starts the event base thread and fetches the initialization data. Each
 * enable or seek makes a new Transfer that keeps up to four GOPs requested ahead of readData, and
 * readData hands them out in segment order. The player thread, the OkHttp callback thread and the
 * event base thread share the fields under this object's lock, and callbacks from a replaced
 * Transfer are ignored by checking that it is still the current one.
 */
package com.lorletix.vrmediaplayer.rekall;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashSegmentIndex;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lorletix.rekall.Client;
import com.lorletix.rekall.Encoding;
import com.lorletix.rekall.EventBase;
import com.lorletix.rekall.GOPID;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A video source over Rekall: the chosen representation's initialization data comes over HTTP,
 * and each of its segments comes as a GOP from the Rekall endpoint, by the segment URL as content
 * id. Each GOP is one sync sample; the initialization data leads the first sample read after an
 * enable or seek.
 */
public class RekallSampleSource implements SampleSource, SampleSource.SampleSourceReader {
  static { System.loadLibrary("rekall"); }

  // GOPs requested beyond the one to be read next.
  private static final int GOPS_AHEAD = 3;

  /**
   * Set by the chained setters; prepare and the transfers need all of them.
   */
  private String host;
  private int port;
  private OkHttpClient okHttpClient;
  private Representation representation;
  private long durationUs;
  private BandwidthMeter transferListener;

  private EventBase eventBase;
  private InetAddress address;
  private MediaFormat mediaFormat;
  /**
   * Null until fetched; an empty array when the representation has no initialization URI.
   */
  private byte[] initData;
  /**
   * Set from any of the three threads and thrown by maybeThrowError; the code never clears it.
   */
  private IOException error;
  private Transfer transfer;
  // Received GOPs, by segment number.
  private final Map<Integer, byte[]> gops = new HashMap<>();
  /**
   * The next segment readData hands out, and the next one to request; requestGops keeps the second
   * at most GOPS_AHEAD + 1 past the first.
   */
  private int readSegmentNum;
  private int requestSegmentNum;
  private boolean formatSent;
  private boolean initDataSent;
  /**
   * Set by a seek so the next readData reports a discontinuity before anything else.
   */
  private boolean pendingDiscontinuity;

  public RekallSampleSource setRekallEndpoint(String host, int port) {
    this.host = host;
    this.port = port;
    return this;
  }

  public RekallSampleSource setOkHttpClient(OkHttpClient client) {
    this.okHttpClient = client;
    return this;
  }

  /** Chooses the first of the representations (all when the indices are null) of the set. */
  public RekallSampleSource setDashConfiguration(MediaPresentationDescription manifest,
      int adaptationSetIndex, int[] representationIndices) {
    // Only the first period is used, and of several indices only the first counts.
    representation = manifest.periods.get(0).adaptationSets.get(adaptationSetIndex)
        .representations.get(representationIndices == null ? 0 : representationIndices[0]);
    // A dynamic manifest or a durationMs of -1 gives an unknown duration; otherwise milliseconds
    // become microseconds, so 60000 becomes 60000000.
    durationUs = manifest.dynamic || manifest.durationMs == -1 ? C.UNKNOWN_TIME_US
        : manifest.durationMs * 1000;
    return this;
  }

  public RekallSampleSource setTransferListener(BandwidthMeter listener) {
    this.transferListener = listener;
    return this;
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  /** Starts the event base thread and the initialization fetch; true once that data is here. */
  @Override
  public synchronized boolean prepare(long positionUs) {
    // Only the first call starts the work; later calls just poll whether it has finished.
    if (eventBase == null) {
      Format format = representation.format;
      mediaFormat = MediaFormat.createVideoFormat(format.mimeType, format.width, format.height,
          durationUs);
      eventBase = new EventBase();
      new Thread(eventBase::loopForever, "Rekall").start();
      try {
        // A failed lookup is stored as the error and leaves address null, so prepare never returns
        // true.
        address = InetAddress.getByName(host);
      } catch (IOException e) {
        error = e;
      }
      fetchInitData(representation.getInitializationUri());
    }
    return initData != null && address != null;
  }

  private void fetchInitData(RangedUri uri) {
    if (uri == null) {
      initData = new byte[0];
      return;
    }
    Request.Builder request = new Request.Builder().url(uri.getUri().toString());
    // The header is skipped only for a whole resource; start 0 with length 500 sends bytes=0-499,
    // and start 100 with an unknown length sends bytes=100-.
    if (uri.start != 0 || uri.length != -1) {
      request.header("Range", "bytes=" + uri.start + "-"
          + (uri.length == -1 ? "" : Long.toString(uri.start + uri.length - 1)));
    }
    // The id pairs this request with the later onResponseReceived or onRequestFailed.
    final int requestId = transferListener.onRequestSent();
    okHttpClient.newCall(request.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        transferListener.onRequestFailed(requestId);
        setError(e);
      }

      @Override
      public void onResponse(Response response) {
        transferListener.onResponseReceived(requestId);
        transferListener.onTransferStart();
        try {
          // The body is read before the status check so its bytes are counted even for an error
          // response.
          byte[] data = response.body().bytes();
          transferListener.onBytesTransferred(data.length);
          if (!response.isSuccessful()) {
            throw new IOException("Initialization data: HTTP " + response.code());
          }
          // Locked because prepare reads initData on the player thread.
          synchronized (RekallSampleSource.this) {
            initData = data;
          }
        } catch (IOException e) {
          setError(e);
        } finally {
          transferListener.onTransferEnd();
        }
      }
    });
  }

  private synchronized void setError(IOException e) {
    error = e;
  }

  @Override
  public synchronized void maybeThrowError() throws IOException {
    if (error != null) {
      throw error;
    }
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo(representation.format.mimeType, durationUs);
  }

  @Override
  public synchronized void enable(int track, long positionUs) {
    // Clearing formatSent makes the first read after an enable return the format.
    formatSent = false;
    restartFrom(positionUs);
  }

  @Override
  public synchronized void seekToUs(long positionUs) {
    restartFrom(positionUs);
    // The read after a seek returns DISCONTINUITY_READ before the format or any sample.
    pendingDiscontinuity = true;
  }

  /** Drops what was requested and asks a new client for the GOPs from the position on. */
  private void restartFrom(long positionUs) {
    if (transfer != null) {
      // Closing the old client and replacing transfer makes its late callbacks fail the transfer
      // == this check.
      transfer.client.close();
    }
    gops.clear();
    // The segment holding positionUs becomes both the first one read and the first one requested.
    readSegmentNum = representation.getIndex().getSegmentNum(positionUs);
    requestSegmentNum = readSegmentNum;
    initDataSent = false;
    transfer = new Transfer();
    requestGops();
  }

  private void requestGops() {
    DashSegmentIndex index = representation.getIndex();
    int last = index.getLastSegmentNum();
    // With readSegmentNum 5 and nothing requested yet, segments 5 to 8 are requested; a last
    // segment number of -1 means no end is known, so only the window limits the loop.
    while (requestSegmentNum <= readSegmentNum + GOPS_AHEAD
        && (last == -1 || requestSegmentNum <= last)) {
      transfer.request(requestSegmentNum++);
    }
  }

  private boolean ended() {
    int last = representation.getIndex().getLastSegmentNum();
    // With no known last segment, the stream never ends.
    return last != -1 && readSegmentNum > last;
  }

  @Override
  public synchronized boolean continueBuffering(int track, long positionUs) {
    // Ready when the next GOP is here, or at the end so that readData can report it.
    return gops.containsKey(readSegmentNum) || ended();
  }

  @Override
  public synchronized int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    // Order of answers: a pending discontinuity, then the format, then end of stream, then a
    // sample.
    if (pendingDiscontinuity) {
      pendingDiscontinuity = false;
      return DISCONTINUITY_READ;
    }
    if (onlyReadDiscontinuity) {
      return NOTHING_READ;
    }
    if (!formatSent) {
      formatSent = true;
      formatHolder.format = mediaFormat;
      return FORMAT_READ;
    }
    if (ended()) {
      return END_OF_STREAM;
    }
    // Removed so that each GOP is held only until it is read.
    byte[] gop = gops.remove(readSegmentNum);
    if (gop == null) {
      return NOTHING_READ;
    }
    // For example, 800 bytes of initialization data and a 10000-byte GOP give 10800 for the first
    // sample, then just the GOP size after that.
    int size = (initDataSent ? 0 : initData.length) + gop.length;
    if (sampleHolder.data == null || sampleHolder.data.remaining() < size) {
      sampleHolder.replaceBuffer(size);
    }
    if (!initDataSent) {
      sampleHolder.data.put(initData);
      initDataSent = true;
    }
    sampleHolder.data.put(gop);
    sampleHolder.size = size;
    sampleHolder.flags = C.SAMPLE_FLAG_SYNC;
    // The time comes from the segment index, and the read position then moves to the next segment.
    sampleHolder.timeUs = representation.getIndex().getTimeUs(readSegmentNum++);
    sampleHolder.formatId = representation.format.id;
    // Reading a GOP frees a place in the window, so the next segment is requested.
    requestGops();
    return SAMPLE_READ;
  }

  @Override
  public synchronized long getBufferedPositionUs() {
    int segmentNum = readSegmentNum;
    // Counts only GOPs received in an unbroken run from the read position.
    while (gops.containsKey(segmentNum)) {
      segmentNum++;
    }
    int last = representation.getIndex().getLastSegmentNum();
    // Past the last segment the whole duration counts as buffered; otherwise this is the start
    // time of the first missing segment.
    return last != -1 && segmentNum > last ? durationUs
        : representation.getIndex().getTimeUs(segmentNum);
  }

  @Override
  public synchronized void disable(int track) {
    transfer.client.close();
    transfer = null;
    gops.clear();
  }

  @Override
  public synchronized void release() {
    if (transfer != null) {
      disable(0);
    }
    if (eventBase != null) {
      eventBase.terminateLoopSoon();
    }
  }

  /** One client's GOPs: each arrives in frames on the event base thread. */
  private final class Transfer implements Client.ClientCallback {

    final Client client = new Client(eventBase);
    // Segment number and request id of each awaited GOP, by GOP id.
    private final Map<Long, int[]> requests = new HashMap<>();
    /**
     * Collects the frames of the GOP being received until its flush.
     */
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();

    Transfer() {
      client.connect(this, address, port);
    }

    void request(int segmentNum) {
      String contentId = representation.getIndex().getSegmentUrl(segmentNum).getUri().toString();
      // The GOP id comes from the encoded content id, and the frame callbacks report GOPs by that
      // id.
      GOPID gopId = new GOPID(Encoding.encodeForContentIDURL(contentId));
      requests.put(gopId.id, new int[] {segmentNum, transferListener.onRequestSent()});
      client.transfer(Collections.singletonList(contentId));
    }

    @Override
    public void onClientFrameAvailable(long gopID, long frame, long lastFrame, byte[] frameBuffer,
        boolean flush) {
      synchronized (RekallSampleSource.this) {
        if (transfer != this) {
          return;
        }
        // Frame 0 marks the response to the GOP's request.
        if (frame == 0) {
          transferListener.onResponseReceived(requests.get(gopID)[1]);
          transferListener.onTransferStart();
        }
        transferListener.onBytesTransferred(frameBuffer.length);
        frames.write(frameBuffer, 0, frameBuffer.length);
        if (flush) {
          transferListener.onTransferEnd();
          // On flush, the collected bytes become the GOP of the segment that was requested under
          // this id.
          gops.put(requests.remove(gopID)[0], frames.toByteArray());
          frames.reset();
        }
      }
    }

    @Override
    public void onClientError(Exception ex) {
      synchronized (RekallSampleSource.this) {
        if (transfer == this) {
          // Every request still awaited is reported as failed and forgotten; errors from a
          // replaced Transfer are dropped.
          for (int[] request : requests.values()) {
            transferListener.onRequestFailed(request[1]);
          }
          requests.clear();
          error = ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }
      }
    }
  }
}
