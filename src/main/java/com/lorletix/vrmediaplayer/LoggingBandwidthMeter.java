package com.lorletix.vrmediaplayer;

import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.Assertions;

/**
 * A bandwidth meter which minorly augments the one you give it by logging bandwidth statistics.
 * The underlying bandwidth meter may be changed while the logger stays in place.
 */
public class LoggingBandwidthMeter implements BandwidthMeter {

    private static final String TAG = "LoggingBandwidthMeter";
    private BandwidthMeter bandwidthMeter_;
    private long bytesTransferred_;
    /**
     * This counts transfers in progress. Reports keep being scheduled only while it is above zero.
     */
    private int currentTransfers_;
    private Handler handler_;
    private long periodMs_;
    private boolean reportScheduled_;
    private Runnable logStats_;

    /**
     * Constructor.
     *
     * @param periodMs How often the handler will log bandwidth stats.
     */
    public LoggingBandwidthMeter(long periodMs) {
        periodMs_ = periodMs;
        reportScheduled_ = false;
        logStats_ = new Runnable() {
            @Override
            public void run() {
                // The runnable runs on the handler's thread. It locks the meter because the
                // transfer callbacks arrive from other threads.
                synchronized (LoggingBandwidthMeter.this) {
                    Log.d(TAG, String.format("%d bytes transferred since last tick", bytesTransferred_));
                    reportScheduled_ = false;
                    bytesTransferred_ = 0;
                    // When idle, logging stops until a transfer start takes the count from 0 to 1
                    // again.
                    if (currentTransfers_ > 0) maybeScheduleNextReport();
                }
            }
        };
    }

    /**
     * Set the Handler to use as a timer
     * @param h The Handler
     * @return This logging bandwidth meter, for setter chaining
     */
    public LoggingBandwidthMeter setHandler(Handler h) {
        handler_ = h;
        return this;
    }

    /**
     * Set the underlying BandwidthMeter, for which stats will be recorded
     * @param bm The underlying BandwidthMeter (which may be changed later)
     * @return This logging bandwidth meter, for setter chaining
     */
    public LoggingBandwidthMeter setBandwidthMeter(BandwidthMeter bm) {
        bandwidthMeter_ = bm;
        return this;
    }

    @Override
    synchronized public int onRequestSent() {
        // Without an underlying meter, this returns -1.
        return bandwidthMeter_ != null ? bandwidthMeter_.onRequestSent() : -1;
    }

    @Override
    synchronized public void onRequestFailed(int requestId) {
        if (bandwidthMeter_ != null) bandwidthMeter_.onRequestFailed(requestId);
    }

    @Override
    synchronized public void onResponseReceived(int requestId) {
        if (bandwidthMeter_ != null) bandwidthMeter_.onResponseReceived(requestId);
    }

    @Override
    synchronized public void onTransferStart() {
        currentTransfers_++;
        if (currentTransfers_ == 1) maybeScheduleNextReport();
        if (bandwidthMeter_ != null) bandwidthMeter_.onTransferStart();
    }

    @Override
    synchronized public void onBytesTransferred(int bytesTransferred) {
        // Bytes are counted even without an underlying meter. The count resets at each logged
        // tick.
        bytesTransferred_ += bytesTransferred;
        if (bandwidthMeter_ != null) bandwidthMeter_.onBytesTransferred(bytesTransferred);
    }

    @Override
    synchronized public void onTransferEnd() {
        // An end without a matching start throws instead of letting the count go negative.
        Assertions.checkArgument(currentTransfers_ > 0);
        currentTransfers_--;
        if (bandwidthMeter_ != null) bandwidthMeter_.onTransferEnd();
    }

    @Override
    synchronized public long getBitrateEstimate() {
        return bandwidthMeter_ != null ? bandwidthMeter_.getBitrateEstimate() : -1;
    }

    @Override
    synchronized public long getResponseTimeMsEstimate() {
        return bandwidthMeter_ != null ? bandwidthMeter_.getResponseTimeMsEstimate() : -1;
    }

    private synchronized void maybeScheduleNextReport() {
        // The flag keeps at most one report pending at a time.
        if (!reportScheduled_) {
            reportScheduled_ = true;
            handler_.postDelayed(logStats_, periodMs_);
        }
    }
}
